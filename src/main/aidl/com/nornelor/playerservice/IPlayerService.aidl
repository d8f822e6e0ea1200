package com.nornelor.playerservice;

import android.os.Bundle;
import android.view.SurfaceControlViewHost;
import com.nornelor.playerservice.IPlayerCallback;

/** The player service's binder interface, as libplayer calls it. */
interface IPlayerService {
    Bundle sendCommand(in Bundle command);
    SurfaceControlViewHost.SurfacePackage setSurfaceDetailsAndGetPackage(int playerId, IBinder hostToken, int displayId, int width, int height);
    SurfaceControlViewHost.SurfacePackage getSurfacePackage(int playerId);
    int registerInstance(IPlayerCallback callback);
    void unregisterCallback(int playerId, IPlayerCallback callback);
}
