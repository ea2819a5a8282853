package app.screen;
import game.Game;
import kairo.android.input.Hotspot;
import kairo.android.input.InputEvent;
import kairo.android.ui.Graphics;
import kairo.android.ui.KeyInput;
import kairo.android.view.Component;
import model.Building;
import model.Building2;
import model.BuildingType;
import render.Graphics3D;
import render.Sprite;

public final class FacilityPanel extends BasePanel {
	private Game game;
	private KeyInput input;
	private Session session;
	private int buildings;
	private int scrollOffset;
	private int frame;
	private int[][] CMD;
	private int lineCount;
	private int[][][] layouts;
	public Building2 facility;
	public Building currentProject;
	public BuildingType building;
	public long lastMoveTime;
	public int selectedCommand = -1;
	public int state;
	private int selected;
	private int baseX;
	private int baseY;

	// Moves the selection with the keys; returns the chosen command row, or null if none was chosen.
	private int[] getCurrentSelectedCommand() {
		frame++;
		if (frame > 3) {
			frame = 3;
		}
		session.refresh();
		if (input.isRepeated(131072)) {
			// Adding CMD.length before the modulo keeps the index non-negative, so moving up from
			// row 0 of 4 gives row 3; CMD must not be empty.
			selected = (selected + CMD.length - 1) % CMD.length;
		}
		if (input.isRepeated(524288)) {
			selected = (selected + 1) % CMD.length;
		}

		// A confirm returns the row at once, so the cancel and menu checks below are skipped that
		// frame.
		if (input.isPressed(1048576) || (state == 2 || state == 4 || state == 3)
				&& input.isPressed(262144)) {
			frame = 3;
			session.refresh();
			return CMD[selected];
		}

		if (game.isActionTriggered(3) || (state == 2 || state == 4 || state == 3)
				&& input.isPressed(65536)) {
			selectedCommand = -1;
			close();
		} else if (game.isActionTriggered(10)) {
			showPanel(new MenuPanel());
		}
		return null;
	}

	// The upper 16 bits of the key select which value is read.
	@Override
	public final int getValue(int id, int pointerId) {
		// The low 16 bits are cleared, and the default case passes only the masked id to the
		// superclass.
		switch (id & ~0xffff) {
			case 0x020000:
				return selected;
			case 0x040000:
				return scrollOffset;
			case 0x050000:
				return lineCount;
			default:
				return super.getValue(id & ~0xffff, pointerId);
		}
	}

	@Override
	public final void draw(Graphics graphics) {
		super.draw(graphics);
		int xOrigin = this.baseX, yOrigin = this.baseY;
		if (session.getLayer(0) == game.mainView) {
			yOrigin += rowConfig[this.state][2];
		}
		if ((Screen.getWidth() > 240 || Screen.getHeight() > 240 )) {
			int layerType = session.getLayer(0).getType();
			if ((layerType != 2 || !isSpecialScreen() || state == 36)) {
				if (layerType == 1 && state == 14) {
					xOrigin += (Screen.getWidth() - 240) / 2;

					// On taller screens the shift shrinks as height drops: height 300 gives 40 -
					// 10 = 30, and 270 or less gives 0.
					yOrigin += (Screen.getHeight() > 240) ? 40 - Game.clamp(310 - Screen.getHeight(), 0, 40) : 0;
				} else if (layerType == 1 && Screen.getHeight() > 240) {
					yOrigin += 40;
				} else if (state == 6) {
					xOrigin += (Screen.getWidth() - 240) / 2;
					yOrigin += (Screen.getHeight() - 240) / 2;
					// If the panel would run past the bottom edge, it is re-centred instead.
					yOrigin = (yOrigin + 235 < Screen.getHeight()) ? yOrigin : (Screen.getHeight() - 238) / 2;
				} else {
					xOrigin += (Screen.getWidth() - 240) / 2;
					yOrigin += (Screen.getHeight() - 240) / 2;
				}
			}
		}
		
		Component temp = session.getActivePanel();

		xOrigin = (state == 31 && temp.getType() == 4
				 && ((FacilityPanel) temp).state == 36) ? xOrigin
				+ 25 : xOrigin;
		graphics.setOrigin(xOrigin, yOrigin);
		try {
			draw2(graphics);
		} 
		finally {
			graphics.setOrigin(0, 0);
			// Redraws keep being requested for 500 ms after the last move.
			if (lastMoveTime != 0L && System.currentTimeMillis() - lastMoveTime < 500L) {
				Graphics3D.getInstance().requestRedraw();
			}
		}

	}

	public final boolean isSpecialScreen() {
		return state == 2 || state == 4 || state == 14 || state == 3 || state == 36;
	}

	@Override
	public final boolean handleEvent(InputEvent event) {
		Hotspot hotspot = event.hotspot;
		boolean handled;
		if (state == 15) {
			int step;
			switch (hotspot.kind) {
				case 3:
					// 327680 is 0x50000, the same tab id used by findHotspot below.
					if ((hotspot.id & ~0xffff) == 327680) {
						if (event.action != 1 && event.action != 2) {
							step = 0;
						} else {
							step = (hotspot.id & 0xffff) - this.lineCount;
						}
						handled = false;
						break;
					}
					step = 0;
					handled = true;
					break;
				case 18:
					if (event.action == 5) {
						Sprite sprite = Screen.spawnEffect(0, hotspot.x, hotspot.y,
								hotspot.id == 16 ? 2 : 3, hotspot);
						if (hotspot.id == 16) {
							sprite.speed = -10.0F;
							step = -1;
						} else {
							sprite.speed = 10.0F;
							step = 1;
						}
						handled = false;
						break;
					}
					step = 0;
					handled = true;
					break;
				default:
					step = 0;
					handled = true;
					break;
			}
			if (step != 0) {
				int oldLineCount = this.lineCount;
				// Adding 3 keeps the result in 0..2, so a step of -1 from tab 0 gives tab 2.
				this.lineCount = (step + this.lineCount + 3) % 3;
				// An example: a layout of length 5 gives 2; an empty one gives -1.
				buildings = (layouts[this.lineCount].length + 1) / 2 - 1;
				scrollOffset = 0;
				selected = 0;

				if (oldLineCount != this.lineCount) {
					// The length check keeps an empty layout from being indexed.
					if (selected < layouts[this.lineCount].length
							&& layouts[this.lineCount][selected][0] != -1
							&& game.items[layouts[this.lineCount][selected][1]].hasFlag(16)) {
						addSegment(Game.labelIds[15], Game.labelIds[rowConfig[state][1]]);
					} else {
						addSegment(Game.labelIds[rowConfig[state][0]], Game.labelIds[rowConfig[state][1]]);
					}
				}

				Hotspot tab = Screen.findHotspot(3, 0x50000 | this.lineCount);
				if (tab != null) {
					Screen.spawnEffect(1, tab.x, tab.y, -1, tab);
				}
			}
		} else {
			handled = true;
		}
		return handled;
	}

	@Override
	public final void setValue(int key, int value) {

		switch (key & ~0xffff) {
			case 0x050000:
				lineCount = value;
				break;
			case 0x040000:
				scrollOffset = value;
				break;
			case 0x020000:
				selected = value;
				break;
			default:
				super.setValue(key & ~0xffff, value);
				break;
		}
	}

}
