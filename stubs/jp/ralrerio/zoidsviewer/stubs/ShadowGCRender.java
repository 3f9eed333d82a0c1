/*
 * Stand-in for the native streaming client's video output behind GCRender; Robolectric runs these
 * methods in place of its native ones. It draws nothing: it prints the surface it is given and
 * counts the frames it is asked to draw.
 */
package jp.ralrerio.zoidsviewer.stubs;

import java.util.concurrent.atomic.AtomicInteger;

import jp.ralrerio.zoidsviewer.nativeInterface.GCRender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GCRender.class)
public class ShadowGCRender {

	/** The frames drawn since the surface was created. */
	public static final AtomicInteger frames = new AtomicInteger();

	@Implementation
	protected static void gc_init() {
		frames.set(0);
		System.out.println("[native client stand-in] render init");
	}

	@Implementation
	protected static void gc_resize_screen(int width, int height) {
		System.out.println("[native client stand-in] render size " + width + "x" + height);
	}

	@Implementation
	protected static void gc_render() {
		frames.incrementAndGet();
	}

	/** Robolectric resets no shadow that its config names: each test calls this first. */
	public static void reset() {
		frames.set(0);
	}
}
