/*
 * Part of the stand-in for the player-service app: does the Android host's part under
 * Robolectric. It creates PlayerService and registers its binder for the intent libplayer binds,
 * so SandboxedPlayer and SystemUtil bind to it unchanged. Destroy the returned controller when
 * done, so surfaces left open are released while their context still lives.
 */
package com.nornelor.playerservice;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

public final class PlayerServiceHost {
    private PlayerServiceHost() {
    }

    public static ServiceController<PlayerService> install() {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();
        PlayerService service = controller.get();
        Intent intent = new Intent("com.nornelor.playerservice.IPlayerService")
                .setPackage("com.nornelor.playerservice");
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName("com.nornelor.playerservice", PlayerService.class.getName()),
                        service.onBind(intent));
        return controller;
    }
}
