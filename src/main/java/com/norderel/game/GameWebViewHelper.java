/*
 * Finds the WebViews in the game activity's window and sets them to a wide viewport with no zoom
 * and with autoplay allowed. It also gives them a JavaScript bridge and a touch listener, which
 * together record the latest page action until it is read. Separately, it plays one audio file, or
 * two in sequence, through a single shared MediaPlayer. The activity comes from a reflective call
 * on GlobalObject, and player setup and teardown are posted to its UI thread. State is held in
 * static fields: sMediaPlayer and sAudioPlaying for audio, and sLastAction for one pending action,
 * which getAndClearLastAction hands out once and then empties.
 */
package com.norderel.game;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cocos.lib.GlobalObject;

import java.util.concurrent.atomic.AtomicReference;

public final class GameWebViewHelper {

    /**
     * The single current player; stopAudioInternal releases it before a new one is made, and
     * listeners clear it only if it still points at their own player, so a late callback from an
     * old player cannot null a newer one.
     */
    private static MediaPlayer sMediaPlayer;
    /**
     * Read by isAudioPlaying from any thread; it is set true before prepareAsync, so it already
     * reads as playing while the file is still preparing.
     */
    private static volatile boolean sAudioPlaying;

    /**
     * At most one pending action: page notifications overwrite it, touch clicks only fill it when
     * it is empty, and getAndClearLastAction empties it.
     */
    private static final AtomicReference<String> sLastAction = new AtomicReference<>();
    /**
     * Wall-clock time of the latest non-click notify, compared against each touch-down time by the
     * delayed check in the touch listener.
     */
    private static volatile long sLastNonClickNotifyTime;

    // ---- WebView scale / media ----

    public static void applyScaleBehavior(WebView webView) {
        // Wide viewport with overview mode fits the page to the view width, zoom is off, and
        // autoplay is allowed so audio started by page script needs no user gesture; any exception
        // is swallowed so one bad WebView does not stop the scan.
        if (webView == null) return;
        try {
            WebSettings settings = webView.getSettings();
            if (settings == null) return;
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(false);
            settings.setBuiltInZoomControls(false);
            settings.setMediaPlaybackRequiresUserGesture(false);
        } catch (Throwable ignored) {}
    }

