/*
 * Runs the e-book reading screen. It loads a BookInfo for the content id in the launching intent,
 * turns the book's spine into a chapter list and hands both to an EpubWebView, which renders the
 * book and calls back on every page flip, weight calculation and selection change. Page-flip
 * callbacks update the seek bar, the percentage label and the bookmark indicator, send a
 * broadcast, and feed a back-button history: a position counts as steady only once it has stayed
 * put for three seconds. Gestures from the public GestureDetector become page turns (animated by
 * WebViewPageSlider), overlay toggles or text selection, and application balance messages show or
 * hide a top-up popup. Brightness is swapped between the system and reader values around
 * onPause/onResume, and the reading position is saved to the database on a background thread.
 */
package com.syvozo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.syvozo.R;
import com.syvozo.android.epub.BookBookmarks;
import com.syvozo.android.epub.BookInfo;
import com.syvozo.android.epub.BookStructure;
import com.syvozo.android.event.EventType;
import com.syvozo.android.event.TBXEvent;
import com.syvozo.android.model.LocalStorageManager;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Logger;
import com.syvozo.android.utils.PreferencesManager;
import com.syvozo.android.views.EpubWebView;
import com.syvozo.android.views.EpubWebViewFlipper;
import com.syvozo.android.views.TouchLayerViewGroup;
import com.syvozo.android.views.curl.CurlView;
import com.syvozo.android.views.popup.BookTopupPopup;
import com.syvozo.android.views.popup.BooklookPopup;
import com.syvozo.android.views.popup.ListPopup;
import com.syvozo.android.views.popup.SharePopup;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewerActivity extends Activity implements TbxApplication.TbxCallback {

    /**
     * Intent extra key for the book's content id, read as a long; a missing extra reads as 0.
     */
    public static final String CONTENT_ID = "id";

    private static final String TAG = "->ViewerActivity";

    /**
     * Normally false (USE_CURL_EFFECT controls what will be used)
     */
    private static final boolean USE_CURL_EFFECT = false;

    /**
     * SharedPreferences key under which the font scale is written after any non-theme action in
     * the look popup.
     */
    private static final String KEY_FONT_SCALE = "font_scale";

    /**
     * the range of screen (in percentage) which is 0..10% and 90...100%
     */
    private static final float NEXT_PREV_TAP_PERCENTAGE = 0.1f;

    /**
     * Seek bar scale: progress 0..10000 stands for 0..1 of the book, so pctInBookAtTop 0.4237
     * becomes progress 4237 and progress 2500 opens location 0.25.
     */
    private static final double SEEK_BAR_MAX_VALUE = 10000.0;

    /**
     * Delay before the overlay fades out after a middle tap or after the seek bar is released.
     */
    private static final long FADE_OUT_OSD_MILLISECS = 3000;

    /**
     * Pixels of horizontal travel per fling step; integer division means a fling under 80 px in x
     * turns no page.
     */
    private static final int DECISION_FLING_HORIZONTAL = 80;

    /**
     * Created in initListeners around mGestureListener; it only reacts to the MotionEvents that
     * callers pass to it.
     */
    public GestureDetector mGestureDetector;

    /**
     * Holds the saved system and reader brightness values, with -1 meaning nothing stored.
     */
    private PreferencesManager preferencesManager = TbxApplication.getPreferences();

    private TouchLayerViewGroup touchLayer;

    private CurlView curlView;

    /**
     * Every page move, selection, position lookup and book load goes through this view.
     */
    private EpubWebView webView; // main

    private EpubWebView.OnWeightsListener onWeightsListener = null;

    private Handler fadeOutHandler;

    private Animation fadeOut;

    private Animation fadeIn;

    private FrameLayout readerFrame;

    /**
     * Target of the back button: copied from lastSteadyPosition on a page flip that is not a back
     * jump, and cleared once used.
     */
    private EpubWebView.Locus prevPosition = null;

    private ViewerActivity.WebViewPageSlider switcher;

    /**
     * Set by onBackClicked so the flip caused by the jump becomes the steady position instead of
     * creating a new back target.
     */
    private boolean backClicked = false;

    /**
     * Most recent position reported by a flip; each delayed SavePrevPositionDelayed compares its
     * own position against it.
     */
    private EpubWebView.Locus latestPosition = null;

    /**
     * Last position that stayed unchanged for KEEP_PREV_POSITION_TIMEOUT, or the position reached
     * right after opening or after a back jump.
     */
    private EpubWebView.Locus lastSteadyPosition = null;

    private BookInfo book;

    private Drawable bookmarkDrawable;

    private Rect bookmarkDrawableRect;

    private EpubWebViewFlipper webViewFlipper; // optional

    /**
     * Balance popup; while it is visible, the back key is swallowed and handleMessage ignores
     * every message.
     */
    private BookTopupPopup topup;

    private BroadcastReceiver broadcastReceiver;

    private ImageButton bookmarkButton;

    private ImageView bookmarkImageView;

    private SeekBar seekBar;

    private FrameLayout osdLayer;

    private ViewGroup actionBar;

    private ViewGroup selectionBar;

    private TextView tvCurrentPagePct;

    /**
     * One ChapterInfo per spine item, in spine order; built once in onCreate and reused by every
     * loadBookToReader call.
     */
    private ArrayList<EpubWebView.ChapterInfo> urls;

    // ////////////////////////////////////////

    private static final int BOOKMARK_RIGHT_PADDING = 30;

    /**
     * Time a position must stay unchanged after a flip before SavePrevPositionDelayed promotes it
     * to lastSteadyPosition.
     */
    private static final long KEEP_PREV_POSITION_TIMEOUT = 3000;

    /**
     * Looked up only when weight calculation starts (null weights); the five-minute watchdog also
     * checks it.
     */
    private ProgressBar firstTimeProgressBar;

    private View firstTimePanel;

    /**
     * Display width in pixels, refreshed by updateScreenInfo and used for the tap zones in
     * onSingleTapConfirmed.
     */
    private int screenWidth;

    /**
     * Paints page decorations onto a flipper bitmap: the book percentage along the bottom edge
     * and, when the page's chapter range holds a bookmark, the bookmark drawable at the top right.
     */
    private EpubWebViewFlipper.BitmapDecorationListener decorator = new EpubWebViewFlipper.BitmapDecorationListener() {
        @Override
        public void onDimensionsKnown(boolean singlePage, int desiredWidth, int desiredHeight) {
        }

        @Override
        public void onDecorate(EpubWebView.PageFlipInfo pfi, boolean singlePage, Bitmap bmp) {
            Canvas canvas = new Canvas(bmp);
            canvas.save();
            canvas.restore();
            canvas.save();

            tvCurrentPagePct.setText(String.format("%.1f%%", pfi.pctInBookAtBottom * 100.0));
            // Moves the origin so the label draws flush with the bottom: for a 1200 px bitmap and
            // a 40 px label, it draws at y = 1160.
            canvas.translate(0, bmp.getHeight() - tvCurrentPagePct.getHeight());
            tvCurrentPagePct.draw(canvas);

            // Undoing the translation here lets drawBookmark's own translation start from the
            // bitmap origin.
            canvas.restore();
            if (book.bookmarks.isMarked(pfi.chapterIndex, pfi.pctInChapterAtTop,
                    pfi.pctInChapterAtBottom))
                drawBookmark(canvas, true);
        }
    };

    /**
     * The first flip after opening is taken as the steady position rather than as a jump that
     * deserves a back target.
     */
    boolean bookJustOpened = true;

    /**
     * Whether the current page range holds a bookmark; drives both the on-page indicator and the
     * bookmark button image.
     */
    boolean isMarked = false;

    /**
     * Central per-page callback from the main web view; every page change, whether from a turn, a
     * seek, the TOC, a bookmark or a back jump, passes through here.
     */
    private EpubWebView.OnPageFlipListener onPageFlipListener = new EpubWebView.OnPageFlipListener() {
        @Override
        public void onPageFlip(EpubWebView webView, EpubWebView.PageFlipInfo pfi) {

            // Example: pctInBookAtTop 0.5 sets progress 5000 of 10000.
            seekBar.setProgress((int) (pfi.pctInBookAtTop * SEEK_BAR_MAX_VALUE));

            // A NaN chapter percentage is only reported and logged; the rest of the callback still
            // runs with it.
            if (Double.isNaN(pfi.pctInChapterAtTop)) {
                Stats.reportEvent("Reader", "Flip", "Flip Failed-NaN", 1);
                Logger.e(TAG, "NaN on pageflip !!!");
            }

            updatePagePct(pfi.pctInBookAtTop);
            isMarked = book.bookmarks.isMarked(pfi.chapterIndex, pfi.pctInChapterAtTop,
                    pfi.pctInChapterAtBottom);
            bookmarkImageView.setVisibility(isMarked ? View.VISIBLE : View.GONE);

            // send broadcast event
            Intent intent = new Intent("com.syvozo.android.viewer.EVENT");
            intent.putExtra("contentUID", book.contentId.toString());
            intent.putExtra("eventType", "pageView");
            intent.putExtra("startPoint", pfi.pctInBookAtTop);
            intent.putExtra("endPoint", pfi.pctInBookAtBottom);
            getApplicationContext().sendBroadcast(intent);

            // Save current position
            EpubWebView.Locus positionAfterMovetoEvent = new EpubWebView.Locus(pfi.chapterIndex,
                    pfi.pctInChapterAtTop);

            // Recorded before the branch so any pending SavePrevPositionDelayed compares against
            // this newest flip.
            setLatestPosition(positionAfterMovetoEvent);
            // After opening or a back jump, the new spot becomes steady at once and no back target
            // is offered; any other flip remembers the old steady spot as the back target.
            if (backClicked || bookJustOpened) {
                lastSteadyPosition = positionAfterMovetoEvent;
                backClicked = false;
                bookJustOpened = false;
            }
            else {
                savePrevPosition(pfi.prevPosition, positionAfterMovetoEvent);
            }
        }

    };

    /**
     * Starts true because updateOSD only acts on a change, so the updateOSD(false, ...) call in
     * onCreate really hides the overlay.
     */
    private boolean isOsdOn = true;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ebook);
        Stats.reportView("Android: Epub Reader");

        // Returning before any view lookup leaves webView and broadcastReceiver null, and
        // onDestroy checks both.
        if (!SplashActivity.isModelInitialized()) {
            Logger.e(TAG, "Can't start activity (model not-loaded), starting SplashScreen");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // Registers for TbxCallback messages delivered to handleMessage; undone in onDestroy.
        TbxApplication.subscribe(this);

        isOffline = getResources().getBoolean(R.bool.is_offline);
        // Final so the listeners below can capture it; 0 when the intent carries no id.
        final Long contentId = getIntent().getLongExtra(CONTENT_ID, 0);
        // The web view reports weight calculation twice: with null weights when it starts and with
        // the weights string when it finishes.
        onWeightsListener = new EpubWebView.OnWeightsListener() {
            @Override
            public void onError(EpubWebView webView, Throwable error, boolean gotContentForThisChapter) {
                Stats.reportEvent("Reader", "Failed to open book (timeout)", UserAgent.user.email, 1);

                webView.stopLoading();

                Logger.i(TAG, ">> START WEIGHTS CALCULATION ERRROR"); 

                if (gotContentForThisChapter) {
                    handleFailedOpenBook(contentId, error);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            exitViewer("Cannot open book. Try again Later");
                        }
                    });
                }
            }

            @Override
            public void onWeights(final EpubWebView webView, String weights) {
                // Null weights mean the calculation has just started: show the first-time panel
                // and arm a watchdog.
                if (weights == null) {
                    Logger.i(TAG, ">> START WEIGHTS CALCULATION");
                    firstTimeProgressBar = (ProgressBar) findViewById(R.id.firstTimeProgressBar);
                    firstTimeProgressBar.setVisibility(View.VISIBLE);
                    final TextView firstTimeTextView = (TextView) findViewById(R.id.firstTimeText);
                    firstTimeTextView.setTypeface(FontsOverride.appTypeface);
                    firstTimePanel = findViewById(R.id.firstTimePanel);
                    firstTimePanel.setVisibility(View.VISIBLE);

                    // One-shot watchdog: if the progress bar is still showing after the delay, no
                    // weights arrived, so it reports and exits, posting to the web view so the
                    // exit runs on the UI thread.
                    ScheduledExecutorService check = Executors.newSingleThreadScheduledExecutor();
                    check.schedule(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (firstTimeProgressBar != null && firstTimeProgressBar.isShown()) {
                                    EpubWebView webView = (EpubWebView) findViewById(R.id.webView);
                                    webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Stats.reportEvent("Reader", "Failed to open book (timeout)", UserAgent.user.email, 1);
                                            exitViewer("Cannot open book. Try again Later");
                                        }
                                    });
                                }
                            } catch (Throwable t) {
                                Logger.e("->", "Failed to open book", t);
                            }
                        }
                    }, 300, TimeUnit.SECONDS); // five minutes timeout
                    check.shutdown(); // its thread ends after the check
                } else {
                    Logger.i(TAG, "<< FINISHED WEIGHTS CALCULATION");
                    firstTimePanel.setVisibility(View.INVISIBLE);
                    firstTimeProgressBar.setVisibility(View.INVISIBLE);
                    book.setWeights(weights);
                    Logger.i(TAG, "Weights successfully saved in database");
                }
            }
        };

        webView = (EpubWebView) findViewById(R.id.webView); // main
        webView.setOnWeightsListener(onWeightsListener);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // main

        // The day colour is the default background and matches the ThemeDay action in the look
        // popup.
        int backColor = getResources().getColor(R.color.day_back_color);
        webView.setBackgroundColor(backColor);
        webView.setOnPageFlipListener(onPageFlipListener); // main

        webView.setOnTextSelectionListener(onTextSelectionListener); // main

        // readerFrame must be set before initViews, because updateScreenInfo sets its background.
        readerFrame = (FrameLayout) findViewById(R.id.readerFrame);
        createReceiver();

        // initViews needs webView already found, since WebViewPageSlider wraps it.
        initViews();
        initListeners();

        Logger.i(TAG, ">> Starting to load book information (contentId = " + contentId + ")");
        try {
            // Any Throwable from here to the load goes to handleFailedOpenBook and stops the rest
            // of setup.
            book = new BookInfo(contentId);
            Log.e("TGY1", "****** " + book.metaData.isCorrupted);
            // A corrupted book takes the failure path on a separate thread; the early return
            // leaves bookmarkButton and fadeOutHandler unset, and the failure path posts
            // exitViewer to the web view.
            if (book.metaData.isCorrupted) {
                Log.e("TGY2", "****** " + book.metaData.isCorrupted);
                new Thread() {
                    @Override
                    public void run() {
                        handleFailedOpenBook(contentId, null);
                    }
                }.start();

                return;
            }

            Logger.i(TAG, "Title: " + book.metaData.title);
            Logger.i(TAG, "Path:  " + book.metaData.getBookFilePath());

            // Converts each spine entry's href into a ChapterInfo, keeping the reading order.
            List<BookStructure.ManifestItem> spine = book.structure.getSpine();
            urls = new ArrayList<EpubWebView.ChapterInfo>(spine.size());
            for (BookStructure.ManifestItem spineItem : spine) {
                urls.add(new EpubWebView.ChapterInfo(spineItem.href));
            }
            Logger.i(TAG, "Spine contains " + spine.size() + " chapters");

            // The book's stored scale seeds the look popup's size limits before the first load.
            booklookFontScale = (float) book.getFontScale();
            loadBookToReader();
            Stats.reportEvent("Reader", "Open book", UserAgent.user.email, 1);
        } catch (Throwable t) {
            Log.e("TGY1", " Throwable**** " + t);
            handleFailedOpenBook(contentId, t);
            return;
        }

        Logger.i(TAG, "<< Book '" + book.metaData.title + "' was opened successfully");

        // Must be assigned before updateOSD, which calls setBookmarkButtonResource.
        bookmarkButton = (ImageButton) findViewById(R.id.button_bookmark);
        setOSDMode(true);

        // This local shadows the field: it is restored from the saved state and defaults to false,
        // so a fresh open hides the overlay without animation.
        boolean isOsdOn = savedInstanceState != null ? savedInstanceState
                .getBoolean("isOsdOn") : false;
        updateOSD(isOsdOn, false);

        // Created on the UI thread, so the fade-out runnable it posts runs there.
        fadeOutHandler = new Handler();
    }

    /**
     * Reached from the UI thread and from background threads, so the exit is posted to the web
     * view. It deletes the book's stored settings and, when metadata exists, marks the book
     * corrupted and reloads the shelves.
     */
    private void handleFailedOpenBook(final Long contentId, Throwable t) {
        if (t != null)
            Logger.e(TAG, "Couldn't open book " + contentId, t);
        else
            Logger.e(TAG, "Couldn't open book (zip corrupted)");
        // With no Throwable (the corrupted-zip case) the event label ends with an empty message.
        Stats.reportEvent("Reader", "Failed to Open book " + (t != null ? t.getMessage() : ""), UserAgent.user.email, 1);
        LocalStorageManager.deleteBookSettings(contentId);
        if (book != null && book.metaData != null) {
            book.metaData.isCorrupted = true;
            Model.API.loadShelvesFromDatabase();
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                exitViewer("Something went wrong while opening the book, please try again later");
            }
        });
    }

    /**
     * Saves the book and announces CLOSE_BOOK every time the screen leaves the foreground, then
     * puts back the system brightness.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (book != null) {
            book.saveToDatabase();
            Model.API.handleEvent(new TBXEvent(EventType.CLOSE_BOOK, book.contentId));
        }

        restoreSystemBrightnessSettings();
    }

    /**
     * Order matters: the current system brightness is saved before the reader value is applied;
     * reversed, the reader value would be saved as the system one and restored in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();

        getAndStoreSystemBrightnessSettings();
        restoreReaderBrightness();

        final Long contentId = getIntent().getLongExtra(CONTENT_ID, 0);
        Model.API.bookOpened(contentId);

        updateScreenInfo();

        // Reloads only when the web view has already reported a page, so the load onCreate started
        // is not repeated before any flip has arrived.
        EpubWebView.PageFlipInfo pfi = webView.getLatestPageFlipInfo(); // main
        if (pfi != null) {
            loadBookToReader();
        }
    }

    /**
     * Captures the current system brightness as the reader value that restoreReaderBrightness
     * later applies; a missing setting is only logged.
     */
    private void getAndStoreReaderBrightnessSettings() {
        try {
            int curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
            preferencesManager.saveClientSettingsReaderBrightnessValue(curBrightnessValue);

        } catch (Settings.SettingNotFoundException snfe) {
            Logger.e(TAG, "getAndStoreSystemBrightnessSettings() error");
        }
    }

    /**
     * A stored -1 means no reader brightness is set, and system settings are left alone. Otherwise
     * manual mode is forced first, because a brightness value has no effect while automatic mode
     * is on.
     */
    public void restoreReaderBrightness() {
        int readerBrightness = preferencesManager.getClientSettingsReaderBrightnessValue();
        if (readerBrightness != -1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS, readerBrightness);
        }
    }

    /**
     * Writes back the brightness value and mode captured by getAndStoreSystemBrightnessSettings;
     * each value that is -1 is skipped and logged on its own.
     */
    private void restoreSystemBrightnessSettings() {
        int systemBrightnessValueBeforeAppLaunch = preferencesManager
                .getSystemSettingsBrightnessValue();
        int systemBrightnessModeBeforeAppLaunch = preferencesManager.getSystemSettingsBrightnessMode();

        if (systemBrightnessValueBeforeAppLaunch != -1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS,
                    systemBrightnessValueBeforeAppLaunch);
        }
        else {
            Logger.e(TAG,
                    "Error in restoreSystemBrightnessSettings restoring systemBrightnessValueBeforeAppLaunch");
        }

        if (systemBrightnessModeBeforeAppLaunch != -1) {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,
                    systemBrightnessModeBeforeAppLaunch);
        }
        else {
            Logger.e(TAG,
                    "Error in restoreSystemBrightnessSettings restoring systemBrightnessModeBeforeAppLaunch");
        }

    }

    /**
     * Runs on every onResume; if either read throws, neither value is saved, because the exception
     * skips both saves.
     */
    private void getAndStoreSystemBrightnessSettings() {
        try {
            int curBrightnessValue = android.provider.Settings.System.getInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
            int brightnessMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE);

            preferencesManager.saveSystemSettingsBrightnessValue(curBrightnessValue);
            preferencesManager.saveSystemSettingsBrightnessMode(brightnessMode);
        } catch (Settings.SettingNotFoundException snfe) {
            Logger.e(TAG, "getAndStoreSystemBrightnessSettings() error");
        }
    }

    /**
     * onCreate reads back only isOsdOn; the position keys are written only once the web view has
     * reported a page.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isOsdOn", isOsdOn);
        EpubWebView.PageFlipInfo pfi = webView.getLatestPageFlipInfo(); // main

        if (pfi != null) {
            int readPosChapter = pfi.chapterIndex;
            double readPosPercentage = pfi.pctInChapterAtTop;

            outState.putLong("contentId", book.contentId);
            outState.putInt("bookReadPosChapter", readPosChapter);
            outState.putDouble("bookReadPosPercentage", readPosPercentage);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Tears down in reverse of setup: unsubscribe, unregister the receiver, destroy the web view,
     * then close a visible balance popup.
     */
    @Override
    protected void onDestroy() {
        Logger.i(TAG, "[CALLBACK] void onDestroy()");

        TbxApplication.unSubscribe(this);

        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);

        if (webView != null) {
            // The web view is detached from its parent before destroy(), so the hierarchy no
            // longer holds a destroyed view.
            ViewGroup vg = (ViewGroup) webView.getParent();
            if (vg != null)
                vg.removeView(webView);

            webView.destroy();
        }

        if (topup != null && topup.isVisible()) {
            topup.dismiss();
        }

        super.onDestroy();
    }

    private boolean isOffline;

    /**
     * Registers for billing-event broadcasts with a receiver whose onReceive does nothing; the
     * registration is undone in onDestroy.
     */
    private void createReceiver() {
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            }

        };
        IntentFilter intentFilter = new IntentFilter("com.syvozo.android.model.BILLING_EVENT");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Runs instead of a restart only for configuration changes the activity declares it handles;
     * it refreshes the width and reloads so pages are laid out for the new size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenInfo();

        EpubWebView.PageFlipInfo pfi = webView.getLatestPageFlipInfo(); // main
        if (pfi != null) {
            loadBookToReader();
        }
    }

    /**
     * Sets the frame background and refreshes screenWidth, which the tap zones depend on.
     */
    private void updateScreenInfo() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
        readerFrame.setBackgroundResource(R.drawable.white_back);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        screenWidth = wm.getDefaultDisplay().getWidth();
    }

    /**
     * Runs in onCreate before the book is loaded; needs readerFrame and webView already set.
     */
    private void initViews() {
        Logger.i(TAG, "[METHOD] void initViews()");

        updateScreenInfo();

        bookmarkImageView = (ImageView) findViewById(R.id.bookmark);

        osdLayer = (FrameLayout) findViewById(R.id.osdLayer);

        actionBar = (ViewGroup) findViewById(R.id.actionBar);
        selectionBar = (ViewGroup) findViewById(R.id.selectionBar);

        tvCurrentPagePct = (TextView) findViewById(R.id.tvCurrentPagePct);
        tvCurrentPagePct.setTypeface(FontsOverride.appTypeface);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setMax((int) SEEK_BAR_MAX_VALUE);

        initializeMenuBar();
        initBackButton();

        // Child views of the animator overlay the web view during a slide.
        switcher = new WebViewPageSlider(this, webView, (ViewAnimator) findViewById(R.id.webViewAnimator));
    }

    /**
     * Fading is paused while the seek bar is dragged; the book moves only on release, and the
     * label follows the thumb during the drag.
     */
    private void initListeners() {
        mGestureDetector = new GestureDetector(this, mGestureListener);
        touchLayer = (TouchLayerViewGroup) findViewById(R.id.touchLayer);
        touchLayer.setFatherActivity(this);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                fadeOutOsdDelayed(FADE_OUT_OSD_MILLISECS);
                // Progress 2500 opens location 0.25 of the book.
                webView.openLocation(seekBar.getProgress() / SEEK_BAR_MAX_VALUE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                flushFadeOutOsd();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Logger.d(TAG, "onProgressChanged Called");
                if (fromUser) { // moved by user - update page percentage
                    updatePagePct(progress / SEEK_BAR_MAX_VALUE);
                }
            }

        });
    }

    /**
     * The old steady position becomes the back target at once. A delayed check then decides
     * whether the new position is steady. Example: flip to A at 0 s and to B at 1 s; A's check at
     * 3 s sees B and skips, and B's check at 4 s promotes B.
     */
    private void savePrevPosition(EpubWebView.Locus positionOnMovetoEvent,
            EpubWebView.Locus positionAfterMovetoEvent) {

        prevPosition = lastSteadyPosition;
        findViewById(R.id.back).setVisibility(View.VISIBLE);

        SavePrevPositionDelayed savePrevPositionDelayed = new SavePrevPositionDelayed(
                positionOnMovetoEvent, positionAfterMovetoEvent);

        // Each flip posts its own runnable on a new Handler bound to the calling thread's looper;
        // none are cancelled.
        new Handler().postDelayed(savePrevPositionDelayed, KEEP_PREV_POSITION_TIMEOUT);
    }

    /**
     * Delayed check run KEEP_PREV_POSITION_TIMEOUT after a flip; it promotes the flip's position
     * to lastSteadyPosition only if no later flip has moved the reader.
     */
    public class SavePrevPositionDelayed implements Runnable {

        private EpubWebView.Locus mPositionOnMovetoEvent;

        private EpubWebView.Locus mPositionAfterMovetoEvent;

        public SavePrevPositionDelayed(EpubWebView.Locus positionOnMovetoEvent,
                EpubWebView.Locus positionAfterMovetoEvent) {
            mPositionOnMovetoEvent = positionOnMovetoEvent;
            mPositionAfterMovetoEvent = positionAfterMovetoEvent;
        }

        @Override
        public void run() {
            // Null only before any flip has been recorded, in which case nothing changes.
            EpubWebView.Locus latestPos = getLatestPosition();

            if (latestPos != null) {

                boolean equalPositions = mPositionAfterMovetoEvent.equalPosition(latestPos);

                if (equalPositions) {
                    Logger.d(TAG, String.format("lastSteadyPosition: Chapter=%s pctInChapterAtTop=%s",
                            mPositionAfterMovetoEvent.chapterIndex,
                            mPositionAfterMovetoEvent.pctInChapterAtTop));

                    lastSteadyPosition = mPositionAfterMovetoEvent;
                    // A confirmed steady position is also persisted as the book's reading
                    // position.
                    updateReadingPositionAndSaveBookSettingsOnNewThread();
                } else {
                    Logger.d(TAG, "savePrevPositionDelayed(): Skipping due to quick position move");
                }
            }
        }

    }

    /**
     * Simple helper class for animating the changing of pages in a WebView. This encapsulated the logic for swapping
     * the views in and out of a ViewAnimator and making positioning identical to allow the animated slide.
     */
    static class WebViewPageSlider implements Animation.AnimationListener {

        /**
         * Duration of each translate animation in milliseconds.
         */
        private final static int ANIMATION_TIME = 350;

        /**
         * True from the start of a slide until the in-animation ends; prevPage and nextPage refuse
         * to turn while it is set.
         */
        private AtomicBoolean busy = new AtomicBoolean(false);

        /**
         * Child 0 of the animator, showing a snapshot of the page being left.
         */
        private ImageView slideOutImage;

        /**
         * Child 1: an empty 1x1 view that slides in, so the real web view underneath shows through
         * as the snapshot slides away.
         */
        private View slideInNull;

        ViewAnimator animator;

        private View baseView;

        private Animation inFromRight;

        private Animation outToLeft;

        private Animation inFromLeft;

        private Animation outToRight;

        public boolean isBusy() {
            return busy.get();
        }

        /**
         * The animator stays invisible between slides; the drawing cache is turned off and built
         * only on demand for each snapshot.
         */
        WebViewPageSlider(Context context, View view, ViewAnimator overlappingAnimator) {
            this.animator = overlappingAnimator;

            this.animator.setVisibility(View.INVISIBLE);
            this.baseView = view;
            this.baseView.setDrawingCacheEnabled(false);

            this.slideOutImage = new ImageView(context);
            this.slideInNull = new View(context);

            this.animator.addView(
                this.slideOutImage,
                new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            this.animator.addView(this.slideInNull, new ViewGroup.LayoutParams(1, 1));

            // Offsets are fractions of the parent width: 1.0 starts one full width to the right
            // and 0.0 ends in place.
            this.inFromRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromRight.setDuration(ANIMATION_TIME);
            inFromRight.setInterpolator(new AccelerateInterpolator());
            this.outToLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            outToLeft.setDuration(ANIMATION_TIME);
            outToLeft.setInterpolator(new AccelerateInterpolator());
            this.inFromLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            inFromLeft.setDuration(ANIMATION_TIME);
            inFromLeft.setInterpolator(new AccelerateInterpolator());
            this.outToRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 0.0f);
            outToRight.setDuration(ANIMATION_TIME);
            outToRight.setInterpolator(new AccelerateInterpolator());

            // Only the in-animations get the listener; in and out share the same duration, so the
            // in-animation's end marks the end of the slide.
            inFromRight.setAnimationListener(this);
            inFromLeft.setAnimationListener(this);
        }

        /**
         * Must run before the web view changes page, so the snapshot still shows the old page. The
         * switch to child 1 is posted so it runs after the animator becomes visible; a call during
         * a slide is ignored.
         */
        void slideWebView(boolean slideNext) {
            if (!busy.get()) {
                busy.set(true);
                baseView.buildDrawingCache();
                Bitmap bmp = baseView.getDrawingCache();

                slideOutImage.setImageBitmap(bmp);
                animator.setDisplayedChild(0);
                if (slideNext) {
                    animator.setInAnimation(inFromRight);
                    animator.setOutAnimation(outToLeft);
                } else {
                    animator.setInAnimation(inFromLeft);
                    animator.setOutAnimation(outToRight);
                }
                animator.setVisibility(View.VISIBLE);
                animator.post(new Runnable() {
                    @Override
                    public void run() {
                        animator.showNext();
                    }
                });
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Signal for the next animation when the current completes.
            animator.setVisibility(View.INVISIBLE);
            // Releases the snapshot bitmap; the next slide builds a new one.
            baseView.destroyDrawingCache();
            busy.set(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

    };

    private EpubWebView.Locus getLatestPosition() {
        return latestPosition;
    }

    private void setLatestPosition(EpubWebView.Locus pos) {
        latestPosition = pos;
    }

    /**
     * The back button stays hidden until savePrevPosition first offers a back target.
     */
    private void initBackButton() {
        View.OnClickListener onBackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();

                if (id == R.id.back) {
                    onBackClicked();
                } else
                    Logger.e(TAG, "BackButton listener error");
            }
        };

        findViewById(R.id.back).setOnClickListener(onBackClickListener);
        findViewById(R.id.back).setVisibility(View.INVISIBLE);
    }

    /**
     * Jumps to the back target and sets backClicked, so the resulting flip becomes the steady
     * position; the target is then cleared and the button hidden.
     */
    private void onBackClicked() {
        Logger.d(TAG, String.format("onBackClicked called: Chapter=%s pctInChapterAtTop=%s",
                prevPosition.chapterIndex, prevPosition.pctInChapterAtTop));
        if (prevPosition != null) {
            backClicked = true;
            webView.openLocation(prevPosition.chapterIndex, prevPosition.pctInChapterAtTop);

            prevPosition = null;
            findViewById(R.id.back).setVisibility(View.INVISIBLE);
        }
        else
            Logger.e(TAG, "Error in onBackClicked");
    }

    /**
     * Returns the top of the latest reported page, or null before any page has been reported.
     */
    private EpubWebView.Locus getCurrentPosition() {

        EpubWebView.Locus currentPosition;
        EpubWebView.PageFlipInfo pfi = webView.getLatestPageFlipInfo(); // main

        if (pfi != null) {
            Logger.d(TAG, String.format("getCurrentPosition(): Chapter=%s pctInChapterAtTop=%s",
                    pfi.chapterIndex, pfi.pctInChapterAtTop));

            currentPosition = new EpubWebView.Locus(pfi.chapterIndex, pfi.pctInChapterAtTop);

        } else {
            Logger.e(TAG, "null PageFlipInfo in getCurrentPosition");
            currentPosition = null;
        }
        return currentPosition;
    }

    /**
     * Moves to the top right: on an 800 px canvas with a 40 px drawable, drawing starts at x =
     * 730. An invalid bookmark is covered with an opaque fill of the same rect instead of the
     * drawable.
     */
    private void drawBookmark(Canvas canvas, boolean valid) {
        canvas.translate(canvas.getWidth() - bookmarkDrawable.getIntrinsicWidth()
                - BOOKMARK_RIGHT_PADDING, 0);
        if (valid) {
            bookmarkDrawable.setBounds(bookmarkDrawableRect);
            bookmarkDrawable.draw(canvas);
        } else {// An invalid bookmark: draw overlay
            Paint p = new Paint();
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setColor(0xFFEFE7D5);
            canvas.drawRect(bookmarkDrawableRect, p);
        }
    }

    /**
     * Example: 0.4237 shows as "42.4%"; the decimal separator follows the default locale.
     */
    private void updatePagePct(double pageTopPosPct) {
        tvCurrentPagePct.setText(String.format("%.1f%%", 100 * pageTopPosPct));
    }

    /**
     * The bookmark button image is refreshed on every call. The fade animations are loaded lazily
     * (300 ms out, 500 ms in), and visibility changes only when it differs from isOsdOn.
     */
    private void updateOSD(boolean toShow, boolean withAnimation) {
        setBookmarkButtonResource();
        if (withAnimation) {
            if (fadeOut == null) {
                fadeOut = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_out);
                fadeOut.setDuration(300);
            }
            if (fadeIn == null) {
                fadeIn = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
                fadeIn.setDuration(500);
            }
        }

        if (toShow && !isOsdOn) {
            if (withAnimation) {
                osdLayer.setAnimation(fadeIn);
                fadeOut.start();
                fadeIn.start();
            }
            osdLayer.setVisibility(View.VISIBLE);
            isOsdOn = true;

        } else if (!toShow && isOsdOn) {
            if (withAnimation) {
                osdLayer.setAnimation(fadeOut);
                fadeOut.start();
                fadeIn.start();
            }
            osdLayer.setVisibility(View.GONE);
            isOsdOn = false;

        }
    }

    private void setBookmarkButtonResource() {
        if (isMarked)
            bookmarkButton.setImageResource(R.drawable.reader_remove_bookmark);
        else
            bookmarkButton.setImageResource(R.drawable.reader_add_bookmark);
    }

    /**
     * The action bar and the selection bar are never shown together; the seek bar copies the
     * action bar's visibility.
     */
    private void setOSDMode(boolean actionMode) {
        // actionMode = true --> action bar

        actionBar.setVisibility(actionMode ? View.VISIBLE : View.GONE);
        seekBar.setVisibility(actionBar.getVisibility());

        selectionBar.setVisibility(actionMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Each call adds another post; flushFadeOutOsd removes every pending one.
     */
    private void fadeOutOsdDelayed(long millis) {
        fadeOutHandler.postDelayed(fadeOutRunnable, millis);
    }

    private void flushFadeOutOsd() {
        fadeOutHandler.removeCallbacks(fadeOutRunnable);
    }

    private Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            updateOSD(false, true);
        }
    };

    /**
     * Long press starts selection, flings turn pages, and single taps choose between edge turns,
     * clearing a selection and toggling the overlay.
     */
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onLongPress(android.view.MotionEvent e) {
            // Raw coordinates are screen coordinates; onStartSelection converts them into web-view
            // space.
            onStartSelection((int) e.getRawX(), (int) e.getRawY());
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            float xForFlingStart = e1.getX();
            float xForFlingEnd = e2.getX();
            float dx = xForFlingEnd - xForFlingStart;

            // Example: dx = +150 gives 1, so the previous page (a swipe right); dx = -79 gives 0,
            // so nothing; dx = -200 gives -2, but still turns only one page forward.
            int flipDistanceFactor = (int) (dx / DECISION_FLING_HORIZONTAL);
            if (flipDistanceFactor > 0)
                prevPage();
            else if (flipDistanceFactor < 0)
                nextPage();

            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Edge zones take priority over clearing a selection; only a middle tap with no
            // visible selection handles toggles the overlay and arms the fade.
            final float x = e.getX();

            if (0 <= x && x <= screenWidth * NEXT_PREV_TAP_PERCENTAGE) {
                prevPage();
            }
            else if ((screenWidth * (1 - NEXT_PREV_TAP_PERCENTAGE)) <= x && x <= screenWidth) {
                nextPage();
            }
            else if (webView.isSelectionHandlesVisible()) {
                webView.clearSelection();
            } else {
                updateOSD(!isOsdOn, true);
                fadeOutOsdDelayed(FADE_OUT_OSD_MILLISECS);
            }

            return super.onSingleTapConfirmed(e);
        };

    };

    /**
     * While a selection is active, the overlay shows the selection bar; when it ends, the overlay
     * hides without animation and switches back to the action bar for its next showing.
     */
    private EpubWebView.OnTextSelectionListener onTextSelectionListener = new EpubWebView.OnTextSelectionListener() {
        @Override
        public void onTextSelected(EpubWebView webView, EpubWebView.SelectedTextInfo sti) {
        }

        @Override
        public void onSelectionRangeChanged(EpubWebView webView, boolean isSelectionActive,
                EpubWebView.SelectionRangeInfo sri) {
            if (isSelectionActive) {
                setOSDMode(false);
                if (!isOsdOn)
                    updateOSD(true, true);
            } else {
                updateOSD(false, false);
                setOSDMode(true);
            }
        }
    };

    /**
     * Hides the overlay, then starts a selection only if the press lies inside the web view.
     * Example: a press at (500, 900) on a view whose top-left is (0, 120) starts at (500, 780).
     */
    private void onStartSelection(int scrX, int scrY) {
        if (isOsdOn)
            updateOSD(false, true);

        Rect webViewScreenRect = webView.getBoundingRect();
        if (webViewScreenRect.contains(scrX, scrY)) {
            int[] topLeft = new int[2];
            webView.getLocationOnScreen(topLeft);
            webView.setSelectionStart(scrX - topLeft[0], scrY - topLeft[1]);
        }
    }

    /**
     * Once set, handleMessage ignores every balance message.
     */
    private boolean exitingViewer = false;

    /**
     * Saves the position in the background, shows the optional toast, reports RESULT_OK to the
     * caller and finishes.
     */
    private void exitViewer(String msg) {
        exitingViewer = true;
        updateReadingPositionAndSaveBookSettingsOnNewThread();
        if (msg != null) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * No reason to slow down the exit procedure by making the update in the main thread - we're exiting the activity
     * body
     */
    private void updateReadingPositionAndSaveBookSettingsOnNewThread() {
        new Thread() {
            @Override
            public void run() {
                // Reads the web view's latest flip info off the UI thread; nothing is saved if no
                // page was reported or the book failed to load.
                EpubWebView.PageFlipInfo pfi = webView.getLatestPageFlipInfo(); // main
                if (pfi != null && book != null) {
                    // Example: chapter 3 at 0.25 gives "compIndex:3,percent:0.2500000000";
                    // Locale.US keeps a dot as the decimal separator in every locale.
                    final String readingPositionString = String.format(Locale.US,
                            "compIndex:%d,percent:%.10f", pfi.chapterIndex,
                            pfi.pctInChapterAtTop);

                    book.setReadingPosition(readingPositionString);
                    book.saveToDatabase();

                    Logger.v(TAG, "Reading Position saved to device DB: " + readingPositionString);
                }
            }
        }.start();
    }

    /**
     * Blocked on the first page and during a slide; the snapshot is taken before the web view
     * moves.
     */
    private void prevPage() {
        if (!webView.isFirstPage() && !switcher.isBusy()) {
            switcher.slideWebView(false);
            webView.prevPage();
            if (isOsdOn) {
                updateOSD(false, true);
            }
        }
    }

    /**
     * Blocked on the last page and during a slide; the slide starts before the web view moves, so
     * the old page is captured.
     */
    private void nextPage() {
        if (!webView.isLastPage() && !switcher.isBusy()) {
            switcher.slideWebView(true);
            webView.nextPage();

            if (isOsdOn) {
                updateOSD(false, true);
            }
        }
    }

    /**
     * While the balance popup is visible, back does nothing and the activity stays open; otherwise
     * the viewer exits without a message.
     */
    @Override
    public void onBackPressed() {
        if (topup == null || !topup.isVisible())
            exitViewer(null);
    }

    /**
     * A single listener dispatches every action-bar and selection-bar button by view id.
     */
    private void initializeMenuBar() {

        View.OnClickListener onMenuBarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = v.getId();

                if (id == R.id.button_shelves)
                    onShelvesClicked();
                else if (id == R.id.button_toc)
                    onTocClicked();
                else if (id == R.id.button_quote)
                    onQuoteClicked();
                else if (id == R.id.button_share)
                    onShareClicked();
                else if (id == R.id.button_settings)
                    onBookLookClicked();
                else if (id == R.id.button_goto_bookmark)
                    onGotoBookmark();
                else if (id == R.id.button_bookmark)
                    onToggleBookmark();
                else if (id == R.id.button_highlight)
                    onHighlight();
                else if (id == R.id.button_addQuote)
                    onAddQuote();
                else if (id == R.id.button_cancelSelection)
                    onCancelSelection();
            }
        };

        findViewById(R.id.button_shelves).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_toc).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_quote).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_share).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_settings).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_goto_bookmark).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_bookmark).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_highlight).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_addQuote).setOnClickListener(onMenuBarClickListener);
        findViewById(R.id.button_cancelSelection).setOnClickListener(onMenuBarClickListener);

    }

    /**
     * ----- Shelves button -----
     */
    public void onShelvesClicked() {
        exitViewer(null);
    }

    /**
     * Kept in a field so the dismiss listener can read the chosen index.
     */
    private ListPopup tocPopup;

    /**
     * Indents each entry by 30 px per depth level (depth 2 gives 60 px) and uses a separate icon
     * for top-level entries.
     */
    private ListPopup.Labeler tocLabeler = new ListPopup.Labeler() {
        @Override
        public void setLabel(int index, Object item, TextView label) {
            final BookStructure.NavPoint np = (BookStructure.NavPoint) item;
            label.setText(np.toString());
            label.setPadding(BOOKMARK_RIGHT_PADDING * np.depth, 0, 0, 0);
            label.setTypeface(FontsOverride.appTypeface);
        }

        @Override
        public void setIcon(int index, Object item, ImageView icon) {
            final BookStructure.NavPoint np = (BookStructure.NavPoint) item;
            icon.setImageResource(np.depth == 0 ? R.drawable.nav_chapter
                    : R.drawable.nav_chapter_level1);
        }

    };

    /**
     * ----- ToC button -----
     */
    private void onTocClicked() {
        final List<BookStructure.NavPoint> toc = book.structure.getTOC();

        final ListPopup.Info info = new ListPopup.Info("Table of Contents", toc, tocLabeler, false,
                true);
        tocPopup = ListPopup.show(info, touchLayer, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int i = tocPopup.getResult();
                if (i >= 0) {
                    BookStructure.NavPoint np = toc.get(i);
                    final String url = np.src;
                    Logger.i(TAG, url);
                    webView.openLocation(url);
                }
            }
        });
    }

    /**
     * ----- Quote button -----
     */
    private void onQuoteClicked() {

    }

    /**
     * ----- Share button -----
     */
    private void onShareClicked() {
        SharePopup.show(null, touchLayer, true, null);
    }

    /**
     * Non-null only while the look popup is open; updateFontScale's callback checks it before
     * re-enabling controls.
     */
    private BooklookPopup booklookPopup;

    /**
     * Size steps of 0.2 stay between 0.4 and 2.0: Down works only above 0.5 (0.6 becomes 0.4), and
     * Up works only below 1.9 (1.8 becomes 2.0).
     */
    private float booklookFontScale = 1.0f;

    /**
     * Passed to every loadEpub call, so a reload keeps the current theme.
     */
    private boolean isNightMode = false;

    /**
     * ----- BookLook button -----
     */
    private void onBookLookClicked() {
        booklookPopup = BooklookPopup.show(book.structure.getIsFixedLayout(), touchLayer, false,
                new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        booklookPopup = null;
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final BooklookPopup.Action result = booklookPopup.getResult();
                        if (result == BooklookPopup.Action.ThemeDay) {
                            webView.setBackgroundColor(getResources().getColor(
                                    R.color.day_back_color));
                            exitNightTheme();
                        } else if (result == BooklookPopup.Action.ThemeSepia) {
                            webView.setBackgroundColor(getResources().getColor(
                                    R.color.sepia_back_color));
                            exitNightTheme();
                        } else if (result == BooklookPopup.Action.ThemeMint) {
                            webView.setBackgroundColor(getResources().getColor(
                                    R.color.mint_back_color));
                            exitNightTheme();
                        } else if (result == BooklookPopup.Action.ThemeNight) {
                            webView.setBackgroundColor(getResources().getColor(
                                    R.color.night_back_color));
                            isNightMode = true;
                            webView.setNightMode(isNightMode);
                        } else {
                            if (result == BooklookPopup.Action.SizeDown && booklookFontScale > 0.5) {
                                updateFontScale(booklookFontScale - 0.2f);
                            } else if (result == BooklookPopup.Action.SizeUp && booklookFontScale < 1.9) {
                                updateFontScale(booklookFontScale + 0.2f);
                            } else if (result == BooklookPopup.Action.SizeDefault) {
                                updateFontScale(1f);
                            }

                            SharedPreferences prefs = PreferenceManager
                                    .getDefaultSharedPreferences(ViewerActivity.this);
                            prefs.edit().putFloat(KEY_FONT_SCALE, booklookFontScale).commit();
                        }

                    }

                });
    }

    /**
     * Reloads only when night mode was on, so that switching between day-like themes needs no
     * reload.
     */
    private void exitNightTheme() {
        if (isNightMode) {
            isNightMode = false;
            webView.setNightMode(isNightMode);
            loadBookToReader();
        }
    }

    /**
     * Runs on the UI thread whatever thread calls it, and resumes from whatever reading position,
     * weights and font scale the book currently holds.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadBookToReader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, " FILE PATH = " + book.metaData.getBookFilePath());
                Log.e(TAG, " BASE URL = " + book.structure.getBaseUrl());
                Log.e(TAG, " URLs = " + urls);

                final EpubWebView.EpubInfo info = new EpubWebView.EpubInfo(
                        book.metaData.getBookFilePath(), book.structure.getBaseUrl(),
                        urls, book.structure.getIsFixedLayout(),
                        book.getWeights(), book.getReadingPosition(),
                        book.getFontScale(), book.metaData.book_key);
                webView.loadEpub(info, isNightMode);
            }
        });
    }

    /**
     * Example: the first bookmark with bookPercent 42.37 reads "Bookmark 1:  42.4 %".
     */
    private ListPopup.Labeler bookmarksLabeler = new ListPopup.Labeler() {
        @Override
        public void setLabel(int index, Object item, TextView label) {
            final BookBookmarks.BookmarkEntry bm = (BookBookmarks.BookmarkEntry) item;
            label.setText(String.format("Bookmark %d:  %.1f %%", index + 1, bm.bookPercent));
            label.setTypeface(FontsOverride.appTypeface);
        }

        @Override
        public void setIcon(int index, Object item, ImageView icon) {
            icon.setImageResource(R.drawable.nav_bookmark);
        }
    };

    private ListPopup bmPopup;

    /**
     * ----- Font size button -----
     */
    private void updateFontScale(float updatedFontScale) {
        booklookPopup.beginUpdate(); // Disable temporarily while the font scale is applied
        final float newFontScale = updatedFontScale;
        booklookFontScale = newFontScale;
        book.setFontScale(newFontScale);

        webView.setFontScale(newFontScale, new EpubWebView.OnPageFlipListener() {

            @Override
            public void onPageFlip(EpubWebView view, EpubWebView.PageFlipInfo pfi) {
                booklookFontScale = newFontScale;
                if (booklookPopup != null) {
                    booklookPopup.endUpdate(); // Re-enable the popup controls
                }
            }

        });

    }

    /**
     * ----- Goto bookmark button -----
     */
    private void onGotoBookmark() {
        final List<BookBookmarks.BookmarkEntry> bmList = book.bookmarks.getValues();
        String title = (bmList.size() > 0) ? "Select Bookmark" : "No Bookmarks";
        final ListPopup.Info info = new ListPopup.Info(title, bmList, bookmarksLabeler, false, true);
        bmPopup = ListPopup.show(info, touchLayer, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                int i = bmPopup.getResult();
                if (i >= 0) {
                    BookBookmarks.BookmarkEntry entry = bmList.get(i);
                    webView.openLocation(entry.chapter, entry.chapPercent / 100.0);
                }
            }
        });
    }

    /**
     * ----- Toggle bookmark button -----
     */
    private void onToggleBookmark() {
        EpubWebView.PageFlipInfo pfi = webView.getLatestPageFlipInfo(); // main
        if (pfi == null || book.bookmarks == null) {
            return;
        }

        final int chapter = pfi.chapterIndex;
        final double position = pfi.pctInChapterAtTop;
        final double bottomPosition = pfi.pctInChapterAtBottom;
        final double bookPosition = pfi.pctInBookAtTop;

        isMarked = bookmarkImageView.getVisibility() == View.VISIBLE;

        if (isMarked) {
            book.bookmarks.deleteBookmarks(chapter, position, bottomPosition);
        } else {
            final BookBookmarks.BookmarkEntry entry = new BookBookmarks.BookmarkEntry(chapter, 100.0 * position, 100.0
                    * bookPosition);
            book.bookmarks.addBookmark(entry);
        }

        isMarked = !isMarked;
        setBookmarkButtonResource();
        bookmarkImageView.setVisibility(isMarked ? View.VISIBLE : View.GONE);
    }

    /**
     * ----- Highlight button -----
     */
    private void onHighlight() {
        webView.highlightSelection();
        EpubWebView.SelectedTextInfo sti = webView.getLastSelectedTextInfo();
        Logger.d(TAG, "Highlight = "
                + ((sti != null && sti.pathFrom != null && sti.pathTo != null) ? "{pathFrom: '"
                + sti.pathFrom + "', pathTo: '" + sti.pathTo + "'}" : "NULL"));
    }

    /**
     * ----- Quote button -----
     */
    private void onAddQuote() {
        webView.highlightSelection();
        EpubWebView.SelectedTextInfo sti = webView.getLastSelectedTextInfo();
        Logger.d(TAG, "Text Selected = "
                + ((sti != null && sti.textContent != null) ? "'" + sti.textContent + "'" : "NULL"));
    }

    /**
     * ----- Cancel selection button -----
     */
    private void onCancelSelection() {
        webView.clearSelection();
    }

    // ----------------------------------------------------------------------------
    // Top-up methods
    // ----------------------------------------------------------------------------

    public void onTopupClicked(View v) {
        showPaymentActivity();
        topup.dismiss();
    }

    public void onTopupFreeClicked(View v) {
        showInviteFriendActivity();
        topup.dismiss();
    }

    public void onTopupExitClicked(View v) {
        Logger.d("Noam", "exit clicked");
        exitViewer(null);
    }

    /**
     * escapable is false for an insufficient balance and true for the low-balance warning.
     */
    private void showBalanceNotice(boolean escapable) {
        FrameLayout mainLayout = (FrameLayout) findViewById(R.id.readerFrame);
        topup = BookTopupPopup.show(escapable, mainLayout);
    }

    private void hideBalanceNotice() {
        if (topup != null) {
            topup.dismiss();
        }
    }

    private void showPaymentActivity() {
        PaymentActivity.show(this, 0);
    }

    private void showInviteFriendActivity() {
        InviteFriendActivity.show(this, 0);
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    // TbxCallback implementation
    // //////////////////////////////////////////////////////////////////////////////////////

    private boolean warningAlreadyShownForThisBook = false;

    /**
     * While a payment or invite screen, the balance popup or an exit is in progress, every message
     * is dropped, including a BalanceOK that arrives while the popup is up. Otherwise, an
     * insufficient balance shows a non-escapable notice and blurs the text, and BalanceOK hides
     * the notice and removes the blur.
     */
    @Override
    public void handleMessage(TbxMessage msg, Object arg) {
        boolean balanceNoticeIsShown = (topup != null && topup.isVisible());

        if (PaymentActivity.isShown() || InviteFriendActivity.isShown() ||
                balanceNoticeIsShown || exitingViewer) {
            Logger.w(TAG, "handlerMessage(" + msg.name() + ") - IGNORED");
            return;
        }

        switch (msg) {

        case InsufficientBalance:
            Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
            showBalanceNotice(false);
            webView.blurText(true);
            break;

        case LowBalance:
            Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
            if (!warningAlreadyShownForThisBook) {
                showBalanceNotice(true);
                warningAlreadyShownForThisBook = true;
            }
            break;

        case BalanceOK:
            Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
            hideBalanceNotice();
            webView.blurText(false);
            break;

        default:
            break;
        }
    }

}
