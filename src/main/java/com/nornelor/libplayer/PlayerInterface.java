/*
 * Contract for a player instance. It covers loading one source or a playlist, transport and volume
 * control, video geometry, track listing and preferences, readiness observation through a
 * LifecycleOwner and a Boolean observer, and release. The readiness methods match those of
 * SystemUtil.
 */
package com.nornelor.libplayer;

import android.os.Bundle;
import android.util.Pair;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import java.util.List;

/**
 * Declared without public, so only code in this package can name or implement it.
 */
interface PlayerInterface {
    int getPlayerId();
    void addEventListener(PlayerEventListener listener);
    void removeEventListener(PlayerEventListener listener);
    void loadVideoSource(String path, Bundle extraInfo);

    /**
     * Takes one Bundle per playlist entry, plus a separate Bundle of options for the whole
     * playback.
     */
    void loadPlaylist(List<Bundle> playlist, Bundle playbackOptions);

    boolean seekToNextMediaItem();

    Pair<String, Bundle> getVideoSource();
    float getPlaybackSpeed();
    void setPlaybackSpeed(final float speed);
    void seekTo(final long posMilliSeconds);
    float getVolume();
    void setVolume(float volume);
    void mute(boolean mute);
    boolean isMuted();
    void setBlank(boolean blank);
    boolean getBlank();
    boolean isLiveStream();

    Bundle getDecoderStats();
    void setStatsOverlayEnabled(boolean enable);
    void setAudioRendering(boolean audioRendering);
    boolean getAudioRendering();

    void setResizeMode(int resizeMode);
    void rotate(float rotation);
    void scaleAndTranslate(float scaleX, float scaleY, float translationX, float translationY);
    PlaybackInfo getPlaybackInfo();
    void release();
    boolean getReady();
    void setObserver(LifecycleOwner owner, Observer<Boolean> observer);
    void removeObserver(Observer<Boolean> observer);
    void resizeVideo(int width, int height);
    void reset();
    /**
     * Each of these three getters returns a TrackInfo with a track list, the selected index and a
     * track type.
     */
    TrackInfo getTextTrackInfo();
    TrackInfo getAudioTrackInfo();
    TrackInfo getVideoTrackInfo();
    boolean setAudioPreference(Bundle bundle);
    boolean setTextPreference(Bundle bundle);
    boolean setCaptionStylePreference(Bundle bundle);
}
