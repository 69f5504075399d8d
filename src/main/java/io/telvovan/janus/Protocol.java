/*
 * Translates between the GatewayType enum and the lowercase strings used in the JSON messages, in
 * both directions. Every constant except GATEWAY_UNKNOWN has its own private string field.
 * gatewayTypeToString picks that field through a switch, and gatewayTypeFromString checks the same
 * fields with equals, so for each such constant a round trip returns the starting value. Adding a
 * type means adding a field, an enum constant, a switch case and an else-if branch together. If
 * either of the last two is left out, that type maps to the unknown value in that direction.
 */
package io.telvovan.janus;

public class Protocol {

    /* JSON Fields */
    private static String gateway_message = "message";
    private static String gateway_trickle = "trickle";
    private static String gateway_detach = "detach";
    private static String gateway_destroy = "destroy";
    private static String gateway_keepalive = "keepalive";
    private static String gateway_create = "create";
    private static String gateway_attach = "attach";
    private static String gateway_ask = "ask";

    /* Event's type */
    private static String gateway_event = "event";
    private static String gateway_error = "error";
    private static String gateway_ack = "ack";
    private static String gateway_success = "success";
    private static String gateway_webrtcup = "webrtcup";
    private static String gateway_hangup = "hangup";
    private static String gateway_detached = "detached";
    private static String gateway_media = "media";
    private static String gateway_slowlink = "slowlink";
    private static String gateway_claim = "claim";

    /**
     * Value for GATEWAY_PROTOCOL, which gatewayTypeFromString checks first. Since all the strings
     * differ, the order of those checks never changes a result.
     */
    private static String gateway_protocol = "janus";

    /**
     * Returned by gatewayTypeToString only for GATEWAY_UNKNOWN, the one constant without a case.
     */
    private static String gateway_unknown = "";

    /**
     * Holds one constant per string field plus GATEWAY_UNKNOWN, the fallback both converters use.
     * Neither converter depends on the order of the constants.
     */
    public enum GatewayType {
        GATEWAY_PROTOCOL,
        GATEWAY_CREATE,
        GATEWAY_KEEPALIVE,
        GATEWAY_ASK,
        GATEWAY_ATTACH,
        GATEWAY_DESTROY,
        GATEWAY_DETACH,
        GATEWAY_HANGUP,
        GATEWAY_CLAIM,
        GATEWAY_MESSAGE,
        GATEWAY_TRICKLE,
        GATEWAY_EVENT,
        GATEWAY_ERROR,
        GATEWAY_ACK,
        GATEWAY_SUCCESS,

        GATEWAY_WEBRTCUP,
        GATEWAY_DETACHED,
        GATEWAY_MEDIA,
        GATEWAY_SLOWLINK,
        GATEWAY_UNKNOWN
    }

    /**
     * A null type throws NullPointerException, because switch on an enum dereferences it.
     * GATEWAY_UNKNOWN has no case and falls through to gateway_unknown.
     */
    public static String gatewayTypeToString(GatewayType type) {
        switch (type) {
            case GATEWAY_PROTOCOL:
                return gateway_protocol;
            case GATEWAY_MESSAGE:
                return gateway_message;
            case GATEWAY_TRICKLE:
                return gateway_trickle;
            case GATEWAY_DETACH:
                return gateway_detach;
            case GATEWAY_DESTROY:
                return gateway_destroy;
            case GATEWAY_KEEPALIVE:
                return gateway_keepalive;
            case GATEWAY_CREATE:
                return gateway_create;
            case GATEWAY_ATTACH:
                return gateway_attach;
            case GATEWAY_ASK:
                return gateway_ask;
            case GATEWAY_EVENT:
                return gateway_event;
            case GATEWAY_ERROR:
                return gateway_error;
            case GATEWAY_ACK:
                return gateway_ack;
            case GATEWAY_SUCCESS:
                return gateway_success;
            case GATEWAY_WEBRTCUP:
                return gateway_webrtcup;
            case GATEWAY_HANGUP:
                return gateway_hangup;
            case GATEWAY_DETACHED:
                return gateway_detached;
            case GATEWAY_MEDIA:
                return gateway_media;
            case GATEWAY_SLOWLINK:
                return gateway_slowlink;
            case GATEWAY_CLAIM:
                return gateway_claim;
        }

        return gateway_unknown;
    }

    /**
     * Calls equals on each field with the argument, so a null argument fails every check and
     * yields GATEWAY_UNKNOWN instead of throwing. Matching is exact: "event" gives GATEWAY_EVENT,
     * while "Event" or " event" gives GATEWAY_UNKNOWN.
     */
    public static GatewayType gatewayTypeFromString(String type) {
        if (gateway_protocol.equals(type)) {
            return GatewayType.GATEWAY_PROTOCOL;
        }
        else if (gateway_message.equals(type)) {
            return GatewayType.GATEWAY_MESSAGE;
        }
        else if (gateway_trickle.equals(type)) {
            return GatewayType.GATEWAY_TRICKLE;
        }
        else if (gateway_detach.equals(type)) {
            return GatewayType.GATEWAY_DETACH;
        }
        else if (gateway_keepalive.equals(type)) {
            return GatewayType.GATEWAY_KEEPALIVE;
        }
        else if (gateway_destroy.equals(type)) {
            return GatewayType.GATEWAY_DESTROY;
        }
        else if (gateway_create.equals(type)) {
            return GatewayType.GATEWAY_CREATE;
        }
        else if (gateway_attach.equals(type)) {
            return GatewayType.GATEWAY_ATTACH;
        }
        else if (gateway_ask.equals(type)) {
            return GatewayType.GATEWAY_ASK;
        }
        else if (gateway_event.equals(type)) {
            return GatewayType.GATEWAY_EVENT;
        }
        else if (gateway_error.equals(type)) {
            return GatewayType.GATEWAY_ERROR;
        }
        else if (gateway_ack.equals(type)) {
            return GatewayType.GATEWAY_ACK;
        }
        else if (gateway_success.equals(type)) {
            return GatewayType.GATEWAY_SUCCESS;
        }
        else if (gateway_webrtcup.equals(type)) {
            return GatewayType.GATEWAY_WEBRTCUP;
        }
        else if (gateway_hangup.equals(type)) {
            return GatewayType.GATEWAY_HANGUP;
        }
        else if (gateway_detached.equals(type)) {
            return GatewayType.GATEWAY_DETACHED;
        }
        else if (gateway_media.equals(type)) {
            return GatewayType.GATEWAY_MEDIA;
        }
        else if (gateway_slowlink.equals(type)) {
            return GatewayType.GATEWAY_SLOWLINK;
        }
        else if (gateway_claim.equals(type)) {
            return GatewayType.GATEWAY_CLAIM;
        }

        // Reached for any unlisted string, including "".
        return GatewayType.GATEWAY_UNKNOWN;
    }
}
