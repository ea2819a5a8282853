package com.braronia.dnasdw;

import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app as a phone would, under Robolectric, saves frames as PNG
 * files under target/frames/ and prints what the hand-over started. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	static final File FRAMES = new File("target/frames");

	static void save(Bitmap bitmap, String name) {
		FRAMES.mkdirs();
		File file = new File(FRAMES, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		System.out.println("saved " + file);
	}

	@Test
	public void run() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		BitmapSurfaceHolder holder = MainTest.attach(main, new BitmapSurfaceHolder(480, 800) {
			@Override
			protected void posted(int frame) {
				if (frame % 60 == 10) {
					save(bitmap, "splash-" + frame);
				}
			}
		});
		main.getView().surfaceCreated(holder);
		main.getView().getThread().join();

		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		System.out.println("splash finished: " + main.isFinishing());
		System.out.println("started: " + (next == null ? "nothing" : next.getComponent().flattenToString()));
	}
}
