/*
 * Binds to a player service in a separate package, registers an internal binder callback to obtain
 * a player id, and forwards every player operation as a Bundle command over the bound interface.
 * Commands issued before the service is bound, before an id is known, or (except release) before
 * the video surface is attached are queued and flushed in order later. When the service reports
 * SERVICE_CONNECTED and the SurfaceView is attached, a SurfacePackage is requested and embedded on
 * the UI thread, which flips the ready LiveData and drains the queue. release() is one-shot and
 * runs its cleanup on the main thread, while a service disconnect resets the shared state and
 * notifies listeners.
 */
package com.nornelor.libplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;
import android.view.SurfaceControlViewHost;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.nornelor.playerservice.IPlayerCallback;
import com.nornelor.playerservice.IPlayerService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Player implementation that runs in a sandboxed service for enhanced security and isolation.
 * This implementation delegates all operations to a remote service process while providing
 * a clean interface for client applications.
 */
public class SandboxedPlayer implements PlayerInterface {
    private static final String TAG = "libPlayer";
    /**
     * Package the bind intent is restricted to, so the implicit action can only resolve to that
     * app's service.
     */
    private static final String AMINO_PLAYER_SERVICE = "com.nornelor.playerservice";
    /**
     * Event name from the service that starts the surface request; it is handled separately from
     * all other events in InternalCallback.
     */
    private static final String SERVICE_CONNECTED = "SERVICE_CONNECTED";
    private static final String SURFACE_READY = "SURFACE_PACKAGE_READY";
    /**
     * Track type codes sent as "trackType" in getTrackInfo and echoed back in the returned
     * TrackInfo.
     */
    private static final int TRACK_TYPE_AUDIO = 1;
    private static final int TRACK_TYPE_VIDEO = 2;
    private static final int TRACK_TYPE_TEXT = 3;
    /**
     * Sentinel meaning no player id has been assigned yet; sendCommand queues while id equals it,
     * and release and disconnect restore it.
     */
    private static final int DEFAULT_PLAYER_ID = -100;
    
    private final SurfaceView mSurfaceView;
    private final Activity mActivity;
    /**
     * The same binder instance is passed to registerInstance and unregisterCallback, so it must
     * stay fixed for the player's lifetime.
     */
    final InternalCallback callback;
    /**
     * Becomes true only on the UI thread after a SurfacePackage has been attached; getReady reads
     * it, so it gates every command except release.
     */
    private final MutableLiveData<Boolean> isConnected = new MutableLiveData<>(false);
    /**
     * Guarded by listenerLock; dispatch iterates over a copy taken under that lock.
     */
    private final List<PlayerEventListener> eventListeners = new ArrayList<>();
    private final ServiceConnection serviceConnection;
    private final Object listenerLock = new Object();
    /**
     * Also serves as its own lock; queued bundles receive their playerId only when flushed,
     * because id may still be the sentinel when they are built.
     */
    private final List<Bundle> pendingCommands = new ArrayList<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onServiceConnected and cleared on release, disconnect or skipped registration; null
     * causes commands to be queued.
     */
    private IPlayerService mPlayerService;
    /**
     * Volatile because it is written from the connection callback, the binder callback thread and
     * the main thread.
     */
    private volatile int id = DEFAULT_PLAYER_ID;
    /**
     * Set by the first accepted SERVICE_CONNECTED event; the layout listener waits for it before
     * requesting a surface.
     */
    private volatile boolean serviceConnected = false;
    private volatile boolean isServiceBound = false;
    /**
     * Allows only one surface request at a time; every failure or dropped package resets it so a
     * later trigger can retry.
     */
    private final AtomicBoolean isSurfacePackageRequested = new AtomicBoolean(false);
    /**
     * Makes release() one-shot and lets onServiceConnected undo a registration that finishes after
     * release was asked for.
     */
    private final AtomicBoolean releaseRequested = new AtomicBoolean(false);
    /**
     * Only the most recent owner passed to setObserver is kept, and release removes observers for
     * that owner alone.
     */
    private LifecycleOwner mOwner;
    /**
     * Set at the very start of release so surface work already in flight drops its package instead
     * of attaching it.
     */
    private volatile boolean isReleasing = false; // Flag to prevent race condition during release


