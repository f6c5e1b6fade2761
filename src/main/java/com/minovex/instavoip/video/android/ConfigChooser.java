/*
 * Chooses the EGL configuration for an OpenGL ES 2.0 surface. It asks EGL for every ES 2 config of
 * at least 4 bits per colour and returns the first one whose red, green, blue and alpha sizes
 * equal the requested ones exactly and whose depth and stencil are at least as large. If none
 * matches, it falls back to the first config EGL lists.
 */
package com.minovex.instavoip.video.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an OpenGL ES 2.0 config with exactly the requested colour sizes and at least the
 * requested depth and stencil sizes; the first config offered if none matches.
 */
class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
	/**
	 * The EGL renderable-type bit for OpenGL ES 2, which EGL10 does not define.
	 */
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private final int red, green, blue, alpha, depth, stencil;

	public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
		red = r; green = g; blue = b; alpha = a;
		this.depth = depth; this.stencil = stencil;
	}

	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		// These minimums only filter the candidates; the exact colour sizes are checked in the
		// loop below.
		int[] attribs = { EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
				EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE };
		int[] count = new int[1];
		// Called first with a null array just to learn how many configs match, so the array below
		// can be sized.
		egl.eglChooseConfig(display, attribs, null, 0, count);
		if (count[0] <= 0) {
			throw new IllegalArgumentException("No EGL configs match");
		}
		EGLConfig[] configs = new EGLConfig[count[0]];
		egl.eglChooseConfig(display, attribs, configs, count[0], count);
		for (EGLConfig config : configs) {
			if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) >= depth
					&& attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) >= stencil
					&& attrib(egl, display, config, EGL10.EGL_RED_SIZE) == red
					&& attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == green
					&& attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blue
					&& attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alpha) {
				// With 5, 6, 5, 0 requested and depth 16, a config of 8/8/8/8 is skipped and a
				// 5/6/5/0 one with depth 24 is taken.
				return config;
			}
		}
		return configs[0];
	}

	private static int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
		int[] value = new int[1];
		// A failed query reads as 0, so it still passes a depth or stencil minimum of 0 but fails
		// any nonzero colour size.
		return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
	}
}
