/*
 * Exercises Gateway itself: connecting, attaching both plugin kinds, detaching, keepalive over a
 * long idle period, connection failure, and routing of raw incoming messages. Connecting and
 * attaching go through Events, which records gateway callbacks in `events` and handle callbacks in
 * `handleEvents`. Several tests feed JSON straight into IncomingRequest to mimic what Janus would
 * send for the attached handle, then check which records appear and whether findHandle still knows
 * the handle.
 */
package io.telvovan.janus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.telvovan.janus.plugins.AudioBridgeHandle;
import io.telvovan.janus.plugins.Handle;
import io.telvovan.janus.plugins.VideoRoomHandle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GatewayTest {

    private final Events events = new Events();
    private final Events handleEvents = new Events();

    @Test
    public void attachesBothPluginsAndDestroys() throws Exception {
        Gateway gateway = Events.connect(events);
        // After onCreate has been awaited, the gateway must report an enabled session.
        assertTrue(gateway.sessionEnable());
        assertTrue(events.attach(gateway, "audiobridge", handleEvents) instanceof AudioBridgeHandle);
        assertTrue(events.attach(gateway, "videoroom", handleEvents) instanceof VideoRoomHandle);
        gateway.destroy();
        events.await("onDestroy");
    }

    @Test
    public void keepaliveOutlastsSessionTimeout() throws Exception {
        Gateway gateway = Events.connect(events);
        // Stays idle for 45 s; the attach that follows only works if the session is still alive
        // after that silence.
        Thread.sleep(45000);
        events.attach(gateway, "audiobridge", handleEvents);
        gateway.destroy();
    }

    @Test
    public void refusedConnectionAndAttachWithoutSession() throws Exception {
        Gateway.GatewayInfo info = new Gateway.GatewayInfo();
        info.url = "127.0.0.1";
        // A port other than the test Janus's 8188, so the websocket connection is expected to
        // fail.
        info.port = 8189;
        Gateway gateway = new Gateway(info, TransportType.WEBSOCKET, events);
        // Index 2 of a gateway onError record is errorCode, which must be -1 for the failed
        // connection.
        assertEquals(-1, events.await("onError")[2]);
        gateway.attachAudioBridge(handleEvents);
        // With no session, attaching must report the same text and code that
        // Error.gateway_get_api_error gives for 458.
        assertArrayEquals(new Object[] {"onError", "Session not found", 458}, events.await("onError"));
    }

    @Test
    public void detachReachesOnDetached() throws Exception {
        Gateway gateway = Events.connect(events);
        long id = events.attach(gateway, "audiobridge", handleEvents).getId();
        // Detach is sent as an empty body addressed to the handle id; the gateway must then forget
        // the handle.
        gateway.sendMessage(Protocol.GatewayType.GATEWAY_DETACH, new JSONObject(), id);
        assertEquals(id, events.await("onDetached")[1]);
        assertNull(gateway.findHandle(id));
        gateway.destroy();
    }

    @Test
    public void claimRequestCarriesItsName() {
        assertEquals("claim", Protocol.gatewayTypeToString(Protocol.GatewayType.GATEWAY_CLAIM));
    }

    @Test
    public void malformedOrForeignEventsAreDropped() throws Exception {
        Gateway gateway = Events.connect(events);
        long id = events.attach(gateway, "audiobridge", handleEvents).getId();
        // Sender 0 and id+1 name no attached handle; the bare hangup and the ok event with a jsep
        // are for the real handle.
        gateway.IncomingRequest("{\"janus\":\"webrtcup\",\"sender\":0}");
        gateway.IncomingRequest("{\"janus\":\"webrtcup\",\"sender\":" + (id + 1) + "}");
        gateway.IncomingRequest("{\"janus\":\"hangup\",\"sender\":" + id + "}");
        gateway.IncomingRequest("{\"janus\":\"event\",\"sender\":" + id + ",\"plugindata\":{\"plugin\":\"janus.plugin.audiobridge\","
                + "\"data\":{\"result\":\"ok\"}},\"jsep\":{\"type\":\"answer\",\"sdp\":\"v=0\"}}");
        // The 500 ms poll gives all four messages time to be handled; neither record may appear,
        // and the handle must stay registered.
        assertNull(handleEvents.poll("onNiceState", 500));
        assertNull(handleEvents.poll("onRemoteDescription", 0));
        assertTrue(gateway.findHandle(id) != null);
        gateway.destroy();
    }

    @Test
    public void mediaEventsReachTheHandle() throws Exception {
        Gateway gateway = Events.connect(events);
        long id = events.attach(gateway, "videoroom", handleEvents).getId();
        // Common JSON prefix naming the attached handle as sender; each message appends only its
        // janus type and fields.
        String head = "{\"session_id\":1,\"sender\":" + id + ",\"janus\":";
        gateway.IncomingRequest(head + "\"webrtcup\"}");
        // webrtcup becomes onNiceState(true) with a null reason.
        assertArrayEquals(new Object[] {"onNiceState", true, null}, handleEvents.await("onNiceState"));
        // A trickle marked completed produces no candidate callback; the poll with 0 ms after the
        // real candidate confirms only one was recorded.
        gateway.IncomingRequest(head + "\"trickle\",\"candidate\":{\"completed\":true}}");
        gateway.IncomingRequest(head + "\"trickle\",\"candidate\":{\"sdpMid\":\"0\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:1 1 udp 1 127.0.0.1 5000 typ host\"}}");
        assertArrayEquals(new Object[] {"onRemoteIceCandidate", id, "0", 0, "candidate:1 1 udp 1 127.0.0.1 5000 typ host"},
                handleEvents.await("onRemoteIceCandidate"));
        assertNull(handleEvents.poll("onRemoteIceCandidate", 0));
        gateway.IncomingRequest(head + "\"slowlink\",\"media\":\"video\",\"uplink\":true,\"lost\":7}");
        assertArrayEquals(new Object[] {"onSlowLink", "video", true, 7}, handleEvents.await("onSlowLink"));
        // The media event produces no record, only a log line under the Handle tag.
        gateway.IncomingRequest(head + "\"media\",\"type\":\"audio\",\"receiving\":true}");
        assertTrue(ShadowLog.getLogsForTag("Handle").stream().anyMatch(log -> log.msg.equals("Cloud started receiving our audio")));
        // A hangup carrying a reason reports onNiceState(false, reason) and removes the handle
        // from the gateway.
        gateway.IncomingRequest(head + "\"hangup\",\"reason\":\"DTLS alert\"}");
        assertArrayEquals(new Object[] {"onNiceState", false, "DTLS alert"}, handleEvents.await("onNiceState"));
        assertNull(gateway.findHandle(id));
        gateway.destroy();
    }
}
