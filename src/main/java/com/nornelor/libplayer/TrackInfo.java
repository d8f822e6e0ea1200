/*
 * Holds a list of track Bundles, the selected index and a track type, and replaces a null list
 * with an empty one.
 */
package com.nornelor.libplayer;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;

/** Simple wrapper based on bundles for information about tracks and the currently selected track. */
public class TrackInfo {
    private final List<Bundle> tracks;
    private final int selectedIndex;
    private final int trackType;

    public TrackInfo(List<Bundle> tracks, int selectedIndex, int trackType) {
        // A null list becomes an immutable empty list, so getTracks never returns null. A non-null
        // list is stored by reference.
        this.tracks = tracks != null ? tracks : Collections.emptyList();
        this.selectedIndex = selectedIndex;
        this.trackType = trackType;
    }

    public List<Bundle> getTracks() {
        return tracks;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getTrackType() {
        return trackType;
    }
}
