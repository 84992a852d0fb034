package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener (the service can't be had here): the events an ad
 * reports, each doing nothing unless overridden.
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
