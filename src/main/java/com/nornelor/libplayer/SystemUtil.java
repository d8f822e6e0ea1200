/*
 * Binds to an external player service over AIDL and answers device queries through it. The
 * constructor starts the bind at once. The connection callback stores the IPlayerService proxy and
 * posts true to a LiveData that getReady and the observers read; a disconnection clears both. Each
 * getter sends a BundleBuilder command made from "device" and an action, then reads the "result"
 * string. It falls back to a default when unbound, when the reply lacks that key, or when the
 * remote call throws.
 */
package com.nornelor.libplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.nornelor.playerservice.IPlayerService;

public class SystemUtil {
    private static final String TAG = "SystemUtil";
    private static final String AMINO_PLAYER_SERVICE = "com.nornelor.playerservice";
    private final Context context;
    private IPlayerService service;
    private boolean isServiceBound = false;
    /**
     * Starts as false. postValue delivers its update asynchronously on the main thread, so
     * getReady can still read false for a moment after onServiceConnected runs.
     */
    private final MutableLiveData<Boolean> isConnected = new MutableLiveData<>(false);
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IPlayerService.Stub.asInterface(binder);
            // asInterface returns null for a null binder, so readiness is posted only when a
            // usable proxy exists.
            if (service != null) {
                isConnected.postValue(true);
            }
            Log.d(TAG, "Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            isConnected.postValue(false);
            Log.d(TAG, "Service disconnected");
        }
    };

    public SystemUtil(Context context) {
        this.context = context;
        bindToService();
    }

    public boolean getReady() {
        // Boolean.TRUE.equals treats a null LiveData value as not ready.
        return Boolean.TRUE.equals(isConnected.getValue());
    }

    public void setObserver(LifecycleOwner owner, Observer<Boolean> observer) {
        isConnected.observe(owner, observer);
    }
    public void removeObserver(Observer<Boolean> observer) {
        isConnected.removeObserver(observer);
    }

    private void bindToService() {
        Intent serviceIntent = new Intent("com.nornelor.playerservice.IPlayerService");
        serviceIntent.setPackage(AMINO_PLAYER_SERVICE);
        // BIND_AUTO_CREATE starts the service if it is not running. A false result means no bind
        // was made, and the getters will keep returning defaults.
        isServiceBound = context.bindService(serviceIntent, serviceConnection, getServiceBindFlags());
        if (!isServiceBound) {
            Log.e(TAG, "Failed to bind to service: com.nornelor.playerservice.IPlayerService");
        }
    }

    private int getServiceBindFlags() {
        int flags = Context.BIND_AUTO_CREATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This extra flag is added only on Android 11 (API level R) and later.
            flags |= Context.BIND_INCLUDE_CAPABILITIES;
        }
        return flags;
    }

    public void release() {
        // Unbinds once if the bind was made, whether or not readiness has landed. Clearing service
        // then makes the later getters return their defaults, and getReady reads false again.
        if (isServiceBound) {
            context.unbindService(serviceConnection);
            isServiceBound = false;
            service = null;
            isConnected.postValue(false);
        }
    }

    /**
     * Gets an INI value through the service if connected (defaultValue otherwise).
     */
    public String getIni(String key, String defaultValue) {
        if (service != null) {
            try {
                Bundle ret = service.sendCommand(BundleBuilder.create("device").put("action", "getIni").put("key", key).build());
                // A reply without "result" also yields defaultValue.
                return ret.getString("result", defaultValue);
            }
            catch (RemoteException e) {
                // The exception is logged, and control falls through to return defaultValue.
                Log.e(TAG, "Failed to get INI for key: " + key, e);
            }
        }
        return defaultValue;
    }

    public String getMacAddress() {
        if (service != null) {
            try {
                Bundle ret = service.sendCommand(BundleBuilder.create("device").put("action", "getMacAddress").build());
                // Returns an empty string when the reply lacks "result"; the unbound and exception
                // paths below also return one.
                return ret.getString("result", "");
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to get MAC address", e);
            }
        }
        return "";
    }

    public String getSerialNumber() {
        if (service != null) {
            try {
                Bundle ret = service.sendCommand(BundleBuilder.create("device").put("action", "getSerialNumber").build());
                return ret.getString("result", "");
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to get serial number", e);
            }
        }
        return "";
    }
}
