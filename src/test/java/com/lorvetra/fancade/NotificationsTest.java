package com.lorvetra.fancade;

import static com.lorvetra.fancade.Launch.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** Deep links, local notifications and the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private static final String LINK = "fancade://world/7";

    private ActivityController<Fancade> controller;

    @After
    public void stop() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private static long count(String line) {
        return engine().stream().filter(line::equals).count();
    }

    private static long notifies() {
        return engine().stream().filter(l -> l.startsWith("app_notify(Title, Body, {")).count();
    }

    private static Intent view(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setClass(RuntimeEnvironment.getApplication(), Fancade.class);
        return link == null ? intent : intent.setData(Uri.parse(link));
    }

    @Test
    public void launchLinkOpensOnceTheEngineIsReady() {
        controller = Launch.start(view(LINK), true);
        assertEquals(0, count("menu_deeplink_open(" + LINK + ")"));
        Launch.playFrames(1);
        controller.get().handle_oncreate_deeplink();
        assertEquals(1, count("menu_deeplink_open(" + LINK + ")"));
    }

    @Test
    public void linkToTheRunningAppOpensAtOnce() {
        controller = Launch.startReady();
        controller.newIntent(view(null));
        assertTrue(engine().stream().noneMatch(l -> l.startsWith("menu_deeplink_open")));
        controller.newIntent(view(LINK));
        assertEquals(1, count("menu_deeplink_open(" + LINK + ")"));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void schedulingSetsAndCancelsAnAlarmPerId() {
        controller = Launch.startReady();
        Fancade app = controller.get();
        app.notification_schedule(60, 7, "world", "Title", "Body");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.getTriggerAtMs(), 1000);
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Fancade.NotificationReceiver.class.getName(), broadcast.getComponent().getClassName());
        assertEquals("Title", broadcast.getStringExtra("title"));
        assertEquals("Body", broadcast.getStringExtra("text"));
        assertEquals("world", broadcast.getStringExtra("type"));

        app.notification_schedule(30, 8, null, "Other", "Text");
        assertEquals(2, alarms().getScheduledAlarms().size());
        app.notification_schedule(-1, 7, "world", "Title", "Body");
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("Other", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("title"));
        app.notification_schedule(20, 8, null, "New", "Later");
        assertEquals(1, alarms().getScheduledAlarms().size());
        broadcast = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("New", broadcast.getStringExtra("title"));
        assertEquals("Later", broadcast.getStringExtra("text"));
    }

    private static void fire() throws PendingIntent.CanceledException {
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmReachesTheRunningGame() throws PendingIntent.CanceledException {
        controller = Launch.startReady();
        controller.get().notification_schedule(60, 7, "world", "Title", "Body");
        fire();
        assertEquals(1, notifies());
        assertTrue(engine().stream().anyMatch(l -> l.startsWith("app_notify(") && l.contains("\"type\":\"world\"")));
    }

    @Test
    public void alarmInTheBackgroundPostsANotificationThatOpensTheGame() throws PendingIntent.CanceledException {
        controller = Launch.startReady();
        controller.get().notification_schedule(60, 7, "world", "Title", "Body");
        controller.pause();
        fire();
        fire();
        assertEquals(0, notifies());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, manager.getNotificationChannels().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("world_unlocked", notification.getChannelId());
        assertEquals(R.drawable.notification, notification.getSmallIcon().getResId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Fancade.class.getName(), tap.getComponent().getClassName());
        controller.resume();
        controller.newIntent(tap);
        assertEquals(1, notifies());
        controller.pause().stop().destroy();

        controller = Launch.start(tap, true);
        assertEquals(1, notifies());
        Launch.playFrames(1);
        assertEquals(2, notifies());
    }

    @Test
    public void permissionAndSettingsReachTheEngine() {
        controller = Launch.startReady();
        Fancade app = controller.get();
        app.notification_update_allowed();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        app.notification_update_allowed();

        for (int result : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            // a fresh activity each time: one request at a time is answered
            controller.pause().stop().destroy();
            controller = Launch.startReady();
            app = controller.get();
            app.notification_request_permission_native();
            ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
            assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(request.requestedPermissions));
            app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        }
        assertEquals(List.of("notification_set_allowed(1)", "notification_set_allowed(0)", "notification_set_allowed(1)", "notification_set_allowed(0)"),
            engine().stream().filter(l -> l.startsWith("notification_set_allowed")).toList());

        app.open_settings_notification();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.lorvetra.fancade", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