    /**
     * Covers the case where SERVICE_CONNECTED arrives while the SurfaceView is not yet attached:
     * every later layout pass retries, and the listener removes itself once a request has been
     * made, so this path asks at most once.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Check if both service is connected AND SurfaceView is layouted AND not releasing
                    if (serviceConnected && mSurfaceView.isAttachedToWindow() && !isReleasing) {
                        requestSurfacePackage();
                        mSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                    }
                }
            };
    
    /**
     * Registers the layout listener and starts binding; registration and the id arrive later
     * through the connection callback and the binder callback, so the object is not usable for
     * playback when the constructor returns.
     */
    public SandboxedPlayer(Context context, SurfaceView surfaceView) {
        if (surfaceView == null) {
            throw new IllegalArgumentException("SurfaceView cannot be null");
        }
        
        mSurfaceView = surfaceView;
        // The context must be an Activity; any other Context fails here with a ClassCastException,
        // because runOnUiThread and unbindService are called on it later.
        mActivity = (Activity) context;
        callback = new InternalCallback();
        serviceConnection = createServiceConnection(callback);
        // Added before binding so no layout pass after the connection can be missed.
        mSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        Intent serviceIntent = new Intent("com.nornelor.playerservice.IPlayerService");
        serviceIntent.setPackage(AMINO_PLAYER_SERVICE);
        // A false result is only logged; mPlayerService then stays null and every command keeps
        // being queued.
        isServiceBound = context.bindService(serviceIntent, serviceConnection, getServiceBindFlags());
        if (!isServiceBound) {
            Log.e(TAG, "Failed to bind PlayerService");
        }
    }
    
    @Override
    public void addEventListener(PlayerEventListener listener) {
        synchronized (listenerLock) {
            eventListeners.add(listener);
        }
        Log.d(TAG, "Added event listener, total listeners: " + eventListeners.size());
    }
    
    @Override
    public void removeEventListener(PlayerEventListener listener) {
        synchronized (listenerLock) {
            eventListeners.remove(listener);
        }
    }
    
    @Override
    public void loadVideoSource(String uri, Bundle config) {
        // A null config is replaced with an empty Bundle so the service always finds one; the
        // reply is used only by reportCommandFailure.
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "loadVideoSource")
                .put("uri", uri)
                .put("config", config != null ? config : new Bundle())
                .build();

