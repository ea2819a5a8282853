package app.screen;

import app.building.Building;
import app.building.Building2;
import app.core.Game;
import app.game.Floor;
import app.game.Room;
import app.game.Tile;
import app.game.Unit;
import kairo.android.ui.Image;

public final class BoardScreen extends BasePanel {

    // View offset indexes (x, y) into Game.viewOffsets, one pair per mode
    private static final int[][] ROOM_LAYOUT = {{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3}, {0, 0}, {3, 3}, {19, 0}, {0, 3},
            {0, 3}};
    private int selectedIndex;
    private int[][] cellGrid;
    private int rows;
    private Panel panel;
    private int pathRight;
    private int bestX;
    private int bestY;
    private int bestIndex;
    private boolean scoreAdded;
    private boolean unitFound;
    private int animFrame2;
    private boolean showDist;
    private int goldAmount;
    private int foodAmount;
    private int anchorIndex;
    private int anchorX2;
    private int anchorY;
    private Tile cursorTile;
    private int animStep;
    private int animStartX;
    private int animStartY;
    private Building currentEvent;
    private boolean inInput;
    private boolean inactiveGame;
    public int mode;
    public int cameraFocus;
    public Unit focus;
    public boolean hasFocus;
    public Unit hoverUnit;
    public int timer;
    public long startTime;
    public int zoom;
    public int score;
    private kairo.android.graphics.geom.Vector3 mainPanel = new kairo.android.graphics.geom.Vector3();
    private kairo.android.animation.Camera effects = new kairo.android.animation.Camera();
    private Game game = Game.getInstance();

    private void clearSelectionMark() {
        if (mode != 3 && selectedIndex != -1 && game.markers[selectedIndex].highlighted) {
            game.markers[selectedIndex].highlighted = false;
        }
    }

    private Tile tileAtCursor() {
        return tileAt(game.state.values[4], game.state.values[5]);
    }

    // Flagged rooms with no link on any border tile are closed
    private void closeUnlinkedRooms() {
        Room[] rooms = game.maps[0].findRooms(32768);
        for (int i = 0; i < rooms.length; i++) {
            Room room = rooms[i];
            // Finished rooms and rooms without flag 1024 are never closed here.
            if (!room.isFinished() && room.type.hasFlag(1024)) {
                boolean linked = false;
                scan:
                for (int row = 0; row < room.tiles.length; row++) {
                    for (int col = 0; col < room.tiles[row].length; col++) {
                        // Only tiles in the first or last row or column count; links on interior
                        // tiles never keep a room open.
                        if (row <= 0 || row >= room.tiles.length - 1 || col <= 0 || col >= room.tiles[row].length - 1) {
                            Tile tile = room.tiles[row][col];
                            if (tile != null) {
                                for (int k = 0; k < tile.links[0].length; k++) {
                                    if (tile.links[0][k] >= 0) {
                                        linked = true;
                                        // One link on any border tile is enough, so the whole scan
                                        // ends here.
                                        break scan;
                                    }
                                }
                            }
                        }
                    }
                }
                if (!linked) {
                    rooms[i].state = 6;
                    rooms[i].timer = 40;
                    rooms[i].step = 0;
                    // The owner is notified only after state, timer and step are all reset.
                    rooms[i].owner.onChanged(rooms[i]);
                }
            }
        }
    }

    private int rowHeight() {
        return Screen.getWidth() > 240 ? 75 : 60;
    }

    private Unit findNearestPiece() {
        int cursorX = game.state.values[4], cursorY = game.state.values[5];
        int idx = -1; long bd = Integer.MAX_VALUE;
        for (int i = 0; i < game.maps[0].units.size(); i++) {
            Unit p = (Unit) game.maps[0].units.elementAt(i);
            if (p.kind != 1 || p.hasFlag(512)) continue;
            if (!p.visible) continue;
            int[] s = p.frames[0];
            // Hit box is 22 wide around s[5] - offsetX; with s[5] = 100 and offsetX = 0, cursorX
            // must be 89..110.
            if (s[5] - p.offsetX - 11 >= cursorX
                    || cursorX >= s[5] - p.offsetX - 11 + 22) continue;
            // Vertically the cursor must be strictly below the top edge and above s[6] - offsetY.
            if (s[6] - p.offsetY - 34 >= cursorY) continue;
            if (cursorY >= s[6] - p.offsetY - 34 + 34) continue;
            if (!p.isAlive()) continue;
            // Distance is measured to a point 15 above the unit; on equal distance the earlier
            // unit is kept.
            int ex = (int) (p.x - cursorX), ey = (int) (p.y - 15.0F - cursorY);
            int dd = ex * ex + ey * ey;
            if (dd < bd) { bd = dd; idx = i; }
        }
        // Null when no live, visible unit of kind 1 lies under the cursor.
        return idx < 0 ? null : (Unit) game.maps[0].units.elementAt(idx);
    }

