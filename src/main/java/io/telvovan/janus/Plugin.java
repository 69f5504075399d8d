/*
 * Converts between plugin kinds and the identifier strings that attach requests send in their
 * "plugin" field; for example, GATEWAY_PLUGIN_VIDEOROOM becomes "janus.plugin.videoroom".
 */
package io.telvovan.janus;

public class Plugin {
    public enum PluginType {
        GATEWAY_PLUGIN_P2PCALL,
        GATEWAY_PLUGIN_VIDEOCALL,
        GATEWAY_PLUGIN_AUDIOBRIDGE,
        GATEWAY_PLUGIN_VIDEOROOM,
        GATEWAY_PLUGIN_UNKNOWN
    }

    private static final String plugin_type_p2p_call = "janus.plugin.p2pcall";
    private static final String plugin_type_video_call = "janus.plugin.videocall";
    private static final String plugin_type_audio_bridge = "janus.plugin.audiobridge";
    private static final String plugin_type_video_room = "janus.plugin.videoroom";

    /**
     * GATEWAY_PLUGIN_UNKNOWN has no case, so it yields the empty string.
     */
    public static String pluginTypeToString(PluginType type){
        String ret = "";
        switch (type){
            case GATEWAY_PLUGIN_P2PCALL:
                ret = plugin_type_p2p_call;
                break;
            case GATEWAY_PLUGIN_VIDEOCALL:
                ret = plugin_type_video_call;
                break;
            case GATEWAY_PLUGIN_AUDIOBRIDGE:
                ret = plugin_type_audio_bridge;
                break;
            case GATEWAY_PLUGIN_VIDEOROOM:
                ret = plugin_type_video_room;
                break;
        }
        return ret;
    }

    /**
     * Checks the strings one by one and returns the first exact, case-sensitive match. Any other
     * string, or null, yields GATEWAY_PLUGIN_UNKNOWN, because equals is called on the constant
     * rather than on the argument.
     */
    public static PluginType pluginTypeFromString(String type){
        PluginType ret = PluginType.GATEWAY_PLUGIN_UNKNOWN;
        if (plugin_type_p2p_call.equals(type)){
            ret = PluginType.GATEWAY_PLUGIN_P2PCALL;
        }else if(plugin_type_video_call.equals(type)){
            ret = PluginType.GATEWAY_PLUGIN_VIDEOCALL;
        }else if(plugin_type_audio_bridge.equals(type)){
            ret = PluginType.GATEWAY_PLUGIN_AUDIOBRIDGE;
        }else if(plugin_type_video_room.equals(type)){
            ret = PluginType.GATEWAY_PLUGIN_VIDEOROOM;
        }
        return ret;
    }
}
