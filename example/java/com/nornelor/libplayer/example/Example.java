/*
 * Shows how an app joins libplayer's parts: an Activity with a SurfaceView, a SandboxedPlayer on
 * it and a SystemUtil, bound to the player-service stand-in from stubs/ with Robolectric as the
 * Android host. It is no test; run it with the README's example command.
 */
package com.nornelor.libplayer.example;

import android.os.Bundle;
import android.os.Looper;

import com.nornelor.libplayer.PlaybackInfo;
import com.nornelor.libplayer.PlayerEvent;
import com.nornelor.libplayer.SandboxedPlayer;
import com.nornelor.libplayer.SystemUtil;
import com.nornelor.libplayer.TrackInfo;
import com.nornelor.playerservice.PlayerService;
import com.nornelor.playerservice.PlayerServiceHost;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Example {
    public static void main(String[] args) {
        // This is set before JUnitCore starts, because Robolectric reads its system properties
        // only when it sets up the Android environment.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Example.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws IOException {
        // The service is installed before the player is built, so the bind the player makes has a
        // service to reach once the looper is idled.
        ServiceController<PlayerService> service = PlayerServiceHost.install();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        SandboxedPlayer player = new SandboxedPlayer(activity, activity.getSurfaceView());
        List<String> events = new ArrayList<>();
        player.addEventListener((event, data) -> events.add(event));
        // The observer is first told false and then true (see SandboxedPlayerTest), so play runs
        // only on the true call, after the connection has landed.
        player.setObserver(activity, ready -> {
            if (ready) {
                play(player);
            }
        });
        // Idling the main looper delivers the queued connection and callbacks. The play call and
        // the recorded events happen here, not at setObserver.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("events: " + events);

        SystemUtil system = new SystemUtil(activity);
        // SystemUtil binds on its own connection, which also needs an idle. Before that, getIni
        // gives back the default, as SystemUtilTest checks.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getIni(region): " + system.getIni("region", "none"));
        System.out.println("getMacAddress: " + system.getMacAddress());
        System.out.println("getSerialNumber: " + system.getSerialNumber());
        system.release();
        player.release();
        service.destroy();
    }

    private static void play(SandboxedPlayer player) {
        File video;
        try {
            video = File.createTempFile("example", ".mp4");
            video.deleteOnExit();
            Files.write(video.toPath(), new byte[] {0});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Bundle config = new Bundle();
        // With a 60000 ms duration, seekTo(15000) yields position 15000, duration 60000 and
        // buffered 45000 (60000 minus 15000) from the stub.
        config.putLong(PlayerEvent.DURATION_MS, 60000);
        // The stub groups tracks by "type": two of type 1, one of type 2 and one of type 3.
        // setAudioTrack(1) therefore selects the second type-1 track, "fr", and reports selected
        // index 1 of two.
        config.putParcelableArray("tracks", new Bundle[] {
                track(1, "en"), track(1, "fr"), track(2, "1080p"), track(3, "en")});
        player.loadVideoSource("file://" + video.getAbsolutePath(), config);
        System.out.println("getVideoSource: " + player.getVideoSource());
        player.seekTo(15000);
        PlaybackInfo info = player.getPlaybackInfo();
        System.out.println("getPlaybackInfo after seekTo(15000): position " + info.position
                + ", duration " + info.duration + ", buffered " + info.bufferedDuration);
        player.setAudioTrack(1);
        TrackInfo audio = player.getAudioTrackInfo();
        System.out.println("audio tracks: " + audio.getTracks() + ", selected " + audio.getSelectedIndex());
        player.setVolume(0.25f);
        System.out.println("getVolume after setVolume(0.25): " + player.getVolume());
    }

    private static Bundle track(int type, String label) {
        Bundle track = new Bundle();
        track.putInt("type", type);
        track.putString("label", label);
        return track;
    }
}
