package io.telvovan.janus;

/**
 * Reason texts for the gateway's API error codes, as Janus words them.
 */
public class Error {

    public static String gateway_get_api_error(int code) {
        switch (code) {
            case 458:
                return "Session not found";
            case 460:
                return "Plugin not found";
        }
        return "Unknown error " + code;
    }
}
