package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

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

	private void key(int code) {
		run.controller.get().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** Job 1: a game saved from the menu, with guests that have used its facilities, is the same game after a restart. */
	@Test
	public void aGameSavedFromTheMenuComesBackAfterARestart() throws Exception {
		run = GameRun.withCountdown(30);
		Session s = Session.getInstance();
		assertTrue(run.idleUntil(() -> s.size() > 0 && s.getLayer(0) instanceof BoardScreen, 10000));
		Game g = Game.getInstance();
		// A room and a shop go up on the first deck (on the game thread); the guests who board use them.
		s.show(new BasePanel(9) {
			@Override
			public boolean update() {
				g.maps[0].placeTile(2, 3, 4, 5, true);
				g.maps[0].placeTile(3, 3, 6, 10, true);
				return close();
			}
		});
		assertTrue(run.idleUntil(() -> {
			if (s.top() instanceof FacilityPanel) {
				run.tap(run.view.getWidth() / 2, run.view.getHeight() / 2 + 55);
			}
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
	}
}
