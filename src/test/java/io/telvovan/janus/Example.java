/*
 * Walks one audiobridge session to its end through callbacks alone: each callback issues the next
 * request. The chain runs onCreate, attach, onAttached, create, onCreated, join, onJoined, list
 * participants, onListParticipants, leave, onLeaved, destroy the room, onRoomDestroyed, destroy
 * the gateway, and finally onDestroy. The test thread only builds the Gateway and waits on a latch
 * that onDestroy releases. The error callbacks merely print, so any failed step stops the chain
 * and the test fails when the 30 s wait runs out.
 */
package io.telvovan.janus;

import static org.junit.Assert.assertTrue;

import io.telvovan.janus.plugins.Handle;
import io.telvovan.janus.plugins.IHandleCallbacks;
import io.telvovan.janus.plugins.RoomParticipant;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: connects to Janus, attaches an audiobridge handle, then creates a room, joins it,
 * lists its participants, leaves it, destroys it and destroys the Gateway, one step per callback.
 * Robolectric stands in for the Android host. Run it with
 * ./with-janus.sh mvn test -Dtest=Example [-Djanus.host=..] [-Djanus.port=..] [-Djanus.room=..] [-Djanus.display=..]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Room name and display come from system properties, with defaults when they are absent.
     */
    private final String room = System.getProperty("janus.room", "example-room");
    private final String display = System.getProperty("janus.display", "example");
    private final CountDownLatch done = new CountDownLatch(1);
    private Gateway gateway;
    /**
     * Set in onAttached; every room callback relies on it already being set.
     */
    private Handle handle;

    private final IHandleCallbacks roomCallbacks = new IHandleCallbacks() {
        @Override
        public void onCreated(long handle_id, String room) {
            System.out.println("onCreated " + room);
            // Here room is the callback's parameter, which shadows the field; the join passes no
            // participant id.
            handle.joinRoom(room, null, display, null, null);
        }

        @Override
        public void onJoined(long handle_id, RoomParticipant self, List<RoomParticipant> participants) {
            System.out.println("onJoined " + self + " " + participants);
            // The field room is used from here on, and it names the same room created above.
            handle.listParticipants(room);
        }

        @Override
        public void onListParticipants(long handle_id, List<RoomParticipant> participants) {
            System.out.println("onListParticipants " + participants);
            handle.leaveRoom();
        }

        @Override
        public void onLeaved(long handle_id, RoomParticipant participant) {
            System.out.println("onLeaved " + participant);
            // Only onLeaved leads to destroying the room, and destroyRoom is sent with no secret.
            handle.destroyRoom(room, null, false);
        }

        @Override
        public void onRoomDestroyed(long handle_id, String room) {
            System.out.println("onRoomDestroyed " + room);
            // This call is what eventually brings onDestroy and releases the latch.
            gateway.destroy();
        }

        @Override
        public void onRemoteDescription(long handle_id, String type, String sdp) {
            System.out.println("onRemoteDescription " + type);
        }

        @Override
        public void onRemoteIceCandidate(long handle_id, String mid, int mlineindex, String sdp) {
            System.out.println("onRemoteIceCandidate " + sdp);
        }

        @Override
        public void onError(long handle_id, String err_msg, int err_code) {
            System.out.println("onError " + err_code + " " + err_msg);
        }
    };

    private final IGatewayCallbacks gatewayCallbacks = new IGatewayCallbacks() {
        public void onCreate() {
            System.out.println("onCreate");
            // The handle's plugin callbacks go to roomCallbacks, while onAttached comes back here.
            gateway.attachAudioBridge(roomCallbacks);
        }

        public void onAttached(long handle_id) {
            System.out.println("onAttached " + handle_id);
            // The handle must be stored before createRoom, because onCreated uses it.
            handle = gateway.findHandle(handle_id);
            handle.createRoom(room);
        }

        public void onDetached(long handle_id) {
            System.out.println("onDetached " + handle_id);
        }

        public void onDestroy() {
            System.out.println("onDestroy");
            done.countDown();
        }

        public void onError(String reason, int errorCode) {
            System.out.println("onError " + errorCode + " " + reason);
        }
    };

    @Test
    public void run() throws InterruptedException {
        Gateway.GatewayInfo info = new Gateway.GatewayInfo();
        info.url = System.getProperty("janus.host", "127.0.0.1");
        // Integer.getInteger falls back to 8188 when janus.port is unset.
        info.port = Integer.getInteger("janus.port", 8188);
        gateway = new Gateway(info, TransportType.WEBSOCKET, gatewayCallbacks);
        // Returns false and fails the test if onDestroy has not arrived within 30 s.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
