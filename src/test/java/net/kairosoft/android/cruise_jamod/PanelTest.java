/*
 * Drives the game under Robolectric through GameRun and checks panels as a player reaches them.
 * Each test reaches the board behind a countdown and taps away the opening messages. It then walks
 * the Session panel stack with key presses and a touch drag, and checks panel fields, game
 * variables and a rendered frame. The top of the Session stack is the current panel: state() gives
 * a FacilityPanel's state, or -1 for anything else. Each key press is followed by a 200 ms idle so
 * the game thread can react before the next one, and tearDown stops the run after every test.
 */
package net.kairosoft.android.cruise_jamod;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.game.Unit2;
import app.screen.BasePanel;
import app.screen.FacilityPanel;
import app.screen.Session;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PanelTest {
	private GameRun run;
	private Game game;

	@After
	public void tearDown() {
		run.stop();
	}

	/** On the board behind the check, its messages closed. */
	private void board() throws Exception {
		run = GameRun.withCountdown(30);
		game = Game.getInstance();
		settle();
	}

	/** Closes the messages that come until none has come for a second. */
	private void settle() throws Exception {
		// quiet counts 250 ms checks in a row with no message panel (state 1) on top; a message
		// resets it to 0, so the loop ends only after four quiet checks.
		for (int quiet = 0; quiet < 4; quiet = state() == 1 ? 0 : quiet + 1) {
			if (state() == 1) {
				// Taps 55 px below the view's centre, where the message's button is expected.
				run.tap(run.view.getWidth() / 2, run.view.getHeight() / 2 + 55);
			}
			run.idleUntil(() -> false, 250);
		}
		assertSame(game.boardScreen, top());
	}

	private static Object top() {
		return Session.getInstance().top();
	}

	private int state() {
		return top() instanceof FacilityPanel ? ((FacilityPanel) top()).state : -1;
	}

	private long panelLong(String name) throws Exception {
		// Reads a private numeric field of the top panel by reflection and widens it to long, so
		// int and long fields both work.
		return ((Number) GameRun.field(FacilityPanel.class, name).get(top())).longValue();
	}

	/** Presses the keys one after another, a few frames each. */
	private void keys(int... codes) throws Exception {
		for (int code : codes) {
			run.controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
			run.controller.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
			// The idle lets the game handle this press before the next code is sent; without it,
			// presses could run together.
			run.idleUntil(() -> false, 200);
		}
	}

	/** A finger drags the board up and left by 180 px. */
	private void drag() throws Exception {
		int x = run.view.getWidth() / 2, y = run.view.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 6; i++) {
			// Action codes 0, 2 and 1 are MotionEvent DOWN, MOVE and UP; each of the 6 steps moves
			// 30 px up and left, 60 ms apart, so i = 6 ends 180 px away.
			run.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, i == 0 ? 0 : i == 6 ? 1 : 2, x - 30 * i, y - 30 * i, 0));
			run.idleUntil(() -> false, 60);
		}
	}

	/** BACK, the main menu's info row, then its ship info row. */
	private void shipInfo() throws Exception {
		keys(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
		assertEquals(18, state());
	}

	@Test
	public void eventPagesPageThroughAndClose() throws Exception {
		board();
		FacilityPanel pages = FacilityPanel.parseTable("0&one\t1&two", "");
		Game.openPanel(new BasePanel(9) {
			@Override
			public boolean update() {
				// The one-shot panel removes itself inside update, leaving pages as the next panel
				// on top.
				Session.getInstance().finish(this);
				return Game.openPanel(pages);
			}
		});
		run.idleUntil(() -> false, 1200);
		keys(KEYCODE_DPAD_CENTER);
		run.idleUntil(() -> false, 1200);
		assertSame(pages, top());
		keys(KEYCODE_DPAD_CENTER);
		assertTrue(run.idleUntil(() -> top() == game.boardScreen, 1000));
	}

	@Test
	public void theFinalScoreSumsItsRowsAndSavesTheTotal() throws Exception {
		board();
		game.vars.ints[21] = 7;
		int[] date = {15, 2, 3, 86250};
		// Copies the four date values into vars.ints[0..3], and the test then waits for the final
		// score panel (state 11) to open.
		System.arraycopy(date, 0, game.vars.ints, 0, 4);
		assertTrue(run.idleUntil(() -> state() == 11, 5000));
		long[] rows = (long[]) GameRun.field(FacilityPanel.class, "startTimes").get(top());
		assertEquals(70, rows[4]);
		// rows[5] is the subtotal of rows 0 to 4, and rows[10] the subtotal of rows 5 to 9.
		assertEquals(rows[0] + rows[1] + rows[2] + rows[3] + rows[4], rows[5]);
		assertEquals(rows[5] + rows[6] + rows[7] + rows[8] + rows[9], rows[10]);
		// Once page A's lines, its subtotal and 继续 are shown, nothing lies over the window's frame (60, 70, 120) below
		// or right of its fill (250, 246, 232): the list's box and the subtotal line sit inside the window.
		run.idleUntil(() -> false, 1500);
		Bitmap frame = run.frame("final-score");
		// bounds gives the fill's box as left, top, right, bottom, so the pixels one past the
		// right and bottom edges must be the frame colour.
		int[] window = GameRun.bounds(frame, Color.rgb(250, 246, 232));
		for (int x = window[0]; x <= window[2]; x++) {
			assertEquals(Color.rgb(60, 70, 120), frame.getPixel(x, window[3] + 1));
		}
		for (int y = window[1]; y <= window[3]; y++) {
			assertEquals(Color.rgb(60, 70, 120), frame.getPixel(window[2] + 1, y));
		}
		// One OK for each of the two pages, with a second's wait before each.
		for (int page = 0; page < 2; page++) {
			run.idleUntil(() -> false, 1000);
			keys(KEYCODE_DPAD_CENTER);
		}
		assertTrue(run.idleUntil(() -> state() != 11, 3000));
		assertEquals(rows[10], game.getHighScore());
	}

	@Test
	public void theLedgerPageShowsTheMonthsVisitorsAndTheYearsSumOfTheMonths() throws Exception {
		board();
		// 3 visitors this month; the board's clock runs into the next month, which has 4.
		game.addWeight(0, 7, 3);
		int month = game.vars.ints[1];
		game.vars.ints[2] = 3;
		game.vars.ints[3] = 86390;
		// Waits for the month to change, then settle() closes that month's messages before the new
		// month's 4 visitors are added.
		assertTrue(run.idleUntil(() -> game.vars.ints[1] != month, 5000));
		settle();
		game.addWeight(0, 7, 4);
		shipInfo();
		// 月度收支 reads ledger[0], 年度收支 ledger[1].
		assertEquals(4, game.ledger[0][0][7]);
		assertEquals(7, game.ledger[1][0][7]);
		keys(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN);
		// RIGHT then DOWN moves the panel's cursor to 1.
		assertEquals(1, panelLong("cursor"));
		keys(KEYCODE_BACK);
		assertEquals(3, state());
	}

	@Test
	public void theUpkeepDetailEqualsTheMonthsCharge() throws Exception {
		board();
		shipInfo();
		keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
		assertEquals(28, state());
		assertTrue(game.calcUpkeep() > 0);
		assertEquals(game.calcUpkeep(), panelLong("index"));
	}

	@Test
	public void aCharmPickGlidesTheBoardToTheFacility() throws Exception {
		board();
		// The build menu's first facility, past its guide, placed where the cursor is.
		keys(KEYCODE_BACK, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER);
		while (state() == 0) {
			keys(KEYCODE_DPAD_CENTER);
		}
		int units = game.maps[0].units.size();
		keys(KEYCODE_DPAD_CENTER);
		// The unit count grows by one only if the facility was really placed.
		assertEquals(units + 1, game.maps[0].units.size());
		keys(KEYCODE_BACK);
		settle();
		// The drag moves the board away from the new facility, so the glide back can be seen.
		drag();
		shipInfo();
		keys(KEYCODE_DPAD_CENTER);
		assertEquals(34, state());
		int[] bounds = (int[]) GameRun.field(FacilityPanel.class, "bounds").get(top());
		Unit2 unit = (Unit2) game.maps[0].units.elementAt(bounds[0]);
		int x = game.maps[0].getTiles(unit.position.floor)[unit.position.y][unit.position.x].screenX + 22;
		// Checks that the board is not already at the target before OK starts the glide.
		assertNotEquals(x, game.vars.ints[4]);
		keys(KEYCODE_DPAD_CENTER);
		assertTrue(run.idleUntil(() -> top() == game.boardScreen && game.vars.ints[4] == x, 2000));
		// The pick closes every panel, leaving only the board.
		assertEquals(1, Session.getInstance().size());
	}
}
