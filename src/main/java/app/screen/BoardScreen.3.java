package app.screen;

import core.Game;
import data.Building;
import data.Building2;
import data.Person;
import java.util.Vector;
import kairo.android.common.BitUtil;
import kairo.android.math.geom.Vector3;
import kairo.android.ui.InputManager;
import kairo.android.ui.SpriteSheet;
import kairo.android.util.Geometry;
import app.game.CityMap;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;

/**
 * BoardScreen - Board game screen.
 * Shows the isometric board, handles building placement mode, view scrolling
 * and the drawing of the sprite overlays above the map.
 */
public final class BoardScreen extends BasePanel {

	private static final int[][] ROOM_LAYOUT = { { 19, 8 }, { 19, 3 }, { 0, 3 }, { 19, 3 }, { 19, 3 }, { 0, 0 },
			{ 3, 3 }, { 19, 0 }, { 0, 3 }, { 0, 3 } };

	private static int viewWidth = 240;
	private static int viewHeight = 216;

	private static final String[] messages = { "请选择房间", "选择审查员住宿的房间吧" };

	// Building slot being placed
	private int selectedIndex;

	private int[][] tileLevelMap; // top terrain level for each cell in placement mode

	// Cells where the selected building can be placed
	private boolean[][] placableMap;

	// Result code of the placement check for each cell (0 = placeable)
	private int[][] cellCounts;

	private int moveStep;

	// Cells covered by a placeable footprint (stairs) or passing the strict placement check
	private boolean[][] occupiedSlots;

	private int subState;
	private int placeStep;
	private Popup firstPopup;
	private Popup secondPopup;
	private int frameTick;
	private int scrollY;
	private int frameIndex;
	private boolean busy;

	// Index into messages of the prompt being shown
	private int messageIndex;
	private String message;
	private int messageTimer;

	private int activeSlot;
	private int cellX;

	// Number of consecutive frames the view has been scrolled
	private int moveCount;

	// Counts down after the view stops scrolling
	private int animFrame;

	private Tile cursorTile;
	private int selectionIndex;
	private Vector pendingEvents;
	private int pendingIndex;
	private int debugStep;
	private Building currentEvent;
	private Unit currentScene;
	private boolean active;

	public int mode;
	public int scrollX;
	public int cursorLayer;
	public Unit focus;
	public boolean hasFocus;
	public Unit hoverUnit;
	public boolean autoMode;
	public int clickCount;
	public int cursorY2;
	public int timer;
	public long startTime;
	/** Projection zoom multiplier. */
	public int zoom;

	private Vector3 scrollVelocity = new Vector3();
	// Fractional part of the scroll not yet applied to the view
	private Vector3 scrollRemainder = new Vector3();
	private Game game = Game.getInstance();
	private InputManager uiManager = InputManager.getInstance();

	/**
	 * Starts the room selection for the given event and shows the prompt.
	 */
	private void startRoomSelection(Building event, boolean silent) {
		currentScene = null;
		this.currentEvent = event;
		focus = null;
		hoverUnit = null;
		hasFocus = false;
		messageIndex = 0;
		message = messages[messageIndex];
		messageTimer = 40;
		Person person = game.persons[event.personIndex];
		if (!silent) {
			// A silent start skips the event post but still shows the prompt.
			game.postEvent(161, game.config.labels[0] + "\t" + person.name, null);
		}
		game.showMessage(0, message, 100, 10, 1728000, 0);
		setState(7);
	}

