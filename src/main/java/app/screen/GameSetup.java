package app.screen;

import app.core.Game;

/** What the boot leaves to the game: the saved game, else a new one, and the screens that show it. */
public final class GameSetup {
	public static void initialize() {
		Game game = Game.getInstance();
		if (!game.loadGame()) {
			game.newGame();
		}
		if (game.boardScreen == null) {
			game.boardScreen = new BoardScreen();
		}
		if (game.menuForm == null) {
			game.menuForm = new MenuPanel();
		}
	}
}
