/*
 * Calls the service hooks of a running Fancade and checks what they leave behind. Launch.log(name)
 * gives the lines one service recorded, and engine() gives the lines the engine received.
 * Asynchronous answers are posted to the main looper, so the tests that expect them idle it before
 * reading engine().
 */
package com.lorvetra.fancade;

import static com.lorvetra.fancade.Launch.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;

import java.util.List;

/** The Firebase stand-ins and the real GoogleApiAvailability. */
public class ServicesTest extends RunningGame {

    @Test
    public void eventsCarryTheirOwnParametersOnly() {
        app.analytics_param_string("level", "castle");
        app.analytics_param_long("score", 42);
        app.analytics_param_double("time", 1.5);
        app.analytics_event("x");
        app.analytics_event("y");
        // Parameters set before x are attached to x only, and y right after has an empty map, so
        // the pending parameters are cleared once an event is sent.
        assertEquals(List.of("event x {level=castle, score=42, time=1.5}", "event y {}"), Launch.log("analytics"));
    }

    @Test
    public void disabledAnalyticsRecordNoEvents() {
        app.analytics_enable(false, false);
        app.analytics_first_launch(1);
        app.analytics_event("x");
        // With collection off, event x leaves no line, while the user properties set before and
        // after it are still recorded.
        assertEquals(List.of("user property allow_personalized_ads = false", "collection off",
                "user property first_launch = 1"), Launch.log("analytics"));
    }

    @Test
    public void crashReportsOffDropsUnsentReports() {
        app.crashlytics_enable(false);
        assertEquals(List.of("collection off", "unsent reports deleted"), Launch.log("crashlytics"));
    }

    @Test
    public void pushTokenReachesTheEngineWithTheDeviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e2f0c1d9a7b3e41");
        assertEquals("5e2f0c1d9a7b3e41", app.get_device_id());
        app.fcm_request_token();
        app.fcm_request_token();
        // Runs the callbacks posted to the main looper, which carry the tokens to the engine;
        // before this no app_set_fcm_token line is expected.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> tokens = engine().stream().filter(l -> l.startsWith("app_set_fcm_token(")).toList();
        assertEquals(2, tokens.size());
        // Two requests on one device give the same token.
        assertEquals(tokens.get(0), tokens.get(1));
        // \w+ requires a non-empty token of word characters, followed by the device id set above.
        assertTrue(tokens.get(0).matches("app_set_fcm_token\\(\\w+, 5e2f0c1d9a7b3e41\\)"));
    }

    @Test
    public void topicsAreSubscribedAndUnsubscribed() {
        app.subscribe_to_topic("news");
        app.unsubscribe_to_topic("news");
        shadowOf(Looper.getMainLooper()).idle();
        // The messaging log shows the topic set after each call: [news] after subscribing, then
        // empty after unsubscribing.
        assertEquals(List.of("topics [news]", "topics []"), Launch.log("messaging"));
        assertTrue(engine().contains("Subscribed: true news"));
        assertTrue(engine().contains("Unsubscribed: true news"));
    }

    @Test
    public void playServicesAreNotOnThisHost() {
        // This test host has no Google Play services, so the real availability check reports
        // false.
        assertFalse(app.is_google_play_services_available());
    }
}