	private void drawOverlays(int[] clipBounds, int[][] clipArgs) {
		for (int levelIdx = 0; levelIdx < game.maps.length; ++levelIdx) {
			CityMap curMap = game.maps[levelIdx];
			if (curMap == null) continue;
			// viewWidth and viewHeight are static and are swapped for the live view size while
			// each map is drawn, then restored in the finally block, so a throw mid-draw cannot
			// leave the shared size changed.
			int origViewW = viewWidth;
			int origViewH = viewHeight;
			try {
				viewWidth = getViewWidth();
				viewHeight = getViewHeight();
				boolean showHealthBars = game.isSelecting() && game.isWatching();
				int offsetX = 0 - scrollX;
				// The view starts 24 pixels down the screen, so every visibility test below uses
				// 24 as its top edge and viewHeight + 24 as its bottom.
				int offsetY = 24 - scrollY;
				boolean showCommandPanel = !autoMode;
				drawCells(curMap, clipBounds, clipArgs);
				if (showCommandPanel) {
					for (int j = 0; j < curMap.visibleUnits.size(); ++j) {
						Unit2 u = (Unit2) curMap.visibleUnits.elementAt(j);
						Tile mi = u.position;
						if (u.targetId != -1) {
							u.shotCount++;
							if (u.shotCount >= u.shotLimit) {
								u.targetId = -1;
								curMap.finishEffect(u);
							}
						}
						if ((u.targetId != -1 || u.cooldown != -1) && (mi.flags & 6) != 0) {
							int screenX = mi.pixelX + offsetX;
							int screenY = mi.pixelY + offsetY;
							Building2 bTarget = u.type;
							int tileHeight = -30 - u.getAttack();
							if (bTarget.hasFlag(2)) tileHeight = -15;
							int bW = bTarget.width;
							int bH = bTarget.height;
							// Shifts the anchor by the footprint on 44x22 tiles; with width 3 and
							// height 1, baseX = screenX - 22 and baseY = screenY - 11.
							int baseX = screenX + (-(bW - 1) * 22 / 2 + (bH - 1) * 22 / 2);
							int baseY = screenY + (-(bW - 1) * 11 / 2 - (bH - 1) * 11 / 2);
							if (u.targetId != -1) {
								int[] drawArgs = game.getSpriteRect(game.iconSheet.frames[4], baseX + 22,
										baseY + 21 + tileHeight, u.targetId);
								if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, drawArgs[0], drawArgs[1],
										drawArgs[2], drawArgs[3])) {
									// The depth key puts the icon at the last value of its floor's
									// band, above everything else on that floor; mapIndex 0, floor
									// 3 gives 150000000 + 50000000 - 1 = 199999999, one below
									// floor 4's band.
									game.drawSprite(0, 0, 0,
											mi.map.mapIndex * 1000000000 + mi.floor * 50000000 + 50000000 - 1,
											4, u.targetId, baseX + 22, baseY + 21 + tileHeight, 0, u.shotCount);
								}
							} else if (mode == 0 && u.cooldown != -1) {
								int[] drawRef = game.getSpriteRect(game.iconSheet.frames[4], baseX + 22,
										baseY + 21 + tileHeight, u.cooldown);
								if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, drawRef[0], drawRef[1],
										drawRef[2], drawRef[3])) {
									game.drawSprite(0, 0, 0,
											mi.map.mapIndex * 1000000000 + mi.floor * 50000000 + 50000000 - 1,
											4, u.cooldown, baseX + 22, baseY + 21 + tileHeight, 0, u.stepCounter);
								}
							}
						}
					}
				}
				debugStep = 13;
				for (int idx = 0; idx < curMap.mapObjects.size(); ++idx) {
					Unit obj = (Unit) curMap.mapObjects.elementAt(idx);
					if (!obj.visible) continue;
					curMap.toCellCoords((int) obj.posX, (int) obj.posY);
					Tile tile = curMap.tileAt(obj.layer, obj.posX, obj.posY);
					int tileType = -1;
					if (tile != null) tileType = tile.getTileType();
					// Objects standing on a tile of type 129 are not drawn.
					if (obj.isDrawable() && (tile == null || tileType != 129)) {
						if (obj.kind == 9) {
							boolean drawOverlay = showHealthBars;
							for (int i = 0; i < obj.drawCount; ++i) {
								int[] arg = obj.drawCommands[i];
								// A -1 slot means "use this object's index"; the value is written
								// back into the stored command, so later frames see the index
								// directly.
								if (arg[1] == -1) arg[1] = idx;
								SpriteSheet sheet = game.terrainSheet;
								if (arg[0] == 4) sheet = game.iconSheet;
								else if (arg[0] == 5) sheet = game.unitSheet;
								int[] drawRef = game.getSpriteRect(sheet.frames[arg[3]], arg[5], arg[6], 0);
								if (drawRef[0] + drawRef[2] >= 0 && 24 <= drawRef[1] + drawRef[3]
										&& viewWidth + 0 >= drawRef[0] && viewHeight + 24 >= drawRef[1]) {
									game.drawSprite(0, arg[0], arg[1], arg[2], arg[3], arg[4], arg[5], arg[6],
											drawOverlay ? 1 : 0, arg[8]);
								}
							}
							// Stacked sprites above the object
							if (obj.stackHeight > 0) {
								int[] infoArgs = obj.drawCommands[0];
								int cx = obj.x + offsetX + 4;
								int cy = obj.y - obj.getElevation() + offsetY;
								int[] effectInfo = obj.getMotion();
								if (effectInfo != null && effectInfo[0] == 67) {
									if (obj.layer < effectInfo[1]) cy -= effectInfo[2];
									else cy += effectInfo[2];
								}
								int[] bu = obj.map.getScrollBounds();
								int sx = cx + bu[0];
								int sy = cy + bu[1];
								// One sprite every 9 pixels, starting at 9; a stackHeight of 27
								// draws at 9 and 18, and 9 or less draws none.
								for (int step = 9; step < obj.stackHeight; step += 9) {
									int[] hp = game.getSpriteRect(game.iconSheet.frames[107], sx, sy + step, 0);
									if (hp[0] + hp[2] >= 0 && 24 <= hp[1] + hp[3]
											&& viewWidth + 0 >= hp[0] && viewHeight + 24 >= hp[1]) {
										Tile miI = obj.map.tileAt(obj.map.getBaseFloor(), obj.posX, obj.posY);
										int baseDepth = 1000000000 * obj.map.mapIndex + 50000000 * obj.map.getBaseFloor();
										// Falls back to the depth of the map's base floor band
										// when no tile is under the object.
										int iZOffset = miI != null ? miI.depth + 1666 : baseDepth;
										game.drawSpriteLayer(0, 4, infoArgs[1], iZOffset, 107, 0, sx, sy + step,
												drawOverlay ? 1 : 0);
									}
								}
							}
						} else if (obj.kind == 13) {
							boolean drawOverlay = showHealthBars;
							for (int i = 0; i < obj.drawCount; ++i) {
								int[] arg = obj.drawCommands[i];
								if (arg[1] == -1) arg[1] = idx;
								SpriteSheet sheet = game.buildingSheet;
								if (arg[0] == 4) sheet = game.iconSheet;
								else if (arg[0] == 5) sheet = game.unitSheet;
								int[] drawRef = game.getSpriteRect(sheet.frames[arg[3]], arg[5], arg[6], 0);
								if (drawRef[0] + drawRef[2] >= 0 && 24 <= drawRef[1] + drawRef[3]
										&& viewWidth + 0 >= drawRef[0] && viewHeight + 24 >= drawRef[1]) {
									game.drawSprite(0, arg[0], arg[1], arg[2], arg[3], arg[4], arg[5], arg[6],
											drawOverlay ? 1 : 0, arg[8]);
								}
							}
						} else {
							int[] drawRef = obj.getSpriteFrame();
							if (drawRef[0] + drawRef[2] >= 0 && 24 <= drawRef[1] + drawRef[3]
									&& viewWidth + 0 >= drawRef[0] && viewHeight + 24 >= drawRef[1]) {
								int flipped = 0;
								if (tile != null && (tile.flags & 8) != 0) flipped = 1;
								boolean drawOverlay = showHealthBars && (tile == null
										|| ((tile.flags & 512) != 0 && !tile.hasBit(8192)));
								if (game.isWatching() && obj.state == 5) drawOverlay = true;
								for (int i = 0; i < obj.drawCount; ++i) {
									int[] arg = obj.drawCommands[i];
									if (arg[1] == -1) arg[1] = idx;
									game.drawSpriteLayer(flipped, arg[0], arg[1], arg[2], arg[3], arg[4],
											arg[5], arg[6], drawOverlay ? 1 : 0);
								}
							}
						}
					}
					Tile objTile = curMap.tileAt(obj.layer, obj.posX, obj.posY);
					if (!autoMode && (obj.hasFlag(512) || (objTile != null && (objTile.flags & 1024) != 0))) {
						// Shown for damaged or focused objects, unless the type has any of the
						// bits in 288.
						boolean inneed = (obj.damageTimer > 0 || focus == obj) && !obj.getType().hasFlag(288);
						if (obj.effectId != -1) {
							int cx = obj.anchorX + offsetX;
							int cy = obj.anchorY + offsetY - 2;
							if (inneed) cy -= 5;
							// Only the visibility test uses the arc-offset y; the sprite itself is
							// drawn at cy.
							int tileHeight = Game.arcOffset(cy, obj.effectId, obj.effectFrame);
							int[] drawSize = game.getSpriteRect(game.iconSheet.frames[4], cx, tileHeight, obj.effectId);
							if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, drawSize[0], drawSize[1],
									drawSize[2], drawSize[3])) {
								game.drawSprite(0, 0, obj.drawId, obj.drawCommands[0][2] + 50000000,
										4, obj.effectId, cx, cy, 0, obj.effectFrame);
							}
							// The frame advances on every pass through this branch, whether or not
							// the sprite was visible, and the effect clears once it reaches
							// effectLength.
							int nw = ++obj.effectFrame;
							if (nw >= obj.effectLength) obj.effectId = -1;
						} else if (obj.idleEffectId != -1 && obj.idleEffectDelay <= 0 && mode == 0
								&& showCommandPanel) {
							int cx = obj.anchorX + offsetX;
							int cy = obj.anchorY + offsetY - 2;
							if (inneed) cy -= 5;
							int tileHeight = Game.arcOffset(cy, obj.idleEffectId, obj.idleEffectFrame);
							int[] spr = game.getSpriteRect(game.iconSheet.frames[4], cx, tileHeight, obj.idleEffectId);
							if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, spr[0], spr[1], spr[2], spr[3])) {
								game.drawSprite(0, 0, obj.drawId, obj.drawCommands[0][2] + 50000000,
										4, obj.idleEffectId, cx, cy, 0, obj.idleEffectFrame);
							}
						}

						if (inneed) {
							int cx = obj.anchorX + offsetX;
							int cy = obj.anchorY + offsetY - 1 - 2;
							int[] spr = game.getSpriteRect(game.unitSheet.frames[94], cx, cy, 0);
							if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, spr[0] - 10, spr[1], spr[2] + 20,
									spr[3])) {
								// This id stays distinct within a map only while the map holds
								// fewer than 1000 objects.
								game.drawMarker(0, 6, curMap.mapIndex * 1000 + idx,
										obj.drawCommands[0][2] + 50000000, 0, 0, cx, cy);
							}
						}
					}
					if (obj.mode == 0 && (obj.state == 12 || obj.state == 6)) {
						int[] hoverCoords = obj.map.toCellCoords((int) obj.posX, (int) obj.posY);
						int[] winOffset = obj.map.getScrollBounds();
						int alpha;
						if (game.config.values[68] == 1 && game.isSelecting()) {
							alpha = 1;
						} else {
							alpha = 0;
						}

						int[] hoverTileRect = obj.map.tileRect(obj.layer, hoverCoords[0], hoverCoords[1]);
						hoverTileRect[0] = hoverTileRect[0] + 22 + 8;
						hoverTileRect[1] = hoverTileRect[1] + 11 - 4;
						int cx = hoverTileRect[0] + winOffset[0] + offsetX;
						int cy = hoverTileRect[1] + winOffset[1] + offsetY;
						int[] r = game.getSpriteRect(game.iconSheet.frames[85], cx, cy, 0);
						if (clipBounds[0] <= r[0] + r[2] && clipBounds[1] <= r[1] + r[3]
								&& clipBounds[0] + clipBounds[2] >= r[0] && clipBounds[1] + clipBounds[3] >= r[1]) {
							game.drawSpriteLayer(0, 4, 0, objTile.offsetFor(hoverTileRect[1]), 85, 0, cx, cy, alpha);
						}

						int[] buttonRect = obj.map.tileRect(obj.layer, hoverCoords[0], hoverCoords[1]);
						// Puts the button 60 pixels right of and 11 pixels above the tile's
						// corner. The button is drawn only where a tile exists at that point.
						buttonRect[0] = buttonRect[0] + 22 + 36 + 2;
						buttonRect[1] = buttonRect[1] + 11 - 23 + 1;
						Tile buttonTile = obj.map.tileAt(obj.layer, (float) buttonRect[0], (float) buttonRect[1]);
						if (buttonTile != null) {
							int cx2 = buttonRect[0] + winOffset[0] + offsetX;
							int cy2 = buttonRect[1] + winOffset[1] + offsetY;
							// True when every unit of the first category already has children
							boolean already;
							// With an empty first category, already stays true; it picks frame 0
							// of the button, otherwise frame 1.
							if (obj.state == 6 || (obj.state == 12 && obj.age >= 40)) {
								already = true;
								Vector vi = game.maps[0].unitsByCategory[0];
								for (int j = 0; j < vi.size(); ++j) {
									if (((Unit2) vi.elementAt(j)).children.size() == 0) {
										already = false;
										break;
									}
								}
							} else {
								already = false;
							}
							int[] r2 = game.getSpriteRect(game.iconSheet.frames[87], cx2, cy2, 0);
							if (clipBounds[0] <= r2[0] + r2[2] && clipBounds[1] <= r2[1] + r2[3]
									&& clipBounds[0] + clipBounds[2] >= r2[0] && clipBounds[1] + clipBounds[3] >= r2[1]) {
								game.drawSpriteLayer(0, 4, 0, buttonTile.offsetFor(buttonRect[1]), 87, already ? 0 : 1,
										cx2, cy2, alpha);
							}
						}
					}
				}
			} finally {
				viewWidth = origViewW;
				viewHeight = origViewH;
			}
		}
	}

	/**
	 * Returns true if the building slot passes the placement check at the given cell.
	 */
	private boolean isReachable(int idx, int layer, int x, int y) {
		// Checks against no event tile.
		return checkPlacement(idx, layer, x, y, (Tile) null) == 0;
	}

	/**
	 * Returns true if the screen point (x, y) lies inside the column drawn above the given tile.
	 */
	private boolean canPlaceAt(int layer, int tileX, int tileY, int x, int y) {
		int[] var6 = this.game.toScreenPos(x, y);
		int curX = var6[0];
		int curY = var6[1];
		// zoom must be nonzero. At zoom 100 this pads the column by 20 pixels above the tile top
		// and below its bottom edge.
		int scaledUnit = 2000 / this.zoom;
		int[] tilePos = this.game.tileToPixel(tileX, tileY);
		tilePos[0] += 22;
		tilePos[1] -= CityMap.cellToPixel(layer);
		int[] scr1 = this.game.toScreenPos(tilePos[0], tilePos[1] - scaledUnit);
		int bx = scr1[0], by = scr1[1];
		int[] scr2 = this.game.toScreenPos(tilePos[0], scaledUnit + (tilePos[1] + 22));
		return Geometry.pointInRect(curX, curY, bx, by, scr2[0] - bx, scr2[1] - by);
	}

	/**
	 * Enters placement mode for the building slot and computes which cells accept it.
	 */
	private boolean computeReachable(int slot, boolean justBuilt, Tile placeEvent) {
		Building2 bType = this.game.buildingSlots[slot];
		if (bType.kind == 116 && justBuilt) {
			this.game.showMessage(0, "将<co=c80000>撤去</co>与楼梯相重的设施", 100, 10, 88, 0);
		}
		this.selectedIndex = slot;
		this.activeSlot = -1;
		this.cellX = -1;
		// Flag 128 selects state 2, every other slot state 1.
		if (BitUtil.isSet(bType.flags, 128)) {
			this.setState(2);
		} else {
			this.setState(1);
		}

		CityMap currentMap = this.game.maps[0];
		int width = currentMap.getWidth();
		int height = currentMap.getHeight();
		// The grids are reused between calls and reallocated only when the map size changes. Rows
		// are y and columns are x, so checkPlacement gets (j, i).
		if (this.placableMap == null
				|| this.placableMap.length != height || this.placableMap[0].length != width) {
			this.placableMap = new boolean[height][width];
		}
		if (this.cellCounts == null
				|| this.cellCounts.length != height || this.cellCounts[0].length != width) {
			this.cellCounts = new int[height][width];
		}
		if (this.tileLevelMap == null
				|| this.tileLevelMap.length != height || this.tileLevelMap[0].length != width) {
			this.tileLevelMap = new int[height][width];
		}

		// Find the top of the terrain at each cell
		int filterRange = currentMap.getBaseFloor();
		for (int i = 0; i < this.placableMap.length; ++i) {
			for (int j = 0; j < this.placableMap[i].length; ++j) {
				this.tileLevelMap[i][j] = this.game.config.values[37];
				// Scans down from the floor in config.values[37] to the base floor. The first tile
				// present whose type is not 0x6D sets the level; if none matches, the level stays
				// at config.values[37].
				for (int k = this.game.config.values[37]; k >= filterRange; --k) {
					Tile floorTile = currentMap.floors[k].tiles[i][j];
					if (floorTile != null && floorTile.getTileType() != 0x6D) {
						this.tileLevelMap[i][j] = k;
						break;
					}
				}
				this.cellCounts[i][j] = this.checkPlacement(
						this.selectedIndex, this.tileLevelMap[i][j], j, i, placeEvent);
				this.placableMap[i][j] = (this.cellCounts[i][j] == 0);
			}
		}
		if (this.occupiedSlots == null
				|| this.occupiedSlots.length != height || this.occupiedSlots[0].length != width) {
			this.occupiedSlots = new boolean[height][width];
		}
		if (bType.kind == 116) {
			// Stairs: mark every cell covered by the footprint of a placeable position
			for (int i = 0; i < this.occupiedSlots.length; ++i) {
				for (int j = 0; j < this.occupiedSlots[i].length; ++j) {
					this.occupiedSlots[i][j] = false;
				}
			}
			for (int i = 0; i < this.placableMap.length; ++i) {
				for (int j = 0; j < this.placableMap[i].length; ++j) {
					if (this.placableMap[i][j]) {
						for (int r = 0; r < bType.height; ++r) {
							for (int c = 0; c < bType.width; ++c) {
								// The footprint is marked back from the anchor toward row and
								// column 0.
								this.occupiedSlots[i - r][j - c] = true;
							}
						}
					}
				}
			}
		} else {
			for (int i = 0; i < this.occupiedSlots.length; ++i) {
				for (int j = 0; j < this.occupiedSlots[i].length; ++j) {
					// Other buildings mark only the cells that pass the strict check themselves.
					this.occupiedSlots[i][j] = (this.checkPlacementStrict(
							this.selectedIndex, this.tileLevelMap[i][j], j, i, placeEvent, true) == 0);
				}
			}
		}

		this.moveStep = 0;
		this.placeStep = 0;
		this.focus = null;
		this.hasFocus = false;
		this.hoverUnit = null;
		this.busy = false;
		return true;
	}

	/**
	 * Scrolls the view with the arrow keys or by holding the pointer near a screen edge.
	 * Returns true if the view moved.
	 */
	private boolean moveView(boolean controllable) {
		int a, b;
		// Speed rises with held frames: moveCount 0-3 gives a=3, b=4; 4-20 gives 6, 8; above 20
		// gives 12, 10.
		if (this.moveCount <= 3) {
			a = 3;
			b = 4;
		} else if (this.moveCount <= 20) {
			a = 6;
			b = 8;
		} else {
			a = 12;
			b = 10;
		}
		boolean up = controllable && uiManager.isKeyDown(131072);
		boolean down = controllable && uiManager.isKeyDown(524288);
		boolean left = controllable && uiManager.isKeyDown(65536);
		boolean right = controllable && uiManager.isKeyDown(262144);

		boolean edgeScroll;
		// Edge scrolling applies only when no arrow key is down, in modes 1, 2, 3, 4, 6 and 7,
		// with the pointer held, and while not busy and active.
		if (!up && !down && !left && !right
				&& (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4)
				&& pointer.isHeld(17) && !busy && this.active) {
			int x = pointer.x;
			int y = pointer.y;
			int windowRight = viewWidth;
			int windowBottom = viewHeight - 22;
			// The top zone is y below 48, covering the 24-pixel bar plus a 24-pixel margin. The
			// bottom zone starts 22 pixels above viewHeight.
			if (y < 48) up = true;
			windowRight += 0;
			if (x > windowRight - 24) right = true;
			if (y > windowBottom + 24 - 24) down = true;
			if (x < 24) left = true;
			edgeScroll = up || right || down || left;
		} else {
			edgeScroll = false;
		}

		int dx, dy;
		// Diagonals move b across and b/2 vertically to follow the 2:1 tile slope; b=10 gives
		// dx=10, dy=5.
		if (right && up) {
			dx = b / 1;
			dy = -b / 2;
		} else if (right && down) {
			dx = b / 1;
			dy = b / 2;
		} else if (left && up) {
			dx = -b / 1;
			dy = -b / 2;
		} else if (left && down) {
			dx = -b / 1;
			dy = b / 2;
		} else if (up) {
			dx = 0;
			dy = -a;
		} else if (down) {
			dx = 0;
			dy = a;
		} else if (right) {
			dy = 0;
			dx = a;
		} else if (left) {
			dx = -a;
			dy = 0;
		} else {
			dx = 0;
			dy = 0;
		}

		int beforeX = this.game.config.values[4];
		int beforeY = this.game.config.values[5];
		if (dx == 0 && dy == 0) {
			this.moveCount = 0;
			if (this.scrollVelocity.x != 0.0f || this.scrollVelocity.z != 0.0f) {
				// Inertia adds the velocity to the remainder, then divides it by 1.75 each frame
				// and zeroes any part under 0.5. From 4.0 the velocity goes 2.29, 1.31, 0.75, then
				// 0.43, which is zeroed. Only x and z reach the view.
				this.scrollRemainder.add(this.scrollVelocity.x, this.scrollVelocity.y, this.scrollVelocity.z);
				this.scrollVelocity.set(this.scrollVelocity.x / 1.75f, this.scrollVelocity.y / 1.75f,
						this.scrollVelocity.z / 1.75f);
				if (Math.abs(this.scrollVelocity.x) < 0.5f) {
					this.scrollVelocity.x = 0.0f;
				}
				if (Math.abs(this.scrollVelocity.z) < 0.5f) {
					this.scrollVelocity.z = 0.0f;
				}
				// Only the whole-pixel part is applied; the fraction stays in scrollRemainder for
				// the next frame.
				int stepX = (int) this.scrollRemainder.x;
				int stepY = (int) this.scrollRemainder.z;
				this.scrollRemainder.add(-stepX, 0.0f, -stepY);
				if (mode != 6 && mode != 1 && mode != 2 && mode != 3 && mode != 7 && mode != 4) {
					this.setViewOffset(stepX + this.scrollX, stepY + this.scrollY);
				} else {
					this.centerView(stepX + this.game.config.values[4], stepY + this.game.config.values[5]);
				}
				if (this.scrollVelocity.x == 0.0f && this.scrollVelocity.z == 0.0f) {
					this.animFrame = 40;
				} else if (this.mode == 0 || this.mode == 5 || this.mode == 7 || this.mode == 9) {
					this.animFrame = 0;
				}
				// An inertia frame always reports movement and skips the moved check below.
				return true;
			}
		} else {
			this.moveCount++;
			if (edgeScroll) {
				// Keep the view inside the map bounds
				CityMap rangeMap = this.game.maps[0];
				int mapRight = rangeMap.left + rangeMap.pixelWidth;
				int mapBottom = rangeMap.top + rangeMap.pixelHeight;
				this.game.config.values[4] = Game.clamp(this.game.config.values[4] + dx, rangeMap.left, mapRight - 6);
				this.game.config.values[5] = Game.clamp(this.game.config.values[5] + dy, rangeMap.top, mapBottom - 6);
				this.scrollX = Game.clamp(dx + this.scrollX, rangeMap.left, mapRight - this.getViewWidth());
				// scrollY is raised to top first and then capped. On a map shorter than the view
				// the cap wins, and scrollY can end above top.
				this.scrollY = Game.atLeast(dy + this.scrollY, rangeMap.top);
				this.scrollY = Game.atMost(this.scrollY, mapBottom - this.getViewHeight());
			} else {
				this.centerView(dx + this.game.config.values[4], dy + this.game.config.values[5]);
			}
			// Any direct input cancels the remaining inertia.
			this.scrollVelocity.set(0.0f, 0.0f, 0.0f);
		}
		boolean moved;
		// Movement is judged only by config.values[4] and [5], not by scrollX or scrollY.
		if (beforeX == this.game.config.values[4] && beforeY == this.game.config.values[5]) {
			moved = false;
		} else {
			moved = true;
		}
		if (moved) {
			this.animFrame = 40;
		} else {
			// Counts down one per still frame and stops at 0.
			this.animFrame = Game.atLeast(this.animFrame - 1, 0);
		}
		return moved;
	}
}
