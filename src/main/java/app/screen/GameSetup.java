package app.screen;

import java.util.Vector;

import app.core.Game;

/**
 * What the boot leaves to the game: the milestones (the events with conditions), the saved game,
 * else a new one, and the screens that show it: the board, and before it a new game's start country.
 */
public final class GameSetup {
	public static void initialize() {
		Game game = Game.getInstance();
		Vector<Game.Entry> milestones = new Vector<>();
		for (int i = 0; i < game.events.length; i++) {
			if (game.events[i].conditions.length > 0) {
				Game.Entry milestone = new Game.Entry();
				milestone.id = i;
				milestone.conditions = game.events[i].conditions;
				milestones.addElement(milestone);
			}
		}
		game.milestones = milestones.toArray(new Game.Entry[0]);
		boolean loaded = game.loadGame();
		if (!loaded) {
			game.newGame();
		}
		if (game.boardScreen == null) {
			game.boardScreen = new BoardScreen();
		}
		if (game.menuForm == null) {
			game.menuForm = new MenuPanel();
		}
		game.mainPanel = loaded ? game.boardScreen : new MenuPanel(true);
	}
}
