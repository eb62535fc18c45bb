package com.lorvetra.fancade;

import static com.lorvetra.fancade.Launch.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Launch, lifecycle, back, touch, tilt and screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<Fancade> controller;

    @After
    public void stop() {
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private long layoutCalls() {
        return engine().stream().filter(l -> l.startsWith("keyboard_set_layout")).count();
    }

    @Test
    public void launchInitsTheEngineAndUnlocksOnTheFirstFrame() {
        controller = Launch.start(Launch.launcherIntent(), true);
        Fancade app = controller.get();
        assertTrue(engine().stream().anyMatch(l -> l.startsWith("init_globals(com.lorvetra.fancade.Fancade")));
        assertTrue(engine().stream().anyMatch(l -> l.matches("set_screen_size\\(\\d+, \\d+, [\\d.]+\\)")));
        assertTrue(app.orientation_is_locked());
        assertFalse(engine().contains("JAVA on_did_init"));

        Launch.playFrames(1);
        assertTrue(engine().contains("JAVA on_did_init"));
        assertFalse(app.orientation_is_locked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
        assertEquals(0, layoutCalls());
    }

    @Test
    public void frenchAndGermanPickTheirKeyboardLayouts() {
        RuntimeEnvironment.setQualifiers("fr");
        controller = Launch.startReady();
        assertTrue(engine().contains("keyboard_set_layout(1)"));
        controller.pause().stop().destroy();

        RuntimeEnvironment.setQualifiers("de");
        controller = Launch.startReady();
        assertTrue(engine().contains("keyboard_set_layout(2)"));
        assertEquals(2, layoutCalls());
    }

    @Test
    public void withoutOpenGlEs2ThereIsAToastAndNoRenderer() {
        controller = Launch.start(Launch.launcherIntent(), false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error\n\nThis device does not support OpenGL ES 2.0", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) ReflectionHelpers.getStaticField(Fancade.class, "did_set_renderer"));
        assertFalse(engine().stream().anyMatch(l -> l.startsWith("set_screen_size")));
    }

    private ShadowSensorManager sensors() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        return shadowOf(manager);
    }

    private void addAccelerometer() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @Test
    public void lifecycleReachesTheEngineAndTheSensors() {
        addAccelerometer();
        controller = Launch.startReady();
        Fancade app = controller.get();
        app.accelerometer_start();

        controller.pause();
        assertTrue(engine().contains("on_pause()"));
        assertFalse(sensors().hasListener(app));
        controller.resume();
        assertTrue(engine().contains("on_resume()"));
        assertTrue(sensors().hasListener(app));

        app.getWindow().getDecorView().setSystemUiVisibility(0);
        app.onWindowFocusChanged(true);
        assertTrue((app.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        controller.pause().stop().destroy();
        controller = null;
        assertTrue(engine().contains("on_destroy()"));
    }

    @Test
    public void destroyBeforeInitDoesNotReachTheEngine() {
        Launch.start(Launch.launcherIntent(), true).pause().stop().destroy();
        assertTrue(engine().contains("on_pause()"));
        assertFalse(engine().contains("on_destroy()"));
    }

    @Test
    public void backReachesTheEngine() {
        controller = Launch.startReady();
        controller.get().onBackPressed();
        assertTrue(engine().contains("on_back()"));
    }

    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    @Test
    public void twoFingerGestureAndCancelReachTheEngine() {
        controller = Launch.start(Launch.launcherIntent(), true);
        Fancade app = controller.get();
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        assertFalse(engine().stream().anyMatch(l -> l.contains("_touch(")));

        Launch.playFrames(1);
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | SECOND, 10, 20, 30, 40));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | SECOND, 11, 21, 31, 41));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
        app.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 5, 6));
        assertEquals(List.of(
                "add_touch(0, 10.0, 20.0)", "add_touch(1, 30.0, 40.0)",
                "update_touch(0, 11.0, 21.0)", "update_touch(1, 31.0, 41.0)",
                "remove_touch(1)", "remove_touch(0)",
                "add_touch(0, 5.0, 6.0)", "remove_touch(0)", "cancel_touch()"),
            engine().stream().filter(l -> l.contains("_touch(")).toList());
    }

    @Test
    public void tiltIsRemappedForEachRotation() {
        addAccelerometer();
        controller = Launch.startReady();
        Fancade app = controller.get();
        app.accelerometer_start();
        app.accelerometer_start();
        assertTrue(app.accelerometer_is_on());
        assertEquals(1, sensors().getListeners().size());

        Sensor sensor = ((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ShadowDisplay display = shadowOf(app.getWindowManager().getDefaultDisplay());
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        float[][] readings = {{0, 0, 9.8f}, {2, 3, 5}, {2, 3, 5}, {2, 3, 5}, {2, 3, 5}};
        for (int i = 0; i < rotations.length; i++) {
            display.setRotation(rotations[i]);
            sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(readings[i]).build());
        }
        assertEquals(List.of(
                "accelerometer_set(-0.0, -9.8, -0.0)",
                "accelerometer_set(-2.0, -5.0, -3.0)",
                "accelerometer_set(3.0, -5.0, -2.0)",
                "accelerometer_set(-2.0, -5.0, 3.0)",
                "accelerometer_set(-3.0, -5.0, 2.0)"),
            engine().stream().filter(l -> l.startsWith("accelerometer_set")).toList());

        app.accelerometer_stop();
        assertFalse(app.accelerometer_is_on());
        assertFalse(sensors().hasListener(app));
    }

    private int lockAt(String qualifiers, int rotation) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Fancade app = controller.get();
        shadowOf(app.getWindowManager().getDefaultDisplay()).setRotation(rotation);
        app.orientation_lock(false);
        return app.getRequestedOrientation();
    }

    @Test
    public void orientationLocksToTheCurrentOneAndInsetsAreReported() {
        controller = Launch.startReady();
        Fancade app = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lockAt("port", Surface.ROTATION_0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, lockAt("port", Surface.ROTATION_180));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lockAt("land", Surface.ROTATION_90));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, lockAt("land", Surface.ROTATION_270));
        assertTrue(app.orientation_is_locked());

        app.orientation_lock(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, app.getRequestedOrientation());
        app.orientation_unlock();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, app.getRequestedOrientation());
        assertFalse(app.orientation_is_locked());

        app.get_screen_insets();
        assertTrue(engine().contains("set_screen_insets(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0)"));
    }
}