    private Tile targetTile() {
        return tileAtCursor();
    }

    @Override
    public final int handleEvent(int type, int value) {
        return super.handleEvent(type, value);
    }

    public final Image spriteFor(Building2 build) {
        return build.id < 1000 ? game.smallSprites : game.largeSprites;
    }

    public final void resetBest() {
        bestY = Integer.MAX_VALUE;
        bestX = Integer.MAX_VALUE;
        bestIndex = -1;
    }

    public final void setState(int m) {
        if (m == 6) {
            // The mode in force before mode 6 is kept in cameraFocus.
            cameraFocus = mode;
            focus = null;
            hasFocus = false;
            hoverUnit = null;
            cursorTile = null;
            game.closeMessage(100);
            game.showMessage(0, "\u4e0a\u4e0b\u952e\u53d8\u66f4\u697c\u5c42" + "\u3000\u3000" +
                    "\u5de6\u53f3\u952e\u8fd4\u56de",
                    100, 10, 1728000, 0);
        }
        // mode still holds the previous mode here, because it is only assigned at the end.
        if (mode == 6) {
            game.closeMessage(100);
        }
        if (m == 9) {
            anchorIndex = game.state.values[37];
            anchorX2 = game.state.values[4];
            anchorY = game.state.values[5];

            // Center the current floor's bounds in the view
            Floor floor = game.maps[0]
                    .floors[game.maps[0]
                            .currentFloorIndex()];
            int[] bottom = { 2, floor.cells.length - 2 - 1 };
            int[] top = { 2, 2 };
            int[] right = { floor.cells[0].length - 1 - 1, 2 };
            // The bottom corner moves halfway to the right column; with 30 columns this is 2 + 26
            // / 2 = 15.
            bottom[0] += (right[0] - bottom[0]) / 2;
            int x0 = Game.toScreenX(bottom[0], bottom[1], 6);
            int x1 = Game.toScreenX(right[0], right[1], 6) + 11;
            int y0 = Game.toScreenY(top[0], top[1], 3);
            int y1 = Game.toScreenY(bottom[0], bottom[1], 3) + 6;
            // This puts the midpoint of x0..x1 at 120.
            goldAmount = 120 - (x1 - x0) / 2 - x0;
            // This puts y1, the lower edge, at 180 rather than centering vertically.
            foodAmount = 180 - (y1 - y0) - y0;
        }
        if (m == 8) {
            effects.reset();
            mainPanel.set(0.0F, 0.0F, 0.0F);
            inInput = false;
            inactiveGame = false;
            scoreAdded = false;
            unitFound = false;
            animFrame2 = 0;
        }
        // m must be 0..9 or this index throws.
        int[] layout = ROOM_LAYOUT[m];
        if (layout != null) {
            int x = layout[0], y = layout[1];
            // Mode 7 swaps the y index, so Game.viewOffsets needs at least 22 entries.
            if (m == 7) {
                if (currentEvent != null) {
                    y = 3;
                } else if (game.stageProgress[game.stageIndex] >= 10) {
                    y = 21;
                }
            }
            setViewOffset(Game.viewOffsets[x], Game.viewOffsets[y]);
        }
        pathRight = 0;
        scoreAdded = false;
        panel = null;
        mode = m;
    }

    public final void chooseSkin(Unit dweetxy) {
        this.focus = dweetxy;
        hoverUnit = dweetxy;
        cursorTile = null;
        animStep = 0;
        animStartX = game.state.values[4];
        animStartY = game.state.values[5];
        // setState(5) leaves focus and hoverUnit as set above; hasFocus is set after it.
        setState(5);
        hasFocus = true;
    }
}
