/*
 * Base for a request whose reply arrives later: a subclass implements onMessage to handle that
 * reply, and the two-argument constructor records the plugin type and the callbacks to report to.
 */
package io.telvovan.janus;

import io.telvovan.janus.plugins.IHandleCallbacks;

import org.json.JSONObject;

public abstract class Transaction {
    public enum Type {
        TRANSACTION_CREATE,
        TRANSACTION_ATTACH,
        TRANSACTION_MESSAGE,
        TRANSACTION_TRICKLE,
        TRANSACTION_PLUGIN_HANDLE_MESSAGE,
        TRANSACTION_PLUGIN_WEBRTC_MESSAGE,
    }

    private IHandleCallbacks callbacks;
    /**
     * Package-private, so classes in this package can set it after the no-argument constructor,
     * which leaves it and callbacks null.
     */
    Plugin.PluginType pluginType;

    public Transaction() {
    }

    public Transaction(Plugin.PluginType pluginType, IHandleCallbacks callbacks) {
        this.callbacks = callbacks;
        this.pluginType = pluginType;
    }

    public IHandleCallbacks getCallbacks() {
        return callbacks;
    }

    public Plugin.PluginType getPluginType() {
        return pluginType;
    }

    public abstract void onMessage(JSONObject msg);
}
