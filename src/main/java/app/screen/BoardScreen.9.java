package app.screen;

import android.graphics.Bitmap;

import building.Building2;
import core.Game;
import app.game.CityMap;
import app.game.Floor;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;
import gfx.Gfx;
import java.util.Vector;
import kairo.android.geom.RectUtil;
import kairo.android.math.Tween;
import kairo.android.paint.PaintParams;
import kairo.android.ui.Clip;
import kairo.android.ui.FontCache;
import kairo.android.ui.Graphics;
import kairo.android.ui.GraphicsPool;
import kairo.android.ui.Image;
import kairo.android.util.Flags;

public final class BoardScreen extends BasePanel {
	private static int viewWidth = 240;
	private static int viewHeight = 216;
	private int selectedIndex;
	private int[][] cellFloors;
	private boolean[][] cellMarked;
	private int[][] cellLevels;
	private int blinkCounter;
	private boolean[][] highlightCells;
	private int stepCounter;
	private int pulseCounter;
	private SubPanel subPanel;
	private int scrollY;
	private int terrainLevel;
	private long frameTimeMillis;
	private long lastDrawTime;
	private int cacheVersion;
	private Image bufferImage;
	private Graphics bufferGraphics;
	private Image backImage;
	private Graphics backGraphics;
	private int mapOffsetX;
	private int mapOffsetY;
	private int mapFloor;
	private int activeSlot;
	private int selectedArea;
	private int moveSource;
	private int moveTarget;
	private int actionPoints;
	private Tile cursorTile;
	private int cursorLayer;
	private Vector pendingEvents;
	private int renderState;
	private int renderStep;
	private int cursorX;
	private int cursorY;
	private int buildChoice;
	private int placeType;
	public int mode;
	public int buildTimer;
	public int scrollX;
	public int cameraFocus;
	public int frameCounter;
	public Unit focus;
	public boolean hasFocus;
	public Unit hoverUnit;
	public boolean autoMode;
	public int clickCount;
	public int cursorX2;
	public int cursorY2;
	public int timer;
	public long startTime;
	public int score;
	public int zoom;
	private Game game = Game.getInstance();
	private GraphicsPool uiManager = GraphicsPool.getInstance();

