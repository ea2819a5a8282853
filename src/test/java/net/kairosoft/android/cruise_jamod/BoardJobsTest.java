package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.game.CityMap;
import app.game.Unit;
import app.game.Unit2;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Session;

/** The board's jobs, each through the start activity, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardJobsTest {
	private GameRun run;
	private Game game;

	@After
	public void tearDown() {
		run.stop();
	}

	private static Session session() {
		return Session.getInstance();
	}

	/** Boots to the board and closes the opening messages with their button. */
	private BoardScreen board() throws Exception {
		run = GameRun.withCountdown(30);
		assertTrue(run.idleUntil(() -> session().size() > 0 && session().getLayer(0) instanceof BoardScreen, 12000));
		game = Game.getInstance();
		while (run.idleUntil(() -> session().top() instanceof FacilityPanel, 1500)) {
			run.idleUntil(() -> false, 300);
			run.tap(run.view.getWidth() / 2, run.view.getHeight() / 2 + 55);
			assertTrue(run.idleUntil(() -> session().top() == game.boardScreen, 2000));
		}
		return game.boardScreen;
	}

	private void keys(int... codes) throws Exception {
		for (int code : codes) {
			run.controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			run.controller.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
			run.idleUntil(() -> false, 200);
		}
	}

	/** Two fingers around (x, y) go down from px apart, move to px apart, and come up. */
	private void pinch(int x, int y, int from, int to) {
		run.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, x, y, from));
		run.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, from));
		run.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, x, y, to));
		run.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, x, y, to));
		run.view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1, x, y, to));
	}

	private static MotionEvent fingers(int action, int n, int x, int y, int spread) {
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = x + (i * 2 - 1) * spread / 2;
			c[i].y = y;
		}
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aPinchZoomsInAndOutAndOpensNoPanel() throws Exception {
		BoardScreen board = board();
		pinch(160, 235, run.px(40), run.px(100));
		run.idleUntil(() -> false, 400);
		assertEquals(140, board.zoom);
		assertEquals(board, session().top());
		pinch(160, 235, run.px(140), run.px(35));
		run.idleUntil(() -> false, 400);
		assertEquals(75, board.zoom);
		assertEquals(board, session().top());
	}

	/** The main menu's system row, its settings row, the speed row: left chooses 高速. */
	private void fast(BoardScreen board) throws Exception {
		game.record.ints[11] = 1;
		keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK,
				KeyEvent.KEYCODE_BACK);
		assertTrue(session().top() + "", run.idleUntil(() -> session().top() == board, 2000));
	}

	@Test
	public void theSpeedRowMakesTheBoardTakeTwoStepsAFrame() throws Exception {
		BoardScreen board = board();
		fast(board);
		int steps = game.clock.counter, frames = board.frameCounter;
		run.idleUntil(() -> false, 1000);
		steps = game.clock.counter - steps;
		frames = board.frameCounter - frames;
		assertTrue(steps + " steps in " + frames + " frames", frames > 5 && steps >= frames * 2 - 1);
	}

	@Test
	public void aMilestoneFiresWhenItsConditionsHold() throws Exception {
		board();
		// events.txt: event 3 is a milestone on event 100, the opening, which has happened.
		assertTrue(game.hasFlag(100));
		assertTrue(run.idleUntil(() -> game.hasFlag(3), 2000));
	}

	@Test
	public void yesOnTheRatingPromptAfterTheScoreOpensThisAppsStorePageOnce() throws Exception {
		BoardScreen board = board();
		// The last night of the first game (15/2/3): the score, and under it the prompt.
		game.vars.ints[0] = 15;
		game.vars.ints[1] = 2;
		game.vars.ints[2] = 3;
		game.vars.ints[3] = 86000;
		assertTrue(run.idleUntil(() -> session().top() instanceof FacilityPanel && ((FacilityPanel) session().top()).state == 11, 3000));
		for (int i = 0; i < 30 && ((FacilityPanel) session().top()).state == 11; i++) {
			keys(KeyEvent.KEYCODE_ENTER);
		}
		assertEquals(GameRun.field(BoardScreen.class, "ratingPanel").get(board), session().top());
		keys(KeyEvent.KEYCODE_ENTER);
		Main activity = run.controller.get();
		assertTrue(run.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 2000));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
		run.controller.pause().resume();
		run.idleUntil(() -> false, 500);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/** Taps the middle of where the walker was last drawn. */
	private void tapOn(Unit walker) {
		run.tap(run.px(walker.actionData[0][5]), run.px(walker.actionData[0][6] - 17));
	}

	@Test
	public void aTapFollowsAPassengerAndASecondTapOpensItsPanel() throws Exception {
		BoardScreen board = board();
		// A passenger walking along the first deck, put there on the game thread; the view goes to it.
		Unit[] guest = new Unit[1];
		int[] p = new int[2];
		session().show(new BasePanel(9) {
			@Override
			public boolean update() {
				guest[0] = game.createUnit(game.maps[0], 1, 0);
				System.arraycopy(game.maps[0].floors[3].tiles[18][3].getCoords(), 0, p, 0, 2);
				guest[0].setPosition(p[0], p[1], 2);
				guest[0].layer2 = 3;
				guest[0].setState(19);
				int[] to = game.maps[0].floors[3].tiles[18][12].getCoords();
				guest[0].queueMove(to[0], to[1], 0);
				board.scrollTo(p[0], p[1]);
				return close();
			}
		});
		// It is drawn where it walks, not where it started, and a tap there follows it.
		assertTrue(run.idleUntil(() -> guest[0] != null && guest[0].visible && Math.abs(guest[0].posX - p[0]) > 40, 3000));
		assertTrue(guest[0].frameIndex2 + " for " + guest[0].posX, Math.abs(guest[0].frameIndex2 - guest[0].posX) <= 6);
		assertTrue(guest[0].yOffset + " for " + guest[0].posY, Math.abs(guest[0].yOffset - guest[0].posY) <= 6);
		tapOn(guest[0]);
		// Following it brings the hint, once.
		assertTrue(run.idleUntil(() -> session().top() instanceof FacilityPanel, 1000));
		assertEquals(guest[0], board.focus);
		for (int i = 0; i < 5 && session().top() != board; i++) {
			keys(KeyEvent.KEYCODE_ENTER);
		}
		assertTrue(session().top() + "", run.idleUntil(() -> session().top() == board, 1000));
		run.idleUntil(() -> false, 600);
		tapOn(guest[0]);
		assertTrue(run.idleUntil(() -> session().top() instanceof FacilityPanel, 1000));
		assertEquals(20, ((FacilityPanel) session().top()).state);
	}

	@Test
	public void aBookedGuestStaysInTheCabinPickedForItAndSails() throws Exception {
		BoardScreen board = board();
		// The build list's first facility, a cabin, placed at the cursor; BACK ends the placing.
		keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER);
		for (int i = 0; i < 5 && session().top() != board; i++) {
			keys(KeyEvent.KEYCODE_ENTER);
		}
		keys(KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BACK);
		assertEquals(1, game.maps[0].unitsByCategory[0].size());
		Unit2 cabin = (Unit2) game.maps[0].unitsByCategory[0].firstElement();
		for (int i = 0; i < 9 && !run.idleUntil(() -> session().top() == board, 300); i++) {
			keys(KeyEvent.KEYCODE_ENTER);
		}
		fast(board);
		// At 09:10 of a port day in April, after the first October's event (199), OK in 53 books the
		// first reviewer (charas.txt, flag 256). At ten o'clock it comes by car and is set down on the quay; at the purser
		// the picker opens, and OK takes the cabin under the cursor. The game plays on, fast, past 09:00 of the
		// next month's first day; the ship casts off on the first day with the reviewer in the cabin picked, and port and
		// sea days alternate from there, so the month's first day is a port day.
		// The route has a tourist spot (国家2), as a first tour plan (38) gives it.
		game.vars.blocks[0][199] = 1;
		game.tourRoute[1] = 1;
		game.vars.ints[1] = 3;
		game.vars.ints[3] = 9 * 3600;
		Field mode = GameRun.field(BoardScreen.class, "mode");
		boolean onQuay = false;
		int picks = 0;
		int[] castOff = null;
		Unit sailed = null;
		for (long end = System.currentTimeMillis() + 180000; game.vars.ints[1] == 3 || game.vars.ints[3] < 9 * 3600; ) {
			assertTrue(System.currentTimeMillis() < end);
			for (Object o : game.activeUnits.toArray()) {
				Unit u = (Unit) o;
				CityMap port = u.map;
				onQuay |= u.guestId != -1 && u.mode == 1 && u.state != 10 && port != null && port.mapIndex == 1 && port.tileAt(u.layer2, u.posX, u.posY) != null;
				if (sailed == null && castOff != null && game.vars.ints[42] == -1 && u.guestId != -1 && u.map == game.maps[0] && u.target == cabin) {
					sailed = u;
				}
			}
			if (castOff == null && game.vars.ints[45] >= 4) {
				castOff = new int[] {game.vars.ints[1], game.vars.ints[2], game.vars.ints[3]};
			}
			if (mode.getInt(board) == 7 && session().top() == board) {
				// The picker's prompt shows in its window, 10 px under the top bar, while the picker is open, and goes with it.
				int x = run.view.getWidth() / 2, y = run.px(32), prompt = Color.rgb(250, 246, 232);
				if (picks++ == 0) {
					run.idleUntil(() -> false, 300);
					assertEquals(prompt, run.frame("picker").getPixel(x, y));
				}
				keys(KeyEvent.KEYCODE_ENTER);
				if (picks == 1) {
					assertNotEquals(prompt, run.frame("picked").getPixel(x, y));
				}
			} else if (run.idleUntil(() -> session().top() != board, 50)) {
				// April's tour plan (38) keeps its route (BACK, 是); what else opens is answered with OK.
				if (session().top() instanceof FacilityPanel && ((FacilityPanel) session().top()).state == 38) {
					keys(KeyEvent.KEYCODE_BACK);
				}
				keys(KeyEvent.KEYCODE_ENTER);
			}
		}
		assertTrue(onQuay);
		assertTrue(picks > 0);
		assertEquals(3, castOff[0]);
		assertEquals(0, castOff[1]);
		assertTrue(castOff[2] >= 16 * 3600);
		assertTrue(sailed != null);
		assertTrue(game.vars.ints[42] != -1);
	}
}
