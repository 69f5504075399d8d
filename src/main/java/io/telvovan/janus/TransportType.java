/*
 * Names the transport kinds; WebsocketTransport reports WEBSOCKET.
 */
package io.telvovan.janus;

public enum TransportType {
    WEBSOCKET,
    RESETFUL,
}
