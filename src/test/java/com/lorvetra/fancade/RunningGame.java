/*
 * Gives each subclass a fresh Fancade activity in app, with its controller, made before every test
 * and torn down after it, so no activity state carries from one test to the next.
 */
package com.lorvetra.fancade;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test on a game started as Launch does and past the engine's first frame; destroyed after. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningGame {

    protected ActivityController<Fancade> controller;
    protected Fancade app;

    @Before
    public void start() {
        controller = Launch.startReady();
        app = controller.get();
    }

    @After
    public void stop() {
        // Pause comes before stop and destroy, the order the activity lifecycle expects, on the
        // controller this test's start created.
        controller.pause().stop().destroy();
    }
}
