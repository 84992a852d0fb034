package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad service's request (the service can't be had here): it carries the test
 * devices, and answers a load as the service would.
 */
public class AdRequest {
    static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final List<String> testDevices;

    private AdRequest(List<String> testDevices) {
        this.testDevices = testDevices;
    }

    /**
     * Logs the load, then answers later on the main thread: onAdFailedToLoad without an ad unit
     * id, else loaded.run() and onAdLoaded.
     */
    void load(String adUnitId, final AdListener listener, final Runnable loaded) {
        Log.d("Ads", "loadAd " + adUnitId + " testDevices=" + testDevices);
        final boolean noUnit = adUnitId == null || adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (noUnit) {
                    listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded.run();
                    listener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();

        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new ArrayList<>(testDevices));
        }
    }
}
