/*
 * Builds the command Bundles sent to the player service: the command type goes under "type" and,
 * for player commands, the player id under "playerId"; each put adds one value and returns the
 * builder so calls chain.
 */
package com.nornelor.libplayer;

import android.os.Bundle;

class BundleBuilder {
    private final Bundle bundle = new Bundle();

    private BundleBuilder(String type) {
        bundle.putString("type", type);
    }

    static BundleBuilder create(String type) {
        return new BundleBuilder(type);
    }

    static BundleBuilder create(String type, int playerId) {
        return new BundleBuilder(type).put("playerId", playerId);
    }

    BundleBuilder put(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    BundleBuilder put(String key, Bundle value) {
        bundle.putBundle(key, value);
        return this;
    }

    BundleBuilder put(String key, float value) {
        bundle.putFloat(key, value);
        return this;
    }

    BundleBuilder put(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    BundleBuilder put(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    BundleBuilder put(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    Bundle build() {
        return bundle;
    }
}
