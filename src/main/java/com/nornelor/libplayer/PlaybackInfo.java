/*
 * Immutable snapshot of playback progress: the current position, the total duration and the
 * buffered duration, each held as a public final long.
 */
package com.nornelor.libplayer;

public class PlaybackInfo {
    public final long position;
    public final long duration;
    public final long bufferedDuration;

    public PlaybackInfo(long position, long duration, long bufferedDuration) {
        this.position = position;
        this.duration = duration;
        this.bufferedDuration = bufferedDuration;
    }
}
