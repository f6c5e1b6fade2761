/*
 * Creates and destroys the OpenGL ES context for a video surface, asking EGL for client version 2
 * so it matches the ES 2 config chosen for that surface.
 */
package com.minovex.instavoip.video.android;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates the OpenGL ES 2.0 context the video renderer draws with.
 */
class ContextFactory implements GLSurfaceView.EGLContextFactory {
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
		int[] attribList = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		// EGL_NO_CONTEXT makes the new context share no objects with any other context.
		return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribList);
	}

	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
