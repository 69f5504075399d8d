/*
 * Turns gateway and plugin-handle callbacks into Object[] records whose first element is the event
 * name, followed by the callback's arguments in order. Tests read those records from another
 * thread. Callbacks append through add, which wakes any waiting reader. await and poll remove the
 * oldest record with a given name, blocking until it arrives or a deadline passes, so two awaits
 * of one name consume two successive events. connect and attach drive the Gateway and wait for
 * onCreate and onAttached. An Events passed to the Gateway constructor acts as the gateway
 * recorder, while the Events given to attach receives that handle's plugin callbacks.
 */
package io.telvovan.janus;

import static org.junit.Assert.assertNotNull;

import io.telvovan.janus.plugins.Handle;
import io.telvovan.janus.plugins.IHandleCallbacks;
import io.telvovan.janus.plugins.RoomInfo;
import io.telvovan.janus.plugins.RoomParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Records every gateway and handle callback as {name, args...}, for tests against the real Janus. */
public class Events extends IHandleCallbacks implements IGatewayCallbacks {
    /**
     * Records in arrival order; every read and write happens under this object's monitor.
     */
    private final List<Object[]> events = new ArrayList<>();

    /** Connects a Gateway to the test's Janus and waits for its session. */
    public static Gateway connect(Events events) throws InterruptedException {
        Gateway.GatewayInfo info = new Gateway.GatewayInfo();
        info.url = "127.0.0.1";
        info.port = 8188;
        Gateway gateway = new Gateway(info, TransportType.WEBSOCKET, events);
        // If the session is never created, no onCreate arrives and await fails after 15 s.
        events.await("onCreate");
        return gateway;
    }

    /** Attaches a handle of the plugin named and returns it, once onAttached names its id. */
    public Handle attach(Gateway gateway, String plugin, Events handleEvents) throws InterruptedException {
        // Any plugin name other than "audiobridge" attaches a videoroom handle.
        if (plugin.equals("audiobridge")) gateway.attachAudioBridge(handleEvents);
        else gateway.attachVideoRoom(handleEvents);
        // onAttached reaches this recorder, not handleEvents; index 1 is the handle id, which
        // findHandle resolves to the Handle object.
        return gateway.findHandle((Long) await("onAttached")[1]);
    }

    private synchronized void add(Object... event) {
        System.out.println("event " + Arrays.deepToString(event));
        events.add(event);
        // notifyAll wakes any thread blocked in poll's wait so it rescans the list.
        notifyAll();
    }

    /** Takes the first recorded event of that name, waiting up to 15 s for it. */
    public synchronized Object[] await(String name) throws InterruptedException {
        Object[] event = poll(name, 15000);
        // The failure message lists every record still unconsumed, which shows what arrived
        // instead.
        assertNotNull("no " + name + " in " + Arrays.deepToString(events.toArray()), event);
        return event;
    }

    /** Takes the first recorded event of that name, or null when none comes within millis. */
    public synchronized Object[] poll(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (Object[] event : events) {
                // Only the first match is removed; removing inside the loop is followed at once by
                // a return, so iteration never continues over the modified list.
                if (event[0].equals(name)) {
                    events.remove(event);
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            // Checking left before waiting means millis 0 gives a single scan, never wait(0),
            // which would block with no deadline.
            if (left <= 0) return null;
            // wait releases the monitor so add can run, and the loop recomputes the time left
            // after every wakeup, early or not.
            wait(left);
        }
    }

    @Override public void onCreate() { add("onCreate"); }
    @Override public void onAttached(long handle_id) { add("onAttached", handle_id); }
    @Override public void onDetached(long handle_id) { add("onDetached", handle_id); }
    @Override public void onDestroy() { add("onDestroy"); }
    @Override public void onError(String reason, int errorCode) { add("onError", reason, errorCode); }

    @Override public void onCreated(long handle_id, String room) { add("onCreated", handle_id, room); }
    /**
     * Both onJoined overloads record under the same name; the three-argument one has the list at
     * index 3, the four-argument one adds a second list at index 4.
     */
    @Override public void onJoined(long handle_id, RoomParticipant self, List<RoomParticipant> participants) { add("onJoined", handle_id, self, participants); }
    @Override public void onJoined(long handle_id, RoomParticipant self, List<RoomParticipant> publishers, List<RoomParticipant> attendees) { add("onJoined", handle_id, self, publishers, attendees); }
    @Override public void onLeaved(long handle_id, RoomParticipant participant) { add("onLeaved", handle_id, participant); }
    @Override public void onListRoom(long handle_id, List<RoomInfo> roomInfos) { add("onListRoom", handle_id, roomInfos); }
    @Override public void onListParticipants(long handle_id, List<RoomParticipant> participants) { add("onListParticipants", handle_id, participants); }
    @Override public void onExists(long handle_id, String room, boolean exists) { add("onExists", handle_id, room, exists); }
    @Override public void onParticipantJoing(long handle_id, RoomParticipant participant) { add("onParticipantJoing", handle_id, participant); }
    @Override public void onParticipantLeaving(long handle_id, RoomParticipant participant) { add("onParticipantLeaving", handle_id, participant); }
    @Override public void onParticipantUnpublished(long handle_id, RoomParticipant participant) { add("onParticipantUnpublished", handle_id, participant); }
    @Override public void onPublishers(long handle_id, List<RoomParticipant> participants) { add("onPublishers", handle_id, participants); }
    @Override public void onRemoteDescription(long handle_id, String type, String sdp) { add("onRemoteDescription", handle_id, type, sdp); }
    @Override public void onRemoteIceCandidate(long handle_id, String mid, int mlineindex, String sdp) { add("onRemoteIceCandidate", handle_id, mid, mlineindex, sdp); }
    @Override public void onRoomDestroyed(long handle_id, String room) { add("onRoomDestroyed", handle_id, room); }
    /**
     * The handle-level onError is recorded as "onHandleError" so it is never confused with the
     * gateway's "onError".
     */
    @Override public void onError(long handle_id, String err_msg, int err_code) { add("onHandleError", handle_id, err_msg, err_code); }
    /**
     * onNiceState and onSlowLink carry no handle id, so their arguments start at index 1.
     */
    @Override public void onNiceState(boolean state, String reason) { add("onNiceState", state, reason); }
    @Override public void onSlowLink(String type, boolean uplink, int lost) { add("onSlowLink", type, uplink, lost); }
}
