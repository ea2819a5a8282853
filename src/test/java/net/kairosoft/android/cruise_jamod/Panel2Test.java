package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.Game;
import app.game.Tile;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Session;
import kairo.android.ui.TextBox;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Panel2Test {
	private static final int BACK = KeyEvent.KEYCODE_BACK, DOWN = KeyEvent.KEYCODE_DPAD_DOWN, OK = KeyEvent.KEYCODE_DPAD_CENTER;
	private GameRun run;
	private Game game;

	@After
	public void tearDown() {
		run.stop();
	}

	private static BasePanel top() {
		return Session.getInstance().top();
	}

	private static int state() {
		return top() instanceof FacilityPanel ? ((FacilityPanel) top()).state : -1;
	}

	private static Object get(Object o, String name) throws Exception {
		return GameRun.field(o.getClass(), name).get(o);
	}

	/** The panels shown, bottom first, for a failure's message. */
	private static String stack() throws Exception {
		String s = "";
		for (int i = 0; i < Session.getInstance().size(); i++) {
			Object o = Session.getInstance().getLayer(i);
			s += o + (o instanceof FacilityPanel ? " " + get(o, "title") : "") + " | ";
		}
		return s;
	}

	/** Boots behind the check to the board. */
	private void board() throws Exception {
		run = GameRun.withCountdown(30);
		game = Game.getInstance();
	}

	/** Closes the opening messages, until none comes for a second. */
	private void clear() throws Exception {
		while (run.idleUntil(() -> state() == 1, 1000)) {
			BasePanel box = top();
			keys(() -> top() != box, OK);
		}
		assertTrue(stack(), top() == game.boardScreen);
	}

	/** Presses the keys one frame or more apart, then waits until cond holds. */
	private void keys(BooleanSupplier cond, int... codes) throws Exception {
		for (int code : codes) {
			run.controller.get().onKeyDown(code, null);
			run.controller.get().onKeyUp(code, null);
			run.idleUntil(() -> false, 120);
		}
		assertTrue(stack(), run.idleUntil(cond, 2000));
	}

	@Test
	public void aNewsItemShowsItsTextWithOneButton() throws Exception {
		// The new game's first news box, over the start country's event.
		run = GameRun.booting(30);
		assertTrue(run.idleUntil(() -> state() == 51, 15000));
		keys(() -> Session.getInstance().size() > 2 && state() == 1, OK);
		game = Game.getInstance();
		Object box = top();
		assertEquals(-1, Arrays.asList(game.newsTitles).indexOf(get(box, "title")));
		assertArrayEquals(new String[] {"了解"}, (String[]) get(box, "itemLabels"));
		keys(() -> top() != box, OK);
	}

	@Test
	public void theItemListOpensFromTheMenuAndCloses() throws Exception {
		board();
		clear();
		game.clues[0].stock = 1;
		keys(() -> state() == 2, BACK);
		keys(() -> state() == 24, DOWN, OK);
		run.frame("item-list");
		keys(() -> state() == 2, BACK);
	}

	@Test
	public void aCountryInvestmentChargesItsCostOnce() throws Exception {
		board();
		clear();
		// The invest row and plan 0, the industry investment in a country, as the game unlocks them.
		game.vars.ints[6] |= 4;
		game.buildings[0].status = 1;
		keys(() -> state() == 2, BACK);
		keys(() -> state() == 42, DOWN, OK, OK, OK);
		keys(() -> state() == 1, OK);
		long money = game.vars.longs[0];
		keys(() -> state() == 26, OK);
		assertEquals(money - game.cards[0].industryCost(), game.vars.longs[0]);
		assertEquals(2, game.buildings[0].status);
	}

	/** A kind-0 plan (企划3) invested in from the menu completes; its notice leaves the queue and walk-ins go on. */
	@Test
	public void aPlanThatCompletesLeavesNoNoticeQueuedAndWalkInsGoOn() throws Exception {
		board();
		clear();
		game.vars.ints[6] |= 4;
		// 投资, 企划3, OK in its detail, 是, then BACK to the board.
		keys(() -> state() == 2, BACK);
		keys(() -> state() == 1, DOWN, OK, DOWN, DOWN, OK, OK);
		keys(() -> state() != 1, OK);
		while (top() != game.boardScreen) {
			keys(() -> true, BACK);
		}
		// It completes by day: a plan with no owner waits out the night.
		assertTrue(run.idleUntil(() -> game.buildings[2].status == 3, 20000));
		run.idleUntil(() -> false, 3000);
		assertEquals(0, game.messageQueue.size());
		assertTrue(game.vars.ints[7] > 0);
	}

	@Test
	public void theReviewResultCountsUpAndCloses() throws Exception {
		board();
		clear();
		game.maxScores[0] = game.maxCounts[0] = 100;
		FacilityPanel review = new FacilityPanel(50);
		Session.getInstance().show(review);
		keys(() -> review.bounds[0] >= 0, OK);
		assertEquals(100, review.bounds[0]);
		String words = null;
		for (int i = 0; i < 20 && game.reviewCounts[game.regionIndex] == 0; i++) {
			TextBox box = (TextBox) get(review, "textBox");
			words = box != null ? box.getText() : words;
			keys(() -> true, OK);
		}
		assertEquals(1, game.reviewCounts[game.regionIndex]);
		// Its last page is the reviewer's words, signed with its name, not the ship's funds.
		assertTrue(words, words.endsWith(game.buildingTypes[game.buildingIndex].name + "</co>"));
		assertTrue(state() != 50);
	}

	/** On the board, a theatre (no programme yet) under the cursor; OK opens its detail. */
	private FacilityPanel theatre() throws Exception {
		board();
		clear();
		Method at = BoardScreen.class.getDeclaredMethod("findCellAtCursor");
		at.setAccessible(true);
		Tile t = (Tile) at.invoke(game.boardScreen);
		game.maps[0].placeTile(138, t.floor, t.x, t.y, true).getUnit().owner = -1;
		keys(() -> state() == 16, OK);
		return (FacilityPanel) top();
	}

	@Test
	public void theTheatresDetailTakesOkAndKeepsItsNameWhenAnEmptyOneIsGiven() throws Exception {
		FacilityPanel detail = theatre();
		assertEquals(138, detail.facility.typeId);
		assertEquals(true, get(detail, "canAct"));
		// MENU renames it: the name given is emptied and OK pressed.
		String name = detail.economy.getUnit().name;
		keys(() -> ShadowAlertDialog.getLatestAlertDialog() != null, KeyEvent.KEYCODE_MENU);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		keys(() -> !rename.isShowing());
		run.idleUntil(() -> false, 300);
		assertEquals(name, detail.economy.getUnit().name);
		assertTrue(top() == detail);
	}

	@Test
	public void theItemsForAFacilityDraw() throws Exception {
		FacilityPanel detail = theatre();
		// An item usable on a facility (flag 16), bought.
		game.clues[0].flags |= 16;
		game.clues[0].stock = 1;
		keys(() -> state() == 25, OK);
		run.frame("facility-items");
		keys(() -> top() == detail, BACK);
	}
}
