package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.core.Game;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Screen;
import app.screen.Session;
import kairo.android.input.TouchEvent;
import kairo.android.resource.ResourcePool;
import kairo.android.ui.IApplication;

/** Starts the game as a phone does, through its start activity, with the singletons of earlier tests reset. */
final class GameRun {
	final ActivityController<Main> controller;
	final View view;

	private GameRun() {
		controller = Robolectric.buildActivity(Main.class).setup();
		view = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A phone that has never run the game: no record yet. */
	static GameRun firstBoot() throws Exception {
		reset();
		return new GameRun();
	}

	/** A record whose boot countdown is countdown, as after an earlier successful check (30), on to the board with a start country. */
	static GameRun withCountdown(int countdown) throws Exception {
		return booting(countdown).startCountry();
	}

	/** The same record, the app just started: the boot goes on to the new game's start country pick (51). */
	static GameRun booting(int countdown) throws Exception {
		reset();
		IApplication.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		Game game = Game.getInstance();
		game.initialize();
		game.record.ints[5] = countdown;
		game.save();
		reset();
		return new GameRun();
	}

	/** Waits for the new game's start country pick (51) and takes its first country, on to the board. */
	GameRun startCountry() throws Exception {
		assertTrue(idleUntil(() -> Session.getInstance().top() instanceof FacilityPanel
				&& ((FacilityPanel) Session.getInstance().top()).state == 51, 15000));
		return toBoard();
	}

	/** OK on what is on top (the pick, then what the country's event and the opening bring) until the board stays on top. */
	GameRun toBoard() throws Exception {
		BooleanSupplier asks = () -> !(Session.getInstance().top() instanceof BoardScreen);
		for (int i = 0; i < 60; i++) {
			if (!asks.getAsBoolean() && !idleUntil(asks, 1000)) {
				return this;
			}
			key(KeyEvent.KEYCODE_ENTER);
			idleUntil(() -> false, 400);
		}
		throw new AssertionError("still " + Session.getInstance().top());
	}

	/** A device key pressed and let go. */
	void key(int code) {
		controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		controller.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The app started again, as after closing it: the record and the save kept, the process's static state gone. */
	GameRun restart() throws Exception {
		stop();
		((Thread) field(Main.class, "loop").get(controller.get())).join(2000);
		reset();
		return new GameRun();
	}

	static void reset() throws Exception {
		Arrays.fill(BasePanel.settings, 0);
		field(Game.class, "instance").set(null, null);
		field(app.game.Unit2.class, "game").set(null, null);
		field(app.game.Tile.class, "game").set(null, null);
		field(Session.class, "instance").set(null, null);
		((Map<?, ?>) field(ResourcePool.class, "POOLS").get(null)).clear();
		while (TouchEvent.poll() != null) {
		}
	}

	/** Runs the main looper while the game thread goes on, until cond holds or ms have passed. */
	boolean idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** What the view draws now, also saved as target/name.png. */
	Bitmap frame(String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target", name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return bitmap;
	}

	/** n game pixels in view pixels: the view shows the game's screen scaled up. */
	int px(int n) {
		return Math.round(n * view.getWidth() / (float) Screen.getWidth());
	}

	/** The smallest rectangle {left, top, right, bottom} that holds every pixel of the colour in the frame. */
	static int[] bounds(Bitmap frame, int colour) {
		int[] r = {frame.getWidth(), frame.getHeight(), -1, -1};
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) == colour) {
					r = new int[] {Math.min(r[0], x), Math.min(r[1], y), Math.max(r[2], x), Math.max(r[3], y)};
				}
			}
		}
		return r;
	}

	/** A finger taps the view at (x, y) in view pixels. */
	void tap(int x, int y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
	}

	void stop() {
		controller.pause().stop().destroy();
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
