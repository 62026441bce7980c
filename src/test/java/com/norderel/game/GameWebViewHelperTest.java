/*
 * Checks GameWebViewHelper's observable rules under Robolectric: the scan of the activity's views,
 * the page bridge, the 150 ms tap-to-click rule and the audio playback flag. Each test gets a
 * fresh activity and WebView from GameHostExample.startGame, while setUp clears the helper's
 * static state so results do not leak between tests. Time moves only when idle advances the paused
 * main looper, and the timing asserts rest on the MediaInfo values registered in setUp: a.mp3
 * prepares in 100 ms and plays 1000 ms, b.mp3 prepares in 100 ms and plays 2000 ms. GVM-tagged log
 * lines, filtered by gvm, show which playback path ran.
 */
package com.norderel.game;

import static android.os.Looper.getMainLooper;
import static com.norderel.game.GameWebViewHelper.findAndApplyScaleToWebViews;
import static com.norderel.game.GameWebViewHelper.getAndClearLastAction;
import static com.norderel.game.GameWebViewHelper.isAudioPlaying;
import static com.norderel.game.GameWebViewHelper.playAudio;
import static com.norderel.game.GameWebViewHelper.playAudioSeq;
import static com.norderel.game.GameWebViewHelper.stopAudio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cocos.lib.GlobalObject;
import com.norderel.game.GameWebViewHelper.ShiLeBaoBridge;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

@RunWith(RobolectricTestRunner.class)
public class GameWebViewHelperTest {

    /**
     * The nested WebView that startGame made for the current test; the scan has to find it through
     * both layouts.
     */
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // A fresh activity replaces the one the previous test left in GlobalObject.
        webView = GameHostExample.startGame();
        // The helper's state is static and outlives a test, while Robolectric's clock starts anew.
        stopAudio();
        getAndClearLastAction();
        // A notify time left from an earlier test could fall inside the restarted clock's window
        // and suppress taps, so it is zeroed through reflection.
        Field notifyTime = GameWebViewHelper.class.getDeclaredField("sLastNonClickNotifyTime");
        notifyTime.setAccessible(true);
        notifyTime.setLong(null, 0);
        ShadowMediaPlayer.addMediaInfo(toDataSource("a.mp3"), new MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(toDataSource("b.mp3"), new MediaInfo(2000, 100));
    }

    // ---- Setup scan ----

    @Test
    public void scanGivesNestedWebViewSettingsBridgeAndOneListener() {
        findAndApplyScaleToWebViews();
        idle(0);
        WebSettings s = webView.getSettings();
        assertTrue(s.getUseWideViewPort());
        assertTrue(s.getLoadWithOverviewMode());
        assertFalse(s.supportZoom());
        assertFalse(s.getBuiltInZoomControls());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(webView).getJavascriptInterface("ShiLeBao") instanceof ShiLeBaoBridge);
        View.OnTouchListener listener = shadowOf(webView).getOnTouchListener();
        assertNotNull(listener);