	@Override
	public final void render(Graphics g) {
		super.render(g);
		this.renderState = 2;
		this.renderStep = 0;
		// The view excludes the 24-pixel header strip. viewHeight is reset again once the frame
		// ends.
		viewWidth = Screen.getWidth() - 0;
		viewHeight = Screen.getHeight() - 24;
		// zoom is kept between the row height and 240, and setZoom runs only on a change.
		int clampedZoom = Game.clamp(this.zoom, this.getRowHeight(), 240);
		if (clampedZoom != this.zoom) {
			this.setZoom(clampedZoom);
		}
		long frameStart = System.currentTimeMillis();
		try {
			boolean lightingEnabled = this.game.settings.values[10] == 1;
			if (this.mode == 9) {
				// Floor overview map
				if (Screen.getWidth() != this.game.screenImage.getWidth()) {
					// The map image is rebuilt when the screen width no longer matches it.
					this.initMap();
				}
				this.drawStatusBar();
				this.drawTransferBar();
				CityMap map = this.game.maps[0];
				g.drawRegion(this.game.screenImage, 0.0F, 0.0F, 0, 0, this.game.screenImage.getWidth(), 24);
				int width = Screen.getWidth();
				// The height excludes the 24-pixel header and the 40-pixel legend bar.
				int height = Screen.getHeight() - 24 - 40;
				g.setColor(Graphics.rgb(14, 26, 76));
				g.fillRect(0.0F, 24.0F, width, Screen.getHeight() - 24);
				g.setColor(Graphics.rgb(14, 26, 76));
				g.fillRect(8.0F, 32.0F, width - 16, height - 16);
				int innerWidth = width - 20;
				int innerHeight = height - 20;
				int[] topColor = {76, 57, 237};
				int[] bottomColor = {49, 173, 237};
				// Each step fills a 2-pixel stripe, so innerHeight / 2 steps cover the inner area.
				for (int y = 0; y < innerHeight / 2; y++) {
					g.setColor(Graphics.rgb(topColor[0] + (topColor[1] - topColor[0]) * y / 79,
							topColor[1] + (bottomColor[1] - topColor[1]) * y / 79, topColor[2] + (bottomColor[2] - topColor[2]) * y / 79));
					g.fillRect(10.0F, y * 2 + 34, innerWidth, 2.0F);
				}

				int margin = Screen.getMargin();
				int barTop = Screen.getHeight() - 40;
				int barWidth = Screen.getWidth() - Screen.getMargin() * 2;
				int screenHeight = Screen.getHeight();
				// The legend layout is given in 240-wide units. A 480-pixel bar gives a scale of
				// 2.
				float scale = barWidth / 240.0F;
				Graphics barGraphics = this.game.applyEffect(g);
				Game.drawStretched(barGraphics, margin, barTop + 40, this.game.iconSet.list[127], 0, barWidth, -1);
				int[] legendColors = {Graphics.rgb(254, 193, 121), Graphics.rgb(255, 255, 51), Graphics.rgb(0, 255, 255),
						Graphics.rgb(0, 255, 0), Graphics.rgb(255, 153, 255), Graphics.rgb(255, 102, 0)};

				for (int legend = 0; legend < 6; legend++) {
					barGraphics.setColor(Graphics.rgb(0, 0, 0));
					// Six swatches are laid out three per row, 52 units apart, with rows 16 pixels
					// apart. A black 9-pixel box is drawn with the colour inset by one pixel.
					barGraphics.fillRect(margin + (legend % 3 * 52 + 47) * scale, screenHeight - 60 + 27 + legend / 3 * 16, 9.0F * scale, 9.0F);
					barGraphics.setColor(legendColors[legend]);
					barGraphics.fillRect(margin + (legend % 3 * 52 + 47) * scale + 1.0F, screenHeight - 60 + 27 + legend / 3 * 16 + 1, 7.0F * scale, 7.0F);
				}

				barGraphics.setColor(Graphics.rgb(250, 250, 250));
				barGraphics.drawString(FontCache.get("10,,+1"), "\u8fc7\u9053", margin + 60.0F * scale, screenHeight - 7 - 16 - 12);
				barGraphics.drawString(FontCache.get("10,,+1"), "\u88c5\u9970", margin + 60.0F * scale, screenHeight - 7 - 0 - 12);
				barGraphics.drawString(FontCache.get("10,,+1"), "\u8bbe\u65bd", margin + 112.0F * scale, screenHeight - 7 - 16 - 12);
				barGraphics.drawString(FontCache.get("10,,+1"), "\u5546\u5e97", margin + 112.0F * scale, screenHeight - 7 - 0 - 12);
				barGraphics.drawString(FontCache.get("10,,+1"), "\u8239\u5ba4 ", margin + 164.0F * scale, screenHeight - 7 - 16 - 12);
				barGraphics.drawString(FontCache.get("10,,+1"), "\u697c\u68af", margin + 164.0F * scale, screenHeight - 7 - 0 - 12);
				// The floor number counts from the ground level and is shown 1-based. With ground
				// level 2 and mapFloor 4, it reads 3.
				int floorNumber = this.mapFloor - map.getGroundLevel();
				int floorCount = map.floors.length - map.getGroundLevel();
				barGraphics.setColor(Graphics.rgb(0, 0, 0));
				barGraphics.drawString(floorNumber + 1 + "/" + floorCount + "F", margin + 10.0F * scale, screenHeight - 24);
				this.game.iconSet.drawFrame(barGraphics, 18.0F * scale + margin, screenHeight - 24 - 8, 9, 0);
				this.game.iconSet.drawFrame(barGraphics, 18.0F * scale + margin, screenHeight - 24 + 15, 9, 2);
				Gfx.drawWindow(barGraphics, 5, (int) (18.0F * scale) + margin - 60, screenHeight - 24 - 8 - 40, 120, 60, 17);
				Gfx.drawWindow(barGraphics, 5, (int) (18.0F * scale) + margin - 60, screenHeight - 24 + 15 - 20, 120, 60, 19);
				this.game.drawIcon(barGraphics, margin + (int) (205.0F * scale), screenHeight - 5, 32,
						this.frameCounter / Game.animSpeeds[32][1] % this.game.spriteBank.list[32].frameCount(), 0, this.game.markIds[2]);
				this.game.drawIcon(barGraphics, (int) (225.0F * scale) + margin, screenHeight - 5, 7,
						this.frameCounter / Game.animSpeeds[7][1] % this.game.spriteBank.list[7].frameCount(), 0, this.game.markIds[1]);
				Graphics mapGraphics = this.game.applyEffect(barGraphics, 40);
				mapGraphics.setClip(10.0F, 34.0F, innerWidth, innerHeight);
				float scaleX = Screen.getWidth() / 240.0F;
				float scaleY = (Screen.getHeight() - 24 - 40) / 176.0F;
				int[] floorAlpha = {255, 200, 160, 120, 80, 40};
				int groundLevel = map.getGroundLevel();

				// Floors from the ground up to the selected one are layered, with lower floors
				// fainter. Since floorAlpha has six entries, at most six floors can be drawn.
				for (int level = groundLevel; level <= this.mapFloor; level++) {
					Tile[][] cells = map.floors[level].cells;
					mapGraphics.setBlend(0, floorAlpha[this.mapFloor - level], 0);

					// The two outer rows on each side, the first two columns and the last column
					// are never drawn.
					for (int row = 2; row < cells.length - 2; row++) {
						for (int column = 2; column < cells[row].length - 1; column++) {
							int drawX = (int) (this.mapOffsetX * scaleX) + Game.noise(column, row, 6);
							// Each floor above the ground is drawn 7 pixels higher.
							int drawY = (groundLevel - level) * 7 + (Game.jitter(column, row, 3) + (int) (this.mapOffsetY * scaleY));
							Tile tile = cells[row][column];
							if (tile != null) {
								Building2 building = tile.getBuilding();
								// The second-to-last column is drawn only for type 110.
								// getBuilding() is dereferenced, so every non-null tile must
								// return a building.
								if (column != cells[row].length - 2 || building.typeId == 110) {
									int iconFrame;
									if ((building.category != 1 || building.typeId == 26) && building.typeId != 11 && building.typeId != 110
											&& building.typeId != 1 && building.typeId != 6 && building.typeId != 57) {
										if (building.typeId == 108) {
											iconFrame = Game.kindOf(tile.getVariant());
											if (iconFrame != 3) {
												if (iconFrame != 0) {
													continue;
												}

												iconFrame = 3;
											} else {
												iconFrame = 2;
											}
										} else {
											if (building.typeId == 109 || building.typeId == 7) {
												continue;
											}

											if (tile.hasFlag(262144)) {
												iconFrame = 7;
											} else if (tile.getState() == 0) {
												iconFrame = 6;
											} else if (tile.getState() == 16) {
												iconFrame = 9;
											} else if (building.kind == 1) {
												iconFrame = 5;
											} else if (building.kind == 2) {
												iconFrame = 8;
											} else {
												if (tile.isCovered()) {
													continue;
												}

												iconFrame = 4;
											}
										}
									} else {
										iconFrame = 0;
									}

									this.game.iconSet.drawFrame(mapGraphics, drawX, drawY, 109, iconFrame);
								}
							}
						}
					}
				}

				mapGraphics.setBlend(0, 255, 0);
				mapGraphics.resetClip();
				mapGraphics.setColor(Graphics.rgb(64, 128, 128));
				// The label is drawn once offset by one pixel in a dark colour and again in white
				// on top, forming a shadow.
				mapGraphics.drawString(this.game.settings.labels[0], innerWidth + 10 - 5 + 1, innerHeight + 34 - 4 + 1, 68);
				mapGraphics.setColor(Graphics.rgb(255, 255, 255));
				mapGraphics.drawString(this.game.settings.labels[0], innerWidth + 10 - 5, innerHeight + 34 - 4, 68);
			} else {
				if (lightingEnabled) {
					if (this.game.bufferImages == null) {
						this.game.initBuffers();
					}
					// The scene buffers are the screen size divided by 0.6, plus one pixel. A
					// 480-pixel-wide screen gives 48000 / 60 + 1 = 801.
					int sceneWidth = Screen.getWidth() * 100 / 60 + 1;
					int sceneHeight = Screen.getHeight() * 100 / 60 + 1;
					// If the screen size changed, all four scene objects are disposed and nulled,
					// so the block below recreates them together and calls resetBest.
					if (this.game.sceneImage != null && (this.game.sceneImage.getWidth() != sceneWidth || this.game.sceneImage.getHeight() != sceneHeight)) {
						this.game.sceneGraphics.dispose();
						this.game.sceneGraphics = null;
						this.game.sceneImage.dispose();
						this.game.sceneImage = null;
						this.game.sceneBackGraphics.dispose();
						this.game.sceneBackGraphics = null;
						this.game.sceneBack.dispose();
						this.game.sceneBack = null;
					}

					if (this.game.sceneImage == null) {
						this.game.sceneImage = Image.create(sceneWidth, sceneHeight, false, Bitmap.Config.ARGB_8888);
						this.game.sceneGraphics = this.game.sceneImage.getGraphics();
						this.game.sceneBack = Image.create(sceneWidth, sceneHeight, false, Bitmap.Config.ARGB_8888);
						this.game.sceneBackGraphics = this.game.sceneBack.getGraphics();
						this.resetBest();
					}
				} else {
					// With lighting off, the lighting buffers are released and nulled so that
					// turning lighting on recreates them.
					if (this.game.bufferImages != null) {
						for (int index = this.game.bufferImages.length - 1; index >= 0; index--) {
							this.game.bufferGraphics[index].dispose();
							this.game.bufferGraphics[index] = null;
							this.game.bufferImages[index].dispose();
							this.game.bufferImages[index] = null;
						}

						this.game.bufferGraphics = null;
						this.game.bufferImages = null;
					}

					if (this.game.sceneImage != null) {
						this.game.sceneBackGraphics.dispose();
						this.game.sceneBackGraphics = null;
						this.game.sceneBack.dispose();
						this.game.sceneBack = null;
						this.game.sceneGraphics.dispose();
						this.game.sceneGraphics = null;
						this.game.sceneImage.dispose();
						this.game.sceneImage = null;
					}
				}

				// Every map is prepared before any dirty map is rebuilt and laid out.
				for (int mapIndex = 0; mapIndex < this.game.maps.length; mapIndex++) {
					CityMap map = this.game.maps[mapIndex];
					if (map != null) {
						map.prepare();
					}
				}

				int offsetX = 0 - this.scrollX;
				int offsetY = 24 - this.scrollY;
				for (int mapIndex = 0; mapIndex < this.game.maps.length; mapIndex++) {
					CityMap map = this.game.maps[mapIndex];
					if (map != null) {
						if (map.dirty) {
							map.rebuild();
							map.relayout();
						}

						int[] origin = map.getOrigin();
						try {
							for (int unitIndex = 0; unitIndex < map.units.size(); unitIndex++) {
								Unit unit = (Unit) map.units.elementAt(unitIndex);
								// visible is cleared before the test, so a unit that leaves the
								// view stops being drawn on the same frame.
								unit.visible = false;
								unit.anchorX = unit.x + origin[0];
								unit.anchorY = unit.y - unit.getHeight() - unit.getFrame().offsetY + origin[1];
								if (unit.isActive()) {
									// Units are culled against the view using a box of 80 by 85
									// pixels around the anchor. Flag 512 bypasses the test, and
									// every unit starts each frame hidden.
									int left = (int) unit.posX + offsetX + origin[0] - 40;
									int top = (int) unit.posY + offsetY + origin[1] - unit.getHeight() - 80;
									if (unit.hasFlag(512)
											|| left + 80 >= 0 && 24 <= top + 85 && this.getViewWidth() + 0 >= left && this.getViewHeight() + 24 >= top) {
										unit.visible = true;
										unit.shift(offsetX, offsetY);
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}

				this.game.updateWorld();
				boolean interactive = !this.autoMode;
				this.renderStep = 3;
				int bufferWidth = Screen.getWidth() * 100 / 60 + 1;
				int bufferHeight = Screen.getHeight() * 100 / 60 + 1;
				// The back and buffer images are recreated whenever their size no longer matches
				// the screen. They are cleared to black so no stale pixels show before the first
				// full redraw.
				if (this.backImage == null || this.backImage.getWidth() != bufferWidth || this.backImage.getHeight() != bufferHeight) {
					if (this.backImage != null) {
						this.backGraphics.dispose();
						this.backImage.dispose();
						this.bufferGraphics.dispose();
						this.bufferImage.dispose();
					}

					this.backImage = Image.create(bufferWidth, bufferHeight, false);
					this.backGraphics = this.backImage.getGraphics();
					this.backGraphics.setColor(0, 0, 0);
					this.backGraphics.fillRect(0.0F, 0.0F, bufferWidth, bufferHeight);
					this.bufferImage = Image.create(bufferWidth, bufferHeight, false);
					this.bufferGraphics = this.bufferImage.getGraphics();
					this.bufferGraphics.setColor(0, 0, 0);
					this.bufferGraphics.fillRect(0.0F, 0.0F, bufferWidth, bufferHeight);
					this.resetBest();
				}
				if (this.mode == 0 || this.mode == 6 || this.mode == 1 || this.mode == 3 || this.mode == 2 || this.mode == 5 || this.mode == 7 || this.mode == 8 || this.mode == 4) {
					if (Screen.isPressed(17)) {
						PaintParams params = PaintParams.create(1, 1);
						params.alpha = 40;
						Gfx.drawWindow(g, 17, -1000, -1000, 2000, 2000, 0, params);
					} else {
						Gfx.drawWindow(g, 17, 0, 24, viewWidth, viewHeight, 0, PaintParams.create(1, 1));
					}

					if (this.mode == 0) {
						Gfx.drawWindow(g, 4, 0, -200, viewWidth, 234, 22, PaintParams.create(32));
					}

					this.renderStep = 4;
					if (Screen.getWidth() != this.game.screenImage.getWidth()) {
						this.initMap();
					}
					this.drawStatusBar();
					this.drawTransferBar();
					// viewWidth and viewHeight are static and are swapped for the scene view size
					// inside this block. The finally restores them, releases the pooled graphics
					// and blits the back image, even when drawing throws.
					int savedWidth = viewWidth;
					int savedHeight = viewHeight;
					Graphics sceneGraphics = g;
					try {
						sceneGraphics = this.uiManager.obtain(this.backGraphics);
						viewWidth = this.getViewWidth();
						viewHeight = this.getViewHeight();
						int[][] dirtyRects = this.collectDirtyRects();
						this.renderStep = 5;
						int clipHeight = viewHeight;
						this.renderStep = 6;
						sceneGraphics.setClip(0.0F, 24.0F, viewWidth, clipHeight);
						int originX = 0 - this.scrollX;
						int originY = 24 - this.scrollY;
						this.game.updateWorld();
						Tile cursor = this.findCellAtCursor();
						this.drawOverlays(new int[]{0, 24, viewWidth, viewHeight}, dirtyRects);
						this.renderStep = 7;
						this.renderStep = 8;
						this.renderStep = 14;
						this.renderStep = 15;
						boolean showCursor = cursor != null;
						if (showCursor) {
							if (this.mode != 0 && this.mode != 5) {
								if (this.mode == 6) {
									showCursor = false;
								} else if (this.mode == 1) {
									// blinkCounter cycles 0 to 19 in modes 1 and 4. In mode 1 the
									// cursor marker is drawn only at 10 or more and the ghost
									// building only below 10, so the two alternate every ten
									// frames.
									this.blinkCounter = (this.blinkCounter + 1) % 20;
								} else if (this.mode == 4) {
									this.blinkCounter = (this.blinkCounter + 1) % 20;
								} else if (this.mode == 8) {
									showCursor = false;
								}
							} else if (!cursor.hasFlag(16)) {
								showCursor = false;
							}
						}

						this.renderStep = 16;
						if (this.mode == 1 || this.mode == 4 || this.mode == 2 && this.activeSlot == -1 || this.mode == 3 && this.activeSlot == -1) {
							for (int row = 0; row < this.highlightCells.length; row++) {
								for (int column = 0; column < this.highlightCells[row].length; column++) {
									if (this.highlightCells[row][column]) {
										Tile tile = this.game.maps[0].floors[this.cellFloors[row][column]].cells[row][column];
										if (tile != null) {
											int[] bounds = this.game.getSpriteBounds(this.game.sprites.list[1], tile.screenX + originX, tile.screenY + originY, 0);
											if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3] && viewWidth + 0 >= bounds[0] && viewHeight + 24 >= bounds[1]) {
												int frame = this.mode == 1 && this.selectedIndex == 116 ? 4 : 0;
												// The overlay key row * 100 + column is unique only
												// while the column stays below 100.
												this.game.addOverlay(0, 4, row * 100 + column, tile.getSprite().depth + 1, 1, frame,
														tile.screenX + originX, tile.screenY + originY);
											}
										}
									}
								}
							}
						}

						// Mode 1 does not test selectedIndex for -1, so in that mode it must
						// already index a building type.
						if ((this.mode == 1 || this.mode == 4 && this.selectedIndex != -1) && this.game.buildingTypes[this.selectedIndex].hasFlag(262144) && cursor != null) {
							// Outline of the selected building's range
							Floor floor = this.game.maps[0].floors[cursor.floor];
							int[] range = Unit2.rangeRect(this.game.maps[0], this.game.buildingTypes[this.selectedIndex], cursor.floor, cursor.column, cursor.row, 2);

							for (int dy = 0; dy < range[3]; dy++) {
								for (int dx = 0; dx < range[2]; dx++) {
									// Only a two-cell-thick border of the range is marked. For a
									// 6x6 range, rows 0, 1, 4 and 5 are full, and rows 2 and 3 get
									// only columns 0, 1, 4 and 5.
									if (1 >= dy || dy >= range[3] - 2 || 1 >= dx || dx >= range[2] - 2) {
										// The range is centred on the cursor. With a width of 6,
										// dx 0 maps to cursor.column - 3.
										int column = cursor.column + dx - range[2] / 2;
										int row = cursor.row + dy - range[3] / 2;
										// top and left are inclusive and bottom and right are
										// exclusive.
										if (row >= floor.top && floor.bottom - 1 >= row && column >= floor.left && floor.right - 1 >= column) {
											Tile tile = floor.cells[row][column];
											if (tile != null && !tile.isCovered()) {
												int edge = Unit2.edgeClass(dx, dy, range[2], range[3]);
												int depth = tile.depth + 1;
												this.game.addOverlay(0, 4, tile.row * 100 + tile.column, depth, 43, edge, tile.screenX + originX, tile.screenY + originY);
											}
										}
									}
								}
							}
						}

						this.renderStep = 17;
						if (showCursor && (this.actionPoints > 0 && interactive || this.mode == 3 || this.mode == 1 || this.mode == 2 || this.mode == 4)
								&& cursor != null && (this.mode != 1 || this.blinkCounter >= 10)) {
							int spriteId;
							if (this.mode == 3) {
								spriteId = 2;
							} else {
								spriteId = 122;
							}
							if (cursor != null) {
								int depth = cursor.getSprite().depth;
								// Overlay cells get a large depth bonus so the marker sorts above
								// them. Cells drawn behind get one less than their sprite, and all
								// others get one more.
								if (cursor.isOverlay()) {
									depth += 4997;
								} else if (cursor.isBehind()) {
									depth--;
								} else {
									depth++;
								}

								// The cursor animation advances one frame every 4 render frames
								// and wraps at the sprite's frame count.
								int frame = spriteId == 122 ? this.frameCounter / 4 % this.game.sprites.list[122].frameCount() : 0;
								this.game.addOverlay(0, 4, cursor.row * 100 + cursor.column, depth, spriteId, frame, cursor.screenX + originX, cursor.screenY + originY);
								if (this.mode == 4 && this.selectedIndex == -1) {
									this.game.addOverlay(0, 4, cursor.row * 100 + cursor.column, cursor.getSprite().depth + 4999 - 1, 132, 1,
											cursor.screenX + originX, cursor.screenY + originY - 5);
								}
							}
						}

						this.findCellAtCursor();
						if (this.mode == 1 || this.mode == 2 || this.mode == 4 && this.moveSource != -1 || this.mode == 3 && this.activeSlot != -1) {
							// Pulsing marker over the target cell
							int pulse = (this.pulseCounter + 14) % 20;
							int frame;
							int spriteIndex;
							if (this.mode == 3) {
								frame = 1;
								spriteIndex = 2;
							} else {
								frame = 0;
								spriteIndex = 0;
							}

							int[] rect = this.game.sprites.list[spriteIndex].frameRect(frame, 0);
							float zoomFactor = 1.1F + pulse * 0.02F;
							int alpha = Tween.ease(128, 0, 20, pulse, 0);
							int scaledWidth = (int) (rect[4] * zoomFactor);
							int scaledHeight = (int) (zoomFactor * rect[5]);
							Tile target = this.findCellAtCursor();
							if (this.mode == 2 || this.mode == 3 && this.activeSlot != -1) {
								target = this.getCursorCell();
							}

							if (target != null) {
								sceneGraphics.beginAlpha(1, alpha);
								int tileX = target.screenX + originX;
								// The grown sprite stays centred on the tile. A 40-pixel frame
								// scaled by 1.3 becomes 52 pixels wide and is shifted left by 6.
								int drawX = (rect[4] - scaledWidth) / 2 + tileX;
								int tileY = target.screenY + originY - target.getHeightOffset();
								Game.drawStretched(sceneGraphics, drawX, (rect[5] - scaledHeight) / 2 + tileY, this.game.sprites.list[spriteIndex], frame, scaledWidth, scaledHeight);
								sceneGraphics.endAlpha();
							}
						}

						this.renderStep = 19;

						// Layers 0 to 3 are flushed before anything is composited from them.
						for (int layer = 0; layer < 4; layer++) {
							this.game.flushLayer(layer);
						}

						if (lightingEnabled) {
							sceneGraphics.drawRegion(this.bufferImage, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
							sceneGraphics.setClip(0.0F, 24.0F, viewWidth, clipHeight);
							Clip.set(0, 24, viewWidth, clipHeight);
							this.game.drawLayer(sceneGraphics, 0, 2048);
							if (dirtyRects != null) {
								Graphics lightGraphics = this.uiManager.obtain(this.game.sceneGraphics);
								// Dirty rectangle i is drawn from layer i + 2, so the order of
								// collectDirtyRects decides which layer fills which area. The clip
								// is reset after each rectangle.
								for (int index = 0; index < dirtyRects.length; index++) {
									lightGraphics.setClip((float) dirtyRects[index][0], (float) dirtyRects[index][1], (float) dirtyRects[index][2],
											(float) dirtyRects[index][3]);
									Clip.set(dirtyRects[index][0], dirtyRects[index][1], dirtyRects[index][2], dirtyRects[index][3]);
									this.game.drawLayer(lightGraphics, index + 2, Flags.merge(-1, 2625));
									lightGraphics.resetClip();
									Clip.reset();
								}
								this.uiManager.release(lightGraphics);
								// After the per-rectangle clips, the clip is restored to the whole
								// view.
								Clip.set(0, 24, viewWidth, viewHeight);
							}

							// Light band drawn along the map's edge
							CityMap map = this.game.maps[0];
							int groundLevel = map.getGroundLevel();
							// Band corners come from the map size. With 21 columns, startColumn is
							// 11, midColumn is 20, and midRow is startRow - (11 - 3) * 2 - 2 =
							// startRow - 18.
							int startColumn = (map.getColumnCount() + 1) / 2;
							int startRow = map.getRowCount() - 1 - groundLevel * 2;
							int midColumn = map.getColumnCount() - 1;
							int midRow = startRow - ((map.getColumnCount() + 1) / 2 - 3) * 2 - 2;
							int endColumn = map.getColumnCount() - 1;
							int[] start = this.game.toScreen(startColumn, startRow);
							int startX = start[0];
							int startY = start[1];
							int[] mid = this.game.toScreen(midColumn, midRow);
							int midX = mid[0];
							int midY = mid[1];
							int[] end = this.game.toScreen(endColumn, 1);
							int endX = end[0] + 6;
							int endY = end[1] - 3;
							int[] origin = map.getOrigin();
							sceneGraphics.setColor(Graphics.rgb(255, 255, 255));
							sceneGraphics.setColor(Graphics.rgb(37, 24, 143));
							int lineX1 = startX + originX + 2;
							int lineY1 = startY + 11 + originY - 9;
							int lineX2 = midX + 22 + originX;
							int lineY2 = midY + originY - 1;
							int lineX3 = endX + 22 - 1 + originX;
							int lineY3 = endY + originY - 1;
							// Fifteen lines are stacked one pixel apart, with the alpha easing
							// down from 220. Each setBlend here must be reset to 0, 255, 0 before
							// the layers that follow.
							for (int band = 0; band < 15; band++) {
								int alpha = Tween.ease(220, 0, 15, band, 50);
								sceneGraphics.setBlend(1, alpha, 255 - alpha);
								sceneGraphics.drawLine(origin[0] + lineX1, lineY1 + band + origin[1], origin[0] + lineX2, lineY2 + band + origin[1]);
								sceneGraphics.drawLine(origin[0] + lineX2, lineY2 + band + origin[1], origin[0] + lineX3 + 1,
										lineY3 + band + origin[1]);
							}
							sceneGraphics.setBlend(0, 255, 0);
							this.game.drawLayer(sceneGraphics, 1, Flags.merge(-1, 2625));
							// The lit scene image is laid over the view after layer 1 and before
							// the rest of layer 0.
							sceneGraphics.drawRegion(this.game.sceneImage, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
							this.game.drawLayer(sceneGraphics, 0, Flags.merge(-1, 2624));
							sceneGraphics.setBlend(1, 96, 159);
							this.game.drawLayer(sceneGraphics, 0, 2);
							sceneGraphics.setBlend(0, 255, 0);
						} else {
							if (dirtyRects != null) {
								Graphics layerGraphics = this.uiManager.obtain(this.bufferGraphics);
								for (int index = 0; index < dirtyRects.length; index++) {
									layerGraphics.setClip((float) dirtyRects[index][0], (float) dirtyRects[index][1], (float) dirtyRects[index][2],
											(float) dirtyRects[index][3]);
									Clip.set(dirtyRects[index][0], dirtyRects[index][1], dirtyRects[index][2], dirtyRects[index][3]);
									this.game.drawLayer(layerGraphics, index + 2, Flags.merge(-1, 2625));
									layerGraphics.resetClip();
									Clip.reset();
								}
								this.uiManager.release(layerGraphics);
							}
							sceneGraphics.drawRegion(this.bufferImage, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
							sceneGraphics.setClip(0.0F, 24.0F, viewWidth, clipHeight);
							Clip.set(0, 24, viewWidth, clipHeight);
							this.game.drawLayer(sceneGraphics, 0, Flags.merge(-1, 576));
						}

						this.renderStep = 20;
						if (this.mode == 8) {
							// Footprint of the building being placed
							Building2 type = this.game.buildingTypes[this.placeType];
							// The footprint origin is shifted back by the building size. A width
							// of 3 with cursorX 10 gives baseColumn 7.
							int baseColumn = this.cursorX - (type.width - 1) - 1;
							int baseRow = this.cursorY - (type.height - 1) - 1;
							CityMap map = this.game.maps[0];
							Floor floor = map.floors[this.game.settings.values[37]];
							int[] origin = map.getOrigin();
							int[][][] pattern = Unit2.SPLASH_PATTERN;

							for (int dy = 0; dy < pattern.length; dy++) {
								// The inner loop is also bounded by pattern.length, so every
								// pattern row must hold at least that many entries.
								for (int dx = 0; dx < pattern.length; dx++) {
									int column = baseColumn + dx;
									int row = baseRow + dy;
									if (pattern[dy][dx] != null) {
										int[] pos = this.game.toScreen(column, row);
										// Raised by the floor's level offset so the footprint sits
										// on the chosen floor.
										pos[1] -= CityMap.levelOffset(floor.level);
										pos[0] += origin[0] + offsetX;
										pos[1] += origin[1] + offsetY;
										int code = this.getTerrainCode(floor.level, column, row, pattern[dy][dx]);
										if (this.buildChoice != 0 && code != 0) {
											this.game.sprites.drawFrame(sceneGraphics, pos[0], pos[1], 2, 1);
										} else {
											this.game.sprites.drawFrame(sceneGraphics, pos[0], pos[1], 2);
										}
									}
								}
							}
						}

						if (showCursor && (this.mode == 1 || this.mode == 4 && this.selectedIndex != -1) && this.blinkCounter < 10 && cursor != null) {
							byte row = cursor.row;
							Building2 type = this.game.buildingTypes[this.selectedIndex];
							if (type.typeId == 116 && cursor.isCovered()) {
								type = this.game.buildingTypes[117];
							}

							int variant = Game.costOf(type.variantTable, 0);
							if (type.typeId == 142) {
								if (cursor.getType() == 142) {
									variant = cursor.getVariant();
								} else if (row - 1 >= 0) {
									Tile above = cursor.map.floors[cursor.floor].cells[cursor.row - 1][cursor.column];
									if (above != null && above.getType() == 108 && (above.getVariant() == 10 || above.getVariant() == 11)) {
										variant = 1;
									}
								}
							}

							this.game.drawBuilding(sceneGraphics, type, cursor.screenX + originX, cursor.screenY + originY, false, variant, false);
						}

						this.renderStep = 21;
						this.renderStep = 22;
						this.game.drawLayer(sceneGraphics, 0, 577);
						this.renderStep = 23;
						if (this.mode == 1) {
							Building2 type = this.game.buildingTypes[this.selectedIndex];
							if (cursor != null && type.hasFlag(32)) {
								this.game.drawLabel(sceneGraphics, 71, ":", this.game.typeNames[type.typeId], "", cursor.screenX + 44 + 11 + originX,
										cursor.screenY - 14 + originY, 2, 4);
							}
						}

						this.renderStep = 24;
						this.renderStep = 26;

						// Effects are walked from the end so that removeElementAt does not shift
						// an unvisited entry into the current index. effect[2] is the frame, and a
						// negative frame is counted up without drawing, so it delays the effect's
						// start.
						for (int index = this.game.effects.size() - 1; index >= 0; index--) {
							int[] effect = (int[]) this.game.effects.elementAt(index);
							if (effect[2] >= 0) {
								int[] bounds = this.game.getSpriteBounds(this.game.sprites.list[5], effect[0] + originX, effect[1] + originY, effect[2]);
								if (RectUtil.intersects(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
									this.game.sprites.list[5].draw(sceneGraphics, effect[0] + originX, effect[1] + originY, this.game.sprites.palette, effect[2]);
								}
							}

							effect[2]++;
							if (effect[2] >= this.game.sprites.list[5].frameCount()) {
								this.game.effects.removeElementAt(index);
							}
						}

						this.renderStep = 27;
						this.renderStep = 29;
						if (this.mode == 2 || this.mode == 3 && this.activeSlot != -1) {
							int[] area = this.getTerrainArea();
							if (area != null) {
								int areaOffsetY = originY - CityMap.levelOffset(this.terrainLevel);

								for (int dy = 0; dy < area[3]; dy++) {
									for (int dx = 0; dx < area[2]; dx++) {
										int[] pos = this.game.toScreen(area[0] + dx, area[1] + dy);
										int drawX = pos[0] + this.game.maps[0].shift[0] + originX;
										int drawY = pos[1] + this.game.maps[0].shift[1] + areaOffsetY;
										int[] bounds = this.game.getSpriteBounds(this.game.sprites.list[43], drawX, drawY, 5);
										if (RectUtil.intersects(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
											this.game.sprites.list[43].draw(sceneGraphics, drawX, drawY, this.game.sprites.palette, 5);
										}
									}
								}
							}
						}

						this.renderStep = 30;
						if (interactive) {
							// The scene is shifted back by the origin only when not in auto mode.
							this.game.translate(sceneGraphics, -originX, -originY);
						}

						this.renderStep = 31;
						if (Game.canRender(this) && !this.hasFocus && interactive && this.focus != null) {
							this.game.iconSet.drawFrame(sceneGraphics, this.focus.offsets[0][5] - 17, this.focus.anchorY + originY + 8, 1, 0);
						}

						if (Game.canRender(this) && this.actionPoints > 0 && !this.hasFocus && interactive && this.mode != 6) {
							int iconFrame = 0;
							// The icon switches to frame 1 when there is no cursor cell, or when
							// the cell is not the recorded floor and marked.
							if ((this.mode == 1 || this.mode == 3 || this.mode == 4)
									&& (cursor == null || this.cellFloors[cursor.row][cursor.column] != cursor.floor || !this.cellMarked[cursor.row][cursor.column])) {
								iconFrame = 1;
							}

							// A running build timer forces frame 0 in mode 1, overriding the check
							// above.
							if (this.mode == 1 && this.buildTimer > 0) {
								iconFrame = 0;
							}

							if (this.mode == 7) {
								if (cursor == null) {
									iconFrame = 1;
								} else {
									Building2 building = cursor.getBuilding();
									Unit2 unit = cursor.getUnit();
									if (building.category != 0) {
										iconFrame = 1;
									} else if (unit.linkedId != -1) {
										iconFrame = 1;
									}
								}
							}

							if (this.mode != 8) {
								this.game.iconSet.drawFrame(sceneGraphics, this.game.settings.values[4] + originX, this.game.settings.values[5] + originY, 35, iconFrame);
							}
						}

						this.renderStep = 32;
						Clip.reset();
						sceneGraphics.resetClip();
					} finally {
						this.uiManager.release(sceneGraphics);
						viewWidth = savedWidth;
						viewHeight = savedHeight;
						g.drawRegion(this.backImage, 0.0F, 24.0F, viewWidth, viewHeight, 0, 24, this.getViewWidth(), this.getViewHeight());
					}
				}

				// The header's top 24 rows are redrawn over the scene every frame.
				g.drawRegion(this.game.screenImage, 0.0F, 0.0F, 0, 0, this.game.screenImage.getWidth(), 24);
				if (this.isFooterVisible()) {
					int margin = Screen.getMargin();
					Image header = this.game.screenImage;
					// The footer's bottom 22 rows are copied inset by the margin on both sides.
					g.drawRegion(header, margin, Screen.getHeight() - 22, margin, header.getHeight() - 22, header.getWidth() - margin * 2, 22);
				}
				this.drawHud(g);
			}
		} catch (Exception e) {
			throw e;
		}

		this.frameTimeMillis = System.currentTimeMillis() - frameStart;
		// renderState is 2 while drawing and -1 once the frame is done.
		viewHeight = Screen.getHeight() - 24;
		this.renderState = -1;
	}
}
