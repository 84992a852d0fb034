/*
 * Fetches an ad configuration over HTTP, decrypting it when it is not plain JSON, then builds an
 * AdMob banner and interstitial from it and shows them on request. The constructor starts
 * loadExternalConfig; its Volley response parses cfg and calls init, which sets isInitialised,
 * runs initAdmob and shows the banner. initAdmob stores the created AdView and InterstitialAd
 * inside the "admob" JSON object itself, under "mAdView" and "mInterstitialAd", where the show and
 * hide methods look them up later. InterstitialRun holds one pending caller action that runs when
 * an interstitial closes or when none can be shown, and is then cleared.
 */
package ru.dalnoto.dedmoroz;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;
import org.json.JSONObject;

import tgio.rncryptor.RNCryptorNative;

public class AdsAdmob {

    final static String CLASS_NAME = "ADS_ADMOB";

    private Activity _ctx;
    private JSONObject cfg;
    private String configUrl = "";
    private String configName = "";
    /**
     * Set only by init after a config response arrives; the show methods return early while it is
     * false.
     */
    private boolean isInitialised = false;
    /**
     * Read only in initAdmob when the ad unit IDs are chosen, so it must be set before the config
     * response arrives to have any effect.
     */
    private boolean isTestMode = false;
    private boolean isShowAdsOnConfigLoad = true;
    /**
     * When true, the first interstitial that finishes loading is shown at once and the flag is
     * cleared, so this happens once per set.
     */
    private boolean isShowInterstitialOnLoad = false;
    /**
     * Set only when the banner ad actually loads and cleared by hideAdmobBanner; while it is set,
     * showAdmobBanner does not reload.
     */
    private boolean isBannerShowed = false;
    /**
     * Set when show() is called and cleared in the interstitial's onAdClosed; it blocks a second
     * show and keeps the pending action waiting while an ad is on screen.
     */
    private boolean isInterstitialShowed = false;

    private static final String ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712";
    private static final String ADMOB_DEFAULT_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String ADMOB_DEFAULT_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/1111111111";
    private ViewGroup adContainer;
    private Runnable InterstitialRun;
    /**
     * Counts consecutive interstitial load failures for the retry rule in onAdFailedToLoad.
     */
    private int retries = 0;

    /**
     * The config fetch starts at once. Until its response arrives, isInitialised stays false and
     * the show methods show nothing; a pending interstitial action runs at once. On a request
     * error init never runs.
     */
    public AdsAdmob(Activity ctx, String configURL, String configName){
        _ctx = ctx;
        this.configUrl = configURL;
        this.configName = configName;

        // Starts as an empty object, so methods called before a response, or without one, find no
        // "admob" entry rather than a null cfg; hideBanner then does nothing.
        cfg = new JSONObject();
        loadExternalConfig(configURL, configName);
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public JSONObject getCfg() {
        return cfg;
    }

    public void setCfg(JSONObject cfg) {
        this.cfg = cfg;
    }

    public boolean isInitialised() {
        return isInitialised;
    }

    public void setInitialised(boolean initialised) {
        isInitialised = initialised;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    public void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    public boolean isShowAdsOnConfigLoad() {
        return isShowAdsOnConfigLoad;
    }

    public void setShowAdsOnConfigLoad(boolean showAdsOnConfigLoad) {
        isShowAdsOnConfigLoad = showAdsOnConfigLoad;
    }

    public boolean isShowInterstitialOnLoad() {
        return isShowInterstitialOnLoad;
    }

    public void setShowInterstitialOnLoad(boolean showInterstitialOnLoad) {
        isShowInterstitialOnLoad = showInterstitialOnLoad;
    }

    public void setInterstitialRun(Runnable interstitialRun) {
        InterstitialRun = interstitialRun;
    }

    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    private void loadExternalConfig(String configUrl, String configName){
        Log.d(CLASS_NAME, "call loadExternalConfig configUrl:" + configUrl + configName);
        RequestQueue queue = Volley.newRequestQueue(_ctx);  // this = context

        // The URL is plain concatenation, so configURL must carry its own trailing separator, e.g.
        // a base ending in "/" plus "ads.json". Volley delivers both listeners on the main thread,
        // so init builds its views there.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, configUrl +configName,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(CLASS_NAME, "call stringRequest.onResponse: "  + response);
                        String strResp = response;
                        // not plain JSON: the config is encrypted with its name as the key
                        if (!strResp.contains("{") && !strResp.contains("[")){
                            RNCryptorNative rnCryptor = new RNCryptorNative();
                            strResp = rnCryptor.decrypt(strResp, configName);
                        }
                        // If parsing fails, cfg keeps its previous value, the empty object from
                        // the constructor on first load, and init still runs, so every default
                        // applies: ads on, banner and interstitial on, default unit IDs,
                        // SMART_BANNER size.
                        try {
                            cfg = new JSONObject(strResp);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        init();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(CLASS_NAME, "call stringRequest.onErrorResponse: " + error.getMessage());
                    }
                }
        );

        queue.add(stringRequest);
    }


