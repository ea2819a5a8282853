package net.kairosoft.android.cruise_jamod;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import java.io.IOException;

import app.core.Game;
import app.screen.BootForm;
import app.screen.Screen;
import app.screen.Session;
import kairo.android.graphics.layout.DisplayScale;
import kairo.android.input.TouchEvent;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.UiManager;

/**
 * The game's start activity, which the splash hands over to. It registers itself with the engine,
 * gives it the screen size in game pixels (the display scaled so that its shorter side is 240, the
 * size the panels' fixed coordinates are laid out for), feeds it the touches and keys, and runs the
 * game loop on its own thread: BootForm first, then each frame the top panel's touches and update,
 * and every panel painted into a frame that the view draws, scaled up, in onDraw.
 */
public class Main extends Activity implements Runnable {
	/** Milliseconds of one frame. */
	private static final int FRAME = 50;
	/** View pixels per game pixel. */
	private float scale;
	private Bitmap frame;
	private Canvas frameCanvas;
	private View view;
	private Thread loop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		IApplication.setActivity(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		scale = Math.min(metrics.widthPixels, metrics.heightPixels) / 240.0F;
		int width = Math.round(metrics.widthPixels / scale);
		int height = Math.round(metrics.heightPixels / scale);
		Screen.setSize(width, height);
		DisplayScale.setSize(width, height, metrics.density / scale);
		frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frameCanvas = new Canvas(frame);
		view = new GameView(this);
		view.setFocusable(true);
		setContentView(view);
		Game.getInstance();
		loop = new Thread(this, "game");
		loop.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Session.getInstance().resume();
	}

	@Override
	protected void onPause() {
		Session.getInstance().suspend();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		loop.interrupt();
		super.onDestroy();
	}

	public void run() {
		Session session = Session.getInstance();
		session.setScreen(new BootForm());
		try {
			while (!Thread.interrupted()) {
				long start = SystemClock.uptimeMillis();
				try {
					session.tick();
				} catch (IOException e) {
					e.printStackTrace();
				}
				synchronized (frame) {
					Graphics g = new Graphics(frameCanvas);
					session.paint(g);
					g.dispose();
				}
				view.postInvalidate();
				Thread.sleep(Math.max(1, FRAME - (SystemClock.uptimeMillis() - start)));
			}
		} catch (InterruptedException e) {
			// the activity is gone
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			Session.getInstance().pressSoftKey(keyCode == KeyEvent.KEYCODE_MENU ? 0 : 1);
			return true;
		}
		int code = keyCode(keyCode);
		if (code == 0) {
			return super.onKeyDown(keyCode, event);
		}
		UiManager.getInstance().keyDown(code);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int code = keyCode(keyCode);
		if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		if (code == 0) {
			return super.onKeyUp(keyCode, event);
		}
		UiManager.getInstance().keyUp(code);
		return true;
	}

	/** The engine's code of a device key, 0 for a key the game does not use (MENU and BACK are the soft keys). */
	private static int keyCode(int keyCode) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return 65536;
			case KeyEvent.KEYCODE_DPAD_UP:
				return 131072;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return 262144;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return 524288;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				return 1048576;
			default:
				return 0;
		}
	}

	/** Draws the last frame, and turns touches into game pixels. */
	private final class GameView extends View {
		/** The distance between two fingers, in game pixels. */
		private int spread;

		GameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.save();
			canvas.scale(scale, scale);
			synchronized (frame) {
				canvas.drawBitmap(frame, 0.0F, 0.0F, null);
			}
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) (event.getX() / scale);
			int y = (int) (event.getY() / scale);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					TouchEvent.down(x, y);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					spread = spread(event);
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount() > 1) {
						int now = spread(event);
						TouchEvent.pinch(now - spread);
						spread = now;
					} else {
						TouchEvent.move(x, y);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					TouchEvent.up(x, y);
					break;
				default:
					break;
			}
			return true;
		}

		private int spread(MotionEvent event) {
			return (int) (Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) / scale);
		}
	}
}
