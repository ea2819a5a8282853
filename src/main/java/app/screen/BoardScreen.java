package app.screen;

import core.Game;
import data.BuildingType;
import data.Event;
import data.FacilityDef;
import dialog.InputDialog;
import java.util.Vector;
import kairo.android.graphics.anim.Animator;
import kairo.android.ui.Control;
import kairo.android.ui.Frame;
import kairo.android.ui.UiManager;
import kairo.android.util.Bits;
import kairo.android.util.Counter;
import model.Building;
import model.Entry;
import app.game.Floor;
import app.game.Tile;
import model.TileGroup;
import app.game.Unit;

public final class BoardScreen extends BasePanel {
    private static final int[][] LAYOUT_OFFSETS = {{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3}, {0, 0}, {3, 3}, {19, 0},
            {0, 3}, {0, 3}};
    private static int baseWidth = 240;
    private static int baseHeight = 216;
    private static final String[] messages = {"\u8bf7\u9009\u62e9\u623f\u95f4",
            "\u9009\u62e9\u5ba1\u67e5\u5458\u4f4f\u5bbf\u7684\u623f\u95f4\u5427"};
    private int mode;
    private int[][] grid;
    private boolean[][] marked;
    private int[][] costs;
    private int gridSize;
    private boolean[][] visited;
    private int offsetX;
    private int offsetY;
    private int zoom;
    private SubPanel mainPanel;
    private SubPanel subPanel;
    private int scrollX;
    private int scrollY;
    private int targetScrollX;
    private int targetScrollY;
    private int cursorX;
    private int cursorY;
    private int cursorFloor;
    private int selectedIndex;
    private String title;
    private long startTime;
    private long lastTime;
    private int frame;
    private Frame mainFrame;
    private Control mainControl;
    private Frame subFrame;
    private Control subControl;
    private boolean dragging;
    private int dragX;
    private int dragY;
    private boolean moved;
    private int holdTime;
    private boolean menuOpen;
    private boolean paused;
    private int menuIndex;
    private int menuScroll;
    private int menuCount;
    private int pageIndex;
    private int pageCount;
    private int messageIndex;
    private String currentMessage;
    private int infoCooldown;
    private int placeX;
    private int placeY;
    private int placeFloor;
    private int placeId;
    private int placeResult;
    private int moveFromX;
    private int moveFromY;
    private int moveFromFloor;
    private Tile selectedTile;
    private int touchX;
    private int touchY;
    private int touchState;
    private Vector queue;
    private int queueIndex;
    private int queueTimer;
    private int queueCount;
    private Event currentEvent;
    private Unit currentScene;
    private int effectX;
    private int effectY;
    private int effectTimer;
    private int effectType;
    private int flashTimer;
    private int shakeTimer;
    private boolean redraw;
    private boolean refreshed;
    private int tutorialStep;
    private boolean busy;
    private boolean closing;
    public int floor;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    public Unit focus;
    public boolean hasFocus;
    public Unit hoverUnit;
    public boolean hovering;
    public int selX;
    public int selY;
    public int selWidth;
    public int selHeight;
    public long selTime;
    public int resultCode;
    public int resultValue;
    private Tile[] tileBuffer = new Tile[1024];
    private boolean showGrid = true;
    private boolean showUnits = true;
    private int[] clipRect = new int[4];
    private Animator fadeIn = new Animator();
    private Animator fadeOut = new Animator();
    private Counter counter = new Counter();
    private int[] point = new int[2];
    private int[] position = new int[3];
    private Game game = Game.getInstance();
    private UiManager ui = UiManager.getInstance();
    private Controller controller = Controller.getInstance();

    public BoardScreen() {
        super(2);
        new SubPanel();
        new SubPanel();
        new Overlay();
        new Entry();
        new Unit(null);
        new Building(0);
        new Tile(null);
        new InputDialog();
        new Floor(null, 0, 0, 0);
        new TileGroup(null);
    }

    /**
     * Arguments pass on positionally: the second is the floor, the third the anchor column and the
     * fourth the anchor row. The full footprint is always checked here.
     */
    private int checkPlacement(int proportion, int weight, int endX, int maxProportion, Tile tile) {
        return checkPlacementStrict(proportion, weight, endX, maxProportion, tile, false);
    }

