/*
 * Robolectric tests that boot the game through GameRun in three ways and check where the boot
 * stops: a first boot that ends on a refusal dialog, a boot with a countdown of 30 that reaches
 * the board, and a countdown of 2 whose restart lands on an error panel. Each test builds its own
 * run, inspects the shared Session and Game singletons, and captures rendered frames for pixel
 * checks.
 */
package net.kairosoft.android.cruise_jamod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.core.Game;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.BootForm;
import app.screen.FacilityPanel;
import app.screen.Session;
import kairo.android.ui.Image;
import kairo.android.ui.SpriteSet;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BootTest {
	/**
	 * Each test must assign this before anything can fail, because tearDown stops it
	 * unconditionally.
	 */
	private GameRun run;

	@After
	public void tearDown() {
		run.stop();
	}

	private static Session session() {
		return Session.getInstance();
	}

	private boolean onBoard() {
		return session().size() > 0 && session().getLayer(0) instanceof BoardScreen;
	}

	/** How many pixels of the frame's map area (below the 24-px header) have the colour of the middle of a sprite's frame 0. */
	private static int pixelsOf(Bitmap frame, SpriteSet set, int sprite) {
		// The first part of frame 0: index 1 picks the image, indices 2 and 3 are read as its
		// top-left corner, and 4 and 5 as its width and height.
		int[] part = set.frames[sprite].getParts(0)[0];
		Image image = set.images[part[1]];
		// Samples the part's horizontal middle, 12 px above its bottom edge, as the colour to
		// count.
		int colour = image.getNative().getPixel(part[2] + part[4] / 2, part[3] + part[5] - 12);
		int n = 0;
		// Skips 24 rows at the top and 24 at the bottom; on a 480-px frame, rows 24 to 455 are
		// scanned.
		for (int y = 24; y < frame.getHeight() - 24; y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				n += frame.getPixel(x, y) == colour ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void firstBootShowsTheLoadingScreenThenTheRefusalAndGoesNoFurther() throws Exception {
		run = GameRun.firstBoot();
		assertTrue(run.idleUntil(() -> ShadowDialog.getShownDialogs().size() > 0, 5000));
		// Lets further frames render after the dialog appears, so the captured frame and the
		// dialog count reflect a settled screen.
		run.idleUntil(() -> false, 600);

		Bitmap frame = run.frame("first-boot");
		assertEquals(Color.rgb(51, 0, 255), frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2));
		assertEquals("one message, not one a frame", 1, ShadowDialog.getShownDialogs().size());
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(box.isShowing());
		assertEquals(Game.getErrorMessage(), shadowOf(box).getMessage().toString());
		assertEquals(1, session().size());
		assertTrue(session().top() instanceof BootForm);
		Game game = Game.getInstance();
		assertEquals(0, game.facilities.length);
		assertNull(game.boardScreen);
		// A countdown at zero or below means the check runs on the next boot; the countdown tests
		// show each boot lowering it by one.
		assertTrue("the next boot checks again", game.record.ints[5] <= 0);
	}

	@Test
	public void behindTheCheckTheBootLoadsEveryTableAndTheBoardShowsTheShip() throws Exception {
		run = GameRun.booting(30);
		assertTrue(run.idleUntil(() -> session().top() instanceof BootForm, 2000));
		BootForm boot = (BootForm) session().top();
		// OK takes the first start country; the first news box opens over the board, and a tap on its button closes it.
		assertTrue(run.idleUntil(() -> session().top() instanceof FacilityPanel && ((FacilityPanel) session().top()).state == 51, 15000));
		run.key(KeyEvent.KEYCODE_ENTER);
		// The news panel must be on top of a stack deeper than two layers, with the board kept at
		// layer 0.
		assertTrue(run.idleUntil(() -> session().size() > 2 && session().top() instanceof FacilityPanel && ((FacilityPanel) session().top()).state == 1, 3000));
		assertTrue(onBoard());
		BasePanel box = session().top();
		run.idleUntil(() -> false, 300);
		run.frame("board-message");
		// 55 px below the centre is where the message's button sits; the same offset closes
		// messages in the other tests.
		run.tap(run.view.getWidth() / 2, run.view.getHeight() / 2 + 55);
		assertTrue(run.idleUntil(() -> session().top() != box, 2000));
		run.toBoard();
		Game game = Game.getInstance();
		// stepsDone equal to totalSteps shows the boot form ran every loading step.
		assertEquals(30, GameRun.field(BootForm.class, "stepsDone").getInt(boot));
		assertEquals(30, GameRun.field(BootForm.class, "totalSteps").getInt(boot));
		// A countdown of 30 reads 29 once the board is up, one lower for this boot.
		assertEquals(29, game.record.ints[5]);
		Object[][] tables = {game.hints, Game.talks, game.newsTitles, game.events, game.eventMessages, game.buildingTypes, game.cards,
				game.areas, game.clues, game.excursionEvents, game.categories, game.buildings, game.affinities, game.locations, game.rankings};
		for (Object[] table : tables) {
			assertTrue(table.length > 0);
		}
		assertEquals(148, game.facilities.length);
		assertTrue(game.maps[0] != null && game.maps[1] != null);
		assertTrue(session().getLayer(0) == game.boardScreen);

		run.idleUntil(() -> false, 200);
		Bitmap frame = run.frame("board");
		assertTrue("cabin floor", pixelsOf(frame, game.buildingSprites, 26) > 2000);
		assertTrue("walls", pixelsOf(frame, game.buildingSprites, 108) > 2000);
		// the frames drawn so far have ended every layer that they began
		assertTrue(((Vector<?>) GameRun.field(Game.class, "layerParents").get(game)).size() < 3);
	}

	@Test
	public void aRestartWhenTheCountdownRunsOutChecksAgainAndStopsAtTheErrorPanel() throws Exception {
		// Booting with 2 leaves 1 on the board, so the restart brings it to 0 and triggers the
		// check again.
		run = GameRun.withCountdown(2);
		assertTrue(run.idleUntil(this::onBoard, 10000));
		Game game = Game.getInstance();
		assertEquals(1, game.record.ints[5]);
		// The system menu's restart, which runs on the game thread.
		session().show(new BasePanel(9) {
			@Override
			public boolean update() {
				return Session.getInstance().restart();
			}
		});
		assertTrue(run.idleUntil(() -> session().top() instanceof FacilityPanel && session().getLayer(0) instanceof BootForm, 5000));
		run.idleUntil(() -> false, 500);
		run.frame("restart-refused");
		// The boot form at layer 0 plus a single error panel.
		assertEquals("one error panel, not one a frame", 2, session().size());
		assertEquals("SubForm:1", session().top().toString());
		assertEquals(0, game.record.ints[5]);
		// This refusal shows as a panel, not the Android dialog used on first boot.
		assertEquals(0, ShadowDialog.getShownDialogs().size());
	}
}
