package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.Game;
import app.data.Building;
import app.data.Building2;
import app.data.Guest;
import app.game.Unit;
import app.game.Unit2;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Session;

/** The shipped tables reach each job in play. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataJobsTest {
	private GameRun run;
	private Game game;

	/** A new game behind the check, on the board with its first messages closed. */
	@Before
	public void setUp() throws Exception {
		run = GameRun.withCountdown(30);
		game = Game.getInstance();
	}

	@After
	public void tearDown() {
		run.stop();
	}

	private static Object top() {
		return Session.getInstance().top();
	}

	private boolean panel(int state) {
		return top() instanceof FacilityPanel && ((FacilityPanel) top()).state == state;
	}

	/** Plays on, closing the messages, talks and announcements (new facility, customers, programme) that come, until the panel of state opens. */
	private boolean reach(int state) throws Exception {
		return reach(() -> panel(state));
	}

	private boolean reach(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			if (panel(1)) {
				run.idleUntil(() -> false, 300);
				Object message = top();
				run.tap(run.view.getWidth() / 2, run.view.getHeight() / 2 + 55);
				run.idleUntil(() -> top() != message, 2000);
			} else if (panel(0) || panel(17) || panel(29) || panel(52)) {
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			}
			run.idleUntil(() -> done.getAsBoolean() || panel(1) || panel(0), 500);
		}
		return done.getAsBoolean();
	}

	private void key(int code) throws Exception {
		run.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		run.idleUntil(() -> false, 120);
		run.controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		run.idleUntil(() -> false, 120);
	}

	/** The board's clock reaches 09:10 on the first day of month m (1-based). */
	private void clockTo(int month, int seconds) {
		game.vars.ints[1] = month - 1;
		game.vars.ints[2] = 0;
		game.vars.ints[3] = seconds;
	}

	/** April after the first October: the reviewers come at 09:10. */
	private void reviewers() throws Exception {
		game.vars.blocks[0][199] = 1;
		clockTo(4, 9 * 3600);
		assertTrue(reach(53));
	}

	@Test
	public void aReviewerIsChosenInAprilAfterTheFirstOctober() throws Exception {
		reviewers();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(run.idleUntil(() -> !panel(53), 2000));
		assertEquals("审查员2", game.buildingTypes[Game.specialChara + 1].name);
		assertTrue(game.buildingTypes[Game.specialChara + 1].isUnlocked());
	}

	@Test
	public void theRouteChangeTakesTwoCountriesAndCloses() throws Exception {
		game.cards[1].prepare();
		// The ship leaves at 16:00 and sails; the route change comes at 04:50 at sea in April.
		clockTo(4, 15 * 3600);
		assertTrue(reach(() -> game.vars.ints[45] == 0));
		game.vars.ints[3] = 4 * 3600 + 2400;
		assertTrue(reach(38));
		for (int slot = 0; slot < 2; slot++) {
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(run.idleUntil(() -> panel(47), 2000));
			if (slot == 1) {
				key(KeyEvent.KEYCODE_DPAD_DOWN);
			}
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			assertTrue(reach(38));
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		assertEquals(0, game.tourRoute[0]);
		assertEquals(1, game.tourRoute[1]);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.idleUntil(() -> panel(1), 2000));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(() -> top() == game.boardScreen));
	}

	@Test
	public void theHelpPagesTurnFromTheSystemMenu() throws Exception {
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.idleUntil(() -> panel(2), 2000));
		key(KeyEvent.KEYCODE_DPAD_UP);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(run.idleUntil(() -> panel(4), 2000));
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(run.idleUntil(() -> panel(7), 2000));
		FacilityPanel help = (FacilityPanel) top();
		// Page 1 shows its text (dark) in its box (framed in 160, 150, 130) as it opens.
		run.idleUntil(() -> false, 1000);
		Bitmap page = run.frame("help-page-1");
		int[] box = GameRun.bounds(page, Color.rgb(160, 150, 130));
		int text = 0;
		for (int y = box[1]; y <= box[3]; y++) {
			for (int x = box[0]; x <= box[2]; x++) {
				text += Color.red(page.getPixel(x, y)) < 128 ? 1 : 0;
			}
		}
		assertTrue(text > 20);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(1, GameRun.field(FacilityPanel.class, "cursor").getInt(help));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.idleUntil(() -> top() != help, 2000));
	}

	@Test
	public void aReviewersTalkPagesOn() throws Exception {
		reviewers();
		key(KeyEvent.KEYCODE_MENU);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(0));
		FacilityPanel talk = (FacilityPanel) top();
		for (int i = 0; i < 3 && GameRun.field(FacilityPanel.class, "fieldIndex").getInt(talk) == 0; i++) {
			key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		assertEquals(1, GameRun.field(FacilityPanel.class, "fieldIndex").getInt(talk));
		assertTrue("the second page shows", top() == talk);
	}

	/** BACK opens the main menu, OK on its first row the build menu; then keys pick a row and OK takes it. */
	private void build(int... keys) throws Exception {
		assertTrue(reach(() -> top() == game.boardScreen));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.idleUntil(() -> panel(2), 2000));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(15));
		for (int k : keys) {
			key(k);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(top() + "", reach(() -> top() == game.boardScreen));
	}

	private void cancel() throws Exception {
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.idleUntil(() -> game.boardScreen.mode == 0, 2000));
	}

	/** The board's cursor on cell (x, y) of the shown deck (the view starts on (3, 4)). */
	private void at(int x, int y) {
		game.vars.ints[4] = (x - y + 1) * 22;
		game.vars.ints[5] = (x + y - 7) * 11;
	}

	@Test
	public void theBuildMenuBuildsAndRemovesAnAreaARoomAndStairs() throws Exception {
		// The area-built floor over a dragged rectangle of 2 by 2 cells, at its price a cell.
		Building2 area = game.facilities[27];
		build(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, game.boardScreen.mode);
		assertEquals(27, GameRun.field(BoardScreen.class, "selectedIndex").getInt(game.boardScreen));
		long money = game.vars.longs[0];
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		at(4, 5);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(money - 4 * area.price, game.vars.longs[0]);
		assertEquals(27, game.maps[0].floors[3].tiles[4][3].getType());
		cancel();
		// Removal anchors on an area tile and takes the rectangle away at its removal cost.
		build(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, game.boardScreen.mode);
		money = game.vars.longs[0];
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		at(3, 4);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(money - 4 * area.refund, game.vars.longs[0]);
		assertTrue(game.maps[0].floors[3].tiles[4][3].getType() != 27);
		cancel();
		// A room placed under the cursor is removed there, at its removal cost.
		build();
		money = game.vars.longs[0];
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		long built = money - game.facilities[2].price;
		assertEquals(built, game.vars.longs[0]);
		cancel();
		build(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(3, game.boardScreen.mode);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(game.vars.longs[0] < built);
		assertEquals(built - game.facilities[2].refund, game.vars.longs[0]);
		cancel();
		// Stairs placed and confirmed on the floor above are no cabin, and the board goes on.
		build(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(116, GameRun.field(BoardScreen.class, "selectedIndex").getInt(game.boardScreen));
		at(8, 10);
		money = game.vars.longs[0];
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(8, game.boardScreen.mode);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(money - game.facilities[116].price, game.vars.longs[0]);
		assertEquals(1, game.maps[0].unitsByType[116].size());
		assertTrue(game.maps[0].unitsByCategory[0].isEmpty());
		int clock = game.vars.ints[3];
		assertTrue(reach(() -> game.vars.ints[3] > clock + 60));
	}

	@Test
	public void mayOpensTheMoveRowAndJuneTheInvestmentsWhereAPlanBringsItsGuest() throws Exception {
		// A cabin under the cursor; the new game's booked guests have come and gone.
		build();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		cancel();
		for (Guest guest : game.guests) {
			guest.status = 4;
		}
		clockTo(5, 12 * 3600);
		assertTrue(reach(() -> (game.vars.ints[6] & 16) != 0));
		// May's event also brings the facility that waited for it (17), new in the build menu.
		assertTrue(reach(17));
		assertSame(game.facilities[53], ((FacilityPanel) top()).facility);
		assertTrue(game.facilities[53].status == 1 && game.facilities[53].isNew);
		run.idleUntil(() -> false, 1500);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		build(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(4, game.boardScreen.mode);
		cancel();
		clockTo(6, 15 * 3600 + 3000);
		assertTrue(reach(() -> (game.vars.ints[6] & 4) != 0));
		menuRow(1);
		assertTrue(reach(26));
		// The guest plan (企划4, kind 1; 企划1 and 企划2 are the country plans) is invested in.
		long money = game.vars.longs[0];
		Building plan = game.buildings[3];
		for (int i = 0; i < 3; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(27));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(1));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(run.idleUntil(() -> plan.status == 2, 2000));
		assertEquals(money - plan.cost(), game.vars.longs[0]);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(reach(2));
		key(KeyEvent.KEYCODE_BACK);
		// The ship sails a day; at eight o'clock in the next port the picker opens for the guest's
		// cabin, OK reserves the one under the cursor, and the guest comes by car: a new customer
		// (29), and the plan is on (status 4).
		assertTrue(reach(() -> game.vars.ints[45] == 0));
		assertTrue(reach(() -> game.boardScreen.mode == 7 && top() == game.boardScreen));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(29));
		assertArrayEquals(new int[] {plan.targetVisitor}, ((FacilityPanel) top()).bounds);
		assertTrue(run.idleUntil(() -> plan.status == 4, 1000));
		Unit guest = (Unit) game.activeUnits.stream().filter(u -> ((Unit) u).faction == plan.id && ((Unit) u).mode == 1).findFirst().get();
		// Out of the car, its arrival (23); the guest checks in to its cabin and is aboard as the
		// ship casts off, and, no follower of the car, the port clears as the ship sails on.
		assertTrue(reach(23));
		assertSame(plan, ((FacilityPanel) top()).currentProject);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(() -> game.vars.ints[45] >= 4));
		assertSame(game.maps[0], guest.map);
		assertTrue(reach(() -> game.maps[1] == null));
		// April's last evening at sea: in May (phase 1, travel), a month aboard, the guest is sent
		// off at eight in the next port; it heads for the ship's 57, where its car comes for it, and
		// the plan ends as completeTask decides (its guest's requirement met: 3), not by losing its
		// guest (1).
		clockTo(4, 20 * 3600);
		game.vars.ints[2] = 3;
		assertTrue(reach(() -> plan.status != 4));
		assertEquals(3, plan.status);
		assertEquals(-1, guest.faction);
	}

	@Test
	public void theShopSellsAnItemThatIsUsedOnARoom() throws Exception {
		// A room is built under the cursor.
		build();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		cancel();
		clockTo(8, 12 * 3600);
		assertTrue(reach(() -> (game.vars.ints[6] & 2) != 0));
		menuRow(1);
		assertTrue(reach(21));
		long money = game.vars.longs[0];
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, game.clues[3].stock);
		assertEquals(money - game.clues[3].price, game.vars.longs[0]);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(reach(2));
		key(KeyEvent.KEYCODE_BACK);
		// OK on the room opens it; OK there picks the item and uses it on the room.
		assertTrue(openHere(16));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(25));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(22));
		assertEquals(0, game.clues[3].stock);
		assertEquals(1, game.facilities[2].itemCounts[3]);
		assertTrue(game.facilities[2].bonusCost > 0 && game.facilities[2].bonusQuality > 0);
		// Past the result, the room's third page, its record of items used, lists the item.
		for (int i = 0; i < 30 && panel(22); i++) {
			key(KeyEvent.KEYCODE_DPAD_CENTER);
		}
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(reach(16));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertArrayEquals(new int[] {3}, ((FacilityPanel) top()).bounds);
	}

	@Test
	public void theTheatreAndAShopBesideCabinsAreUsedAndPay() throws Exception {
		// By the doors, beside the wall: the theatre (third tab, second row); once it stands, a shop
		// next to it (second row, second column) and three cabins, the last beside the theatre.
		at(2, 20);
		build(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(138, GameRun.field(BoardScreen.class, "selectedIndex").getInt(game.boardScreen));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		cancel();
		// Built, the theatre starts with the default programme (节目1).
		Unit2 built = (Unit2) game.maps[0].unitsByType[138].firstElement();
		assertTrue(reach(() -> !built.isBusy()));
		assertEquals(4, built.owner);
		at(2, 19);
		build(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(54, GameRun.field(BoardScreen.class, "selectedIndex").getInt(game.boardScreen));
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		cancel();
		for (int[] cabin : new int[][] {{4, 20}, {3, 21}, {3, 20}}) {
			at(cabin[0], cabin[1]);
			build();
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			cancel();
		}
		at(2, 20);
		assertTrue(openHere(16));
		FacilityPanel theatre = (FacilityPanel) top();
		// Its programme page: OK opens the picker on the next programme, OK takes it.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5, theatre.economy.getUnit().owner);
		// OK opens the picker again; BACK leaves the picker alone, the theatre's panel stays.
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1, GameRun.field(FacilityPanel.class, "index").getInt(theatre));
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(0, GameRun.field(FacilityPanel.class, "index").getInt(theatre));
		assertTrue(top() == theatre);
		assertEquals(5, theatre.economy.getUnit().owner);
		// Its affinity page lists its combination with the cabin beside it; MENU shows it in the
		// combination dictionary.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertArrayEquals(new int[] {0}, (int[]) ((Vector<?>) GameRun.field(FacilityPanel.class, "costRows").get(theatre)).elementAt(1));
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(reach(35));
		assertArrayEquals(new int[] {0}, ((FacilityPanel) top()).bounds);
		// The theatre dictionary (信息, 剧场辞典) lists the programmes.
		for (int i = 0; i < 3 && top() != game.boardScreen; i++) {
			key(KeyEvent.KEYCODE_BACK);
		}
		menuRow(3);
		assertTrue(reach(3));
		for (int i = 0; i < 5; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(reach(54));
		int[] listed = ((FacilityPanel) top()).bounds;
		assertTrue(Arrays.toString(listed), Arrays.stream(listed).filter(id -> id == 4 || id == 5).count() == 2);
		for (int i = 0; i < 3 && top() != game.boardScreen; i++) {
			key(KeyEvent.KEYCODE_BACK);
		}
		// From the morning guests board into the cabins; the theatre and the shop are used and take
		// their charges (the board at double speed; the reviewers' cabin is picked under the cursor).
		at(3, 20);
		game.vars.ints[11] = 1;
		BooleanSupplier paid = () -> game.facilities[138].totalDamage > 0 && game.facilities[54].totalDamage > 0;
		// OK answers what asks: the picker on the board, or a panel come over it.
		BooleanSupplier asks = () -> top() == game.boardScreen ? game.boardScreen.mode == 7 : !panel(1);
		for (int i = 0; i < 20 && !paid.getAsBoolean(); i++) {
			boolean reached = reach(() -> paid.getAsBoolean() || asks.getAsBoolean());
			assertTrue(top() + " mode " + game.boardScreen.mode + " at " + game.vars.ints[2] + "/" + game.vars.ints[3], reached);
			if (!paid.getAsBoolean()) {
				key(KeyEvent.KEYCODE_DPAD_CENTER);
			}
		}
		assertTrue(paid.getAsBoolean());
		assertTrue(game.facilities[138].useCount > 0 && game.facilities[54].useCount > 0);
		// The guests' cool-downs (costs, one per affinity) run down with the clock's minutes.
		assertTrue(game.maps[0].typeBuckets[1].stream().anyMatch(u -> Arrays.stream(((Unit) u).costs).anyMatch(c -> c < 0)));
	}

	/** OK on the board opens what is under the cursor, past the messages that come. */
	private boolean openHere(int state) throws Exception {
		for (int i = 0; i < 5 && !panel(state); i++) {
			assertTrue(reach(() -> top() == game.boardScreen));
			key(KeyEvent.KEYCODE_DPAD_CENTER);
			run.idleUntil(() -> panel(state), 1000);
		}
		return panel(state);
	}

	/** From the board, BACK opens the main menu and OK takes its row. */
	private void menuRow(int row) throws Exception {
		assertTrue(reach(() -> top() == game.boardScreen));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(run.idleUntil(() -> panel(2), 2000));
		for (int i = 0; i < row; i++) {
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
	}
}
