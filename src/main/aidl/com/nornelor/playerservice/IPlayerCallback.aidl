package com.nornelor.playerservice;

import android.os.Bundle;

/** Events from the player service, each with "playerId" in its data. */
interface IPlayerCallback {
    void onEvent(String event, in Bundle data);
}
