/*
 * These tests check SystemUtil's binding, ready observers and device queries against the stub
 * service. setUp writes a temp settings file and names it in the playerservice.settings property
 * before installing the service, so the answers are known values. tearDown destroys the service
 * and clears the property, so later tests fall back to the default settings file.
 */
package com.nornelor.libplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.Observer;

import com.nornelor.libplayer.example.PlayerActivity;
import com.nornelor.playerservice.PlayerService;
import com.nornelor.playerservice.PlayerServiceHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {
    private ServiceController<PlayerService> service;
    private PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        File settings = File.createTempFile("device", ".properties");
        settings.deleteOnExit();
        Files.write(settings.toPath(), Arrays.asList(
                "macAddress=02:11:22:33:44:55", "serialNumber=SN-42", "volume.max=80"));
        // The stub reads this property and the file again on every device command, so it only has
        // to be set before the first query.
        System.setProperty("playerservice.settings", settings.getPath());
        service = PlayerServiceHost.install();
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        service.destroy();
        System.clearProperty("playerservice.settings");
    }

    @Test
    public void bindMakesItReadyAndTellsObservers() {
        SystemUtil system = new SystemUtil(activity);
        List<Boolean> told = new ArrayList<>();
        List<Boolean> removed = new ArrayList<>();
        Observer<Boolean> removedObserver = removed::add;
        system.setObserver(activity, told::add);
        system.setObserver(activity, removedObserver);
        system.removeObserver(removedObserver);
        assertFalse(system.getReady());

        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(system.getReady());
        assertEquals(Arrays.asList(false, true), told);
        // The removed observer sees only the initial false, because it is removed before idle
        // delivers the connection.
        assertEquals(Arrays.asList(false), removed);
    }

    @Test
    public void deviceQueriesAnswerFromTheServiceUntilReleased() {
        SystemUtil system = new SystemUtil(activity);
        // Before the connection lands, the query falls back to the caller's default.
        assertEquals("none", system.getIni("volume.max", "none"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("80", system.getIni("volume.max", "none"));
        // For an absent key the stub replies success with no "result" entry, so the default comes
        // back.
        assertEquals("none", system.getIni("absent.key", "none"));
        assertEquals("02:11:22:33:44:55", system.getMacAddress());
        assertEquals("SN-42", system.getSerialNumber());

        // As on a device, unbinding does not call onServiceDisconnected.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        system.release();
        // After release the queries give defaults again: the caller's default for getIni and an
        // empty string for getMacAddress.
        assertEquals("none", system.getIni("volume.max", "none"));
        assertEquals("", system.getMacAddress());
        // A second release is expected to add nothing, so only one unbind is recorded.
        system.release();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(system.getReady());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void releaseBeforeReadyLandsStillUnbinds() {
        SystemUtil system = new SystemUtil(activity);
        // A release made before the connection has landed must still leave no bound connection
        // behind.
        system.release();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
