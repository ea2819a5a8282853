package app.screen;

import java.io.IOException;

import app.core.Game;
import gfx.Gfx;
import kairo.android.ui.Graphics;
import kairo.android.ui.UiManager;

/**
 * The high-score board that the system menu opens: the record holder's name and the best score of
 * each port. OK, the back command or a tap closes it.
 */
public final class EndingForm extends BasePanel {
	public EndingForm() {
		super(3);
		setSoftKeys(Game.softKeyLabels[0], Game.softKeyLabels[3]);
	}

	@Override
	public boolean update() throws IOException, InterruptedException {
		super.update();
		if (UiManager.getInstance().isPressed(1048576) || Game.getInstance().buttonPressed(3)) {
			return close();
		}
		return true;
	}

	@Override
	public void render(Graphics g) {
		super.render(g);
		Game game = Game.getInstance();
		g.setOrigin((Screen.getWidth() - 240) / 2, (Screen.getHeight() - 240) / 2);
		int[] r = measurePanel(g, 218, 186, game.record.strings[0] == null ? "" : game.record.strings[0], 8, 24, 21, 80, 4);
		g.setColor(Graphics.rgb(30, 30, 30));
		for (int i = 0; i < game.cards.length && i < game.countryScores.length && i < 9; i++) {
			g.drawString(game.cards[i].name, r[9] + 10, r[6] + i * 16);
			g.drawString(formatNumber(game.countryScores[i]), r[7] - 10, r[6] + i * 16, 4);
		}
		Gfx.setMode(2);
		g.setOrigin(0, 0);
	}
}
