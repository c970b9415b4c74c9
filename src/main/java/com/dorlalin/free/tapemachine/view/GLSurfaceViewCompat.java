/*
 * Drives GL rendering on a SurfaceView through a render thread that the view creates and discards
 * itself. The holder callbacks record surface presence and size in hasSurface, viewWidth and
 * viewHeight whether or not a thread exists, and forward each change to the thread when there is
 * one. onPause ends and drops the thread. onResume builds a new thread and replays the recorded
 * state to it, so setRenderer must come before onResume, and onResume and onPause must alternate
 * to keep at most one thread.
 */
package com.dorlalin.free.tapemachine.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;

public class GLSurfaceViewCompat extends SurfaceView implements SurfaceHolder.Callback {
  static final Semaphore rendererLock = new Semaphore(1);

  private GLRenderThread renderThread;
  private Renderer renderer;
  private boolean hasSurface;
  private int viewWidth;
  private int viewHeight;
  private int renderMode;

  EglConfigChooser configChooser;

  public GLSurfaceViewCompat(Context context) {
    super(context);
    configureHolder();
  }

  public GLSurfaceViewCompat(Context context, AttributeSet attrs) {
    super(context, attrs);
    configureHolder();
  }

  private void configureHolder() {
    SurfaceHolder h = getHolder();
    h.addCallback(this);
    h.setType(SurfaceHolder.SURFACE_TYPE_GPU);
    renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
  }

  /**
   * Once a non-null renderer is set, any further call throws. Each render thread created in
   * onResume is given this renderer.
   */
  public final void setRenderer(Renderer r) {
    if (renderer != null) {
      throw new IllegalStateException("setRenderer has already been called for this instance.");      
    }
    renderer = r;
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // With no running thread, only the flag is stored, and onResume replays it later.
    if (renderThread != null) {
      renderThread.cancelReleaseSurface();
    }
    hasSurface = true;
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    if (renderThread != null) {
      renderThread.requestReleaseSurface();
    }
    hasSurface = false;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    if (renderThread != null) {
      renderThread.setSize(w, h);
    }
    // Size is stored even without a thread so onResume can pass it on.
    viewWidth = w;
    viewHeight = h;
  }

  /**
   * Stops and discards the render thread, if any.
   */
  public void onPause() {
    if (renderThread != null) {
      renderThread.onPause();
      renderThread.requestExitAndWait();
      // Dropping the reference makes the next onResume start a fresh thread, and queueEvent
      // ignores events until then.
      renderThread = null;
    }
  }

  /**
   * Starts a new render thread and replays the known surface state to it.
   */
  public void onResume() {
    // The default chooser is created only when none has been set by the first resume.
    if (configChooser == null) {
      configChooser = new Rgb565ConfigChooser();
    }
    renderThread = new GLRenderThread(this, renderer);
    renderThread.start();
    renderThread.setRenderMode(renderMode);
    if (hasSurface) {
      renderThread.cancelReleaseSurface();
    }
    // Size is replayed only after surfaceChanged has reported a positive width and height.
    if ((viewWidth > 0) && (viewHeight > 0)) {
      renderThread.setSize(viewWidth, viewHeight);
    }
    renderThread.onResume();
  }

  public final void queueEvent(Runnable r) {
    // Events queued while no thread exists, for example between onPause and onResume, are dropped.
    if (renderThread != null) {
      renderThread.queueEvent(r);
    }
  }
}
