package com.nornelor.libplayer;

import android.os.Bundle;

/**
 * Callback that receives a player event name plus a Bundle of extras.
 */
public interface PlayerEventListener {
    void onEvent(String event, Bundle extra);
}
