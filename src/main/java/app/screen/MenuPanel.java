package app.screen;

import java.io.IOException;

import app.core.Game;
import kairo.android.ui.Graphics;

/**
 * The title page that command 10 opens: a base screen under the save menu (panel state 14). Going
 * on returns to the board, a new game starts one on it from the start country chosen (panel state
 * 51, the route's first slot), deleting starts a new game in the save and shows the menu again.
 * The boot's new game opens it for the start country alone.
 */
public final class MenuPanel extends BasePanel {
	private FacilityPanel saveMenu;
	private FacilityPanel startMenu;
	/** The new game is already made: only its start country is chosen, with no save menu. */
	private final boolean startOnly;

	public MenuPanel() {
		this(false);
	}

	public MenuPanel(boolean startOnly) {
		super(1);
		this.startOnly = startOnly;
	}

	@Override
	public boolean enter() {
		super.enter();
		saveMenu = new FacilityPanel(14);
		startMenu = startOnly ? new FacilityPanel(51) : null;
		return open(startOnly ? startMenu : saveMenu);
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		super.update();
		if (Session.getInstance().top() != this) {
			return true;
		}
		Game game = Game.getInstance();
		if (startMenu != null) {
			if (startMenu.hoverCell < 0) {
				// The new game is made: the pick stays until a country is chosen.
				startMenu = new FacilityPanel(51);
				return open(startMenu);
			}
			game.tourRoute[0] = startMenu.hoverCell;
		} else if (saveMenu.hoverCell == 1 || saveMenu.hoverCell == 2) {
			game.newGame();
		}
		if (saveMenu.hoverCell == 2) {
			game.saveGame();
			saveMenu = new FacilityPanel(14);
			return open(saveMenu);
		}
		if (saveMenu.hoverCell == 1 && startMenu == null) {
			startMenu = new FacilityPanel(51);
			return open(startMenu);
		}
		return Session.getInstance().setScreen(game.boardScreen);
	}

	@Override
	public void render(Graphics g) {
		super.render(g);
		g.setColor(Graphics.rgb(51, 0, 255));
		g.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());
	}
}
