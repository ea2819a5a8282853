package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.game.Unit;
import app.game.Unit2;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Session;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RestartTest {
	private GameRun run;

	@After
	public void tearDown() {
		run.stop();
	}

	/** Money, date, each facility (type and cell) and each walker (position and state) of the game. */
	private static String describe(Game g) {
		StringBuilder s = new StringBuilder(g.vars.longs[0] + " " + g.vars.ints[2] + "/" + g.vars.ints[3]);
		for (Object o : g.maps[0].units) {
			Unit2 u = (Unit2) o;
			s.append(" f").append(u.type.typeId).append('@').append(u.tiles[0][0].x).append(',').append(u.tiles[0][0].y);
		}
		for (Object o : g.activeUnits) {
			Unit u = (Unit) o;
			s.append(" w").append(u.posX).append(',').append(u.posY).append(',').append(u.state);
		}
		return s.toString();
	}

	/**
	 * Runs the game until cond holds, tapping the button of each panel that opens over the board once it has shown a moment,
	 * and picking the cabin under the cursor (OK) when the cabin picker (board mode 7) opens for a booked guest.
	 */
	private boolean playUntil(BooleanSupplier cond, long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			BasePanel top = Session.getInstance().top();
			if (top instanceof FacilityPanel) {
				run.idleUntil(() -> false, 300);
				run.tap(run.view.getWidth() / 2, run.view.getHeight() / 2 + 55);
				run.idleUntil(() -> Session.getInstance().top() != top, 1000);
			} else if (top instanceof BoardScreen && GameRun.field(BoardScreen.class, "mode").getInt(top) == 7) {
				key(KeyEvent.KEYCODE_ENTER);
			} else if (run.idleUntil(cond, 100)) {
				return true;
			}
		}
		return false;
	}

	private void key(int code) throws Exception {
		run.controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run.controller.get().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		run.idleUntil(() -> false, 200);
	}

	/**
	 * A game saved from the menu, with guests that have used its facilities, is the same game after a restart; played
	 * on into a new month, it is saved by itself.
	 */
	@Test
	public void aGameSavedFromTheMenuComesBackAfterARestart() throws Exception {
		run = GameRun.withCountdown(30);
		Session s = Session.getInstance();
		assertTrue(run.idleUntil(() -> s.size() > 0 && s.getLayer(0) instanceof BoardScreen, 10000));
		Game g = Game.getInstance();
		// A room (at the cursor, for the booked guest) and a shop go up on the first deck (on the game thread); the guests who board use them.
		s.show(new BasePanel(9) {
			@Override
			public boolean update() {
				g.maps[0].placeTile(2, 3, 3, 4, true);
				g.maps[0].placeTile(3, 3, 6, 10, true);
				return close();
			}
		});
		assertTrue(playUntil(() -> {
			int logs = 0;
			for (Object o : g.activeUnits.toArray()) {
				logs += ((Unit) o).attackLog.size();
			}
			return logs > 0 && s.top() == g.boardScreen;
		}, 120000));
		// BACK opens the main menu, MENU saves.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.idleUntil(() -> s.top().toString().equals("SubForm:2"), 2000));
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(run.idleUntil(() -> s.top().toString().equals("SubForm:8"), 2000));
		run.idleUntil(() -> false, 500);
		assertEquals("游戏保存完成", GameRun.field(FacilityPanel.class, "title").get(s.top()));
		String saved = describe(g);
		run = run.restart();
		assertTrue(run.idleUntil(() -> Game.getInstance().boardScreen != null, 10000));
		assertEquals(saved, describe(Game.getInstance()));
		// Played on past the month's last night, the game saves itself: the next restart finds the new month.
		Game loaded = Game.getInstance();
		int month = loaded.vars.ints[1];
		Session.getInstance().show(new BasePanel(9) {
			@Override
			public boolean update() {
				loaded.vars.ints[2] = 3;
				loaded.vars.ints[3] = 86000;
				return close();
			}
		});
		assertTrue(playUntil(() -> loaded.vars.ints[1] != month, 20000));
		run = run.restart();
		assertTrue(run.idleUntil(() -> Game.getInstance().boardScreen != null, 10000));
		assertEquals((month + 1) % 12, Game.getInstance().vars.ints[1]);
	}

	/**
	 * The money unit and 时间效果, each set one option on (to their stored value 1: 美元, and 开启, as 时间效果 is stored
	 * inverted) in the settings panel, hold after a restart.
	 */
	@Test
	public void settingsChangedInTheSettingsPanelHoldAfterARestart() throws Exception {
		run = GameRun.withCountdown(30);
		Session s = Session.getInstance();
		// BACK opens the main menu; 系统 (up from the first row), 设置; 时间效果 (row 1) and 货币单位 (row 5) one option on; BACK saves and closes.
		int[] keys = {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BACK};
		for (int k : keys) {
			key(k);
		}
		assertEquals("SubForm:4", s.top().toString());
		// No game was saved: the new game's start country comes again.
		run = run.restart().startCountry();
		BasePanel board = Session.getInstance().getLayer(0);
		assertEquals("1 1 $5", board.getValue(0xA0000, -1) + " " + board.getValue(0xC0000, -1) + " " + BasePanel.formatMoney(5));
	}
}
