/*
 * Connection used by Gateway: it connects, sends raw JSON strings and disconnects.
 */
package io.telvovan.janus;

public interface ITransport {
    public void connect(String url,int port);
    public void sendMessage(String message);
    public void disconnect();
    public TransportType getType();
}
