package com.lorvetra.fancade;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Runs on the GL thread and hands the surface's life to the engine, which draws each frame itself.
 */
public class RendererWrapper implements GLSurfaceView.Renderer {

    public RendererWrapper(Context context) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surface_created();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        surface_changed(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        draw_frame();
    }

    public static native void surface_created();
    public static native void surface_changed(int width, int height);
    public static native void draw_frame();
}
