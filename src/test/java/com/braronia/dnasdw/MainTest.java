/*
 * Checks that the splash activity plays its images in order and then starts the next activity and
 * finishes, and that losing the surface early stops it without a hand-over until a new surface
 * comes. Each test builds Main, puts a BitmapSurfaceHolder into its thread, and then drives the
 * view with surfaceCreated and surfaceDestroyed, reading the recorded centre colours afterwards.
 */
package com.braronia.dnasdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	private Main main;
	private MainView view;
	private BitmapSurfaceHolder holder;

	/** Starts Main as the launcher does and hands its drawing thread a holder that draws into a Bitmap. */
	static BitmapSurfaceHolder attach(Main main, BitmapSurfaceHolder holder) throws Exception {
		// Writes the thread's private holder field by reflection; this has to happen before
		// surfaceCreated starts the thread, or it would draw through the holder Robolectric gives,
		// which has no canvas.
		Field field = MainThread.class.getDeclaredField("mSurfaceHolder");
		field.setAccessible(true);
		field.set(main.getView().getThread(), holder);
		return holder;
	}

	@Before
	public void setUp() throws Exception {
		main = Robolectric.buildActivity(Main.class).setup().get();
		view = main.getView();
		holder = attach(main, new BitmapSurfaceHolder(480, 800));
	}

	@Test
	public void splashPlaysEveryImageThenHandsOver() throws Exception {
		view.surfaceCreated(holder);
		// The 20-second bound keeps a stuck thread from hanging the test; the isAlive check below
		// turns such a timeout into a failure.
		view.getThread().join(20000);

		assertFalse(view.getThread().isAlive());
		// Each image is recognised by the colour at its centre; indexOf finds the first frame
		// showing each, so the order check compares when each first appeared.
		assertTrue("main0 shown", holder.centres.contains(0xFF1E3CC8));
		assertTrue("main1 shown", holder.centres.contains(0xFFF08C14));
		assertTrue("main0 before main1", holder.centres.indexOf(0xFF1E3CC8) < holder.centres.indexOf(0xFFF08C14));
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(new ComponentName("net.kairosoft.android.cruise_jamod", "net.kairosoft.android.cruise_jamod.Main"),
				next.getComponent());
		assertTrue(main.isFinishing());
	}

	@Test
	public void surfaceDestroyedEarlyStopsAndStartsNothingUntilItComesBack() throws Exception {
		view.surfaceCreated(holder);
		// The pause lets the thread post at least one frame, which the non-empty centres list then
		// confirms.
		Thread.sleep(300);
		view.surfaceDestroyed(holder);

		// Checked right after surfaceDestroyed returns, so the thread must already have ended by
		// then.
		assertFalse(view.getThread().isAlive());
		assertFalse(holder.centres.isEmpty());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());

		// the app comes back to the front: a new surface plays the splash again and hands over
		view.surfaceCreated(holder);
		// The same holder is reused, so centres still holds the frames from the first run.
		view.getThread().join(20000);
		assertNotNull(shadowOf(main).getNextStartedActivity());
		assertTrue(main.isFinishing());
	}
}