        sendCommand(command);
    }

    @Override
    public void loadPlaylist(List<Bundle> items, Bundle config) {
        if (items == null || items.isEmpty()) {
            throw new IllegalArgumentException("Playlist cannot be null or empty");
        }
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "loadPlaylist")
                .put("config", config != null ? config : new Bundle())
                .build();
        // Added after build() because a parcelable list needs an ArrayList; the caller's list is
        // copied into one.
        command.putParcelableArrayList("items", new ArrayList<>(items));
        sendCommand(command);
    }

    @Override
    public boolean seekToNextMediaItem() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "seekToNextMediaItem")
                .build();

        // Returns false when the command was queued, since a queued send yields null.
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("success", false);
    }
    
    /**
     * Returns null whenever the command is queued, which is why the getters fall back to defaults.
     * Example: setVolume(0.5f) before the surface is attached is queued here; after attachment,
     * processPendingCommands sends it with the real playerId. A RemoteException from a direct send
     * reaches the caller as a RuntimeException, while failures during a queue flush are only
     * logged.
     */
    private Bundle sendCommand(Bundle command) {
        // Check if we can send the command immediately
        String action = command.getString("action");
        // "release" skips the ready check so it can go out before a surface is attached, but it
        // still needs a service and a valid id.
        boolean requiresReady = !"release".equals(action);
        // The proxy is read once, so a disconnect on another thread cannot null it between the
        // check and the calls below.
        IPlayerService service;
        synchronized (pendingCommands) {
            service = mPlayerService;
            if (service == null || id == DEFAULT_PLAYER_ID ||
                    (requiresReady && !getReady())) {
                // Queue the command for later execution
                pendingCommands.add(command);
                Log.d(TAG, "Service not connected or no valid player ID, queuing command: " + command);
                return null;
            }
        }
        // Flushes earlier queued commands before this one so the service sees them in call order;
        // it is called after leaving the queue lock and takes that lock itself.
        processPendingCommands();
        try {
            // Add player ID to the command
            command.putInt("playerId", id);
            Bundle result = service.sendCommand(command);
            reportCommandFailure(command, result);
            return result;
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Processes any pending commands
     */
    private void processPendingCommands() {
        synchronized (pendingCommands) {
            // Read once: a disconnect may null the field meanwhile, and the queue then waits.
            IPlayerService service = mPlayerService;
            if (!pendingCommands.isEmpty() && service != null) {
                Log.d(TAG, "Processing " + pendingCommands.size() + " pending commands for playerId=" + id);
                for (Bundle command : pendingCommands) {
                    try {
                        // Add player ID to the command
                        command.putInt("playerId", id);
                        Bundle result = service.sendCommand(command);
                        reportCommandFailure(command, result);
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed to process pending command", e);
                    }
                }
                pendingCommands.clear();
            }
        }
    }

    private void reportCommandFailure(Bundle command, Bundle result) {
        String uri = command.getString("uri");
        if (result == null || result.getBoolean("success", false) ||
                !"loadVideoSource".equals(command.getString("action")) ||
                !isMpiUri(uri)) {
            return;
        }

        String message = result.getString("message");
        if (message == null || message.isEmpty()) {
            message = "Failed to load video source";
        }

        Bundle eventData = new Bundle();
        eventData.putInt("playerId", id);
        eventData.putString("action", command.getString("action"));
        eventData.putString("uri", uri);
        Bundle config = command.getBundle("config");
        // clientSourceGeneration is passed through from the load config when it is present.
        if (config != null && config.containsKey("clientSourceGeneration")) {
            eventData.putLong("clientSourceGeneration", config.getLong("clientSourceGeneration"));
        }
        eventData.putBoolean("success", false);
        // The same text goes under both "message" and "error".
        eventData.putString("message", message);
        eventData.putString("error", message);
        Log.e(TAG, "loadVideoSource failed: " + message);
        notifyUserCallbacks("ERROR", eventData);
    }

    private static boolean isMpiUri(String uri) {
        return uri != null && uri.regionMatches(true, 0, "mpi://", 0, "mpi://".length());
    }

    /**
     * Notifies all registered callbacks about an event
     */
    private void notifyUserCallbacks(final String event, final Bundle data) {
        final Bundle snapshot = data == null ? null : new Bundle(data);
        mMainHandler.post(() -> {
            List<PlayerEventListener> listeners;
            synchronized (listenerLock) {
                listeners = new ArrayList<>(eventListeners);
            }
            for (PlayerEventListener listener : listeners) {
                try {
                    listener.onEvent(event, snapshot == null ? null : new Bundle(snapshot));
                } catch (RuntimeException failure) {
                    Log.e(TAG, "Player event listener failed for " + event, failure);
                }
            }
        });
    }
    
    /** Requests the surface package from the service and attaches it to the SurfaceView. **/
    private void requestSurfacePackage() {
        if (isReleasing) return; // do not request surface if releasing
        // Use compareAndSet to ensure atomic check-and-set operation
        if (!isSurfacePackageRequested.compareAndSet(false, true)) {
            return; // Already requesting, just skip
        }
        // Both precondition failures reset the flag before throwing, so a later trigger can try
        // again.
        if (mSurfaceView == null || mSurfaceView.getDisplay() == null) {
            isSurfacePackageRequested.set(false); // Reset on error
            throw new RuntimeException("No display, SurfaceView is not attached");
        }
        if (mPlayerService == null) {
            isSurfacePackageRequested.set(false); // Reset on error
            throw new IllegalStateException("PlayerService is not connected");
        }
        try {
            // The binder call runs on the calling thread, passing the host token, display id and
            // current view size so the service can build a matching embedded surface.
            SurfaceControlViewHost.SurfacePackage surfacePackage = mPlayerService.setSurfaceDetailsAndGetPackage(id,
                    mSurfaceView.getHostToken(),
                    mSurfaceView.getDisplay().getDisplayId(),
                    mSurfaceView.getWidth(),
                    mSurfaceView.getHeight());

            // If no package was returned, try one explicit retrieval from the service.
            if (surfacePackage == null && id != -1) {
                try {
                    surfacePackage = mPlayerService.getSurfacePackage(id);
                    Log.w(TAG, "requestSurfacePackage: fallback getSurfacePackage() used for playerId=" + id +
                            " success=" + (surfacePackage != null));
                } catch (RemoteException e) {
                    Log.e(TAG, "requestSurfacePackage: fallback getSurfacePackage failed for playerId=" + id, e);
                } catch (Throwable t) {
                    Log.e(TAG, "requestSurfacePackage: unexpected fallback error for playerId=" + id, t);
                }
            }

            final SurfaceControlViewHost.SurfacePackage finalSurfacePackage = surfacePackage;
            // isReleasing is checked here and again inside the runnable, because release can start
            // between this check and the UI thread running it.
            if (finalSurfacePackage != null && !isReleasing) {
                mActivity.runOnUiThread(() -> {
                    try {
                        // Check isReleasing again before applying in UI thread
                        if (isReleasing) {
                            Log.w(TAG, "requestSurfacePackage: dropping package for playerId=" + id + " because player is releasing");
                            // A package that is not attached is released immediately, and the flag
                            // is reset.
                            isSurfacePackageRequested.set(false);
                            releaseSurfacePackageQuietly(finalSurfacePackage, "isReleasing");
                            return;
                        }
                        if (!mSurfaceView.isAttachedToWindow()) {
                            Log.w(TAG, "requestSurfacePackage: dropping package for playerId=" + id + " because SurfaceView is detached");
                            isSurfacePackageRequested.set(false);
                            releaseSurfacePackageQuietly(finalSurfacePackage, "surfaceDetached");
                            return;
                        }
                        Log.d(TAG, "requestSurfacePackage: setting SurfaceView package for playerId=" + id +
                                " (attached=" + mSurfaceView.isAttachedToWindow() + ")");

                        // Visibility is toggled around the attach, and the finally block restores
                        // VISIBLE on every path, including the early returns.
                        mSurfaceView.setVisibility(View.GONE);
                        mSurfaceView.setChildSurfacePackage(finalSurfacePackage);
                        mSurfaceView.setVisibility(View.VISIBLE);
                        
                        // Only set isConnected=true if not releasing (double-check before setting)
                        if (!isReleasing) {
                            Log.d(TAG, "requestSurfacePackage: setting isConnected=true for playerId=" + id);
                            // Called on the UI thread, so getReady sees true immediately after
                            // this and commands stop being queued for lack of readiness.
                            isConnected.setValue(true);
                            // Process pending commands
                            new Thread(this::processPendingCommands).start();
                        } else {
                            Log.w(TAG, "requestSurfacePackage: isReleasing=true, not setting isConnected for playerId=" + id);
                        }
                    } catch (RuntimeException e) {
                        Log.e(TAG, "requestSurfacePackage: setChildSurfacePackage failed for playerId=" + id, e);
                        isSurfacePackageRequested.set(false);
                        releaseSurfacePackageQuietly(finalSurfacePackage, "setChildSurfacePackageFailed");
                    } finally {
                        // Always restore visibility even if exception occurred
                        mSurfaceView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                Log.w(TAG, "requestSurfacePackage: Received null surface package or isReleasing=true for playerId=" + id +
                        " (surfacePackage=" + (surfacePackage != null) + ", isReleasing=" + isReleasing + ")");
                // While releasing, the flag stays set so no new request starts.
                if (!isReleasing) {
                    isSurfacePackageRequested.set(false); // Reset so we can retry (but not if releasing)
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "requestSurfacePackage: RemoteException for playerId=" + id, e);
            isSurfacePackageRequested.set(false); // Reset on exception
            throw new RuntimeException(e);
        }
    }

    /**
     * BIND_INCLUDE_CAPABILITIES is added only on API 30 and later, where that flag exists.
     */
    private int getServiceBindFlags() {
        int flags = Context.BIND_AUTO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            flags |= Context.BIND_INCLUDE_CAPABILITIES;
        }
        return flags;
    }

    /**
     * Releases a package that was received but not attached; any Throwable is logged, so callers
     * on the UI thread are never interrupted by it.
     */
    private void releaseSurfacePackageQuietly(SurfaceControlViewHost.SurfacePackage surfacePackage, String reason) {
        if (surfacePackage == null) {
            return;
        }
        try {
            surfacePackage.release();
            Log.d(TAG, "requestSurfacePackage: released unused SurfacePackage for playerId=" + id + " reason=" + reason);
        } catch (Throwable t) {
            Log.w(TAG, "requestSurfacePackage: failed to release unused SurfacePackage for playerId=" + id + " reason=" + reason, t);
        }
    }
    
    @Override
    public int getPlayerId() {
        return id;
    }
    
    @Override
    public Pair<String, Bundle> getVideoSource() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getVideoSource")
                .build();
            Bundle ret = sendCommand(command);
        // A queued call yields ("", empty Bundle); with a reply, source or config can still be
        // null if the service left them out.
        if (ret == null) {
            return new Pair<>("", new Bundle());
        }
        return new Pair<>(ret.getString("source"), ret.getBundle("config"));
    }
    
    @Override
    public float getPlaybackSpeed() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getSpeed")
                .build();
        Bundle ret = sendCommand(command);
        // 1.0 is returned both when the command is queued and when the reply has no "result".
        return ret != null ? ret.getFloat("result", 1.0f) : 1.0f;
    }
    
    @Override
    public void setPlaybackSpeed(float speed) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setSpeed")
                .put("speed", speed)
                .build();
        sendCommand(command);
    }
    
    @Override
    public void seekTo(long position) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "seek")
                .put("target", position)
                .build();
        sendCommand(command);
    }
    
    @Override
    public float getVolume() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getVolume")
                .build();
        Bundle ret = sendCommand(command);
        return ret != null ? ret.getFloat("result", 1.0f) : 1.0f;
    }
    
    @Override
    public void setVolume(float level) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setVolume")
                .put("level", level)
                .build();
        sendCommand(command);
    }
    
    @Override
    public void mute(boolean shouldMute) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setMute")
                .put("mute", shouldMute)
                .build();
        sendCommand(command);
    }
    
    @Override
    public boolean isMuted() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getMute")
                .build();
        Bundle ret = sendCommand(command);
        // Both the mute state and the blank state read "result" and default to false when the call
        // is queued.
        return ret != null && ret.getBoolean("result", false);
    }

    @Override
    public boolean getBlank() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getBlank")
                .build();
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("result", false);
    }

    @Override
    public void setBlank(boolean blank) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setBlank")
                .put("blank", blank)
                .build();
        sendCommand(command);
    }

    @Override
    public boolean isLiveStream() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "isLiveStream")
                .build();
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("result", false);
    }
    
    @Override
    public Bundle getDecoderStats() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getDecoderStats")
                .build();
        Bundle ret = sendCommand(command);

        // An empty Bundle is returned when the call is queued or unsuccessful; on success only the
        // two stat bundles are copied.
        if (ret != null && ret.getBoolean("success", false)) {
            Bundle result = new Bundle();
            result.putBundle("videoStat", ret.getBundle("videoStat"));
            result.putBundle("audioStat", ret.getBundle("audioStat"));
            return result;
        }
        return new Bundle();
    }

    @Override
    public void setStatsOverlayEnabled(boolean enabled) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setStatsOverlayEnabled")
                .put("enabled", enabled)
                .build();
        sendCommand(command);
    }

    @Override
    public boolean getAudioRendering() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getAudioRendering")
                .build();
        Bundle ret = sendCommand(command);
        // The default of true applies only when a reply lacks "result"; a queued call returns
        // false.
        return ret != null && ret.getBoolean("result", true);
    }

    @Override
    public void setAudioRendering(boolean enabled) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setAudioRendering")
                .put("enabled", enabled)
                .build();
        sendCommand(command);
    }
    
    @Override
    public void setResizeMode(int mode) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setResizeMode")
                .put("mode", mode)
                .build();
        sendCommand(command);
    }
    
    @Override
    public void rotate(float degrees) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "rotate")
                .put("degrees", degrees)
                .build();
        sendCommand(command);
    }
    
    @Override
    public void scaleAndTranslate(float scaleX, float scaleY, float translateX, float translateY) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "scaleAndTranslate")
                .put("scaleX", scaleX)
                .put("scaleY", scaleY)
                .put("translateX", translateX)
                .put("translateY", translateY)
                .build();
        sendCommand(command);
    }
    
    @Override
    public PlaybackInfo getPlaybackInfo() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getPlaybackInfo")
                .build();
        Bundle ret = sendCommand(command);

        // Returns null when the call is queued or unsuccessful; a missing position or duration
        // becomes -1 and a missing buffered duration becomes 0.
        if (ret != null && ret.getBoolean("success", false)) {
            return new PlaybackInfo(
                ret.getLong("position", -1),
                ret.getLong("duration", -1),
                ret.getLong("bufferedDuration", 0)
            );
        }
        return null;
    }
    
    @Override
    public TrackInfo getTextTrackInfo() {
        return getTrackInfo(TRACK_TYPE_TEXT);
    }
    
    @Override
    public TrackInfo getAudioTrackInfo() {
        return getTrackInfo(TRACK_TYPE_AUDIO);
    }
    
    @Override
    public TrackInfo getVideoTrackInfo() {
        return getTrackInfo(TRACK_TYPE_VIDEO);
    }
    
    /**
     * A queued call, a reply without success=true, or a missing trackInfo each give
     * TrackInfo(null, -1, trackType). Otherwise entries in "tracks" that are not Bundles are
     * skipped, and "selected" defaults to -1.
     */
    private TrackInfo getTrackInfo(int trackType) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "getTrackInfo")
                .put("trackType", trackType)
                .build();
        Bundle result = sendCommand(command);
        if (result == null) {
            Log.w("Player", "Received null response from service");
            return new TrackInfo(null, -1, trackType);
        }
        if (!result.getBoolean("success", false)){
            Log.w("Player", "Failed to get track info: " + result.getString("error", "Unknown error"));
            return new TrackInfo(null, -1, trackType);
        }
        Bundle trackInfo = result.getBundle("trackInfo");
        if (trackInfo == null) {
            Log.w("Player", "Received null response from service");
            return new TrackInfo(null, -1, trackType);
         }
        Parcelable[] parcelableArray = trackInfo.getParcelableArray("tracks");
        ArrayList<Bundle> tracks = new ArrayList<>();
        if (parcelableArray != null) {
            for (Parcelable p : parcelableArray) {
                if (p instanceof Bundle) {
                    tracks.add((Bundle) p);
                }
            }
        }
        int selected = trackInfo.getInt("selected", -1); 
        return new TrackInfo(tracks, selected, trackType);
    }
    
    
    
    public boolean setTextTrack(int index) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setTextTrack")
                .put("index", index)
                .build();
        Bundle ret = sendCommand(command);
        // The track setters read "success", while the preference setters below read "result".
        return ret != null && ret.getBoolean("success", false);
    }
    
    public boolean setAudioTrack(int index) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setAudioTrack")
                .put("index", index)
                .build();
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("success", false);
    }
    
    public boolean setVideoTrack(int index) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setVideoTrack")
                .put("index", index)
                .build();
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("success", false);
    }

    @Override
    public boolean setAudioPreference(Bundle preference) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setAudioPreference")
                .put("preference", preference)
                .build();
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("result", false);
    }

    @Override
    public boolean setTextPreference(Bundle preference) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setTextPreference")
                .put("preference", preference)
                .build();
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("result", false);
    }

    @Override
    public boolean setCaptionStylePreference(Bundle preference) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "setCaptionStylePreference")
                .put("preference", preference)
                .build();
        Bundle ret = sendCommand(command);
        return ret != null && ret.getBoolean("result", false);
    }
    

    /**
     * Only the first call proceeds. isReleasing is raised before anything else so surface work in
     * flight stops. Off the main thread the cleanup is posted there, and the caller blocks until
     * it finishes. If that wait is interrupted, the interrupt flag is restored and the method
     * returns, possibly before the cleanup has run.
     */
    @Override
    public void release() {
        if (!releaseRequested.compareAndSet(false, true)) {
            Log.d(TAG, "release: already requested, ignoring duplicate call");
            return;
        }

        isReleasing = true;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            releaseOnMainThread();
            return;
        }

        final CountDownLatch releaseLatch = new CountDownLatch(1);
        mMainHandler.post(() -> {
            try {
                releaseOnMainThread();
            } finally {
                releaseLatch.countDown();
            }
        });

        try {
            releaseLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "release: interrupted while waiting for main-thread release", e);
        }
    }

    /**
     * Sends release to the service if it can, then drops listeners, queued commands and the
     * binding, and resets all connection state. Without a service or id the release command is
     * queued and then discarded by the clear below. A registration that completes later is undone
     * by the releaseRequested checks in onServiceConnected.
     */
    private void releaseOnMainThread() {
        // Captured before the finally block resets id, so the final log names the player that was
        // released.
        int releasedPlayerId = id;
        // Remove layout listener if still active to prevent memory leak
        if (mSurfaceView.getViewTreeObserver().isAlive()) {
            mSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        // Send release command to service
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "release")
                .build();
        // A service that has died makes sendCommand throw; the cleanup below must still run.
        try {
            sendCommand(command);
        } catch (RuntimeException e) {
            Log.w(TAG, "release: release command did not reach the service", e);
        }

        // Remove LiveData observer using the stored owner
        if (mOwner != null) {
            isConnected.removeObservers(mOwner);
        }

        // Clear all listeners to prevent any further callbacks
        synchronized (listenerLock) {
            eventListeners.clear();
        }

        // Clear pending commands
        synchronized (pendingCommands) {
            pendingCommands.clear();
        }

        // Unbind service and cleanup remaining resources
        try {
            if (mPlayerService != null && id != DEFAULT_PLAYER_ID) {
                // Unregister callback first; a failure here must not skip the unbind below
                try {
                    mPlayerService.unregisterCallback(id, callback);
                } catch (Exception e) {
                    Log.w(TAG, "release: callback unregister failed", e);
                }
            }
            if (isServiceBound) {
                mActivity.unbindService(serviceConnection);
                isServiceBound = false;
            }
            // Reset service connection state
            serviceConnected = false;
            Log.d(TAG, "Successfully unbound from player service");
        } catch (Exception e) {
            Log.e(TAG, "Error unbinding from player service", e);
        } finally {
            // Always clean up local references
            mPlayerService = null;
            serviceConnected = false; // Reset connection state
            isSurfacePackageRequested.set(false); // Reset surface package request flag
            isConnected.postValue(false);
            // Restoring the sentinel makes any later command queue instead of reaching the
            // service.
            id = DEFAULT_PLAYER_ID;
        }

        if (releasedPlayerId != DEFAULT_PLAYER_ID) {
            Log.d(TAG, "Player " + releasedPlayerId + " destroyed and all resources released");
        }
    }



    @Override
    public boolean getReady() {
        // True only between a successful surface attachment and the next release or disconnect.
        return Boolean.TRUE.equals(isConnected.getValue());
    }

    @Override
    public void setObserver(LifecycleOwner owner, Observer<Boolean> observer) {
        // Only the latest owner is stored, so observers registered under an earlier owner are not
        // removed by release.
        isConnected.observe(owner, observer);
        mOwner = owner; // Store owner for later removal
    }

    @Override
    public void removeObserver(Observer<Boolean> observer) {
        isConnected.removeObserver(observer);
    }
    
    @Override
    public void resizeVideo(int width, int height) {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "resizeVideo")
                .put("width", width)
                .put("height", height)
                .build();
        sendCommand(command);
    }
    
    @Override
    public void reset() {
        Bundle command = BundleBuilder.create("player", id)
                .put("action", "reset")
                .build();
        sendCommand(command);
    }
    
    /**
     * Creates a ServiceConnection for binding to the PlayerService
     */
    private ServiceConnection createServiceConnection(
            InternalCallback callback
    ) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.d(TAG, "PlayerService connected in");
                // Runs on the main thread. release() can set releaseRequested from any thread, so
                // the flag is checked both before and after registerInstance.
                mPlayerService = IPlayerService.Stub.asInterface(service);

                if (releaseRequested.get()) {
                    Log.w(TAG, "onServiceConnected: release already requested, skipping registerInstance");
                    serviceConnected = false;
                    isSurfacePackageRequested.set(false);
                    isConnected.postValue(false);
                    id = DEFAULT_PLAYER_ID;
                    mPlayerService = null;
                    try {
                        if (isServiceBound) {
                            mActivity.unbindService(serviceConnection);
                            isServiceBound = false;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "onServiceConnected: unbind failed after skipped registration", e);
                    }
                    return;
                }

                try {
                    int registeredId = mPlayerService.registerInstance(callback);
                    // -1 from registerInstance means registration failed; the resulting
                    // RuntimeException propagates out of this callback.
                    if (registeredId == -1) {
                        throw new RuntimeException("Failed to register player instance with service");
                    }
                    // If release was requested while registering, the newly assigned id is
                    // released and unregistered directly, because sendCommand would only queue it
                    // while id is the sentinel.
                    if (releaseRequested.get()) {
                        Log.w(TAG, "onServiceConnected: release requested during registerInstance, releasing playerId=" + registeredId);
                        try {
                            Bundle releaseCommand = BundleBuilder.create("player", registeredId)
                                    .put("action", "release")
                                    .build();
                            releaseCommand.putInt("playerId", registeredId);
                            mPlayerService.sendCommand(releaseCommand);
                            mPlayerService.unregisterCallback(registeredId, callback);
                        } catch (RemoteException e) {
                            Log.w(TAG, "onServiceConnected: failed immediate cleanup for playerId=" + registeredId, e);
                        }
                        serviceConnected = false;
                        isSurfacePackageRequested.set(false);
                        isConnected.postValue(false);
                        id = DEFAULT_PLAYER_ID;
                        mPlayerService = null;
                        try {
                            if (isServiceBound) {
                                mActivity.unbindService(serviceConnection);
                                isServiceBound = false;
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "onServiceConnected: unbind failed after immediate cleanup", e);
                        }
                        return;
                    }
                    // onEvent may already have set id from a SERVICE_CONNECTED event; this assigns
                    // the id returned by registration.
                    id = registeredId;
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                Log.d(TAG, "PlayerService connected, player id:" + id);
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                int retiredId = id;
                try {
                    if (mPlayerService != null) {
                        mPlayerService.unregisterCallback(id, callback);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "PlayerService disconnected before callback unregister", e);
                } finally {
                    mPlayerService = null;
                    serviceConnected = false;
                    isSurfacePackageRequested.set(false);
                    isConnected.postValue(false);
                    id = DEFAULT_PLAYER_ID;
                    // Reset state for future reconnection
                    Log.d(TAG, "PlayerService disconnected: state reset for future reconnection");
                    // Notify user callbacks about service disconnection
                    Bundle disconnected = new Bundle();
                    disconnected.putInt("playerId", retiredId);
                    notifyUserCallbacks("SERVICE_DISCONNECTED", disconnected);
                }
            }
        };
    }
    
    /**
     * Callback implementation for service events
     */
    private class InternalCallback extends IPlayerCallback.Stub {
        @Override
        public void onEvent(String event, Bundle data) {
            // A missing playerId reads as 0, which matches neither a real id nor the sentinel
            // unless id happens to be 0.
            int playerId = data.getInt("playerId");
            
            // SERVICE_CONNECTED is accepted for this player's id, or for any id while none is
            // known yet; in that case the event's id is adopted.
            if (SERVICE_CONNECTED.equals(event) && 
                (playerId == id || id == DEFAULT_PLAYER_ID)) {
                
                // If this is the first event from our player instance, update the ID
                if (id == DEFAULT_PLAYER_ID) {
                    id = playerId;
                    Log.d(TAG, "Updated player id from SERVICE_CONNECTED event: " + id);
                }
                
                // Only process service connection if not already processed for this player
                if (!serviceConnected) {
                    serviceConnected = true;
                    // Request surface package immediately only if not releasing and surface is attached
                    if (!isReleasing && mSurfaceView.isAttachedToWindow()) {
                        requestSurfacePackage();
                    } else if (isReleasing) {
                        Log.w(TAG, "onEvent: ignoring SERVICE_CONNECTED because player is releasing, playerId=" + playerId + ", id=" + id);
                    } else {
                        Log.w(TAG, "onEvent: SurfaceView not attached for playerId=" + playerId + ", id=" + id);
                    }
                } else {
                    Log.d(TAG, "SERVICE_CONNECTED event received but already processed for playerId=" + id);
                }
                return;
            }
            
            // Only process events for this player
            if (playerId == id || playerId == DEFAULT_PLAYER_ID) {
                Log.d(TAG, playerId + " onEvent: " + event + ", " + data);
                notifyUserCallbacks(event, data);
            }
        }
    }
}
