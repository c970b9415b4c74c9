/*
 * Picks an EGL configuration in two passes: eglChooseConfig is first called with no array just to
 * learn how many configs match mConfigSpec, then again to fill an array of that size, and the
 * subclass's chooseBestConfig picks one. chooseConfig is final, so subclasses only customize the
 * pick. An empty match or a null pick raises IllegalArgumentException.
 */
package com.dorlalin.free.tapemachine.view;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Base chooser that queries all configs matching a spec and lets
 * subclasses pick one of them.
 */

abstract class BaseEglConfigChooser implements EglConfigChooser {
    protected int mConfigSpec[];

    public BaseEglConfigChooser(int[] configSpec) {
        mConfigSpec = configSpec;
    }

    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] num_config = new int[1];
        egl.eglChooseConfig(display, mConfigSpec, null, 0, num_config);

        int numConfigs = num_config[0];

        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs, num_config);
        EGLConfig config = chooseBestConfig(egl, display, configs);
        if (config == null) {
            throw new IllegalArgumentException("No config chosen");
        }
        return config;
    }

    abstract EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display,
            EGLConfig[] configs);
}
