/*
 * These tests drive a SandboxedPlayer against the stub player service hosted by Robolectric, and
 * idle the main looper whenever binding, callbacks or posted work must run. setUp gives each test
 * a fresh service and PlayerActivity, and tearDown destroys the service, so player ids start again
 * at 1. Most tests begin with readyPlayer, which attaches the shared recorder and waits until the
 * player is connected. The recorder's two lists then hold event names and their data in delivery
 * order. The checks cover ready observers, commands queued before connecting, event delivery,
 * loading sources and playlists, playback and track state, and one-shot release with unbinding.
 */
package com.nornelor.libplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;
import android.view.SurfaceControlViewHost;

import androidx.lifecycle.Observer;

import com.nornelor.libplayer.example.PlayerActivity;
import com.nornelor.playerservice.IPlayerCallback;
import com.nornelor.playerservice.IPlayerService;
import com.nornelor.playerservice.PlayerService;
import com.nornelor.playerservice.PlayerServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SandboxedPlayerTest {
    /**
     * The stub opens an https URI without checking any file. With no durationMs in the config the
     * duration stays -1, so this source counts as live.
     */
    private static final String HTTP_URI = "https://media.example/stream.m3u8";

    private ServiceController<PlayerService> service;
    private PlayerActivity activity;
    private final List<String> events = new ArrayList<>();
    private final List<Bundle> eventData = new ArrayList<>();
    /**
     * Each callback asserts it is on the main looper, so an event delivered on any other thread
     * fails the test from inside the listener.
     */
    private final PlayerEventListener recorder = (event, data) -> {
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        events.add(event);
        eventData.add(data);
    };

    @Before
    public void setUp() {
        service = PlayerServiceHost.install();
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    /**
     * Runs every task queued on the main looper. Without this, the service connection and the
     * callbacks posted to the main looper stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The readiness assert here means every test built on this helper starts with the player
     * registered and the recorder attached.
     */
    private SandboxedPlayer readyPlayer() {
        SandboxedPlayer player = new SandboxedPlayer(activity, activity.getSurfaceView());
        player.addEventListener(recorder);
        idle();
        assertTrue(player.getReady());
        return player;
    }

    /**
     * The "type" values 1, 2 and 3 are the keys the stub's select uses for setAudioTrack,
     * setVideoTrack and setTextTrack.
     */
    private static Bundle track(int type, String language) {
        Bundle track = new Bundle();
        track.putInt("type", type);
        track.putString("language", language);
        return track;
    }

    /**
     * The stub's openItem reads "uri" from each item and merges the item's other keys into the
     * source config.
     */
    private static Bundle item(String uri) {
        Bundle item = new Bundle();
        item.putString("uri", uri);
        return item;
    }

    /**
     * ShadowApplication records bound and unbound ServiceConnections, which the release tests
     * count.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void connectRegistersAttachesTheSurfaceAndTellsObservers() {
        SandboxedPlayer player = new SandboxedPlayer(activity, activity.getSurfaceView());
        List<Boolean> told = new ArrayList<>();
        List<Boolean> removed = new ArrayList<>();
        Observer<Boolean> removedObserver = removed::add;
        player.setObserver(activity, told::add);
        player.setObserver(activity, removedObserver);
        // The removed observer should still get the initial false but not the later true, because
        // it is gone before idle delivers the connection.
        player.removeObserver(removedObserver);
        assertFalse(player.getReady());

        idle();

        assertTrue(player.getReady());
        // The stub hands out ids from 1, and each test has a fresh service, so the first
        // registration gets 1.
        assertEquals(1, player.getPlayerId());
        assertEquals(Arrays.asList(false, true), told);
        assertEquals(Collections.singletonList(false), removed);
    }

    @Test
    public void commandsIssuedBeforeReadyAreSentInOrderWithTheRealPlayerId() {
        SandboxedPlayer player = new SandboxedPlayer(activity, activity.getSurfaceView());
        player.setVolume(0.3f);
        player.loadVideoSource(HTTP_URI, null);
        player.setVolume(0.6f);
        // Before the connection lands the player reports -100. After idle, the commands must reach
        // the service in the order they were issued, so the last volume, 0.6, is the one read
        // back.
        assertEquals(-100, player.getPlayerId());

        idle();

        assertEquals(0.6f, player.getVolume(), 0f);
        assertEquals(HTTP_URI, player.getVideoSource().first);
    }

    @Test
    public void listenersGetThisPlayersEventsOnTheMainThreadUntilRemoved() {
        SandboxedPlayer player = readyPlayer();
        player.loadVideoSource(HTTP_URI, null);
        idle();
        // A successful open in the stub queues two events. The stub's send adds "playerId" to each
        // event's data, which is checked next.
        assertEquals(Arrays.asList(PlayerEvent.METADATA_LOADED, PlayerEvent.PLAYBACK_READY), events);
        assertEquals(1, eventData.get(0).getInt("playerId"));

        player.removeEventListener(recorder);
        player.loadVideoSource(HTTP_URI, null);
        idle();
        // The second load still raises its two events, but none reach the removed recorder, so the
        // count stays at 2.
        assertEquals(2, events.size());
    }

    @Test
    public void serviceDisconnectGivesListenersServiceDisconnected() {
        SandboxedPlayer player = readyPlayer();
        // Only this player has bound in this test, so the first recorded connection is its own.
        ServiceConnection connection = app().getBoundServiceConnections().get(0);

        // Calling onServiceDisconnected directly stands for the service process going away. The
        // player is expected to stop being ready and to tell listeners with its last id.
        connection.onServiceDisconnected(null);
        idle();

        assertEquals(Collections.singletonList("SERVICE_DISCONNECTED"), events);
        assertEquals(1, eventData.get(0).getInt("playerId"));
        assertFalse(player.getReady());
    }

    @Test
    public void loadVideoSourceThenGetVideoSourceGivesThemBack() throws Exception {
        SandboxedPlayer player = readyPlayer();
        File video = File.createTempFile("video", ".mp4");
        video.deleteOnExit();
        Files.write(video.toPath(), new byte[] {1});
        Bundle config = new Bundle();
        config.putString("drm", "none");

        // Once the player is ready, no idle is needed: the test expects the source and config to
        // be readable straight away.
        player.loadVideoSource("file://" + video.getPath(), config);

        Pair<String, Bundle> source = player.getVideoSource();
        assertEquals("file://" + video.getPath(), source.first);
        assertEquals("none", source.second.getString("drm"));
    }

    @Test
    public void failedMpiLoadGivesErrorAndOtherSchemesGiveNone() {
        SandboxedPlayer player = readyPlayer();
        Bundle config = new Bundle();
        // The generation number rides in the config and is expected back in the ERROR event's
        // data.
        config.putLong(PlayerEvent.CLIENT_SOURCE_GENERATION, 7L);

        player.loadVideoSource("file:///missing/video.mp4", config);
        idle();
        assertTrue(events.isEmpty());

        player.loadVideoSource("mpi://missing.mp4", config);
        idle();
        assertEquals(Collections.singletonList(PlayerEvent.ERROR), events);
        Bundle error = eventData.get(0);
        assertEquals("cannot open mpi://missing.mp4", error.getString(PlayerEvent.ERROR_MESSAGE));
        // The message is expected under both the PlayerEvent key and the plain "error" key.
        assertEquals("cannot open mpi://missing.mp4", error.getString("error"));
        assertEquals(7L, error.getLong(PlayerEvent.CLIENT_SOURCE_GENERATION));
    }

    @Test
    public void playlistOpensItsItemsInTurn() {
        SandboxedPlayer player = readyPlayer();
        player.loadPlaylist(Arrays.asList(item("https://media.example/a.mp4"),
                item("https://media.example/b.mp4")), null);

        // The stub opens item 0 on load, so the first advance moves to b. The second advance fails
        // because b is the last item.
        assertTrue(player.seekToNextMediaItem());
        assertEquals("https://media.example/b.mp4", player.getVideoSource().first);
        assertFalse(player.seekToNextMediaItem());
        idle();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            if (PlayerEvent.MEDIA_ITEM_CHANGED.equals(events.get(i))) {
                indexes.add(eventData.get(i).getInt(PlayerEvent.MEDIA_ITEM_INDEX));
            }
        }
        // One MEDIA_ITEM_CHANGED event is raised per item opened, so the indexes are 0 and then 1.
        assertEquals(Arrays.asList(0, 1), indexes);
    }

    @Test
    public void playlistMustNotBeNullOrEmpty() {
        SandboxedPlayer player = readyPlayer();
        // Both a null list and an empty list are expected to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> player.loadPlaylist(null, null));
        assertThrows(IllegalArgumentException.class,
                () -> player.loadPlaylist(new ArrayList<>(), null));
    }

    @Test
    public void speedAndSeekReachPlaybackInfo() {
        SandboxedPlayer player = readyPlayer();
        Bundle config = new Bundle();
        config.putLong(PlayerEvent.DURATION_MS, 60000);
        player.loadVideoSource(HTTP_URI, config);

        player.setPlaybackSpeed(1.5f);
        player.seekTo(15000);

        assertEquals(1.5f, player.getPlaybackSpeed(), 0f);
        PlaybackInfo info = player.getPlaybackInfo();
        assertEquals(15000, info.position);
        assertEquals(60000, info.duration);
        // The stub clamps a seek to the range 0 to the duration and reports buffered as duration
        // minus position: 60000 minus 15000 gives 45000.
        assertEquals(45000, info.bufferedDuration);
    }

    @Test
    public void volumeMuteBlankAndAudioRenderingAreSetAndRead() {
        SandboxedPlayer player = readyPlayer();
        player.setVolume(0.4f);
        player.mute(true);
        player.setBlank(true);
        // Each setter is read back without idling, so each value must reach the service before its
        // getter asks.
        player.setAudioRendering(false);

        assertEquals(0.4f, player.getVolume(), 0f);
        assertTrue(player.isMuted());
        assertTrue(player.getBlank());
        assertFalse(player.getAudioRendering());
    }

    @Test
    public void liveStreamDecoderStatsAndStatsOverlay() {
        SandboxedPlayer player = readyPlayer();
        player.loadVideoSource(HTTP_URI, null);
        player.setVolume(0.5f);
        player.setStatsOverlayEnabled(true);

        // HTTP_URI without durationMs leaves the duration at -1, and a source with a negative
        // duration is what the stub reports as live.
        assertTrue(player.isLiveStream());
        Bundle stats = player.getDecoderStats();
        assertEquals(0.5f, stats.getBundle("audioStat").getFloat("volume"), 0f);
        assertTrue(stats.getBundle("videoStat").getBoolean("statsOverlay"));
    }

    @Test
    public void videoGeometryReachesTheVideoView() {
        SandboxedPlayer player = readyPlayer();
        player.setResizeMode(2);
        player.rotate(90f);
        player.scaleAndTranslate(2f, 3f, 10f, 20f);
        player.resizeVideo(320, 180);

        // The stub applies rotation, scale and translation to its video View on the spot when the
        // command comes on the main thread, so the values can be read back without idling.
        Bundle video = player.getDecoderStats().getBundle("videoStat");
        assertEquals(2, video.getInt("resizeMode"));
        assertEquals(90f, video.getFloat("rotation"), 0f);
        assertEquals(2f, video.getFloat("scaleX"), 0f);
        assertEquals(3f, video.getFloat("scaleY"), 0f);
        assertEquals(10f, video.getFloat("translateX"), 0f);
        assertEquals(20f, video.getFloat("translateY"), 0f);
        assertEquals(320, video.getInt("width"));
        assertEquals(180, video.getInt("height"));
    }

    @Test
    public void tracksAreListedAndSelectedWithinRange() {
        SandboxedPlayer player = readyPlayer();
        Bundle config = new Bundle();
        // This config gives two audio tracks, one video track and one text track. The stub selects
        // index 0 of each type that has tracks.
        config.putParcelableArray("tracks", new Bundle[] {
                track(1, "en"), track(1, "fr"), track(2, "und"), track(3, "de")});
        player.loadVideoSource(HTTP_URI, config);

        assertTrue(player.setAudioTrack(1));
        TrackInfo audio = player.getAudioTrackInfo();
        assertEquals(2, audio.getTracks().size());
        assertEquals(1, audio.getSelectedIndex());
        assertEquals(1, audio.getTrackType());
        assertEquals("und", player.getVideoTrackInfo().getTracks().get(0).getString("language"));
        assertEquals("de", player.getTextTrackInfo().getTracks().get(0).getString("language"));
        assertTrue(player.setVideoTrack(0));

        // There is only one text track, so index 1 is past the end and -1 is negative. Both are
        // expected to be refused.
        assertFalse(player.setTextTrack(1));
        assertFalse(player.setTextTrack(-1));
    }

    @Test
    public void preferencesAreAccepted() {
        SandboxedPlayer player = readyPlayer();
        Bundle preference = new Bundle();
        preference.putString("language", "en");

        // The stub accepts any non-null preference Bundle and keeps its own copy under the
        // command's action name.
        assertTrue(player.setAudioPreference(preference));
        assertTrue(player.setTextPreference(preference));
        assertTrue(player.setCaptionStylePreference(preference));
    }

    @Test
    public void resetClearsTheSource() {
        SandboxedPlayer player = readyPlayer();
        player.loadVideoSource(HTTP_URI, null);

        player.reset();

        // After reset the source is expected to read back as null rather than HTTP_URI.
        assertNull(player.getVideoSource().first);
    }

    @Test
    public void releaseIsOneShotAndLaterCommandsDoNotReachTheService() {
        SandboxedPlayer player = readyPlayer();
        player.setVolume(0.5f);

        player.release();
        // The second release must do nothing, so exactly one unbind is recorded below.
        player.release();
        idle();

        assertFalse(player.getReady());
        assertEquals(1, app().getUnboundServiceConnections().size());
        // The player had volume 0.5 before release. Reading back 1.0, an empty track list and
        // selection -1 shows that getters now give defaults instead of asking the service.
        assertEquals(1.0f, player.getVolume(), 0f);
        TrackInfo queued = player.getAudioTrackInfo();
        assertTrue(queued.getTracks().isEmpty());
        assertEquals(-1, queued.getSelectedIndex());
    }

    @Test
    public void releaseAfterTheServiceDiedStillUnbinds() {
        // A service that registered the player, then died before its disconnect was delivered.
        IPlayerService dead = new IPlayerService.Stub() {
            @Override
            public Bundle sendCommand(Bundle command) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public SurfaceControlViewHost.SurfacePackage setSurfaceDetailsAndGetPackage(int playerId,
                    IBinder hostToken, int displayId, int width, int height) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public SurfaceControlViewHost.SurfacePackage getSurfacePackage(int playerId) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public int registerInstance(IPlayerCallback callback) {
                return 7;
            }

            @Override
            public void unregisterCallback(int playerId, IPlayerCallback callback) throws RemoteException {
                throw new DeadObjectException();
            }
        };
        // The player's bind intent is routed to this dead binder instead of the service installed
        // in setUp.
        app().setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.nornelor.playerservice.IPlayerService").setPackage("com.nornelor.playerservice"),
                new ComponentName("com.nornelor.playerservice", "Dead"), dead.asBinder());
        SandboxedPlayer player = new SandboxedPlayer(activity, activity.getSurfaceView());
        idle();

        player.release();

        // Even though unregisterCallback throws, release is still expected to unbind exactly once.
        assertEquals(1, app().getUnboundServiceConnections().size());
    }
}