        // A second scan must keep the same listener instance rather than add or replace one.
        findAndApplyScaleToWebViews();
        idle(0);
        assertSame(listener, shadowOf(webView).getOnTouchListener());
    }

    @Test
    public void withoutActivityOrWebViewNothingHappens() {
        // With no activity the scan has no views to reach, and the null-argument calls must return
        // without throwing; the WebView from setUp keeps its defaults.
        GlobalObject.setActivity(null);
        findAndApplyScaleToWebViews();
        GameWebViewHelper.applyScaleBehavior(null);
        GameWebViewHelper.injectScriptBridge(null);
        idle(0);
        assertNull(shadowOf(webView).getJavascriptInterface("ShiLeBao"));
        assertNull(shadowOf(webView).getOnTouchListener());
        assertFalse(webView.getSettings().getUseWideViewPort());
    }

    // ---- Page actions ----

    @Test
    public void actionIsReadOnceAndEmptyActionsAreIgnored() {
        ShiLeBaoBridge bridge = bridge();
        bridge.notify("swipe");
        bridge.notify("");
        bridge.notify(null);
        // Empty and null actions leave the stored swipe in place; the first read returns and
        // clears it, the second finds nothing.
        assertEquals("swipe", getAndClearLastAction());
        assertEquals("", getAndClearLastAction());
    }

    // ---- Click rule ----

    @Test
    public void tapAloneGivesClickAfter150Ms() {
        bridge();
        tap();
        // At 149 ms the click is not yet stored; the 150th ms releases it.
        idle(149);
        assertEquals("", getAndClearLastAction());
        idle(1);
        assertEquals("click", getAndClearLastAction());
    }

    @Test
    public void nonClickNotifyWithin150MsSuppressesClick() {
        ShiLeBaoBridge bridge = bridge();
        tap();
        idle(80);
        // A non-click action at 80 ms, inside the tap's 150 ms window, is kept and cancels the
        // click due at 150 ms; idling to 180 ms shows none arrives.
        bridge.notify("scroll");
        assertEquals("scroll", getAndClearLastAction());
        idle(100);
        assertEquals("", getAndClearLastAction());
    }

    @Test
    public void tapDoesNotOverwritePendingAction() {
        ShiLeBaoBridge bridge = bridge();
        bridge.notify("swipe");
        idle(10);
        tap();
        idle(150);
        // Swipe at 0 ms, tap at 10 ms, click due at 160 ms: the pending swipe survives and no
        // click is stored after it either.
        assertEquals("swipe", getAndClearLastAction());
        assertEquals("", getAndClearLastAction());
    }

    @Test
    public void scriptClickDoesNotSuppressNativeClick() {
        ShiLeBaoBridge bridge = bridge();
        tap();
        idle(80);
        // A script "click" at 80 ms does not count as a non-click notify, so the tap's own click
        // still lands at 150 ms after this one is read.
        bridge.notify("click");
        assertEquals("click", getAndClearLastAction());
        idle(100);
        assertEquals("click", getAndClearLastAction());
    }

    // ---- playAudio ----

    @Test
    public void playingFromCallUntilCompletion() {
        playAudio("a.mp3", 1f);
        assertEquals("1", isAudioPlaying());
        // a.mp3 completes at 100 ms of preparation plus 1000 ms of play, that is 1100 ms: still
        // playing at 1050, stopped by 1150; the flag is already 1 on return from the call, before
        // preparation.
        idle(1050);
        assertEquals("1", isAudioPlaying());
        idle(100);
        assertEquals("0", isAudioPlaying());
    }

    @Test
    public void secondPlaybackReleasesFirst() {
        playAudio("a.mp3", 1f);
        idle(50);
        playAudio("b.mp3", 1f);
        // b.mp3, started at 50 ms, completes at 50+100+2000 = 2150 ms. a.mp3 would have ended at
        // 1100, yet the flag is still 1 at 1250 and only one completion is logged, so the released
        // first player never reports back.
        idle(1200);
        assertEquals("1", isAudioPlaying());
        idle(1000);
        assertEquals("0", isAudioPlaying());
        assertEquals(1, gvm("playAudio completed").size());
    }

    @Test
    public void unopenableSourceOrPlaybackErrorLeavesNotPlaying() {
        // setDataSource throws for this source, so the call leaves the flag at 0 at once.
        ShadowMediaPlayer.addException(toDataSource("missing.mp3"), new IOException("no file"));
        playAudio("missing.mp3", 1f);
        assertEquals("0", isAudioPlaying());

        MediaInfo broken = new MediaInfo(1000, 100);
        // The error comes 300 ms into playback, 400 ms after the call: playing at 200, stopped at
        // 500.
        broken.scheduleErrorAtOffset(300, 1, 0);
        ShadowMediaPlayer.addMediaInfo(toDataSource("broken.mp3"), broken);
        playAudio("broken.mp3", 1f);
        idle(200);
        assertEquals("1", isAudioPlaying());
        idle(300);
        assertEquals("0", isAudioPlaying());
    }

    @Test
    public void emptyPathOrNoActivityIsSkipped() {
        playAudio("", 1f);
        assertEquals("0", isAudioPlaying());
        GlobalObject.setActivity(null);
        playAudio("a.mp3", 1f);
        assertEquals("0", isAudioPlaying());
        // The empty path and the missing activity are each logged as a skip.
        assertEquals(2, gvm("playAudio skip").size());
    }

    // ---- playAudioSeq ----

    @Test
    public void sequencePlaysFirstThenSecondAndStaysPlayingBetween() {
        playAudioSeq("a.mp3", "b.mp3", 1f);
        // a.mp3 completes at 1100 and b.mp3 begins preparing, with the flag still 1 in the gap;
        // b.mp3 starts at 1200 and completes at 3200, so 3150 is playing and 3250 is not.
        idle(1100);
        assertEquals("1", isAudioPlaying());
        idle(2050);
        assertEquals("1", isAudioPlaying());
        idle(100);
        assertEquals("0", isAudioPlaying());
        assertEquals(Arrays.asList("seq prepared, starting: a.mp3", "seq completed: a.mp3",
                "seq prepared, starting: b.mp3", "seq completed: b.mp3"), gvm("seq "));
    }

    @Test
    public void sequenceWithOneFilePlaysItAloneAndWithNoneNothing() {
        // An empty first path is skipped and b.mp3 plays alone, completing at 2100 ms.
        playAudioSeq("", "b.mp3", 1f);
        idle(2200);
        assertEquals(Arrays.asList("seq prepared, starting: b.mp3", "seq completed: b.mp3"),
                gvm("seq "));
        // With no usable path nothing starts and no seq line is logged, so the count stays at 2.
        playAudioSeq(null, "", 1f);
        assertEquals("0", isAudioPlaying());
        idle(3000);
        assertEquals(2, gvm("seq ").size());
    }

    @Test
    public void failedFirstFileStillPlaysSecondButUnopenableOneEndsTheCall() {
        MediaInfo broken = new MediaInfo(1000, 100);
        broken.scheduleErrorAtOffset(300, 1, 0);
        ShadowMediaPlayer.addMediaInfo(toDataSource("broken.mp3"), broken);
        // broken.mp3 fails at 400 ms, then a.mp3 prepares until 500 and completes at 1500: still
        // playing at 500, stopped at 1500, with the error logged where a completion would be.
        playAudioSeq("broken.mp3", "a.mp3", 1f);
        idle(500);
        assertEquals("1", isAudioPlaying());
        idle(1000);
        assertEquals("0", isAudioPlaying());
        assertEquals(Arrays.asList("seq prepared, starting: broken.mp3",
                "seq error what=1 extra=0 url=broken.mp3", "seq prepared, starting: a.mp3", "seq completed: a.mp3"), gvm("seq "));

        ShadowMediaPlayer.addException(toDataSource("missing.mp3"), new IOException("no file"));
        // An unopenable first file ends the whole call: exactly one more seq line, for a total of
        // 5, and b.mp3 is never prepared, even after 3000 ms.
        playAudioSeq("missing.mp3", "b.mp3", 1f);
        assertEquals("0", isAudioPlaying());
        idle(3000);
        assertEquals(5, gvm("seq ").size());
    }

    // ---- stopAudio ----

    @Test
    public void stopDuringPlaybackDropsFlagAndPlayerNeverCompletes() {
        playAudio("a.mp3", 1f);
        idle(500);
        // Stopping at 500 ms drops the flag at once, and no completion is logged by 2500 ms, well
        // past a.mp3's 1100 ms end.
        stopAudio();
        assertEquals("0", isAudioPlaying());
        idle(2000);
        assertTrue(gvm("playAudio completed").isEmpty());
    }

    @Test
    public void stopWithoutActivityRunsOnCallingThread() throws Exception {
        playAudio("a.mp3", 1f);
        idle(500);
        GlobalObject.setActivity(null);
        // With no activity, stopAudio has to act on the calling thread; the assertion follows join
        // without idling the main looper, so nothing posted there could have cleared the flag.
        Thread caller = new Thread(GameWebViewHelper::stopAudio);
        caller.start();
        caller.join();
        assertEquals("0", isAudioPlaying());
    }

    // ---- Helpers ----

    private ShiLeBaoBridge bridge() {
        // Scans and settles the looper before fetching the bridge, so tests that use it also have
        // the touch listener installed.
        findAndApplyScaleToWebViews();
        idle(0);
        return (ShiLeBaoBridge) shadowOf(webView).getJavascriptInterface("ShiLeBao");
    }

    private void tap() {
        // Only ACTION_DOWN is sent; the click rule needs nothing more.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward, running every task due within ms; 0 runs
        // only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects GVM-tagged messages starting with prefix, in logged order; Robolectric clears
     * ShadowLog between tests, so counts cover the current test only.
     */
    private static List<String> gvm(String prefix) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GVM")) {
            if (item.msg.startsWith(prefix)) messages.add(item.msg);
        }
        return messages;
    }
}
