package com.lorvetra.fancade;

import static com.lorvetra.fancade.Launch.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.google.android.ump.UserMessagingPlatform;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Ads and consent through the Mobile Ads and UMP stand-ins. */
public class AdsConsentTest extends RunningGame {

    /** Waits for what another thread (the ad thread, the GL thread) does. */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, done.getAsBoolean());
    }

    private static void await(String tag, String line) throws InterruptedException {
        await(line, () -> Launch.log(tag).contains(line));
    }

    private boolean nullError() {
        return Launch.log("analytics").stream().anyMatch(l -> l.startsWith("event null_error {trace="));
    }

    private void consent(boolean privacyOptions) {
        ReflectionHelpers.callInstanceMethod(app, "consent_show_os", ClassParameter.from(boolean.class, privacyOptions));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adsInitOnlyAfterConsent() throws InterruptedException {
        app.ad_init_os();
        await("null_error event", this::nullError);
        assertFalse(Launch.log("ads").stream().anyMatch(l -> l.startsWith("initialize")));

        consent(false);
        app.ad_init_os();
        await(Fancade.TAG, "ad_on_inited()");
    }

    @Test
    public void interstitialLoadsAndShowsOnce() throws InterruptedException {
        app.ad_interstitial_show_os();
        assertTrue(nullError());

        app.ad_interstitial_load_os("", true);
        await(Fancade.TAG, "ad_interstitial_on_loaded(false)");
        app.ad_interstitial_load_os("unit-1", false);
        await(Fancade.TAG, "ad_interstitial_on_loaded(true)");
        assertTrue(Launch.log("ads").contains("load interstitial unit-1 extras Bundle[{npa=1}]"));

        app.ad_interstitial_show_os();
        await(Fancade.TAG, "ad_interstitial_on_showed(true)");
        app.ad_interstitial_show_os();
        await(Fancade.TAG, "ad_interstitial_on_showed(false)");
    }

    @Test
    public void rewardedAdRewardsThenCloses() throws InterruptedException {
        app.ad_rewarded_load_os("unit-2", true);
        await(Fancade.TAG, "ad_rewarded_on_loaded(true)");
        assertTrue(Launch.log("ads").contains("load rewarded unit-2 extras null"));
        app.ad_rewarded_show_os();
        await(Fancade.TAG, "ad_rewarded_on_showed(true)");
        List<String> engine = engine();
        assertTrue(engine.indexOf("ad_rewarded_on_rewarded()") >= 0);
        assertTrue(engine.indexOf("ad_rewarded_on_rewarded()") < engine.indexOf("ad_rewarded_on_showed(true)"));
    }

    @Test
    public void testLabIsDetectedFromTheSystemSetting() {
        assertFalse(app.ad_testlab_detect());
        Settings.System.putString(app.getContentResolver(), "firebase.test.lab", "true");
        assertTrue(app.ad_testlab_detect());
    }

    @Test
    public void outsideTheRegionConsentNeedsNoFormAndPrivacyOpensThePolicy() {
        consent(false);
        assertEquals(List.of("consent_is_given(0, 0)", "consent_on_obtained()"),
            engine().stream().filter(l -> l.matches("consent_(on_|is_given).*")).toList());
        assertTrue(Launch.log("analytics").contains("collection on"));
        assertTrue(Launch.log("crashlytics").contains("collection on"));

        consent(true);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.studio.example/privacy/", page.getDataString());
        assertTrue(engine().contains("consent_on_finished()"));
    }

    private void answer(String purposes) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_PurposeConsents", purposes).apply();
    }

    @Test
    public void insideTheRegionTheFormDecidesAnalyticsAndCrashReports() {
        UserMessagingPlatform.setInConsentRegion(app, true);
        answer("0111");
        consent(false);
        assertEquals(List.of("consent_on_showed()", "consent_is_given(1, 0111)", "consent_on_obtained()"),
            engine().stream().filter(l -> l.matches("consent_(on_|is_given).*")).toList());
        assertTrue(Launch.log("analytics").contains("collection off"));
        assertTrue(Launch.log("crashlytics").contains("unsent reports deleted"));

        answer("1111");
        consent(true);
        assertTrue(engine().contains("consent_is_given(1, 1111)"));
        assertEquals("collection on", Launch.log("analytics").get(Launch.log("analytics").size() - 1));
        assertFalse(engine().contains("consent_on_finished()"));
    }
}
