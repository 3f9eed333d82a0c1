package jp.ralrerio.zoidsviewer.gcdongle;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.ralrerio.zoidsviewer.nativeInterface.GCRender;

/**
 * The video view: the native client draws each frame of the stream into it when asked
 * through requestRender().
 */
public class GCClientBufferView extends GLSurfaceView {

	public GCClientBufferView(Context context) {
		super(context);
	}

	public void startRenderer() {
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				GCRender.init();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GCRender.resizeScreen(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				GCRender.render();
			}
		});
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	// The session is over: no more frames are drawn.
	public void exitView() {
		onPause();
	}
}
