/*
 * An app's screen for the example: its content holds the SurfaceView that SandboxedPlayer embeds
 * the player service's video into, and it is the LifecycleOwner for the ready observers.
 */
package com.nornelor.libplayer.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class PlayerActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        FrameLayout content = new FrameLayout(this);
        content.addView(surfaceView, new FrameLayout.LayoutParams(640, 360));
        setContentView(content);
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onDestroy() {
        lifecycle.setCurrentState(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    public SurfaceView getSurfaceView() {
        return surfaceView;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
