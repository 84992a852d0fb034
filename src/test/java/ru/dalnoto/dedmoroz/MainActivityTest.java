/*
 * Runs MainActivity under Robolectric, where delayed tasks run only when after moves the main
 * looper's clock forward. Each test gets a fresh activity from startApp. A call starts with a
 * click on imgCall, and its progress is read from the calling panel, the txtConnect text and
 * SoundsManager's private mediaPlayer and soundPool fields.
 */
package ru.dalnoto.dedmoroz;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startApp() {
        // Sound files play for two minutes, longer than a call.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120_000, 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void after(long millis) {
        // Runs every task the app posted on the main looper for that span of time, in order.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String shownTime() {
        return activity.getTxtConnect().getText().toString();
    }

    private MediaPlayer player() {
        // Reads the private field by name, so renaming it breaks these tests; a new file gets a
        // new player object, so call this again after each switch.
        return ReflectionHelpers.getField(activity.getSndm(), "mediaPlayer");
    }

    @Test
    public void startShowsTheMainScreenWithBoundViews() {
        assertTrue(activity.getApplication() instanceof App);
        assertEquals(View.VISIBLE, activity.getImgCall().getVisibility());
        assertEquals(View.VISIBLE, activity.getAdContainer().getVisibility());
        assertEquals(View.GONE, activity.getIncCalling().getVisibility());
        assertSame(activity.findViewById(R.id.imgCall), activity.getImgCall());
        assertSame(activity.findViewById(R.id.imgHangout), activity.getImgHangout());
        assertSame(activity.findViewById(R.id.incCalling), activity.getIncCalling());
        assertSame(activity.findViewById(R.id.txtConnect), activity.getTxtConnect());
        assertSame(activity.findViewById(R.id.adContainer), activity.getAdContainer());
    }

    @Test
    public void callShowsToastPlaysSoundsAndCountsFromZero() {
        activity.getImgCall().performClick();

        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(activity.getString(R.string.timeLimitText), toast.getText().toString());
        assertEquals(activity.getColor(R.color.colorIcons), toast.getCurrentTextColor());
        SoundPool pool = ReflectionHelpers.getField(activity.getSndm(), "soundPool");
        // The click sound plays from the SoundPool at volume 0.3.
        assertEquals(0.3f, shadowOf(pool).getResourcePlaybacks(R.raw.button).get(0).leftVolume, 0.001f);
        assertEquals(View.VISIBLE, activity.getIncCalling().getVisibility());
        assertEquals(activity.getString(R.string.connect), shownTime());
        assertEquals(R.raw.sound1, shadowOf(player()).getSourceResId());
        assertTrue(player().isPlaying());

        // The count starts 6500 ms after the click: at 6499 ms the connect text is still shown, at
        // 6500 ms it reads 00:00, and one second later it reads 00:01.
        after(6499);
        assertEquals(activity.getString(R.string.connect), shownTime());
        after(1);
        assertEquals("00:00", shownTime());
        after(1000);
        assertEquals("00:01", shownTime());

        activity.getImgHangout().performClick();
        after(300);
        // A new call after a hang-up counts from zero again rather than going on from the last
        // call.
        activity.getImgCall().performClick();
        after(6500);
        assertEquals("00:00", shownTime());
    }

    /** The return to the main screen: interstitial asked for, playback and timer stopped. */
    private void assertBackOnMainScreen(MediaPlayer playing) {
        assertTrue(ShadowLog.getLogsForTag(AdsAdmob.CLASS_NAME).stream()
                .anyMatch(log -> log.msg.equals("call showInterstitial pagename:calling")));
        assertFalse(playing.isPlaying());
        assertEquals(View.GONE, activity.getIncCalling().getVisibility());
        // Five seconds on, the text is still the connect string, so the timer has stopped.
        after(5000);
        assertEquals(activity.getString(R.string.connect), shownTime());
    }

    @Test
    public void callEndsByItselfAfterTheClosingSound() {
        activity.getImgCall().performClick();
        MediaPlayer greeting = player();
        // At 50 s the greeting player has been released and sound2 plays in a new one; the call
        // ends 9 s later, 59 s after the click.
        after(50_000);
        assertEquals(R.raw.sound2, shadowOf(player()).getSourceResId());
        assertTrue(player().isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(greeting).getState());
        after(8999);
        assertEquals(View.VISIBLE, activity.getIncCalling().getVisibility());
        after(1);
        assertBackOnMainScreen(player());

        // Closed during a call: nothing more plays, and the player is released.
        activity.getImgCall().performClick();
        greeting = player();
        // Destroying mid-call releases the greeting, and sound2 never starts: a minute on,
        // player() still gives the same object.
        controller.destroy();
        after(60_000);
        assertSame(greeting, player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(greeting).getState());
    }

    @Test
    public void hangUpOrBackEndsTheCallWithoutClosingSound() {
        Runnable[] hangUps = {() -> activity.getImgHangout().performClick(), activity::onBackPressed};
        for (Runnable hangUp : hangUps) {
            // Cleared each round so that the showInterstitial line found by assertBackOnMainScreen
            // comes from this hang-up.
            ShadowLog.clear();
            activity.getImgCall().performClick();
            after(10_000);
            MediaPlayer greeting = player();
            hangUp.run();
            // The calling panel stays for 300 ms after the hang-up and then closes.
            after(299);
            assertEquals(View.VISIBLE, activity.getIncCalling().getVisibility());
            after(1);
            assertBackOnMainScreen(greeting);
            after(60_000);
            assertSame(greeting, player());
            // Back during a call only ends the call and does not finish the activity.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void backOnTheMainScreenLeavesTheApp() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void convertSecondsToHMmSs() {
        assertEquals("01:15", activity.convertSecondsToHMmSs(75));
        assertEquals("59:59", activity.convertSecondsToHMmSs(3599));
        // Hours appear only from 3600 s on, with no leading zero.
        assertEquals("1:00:00", activity.convertSecondsToHMmSs(3600));
        assertEquals("1:01:01", activity.convertSecondsToHMmSs(3661));
    }

    @Test
    public void soundsManagerPlaysOnlyLoadedEffectsWhileEnabled() {
        SoundsManager sounds = activity.getSndm();
        // sound1 is not in the SoundPool, so playSound gives -1 for it; pip gives a stream id
        // until sounds are disabled.
        assertEquals(-1, sounds.playSound(R.raw.sound1));
        assertNotEquals(-1, sounds.playSound(R.raw.pip));
        sounds.setEnabled(false);
        assertEquals(-1, sounds.playSound(R.raw.pip));
    }

    @Test
    public void stopPlayLeavesTheFileReadyToPlayAgain() {
        SoundsManager sounds = activity.getSndm();
        sounds.playFile(R.raw.sound1);
        after(2000);
        sounds.stopPlay();
        // after(0) runs pending main-thread work without moving the clock; the player is then
        // prepared at position 0 and starts again without another prepare.
        after(0);
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(player()).getState());
        assertEquals(0, player().getCurrentPosition());
        player().start();
        assertTrue(player().isPlaying());
    }
}
