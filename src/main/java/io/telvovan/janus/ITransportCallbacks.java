/*
 * Transport-to-Gateway events: connection errors, raw incoming messages and JSON status notices.
 */
package io.telvovan.janus;

public interface ITransportCallbacks {
    public void ConnectError(String msg, int code);
    public void IncomingRequest(String msg);
    public void TransportGone();
    public void NotifyEvent(String message);
}