    /**
     * Depth-first walk of the view tree; because WebView is itself a ViewGroup and is tested
     * first, the children of a WebView are never searched.
     */
    private static void findAndApply(ViewGroup parent) {
        if (parent == null) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof WebView) {
                WebView wv = (WebView) child;
                applyScaleBehavior(wv);
                // Unlike the touch listener, the bridge has no tag guard and is added again on
                // every scan.
                injectScriptBridge(wv);
                injectTouchListener(wv);
            } else if (child instanceof ViewGroup) {
                findAndApply((ViewGroup) child);
            }
        }
    }

    /**
     * Callable from any thread; the tree walk is posted to the UI thread and nothing happens if no
     * activity is available.
     */
    public static void findAndApplyScaleToWebViews() {
        try {
            Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The window is checked for null, and only a ViewGroup root is walked.
                        View root = activity.getWindow() != null
                                ? activity.getWindow().getDecorView() : null;
                        if (root instanceof ViewGroup) {
                            findAndApply((ViewGroup) root);
                        }
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    // ---- JavaScript bridge ----

    public static void injectScriptBridge(WebView webView) {
        if (webView == null) return;
        try {
            // Exposes the bridge's notify method to page script under the name ShiLeBao; the
            // bridge keeps no reference to the WebView and only writes static state.
            webView.addJavascriptInterface(new ShiLeBaoBridge(), "ShiLeBao");
        } catch (Throwable ignored) {}
    }

    // A touch-down with no non-click notification within 150 ms is recorded as a "click"
    private static void injectTouchListener(WebView webView) {
        // The tag marks the view so repeated scans attach only one listener.
        if (webView.getTag(R.id.shibao_touch_tag) != null) return;
        webView.setTag(R.id.shibao_touch_tag, "touched");
        webView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Example: a down at t=1000 schedules a check at about 1150; if the page
                    // called notify("swipe") at 1040, the stored time 1040 is not below 1000 and
                    // no click is recorded; otherwise "click" is stored, but only when no action
                    // is already pending.
                    final long downTime = System.currentTimeMillis();
                    webView.postDelayed(new Runnable() {
                        public void run() {
                            if (sLastNonClickNotifyTime < downTime) {
                                sLastAction.compareAndSet(null, "click");
                            }
                        }
                    }, 150);
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // taps as usual.
                return false;
            }
        });
    }

    public static class ShiLeBaoBridge {
        /**
         * JavascriptInterface methods run on a WebView background thread rather than the UI
         * thread, which is why the shared fields are atomic or volatile.
         */
        @JavascriptInterface
        public void notify(String action) {
            // Null and empty actions are ignored; any other action, "click" included, replaces the
            // pending one.
            if (action == null || action.isEmpty()) return;
            sLastAction.set(action);
            if (!"click".equals(action)) {
                sLastNonClickNotifyTime = System.currentTimeMillis();
            }
        }
    }

    public static String getAndClearLastAction() {
        // Reading and clearing happen in one atomic step, so an action is returned once; an empty
        // string means nothing is pending.
        String action = sLastAction.getAndSet(null);
        return action != null ? action : "";
    }

    // ---- Audio playback ----

    public static void playAudio(String filePath, float volume) {
        Log.w("GVM", "playAudio url=" + filePath + " vol=" + volume);

        Activity activity = getActivity();
        if (activity == null || filePath == null || filePath.isEmpty()) {
            Log.w("GVM", "playAudio skip: activity=" + (activity != null) + " url=" + filePath);
            return;
        }

        // Stopping, creating and publishing the player all happen on the UI thread, so calls from
        // other threads do not interleave on sMediaPlayer.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                MediaPlayer mp = null;
                try {
                    // Releases any player still running so that only one plays at a time.
                    stopAudioInternal();
                    mp = new MediaPlayer();
                    // Tagged as speech content with media usage.
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build());
                    mp.setDataSource(filePath);
                    mp.setVolume(volume, volume);
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer player) {
                            Log.w("GVM", "playAudio prepared, starting");
                            player.start();
                        }
                    });
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer player) {
                            Log.w("GVM", "playAudio completed");
                            sAudioPlaying = false;
                            player.release();
                            if (sMediaPlayer == player) sMediaPlayer = null;
                        }
                    });
                    mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        public boolean onError(MediaPlayer player, int what, int extra) {
                            Log.e("GVM", "playAudio error what=" + what + " extra=" + extra);
                            sAudioPlaying = false;
                            player.release();
                            if (sMediaPlayer == player) sMediaPlayer = null;
                            return true;
                        }
                    });
                    // Published before preparation so a stopAudio during preparation can release
                    // it; playback itself starts in onPrepared.
                    sMediaPlayer = mp;
                    sAudioPlaying = true;
                    mp.prepareAsync();
                } catch (Throwable t) {
                    Log.e("GVM", "playAudio exception", t);
                    sAudioPlaying = false;
                    if (mp != null) mp.release();
                }
            }
        });
    }

    /**
     * Unlike playAudio, null or empty paths are passed on, and playSeqInternal decides what to
     * play.
     */
    public static void playAudioSeq(final String file1, final String file2,
                                     final float volume) {
        Log.w("GVM", "playAudioSeq url1=" + file1 + " url2=" + file2 + " vol=" + volume);
        final Activity activity = getActivity();
        Log.w("GVM", "playAudioSeq activity=" + (activity != null ? activity.getClass().getName() : "NULL"));
        if (activity == null) return;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    stopAudioInternal();
                    playSeqInternal(activity, file1, file2, volume);
                } catch (Throwable ignored) {
                    sAudioPlaying = false;
                }
            }
        });
    }

    /**
     * Example: ("a","b") plays a then b; ("","b") plays only b; (null,null) returns at once and
     * leaves sAudioPlaying as stopAudioInternal set it, false.
     */
    private static void playSeqInternal(final Activity activity,
                                         String file1, String file2, final float volume) {
        Log.w("GVM", "playSeqInternal url1=" + file1 + " url2=" + file2);
        if (file1 == null || file1.isEmpty()) file1 = null;
        if (file2 == null || file2.isEmpty()) file2 = null;

        final String currentFile;
        final String nextFile;

        if (file1 != null) {
            currentFile = file1;
            nextFile = file2; // queue file2 after file1, may be null
        } else if (file2 != null) {
            currentFile = file2;
            nextFile = null;
        } else {
            return; // both null
        }

        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mp.setDataSource(currentFile);
            mp.setVolume(volume, volume);
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    Log.w("GVM", "seq prepared, starting: " + currentFile);
                    player.start();
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // The queued file is started through a new call with a null second file, so the
                // chain stops after it; sAudioPlaying stays true across the gap between the two
                // files.
                public void onCompletion(MediaPlayer player) {
                    Log.w("GVM", "seq completed: " + currentFile);
                    player.release();
                    if (sMediaPlayer == player) sMediaPlayer = null;
                    if (nextFile != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                playSeqInternal(activity, nextFile, null, volume);
                            }
                        });
                    } else {
                        sAudioPlaying = false;
                    }
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                // An error on the first file skips ahead to the queued file instead of ending
                // playback; returning true marks the error as handled, so the completion listener
                // is not also invoked.
                public boolean onError(MediaPlayer player, int what, int extra) {
                    Log.e("GVM", "seq error what=" + what + " extra=" + extra + " url=" + currentFile);
                    player.release();
                    if (sMediaPlayer == player) sMediaPlayer = null;
                    if (nextFile != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                playSeqInternal(activity, nextFile, null, volume);
                            }
                        });
                        return true;
                    }
                    sAudioPlaying = false;
                    return true;
                }
            });
            sMediaPlayer = mp;
            sAudioPlaying = true;
            mp.prepareAsync();
        } catch (Throwable t) {
            Log.e("GVM", "seq exception url=" + currentFile, t);
            if (mp != null) mp.release();
            sAudioPlaying = false;
        }
    }

    public static void stopAudio() {
        Activity activity = getActivity();
        // With no activity, the stop runs directly on the caller's thread.
        if (activity == null) {
            stopAudioInternal();
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                stopAudioInternal();
            }
        });
    }

    private static void stopAudioInternal() {
        sAudioPlaying = false;
        if (sMediaPlayer != null) {
            // Stop and release are wrapped separately, so a failing stop still lets release run
            // and the field still gets cleared.
            try { sMediaPlayer.stop(); } catch (Throwable ignored) {}
            try { sMediaPlayer.release(); } catch (Throwable ignored) {}
            sMediaPlayer = null;
        }
    }

    public static String isAudioPlaying() {
        // Returned as the string "1" or "0" rather than a boolean.
        return sAudioPlaying ? "1" : "0";
    }

    // ---- Helpers ----

    private static Activity getActivity() {
        Activity game = null;
        try {
            // Reflective lookup of a static getActivity on GlobalObject; a missing method, a
            // thrown exception or a non-Activity result all give null, and failures are logged.
            Object result = GlobalObject.class.getMethod("getActivity").invoke(null);
            if (result instanceof Activity) game = (Activity) result;
        } catch (Throwable t) {
            Log.w("GVM", "getActivity failed", t);
        }
        return game;
    }
}
