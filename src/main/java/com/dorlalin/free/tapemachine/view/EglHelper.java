package com.dorlalin.free.tapemachine.view;

import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * An EGL helper class.
 */

final class EglHelper {
	final GLSurfaceViewCompat view;

	/**
	 * The Constructor.
	 * 
	 * @param glSurfaceView
	 *            the gl surface view
	 */
	public EglHelper(GLSurfaceViewCompat glSurfaceView) {
		this.view = glSurfaceView;
	}

	EGL10 egl;
	EGLDisplay eglDisplay;
	EGLSurface eglSurface;
	EGLConfig eglConfig;
	EGLContext eglContext;

	/**
	 * Initialize EGL with the configuration picked by the view's config chooser.
	 */
	public final void start() {
		// The order is fixed: display, initialize, choose config, create context. Each step needs
		// the previous one's result.
		this.egl = (EGL10) EGLContext.getEGL();
		/*
		 * Get to the default display.
		 */
		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		/*
		 * We can now initialize EGL for that display
		 */
		int[] version = new int[2];
		egl.eglInitialize(eglDisplay, version);
		// The view's configChooser must be set before start is called.
		EglConfigChooser configChooser = view.configChooser;
		eglConfig = configChooser.chooseConfig(egl, eglDisplay);

		/*
		 * Create an EGL context. We want to do this as rarely as we can, because an EGL context is
		 * a somewhat heavy object.
		 */
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
		// The surface is created elsewhere. Null here tells finish there is no surface to release.
		eglSurface = null;
	}

	/**
	 * Replaces any previous surface with one for the holder and makes it current.
	 */
	public final GL createSurface(SurfaceHolder holder) {
		if (eglSurface != null) {
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
		}
		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, holder, null);
		egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		return eglContext.getGL();
	}

	public final void swap() {
		egl.eglSwapBuffers(eglDisplay, eglSurface);
	}

	/**
	 * Terminate EGL.
	 */
	public final void finish() {
		if (eglSurface != null) {
			// The surface must be unbound from the current thread before it is destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
		// The context is destroyed before the display is terminated. Each field is nulled, so a
		// second finish does nothing.
		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
		}
		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
}
