/*
 * Stand-in for the player-service app (package com.nornelor.playerservice), which is outside code
 * and can't be had here. It is no video player: it keeps each player's state from the commands
 * libplayer sends and answers from that state, shows a plain View as the video inside a
 * SurfaceControlViewHost, and answers device questions from a key=value settings file
 * (stubs/device.properties, or the file named by the system property playerservice.settings).
 */
package com.nornelor.playerservice;

import android.app.Service;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Pair;
import android.view.SurfaceControlViewHost;
import android.view.View;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

public class PlayerService extends Service {
    private static final int[] TRACK_TYPES = {1, 2, 3};

    /** One player's state, guarded by the service's lock. */
    private static class Player {
        IPlayerCallback callback;
        SurfaceControlViewHost host;
        View video;
        int width;
        int height;
        ArrayList<Bundle> playlist;
        int itemIndex;
        String source;
        Bundle config;
        long position;
        long duration = -1;
        float speed = 1f;
        float volume = 1f;
        boolean mute;
        boolean blank;
        boolean audioRendering = true;
        boolean statsOverlay;
        int resizeMode;
        final Map<Integer, List<Bundle>> tracks = new HashMap<>();
        final Map<Integer, Integer> selected = new HashMap<>();
        final Map<String, Bundle> preferences = new HashMap<>();
    }

    private final Map<Integer, Player> players = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextId = 1;

