/*
 * Chooses the EGL config whose color, alpha, depth and stencil sizes lie nearest to fixed targets.
 * The constructor queries configs with a spec of 4/4/4 RGB, 0 alpha, 16 depth and 0 stencil.
 * chooseBestConfig then scores each returned config by the summed absolute difference from the
 * size fields. The size fields only affect that scoring; the query spec is fixed in the
 * constructor.
 */
package com.dorlalin.free.tapemachine.view;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Choose a configuration with BEST matching rgba channels for the configured
 * parameters.
 */
class ClosestRgbConfigChooser extends BaseEglConfigChooser {
	/**
	 * One-element buffer that getAttrib reuses for every attribute query on this instance.
	 */
	private int[] tmpValue = new int[1];

	/**
	 * Red size.
	 */
	protected int redSize = 4;

	/**
	 * Green size.
	 */
	protected int greenSize = 4;

	/**
	 * Blue size.
	 */
	protected int blueSize = 4;

	/**
	 * Alpha size.
	 */
	protected int alphaSize = 0;

	/**
	 * depth size.
	 */
	protected int depthSize = 16;

	/**
	 * Stencil size.
	 */
	protected int stencilSize = 0;

	/**
	 * The Constructor.
	 */
	public ClosestRgbConfigChooser() {
		super(new int[] {
				EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_NONE
		});
	}

	/**
	 * @see com.dorlalin.free.tapemachine.view.BaseEglConfigChooser#chooseBestConfig(javax.microedition.khronos.egl.
	 *      EGL10, javax.microedition.khronos.egl.EGLDisplay,
	 *      javax.microedition.khronos.egl.EGLConfig[])
	 */
	@Override
	public final EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		EGLConfig closestConfig = null;
		// Starting bound: a config scoring 1000 or more is never picked, and if none beats it null
		// is returned, which the base class turns into an exception.
		int closestDistance = 1000;
		for (EGLConfig config : configs) {
			int r = getAttrib(egl, display, config, EGL10.EGL_RED_SIZE);
			int g = getAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE);
			int b = getAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE);
			int a = getAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE);
			int d = getAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE);
			int s = getAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE);
			// Example: a 5/6/5 config with depth 16 and no alpha or stencil scores 1+2+1 = 4,
			// while 8/8/8/8 with depth 24 and stencil 8 scores 4+4+4+8+8+8 = 36, so the 5/6/5
			// config wins.
			int distance = Math.abs(r - redSize) + Math.abs(g - greenSize) + Math.abs(b - blueSize)
					+ Math.abs(a - alphaSize) + Math.abs(d - depthSize) + Math.abs(s - stencilSize);
			// Strict comparison, so among equal scores the first config in the array is kept.
			if (distance < closestDistance) {
				closestDistance = distance;
				closestConfig = config;
			}
		}
		return closestConfig;
	}

	private int getAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		// A failed query counts as a size of 0.
		return egl.eglGetConfigAttrib(display, config, attribute, tmpValue) ? tmpValue[0] : 0;
	}
}
