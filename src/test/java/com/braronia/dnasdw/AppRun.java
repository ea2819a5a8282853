/*
 * Runs the splash activity with a drawing thread that paints into a Bitmap, waits for that thread
 * to end, then starts the activity the splash asked for with that same intent and lets it run for
 * about five seconds. Frames from both stages go to PNG files, and the hand-over, the game's top
 * screen and any alert dialog text are printed. The holder must be attached before surfaceCreated,
 * because the drawing thread draws through the holder it holds when it starts.
 */
package com.braronia.dnasdw;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.screen.Session;

/**
 * The start command (README): runs the app as a phone would, under Robolectric: the splash, then the
 * game's start activity that it hands over to. Saves frames of both as PNG files under target/frames/
 * and prints what happens. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	/**
	 * A relative path, so it resolves against the working directory the run starts in.
	 */
	static final File FRAMES = new File("target/frames");

	static void save(Bitmap bitmap, String name) {
		FRAMES.mkdirs();
		File file = new File(FRAMES, name + ".png");
		// A failed write is rethrown unchecked so the run stops rather than skipping a frame;
		// mkdirs above does nothing when the folder already exists.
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
				// Keeps every sixtieth posted frame starting at the tenth: frames 10, 70, 130 and
				// so on become splash-10.png, splash-70.png, splash-130.png.
				if (frame % 60 == 10) {
					save(bitmap, "splash-" + frame);
				}
			}
		});
		main.getView().surfaceCreated(holder);
		// Join has no timeout here, so a splash that never ends hangs the run.
		main.getView().getThread().join();

		Intent next = Shadows.shadowOf(main).getNextStartedActivity();
		System.out.println("splash finished: " + main.isFinishing());
		System.out.println("started: " + (next == null ? "nothing" : next.getComponent().flattenToString()));

		net.kairosoft.android.cruise_jamod.Main game =
				Robolectric.buildActivity(net.kairosoft.android.cruise_jamod.Main.class, next).setup().get();
		// The first child of the content frame is the game's own view, which is what gets drawn
		// into each snapshot.
		View view = ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		// Twenty rounds of 250 ms give about five seconds; every fourth round saves a snapshot, so
		// game-4, game-8, game-12, game-16 and game-20 are written.
		for (int i = 1; i <= 20; i++) {
			Thread.sleep(250);
			// Runs the tasks queued on the main looper, so posted work moves on between snapshots.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (i % 4 == 0) {
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				save(bitmap, "game-" + i);
				System.out.println("game screen: " + Session.getInstance().top());
			}
		}
		// Null when no dialog was shown, and then nothing is printed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("message: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
		}
		game.finish();
	}
}
