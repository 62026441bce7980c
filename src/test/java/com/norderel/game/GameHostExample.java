/*
 * Runs the helper's jobs end to end under Robolectric and prints what they yield. startGame builds
 * an activity with a nested WebView and registers it with GlobalObject. The scan then configures
 * that WebView and registers the ShiLeBao bridge, and the rest drives page actions, a tap and
 * audio calls. Each step that posts work to the main looper is followed by pass, which advances
 * Robolectric's clock so posted tasks, the 150 ms click delay and MediaPlayer preparation and
 * completion actually run. The elapsed field is shared by run and pass and is reset before each
 * audio call.
 */
package com.norderel.game;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cocos.lib.GlobalObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: plays the Cocos engine's part under Robolectric (Android's host here) and drives each
 * job of GameWebViewHelper, printing what the helper computes. It is an example, not a test:
 * mvn -B test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    /**
     * Milliseconds since the latest audio call; pass adds to it and run zeroes it, so each printed
     * t is relative to that call.
     */
    private long elapsed;

    @Test
    public void run() {
        // Sends android.util.Log output, including the helper's GVM lines, to stdout next to the
        // println results.
        ShadowLog.stream = System.out;

        WebView webView = startGame();
        GameWebViewHelper.findAndApplyScaleToWebViews();
        // Zero ms still runs tasks already due on the main looper; the settings below are read
        // only after this.
        pass(0);
        WebSettings s = webView.getSettings();
        System.out.println("settings: wideViewPort=" + s.getUseWideViewPort()
                + " overviewMode=" + s.getLoadWithOverviewMode() + " zoom=" + s.supportZoom()
                + " zoomControls=" + s.getBuiltInZoomControls()
                + " mediaNeedsGesture=" + s.getMediaPlaybackRequiresUserGesture());
        GameWebViewHelper.ShiLeBaoBridge bridge = (GameWebViewHelper.ShiLeBaoBridge)
                shadowOf(webView).getJavascriptInterface("ShiLeBao");
        System.out.println("ShiLeBao registered: " + (bridge != null));

        // The page's part: actions through the bridge, then a tap on the WebView.
        bridge.notify("swipe");
        System.out.println("notify(\"swipe\") -> \"" + GameWebViewHelper.getAndClearLastAction() + "\"");
        // An empty action is ignored, so the read below prints an empty string.
        bridge.notify("");
        System.out.println("notify(\"\") -> \"" + GameWebViewHelper.getAndClearLastAction() + "\"");
        pass(50);
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pass(150);
        // A lone ACTION_DOWN with no ACTION_UP is turned into "click" once 150 ms have passed.
        System.out.println("tap, 150 ms -> \"" + GameWebViewHelper.getAndClearLastAction() + "\"");

        // The game's scripts: voice audio. ShadowMediaPlayer stands in for decoding.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("voice/hello.mp3"),
                new ShadowMediaPlayer.MediaInfo(1000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("voice/bye.mp3"),
                new ShadowMediaPlayer.MediaInfo(2000, 100));
        elapsed = 0;
        GameWebViewHelper.playAudio("voice/hello.mp3", 0.8f);
        // hello.mp3 takes 100 ms to prepare and 1000 ms to play, so this prints playing at t=500
        // and t=1000 and not playing at t=1500.
        for (int i = 0; i < 3; i++) pass(500);
        elapsed = 0;
        GameWebViewHelper.playAudioSeq("voice/hello.mp3", "voice/bye.mp3", 1f);
        // hello ends at 1100 ms and bye prepares until 1200 and ends at 3200, so the flag shows
        // playing through t=3000 with no gap between files, then stopped at t=3500.
        for (int i = 0; i < 7; i++) pass(500);
        elapsed = 0;
        GameWebViewHelper.playAudio("voice/bye.mp3", 1f);
        pass(500);
        // Stops bye.mp3 at 500 ms of its 2100, so both following lines print not playing.
        GameWebViewHelper.stopAudio();
        System.out.println("stopAudio()");
        for (int i = 0; i < 2; i++) pass(500);
    }

    /**
     * The engine's part: an activity whose WebView sits in a layout inside another layout, handed
     * to GlobalObject. Returns that WebView.
     */
    static WebView startGame() {
        // setup() drives the activity through its create-to-resume lifecycle before its views are
        // set.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        FrameLayout inner = new FrameLayout(activity);
        inner.addView(webView);
        LinearLayout outer = new LinearLayout(activity);
        outer.addView(inner);
        activity.setContentView(outer);
        // The helper reaches the WebView only through this activity.
        GlobalObject.setActivity(activity);
        return webView;
    }

    /**
     * Advances the paused main looper by ms, running every task due in that span, and prints the
     * audio flag only for steps of 500 ms or more so short settling steps stay quiet.
     */
    private void pass(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        elapsed += ms;
        if (ms >= 500) {
            System.out.println("  t=" + elapsed + " ms isAudioPlaying=" + GameWebViewHelper.isAudioPlaying());
        }
    }
}
