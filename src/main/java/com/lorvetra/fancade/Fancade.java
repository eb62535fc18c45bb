/*
 * Runs a native game engine, loaded through JNI, inside a single Android activity, and gives that
 * engine the platform services it calls back into. The activity creates a GLSurfaceView and passes
 * lifecycle, touch, back-key, accelerometer, screen-size and inset events down to the native
 * methods declared at the end. In the other direction, public methods let the engine drive a
 * WebView overlay, ads, consent, analytics, local and push notifications, in-app billing, sharing,
 * deep links and URL fetching. Results from the SDKs are handed back either through
 * GLSurfaceView.queueEvent, which runs them on the render thread, or by direct native calls. The
 * static fields view, did_init and is_foreground are shared with static code such as
 * NotificationReceiver. consent_show_os(false) has to run before ad_init_os, because ads need the
 * consent information it stores.
 */
package com.lorvetra.fancade;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity registers itself as the listener for accelerometer events, billing connection
 * state, purchase updates and SKU detail queries, so those callbacks land in the methods of this
 * class.
 */
public class Fancade extends AppCompatActivity
    implements
    SensorEventListener,
    PurchasesUpdatedListener,
    BillingClientStateListener,
    SkuDetailsResponseListener
{

    /**
     * Log tag used by every log call in the class, including the nested classes.
     */
    public static final String TAG = "fancade";

    static { 

        // The static initializer runs when the class loads, before any instance exists, so the
        // native methods declared below are bound before onCreate calls init_globals.
        Log.v(TAG, "Loading fancade library...");
        System.loadLibrary("fancade");
        Log.v(TAG, "Loaded fancade library!");

    }

    /**
     * Static so that SDK callbacks and other static-context code can reach the render thread
     * through Fancade.view.queueEvent; it holds the GLSurfaceView created in onCreate.
     */
    private static GLSurfaceView view;
    /**
     * True only after onCreate has created and installed the GL view; onPause and onResume check
     * it so they never touch view on a device that failed the OpenGL ES 2.0 check.
     */
    private static boolean did_set_renderer;
    /**
     * Set by on_did_init and cleared at the start of onCreate; onDestroy, onTouchEvent and
     * NotificationReceiver read it to avoid calling into an engine that has not finished starting.
     */
    public static boolean did_init;

    /**
     * Both stay null while the accelerometer is off; accelerometer_is_on treats a non-null
     * sensor_manager as "on", and onPause/onResume only unregister and re-register while it is
     * set.
     */
    private SensorManager sensor_manager;
    private Sensor accelerometer;

    /**
     * Request codes passed to startActivityForResult, and matched again in onActivityResult to
     * tell a share result from a picked ZIP file.
     */
    public static final int REQUEST_SHARE_FILE = 2;
    public static final int PICK_FILE_RESULT_CODE = 3;

    /**
     * Holds the single overlay WebView. It is replaced by webview_open_run and detached, but not
     * destroyed, by webview_close.
     */
    private WebView webview = null;
    /**
     * False from the moment a page load starts until onPageFinished has drained jsEvalStrings;
     * webview_execute_js uses it to choose between running a script now and queueing it.
     */
    private boolean webview_url_loaded = false;
    /**
     * Scripts waiting for the next finished page load, kept in the order they were added. Access
     * is synchronized on the list because webview_execute_js can be called off the UI thread.
     */
    private ArrayList<String> jsEvalStrings = new ArrayList<String>();

    /**
     * Each field holds the last ad that finished loading and stays null until the first
     * onAdLoaded. The show methods report a null_error through analytics instead of showing
     * anything when it is null.
     */
    InterstitialAd interstitial = null;
    RewardedAd rewarded = null;
    /**
     * Collects parameters from the analytics_param_* calls until analytics_event logs them and
     * resets the bundle to null.
     */
    private Bundle analytics_params = null;

    /**
     * Billing connection state: iap_init sets CONNECTING, onBillingSetupFinished sets CONNECTED,
     * and onBillingServiceDisconnected goes back to DISCONNECTED. Fetch and purchase calls made
     * while DISCONNECTED start a new connection.
     */
    private enum IAPState {IAP_DISCONNECTED, IAP_CONNECTING, IAP_CONNECTED}
    private IAPState iap_state = IAPState.IAP_DISCONNECTED;
    /**
     * The position of a SKU in this array is the item id exchanged with native code (iap_price,
     * iap_purchased, iap_purchase). Product IDs coming back from billing are mapped to that
     * position with indexOf, which returns the first match.
     */
    private static final String[] iaps_sku = {
        "PLACEHOLDER",
        "PLACEHOLDER",
        "PLACEHOLDER",
        "PLACEHOLDER",
        "com.example.studio.game.premium",
    };

    /**
     * Parallel to iaps_sku and the same length. onSkuDetailsResponse fills it, and iap_purchase
     * reads the entry at the item id, so an item can only be bought after its details have
     * arrived.
     */
    private static SkuDetails[] iaps_details = {
        null, null, null, null,
        null,
    };
    /**
     * Created by iap_init and set back to null by iap_deinit; the billing calls use it only while
     * iap_state says CONNECTED.
     */
    private BillingClient billingClient = null;
    
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity is started. The grant result reaches native code as 1 or 0.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
               new ActivityResultContracts.RequestPermission(),
               isGranted -> notification_set_allowed(isGranted ? 1 : 0));

    /**
     * The deep-link URL from the launching intent, kept in a static field until native code asks
     * for it through handle_oncreate_deeplink, which consumes it once.
     */
    static String onCreateUrlString = null;

    /**
     * Mirrors the last call to orientation_lock or orientation_unlock so that
     * orientation_is_locked can report it.
     */
    private boolean orientation_locked = false;

    /**
     * True between onResume and onPause. NotificationReceiver uses it with did_init to decide
     * between passing a notification straight to the engine and posting a system notification.
     */
    public static boolean is_foreground;

    /**
     * Store listing opened by review_start, and privacy page opened by consent_show_os when no
     * privacy options form is required.
     */
    private static final String play_store_url = "https://play.google.com/store/apps/details?id=com.example.studio.game";
    private static final String PRIVACY_POLICY = "https://www.studio.example/privacy/";

    /**
     * Startup order matters here: statics are reset, then native globals receive the context, then
     * the screen size is sent, and only then is the GL view created. The native engine needs the
     * context and screen size before its renderer starts drawing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "--------------------------------------------------------------------------------");
        Log.v(TAG, "JAVA onCreate");
        Log.v(TAG, "--------------------------------------------------------------------------------");
        super.onCreate(savedInstanceState);
        // The statics outlive an activity instance within the same process, so a recreated
        // activity has to clear the flags left over from the previous one.
        Fancade.did_init = false;
        Fancade.did_set_renderer = false;
        this.orientation_locked = false;


        // Hides the system bars before the first layout. The orientation is then locked to
        // whatever it is now, and on_did_init unlocks it once the engine is ready.
        set_immersive_sticky(this, true);
        orientation_lock(false);

        Log.v(TAG, this.getFilesDir().toString());

        // Set context etc in JNI
        init_globals(this, this.getAssets(), this.getFilesDir().toString());
        // Makes the hardware volume keys adjust the music stream instead of the ringer while this
        // activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion keeps the major version in the upper 16 bits and the minor version in the
        // lower 16, so 0x20000 means 2.0; ES 3.0 (0x30000) also passes, and 1.1 (0x10001) fails.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {

            // Real metrics include the area behind the system bars, which matches the full-screen
            // immersive layout the GL view draws into.
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
            set_screen_size(outMetrics.widthPixels, outMetrics.heightPixels, outMetrics.density);

            // GLSurfaceView requires the context client version and the config chooser to be set
            // before setRenderer, which starts the render thread.
            view = new GLSurfaceView(this);
            view.setEGLContextClientVersion(2);
            view.setEGLConfigChooser(new MyConfigChooser(this));
            view.setRenderer(new RendererWrapper(this));
            setContentView(view);
            Fancade.did_set_renderer = true;

            // The accelerometer stays off until native code calls accelerometer_start.
            this.sensor_manager = null;
            this.accelerometer = null;

            // Only the launching intent is handled here; later VIEW intents arrive through
            // onNewIntent and are opened straight away.
            set_oncreate_deeplink_url(this.getIntent());

        } else {
            // In this branch no content view is set and did_set_renderer stays false, so the
            // lifecycle methods skip the GL view.
            show_toast("Error", "This device does not support OpenGL ES 2.0");
        }

    }

    /**
     * Opens the system document picker filtered to ZIP files. The chosen file is copied and handed
     * to import_games_done in onActivityResult under PICK_FILE_RESULT_CODE.
     */
    public void import_games() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/zip");
        try {
            startActivityForResult(intent, PICK_FILE_RESULT_CODE);
        } catch (ActivityNotFoundException ex) {
            app_error("Unable to import games. App is missing for selecting ZIP files?");
        } catch (Exception e) {
            app_error("Unable to import games. Unknown error.");
        }
    }

    /**
     * Marks native initialization as finished and runs the setup that waits for it: the
     * orientation lock from onCreate is released, 60 Hz is requested, and a keyboard layout is
     * chosen from the device's first locale.
     */
    public void on_did_init(Context context) {

        Log.v(TAG, "JAVA on_did_init");

        // Release lock
        this.orientation_unlock();

        // Ask for 60Hz
        this.set_60_hz_mode();

        Fancade.did_init = true;

        Locale locale = null;

        try {
            // Before API 24 only the deprecated single locale exists; from API 24 on the first
            // entry of the locale list is used. Any exception leaves locale null.
            locale = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? context.getResources().getConfiguration().locale : context.getResources().getConfiguration().getLocales().get(0);
        } catch (Exception e) {}

        // A null locale gives an empty language, which matches neither check below, so the
        // keyboard layout is left unchanged.
        final String language = locale != null ? locale.getLanguage() : "";
        Log.v(TAG, "LOCALE = " + language);

        // Layout 1 is chosen for French and 2 for German; every other language keeps the engine's
        // current layout.
        if (language.equals("fr") || language.startsWith("fr_")) {
            keyboard_set_layout(1);
        }

        if (language.equals("de") || language.startsWith("de_")) {
            keyboard_set_layout(2);
        }

    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "JAVA onDestroy");
        super.onDestroy();
        // Native teardown runs only if native init completed, so an activity destroyed during
        // startup does not call on_destroy.
        if (Fancade.did_init)
            on_destroy();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "JAVA onPause");
        super.onPause();
        // The foreground flag is cleared first, so a notification arriving during the pause is
        // posted to the system tray. The sensor listener is unregistered, but sensor_manager is
        // kept so that onResume can register it again.
        Fancade.is_foreground = false;
        on_pause();
        if (did_set_renderer)
            view.onPause();
        if (this.sensor_manager != null)
            this.sensor_manager.unregisterListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles intents delivered to the running activity: a VIEW intent opens its deep link,
        // and extras with title and body are passed on as a notification.
        deeplink_open(intent);
        handle_notification_data(intent);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "JAVA onResume");
        super.onResume();
        // The GL view resumes before native on_resume. The accelerometer is re-registered at
        // SENSOR_DELAY_GAME, which is faster than the SENSOR_DELAY_NORMAL used by
        // accelerometer_start.
        if (did_set_renderer)
            view.onResume();
        on_resume();
        if (this.sensor_manager != null)
            this.sensor_manager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_GAME);
        Fancade.is_foreground = true;
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "JAVA onBackPressed");
        // super.onBackPressed is not called, so the system never finishes the activity on back;
        // native code decides what back does.
        on_back();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        Log.v(TAG, "JAVA onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Dispatches on the request codes defined above; any other request code is ignored.
        switch (requestCode) {
            case REQUEST_SHARE_FILE:
                // Only the result code is passed on; asset_share_result turns it into success or
                // failure.
                asset_share_result(resultCode);
                  break;
            case PICK_FILE_RESULT_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = returnIntent.getData();
                        // The picked document is copied to files/temp/imported_games.zip and its
                        // path is given to native code. If the temp directory does not exist, the
                        // FileOutputStream constructor throws and the catch reports null.
                        final File tmpDir = new File(this.getFilesDir(), "temp");
                        final File file = new File(tmpDir, "imported_games.zip");
                        try (InputStream in = getContentResolver().openInputStream(uri);
                             OutputStream out = new FileOutputStream(file)) {
                            // Transfer bytes from in to out
                            byte[] buf = new byte[1024];
                            int len;
                            while ((len = in.read(buf)) != -1) {
                                out.write(buf, 0, len);
                            }
                        }
                        import_games_done(file.getPath());
                    } catch (Exception e) {
                        e.printStackTrace();
                        import_games_done(null);
                    }
                } else {
                    // A cancelled or failed pick also reports null.
                    import_games_done(null);
                }
                break;

        }
    }

      /**
       * Passes the launching intent's notification extras, if it has any, to native code.
       */
      private void app_init_after() {
        handle_notification_data(this.getIntent());
    }

    /**
     * Posts the token and device id to the UI thread before calling app_set_fcm_token.
     */
    private void set_fcm_token(final String token, final String device_id) {
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                app_set_fcm_token(token, device_id);
            }
        });
    }

    /**
     * Returns the per-device ANDROID_ID from secure settings, or null if the lookup throws.
     */
    public String get_device_id() {
        try {
            return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex) {
            // Just in case
            Log.v(TAG, "Exception in get_device_id() " + ex.getMessage());
            return null;
        }
    }

    /**
     * Asks Firebase Messaging for the registration token asynchronously. On failure the error is
     * only logged and native code hears nothing. On success the token and ANDROID_ID go to native
     * code on the UI thread.
     */
    public void fcm_request_token() {
        Log.v(TAG, "fcm_request_token()");
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                        }

                        final String token = task.getResult();
                        final String deviceID = Settings.Secure.getString(
                                getContentResolver(),
                                Settings.Secure.ANDROID_ID
                        );

                        set_fcm_token(token, deviceID);
                        Log.d(TAG, "FCM token received");
                    }
                });
    }

    /**
     * The subscription runs asynchronously and its success is only logged; native code is not told
     * the result. The same holds for unsubscribe_to_topic below.
     */
    public void subscribe_to_topic(final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d(TAG, "Subscribed: " + task.isSuccessful() + " " + topic);
                    }
                });
    }

    public void unsubscribe_to_topic(final String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Log.d(TAG, "Unsubscribed: " + task.isSuccessful() + " " + topic);
                    }
                });
    }

    /**
     * Runs on the UI thread after a page finishes. It evaluates queued scripts in the order they
     * were added, then sets the loaded flag. Both happen on the UI thread, so webview_execute_js's
     * UI-thread runnable cannot slip in between them.
     */
    private void webview_url_did_load() {
        synchronized (jsEvalStrings) {
            for (String jsStr : jsEvalStrings) {
                Log.v(TAG, "JAVA webview evaluating string " + jsStr + " after url load");
                webview.evaluateJavascript(jsStr, null);
            }
            jsEvalStrings.clear();
        }
        webview_url_loaded = true;
    }

    class MyJsInterface {
        private WebView webview;

        public MyJsInterface(WebView webview) {
            this.webview = webview;
        }

        @JavascriptInterface
        public void webViewPostMessage(String message) {
            Log.v(TAG, "JAVA webViewPostMessage: message = " + message);
            app_webview_message(message);
        }
    }

    /**
     * Must run on the UI thread. Any earlier WebView is destroyed, and a fresh one loads an asset
     * page from views/ and is layered over the GL view with a transparent background so the game
     * stays visible underneath.
     */
    private void webview_open_run(final String viewName) {
        Log.v(TAG, "JAVA webview_open_run()");
        try {
            if (webview != null)
                webview.destroy();
            webview = new WebView(this);
            webview.layout(0, 0, 100, 100);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Force dark is turned off from API 29 on so that the system does not recolour the
                // page.
                webview.setForceDarkAllowed(false);
            }

            webview.getSettings().setJavaScriptEnabled(true);
            // Fixed at 100 percent so the system font-size setting does not rescale the page text.
            webview.getSettings().setTextZoom(100);
            // The interface has to be added before loadUrl so that the page's scripts can find the
            // Fancade object as soon as they run.
            webview.addJavascriptInterface(new MyJsInterface(webview), "Fancade");
            webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.v(TAG, "JAVA webview onPageFinished() url: " + url);
                        runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webview_url_did_load();
                                }
                            });
                    }
                });
            // Cleared before loading, so scripts sent during the load are queued and run in
            // webview_url_did_load.
            webview_url_loaded = false;
            webview.loadUrl("file:///android_asset/views/" + viewName);
            webview.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            // addContentView adds the WebView on top of the existing GL content view instead of
            // replacing it.
            this.addContentView(webview, params);
        } catch (Exception e) {
            // On failure a toast is shown, and the engine receives the same close message a page
            // would send, so its state does not stay stuck on an open view.
            show_toast("WebView Error", "Could not open WebView");
            // hack to close webview
            app_webview_message("webview|close");
        }
    }

    /**
     * Safe to call from any thread; the work is posted to the UI thread because WebView must be
     * created and used there.
     */
    public void webview_open(final String viewName) {
        Log.v(TAG, "JAVA webview_open()");
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webview_open_run(viewName);
                }
            });
    }

    /**
     * Only detaches the WebView from its parent; the object itself is destroyed when the next
     * webview_open_run replaces it. Does nothing if no WebView was ever opened.
     */
    public void webview_close() {
        Log.v(TAG, "JAVA webview_close()");
        if (this.webview == null)
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup vg = (ViewGroup) webview.getParent();
                if (vg != null)
                    vg.removeView(webview);
            }
        });
    }

    /**
     * Before any WebView exists the script is queued at once; it runs after the first page of the
     * next webview_open finishes. Otherwise the UI thread runs it immediately if the page has
     * loaded, or queues it.
     */
    public void webview_execute_js(final String jsStr) {
        Log.v(TAG, "JAVA webview_execute_js()");
        if (webview == null) {
            synchronized (jsEvalStrings) {
                jsEvalStrings.add(jsStr);
            }
            return;
        }
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "JAVA webview evaluate js");
                    if (webview_url_loaded) {
                        webview.evaluateJavascript(jsStr, null);
                    } else {
                        synchronized (jsEvalStrings) {
                            jsEvalStrings.add(jsStr);
                        }
                    }
                }
            });
    }

    /**
     * Runs on a new thread. The test-device list is set, and the Mobile Ads SDK is started only
     * when the stored consent information allows ad requests. Native code hears ad_on_inited, on
     * the render thread, only after initialization completes; when consent forbids ads, nothing is
     * reported.
     */
    public void ad_init_os() {

        Log.v(TAG, "ad_init_os()");

        new Thread(() -> {

            // Devices whose advertising hash is in this list receive test ads instead of live
            // ones.
            List<String> testDeviceIds = Arrays.asList("D8B4B19FFAD4215B5947FFD4B2291DE8", "42C57E615F826144A73EC43D3F60CFF4", "6DC60C2CD88E4974B1D8801DEACA2D56", "69275AAADFAF12425C562C94FBEEA312", "17F23FCEED0CD264FDC4148C4BD530EC", "178471A92CF0DD93F660323B2995D744", "5314720FFA18A50DA2ED01785ED46965", "AC0BC7F87B9B60CFA9A2E0F6E85A2CAA", "B16C94D80234B34BAED48158CD5B7A7B", "391A4A744433A60D799044E61701FCD9", "D3B732373AB0D715D2344A0F8CF14640", "6CCDF0E5BBBBAF3C21EB369504DF0394", "7728E4EDF3FDEA74E33E7CBABEA6E440", "B3E35939B4D9F0648C97231CF922A7B4", "2720DBEE0707E204D0AB8B3A259EFF71", "79DB07EBDE5BACE14E13DA045DF42ECA", "8F100272A92C335B96CDB65BBBAE951F", "8F723D5002AF0B797FD3019CB5B72AA6", "7A18C7BD452ACC0FCFA063BDB4A97F51", "830B5ED70D5AB3EBB6E879251F0CDD80", "C8BA64337E9A0061C21303DD0D0D7801", "A8BCDC6A78C28C300329F56273D754AB");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();

            MobileAds.setRequestConfiguration(configuration);

            // Without consent info, report the error and stop.
            if (consentInformation == null) {
                // consentInformation is set only by consent_show_os(false), so calling this first
                // reports a null_error and skips ad setup entirely.
                analytics_error();
                return;
            }

            // Only initialize ads when consent allows requesting them.
            if (consentInformation.canRequestAds()) {

                // Initialize the Mobile Ads SDK.
                MobileAds.initialize(this, new OnInitializationCompleteListener() {
                        @Override
                        public void onInitializationComplete(InitializationStatus initializationStatus) {
                            Fancade.view.queueEvent(new Runnable() {
                                public void run() {
                                    ad_on_inited();
                                }
                            });
                       }
                    });
            }
        }).start();
    }

    /**
     * Builds the request on the UI thread. When personalized is false, the AdMob adapter extra
     * "npa" = "1" asks for non-personalized ads. The outcome reaches native code on the render
     * thread through ad_interstitial_on_loaded.
     */
    public void ad_interstitial_load_os(final String adUnitId, final boolean personalized) {
        Log.v(TAG, "ad_interstitial_load_os(" + adUnitId + ", " + personalized + ")");
        runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (!personalized) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    AdRequest adRequest = builder.build();

                    InterstitialAd.load(Fancade.this,adUnitId, adRequest, new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd _interstitial) {
                                // The show callbacks are attached before native code hears of the
                                // load, so a show started right after
                                // ad_interstitial_on_loaded(true) always reports back through
                                // ad_interstitial_on_showed.
                                interstitial = _interstitial;
                                interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            Log.v(TAG, "interstitial:onAdDismissedFullScreenContent()");
                                            Fancade.view.queueEvent(new Runnable() {
                                                    public void run() {
                                                        // A dismissal counts as a successful show; a failure
                                                        // to show reports false.
                                                        ad_interstitial_on_showed(true);
                                                    }
                                                });
                                        }
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            Log.v(TAG, "interstitial:onAdFailedToShowFullScreenContent(...) adError = " + adError.getMessage());
                                            Fancade.view.queueEvent(new Runnable() {
                                                    public void run() {
                                                        ad_interstitial_on_showed(false);
                                                    }
                                                });
                                        }
                                    });
                                Fancade.view.queueEvent(new Runnable() {
                                        public void run() {
                                            ad_interstitial_on_loaded(true);
                                        }
                                    });
                            }

                            // A failed load leaves any earlier interstitial in the field as it was
                            // and reports false on the render thread.
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.v(TAG, "interstitial:onAdFailedToLoad(...) loadAdError = " + loadAdError.getMessage());
                                Fancade.view.queueEvent(new Runnable() {
                                        public void run() {
                                            ad_interstitial_on_loaded(false);
                                        }
                                    });
                            }
                        });

                }
            });

    }

    /**
     * Shows the stored interstitial on the UI thread. With none loaded, a null_error is logged and
     * no native callback follows.
     */
    public void ad_interstitial_show_os() {
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "ad_interstitial_show_os()");
                    if (interstitial == null) {
                        analytics_error();
                        return;
                    }
                    interstitial.show(Fancade.this);
                }
            });
    }

    /**
     * Same flow as the interstitial loader, but for rewarded ads: the load result goes to
     * ad_rewarded_on_loaded, and dismiss or show failure goes to ad_rewarded_on_showed.
     */
    public void ad_rewarded_load_os(final String adUnitId, final boolean personalized) {
        Log.v(TAG, "ad_rewarded_load_os(" + adUnitId + ", " + personalized + ")");
        runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Create ad request.
                    AdRequest.Builder builder = new AdRequest.Builder();
                    if (!personalized) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
                    }
                    AdRequest adRequest = builder.build();
                        
                    // The rewarded ad is stored before its callbacks are set and before native
                    // code is told it loaded.
                    RewardedAd.load(Fancade.this, adUnitId, adRequest, new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedAd _rewarded) {
                                rewarded = _rewarded;
                                rewarded.setFullScreenContentCallback(new FullScreenContentCallback() {
                                        @Override
                                        public void onAdDismissedFullScreenContent() {
                                            Log.v(TAG, "rewarded:onAdDismissedFullScreenContent()");
                                            Fancade.view.queueEvent(new Runnable() {
                                                    public void run() {
                                                        ad_rewarded_on_showed(true);
                                                    }
                                                });
                                        }
                                        @Override
                                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                                            Log.v(TAG, "rewarded:onAdFailedToShowFullScreenContent(...) adError = " + adError.getMessage());
                                            Fancade.view.queueEvent(new Runnable() {
                                                    public void run() {
                                                        ad_rewarded_on_showed(false);
                                                    }
                                                });
                                        }
                                    });
                                Fancade.view.queueEvent(new Runnable() {
                                        public void run() {
                                            ad_rewarded_on_loaded(true);
                                        }
                                    });
                            }
                                
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.v(TAG, "rewarded:onAdFailedToLoad(...) loadAdError = " + loadAdError.getMessage());
                                Fancade.view.queueEvent(new Runnable() {
                                        public void run() {
                                            ad_rewarded_on_loaded(false);
                                        }
                                    });
                            }

                        });
                }
            });
    }

    /**
     * Shows the stored rewarded ad. Earning the reward is reported separately, through
     * ad_rewarded_on_rewarded, from the dismiss result reported through ad_rewarded_on_showed.
     * With no ad loaded, only a null_error is logged.
     */
    public void ad_rewarded_show_os() {
        Log.v(TAG, "ad_rewarded_show_os()");
        runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (rewarded == null) {
                        analytics_error();
                        return;
                    }
                    rewarded.show(Fancade.this, new OnUserEarnedRewardListener() {
                                @Override
                                public void onUserEarnedReward(RewardItem rewardItem) {
                                    Log.v(TAG, "rewarded:onUserEarnedReward(<rewardItem>)");
                                    Fancade.view.queueEvent(new Runnable() {
                                            public void run() {
                                                ad_rewarded_on_rewarded();
                                            }
                                        });
                                }
                            });
                }
            });

    }

    /**
     * Returns true only when the system setting "firebase.test.lab" holds exactly "true"; a
     * missing setting gives null, which compares as false.
     */
    public boolean ad_testlab_detect() {
        final String testLabSetting = Settings.System.getString(getContentResolver(), "firebase.test.lab");
        Log.v(TAG, "ad_testlab_detect() testLabSetting = " + testLabSetting);
        return "true".equals(testLabSetting);
    }

    /**
     * Stores personalization as the user property "allow_personalized_ads" ("true" or "false"),
     * and then turns analytics collection on or off.
     */
    public void analytics_enable(final boolean enabled, final boolean ads_personalized) {
        Log.v(TAG, "analytics_enable(" + enabled + ", " + ads_personalized + ")");
        FirebaseAnalytics.getInstance(this).setUserProperty("allow_personalized_ads", ads_personalized ? "true" : "false");
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(enabled);
    }

    /**
     * The bundle is created lazily; a value put again under the same key replaces the earlier one
     * until the next analytics_event.
     */
    public void analytics_param_string(final String key, final String value) {
        if (analytics_params == null)
            analytics_params = new Bundle();
        analytics_params.putString(key, value);
    }

    public void analytics_param_long(final String key, final long value) {
        if (analytics_params == null)
            analytics_params = new Bundle();
        analytics_params.putLong(key, value);
    }

    public void analytics_param_double(final String key, final double value) {
        if (analytics_params == null)
            analytics_params = new Bundle();
        analytics_params.putDouble(key, value);
    }

    /**
     * Logs the event with all parameters collected since the previous event, or with no parameters
     * if none were set, and then clears them so they cannot leak into the next event.
     */
    public void analytics_event(final String name) {
        FirebaseAnalytics.getInstance(this).logEvent(name, analytics_params);
        analytics_params = null;
    }

    /**
     * The integer is stored as a decimal string user property, for example 1 becomes "1".
     */
    public void analytics_first_launch(final int first_launch) {
        FirebaseAnalytics.getInstance(this).setUserProperty("first_launch",
            Integer.toString(first_launch));
        Log.d(TAG, "analytics_first_launch()");
    }

    /**
     * On Android the array starts with the stack-walking frames and this method's own frame, so
     * element 3 names the method that called analytics_error. The event "null_error" carries that
     * "method:line" text as its trace parameter.
     */
    private void analytics_error() {
        StackTraceElement se =  Thread.currentThread().getStackTrace()[3];
        String trace = se.getMethodName() + ":" + se.getLineNumber();
        Log.e(TAG, "analytics_error() trace = " + trace);
        analytics_param_string("trace", trace);
        analytics_event("null_error");
    }

    /**
     * Turning collection off also deletes reports that were queued but not yet sent.
     */
    public void crashlytics_enable(final boolean enabled) {
        Log.v(TAG, "crashlytics_enable(" + enabled + ")");
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
        if (!enabled)
            FirebaseCrashlytics.getInstance().deleteUnsentReports();        
    }

    /**
     * Set by consent_show_os(false) and read by ad_init_os and by the privacy-options branch, so
     * that branch needs an earlier consent_show_os(false) to have run.
     */
    private ConsentInformation consentInformation;
    private ConsentForm consentForm;

    /**
     * Has two modes. With privacy_options set, the privacy options form is shown if one is
     * required; otherwise the privacy page opens. Without it, consent information is refreshed and
     * the consent form is loaded if one is available. Every path ends in consent_obtained or
     * consent_on_finished.
     */
    private void consent_show_os(final boolean privacy_options) {
        Log.v(TAG, "consent_show_os()");

        if (privacy_options) {
            if (consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The form has to be shown from the UI thread. On success consent_obtained
                        // runs again and re-reads the stored choices, so analytics and crash
                        // reporting follow the new answer.
                        UserMessagingPlatform.showPrivacyOptionsForm(Fancade.this, formError -> {
                            if (formError != null) {
                                Log.e(TAG, "consent_show_os:presentPrivacyOptionsFormFromViewController formError = " + formError.getMessage());
                                consent_on_finished();
                            }
                            else {
                                consent_obtained();
                            }
                        });
                    }
                });
            } else {
                // When no privacy options form is required, the privacy page opens in a browser
                // and the flow ends at once.
                open_url(PRIVACY_POLICY);
                consent_on_finished();
            }
            return;
        }
        
        // Requests are tagged as not under the age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
            .Builder()
            .setTagForUnderAgeOfConsent(false)
            .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            Log.d(TAG, "onConsentInfoUpdateSuccess()");
                            // The consent information state was updated.
                            if (consentInformation == null) {
                                Log.e(TAG, "consentInformation == null");
                                analytics_error();
                                consent_on_finished();
                            }
                            else if (consentInformation.isConsentFormAvailable()) {
                                consent_form();
                            }
                            else {
                                consent_obtained();
                            }
                        }
                    },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.d(TAG, "onConsentInfoUpdateFailure(...) formError = " + formError.getMessage());
                        consent_on_finished();
                    }
                });
    }

    /**
     * Loads a consent form and acts on the current status. When the status is REQUIRED, the form
     * is shown, and dismissing it calls consent_form again, so the status is checked anew. The
     * loop ends once the status becomes OBTAINED or NOT_REQUIRED (consent_obtained) or UNKNOWN
     * (consent_on_finished).
     */
    private void consent_form() {
        UserMessagingPlatform.loadConsentForm(
                this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm newForm) {
                        consentForm = newForm;
                        Log.d(TAG, "consentInformation.getConsentStatus() = " +
                                consentInformation.getConsentStatus());
                        switch (consentInformation.getConsentStatus()) {
                            case ConsentInformation.ConsentStatus.UNKNOWN:
                                consent_on_finished();
                                break;
                            case ConsentInformation.ConsentStatus.REQUIRED:
                                // Native code is told the form is about to appear before show is
                                // called.
                                consent_on_showed();
                                  consentForm.show(Fancade.this,
                                          new ConsentForm.OnConsentFormDismissedListener() {
                                              @Override
                                              public void onConsentFormDismissed(FormError formError) {
                                                  Log.d(TAG, "onConsentFormDismissed(...)");
                                                  consent_form();
                                              }
                                          });
                                break;
                            case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                            case ConsentInformation.ConsentStatus.OBTAINED:
                                consent_obtained();
                                break;
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        Log.d(TAG, "consent_form:onConsentFormLoadFailure(...) formError = " + formError.getMessage());
                        consent_on_finished();
                    }
                }
                );
    }

    /**
     * Reads the IAB TCF values that the consent SDK writes to the default SharedPreferences. When
     * they are absent, the defaults are 0 and "0". Native code turns them into one flag that
     * drives analytics, ad personalization and crash reporting before consent_on_obtained is sent.
     */
    private void consent_obtained() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int gdprApplies = sp.getInt("IABTCF_gdprApplies", 0);
        String purposes = sp.getString("IABTCF_PurposeConsents", "0");

	boolean consentGiven = consent_is_given(gdprApplies, purposes);
	Log.v(TAG, "consent_given: " + consentGiven);
        analytics_enable(consentGiven, consentGiven);
        crashlytics_enable(consentGiven);

        consent_on_obtained();

    }

    /**
     * Shows a long toast on the UI thread. With title "Error" and message "x" the text is "Error",
     * a blank line, then "x"; a null title shows the message alone.
     */
    public void show_toast(final String title, final String message) {
        this.runOnUiThread(new Runnable() {
                public void run() {
                    String toastMsg = title != null ? title + "\n\n" + message : message;
                    Toast.makeText(Fancade.this, toastMsg, Toast.LENGTH_LONG).show();
                }
            });
    }

    /**
     * Copies every extra into a map and lets Gson serialize it, so values of any type that Gson
     * handles end up in the JSON passed to app_notify.
     */
    private static String bundle2Json(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return new Gson().toJson(map);
    }

    /**
     * Public and static so that the system can create it to deliver the alarms set by
     * notification_schedule. When the engine is running in front, the notification goes straight
     * to native code; otherwise a system notification is posted that reopens the activity.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String title = intent.getStringExtra("title");
            final String body = intent.getStringExtra("text");

            // The scheduled alarm stores its text under "text", but handle_notification_data and
            // the relaunched activity look for "body", so both keys are kept.
            intent.putExtra("body", body); // handle_notification_data expects "body"

            if (Fancade.did_init && Fancade.is_foreground)
                handle_notification_data(intent);
            else {

                NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Channels exist only from API 26 on; the channel is created the first time it is
                // missing and reused after that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    mNotificationManager.getNotificationChannel("world_unlocked") == null) {
                    NotificationChannel notificationChannel = new NotificationChannel("world_unlocked", "World unlocked",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }

                // The activity intent carries every extra, so tapping the notification brings the
                // title and body into onCreate or onNewIntent, where handle_notification_data
                // picks them up.
                Intent activityIntent = new Intent(context.getApplicationContext(),Fancade.class);
                activityIntent.putExtras(intent.getExtras());
                // Request code 0 with FLAG_UPDATE_CURRENT means all these notifications share one
                // PendingIntent, whose extras are replaced by the latest notification.
                PendingIntent pIntent = PendingIntent.getActivity(
                        context,
                        0,
                        activityIntent, 
                        PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setContentIntent(pIntent)
                    .setChannelId("world_unlocked");

                // Notification id 0 is used for every notification, so a new one replaces the one
                // still shown.
                mNotificationManager.notify(0, builder.build());
            }

         }
    }

    /**
     * Does nothing unless the intent has both "title" and "body" extras. When both are present,
     * the engine receives them together with all extras as JSON.
     */
    protected static void handle_notification_data(final Intent intent) {
        final Bundle bundle = intent.getExtras();
        if (bundle != null &&
            bundle.containsKey("title") &&
            bundle.containsKey("body")) {
                app_notify(bundle.getString("title"),
                    bundle.getString("body"),
                    bundle2Json(bundle));
            }
    }

    /**
     * With allow_flip true the screen is always locked to portrait. Otherwise it is locked to the
     * current orientation, including the reversed forms: landscape at ROTATION_270 becomes reverse
     * landscape, and portrait at ROTATION_180 becomes reverse portrait. An orientation that is
     * neither landscape nor portrait also falls back to portrait.
     */
    public void orientation_lock(final boolean allow_flip) {
    
        Log.v(TAG, "JAVA orientation_lock(" + allow_flip + ")");
        final int rotation = getWindowManager().getDefaultDisplay().getRotation();
        final int orientation_current = getResources().getConfiguration().orientation;

        int orientation_new = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if (!allow_flip) {

            // Lock to current orientation
            if (orientation_current == Configuration.ORIENTATION_LANDSCAPE) {
                // ROTATION_0 counts as landscape for devices whose natural orientation is
                // landscape, and ROTATION_90 is the usual landscape turn on a phone.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    orientation_new = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                else
                    orientation_new = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                
            } else if (orientation_current == Configuration.ORIENTATION_PORTRAIT) {
                // For natural-landscape devices portrait shows up at ROTATION_270, so it counts as
                // normal portrait; ROTATION_90 and ROTATION_180 give reverse portrait.
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
                    orientation_new = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                else
                    orientation_new = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        }

        this.setRequestedOrientation(orientation_new);
        this.orientation_locked = true;
    }

    public void orientation_unlock() {
        Log.v(TAG, "JAVA orientation_unlock()");
        // -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, which actually means 'unlocked'!
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        this.orientation_locked = false;
    }

    public boolean orientation_is_locked() {
        return this.orientation_locked;
    }

    /**
     * Only from API 23 on, where display modes exist. If the current mode does not round to 60 Hz,
     * the first supported mode with the same physical resolution that rounds to 60 Hz is chosen,
     * so 59.94 Hz counts as 60. If there is no such mode, the window is left as it was.
     */
    public void set_60_hz_mode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Display display = getWindowManager().getDefaultDisplay();
                            Display.Mode mode = display.getMode();
                            if (Math.round(mode.getRefreshRate()) != 60) {
                                Display.Mode[] modes = display.getSupportedModes();
                                Window window = Fancade.this.getWindow();
                                WindowManager.LayoutParams lp = window.getAttributes();
                                for (int i = 0; i < modes.length; i++) {
                                    Display.Mode current = modes[i];
                                    if (current.getPhysicalWidth() == mode.getPhysicalWidth() &&
                                        current.getPhysicalHeight() == mode.getPhysicalHeight() &&
                                        Math.round(current.getRefreshRate()) == 60) {
                                        lp.preferredDisplayModeId = current.getModeId();
                                        window.setAttributes(lp);
                                        break;
                                    }
                                }
                            }
                            // From API 30 on the GL surface also asks for a fixed 60 fps source
                            // rate. This needs the GL view to exist; any exception is only logged.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                Surface surface = view.getHolder().getSurface();
                                surface.setFrameRate(60.0f, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                            }
                        } catch (Exception ex) {
                            Log.v(TAG, "Exception when setting framerate " + ex.getMessage());
                        }
                    }
                });
        }
    }

    /**
     * Hides the status and navigation bars and lays out behind them. With the sticky flag, a swipe
     * shows the bars only for a short time. From API 28 on, content also extends into the display
     * cutout on the short edges.
     */
    public static void set_immersive_sticky(Activity activity, boolean first_boot) {

        View decorView = activity.getWindow().getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    |View.SYSTEM_UI_FLAG_FULLSCREEN
                    |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /**
     * The system can clear the immersive flags while the window is not focused, for example under
     * a dialog, so they are applied again on every focus gain.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            set_immersive_sticky(this, false);
        }
    }

    /**
     * Reports up to two display-cutout rectangles, scaled to GL view pixels, to native code.
     * Further rectangles are ignored, and a missing cutout or a device below API 28 gives all
     * zeros.
     */
    public void get_screen_insets() {
        float top1 = 0;
        float right1 = 0;
        float bottom1 = 0;
        float left1 = 0;
        float top2 = 0;
        float right2 = 0;
        float bottom2 = 0;
        float left2 = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout di = view.getRootWindowInsets().getDisplayCutout();
            if (di != null) {
                List<Rect> rects = di.getBoundingRects();
                for (int i=0; i<rects.size(); i++) {
                    Rect r = rects.get(i);
                    if (i==0) {
                        top1 = r.top;
                        right1 = r.right;
                        bottom1 = r.bottom;
                        left1 = r.left;
                    }
                    else if (i==1) {
                        top2 = r.top;
                        right2 = r.right;
                        bottom2 = r.bottom;
                        left2 = r.left;
                    }
                }
                // Cutout rects are in physical display pixels. If the view is 1080 px wide and the
                // physical width is 2160, then s = 0.5, and a rect with bottom 80 becomes 40.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Scale from physical display pixels to the GLSurfaceView width
                    float s = (float)view.getWidth() / getWindowManager().getDefaultDisplay().getMode().getPhysicalWidth();
                    top1 *= s;
                    right1 *= s;
                    bottom1 *= s;
                    left1 *= s;
                    top2 *= s;
                    right2 *= s;
                    bottom2 *= s;
                    left2 *= s;
                }
            }
        }
        set_screen_insets(left1, top1, right1, bottom1, left2, top2, right2, bottom2);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        // Touches are consumed but dropped until the engine has finished init, so native code
        // never sees pointers it was not ready for.
        if (!did_init)
            return true;

        // Masking with ACTION_MASK (255) strips the pointer index from the action. A second finger
        // going down with index 1 reports 0x0105, and the mask turns it into 5,
        // ACTION_POINTER_DOWN, so it reaches the case below.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
	    // Only the first finger produces ACTION_DOWN, so pointer index 0 is the new finger.
	    case MotionEvent.ACTION_DOWN:
                add_touch(e.getPointerId(0), e.getX(0), e.getY(0));
       	  	break;
	    // ACTION_UP comes from the last finger lifting, which is then at index 0.
	    case MotionEvent.ACTION_UP:
                remove_touch(e.getPointerId(0));
       	  	break;
	    // A move event carries every active pointer, so each one is sent, keyed by its pointer id,
	    // which stays the same for the whole gesture.
	    case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < e.getPointerCount(); i++)
                  update_touch(e.getPointerId(i), e.getX(i), e.getY(i));
      		break;
	    // Extra fingers are found through the action index; their ids keep them apart from the
	    // fingers already down.
	    case MotionEvent.ACTION_POINTER_DOWN:
                final int idx = e.getActionIndex();
                add_touch(e.getPointerId(idx), e.getX(idx), e.getY(idx));
      		break;
	    case MotionEvent.ACTION_POINTER_UP:
                remove_touch(e.getPointerId(e.getActionIndex()));
      		break;
	    // On cancel, the first pointer is removed and native code is then told to cancel the whole
	    // gesture.
	    case MotionEvent.ACTION_CANCEL:
                remove_touch(e.getPointerId(0));
                cancel_touch();
      		break;
	    default:
      		break;
      	}

        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * Does nothing if the accelerometer is already on; otherwise it registers at
     * SENSOR_DELAY_NORMAL. After this, onPause and onResume take over unregistering and
     * re-registering.
     */
    public void accelerometer_start() {
        if (sensor_manager == null) {
            sensor_manager = (SensorManager)getSystemService(SENSOR_SERVICE);
            accelerometer = sensor_manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensor_manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Unregisters and clears both fields, which also stops onResume from registering again.
     */
    public void accelerometer_stop() {
        if (sensor_manager != null) {
            sensor_manager.unregisterListener(this);
            sensor_manager = null;
            accelerometer = null;
        }
    }

    public boolean accelerometer_is_on() {
        return sensor_manager != null;
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Remaps device axes to engine axes: x = -values[0], y = -values[2], z = -values[1]. Then x
     * and z are rotated to match the display. Raw values (1, 2, 3) give (-1, -3, -2) at
     * ROTATION_0, (2, -3, -1) at ROTATION_90, (-2, -3, 1) at ROTATION_270 and (-1, -3, 2) at
     * ROTATION_180.
     */
    @Override
    public void onSensorChanged(SensorEvent ev) {

        float x = -ev.values[0];
        float y = -ev.values[2];
        float z = -ev.values[1];
        
        // Adjust the axes to the current display rotation
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90) {
          float swap = x;
          x = z * -1.0f;
          z = swap;
        }
        else if (rotation == Surface.ROTATION_270) {
          float swap = x * -1.0f;
          x = z;
          z = swap;
        }
        else if (rotation == Surface.ROTATION_180) {
          z *= -1.0f;
        }

        accelerometer_set(x, y, z);
    }

    /**
     * A null path shares text only. Paths ending in ".zip" are shared as ZIP, and every other path
     * is labelled PNG. The file is exposed through a FileProvider whose authority is the package
     * name plus ".provider", so the manifest must declare a provider with that authority that
     * covers the path.
     */
    public void share_file(String filepath, String str) {
        Log.v(TAG, "share_file('" + filepath + "', '" + str + "')");
        Intent share = new Intent(Intent.ACTION_SEND);
        if (filepath == null)
            share.setType("text/plain");
        else {
            if (filepath.endsWith(".zip"))
            	share.setType("application/zip");
            else
              	share.setType("image/png");
            final File photoFile = new File(filepath);
            share.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        photoFile));
            // Lets the receiving app read the content URI without holding storage permission.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        share.putExtra(Intent.EXTRA_TEXT, str);
        // The chooser's result comes back to onActivityResult under REQUEST_SHARE_FILE and ends in
        // share_file_finished.
        startActivityForResult(Intent.createChooser(share, "How would you like to share?"), REQUEST_SHARE_FILE);
    }

    /**
     * Only RESULT_OK counts as success; any other result code reports false.
     */
    public void asset_share_result(int resultCode) {
        share_file_finished(resultCode == Activity.RESULT_OK);
    }

    /**
     * Returns the data URI as text only for ACTION_VIEW intents that carry data; every other
     * intent gives null.
     */
    protected String get_view_action_url_string(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri == null)
                return null;
            return uri.toString();
        }
        return null;
    }

    protected void set_oncreate_deeplink_url(Intent intent) {
        onCreateUrlString = get_view_action_url_string(intent);
    }

    /**
     * One-shot: the stored launch URL is opened once and then cleared, so a second call does
     * nothing.
     */
    public void handle_oncreate_deeplink() {
        if (onCreateUrlString != null) {
            menu_deeplink_open(onCreateUrlString);
            onCreateUrlString = null;
        }
    }

    /**
     * Used for intents reaching the running activity, which can open the link at once instead of
     * storing it.
     */
    protected void deeplink_open(Intent intent) {
        final String url_string = get_view_action_url_string(intent);
        if (url_string != null)
            menu_deeplink_open(url_string);
    }

    /**
     * Blocking GET that returns the body, or null on any IOException, which includes HTTP error
     * statuses when getInputStream fails. It must not run on the main thread, where Android
     * rejects network access. Every line gets '\n' appended, so "a\r\nb" comes back as "a\nb\n".
     */
    public String fetch_url(String urlString, String auth_token) {
        Log.v(TAG, "fetch_url('" + urlString + "')");
        HttpURLConnection urlConnection = null;
        String result = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection)url.openConnection();
            // The Authorization header is sent only for a non-empty token, as "Bearer " followed
            // by the token.
            if (auth_token != null && auth_token.length() > 0)
                urlConnection.setRequestProperty("Authorization", "Bearer " + auth_token);
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader r = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                sb.append(line).append('\n');
            }
            result = sb.toString();
            Log.v(TAG, "Fetched: '" + result + "'");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // disconnect in finally releases the connection whether the read succeeded or threw.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return result;
    }

    /**
     * If no app can handle the URL, native code shows an info message that includes it.
     */
    public void open_url(String urlString) {
        Log.v(TAG, "open_url('" + urlString + "')");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            app_info("You have no browser!? I was trying to open this page for you: " + urlString);
        }
    }

    /**
     * From API 26 on, this opens the app's notification settings directly; older versions open the
     * general app details page.
     */
    public void open_settings_notification() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }

    /**
     * Posted to the UI thread; the clip is plain text labelled "Fancade".
     */
    public void copy_to_clipboard(final String str) {
        Log.v(TAG, "copy_to_clipboard('" + str + "')");
        runOnUiThread(new Runnable() {
                public void run() {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Fancade", str);
                    clipboard.setPrimaryClip(clip);
                }
            });
    }

    /**
     * Sends the user to the home screen instead of finishing, so the activity stays alive in the
     * background.
     */
    public void app_quit() {
        Log.v(TAG, "app_quit()");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Only ConnectionResult.SUCCESS counts; services that are missing, disabled or need an update
     * give false.
     */
    public boolean is_google_play_services_available() {
		Log.v(TAG, "is_google_play_services_available()");
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return code == ConnectionResult.SUCCESS;
    }

    /**
     * Schedules or cancels a one-off alarm that fires NotificationReceiver. The id becomes the
     * PendingIntent request code, so alarms with different ids live side by side.
     */
    public void notification_schedule(final int seconds,
                                      final int id,
                                      final String type,
                                      final String title,
                                      final String message) {
		Log.v(TAG, "notification_schedule(" + seconds + ", " +
              id + ", '" + type + "', '" + title + "', '" + message + "')");
        // The receiver reads "title" and "text"; "type" is added only when given and travels on
        // through the notification into the JSON data.
        Intent intent = new Intent(this.getApplicationContext(), NotificationReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("text", message);
        if (type != null)
            intent.putExtra("type", type);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                id,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
        // ELAPSED_REALTIME_WAKEUP counts from boot, including deep sleep, and wakes the device.
        // seconds * 1000L is computed as a long, so 3,000,000 seconds (3e9 ms) does not overflow
        // int.
        AlarmManager manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // -1 means cancel. A PendingIntent is matched by request code and intent, not by extras,
        // so the same id finds the alarm that notification_schedule set earlier with that id, and
        // FLAG_UPDATE_CURRENT gives that alarm the new title and text.
        if (seconds == -1)
            manager.cancel(pendingIntent);
        else
            manager.set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + seconds * 1000L,
                    pendingIntent
                    );
    }

    /**
     * Reports the current system setting for this app's notifications as 1 or 0.
     */
    public void notification_update_allowed() {
        final int allowed = NotificationManagerCompat
            .from(this)
            .areNotificationsEnabled()
            ? 1
            : 0;
        notification_set_allowed(allowed);
    }

    /**
     * Below API 33 no runtime permission exists, so nothing is requested and native code gets no
     * callback from this call.
     */
    public void notification_request_permission_native() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The result is delivered to requestPermissionLauncher's callback.
            requestPermissionLauncher.launch(
                    Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    /**
     * Opens the store listing in the Play Store app itself, because the intent is bound to that
     * package.
     */
    public void review_start() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(play_store_url));
        intent.setPackage("com.android.vending");
        startActivity(intent);
    }

    /**
     * The activity handles both purchase updates and connection state. Connection is asynchronous,
     * and onBillingSetupFinished then fetches the SKU details.
     */
    public void iap_init() {
        Log.v(TAG, "iap_init()");
        iap_state = IAPState.IAP_CONNECTING;
        billingClient = BillingClient
            .newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build();
        billingClient.startConnection(this);
    }

    /**
     * Ends the connection and drops the client.
     */
    public void iap_deinit() {
        Log.v(TAG, "iap_deinit()");
        billingClient.endConnection();
        billingClient = null;
    }

    /**
     * When connected, SKU details are queried for every entry in iaps_sku. When disconnected, a
     * connection is started instead, and its setup callback calls this method again. While
     * connecting nothing happens, because setup will fetch anyway.
     */
    public void iap_fetch_skus() {
        Log.v(TAG, "iap_fetch_skus()");

        if (iap_state == IAPState.IAP_CONNECTED) {
            List<String> iapSkuList = new ArrayList<>(Arrays.asList(iaps_sku));
            SkuDetailsParams.Builder
              params = SkuDetailsParams.newBuilder();
            params.setSkusList(iapSkuList).setType(BillingClient.SkuType.INAPP);
            try {
                // Results arrive in onSkuDetailsResponse
                billingClient.querySkuDetailsAsync(params.build(), this);
            }
            catch (Exception e) {
                Log.v(TAG, "querySkuDetailsAsync threw an error: " + e);
            }
        } else if (iap_state == IAPState.IAP_DISCONNECTED) {
            iap_init();
        }
    }

    /**
     * When connected, every in-app purchase that is already owned goes through handle_purchase, so
     * purchases completed while the app was closed still get verified. When disconnected, only a
     * connection is started, and a later call does the query.
     */
    public void iap_fetch_pending() {
        Log.v(TAG, "iap_fetch_pending()");
        if (iap_state == IAPState.IAP_CONNECTED) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                     .setProductType(BillingClient.ProductType.INAPP)
                     .build(),
                    new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                                purchases == null) {
                                return;
                            }
                            for (Purchase purchase : purchases) {
                                handle_purchase(purchase);
                            }
                        }
                    });
        } else if (iap_state == IAPState.IAP_DISCONNECTED) {
            iap_init();
        }
    }

    /**
     * Starts the store purchase UI for the item id, using the SKU details stored by
     * onSkuDetailsResponse. The purchase result arrives later in onPurchasesUpdated; this method
     * handles only failures to launch the flow.
     */
    public void iap_purchase(final int id) {
        if (iap_state != IAPState.IAP_CONNECTED) {
            app_error("Lost connection to Play Store. Please try again!");
            if (iap_state == IAPState.IAP_DISCONNECTED)
                iap_init();
            return;
        }

        SkuDetails skuDetails = iaps_details[id];

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build();
        BillingResult billingResult = billingClient.launchBillingFlow(this, flowParams);
        int responseCode = billingResult.getResponseCode();
        switch (responseCode) {
        case BillingClient.BillingResponseCode.OK:
          break;
        case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
          Log.v(TAG, "Error in launchBillingFlow: ITEM_ALREADY_OWNED (failed to consume previous purchase?)");
          app_error("Purchase failed: " + billingResult.getDebugMessage() + " Please try again!");
          break;
        default:
          Log.v(TAG, "Error in launchBillingFlow: code = " + billingResult.getResponseCode() +
                ", message = '" + billingResult.getDebugMessage() + "'");
          app_error("Purchase failed: " + billingResult.getDebugMessage() + " Please try again!");
        }
    }

    /**
     * Maps a verified product ID back to its item id before telling native code. An ID missing
     * from iaps_sku gives -1.
     */
    public void iap_verified(String productId, final String purchaseToken)
    {
        Log.v(TAG, "iap_verified(" + productId + ", " + purchaseToken + ")");
        iap_purchased(Arrays.asList(iaps_sku).indexOf(productId));
    }

    public void iap_reset() // Consumes all owned purchases
    {
        // Consuming an owned product lets it be bought again; purchases that are pending or in
        // another state are skipped. Results are only logged, and the effect shows after a
        // restart.
        Log.v(TAG, "iap_reset()");
        if (iap_state == IAPState.IAP_CONNECTED) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                     .setProductType(BillingClient.ProductType.INAPP)
                     .build(),
                    new PurchasesResponseListener() {
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK ||
                                purchases == null) {
                                return;
                            }
                            for (Purchase purchase : purchases) {
                                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                                  continue;
                                billingClient.consumeAsync(
                                    ConsumeParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build(),
                                    new ConsumeResponseListener() {
                                      @Override
                                      public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken) {
                                          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                              Log.v(TAG, "Consumed: " + purchaseToken + ", restart app to see effects!");
                                          } else {
                                              Log.v(TAG, "Failed to consume: " + purchaseToken);
                                          }
                                      }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Acknowledges a purchase token with the store. A non-OK response is shown to the user as an
     * info message, since the purchase itself has already gone through.
     */
    private void iap_acknowledge(String productId, String purchaseToken)
    {
        Log.v(TAG, "iap_acknowledge(" + purchaseToken + ")");

        AcknowledgePurchaseParams acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build();

        AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
            new AcknowledgePurchaseResponseListener() {
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    Log.v(TAG, "onAcknowledgePurchaseResponse billingResult.getResponseCode() = " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        app_info("Purchase succeeded, but reported an error: code = " + billingResult.getResponseCode() +
                                ", message = '" + billingResult.getDebugMessage() + "'");
                    }
                }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
    }

    /**
     * PURCHASED sends each product to native verification and acknowledges the purchase if that
     * has not been done yet. PENDING tells the user and ends the purchase flow as cancelled until
     * it completes. UNSPECIFIED_STATE is treated as a cancel.
     */
    private void handle_purchase(Purchase purchase) {

        switch (purchase.getPurchaseState()) {
        case Purchase.PurchaseState.UNSPECIFIED_STATE:
            iap_cancelled();
            break;
        case Purchase.PurchaseState.PURCHASED:
            // Get the product IDs from the purchase
            Log.v(TAG, "getProducts() = " + purchase.getProducts());
            for (String productId : purchase.getProducts()) {
                firebase_iap_verify(productId, purchase.getPurchaseToken());
                if (!purchase.isAcknowledged()) {
                    iap_acknowledge(productId, purchase.getPurchaseToken());
                }
            }
            break;
        case Purchase.PurchaseState.PENDING:
            app_info("Purchase pending. Will activate once completed!");
            iap_cancelled();
            break;
        }
    }


    // BillingClientStateListener

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Whatever the setup result, the state becomes CONNECTED and the SKU details are fetched
        // straight away.
        Log.v(TAG, "onBillingSetupFinished(...)");
        iap_state = IAPState.IAP_CONNECTED;
        iap_fetch_skus();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The next fetch or purchase call sees DISCONNECTED and starts a new connection.
        Log.v(TAG, "onBillingServiceDisconnected()");
        iap_state = IAPState.IAP_DISCONNECTED;
    }

    // SkuDetailsResponseListener

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

        // A null result or a null list is forced to ERROR and only logged. On success, each SKU's
        // details are stored under its item id, and a price string is sent to native code.
        Log.v(TAG, "onSkuDetailsResponse(" + billingResult + ", " + skuDetailsList + ")");

        int responseCode = BillingClient.BillingResponseCode.ERROR;
        String debugMessage;
        if (billingResult == null) {
            debugMessage = "Failed to fetch SKU details (billingResult == null)";
        } else if (skuDetailsList == null) {
            debugMessage = "Failed to fetch SKU details (skuDetailsList == null)";
        } else {
            responseCode = billingResult.getResponseCode();
            debugMessage = billingResult.getDebugMessage();
        }
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.v(TAG, "Error in onSkuDetailsResponse, responseCode = " + responseCode +
                  ", debugMessage = '" + debugMessage + "'");
        } else {
            for (SkuDetails skuDetails : skuDetailsList) {
                String sku = skuDetails.getSku();
                int id = Arrays.asList(iaps_sku).indexOf(sku);
                iaps_details[id] = skuDetails;

                // Prices come in micros: 5,000,000 becomes 5.0, which equals its int value, so it
                // is sent as "5 EUR"; 2,990,000 becomes 2.99 and is sent as "2.99 EUR".
                double price = skuDetails.getPriceAmountMicros() / 1000000.0;
                String currency = skuDetails.getPriceCurrencyCode();
                String str;
                if (price == (int)price)
                    str = String.format("%d %s", (int)price, currency);
                else
                    str = String.format("%s %s", price, currency);

                iap_price(id, str);
            }
        }
    }

    /**
     * Delivers purchases made through iap_purchase. OK with a null list is treated as an error. OK
     * sends each purchase through handle_purchase, a user cancel ends the flow, and any other code
     * shows the debug message as an error.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.v(TAG, "onPurchasesUpdated(billingResult = " + billingResult + ")");
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK
                && purchases == null) {
            responseCode = BillingClient.BillingResponseCode.ERROR;
            debugMessage = "Purchase failed (purchases == null)";
        }
        switch (responseCode) {
        case BillingClient.BillingResponseCode.OK:
            // Process the purchases
            for (Purchase purchase : purchases) {
                handle_purchase(purchase);
            }
            break;
        case BillingClient.BillingResponseCode.USER_CANCELED:
            // Handle an error caused by a user cancelling the purchase flow.
            iap_cancelled();
            break;
        default:
            // Handle any other error codes.
            Log.v(TAG, "Error in onPurchasesUpdated: " +
                  "responseCode = " + responseCode +
                  ", debugMessage = '" + debugMessage + "'");
            app_error("Purchase failed: " + debugMessage + " Please try again!");
        }
    }

    /**
     * Implemented in the native library loaded by the static initializer. consent_is_given
     * receives the IAB TCF values read in consent_obtained.
     */
    public static native boolean consent_is_given(int gdpr_applies, String purpose_consents);
    public static native void consent_on_showed();
    public static native void consent_on_obtained();
    public static native void consent_on_finished();

    /**
     * Called once for each product in a PURCHASED purchase, before acknowledgement.
     */
    public static native void firebase_iap_verify(String product, String purchase_token);

    public static native void iap_price(int item_id, String price);
    public static native void iap_purchased(int item_id);
    public static native void iap_cancelled();

    /**
     * The ad callbacks below are called on the render thread through Fancade.view.queueEvent.
     */
    public static native void ad_interstitial_on_loaded(boolean success);
    public static native void ad_interstitial_on_showed(boolean success);
    public static native void ad_rewarded_on_loaded(boolean success);
    public static native void ad_rewarded_on_showed(boolean success);
    public static native void ad_rewarded_on_rewarded();

    /**
     * Receives the axes after onSensorChanged has remapped them and adjusted them for display
     * rotation.
     */
    public static native void accelerometer_set(float x, float y, float z);

    public static native void ad_on_inited();
    public static native void keyboard_set_layout(int layout);
    public static native void import_games_done(String filepath);
    public static native void share_file_finished(boolean success);

    /**
     * Called in onCreate before the GL view exists; it receives the activity as a plain Object,
     * the asset manager and the app's files directory.
     */
    public static native void init_globals(Object ctx, AssetManager mgr, String path);

    /**
     * Width and height are real display pixels, and scale is the display density from
     * DisplayMetrics.
     */
    public static native void set_screen_size(int screen_w, int screen_h, float scale);
    /**
     * Two cutout rectangles in GL view pixels, sent by get_screen_insets; any rectangle that is
     * absent arrives as zeros.
     */
    public static native void set_screen_insets(float left1,
        float top1,
        float right1,
        float bottom1,
        float left2,
        float top2,
        float right2,
        float bottom2);

    /**
     * Lifecycle hooks. on_back is called for every back press, and on_destroy only after native
     * init has completed.
     */
    public static native boolean on_back();
    public static native void on_resume();
    public static native void on_pause();
    public static native void on_destroy();

    /**
     * pid is the MotionEvent pointer id, which stays the same for one finger through its gesture;
     * x and y are view coordinates.
     */
    public static native void add_touch(int pid, float x, float y);
    public static native void update_touch(int pid, float x, float y);
    public static native void remove_touch(int pid);
    public static native void cancel_touch();

    /**
     * app_webview_message receives text from page JavaScript, and also the close message sent when
     * opening a WebView fails.
     */
    public static native void app_error(String error);
    public static native void app_info(String info);
    public static native void app_webview_message(String msg);
    public static native void app_notify(String title, String body, String data);
    public static native void app_set_fcm_token(String token, String device_id);
    public static native void menu_deeplink_open(String path);
    public static native void notification_set_allowed(int allowed);
    public static native void notification_show_inapp(String title, String text);
}
