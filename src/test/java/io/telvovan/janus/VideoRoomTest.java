/*
 * Runs the videoroom plugin against a live Janus: room management, participants joining,
 * publishing, leaving and being kicked, argument checks made before sending, and a full publish
 * and subscribe with SDP. Each test gets a fresh Gateway from the @Before method and destroys it
 * in the @After method. Gateway callbacks go to `events`, and each handle reports to its own
 * recorder. The join helper attaches a handle and can create the room with opus and h264 before
 * joining, and tests await callbacks by name on the matching recorder. Videoroom joins arrive as
 * the four-argument onJoined: publishers at index 3 and attendees at index 4.
 */
package io.telvovan.janus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.telvovan.janus.plugins.Handle;
import io.telvovan.janus.plugins.RoomInfo;
import io.telvovan.janus.plugins.RoomParticipant;
import io.telvovan.janus.plugins.VideoRoomHandle;
import io.telvovan.janus.plugins.VideoRoomParticipant;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoRoomTest {

    private final Events events = new Events();
    private final Events first = new Events();
    private final Events second = new Events();
    private Gateway gateway;

    @Before
    public void connect() throws Exception {
        gateway = Events.connect(events);
    }

    @After
    public void destroy() {
        gateway.destroy();
    }

    /** Attaches a handle, creates the room through it when asked, and joins as a publisher. */
    private VideoRoomHandle join(Events handleEvents, String room, String id, boolean create) throws Exception {
        VideoRoomHandle handle = (VideoRoomHandle) events.attach(gateway, "videoroom", handleEvents);
        if (create) {
            // The room is created for opus audio and h264 video, which the media test relies on
            // when it checks the answer for H264.
            handle.createRoom(room, "opus", "h264");
            handleEvents.await("onCreated");
        }
        handle.joinRoom(room, id, id + " shown", null, null);
        return handle;
    }

    @Test
    public void createsChecksListsAndDestroysRooms() throws Exception {
        Handle handle = events.attach(gateway, "videoroom", first);
        handle.createRoom("vr-plain");
        assertEquals("vr-plain", first.await("onCreated")[2]);
        handle.createRoom("vr-plain");
        // Creating a videoroom twice must fail with error code 427, read from index 3 of the
        // onHandleError record.
        assertEquals(427, first.await("onHandleError")[3]);
        // The record directory "/tmp" given here must come back as record_dir in the room listing.
        handle.createRoom("vr-full", false, "full room", "s3cret", "1234", false, Arrays.asList("tok"), true, "/tmp");
        assertEquals("vr-full", first.await("onCreated")[2]);
        handle.createRoom("vr-codecs", "opus", "vp8");
        assertEquals("vr-codecs", first.await("onCreated")[2]);
        // createVideoRoom takes the video-specific options; only the name echoed by onCreated is
        // checked.
        handle.createVideoRoom("vr-video", false, "video", null, null, true, null, "opus", "h264", false, null);
        assertEquals("vr-video", first.await("onCreated")[2]);

        handle.exists("vr-video");
        assertArrayEquals(new Object[] {"onExists", handle.getId(), "vr-video", true}, first.await("onExists"));

        handle.listRoom();
        RoomInfo full = null;
        for (Object info : (List<?>) first.await("onListRoom")[2]) {
            // Here RoomInfo suffices, since the checks read only the shared fields; if vr-full is
            // absent, the next assertion throws.
            if (((RoomInfo) info).getRoom().equals("vr-full")) full = (RoomInfo) info;
        }
        assertEquals("full room", full.getDescripition());
        assertTrue(full.isPin_required());
        assertTrue(full.isRecord());
        assertEquals("/tmp", full.getRecord_dir());

        handle.destroyRoom("vr-full", "s3cret", false);
        assertEquals("vr-full", first.await("onRoomDestroyed")[2]);
    }

    @Test
    public void participantsJoinConfigureLeaveAndAreKicked() throws Exception {
        VideoRoomHandle one = join(first, "vr-talk", "one", true);
        Object[] joined = first.await("onJoined");
        VideoRoomParticipant self = (VideoRoomParticipant) joined[2];
        assertEquals("one", self.getId());
        // A joined videoroom participant must carry a non-zero private id, which the media test
        // later uses to subscribe.
        assertTrue(self.getPrivateid() != 0);
        // Index 3 is the publishers list; nobody has published yet, so it is empty.
        assertTrue(((List<?>) joined[3]).isEmpty());
        VideoRoomHandle two = join(second, "vr-talk", "two", false);
        // Index 4 is the attendees list; the second joiner sees "one" there.
        assertEquals(1, ((List<?>) second.await("onJoined")[4]).size());
        assertEquals("two", ((RoomParticipant) first.await("onParticipantJoing")[2]).getId());

        one.listParticipants("vr-talk");
        // Both joined participants are listed.
        assertEquals(2, ((List<?>) first.await("onListParticipants")[2]).size());

        one.unpublish(Handle.TYPE_ALL);
        // Handle type flags combine as a bitmask; the step passes if no handle error is recorded
        // within 2 s.
        one.publish(Handle.TYPE_AUDIO | Handle.TYPE_VIDEO);
        assertNull(first.poll("onHandleError", 2000));

        // The leaver gets onLeaved on its own recorder, and the one who stays gets
        // onParticipantLeaving.
        two.leaveRoom();
        second.await("onLeaved");
        assertEquals("two", ((RoomParticipant) first.await("onParticipantLeaving")[2]).getId());

        Events third = new Events();
        // A fresh recorder for "three" lets its own onLeaved confirm the kick.
        join(third, "vr-talk", "three", false);
        third.await("onJoined");
        one.kick("vr-talk", "three", null);
        third.await("onLeaved");
        one.leaveRoom();
        first.await("onLeaved");
    }

    @Test
    public void requestsWithoutRequiredArgumentsThrowBeforeSending() throws Exception {
        VideoRoomHandle handle = (VideoRoomHandle) events.attach(gateway, "videoroom", first);
        // Each of these requests must throw NullPointerException on the null argument before
        // anything is sent.
        assertThrows(NullPointerException.class, () -> handle.exists(null));
        assertThrows(NullPointerException.class, () -> handle.listParticipants(null));
        assertThrows(NullPointerException.class, () -> handle.kick("vr-any", null, null));
        assertThrows(NullPointerException.class, () -> handle.joinSubscriber("vr-any", null, 0));
        assertThrows(NullPointerException.class, () -> handle.publishMedia(Handle.TYPE_AUDIO, "offer", null));
        assertThrows(NullPointerException.class, () -> handle.subscribeMedia(null, "v=0"));
        // These three calls take a null room without throwing; within a second neither onCreated
        // nor onHandleError may be recorded.
        handle.createRoom(null);
        handle.joinRoom(null, "one", null, null, null);
        handle.destroyRoom(null, null, false);
        assertNull(first.poll("onCreated", 1000));
        assertNull(first.poll("onHandleError", 0));
    }

    @Test
    public void publishSubscribeAndHangUp() throws Exception {
        VideoRoomHandle publisher = join(first, "vr-media", "pub", true);
        first.await("onJoined");
        VideoRoomHandle viewer = join(second, "vr-media", "viewer", false);
        // The viewer's private id from its onJoined self entry, later passed when subscribing.
        long privateId = ((VideoRoomParticipant) second.await("onJoined")[2]).getPrivateid();

        publisher.publishMedia(Handle.TYPE_AUDIO | Handle.TYPE_VIDEO, "offer",
                new String(Files.readAllBytes(Paths.get("src/test/resources/offer.sdp"))));
        Object[] answer = first.await("onRemoteDescription");
        assertEquals("answer", answer[2]);
        assertTrue(((String) answer[3]).contains("H264/90000"));
        // Janus announces a WebRTC publisher once its media flows, which needs a real peer; a
        // remote publisher (plain RTP) is announced at once, and can be subscribed to.
        JSONObject remote = new JSONObject("{\"request\":\"add_remote_publisher\",\"room\":\"vr-media\",\"id\":\"remote\","
                + "\"streams\":[{\"type\":\"audio\",\"mindex\":0,\"mid\":\"0\",\"codec\":\"opus\"}]}");
        // The raw request is wrapped under "message" and sent on the viewer's handle, so the
        // announcement arrives as onPublishers on `second`.
        gateway.sendPluginHandleMessage(new JSONObject().put("message", remote), viewer.getId());
        assertEquals("remote", ((RoomParticipant) ((List<?>) second.await("onPublishers")[2]).get(0)).getId());

        Events subscriberEvents = new Events();
        // A separate handle with its own recorder subscribes; Janus sends it an offer rather than
        // an answer.
        VideoRoomHandle subscriber = (VideoRoomHandle) events.attach(gateway, "videoroom", subscriberEvents);
        subscriber.joinSubscriber("vr-media", "remote", privateId);
        Object[] offer = subscriberEvents.await("onRemoteDescription");
        assertEquals("offer", offer[2]);
        // The answer is made from Janus's offer by turning sendonly into recvonly and actpass into
        // active; it passes if no handle error arrives within 2 s.
        subscriber.subscribeMedia("answer", ((String) offer[3]).replace("a=sendonly", "a=recvonly")
                .replace("a=setup:actpass", "a=setup:active"));
        assertNull(subscriberEvents.poll("onHandleError", 2000));

        // Hanging up the publisher's handle must show the viewer an onParticipantUnpublished for
        // "pub" and give the publisher onNiceState(false).
        gateway.sendMessage(Protocol.GatewayType.GATEWAY_HANGUP, new JSONObject(), publisher.getId());
        assertEquals("pub", ((RoomParticipant) second.await("onParticipantUnpublished")[2]).getId());
        assertEquals(false, first.await("onNiceState")[1]);
    }
}
