/*
 * Carries the gateway's text messages over a websocket and reports connection state to an
 * ITransportCallbacks. connect opens the socket asynchronously, and client is set and the handlers
 * installed only when the connect callback runs, so sendMessage and disconnect do nothing before
 * then. Incoming text goes to IncomingRequest, and a successful open sends a "connected" event
 * through NotifyEvent. A close without an exception sends "disconnected" and then TransportGone,
 * while a failed connect or a close with an exception goes to ConnectError.
 */
package io.telvovan.janus;

import android.util.Log;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.callback.WritableCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsocketTransport implements ITransport {

    private final static String TAG = "WebsocketTransport";

    /**
     * Stays null until the connect callback delivers a socket; sendMessage and disconnect both
     * check for null.
     */
    private WebSocket client = null;
    private ITransportCallbacks callbacks;

    public WebsocketTransport(ITransportCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void connect(String server, int port) {
        String url = "ws://" + server + ":" + port;

        // The second argument is the websocket subprotocol requested in the handshake.
        AsyncHttpClient.getDefaultInstance().websocket(url, "janus-protocol", new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, WebSocket webSocket) {
                // No return follows the error report; the null check below is what stops the
                // handler. If a socket arrives together with an exception, it is still installed.
                if (ex != null) {
                    onError(ex);
                }

                if (webSocket == null)
                    return;

                client = webSocket;

                client.setWriteableCallback(new WritableCallback() {
                    @Override
                    public void onWriteable() {
                        Log.d(TAG, "On writable");
                    }
                });

                client.setPongCallback(new WebSocket.PongCallback() {
                    @Override
                    public void onPongReceived(String s) {
                        Log.d(TAG, "Pong callback");
                    }
                });

                // Only logs; text messages are passed on solely by the string callback below.
                client.setDataCallback(new DataCallback() {
                    public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
                        Log.d(TAG, "New Data");
                    }
                });

                client.setEndCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception e) {
                        Log.d(TAG, "Client End");
                    }
                });

                client.setStringCallback(new WebSocket.StringCallback() {
                    public void onStringAvailable(String s) {
                        onMessage(s);
                    }
                });

                // A close with an exception is logged with its stack trace and reported through
                // ConnectError with code -1. A close without one calls onClose, which ignores its
                // code, reason and remote arguments.
                client.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        Log.d(TAG, "Socket closed for some reason");
                        if (ex != null) {
                            Log.d(TAG, "SOCKET EX " + ex.getMessage());
                            StringWriter errors = new StringWriter();
                            PrintWriter pw = new PrintWriter(errors);
                            ex.printStackTrace(pw);
                            pw.flush();
                            Log.d(TAG, "StackTrace \n\t" + errors.toString());
                        }

                        if (ex != null)
                            onError(ex);
                        else
                            onClose(-1, "unknown", true);
                    }
                });

                // Sent only after client is set and every handler is installed, so a listener that
                // sends right away reaches the socket.
                if (callbacks != null) {
                    try {
                        JSONObject event = new JSONObject();
                        event.put("event", "connected");
                        callbacks.NotifyEvent(event.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void onMessage(String message) {
        if (callbacks != null) callbacks.IncomingRequest(message);
    }

    /**
     * A JSONException while building the event skips only that event; TransportGone is still
     * called.
     */
    private void onClose(int code, String reason, boolean remote) {
        if (callbacks != null) {
            try {
                JSONObject event = new JSONObject();
                event.put("event", "disconnected");
                callbacks.NotifyEvent(event.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            callbacks.TransportGone();
        }
    }

    private void onError(Exception exception) {
        // Passes the exception's message with code -1; a null message is passed on as is.
        if (callbacks != null) callbacks.ConnectError(exception.getMessage(), -1);
    }

    @Override
    public void disconnect() {
        if (client != null) client.close();
    }

    @Override
    public void sendMessage(String message) {
        if (client != null) client.send(message);
    }

    @Override
    public TransportType getType() {
        return TransportType.WEBSOCKET;
    }
}