    private final IPlayerService.Stub binder = new IPlayerService.Stub() {
        @Override
        public int registerInstance(IPlayerCallback callback) {
            if (callback == null) {
                return -1;
            }
            int playerId;
            synchronized (players) {
                playerId = nextId++;
                Player player = new Player();
                player.callback = callback;
                players.put(playerId, player);
            }
            send(callback, "SERVICE_CONNECTED", playerId, new Bundle());
            return playerId;
        }

        @Override
        public void unregisterCallback(int playerId, IPlayerCallback callback) {
            synchronized (players) {
                Player player = players.get(playerId);
                if (player != null && player.callback != null && callback != null
                        && player.callback.asBinder() == callback.asBinder()) {
                    player.callback = null;
                }
            }
        }

        @Override
        public SurfaceControlViewHost.SurfacePackage setSurfaceDetailsAndGetPackage(int playerId,
                IBinder hostToken, int displayId, int width, int height) {
            synchronized (players) {
                Player player = players.get(playerId);
                if (player == null) {
                    return null;
                }
                DisplayManager displays = getSystemService(DisplayManager.class);
                player.host = new SurfaceControlViewHost(PlayerService.this,
                        displays.getDisplay(displayId), hostToken);
                player.video = new View(PlayerService.this);
                player.width = width;
                player.height = height;
                player.host.setView(player.video, width, height);
                return player.host.getSurfacePackage();
            }
        }

        @Override
        public SurfaceControlViewHost.SurfacePackage getSurfacePackage(int playerId) {
            synchronized (players) {
                Player player = players.get(playerId);
                return player == null || player.host == null ? null : player.host.getSurfacePackage();
            }
        }

        @Override
        public Bundle sendCommand(Bundle command) {
            List<Pair<String, Bundle>> events = new ArrayList<>();
            Bundle reply = new Bundle();
            IPlayerCallback callback = null;
            int playerId = command.getInt("playerId");
            synchronized (players) {
                String type = command.getString("type");
                if ("device".equals(type)) {
                    device(command, reply);
                } else if (!"player".equals(type)) {
                    fail(reply, "unknown command type " + type);
                } else if (!players.containsKey(playerId)) {
                    fail(reply, "unknown player " + playerId);
                } else {
                    Player player = players.get(playerId);
                    callback = player.callback;
                    reply.putBoolean("success", true);
                    player(playerId, player, command, reply, events);
                }
            }
            for (Pair<String, Bundle> event : events) {
                send(callback, event.first, playerId, event.second);
            }
            return reply;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Releases the surfaces of players that are still open when the service goes away. */
    @Override
    public void onDestroy() {
        synchronized (players) {
            for (Player player : players.values()) {
                if (player.host != null) {
                    player.host.release();
                }
            }
            players.clear();
        }
        super.onDestroy();
    }

    private void player(int playerId, Player player, Bundle command, Bundle reply,
            List<Pair<String, Bundle>> events) {
        String action = String.valueOf(command.getString("action"));
        switch (action) {
            case "loadVideoSource":
                player.playlist = null;
                open(player, command.getString("uri"), command.getBundle("config"), reply, events);
                break;
            case "loadPlaylist":
                player.playlist = command.getParcelableArrayList("items", Bundle.class);
                player.itemIndex = 0;
                openItem(player, command.getBundle("config"), reply, events);
                break;
            case "seekToNextMediaItem":
                if (player.playlist == null || player.itemIndex + 1 >= player.playlist.size()) {
                    fail(reply, "no next media item");
                } else {
                    player.itemIndex++;
                    openItem(player, null, reply, events);
                }
                break;
            case "getVideoSource":
                reply.putString("source", player.source);
                reply.putBundle("config", player.config == null ? null : new Bundle(player.config));
                break;
            case "setSpeed":
                player.speed = command.getFloat("speed");
                break;
            case "getSpeed":
                reply.putFloat("result", player.speed);
                break;
            case "seek":
                player.position = Math.max(0, command.getLong("target"));
                if (player.duration >= 0) {
                    player.position = Math.min(player.position, player.duration);
                }
                break;
            case "getPlaybackInfo":
                reply.putLong("position", player.position);
                reply.putLong("duration", player.duration);
                reply.putLong("bufferedDuration",
                        player.duration >= 0 ? player.duration - player.position : 0);
                break;
            case "setVolume":
                player.volume = command.getFloat("level");
                break;
            case "getVolume":
                reply.putFloat("result", player.volume);
                break;
            case "setMute":
                player.mute = command.getBoolean("mute");
                break;
            case "getMute":
                reply.putBoolean("result", player.mute);
                break;
            case "setBlank":
                player.blank = command.getBoolean("blank");
                onVideo(player, video -> video.setVisibility(player.blank ? View.INVISIBLE : View.VISIBLE));
                break;
            case "getBlank":
                reply.putBoolean("result", player.blank);
                break;
            case "setAudioRendering":
                player.audioRendering = command.getBoolean("enabled");
                break;
            case "getAudioRendering":
                reply.putBoolean("result", player.audioRendering);
                break;
            case "isLiveStream":
                reply.putBoolean("result", player.source != null && player.duration < 0);
                break;
            case "getDecoderStats":
                Bundle videoStat = new Bundle();
                videoStat.putInt("width", player.width);
                videoStat.putInt("height", player.height);
                videoStat.putInt("resizeMode", player.resizeMode);
                videoStat.putBoolean("statsOverlay", player.statsOverlay);
                if (player.video != null) {
                    videoStat.putFloat("rotation", player.video.getRotation());
                    videoStat.putFloat("scaleX", player.video.getScaleX());
                    videoStat.putFloat("scaleY", player.video.getScaleY());
                    videoStat.putFloat("translateX", player.video.getTranslationX());
                    videoStat.putFloat("translateY", player.video.getTranslationY());
                }
                Bundle audioStat = new Bundle();
                audioStat.putFloat("volume", player.volume);
                audioStat.putBoolean("mute", player.mute);
                reply.putBundle("videoStat", videoStat);
                reply.putBundle("audioStat", audioStat);
                break;
            case "setStatsOverlayEnabled":
                player.statsOverlay = command.getBoolean("enabled");
                break;
            case "setResizeMode":
                player.resizeMode = command.getInt("mode");
                break;
            case "rotate":
                float degrees = command.getFloat("degrees");
                onVideo(player, video -> video.setRotation(degrees));
                break;
            case "scaleAndTranslate":
                onVideo(player, video -> {
                    video.setScaleX(command.getFloat("scaleX"));
                    video.setScaleY(command.getFloat("scaleY"));
                    video.setTranslationX(command.getFloat("translateX"));
                    video.setTranslationY(command.getFloat("translateY"));
                });
                break;
            case "resizeVideo":
                player.width = command.getInt("width");
                player.height = command.getInt("height");
                SurfaceControlViewHost host = player.host;
                if (host != null) {
                    onMain(() -> host.relayout(player.width, player.height));
                }
                break;
            case "getTrackInfo":
                int trackType = command.getInt("trackType");
                List<Bundle> tracks = player.tracks.getOrDefault(trackType, new ArrayList<>());
                Bundle trackInfo = new Bundle();
                trackInfo.putParcelableArray("tracks", tracks.toArray(new Bundle[0]));
                trackInfo.putInt("selected", player.selected.getOrDefault(trackType, -1));
                reply.putBundle("trackInfo", trackInfo);
                break;
            case "setAudioTrack":
                select(player, 1, command.getInt("index"), reply);
                break;
            case "setVideoTrack":
                select(player, 2, command.getInt("index"), reply);
                break;
            case "setTextTrack":
                select(player, 3, command.getInt("index"), reply);
                break;
            case "setAudioPreference":
            case "setTextPreference":
            case "setCaptionStylePreference":
                Bundle preference = command.getBundle("preference");
                if (preference != null) {
                    player.preferences.put(action, new Bundle(preference));
                }
                reply.putBoolean("result", preference != null);
                break;
            case "reset":
                clearSource(player);
                player.playlist = null;
                break;
            case "release":
                players.remove(playerId);
                if (player.host != null) {
                    SurfaceControlViewHost released = player.host;
                    onMain(released::release);
                }
                break;
            default:
                fail(reply, "unknown action " + action);
        }
    }

    private void openItem(Player player, Bundle playlistConfig, Bundle reply,
            List<Pair<String, Bundle>> events) {
        Bundle item = player.playlist.get(player.itemIndex);
        Bundle config = playlistConfig == null ? new Bundle() : new Bundle(playlistConfig);
        config.putAll(item);
        config.remove("uri");
        if (open(player, item.getString("uri"), config, reply, events)) {
            Bundle changed = new Bundle();
            changed.putInt("mediaItemIndex", player.itemIndex);
            events.add(new Pair<>("MEDIA_ITEM_CHANGED", changed));
        }
    }

    /** Opens a source: file:// and mpi:// must name an existing file, http(s) is taken as given. */
    private boolean open(Player player, String uri, Bundle config, Bundle reply,
            List<Pair<String, Bundle>> events) {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.ROOT);
        boolean found;
        if (lower.startsWith("file://")) {
            found = new File(uri.substring("file://".length())).isFile();
        } else if (lower.startsWith("mpi://")) {
            found = new File(getFilesDir(), uri.substring("mpi://".length())).isFile();
        } else {
            found = lower.startsWith("http://") || lower.startsWith("https://");
        }
        if (!found) {
            reply.putBoolean("success", false);
            reply.putString("message", "cannot open " + uri);
            return false;
        }
        clearSource(player);
        player.source = uri;
        player.config = config == null ? new Bundle() : new Bundle(config);
        player.duration = player.config.getLong("durationMs", -1);
        Parcelable[] tracks = player.config.getParcelableArray("tracks");
        for (Parcelable parcelable : tracks == null ? new Parcelable[0] : tracks) {
            Bundle track = (Bundle) parcelable;
            player.tracks.computeIfAbsent(track.getInt("type"), type -> new ArrayList<>()).add(track);
        }
        for (int type : TRACK_TYPES) {
            player.selected.put(type, player.tracks.containsKey(type) ? 0 : -1);
        }
        Bundle metadata = new Bundle();
        metadata.putLong("durationMs", player.duration);
        events.add(new Pair<>("METADATA_LOADED", metadata));
        events.add(new Pair<>("READY_TO_START", new Bundle()));
        return true;
    }

    private static void clearSource(Player player) {
        player.source = null;
        player.config = null;
        player.position = 0;
        player.duration = -1;
        player.tracks.clear();
        player.selected.clear();
    }

    private static void select(Player player, int type, int index, Bundle reply) {
        List<Bundle> tracks = player.tracks.get(type);
        if (tracks == null || index < 0 || index >= tracks.size()) {
            fail(reply, "track index out of range: " + index);
        } else {
            player.selected.put(type, index);
        }
    }

    private void device(Bundle command, Bundle reply) {
        String action = String.valueOf(command.getString("action"));
        String key = "getIni".equals(action) ? command.getString("key")
                : "getMacAddress".equals(action) ? "macAddress"
                : "getSerialNumber".equals(action) ? "serialNumber" : null;
        if (key == null) {
            fail(reply, "unknown action " + action);
            return;
        }
        Properties settings = new Properties();
        String path = System.getProperty("playerservice.settings", "stubs/device.properties");
        try (Reader reader = new FileReader(path)) {
            settings.load(reader);
        } catch (IOException e) {
            fail(reply, "cannot read " + path);
            return;
        }
        reply.putBoolean("success", true);
        if (settings.getProperty(key) != null) {
            reply.putString("result", settings.getProperty(key));
        }
    }

    private static void fail(Bundle reply, String error) {
        reply.putBoolean("success", false);
        reply.putString("error", error);
    }

    private interface VideoChange {
        void apply(View video);
    }

    private void onVideo(Player player, VideoChange change) {
        View video = player.video;
        if (video != null) {
            onMain(() -> change.apply(video));
        }
    }

    /** View work runs on the main thread; commands may also come from libplayer's flush thread. */
    private void onMain(Runnable work) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            work.run();
        } else {
            mainHandler.post(work);
        }
    }

    private static void send(IPlayerCallback callback, String event, int playerId, Bundle data) {
        if (callback == null) {
            return;
        }
        data.putInt("playerId", playerId);
        try {
            callback.onEvent(event, data);
        } catch (RemoteException ignored) {
            // The caller is gone; nothing waits for this event.
        }
    }
}
