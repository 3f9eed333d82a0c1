/*
 * Stand-in for the device's OpenGL rendering, which Robolectric lacks: it has no EGL surface, so a
 * GLSurfaceView never calls its renderer. Here the renderer that a view is given runs on the
 * thread that asks for a frame: the first request creates the surface, a request that finds the
 * view resized sizes it, and each request draws one frame.
 */
package jp.ralrerio.zoidsviewer.stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceRenderer extends ShadowGLSurfaceView {

	@RealObject
	private GLSurfaceView view;
	private GLSurfaceView.Renderer renderer;
	private boolean surfaceCreated = false;
	private int width = -1;
	private int height = -1;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected synchronized void requestRender() {
		if (renderer == null) {
			return;
		}
		if (!surfaceCreated) {
			surfaceCreated = true;
			renderer.onSurfaceCreated(null, null);
		}
		if (width != view.getWidth() || height != view.getHeight()) {
			width = view.getWidth();
			height = view.getHeight();
			renderer.onSurfaceChanged(null, width, height);
		}
		renderer.onDrawFrame(null);
	}
}
