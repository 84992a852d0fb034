/*
 * Drives AdsAdmob through MainActivity under Robolectric, with a local HTTP server answering the
 * app's config request, and checks the results from the log lines that AdsAdmob and the ad classes
 * write. Each start stops the last server, clears the log and builds a fresh activity, so any
 * check after a start sees only that start's lines. The config reply is held until the before hook
 * has run, so settings made there are in place before the config arrives.
 */
package ru.dalnoto.dedmoroz;

import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.InterstitialAd;
import com.sun.net.httpserver.HttpServer;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsAdmobTest {
    /**
     * This id comes first in every load's testDevices list, ahead of any test_device from the
     * config, and it is there even when the config gives none.
     */
    private static final String FIXED_TEST_DEVICE = "B3EEABB8EE11C2BE770B684D95219ECB";

    private HttpServer server;
    private MainActivity activity;

    @After
    public void stopServer() {
        // Null before the first start and after a start with no body.
        if (server != null)
            server.stop(0);
    }

    /**
     * Starts the app with the config server answering body (no server for null), once before has
     * had its say, and waits until the config is in or the request failed.
     */
    private AdsAdmob start(String body, Consumer<AdsAdmob> before) throws Exception {
        stopServer();
        server = null;
        ShadowLog.clear();
        // The handler waits on this latch, so the config reply can't reach the app until start
        // counts it down, which it does only after the before hook.
        CountDownLatch asked = new CountDownLatch(1);
        if (body != null) {
            Uri url = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.serverUrl));
            // Listens on the port of the app's serverUrl resource so that the app's request lands
            // here.
            server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
            server.createContext("/" + RuntimeEnvironment.getApplication().getString(R.string.serverConfig), exchange -> {
                try {
                    asked.await();
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interrupt is wrapped.
                    throw new IOException(e);
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }
        // Any config request the app sends from here on waits in the handler until before has run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdsAdmob ads = activity.getAdm();
        before.accept(ads);
        asked.countDown();
        // Polls for up to about ten seconds (1000 rounds of 10 ms) and runs main-thread tasks each
        // round so the app can handle the reply; it stops early once the config is in or an
        // onErrorResponse line is logged, which is the case with no server when body is null.
        for (int i = 0; i < 1000 && !ads.isInitialised() && !adLog().contains("onErrorResponse"); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return ads;
    }

    private AdsAdmob start(String body) throws Exception {
        return start(body, ads -> { });
    }

    /** What AdsAdmob and the ad stand-in logged, a line each. */
    private static String adLog() {
        StringBuilder log = new StringBuilder();
        // ShadowLog holds only the lines since the clear in start, so this is the current start's
        // log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.tag.equals(AdsAdmob.CLASS_NAME) || item.tag.equals("Ads"))
                log.append(item.msg).append('\n');
        return log.toString();
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of non-overlapping matches: "x a x" split on "x" gives "", " a ", "" and a count
        // of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void configIsPlainJsonOrRncryptorTextElseDefaults() throws Exception {
        start("{\"admob\":{\"banner_id\":\"plain\"}}");
        // The trailing space makes the id match whole, since the logged line goes on with "
        // testDevices=".
        assertTrue(adLog().contains("loadAd plain "));

        String configName = RuntimeEnvironment.getApplication().getString(R.string.serverConfig);
        // Encrypted with the serverConfig resource string as the password and sent as Base64 text,
        // so the app must decrypt it with that same string.
        byte[] secret = new AES256JNCryptor().encryptData(
                "{\"admob\":{\"banner_id\":\"secret\"}}".getBytes(StandardCharsets.UTF_8), configName.toCharArray());
        start(Base64.encodeToString(secret, Base64.DEFAULT));
        assertTrue(adLog().contains("loadAd secret "));

        // A cut-off JSON reply still counts as initialised and falls back to the default ids.
        AdsAdmob ads = start("{\"admob\": ");
        assertTrue(ads.isInitialised());
        assertTrue(adLog().contains("loadAd ca-app-pub-0000000000000000/0000000000 "));
        assertTrue(adLog().contains("loadAd ca-app-pub-0000000000000000/1111111111 "));

        // With no server the request fails, so nothing loads and the ad container stays empty.
        ads = start(null);
        assertFalse(ads.isInitialised());
        assertFalse(adLog().contains("loadAd"));
        assertEquals(0, activity.getAdContainer().getChildCount());
    }

    @Test
    public void bannerIsAddedOnceShownWhenLoadedAndHidden() throws Exception {
        float density = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        // The mixed-case "LeaderBoard" still gives the leaderboard size, 90 dp high, which is
        // scaled by density to pixels.
        AdsAdmob ads = start("{\"admob\":{\"banner_size\":\"LeaderBoard\"}}");
        ViewGroup container = activity.getAdContainer();
        assertEquals(1, container.getChildCount());
        View banner = container.getChildAt(0);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
        assertEquals((int) (90 * density), banner.getMeasuredHeight());

        // showBanner makes the same view visible again after a main-thread round and loads it once
        // more, so there are two banner loads, but no second child is added.
        ads.hideBanner();
        assertEquals(View.GONE, banner.getVisibility());
        ads.showBanner();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(1, container.getChildCount());
        assertEquals(2, count(adLog(), "loadAd ca-app-pub-0000000000000000/0000000000 "));

        // Test mode takes the test ids; an unknown size is a smart banner, as wide as it may be.
        start("{\"admob\":{\"banner_size\":\"huge\"}}", admob -> admob.setTestMode(true));
        assertTrue(adLog().contains("loadAd ca-app-pub-3940256099942544/6300978111 "));
        assertTrue(adLog().contains("loadAd ca-app-pub-3940256099942544/1033173712 "));
        banner = activity.getAdContainer().getChildAt(0);
        banner.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
        assertEquals(1000, banner.getMeasuredWidth());

        // Turning off the banner alone or all of admob still leaves the config initialised, but no
        // banner is added.
        for (String off : Arrays.asList("{\"admob\":{\"banner_enabled\":0}}", "{\"admob\":{\"enabled\":0}}")) {
            assertTrue(start(off).isInitialised());
            assertEquals(0, activity.getAdContainer().getChildCount());
        }
    }

    @Test
    public void interstitialShowsUnlessPageDisabledAndRunsActionOnClose() throws Exception {
        AdsAdmob ads = start("{\"admob\":{\"interstitial_id\":\"inter\",\"test_device\":\"mine\"},"
                + "\"disabled_pages\":\"menu,game\"}");
        // The loaded ad is kept in the parsed config's admob object under mInterstitialAd, and the
        // test reaches it there.
        InterstitialAd ad = (InterstitialAd) ads.getCfg().optJSONObject("admob").opt("mInterstitialAd");
        assertTrue(ad.isLoaded());
        assertTrue(adLog().contains("loadAd inter testDevices=[" + FIXED_TEST_DEVICE + ", mine]"));
        List<String> ran = new ArrayList<>();

        // game is in disabled_pages, so the action runs at once and the ad stays loaded.
        ads.showInterstitial("game", () -> ran.add("game"));
        assertEquals(Arrays.asList("game"), ran);
        assertTrue(ad.isLoaded());

        // "gam" is a prefix of "game" but not a listed page, so the ad is shown; the action waits
        // for the close that the ad posts, and after it the ad loads again.
        ads.showInterstitial("gam", () -> ran.add("gam"));
        assertFalse(ad.isLoaded());
        assertEquals(Arrays.asList("game"), ran);
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("game", "gam"), ran);
        assertEquals(2, count(adLog(), "loadAd inter "));
        assertTrue(ad.isLoaded());

        // With interstitials off, the action runs straight away.
        ads = start("{\"admob\":{\"interstitial_enabled\":0}}");
        ads.showInterstitial("calling", () -> ran.add("off"));
        assertEquals(Arrays.asList("game", "gam", "off"), ran);

        // Shown on its first load only; a failed load is retried twice.
        start("{\"admob\":{\"interstitial_id\":\"inter\"}}", admob -> admob.setShowInterstitialOnLoad(true));
        // One show and two loads: the reload after the close is not shown.
        assertEquals(1, count(adLog(), "show inter"));
        assertEquals(2, count(adLog(), "loadAd inter "));
        ads = start("{\"admob\":{\"interstitial_id\":\"\"}}");
        // The doubled space after loadAd is where the empty id goes.
        assertEquals(3, count(adLog(), "loadAd  testDevices=[" + FIXED_TEST_DEVICE + "]"));

        // With no ad to close, the action runs at once: after the failed loads, or with no config.
        ads.showInterstitial("calling", () -> ran.add("unloaded"));
        start(null).showInterstitial("calling", () -> ran.add("no config"));
        assertEquals(Arrays.asList("game", "gam", "off", "unloaded", "no config"), ran);
    }
}
