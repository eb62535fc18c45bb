package com.lorvetra.fancade;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a start, as Android does it: Fancade from its launcher intent on a device
 * with OpenGL ES 2.0, then the GL thread's surface and first frames. Run with
 * mvn -B test -Dtest=Launch; it prints what reached the log under the tag "fancade".
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), Fancade.class);
    }

    /** Creates, starts and resumes Fancade on a device that reports OpenGL ES 2.0, or not. */
    static ActivityController<Fancade> start(Intent intent, boolean es2) {
        ActivityController<Fancade> controller = Robolectric.buildActivity(Fancade.class, intent);
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = es2 ? 0x20000 : 0x10000;
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE))
            .setDeviceConfigurationInfo(info);
        return controller.setup();
    }

    /** What the GL thread does once a surface exists: the engine finishes its start on the first frame. */
    static void playFrames(int frames) {
        GLSurfaceView view = ReflectionHelpers.getStaticField(Fancade.class, "view");
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        for (int i = 0; i < frames; i++)
            renderer.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<Fancade> startReady() {
        ActivityController<Fancade> controller = start(launcherIntent(), true);
        playFrames(1);
        return controller;
    }

    static List<String> log(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    /** What the activity and the engine logged under the tag "fancade". */
    static List<String> engine() {
        return log(Fancade.TAG);
    }

    @Test
    public void launch() {
        ActivityController<Fancade> controller = start(launcherIntent(), true);
        playFrames(3);
        controller.pause().stop().destroy();
        for (String line : engine())
            System.out.println(line);
    }
}
