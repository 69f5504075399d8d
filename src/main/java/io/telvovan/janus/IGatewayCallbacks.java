/*
 * Receives session creation, handle attach and detach, session teardown and errors from Gateway.
 */
package io.telvovan.janus;

public interface IGatewayCallbacks {
    public void onCreate();
    public void onAttached(long handle_id);
    public void onDetached(long handle_id);
    public void onDestroy();
    public void onError(String reason,int errorCode);
}