    private void init(){
        Log.d(CLASS_NAME, "call init");
        isInitialised = true;

        initAdmob();       // INIT ADMOB
        // Needs adContainer set beforehand, because showAdmobBanner adds the new AdView to it.
        showBanner();      // show banner
    }

    private void initAdmob() {
        Log.d(CLASS_NAME, "call initAdmob");

        JSONObject admob_cfg = cfg.optJSONObject("admob");
        // A missing "admob" object is created and stored back into cfg, so the created ads can be
        // attached to it and the show and hide methods find it later.
        if (admob_cfg == null){
            try {
                admob_cfg = new JSONObject();
                cfg.put("admob", admob_cfg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ////// ADMOB ENABLED
        if (admob_cfg.optInt("enabled", 1) > 0) {
            //// BANNER ENABLED
            if (admob_cfg.optInt("banner_enabled", 1) > 0) {
                // optInt defaults to 1, so a missing "enabled", "banner_enabled" or
                // "interstitial_enabled" key means on; only 0 or a negative number turns that part
                // off.
                String admob_banner_id = admob_cfg.optString("banner_id", ADMOB_DEFAULT_BANNER_ID);
                String  banner_id = isTestMode? ADMOB_TEST_BANNER_ID: admob_banner_id;
                // optString gives "" for a missing key, which getAdmobBannerSize maps to
                // SMART_BANNER.
                AdSize admob_banner_size = getAdmobBannerSize(admob_cfg.optString("banner_size"));

                final AdView mAdView = new AdView(_ctx);
                mAdView.setAdSize(admob_banner_size);
                mAdView.setAdUnitId(banner_id);
                // Transparent and GONE until onAdLoaded, so an empty slot takes no space in the
                // container.
                mAdView.setBackgroundColor(0);
                mAdView.setVisibility(View.GONE);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.CENTER;
                mAdView.setLayoutParams(lp);

                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(CLASS_NAME, "call mAdView.onAdLoaded");

                        mAdView.setVisibility(View.VISIBLE);
                        isBannerShowed = true;
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d(CLASS_NAME, "call mAdView.onAdFailedToLoad errorCode:" + errorCode);
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d(CLASS_NAME, "call mAdView.onAdOpened");
                        // Code to be executed when an ad opens an overlay that
                        // covers the screen.
                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.d(CLASS_NAME, "call mAdView.onAdLeftApplication");
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(CLASS_NAME, "call mAdView.onAdClosed");
                        // Code to be executed when the user is about to return
                        // to the app after tapping on an ad.
                    }
                });
                try {
                    // Kept in the config object so showAdmobBanner and hideAdmobBanner can reach
                    // the view; it is added to adContainer only on the first show.
                    admob_cfg.put("mAdView", mAdView);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //// BANNER ENABLED


            //// INTERSTITIAL ENABLED
            if (admob_cfg.optInt("interstitial_enabled", 1) > 0) {
                String admob_interstitial_id = admob_cfg.optString("interstitial_id", ADMOB_DEFAULT_INTERSTITIAL_ID);
                String interstitial_id = isTestMode ? ADMOB_TEST_INTERSTITIAL_ID : admob_interstitial_id;
                final InterstitialAd mInterstitialAd = new InterstitialAd(_ctx);
                mInterstitialAd.setAdUnitId(interstitial_id);
                mInterstitialAd.setAdListener(new AdListener() {
                    // init lets the anonymous listener keep the admob config, so each reload in
                    // onAdClosed builds its request with the same test device settings; returning
                    // this allows the call to be chained into setAdListener.
                    JSONObject o;

                    public AdListener init(JSONObject o) {
                        this.o = o;
                        return this;
                    }

                    @Override
                    public void onAdLoaded() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdLoaded");

                        if (isShowInterstitialOnLoad) {
                            showAdmobInterstitial();
                            isShowInterstitialOnLoad = false;
                        } else {
                            Log.d(CLASS_NAME, "Admob interstitial disabled show on load");
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdFailedToLoad errorCode:" + errorCode);

                        // Up to two retries per run of failures: with retries at 0 and then 1 the
                        // check passes and onAdClosed reloads; the third failure sees 2, stops and
                        // resets the counter to 0. Each retry through onAdClosed also clears
                        // isInterstitialShowed and runs any pending action.
                        if(retries++ < 2)
                            onAdClosed();
                        else
                            retries = 0;
                    }

                    @Override
                    public void onAdOpened() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdOpened");

                    }

                    @Override
                    public void onAdLeftApplication() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdLeftApplication");
                        // Code to be executed when the user has left the app.
                    }

                    @Override
                    public void onAdClosed() {
                        Log.d(CLASS_NAME, "mInterstitialAd.onAdClosed");

                        isInterstitialShowed = false;

                        // The next interstitial is requested right away so one is ready for the
                        // next showInterstitial call.
                        mInterstitialAd.loadAd(createAdmobRequest(o)); // o - admob cfg
                        // Code to be executed when the interstitial ad is closed.
                        if(InterstitialRun != null) {
                            // The pending action runs once and is cleared, so a later close does
                            // not repeat it.
                            InterstitialRun.run();
                            InterstitialRun = null;
                        }
                    }


                }.init(admob_cfg));

                // First load; every later load is started from onAdClosed.
                mInterstitialAd.loadAd(createAdmobRequest(admob_cfg));

                try {
                    // Stored here for showAdmobInterstitial to look up.
                    admob_cfg.put("mInterstitialAd", mInterstitialAd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            //// INTERSTITIAL ENABLED
        }
        ////// ADMOB ENABLED


    }


    private AdSize getAdmobBannerSize(String size){

        Log.d(CLASS_NAME, "call getAdmobBannerSize size:" + size);
        // The match ignores case, so "banner" gives BANNER; an unknown or empty name falls back to
        // SMART_BANNER.
        AdSize admob_banner_size = AdSize.SMART_BANNER;
        switch (size.toUpperCase()) {
            case "BANNER": admob_banner_size = AdSize.BANNER;
                break;
            case "FULL_BANNER": admob_banner_size = AdSize.FULL_BANNER;
                break;
            case "LARGE_BANNER": admob_banner_size = AdSize.LARGE_BANNER;
                break;
            case "LEADERBOARD": admob_banner_size = AdSize.LEADERBOARD;
                break;
            case "MEDIUM_RECTANGLE": admob_banner_size = AdSize.MEDIUM_RECTANGLE;
                break;
        }
        return admob_banner_size;
    }

    /**
     * A null config is accepted and yields only the fixed test device; a non-empty "test_device"
     * entry adds a second one.
     */
    private AdRequest createAdmobRequest(JSONObject admob_cfg) {
        Log.d(CLASS_NAME, "call createAdmobRequest admob_cfg: " + admob_cfg);
        String test_device_id = "";
        if(admob_cfg != null){
            test_device_id = admob_cfg.optString("test_device", "");
        }

        AdRequest.Builder adRequestBuilder = new  AdRequest.Builder();
        adRequestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        if(!test_device_id.isEmpty())
            adRequestBuilder.addTestDevice(test_device_id);
        return adRequestBuilder.build();
    }

    public void showBanner(){
        Log.d(CLASS_NAME, "call showBanner");
        showAdmobBanner();
    }

    public void hideBanner(){
        hideAdmobBanner();
    }

    public void showAdmobBanner(){
        Log.d(CLASS_NAME, "call showAdmobBanner");


        if(!isInitialised) return;

        JSONObject admob_cfg = cfg.optJSONObject("admob");
        AdView mAdView = (AdView)admob_cfg.opt("mAdView");
        if (admob_cfg.optInt("banner_enabled", 1) > 0) {
            // Skipped while a loaded banner is showing; after hideAdmobBanner clears
            // isBannerShowed, the same view is resumed and loads a fresh ad.
            if(mAdView != null && !isBannerShowed) {
                // The view is attached only once; later shows reuse it in place.
                if (mAdView.getParent() == null)
                    adContainer.addView(mAdView);
                mAdView.resume();
                // Made visible before its ad loads; onAdLoaded sets it visible again and marks it
                // shown.
                mAdView.setVisibility(View.VISIBLE);
                mAdView.loadAd(createAdmobRequest(admob_cfg));
            }
        }
    }

    private void hideAdmobBanner(){
        JSONObject admob_cfg = cfg.optJSONObject("admob");
        if (admob_cfg != null) {
            AdView mAdView = (AdView) admob_cfg.opt("mAdView");
            if (mAdView != null) {
                // Pausing stops the view's work while hidden; showAdmobBanner resumes it.
                mAdView.pause();
                mAdView.setVisibility(View.GONE);
                isBannerShowed = false;
            }
        }
    }

    private int getAdmobBannerHeight(){
        int adBannerHeight = 0;
        JSONObject admob_cfg = cfg.optJSONObject("admob");
        if (admob_cfg != null) {
            AdView mAdView = (AdView) admob_cfg.opt("mAdView");
            if (mAdView != null) {
                adBannerHeight = mAdView.getHeight();
            }
        }
        return adBannerHeight;
    }


    public void showInterstitial(String page_name){
        // No pending action, so nothing runs after the ad closes.
        showInterstitial(page_name, null);
    }
    public void showInterstitial(String page_name, Runnable action){
        Log.d(CLASS_NAME, "call showInterstitial pagename:" + page_name);

        // disabled_pages is a comma-separated list at the top level of cfg, not inside "admob"; a
        // missing or empty value lets every page show.
        String disabled_pages = cfg.optString("disabled_pages");
        boolean showInters = true;
        if(disabled_pages != null && !disabled_pages.isEmpty()){
            // Wrapping both sides in commas matches whole entries only: with "menu,settings", page
            // "settings" is skipped because ",menu,settings," contains ",settings,", while page
            // "set" is not. Only outer whitespace is trimmed, so entries must be separated by bare
            // commas.
            showInters = !("," + disabled_pages.trim() + ",").contains("," + page_name + ",");
        }
        if(showInters){
            // The action replaces any earlier pending one and runs when the ad closes, or at once
            // when no ad is ready.
            InterstitialRun = action;
            showAdmobInterstitial();
        } else {
            // A disabled page still runs the caller's action immediately, so callers can chain
            // their next step through this method in both cases.
            if(action != null)
                action.run();
        }

    }




    public void showAdmobInterstitial(){
        Log.d(CLASS_NAME, "call showAdmobInterstitial");


        if(!isInitialised) {
            if(InterstitialRun != null) {
                InterstitialRun.run();
                InterstitialRun = null;
            }
            return;
        }

        JSONObject admob_cfg = cfg.optJSONObject("admob");
        InterstitialAd mInterstitialAd = (InterstitialAd)admob_cfg.opt("mInterstitialAd");
        // When interstitials are disabled, none was created or none is loaded, the pending action
        // runs now, as no close would come for it. While one is showing, the action stays pending
        // until its close.
        if (admob_cfg.optInt("interstitial_enabled", 1) > 0 && mInterstitialAd != null) {
            // isLoaded is false while the replacement ad requested in onAdClosed is still loading.
            if (mInterstitialAd.isLoaded() && !isInterstitialShowed) {
                mInterstitialAd.show();
                isInterstitialShowed = true;
            } else {
                Log.d(CLASS_NAME, "Admob interstitial wasn't loaded or null");
                if(!isInterstitialShowed && InterstitialRun != null) {
                    InterstitialRun.run();
                    InterstitialRun = null;
                }
            }
        }else{
            if(InterstitialRun != null) {
                InterstitialRun.run();
                InterstitialRun = null;
            }
        }
    }


}