    // Returns 0 when the facility may be placed there, otherwise a nonzero result code.
    private int checkPlacementStrict(int buildingIndex, int index, int startX, int endX, Tile tile,
                                   boolean requireUnlockedFloor) {
        Building cityHall = game.buildings[0];
        // Maps are indexed [row][column], so endX is the row and startX the column throughout this
        // method.
        Tile[][] baseMap = cityHall.getTiles(index);

        // While def 116 has a zero count, floors above the top floor fail with code 2 before any
        // other check.
        if (game.facilityDefs[116].count == 0 && index > cityHall.getTopFloor()) {
            return 2;
        }

        FacilityDef building = game.facilityDefs[buildingIndex];
        // Def 116 on a vacant anchor cell is checked as def 117 instead, and def 117 takes its
        // height from def 116.
        if (building.id == 116 && baseMap[endX][startX] != null) {
            Tile placeholder = baseMap[endX][startX];
            if (placeholder.isVacant()) {
                building = game.facilityDefs[117];
            }
        }

        int width = building.rows;
        int height = building.columns;
        if (building.id == 117) {
            width = game.facilityDefs[116].rows;
        }
        // This limits the check to the anchor cell alone.
        if (requireUnlockedFloor) {
            height = 1;
            width = 1;
        }

        // Def 117 also needs the cell one column to the right of the anchor to be inside the
        // building and to hold type 6, variant 3.
        if (building.id == 117) {
            if (!cityHall.isInside(index, startX + 1, endX)) {
                return 1;
            }
            Tile adjacentTile = cityHall.floors[index].tiles[endX][startX + 1];
            if (adjacentTile == null || adjacentTile.getTypeId() != 6
                    || adjacentTile.getVariant() != 3) {
                return 1;
            }
        }

        // The footprint grows up and to the left from the anchor; width counts rows and height
        // counts columns. A def with 2 rows and 3 columns anchored at column 10, row 5 covers
        // columns 8 to 10 and rows 4 to 5.
        for (int dy = 0; dy < width; dy++) {
            for (int dx = 0; dx < height; dx++) {
                int checkX = startX - dx;
                int checkY = endX - dy;
                if (!game.buildings[0].isBuildable(index, checkX, checkY)) {
                    return 1;
                }

                // Cells already covered by the given tile on the same floor count as free and skip
                // the remaining per-cell checks.
                if (tile != null && index == tile.floor) {
                    FacilityDef replacementBuilding = tile.getDef();
                    int left = tile.x - (replacementBuilding.columns - 1);
                    int right = tile.x;
                    int top = tile.y - (replacementBuilding.rows - 1);
                    int bottom = tile.y;
                    if (left <= checkX && checkX <= right && top <= checkY && checkY <= bottom) {
                        continue;
                    }
                }

                Tile currentTile = baseMap[checkY][checkX];
                if (currentTile == null) {
                    return 1;
                }

                FacilityDef currentBuilding = currentTile.getDef();
                int buildingId = currentBuilding.id;
                // For def 117 only stackability matters; the other per-cell rules are skipped.
                if (building.id == 117) {
                    if (!currentBuilding.isStackable()) {
                        return 1;
                    }
                    continue;
                }

                if (building.id == 0 && !currentTile.isVacant()) {
                    return 1;
                }

                // Placing a def over the same def gives 7. This is tested before the overlay rule
                // below.
                if (buildingId == building.id) {
                    return 7;
                }

                // A match here returns 0 at once, so the remaining cells and the checks for defs
                // 116 and 117 are not run.
                if (building.category == 1 && currentTile.isOverlaid()) {
                    if (currentTile.baseId != building.id) {
                        if (building.allowedBaseIds.length == 0) {
                            if (currentTile.baseId != -1 && game.facilityDefs[currentTile.baseId].category == 1) {
                                return 0;
                            }
                        } else if (Game.indexOf(building.allowedBaseIds, currentTile.baseId) != -1) {
                            return 0;
                        }
                    }
                }

                // Every footprint cell needs a left or upper neighbour of type 108 with one of the
                // listed variants, or the result is 4. Row 0 and column 0 fail first, so both
                // neighbours can be read.
                if (building.category == 2) {
                    if (checkX <= 0) {
                        return 1;
                    }
                    if (checkY <= 0) {
                        return 1;
                    }

                    Tile leftTile = baseMap[checkY][checkX - 1];
                    Tile upTile = baseMap[checkY - 1][checkX];
                    boolean nearRoad = false;

                    if (leftTile != null && leftTile.getTypeId() == 108) {
                        int decorationType = leftTile.getVariant();
                        if (decorationType == 4 || decorationType == 5
                                || decorationType == 6 || decorationType == 7
                                || decorationType == 29 || decorationType == 30) {
                            nearRoad = true;
                        }
                    }
                    if (upTile != null && upTile.getTypeId() == 108) {
                        int upType = upTile.getVariant();
                        if (upType == 10 || upType == 11) {
                            nearRoad = true;
                        }
                    }

                    if (!nearRoad) {
                        return 4;
                    }
                }

                if (currentBuilding.requirements.length > 0 && !game.meetsRequirements(currentBuilding.requirements)) {
                    return 1;
                }

                if (building.id == 116) {
                    if (currentBuilding.category != 1
                            && (!currentBuilding.hasFlag(8) || currentBuilding.category == 16)) {
                        return 1;
                    }
                } else {
                    // With an empty allowedBaseIds, any category-1 base is accepted. Otherwise
                    // flag 1048576 wins over flag 65536, and 1 is the fallback.
                    if (building.allowedBaseIds.length == 0) {
                        if (game.facilityDefs[buildingId].category != 1) {
                            return currentBuilding.hasFlag(1048576)
                                    ? 8 : currentBuilding.hasFlag(65536) ? 7 : 1;
                        }
                        continue;
                    }

                    if (Game.indexOf(building.allowedBaseIds, buildingId) == -1) {
                        return 1;
                    }
                }
            }
        }

        // The top-floor test gives 6 before floors[index + 1] is read, so that index stays in
        // range.
        if (building.id == 116 || building.id == 117) {
            if (index == cityHall.floors.length - 1) {
                return 6;
            }
            if (baseMap[endX][startX] != null && baseMap[endX][startX].isLocked()) {
                return 5;
            }

            // The center sits one column and one row outside the footprint's top-left corner. With
            // 2 columns and an anchor column of 10, nextX is 9 and centerX is 8.
            int centerX = startX - (building.columns - 1) - 1;
            int centerY = endX - (building.rows - 1) - 1;
            Floor nextFloor = cityHall.floors[index + 1];
            int nextY = endX - (building.rows - 1);
            int nextX = startX - (building.columns - 1);
            // A type-116 group on the floor above whose first tile sits exactly at nextX, nextY is
            // accepted without the pattern scan.
            if (cityHall.isInside(nextFloor.index, nextX, nextY)) {
                Tile targetTile = nextFloor.tiles[nextY][nextX];
                if (targetTile != null && targetTile.getTypeId() == 116) {
                    TileGroup historySlot = targetTile.getGroup();
                    if (nextX == historySlot.tiles[0][0].x && nextY == historySlot.tiles[0][0].y) {
                        return 0;
                    }
                }
            }

            // Both loops run to splashType.length, so the pattern is treated as square. Null
            // entries are skipped, and the first nonzero code is returned.
            int[][][] splashType = TileGroup.SPLASH_PATTERN;
            for (int ry = 0; ry < splashType.length; ry++) {
                for (int rx = 0; rx < splashType.length; rx++) {
                    int toX = centerX + rx;
                    int toY = centerY + ry;
                    if (splashType[ry][rx] != null) {
                        int errorId = getTerrainCode(nextFloor.index, toX, toY, splashType[ry][rx]);
                        if (errorId != 0) {
                            return errorId;
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Arguments are the floor, the column, the row and the pattern cell. Cells outside the
     * building, empty cells, type 116 or 117, and cells without flag 8 give 3. Type 26 passes
     * whatever its flags.
     */
    private int getTerrainCode(int normalTerrainId, int meshTerrainId, int x, int[] y) {
        Building cityHall = game.buildings[0];
        if (!cityHall.isInside(normalTerrainId, meshTerrainId, x)) {
            return 3;
        }

        Tile tile = cityHall.floors[normalTerrainId].tiles[x][meshTerrainId];
        if (tile == null) {
            return 3;
        }

        int floorId = tile.getTypeId();
        if (floorId == 26) {
            return 0;
        }
        if (floorId == 116 || floorId == 117) {
            return 3;
        }
        return (!tile.hasFlag(8)) ? 3 : 0;
    }

    // Mode 8 and mode 2 test a single rectangle; mode 4 returns one bit per overlapping rectangle, starting at bit 2.
    private static int hitTestArea(int[] meshCount, int[][] self, int selectedMesh, int[] rect) {
        // Rectangles are {x, y, width, height}, and the edges are inclusive, so rectangles that
        // only touch still count as hits. Mode 8 takes precedence over mode 2, and mode 2 over
        // mode 4.
        if (Bits.has(selectedMesh, 8)) {
            if (meshCount[0] <= rect[0] + rect[2] && meshCount[1] <= rect[1] + rect[3]
                    && meshCount[0] + meshCount[2] >= rect[0] && meshCount[1] + meshCount[3] >= rect[1]) {
                return 2;
            }
        } else if (Bits.has(selectedMesh, 2)) {
            if (meshCount[0] <= rect[0] + rect[2] && meshCount[1] <= rect[1] + rect[3]
                    && meshCount[0] + meshCount[2] >= rect[0] && meshCount[1] + meshCount[3] >= rect[1]) {
                return 1;
            }
        } else if (Bits.has(selectedMesh, 4) && self != null) {
            int ret = 0;
            for (int i = 0; i < self.length; i++) {
                if (self[i][0] <= rect[0] + rect[2] && self[i][1] <= rect[1] + rect[3]
                        && self[i][0] + self[i][2] >= rect[0] && self[i][1] + self[i][3] >= rect[1]) {
                    // Java masks an int shift count to five bits, so only the first 30 rectangles
                    // get distinct bits.
                    ret |= 1 << (i + 2);
                }
            }
            return ret;
        }
        return 0;
    }

    private void drawTileLayers(int layerMask, int type, int id, int offset, int spriteIndex, int frameIndex,
                                int x, int y) {
        drawTileLayersWithFlags(layerMask, type, id, offset, spriteIndex, frameIndex, x, y, 0);
    }

    private void drawTileLayersWithFlags(int layerMask, int type, int id, int offset, int spriteIndex,
                                         int frameIndex, int x, int y, int flags) {
        // Only the low four bits of layerMask pick layers; higher bits are ignored.
        for (int layer = 0; layer < 4; layer++) {
            if (Bits.has(layerMask, 1 << layer)) {
                game.addDrawCommand(layer, type, id, offset, spriteIndex, frameIndex, x, y, flags, -1);
            }
        }
    }

    private void drawTileLayersWithArgs(int layerMask, int type, int id, int offset, int spriteIndex,
                                        int frameIndex, int x, int y, int flags, int part) {
        for (int layerIndex = 0; layerIndex < 4; layerIndex++) {
            if (Bits.has(layerMask, 1 << layerIndex)) {
                game.addDrawCommand(layerIndex, type, id, offset, spriteIndex, frameIndex, x, y, flags, part);
            }
        }
    }

    private void enterScene(Unit unit, boolean autoNext) {
        BuildingType buildingType = unit.getType();
        currentScene = unit;
        currentEvent = null;
        focus = null;
        hoverUnit = null;
        hasFocus = false;
        messageIndex = 1;
        currentMessage = messages[messageIndex];
        infoCooldown = 40;

        // Event 161 is posted only for a manual entry. Its text joins the player's first name and
        // the type name with a tab.
        if (!autoNext) {
            String description = game.player.names[0] + "\t" + buildingType.name;
            game.postEvent(161, description, null);
        }

        game.showMessage(0, currentMessage, 100, 10, 1728000, 0);
        // The state changes only after focus and hover are cleared and the message is shown.
        setState(7);
    }

    private void drawSpriteItem(Tile tile, int drawMask, int x, int y, int z, int flipMask, int layerMask) {
        // Arguments pass on positionally: z becomes the sprite index, flipMask the frame index,
        // layerMask the flip mask, and the offset is 0.
        drawSpriteItemWithOffset(tile, drawMask, x, y, z, flipMask, layerMask, 0);
    }

    private void drawSpriteItemWithOffset(Tile tile, int drawMask, int x, int y, int spriteIndex, int frameIndex,
                                          int flipMask, int yOffset) {
        if (tile == null) {
            return;
        }

        int[][] frameData = game.animations.sets[spriteIndex].getFrame(frameIndex);
        // Frame data is read in pairs, and only parts whose second value is -9 are drawn, tagged
        // with the index part + 1.
        for (int part = 0; part < frameData.length; part += 2) {
            if (frameData[part][1] == -9) {
                // This packs owner, floor, row and column into one key. Owner 2, floor 3, row 12,
                // column 7 gives 231207. Keys stay distinct only while row and column are below
                // 100 and floor is below 10.
                int point = tile.owner.id * 100000 + tile.floor * 10000 + tile.y * 100 + tile.x;
                int coord = game.getPartOffset(tile, game.animations.sets[spriteIndex], frameIndex, part) + yOffset;
                drawTileLayersWithArgs(drawMask, 4, point, coord, spriteIndex, frameIndex, x, y, flipMask, part + 1);
            }
        }
    }

}
