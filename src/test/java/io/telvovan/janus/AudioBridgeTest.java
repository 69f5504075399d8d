/*
 * Runs the audiobridge plugin against a live Janus: creating, checking, listing and destroying
 * rooms; joining, muting, moving and kicking participants; and an SDP offer/answer exchange. Each
 * test gets a fresh Gateway from the @Before method, and the @After method destroys it. Gateway
 * callbacks such as onAttached are recorded in `events`. Each handle reports to its own recorder,
 * `first` or `second`. A test issues a request and then awaits the matching record by name,
 * reading the callback's arguments from index 2 onwards; index 1 holds the handle id.
 */
package io.telvovan.janus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.telvovan.janus.plugins.AudioBridgeHandle;
import io.telvovan.janus.plugins.AudioBridgeParticipant;
import io.telvovan.janus.plugins.AudioBridgeRoomInfo;
import io.telvovan.janus.plugins.Handle;
import io.telvovan.janus.plugins.RoomInfo;
import io.telvovan.janus.plugins.RoomParticipant;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioBridgeTest {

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

    /**
     * Attaches through the gateway recorder but routes plugin callbacks to handleEvents, and joins
     * with the display "<id> shown". It does not wait for onJoined, so the caller must await it on
     * handleEvents.
     */
    private Handle join(Events handleEvents, String room, String id) throws Exception {
        Handle handle = events.attach(gateway, "audiobridge", handleEvents);
        handle.joinRoom(room, id, id + " shown", null, null);
        return handle;
    }

    /**
     * The participant with that id, as Janus lists the room once it shows the muted state given, or
     * after 5 s: Janus applies configure and mute requests after it answers them.
     */
    private AudioBridgeParticipant listed(Handle handle, Events handleEvents, String room, String id, boolean muted)
            throws Exception {
        // Polls every 100 ms for up to 5 s. If the participant is never listed, it returns null.
        // If the muted flag never matches, it returns the last listing seen, so the caller's
        // isMuted assertion fails either way.
        AudioBridgeParticipant found = null;
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            handle.listParticipants(room);
            found = null;
            // Index 2 of an onListParticipants record is the participant list; each call consumes
            // one listing.
            for (Object p : (List<?>) handleEvents.await("onListParticipants")[2]) {
                if (((RoomParticipant) p).getId().equals(id)) found = (AudioBridgeParticipant) p;
            }
            if (found != null && found.isMuted() == muted) break;
        }
        return found;
    }

    @Test
    public void createsChecksListsAndDestroysRooms() throws Exception {
        Handle handle = events.attach(gateway, "audiobridge", first);
        handle.createRoom("ab-plain");
        assertEquals("ab-plain", first.await("onCreated")[2]);
        handle.createRoom("ab-plain");
        // Index 3 of an onHandleError record is err_code; creating the same room twice must fail
        // with 486.
        assertEquals(486, first.await("onHandleError")[3]);
        // The recording path is resolved against the test's working directory before it is sent.
        handle.createRoom("ab-full", false, "full room", "s3cret", "1234", false, Arrays.asList("tok"), true,
                Paths.get("target/ab-full.wav").toAbsolutePath().toString());
        assertEquals("ab-full", first.await("onCreated")[2]);

        handle.exists("ab-full");
        // The whole record is compared: event name, this handle's id, the room asked about and the
        // exists flag.
        assertArrayEquals(new Object[] {"onExists", handle.getId(), "ab-full", true}, first.await("onExists"));
        handle.exists("ab-none");
        assertArrayEquals(new Object[] {"onExists", handle.getId(), "ab-none", false}, first.await("onExists"));

        handle.listRoom();
        AudioBridgeRoomInfo full = null;
        // Rooms are matched through the RoomInfo view and then cast to AudioBridgeRoomInfo for the
        // audio fields; if ab-full is missing, full stays null and the next assertion throws.
        for (Object info : (List<?>) first.await("onListRoom")[2]) {
            if (((RoomInfo) info).getRoom().equals("ab-full")) full = (AudioBridgeRoomInfo) info;
        }
        assertEquals("full room", full.getDescripition());
        assertTrue(full.isPin_required());
        assertTrue(full.isRecord());
        // createRoom was given no sampling rate, yet the room must be listed with 16000.
        assertEquals(16000, full.getSampling_rate());

        // The secret passed here is the same "s3cret" the room was created with.
        handle.destroyRoom("ab-full", "s3cret", false);
        assertEquals("ab-full", first.await("onRoomDestroyed")[2]);
    }

    @Test
    public void participantsJoinMuteChangeRoomAndLeave() throws Exception {
        Handle one = events.attach(gateway, "audiobridge", first);
        one.createRoom("ab-talk");
        first.await("onCreated");
        one.createRoom("ab-other");
        first.await("onCreated");
        one.joinRoom("ab-talk", "one", "One", null, null);
        Object[] joined = first.await("onJoined");
        assertEquals("one", ((RoomParticipant) joined[2]).getId());
        // Index 3 is the participant list of the three-argument onJoined; the first joiner sees
        // nobody else.
        assertTrue(((List<?>) joined[3]).isEmpty());
        Handle two = join(second, "ab-talk", "two");
        // The second joiner's list holds exactly one entry, "one", while `first` is told of "two"
        // through onParticipantJoing.
        assertEquals(1, ((List<?>) second.await("onJoined")[3]).size());
        assertEquals("two", ((RoomParticipant) first.await("onParticipantJoing")[2]).getId());

        // Each request is checked through listParticipants rather than a callback, since the muted
        // state appears only later.
        one.unpublish(0);
        assertTrue(listed(one, first, "ab-talk", "one", true).isMuted());
        one.publish(0);
        assertFalse(listed(one, first, "ab-talk", "one", false).isMuted());
        // Unsubscribing from "two" must make "two" show as muted in the room listing, and
        // subscribing must clear it.
        one.unsubscribe("two", "ab-talk", null, 0);
        assertTrue(listed(one, first, "ab-talk", "two", true).isMuted());
        one.subscribe("two", "ab-talk", null, 0);
        assertFalse(listed(one, first, "ab-talk", "two", false).isMuted());

        two.changeRoom("ab-other", "two", "Two", null, false, 5);
        // No Events record is checked for the move; instead the test waits up to 5 s, in 50 ms
        // steps, for anything logged under the AudioBridgeHandle tag, whose first entry must
        // mention roomchanged.
        for (long end = System.currentTimeMillis() + 5000; ShadowLog.getLogsForTag("AudioBridgeHandle").isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(ShadowLog.getLogsForTag("AudioBridgeHandle").get(0).msg.contains("\"roomchanged\""));
        // Leaving ab-talk for ab-other shows up to the remaining member as an onParticipantLeaving
        // for "two".
        assertEquals("two", ((RoomParticipant) first.await("onParticipantLeaving")[2]).getId());

        // "three" reuses the `second` recorder, so its onJoined is awaited there before the kick.
        join(second, "ab-talk", "three");
        second.await("onJoined");
        one.kick("ab-talk", "three", null);
        assertEquals("three", ((RoomParticipant) first.await("onParticipantLeaving")[2]).getId());
        one.leaveRoom();
        assertEquals("one", ((RoomParticipant) first.await("onLeaved")[2]).getId());
    }

    @Test
    public void offerBringsAnswer() throws Exception {
        AudioBridgeHandle handle = (AudioBridgeHandle) events.attach(gateway, "audiobridge", first);
        handle.createRoom("ab-media");
        first.await("onCreated");
        handle.joinRoom("ab-media", "caller", "Caller", null, null);
        first.await("onJoined");
        // The offer is read from src/test/resources/offer.sdp, and the answer must offer opus at
        // 48000 Hz.
        handle.publishOrSubscribe("offer", new String(Files.readAllBytes(Paths.get("src/test/resources/offer.sdp"))));
        Object[] answer = first.await("onRemoteDescription");
        assertEquals("answer", answer[2]);
        assertTrue(((String) answer[3]).contains("opus/48000"));
        // Neither trickle call is followed by an assertion; the test only needs both to return
        // without throwing, the second with null mid and candidate.
        handle.sendTrickle("0", 0, "candidate:1 1 udp 2130706431 127.0.0.1 40000 typ host");
        handle.sendTrickle(null, 0, null);
    }
}
