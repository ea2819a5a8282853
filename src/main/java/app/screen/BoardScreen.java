package app.screen;

import android.graphics.Bitmap;
import app.core.Game;
import app.data.Building;
import app.data.Building2;
import app.data.BuildingType;
import app.data.Card;
import app.data.Clue;
import app.data.Guest;
import app.data.Reward;
import app.data.ScheduledEvent;
import app.dialog.InputDialog;
import app.game.CityMap;
import app.game.Floor;
import app.game.Message;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;
import gfx.Gfx;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;
import kairo.android.geom.angle.Trig;
import kairo.android.input.TouchEvent;
import kairo.android.math.geom.Vector3;
import kairo.android.paint.PaintParams;
import kairo.android.ui.Clip;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Image;
import kairo.android.ui.UiManager;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpriteSet;
import kairo.android.ui.TextBox;
import kairo.android.util.Bits;
import kairo.android.util.Device;
import kairo.android.util.Geometry;
import kairo.android.util.ObjectList;
import kairo.android.util.StringUtil;
import kairo.android.util.Tween;
import kairo.dev.debug.Debug;

/**
 * BoardScreen - Board game screen.
 * Shows the isometric board, handles building placement mode, view scrolling
 * and the drawing of the sprite overlays above the map.
 *
 * Board panel that runs the simulation each frame and handles the edit modes. Modes: 0 browse, 1
 * single build, 2 area build, 3 remove, 4 move, 5 glide, 6 floor choice, 7 cabin choice, 8 stair
 * confirm.
 *
 * Screen that queues the draw layers for the city map. It collects the visible tiles, then queues
 * each tile's layers with their sort keys and hit flags.
 *
 * Draws the board overlays. The pan arrows, the bottom info strip for the current mode, the floor
 * buttons, the floor banner and the full-screen fades all read and update per-frame counters held
 * in this panel.
 *
 * Board screen state. advanceTime runs the in-game calendar and every hourly, daily, monthly and
 * clock-time rule. findCellAt maps a screen point to the topmost usable tile.
 */
public final class BoardScreen extends BasePanel {

    // View offset indexes (x, y) into Game.softKeyLabels, one pair per mode
    private static final int[][] ROOM_LAYOUT = {{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3}, {0, 0}, {3, 3}, {19, 0}, {0, 3},
            {0, 3}};
    private static int viewWidth = 240;
    private static int viewHeight = 216;
    private static final String[] messages = {"\u8bf7\u9009\u62e9\u623f\u95f4",
            "\u9009\u62e9\u5ba1\u67e5\u5458\u4f4f\u5bbf\u7684\u623f\u95f4\u5427"};
    // Building slot being placed
    private int selectedIndex;
    /**
     * lastVisibleLevel, reachable and cellCounts are indexed [row][col].
     */
    private int[][] tileLevelMap;
    // Cells where the selected building can be placed
    private boolean[][] placeable;
    // Result code of the placement check for each cell (0 = placeable)
    private int[][] cellCounts;
    private int blinkCounter;
    // Cells covered by a placeable footprint (stairs) or passing the strict placement check
    private boolean[][] occupiedSlots;
    private int[][] cellGrid;
    private int rows;
    private int lastCol;
    private int placeStep;
    private FacilityPanel ratingPanel;
    private FacilityPanel menuPanel;
    private int tickCount;
    private int scrollY;
    private int frameIndex;
    private int dragStartX;
    private int dragStartY;
    private int previousViewHeight;
    private int dragEndY;
    private int dragEndX;
    private int dragState;
    private int areaLayer;
    private int shownShip;
    private String hotelSlots;
    private long frameTimeMillis;
    private long frameTime;
    private int pinchScale;
    private Image bufferImage;
    private Graphics bufferGraphics;
    private Image backImage;
    private Graphics backGraphics;
    private boolean busy;
    private int pressTimer;
    private int touchStartX;
    private int touchStartY;
    private boolean touchStill;
    private int dragCounter;
    private boolean flingMoved;
    private boolean saveRequested;
    private boolean showDist;
    private int mapOffsetX;
    private int mapOffsetY;
    private int viewFloor;
    private int anchorX2;
    private int anchorY;
    // Index into messages of the prompt being shown
    private int messageIndex;
    private String currentMessage;
    private int infoCooldown;
    /**
     * areaCol is -1 while no area anchor is set.
     */
    private int areaCol;
    private int attackTargetLevel;
    // Number of consecutive frames the view has been scrolled
    private int moveCount;
    /**
     * moveLayer is -1 while no room is being moved.
     */
    private int moveFromFloor;
    private int moveFromX;
    private int moveFromY;
    // Counts down after the view stops scrolling
    private int panCooldown;
    private int focusTimer;
    private Tile targetTile;
    private int selectionIndex;
    private int animStep;
    private int animStartX;
    private int animStartY;
    private Vector pendingEvents;
    private int updateState;
    private int debugStep;
    private int cancelDelay;
    private int animFrame3;
    private Building currentEvent;
    private Unit guestUnit;
    private int roomResult;
    private int placeX;
    private int placeY;
    private int buildChoice;
    private int stairType;
    private int floorFade;
    private boolean dragging;
    private boolean active;
    private boolean isDragging;
    private boolean isSelecting;
    private int budget;
    public int mode;
    public int buildTimer;
    public int scrollX;
    public int nextMode;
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
    /** Projection zoom multiplier. */
    public int zoom;
    private Tile[] spriteList = new Tile[1024];
    private boolean showGrid = true;
    private boolean showUnits = true;
    private int[] cursorOffset = new int[4];
    private Vector3 scrollVelocity = new Vector3();
    // Fractional part of the scroll not yet applied to the view
    private Vector3 scrollRemainder = new Vector3();
    private ObjectList touchHistory = new ObjectList();
    private int[] mousePosition = new int[2];
    // x, y and floor of the cell under the cursor
    private int[] cursorCell = new int[3];
    private Game game = Game.getInstance();
    private UiManager uiManager = UiManager.getInstance();
    private Session session = Session.getInstance();

    static
    {
        viewWidth = 240;
        viewHeight = 216;
    }


    public BoardScreen() {
        super(2);
        new FacilityPanel();
        new FacilityPanel();
        new EndingForm();
        new Message();
        new Unit(null);
        new CityMap(0);
        new Tile(null);
        new InputDialog();
        new Floor(null, 0, 0, 0);
        new Unit2(null);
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
        CityMap cityHall = game.maps[0];
        // Maps are indexed [row][column], so endX is the row and startX the column throughout this
        // method.
        Tile[][] baseMap = cityHall.getTiles(index);

        // While def 116 has a zero count, floors above the top floor fail with code 2 before any
        // other check.
        if (game.facilities[116].nameCounter == 0 && index > cityHall.getLevelCount()) {
            return 2;
        }

        Building2 building = game.facilities[buildingIndex];
        // Def 116 on a vacant anchor cell is checked as def 117 instead, and def 117 takes its
        // height from def 116.
        if (building.typeId == 116 && baseMap[endX][startX] != null) {
            Tile placeholder = baseMap[endX][startX];
            if (placeholder.isVacant()) {
                building = game.facilities[117];
            }
        }

        int width = building.height;
        int height = building.width;
        if (building.typeId == 117) {
            width = game.facilities[116].height;
        }
        // This limits the check to the anchor cell alone.
        if (requireUnlockedFloor) {
            height = 1;
            width = 1;
        }

        // Def 117 also needs the cell one column to the right of the anchor to be inside the
        // building and to hold type 6, variant 3.
        if (building.typeId == 117) {
            if (!cityHall.isInside(index, startX + 1, endX)) {
                return 1;
            }
            Tile adjacentTile = cityHall.floors[index].tiles[endX][startX + 1];
            if (adjacentTile == null || adjacentTile.getType() != 6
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
                if (!game.maps[0].inBounds(index, checkX, checkY)) {
                    return 1;
                }

                // Cells already covered by the given tile on the same floor count as free and skip
                // the remaining per-cell checks.
                if (tile != null && index == tile.floor) {
                    Building2 replacementBuilding = tile.getBuilding();
                    int left = tile.x - (replacementBuilding.width - 1);
                    int right = tile.x;
                    int top = tile.y - (replacementBuilding.height - 1);
                    int bottom = tile.y;
                    if (left <= checkX && checkX <= right && top <= checkY && checkY <= bottom) {
                        continue;
                    }
                }

                Tile currentTile = baseMap[checkY][checkX];
                if (currentTile == null) {
                    return 1;
                }

                Building2 currentBuilding = currentTile.getBuilding();
                int buildingId = currentBuilding.typeId;
                // For def 117 only stackability matters; the other per-cell rules are skipped.
                if (building.typeId == 117) {
                    if (!currentBuilding.isStackable()) {
                        return 1;
                    }
                    continue;
                }

                if (building.typeId == 0 && !currentTile.isVacant()) {
                    return 1;
                }

                // Placing a def over the same def gives 7. This is tested before the overlay rule
                // below.
                if (buildingId == building.typeId) {
                    return 7;
                }

                // A match here returns 0 at once, so the remaining cells and the checks for defs
                // 116 and 117 are not run.
                if (building.category == 1 && currentTile.hasOverlay()) {
                    if (currentTile.overlayId != building.typeId) {
                        if (building.allowedBaseIds.length == 0) {
                            if (currentTile.overlayId != -1 && game.facilities[currentTile.overlayId].category == 1) {
                                return 0;
                            }
                        } else if (Game.indexOf(building.allowedBaseIds, currentTile.overlayId) != -1) {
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

                    if (leftTile != null && leftTile.getType() == 108) {
                        int decorationType = leftTile.getVariant();
                        if (decorationType == 4 || decorationType == 5
                                || decorationType == 6 || decorationType == 7
                                || decorationType == 29 || decorationType == 30) {
                            nearRoad = true;
                        }
                    }
                    if (upTile != null && upTile.getType() == 108) {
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

                if (building.typeId == 116) {
                    if (currentBuilding.category != 1
                            && (!currentBuilding.hasFlag(8) || currentBuilding.category == 16)) {
                        return 1;
                    }
                } else {
                    // With an empty allowedBaseIds, any category-1 base is accepted. Otherwise
                    // flag 1048576 wins over flag 65536, and 1 is the fallback.
                    if (building.allowedBaseIds.length == 0) {
                        if (game.facilities[buildingId].category != 1) {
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
        if (building.typeId == 116 || building.typeId == 117) {
            if (index == cityHall.floors.length - 1) {
                return 6;
            }
            if (baseMap[endX][startX] != null && baseMap[endX][startX].isLocked()) {
                return 5;
            }

            // The center sits one column and one row outside the footprint's top-left corner. With
            // 2 columns and an anchor column of 10, nextX is 9 and centerX is 8.
            int centerX = startX - (building.width - 1) - 1;
            int centerY = endX - (building.height - 1) - 1;
            Floor nextFloor = cityHall.floors[index + 1];
            int nextY = endX - (building.height - 1);
            int nextX = startX - (building.width - 1);
            // A type-116 group on the floor above whose first tile sits exactly at nextX, nextY is
            // accepted without the pattern scan.
            if (cityHall.isInside(nextFloor.index, nextX, nextY)) {
                Tile targetTile = nextFloor.tiles[nextY][nextX];
                if (targetTile != null && targetTile.getType() == 116) {
                    Unit2 historySlot = targetTile.getUnit();
                    if (nextX == historySlot.tiles[0][0].x && nextY == historySlot.tiles[0][0].y) {
                        return 0;
                    }
                }
            }

            // Both loops run to splashType.length, so the pattern is treated as square. Null
            // entries are skipped, and the first nonzero code is returned.
            int[][][] splashType = Unit2.SPLASH_PATTERN;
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
        CityMap cityHall = game.maps[0];
        if (!cityHall.isInside(normalTerrainId, meshTerrainId, x)) {
            return 3;
        }

        Tile tile = cityHall.floors[normalTerrainId].tiles[x][meshTerrainId];
        if (tile == null) {
            return 3;
        }

        int floorId = tile.getType();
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
                game.drawSprite(layer, type, id, offset, spriteIndex, frameIndex, x, y, flags, -1);
            }
        }
    }

    private void drawTileLayersWithArgs(int layerMask, int type, int id, int offset, int spriteIndex,
                                        int frameIndex, int x, int y, int flags, int part) {
        for (int layerIndex = 0; layerIndex < 4; layerIndex++) {
            if (Bits.has(layerMask, 1 << layerIndex)) {
                game.drawSprite(layerIndex, type, id, offset, spriteIndex, frameIndex, x, y, flags, part);
            }
        }
    }

    private void enterScene(Unit unit, boolean autoNext) {
        BuildingType buildingType = unit.getTarget();
        guestUnit = unit;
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
            String description = game.vars.strings[0] + "\t" + buildingType.name;
            game.triggerEvent(161, description, null);
        }

        game.showMessage(0, currentMessage, 100, 10, 1728000, 0);
        // The state changes only after focus and hover are cleared and the message is shown.
        setMode(7);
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

        int[][] frameData = game.iconSheet.frames[spriteIndex].getParts(frameIndex);
        // Frame data is read in pairs, and only parts whose second value is -9 are drawn, tagged
        // with the index part + 1.
        for (int part = 0; part < frameData.length; part += 2) {
            if (frameData[part][1] == -9) {
                // This packs owner, floor, row and column into one key. Owner 2, floor 3, row 12,
                // column 7 gives 231207. Keys stay distinct only while row and column are below
                // 100 and floor is below 10.
                int point = tile.map.mapIndex * 100000 + tile.floor * 10000 + tile.y * 100 + tile.x;
                int coord = game.getSortKey(tile, game.iconSheet.frames[spriteIndex], frameIndex, part) + yOffset;
                drawTileLayersWithArgs(drawMask, 4, point, coord, spriteIndex, frameIndex, x, y, flipMask, part + 1);
            }
        }
    }

    // Collects the tiles inside the view and queues the draw layers of each one.
    private void drawCells(CityMap map, int[] area, int[][] tag)
    {
        boolean editPlaying = game.isEditMode() && game.isPlaying();
        // altView is on only when setting 10 is exactly 1.
        boolean altView = game.vars.ints[10] == 1;
        int[] mul = map.getScrollBounds();

        // Offsets of the view inside the map. Integer division later truncates toward zero, and
        // the clamps pull any negative bucket index up to 0.
        int minX = scrollX - map.left - mul[0];
        int minY = scrollY - map.top - mul[1];

        // bucket range covering the view; a bucket spans 44x36 pixels
        int cL = Game.clamp(minX / 44, 0, map.tileBuckets[0].length - 1);
        int cT = Game.clamp(minY / 36, 0, map.tileBuckets.length - 1);
        int cR = Game.clamp((minX + viewWidth) / 44, 0, map.tileBuckets[0].length - 1);
        int cB = Game.clamp((viewHeight + minY) / 36, 0, map.tileBuckets.length - 1);

        // Only the first budget entries of spriteList are valid in a pass. The array is reused, so
        // older entries beyond that are stale.
        this.budget = 0;

        for (int i = cT; i <= cB; i++)
        {
            for (int j = cL; j <= cR; j++)
            {
                Vector vec = map.tileBuckets[i][j];

                for (int k = 0; k < vec.size(); k++)
                {
                    Tile tile = (Tile) vec.elementAt(k);

                    // A tile can sit in more than one bucket. The marked flag keeps it from being
                    // queued twice in one pass.
                    if (tile != null && !tile.queued)
                    {
                        spriteList[budget] = tile;
                        budget++;
                        tile.queued = true;
                    }
                }
            }
        }

        // Marks are cleared before any drawing so that the next call starts with every tile
        // unmarked. A tile left marked would be skipped on every later pass. Clearing here also
        // means the continue statements in the draw loop cannot leave marks behind.
        for (int i = 0; i < budget; i++)
        {
            spriteList[i].queued = false;
        }

        // Turns map positions into screen positions. For posY 100, mul[1] 0 and scrollY 50, drawY
        // = 100 + 24 - 50 = 74.
        int editBonus = (0 - scrollX);
        int mapBonus = (24 - scrollY);

        int aboveFaceAngle = game.vars.ints[45];

        Tile[] list = spriteList;
        int listLen = budget;

        // iterate through all available tiles for drawing
        for (int i = 0; i < listLen; i++)
        {
            Tile tile = list[i];

            int drawX = tile.screenX + mul[0] + editBonus;
            int drawY = tile.screenY + mul[1] + mapBonus;

            int highlightFlags = 0;

            // Tiles with flag 0x200 start highlighted only while editing and playing at once.
            // Later steps may clear or override this.
            if (editPlaying && (tile.drawFlags & 0x200) != 0)
            {
                highlightFlags = 1;
            }

            // The shadow layer is drawn only for single-cell tiles that carry flag 0x10. Its hit
            // flags are 8, 4 or 2, chosen by map, flag 8, setting 56 or the face angle.
            if (!tile.isMultiTile() && (tile.drawFlags & 0x10) != 0)
            {
                short fr = tile.drawFlags;
                int shadowColor;

                if (tile.map.mapIndex == 0)
                {
                    if (Bits.has(fr, 8))
                    {
                        shadowColor = 8;
                    }
                    else if (game.vars.ints[56] == 0)
                    {
                        shadowColor = 4;
                    }
                    else
                    {
                        shadowColor = 2;
                    }
                }
                else if (aboveFaceAngle == 3 || aboveFaceAngle == 4)
                {
                    shadowColor = 4;
                }
                else
                {
                    shadowColor = 2;
                }

                int hit = hitTestArea(area, tag, shadowColor, game.getSpriteRect(getBuildingSprite(game.facilities[tile.overlayId]), drawX, drawY, tile.overlayVariant));

                if (hit != 0)
                {
                    // Packs building, row and col into one id, e.g. building 12, row 5, col 7
                    // gives 120507. Ids stay distinct only while row and col are below 100.
                    int flag = tile.overlayId * 10000 + tile.y * 100;

                    drawTileLayersWithFlags(hit, 10, tile.x + flag, (tile.map.mapIndex * 1000000000) + (tile.floor * 50000000) - 1, game.facilities[tile.overlayId].spriteIndex, tile.overlayVariant, drawX, drawY, highlightFlags);
                }
            }

            // check draw target
            if (!tile.isUnitPart())
            {
                Building2 building = tile.getBuilding();
                Unit2 unit = tile.getUnit();
                int col = tile.x;
                int row = tile.y;

                if (tile.isMultiTile())
                {
                    int inRowOffset = tile.getStage();
                    short fc = tile.drawFlags;
                    // When Bits.has reports 4, it is cleared and 2 is set in its place; otherwise
                    // the flags are used as they are.
                    int hitFlags = Bits.has(fc, 4) ? Bits.clear(fc, 4) | 2 : (int) fc;

                    for (int k = 0; k < building.height; k++)
                    {
                        for (int l = 0; l < building.width; l++)
                        {
                            // The tile is the bottom-right cell of the building. With width 2,
                            // height 3 at row 10, col 5 this visits rows 8 to 10 and cols 4 to 5.
                            // Row and col must be at least height-1 and width-1.
                            Tile part = tile.map.floors[tile.floor].tiles[tile.y - (building.height - 1) + k][tile.x - (building.width - 1) + l];
                            int x = part.screenX + mul[0] + editBonus;
                            int y = part.screenY + mul[1] + mapBonus;

                            int hit = hitTestArea(area, tag, hitFlags, game.getSpriteRect(game.buildingSprites.frames[game.facilities[8].spriteIndex], x, y, inRowOffset));

                            if (hit != 0)
                            {
                                // Cells sort in row-major order within the building, but only
                                // while width stays below 10. Otherwise a cell would overtake the
                                // next row.
                                int priority = tile.height + k * 10 + l;

                                drawTileLayersWithFlags(hit, 3, building.typeId * 10000 + row * 100 + col, priority, game.facilities[8].spriteIndex, inRowOffset, x, y, highlightFlags);
                            }
                        }
                    }
                }
                else if (tile.isVacant())
                {
                    // Each pair is a wall flag and its depth offset. The index k is also the frame
                    // of image 49, so reordering rows changes which frame each flag draws.
                    int[][] pairs = {{256, 0}, {32, 0}, {128, 1}, {64, 1}};

                    for (int k = 0; k < pairs.length; k++)
                    {
                        if ((tile.drawFlags & pairs[k][0]) != 0)
                        {
                            int[] ofs = game.getSpriteRect(game.iconSheet.frames[49], drawX, drawY, k);

                            int hit = hitTestArea(area, tag, tile.drawFlags, ofs);

                            if (hit != 0)
                            {
                                drawTileLayersWithFlags(hit, 4, (row * 100 + col), pairs[k][1] + tile.height, 49, k, drawX, drawY, highlightFlags);
                            }
                        }
                    }
                }
                else if (building != null)
                {
                    // The highlight rules apply in order, so a later one wins. Flag 8192 or a
                    // raised type 61 clears bit 1. A sleeping first child on a category 0 building
                    // sets it. A placeable level at this cell clears everything.
                    if (building.hasFlag(8192) || (building.typeId == 61 && tile.getVariant() > 0))
                    {
                        highlightFlags = Bits.clear(highlightFlags, 1);
                    }

                    // Category 0 reads unit.children here and below, so such a tile is expected to
                    // have a unit.
                    if ((building.category == 0) && game.isPlaying() && (unit.children.size() > 0) && (((Unit) unit.children.firstElement()).state == 5))
                    {
                        highlightFlags |= 1;
                    }

                    Sprite currentSprite = getBuildingSprite(building);

                    int inRowOffset;
                    if (tile.hasFlag(2) && (building.typeId != 121 || altView) && building.typeId != 124 && building.typeId != 123)
                    {
                        // Tiles with flag 2 sort by map and floor base rather than by their own
                        // height. Type 121 does so only in altView, and types 123 and 124 never
                        // do.
                        inRowOffset = (tile.map.mapIndex * 1000000000) + tile.floor * 50000000;
                    }
                    else
                    {
                        inRowOffset = tile.height;
                    }

                    int level = tile.getVariant();

                    if (building.acceptsLevel(level) && tile.map.floors[tile.floor].canPlace(tile.x, tile.y))
                    {
                        highlightFlags = 0;
                    }

                    int[] ofs = game.getSpriteRect(currentSprite, drawX, drawY, level);

                    int hit = hitTestArea(area, tag, tile.drawFlags, ofs);

                    if (hit != 0)
                    {
                        if (building.category == 0) // draw floor
                        {
                            // Floors with a sprite set draw frame argument 0, then a second layer
                            // one key higher. The second layer is skipped when the cell width
                            // columns to the left is type 115. That lookup needs col to be at
                            // least width.
                            if (building.spriteSet[0] != 0)
                            {
                                drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags, 0);

                                if (tile.map.floors[tile.floor].tiles[tile.y][tile.x - building.width].getType() != 115)
                                {
                                    drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset + 1, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                }
                            }
                            else
                            {
                                drawTileLayersWithFlags(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags);
                            }
                        }
                        else
                        {
                            int variant = level;
                            // Type 136 switches to variant 1 while its unit has queued tasks.
                            if (building.typeId == 136 && unit.getQueueSize() > 0)
                            {
                                variant = 1;
                            }

                            if (building.hasFlag(524288))
                            {
                                int frame = variant;
                                if (!altView)
                                {
                                    // Outside altView, type 160 in variant 2 uses frame 8.
                                    if (variant == 2 && building.typeId == 160)
                                    {
                                        frame = 8;
                                    }

                                    if (building.typeId == 100)
                                    {
                                        // This continue skips every remaining layer and sub
                                        // feature of this tile, not only this sprite.
                                        continue;
                                    }
                                }

                                drawTileLayersWithFlags(hit, 11, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, frame, drawX, drawY, highlightFlags);
                            }
                            else
                            {
                                level = variant;

                                if (building.typeId == 108 && game.isEditMode() && game.vars.ints[68] == 1)
                                {
                                    if (level == 7) {
                                        level = 29;
                                    }
                                    if (level == 11) {
                                        level = 30;
                                    }
                                    if (level == 1) {
                                        level = 38;
                                    }
                                    if (level == 26) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                        level = 38;
                                    }
                                    if (level == 2) {
                                        level = 39;
                                    }
                                    if (level == 3) {
                                        level = 39;
                                    }
                                    if (level == 22) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                        level = 39;
                                    }
                                    if (level == 27 || level == 28) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                        level = 39;
                                    }
                                    if (level == 32) {
                                        level = 40;
                                    }
                                    if (level == 33) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                        level = 40;
                                    }
                                    if (level == 9) {
                                        level = 41;
                                    }
                                    if (level == 23) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                        level = 41;
                                    }
                                    if (level == 24) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                        level = 41;
                                    }

                                    // Targets 29, 30 and 38 to 41 match none of the tests above,
                                    // so each level is remapped at most once. The tests may be
                                    // reordered only while that still holds. A level that was
                                    // remapped drops the highlight.
                                    if (level != variant) {
                                        highlightFlags = 0;
                                    }
                                }

                                // Level 23 reaches here only without the edit remap, which turns
                                // 23 into 41. The extra layer is keyed one above the up-right
                                // neighbour when that neighbour is taller, so it draws over it.
                                // This needs row at least 1.
                                if (building.typeId == 108 && level == 23)
                                {
                                    Tile above = tile.map.floors[tile.floor].tiles[tile.y - 1][tile.x + 1];

                                    if (tile.height < above.height) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, above.height + 1, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                    }
                                }

                                drawTileLayersWithFlags(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags);
                            }
                        }
                    }

                    // Second hit test with flag 4 removed and 2 added. It is used by the door and
                    // the status icons instead of hit.
                    int hit2 = hitTestArea(area, tag, Bits.clear(tile.drawFlags, (short) 4) | 2, ofs);

                    int baseHeight = tile.height;

                    // the first queued task of the unit, when it has started
                    int[] DrawTask = null;
                    int taskState = 0;
                    // taskState keeps the head task's first value even when it is negative.
                    // DrawTask is set only for values of zero or more.
                    if (unit != null && unit.taskQueue != null && unit.getQueueSize() > 0)
                    {
                        int[] nextTask = (int[]) unit.taskQueue.firstElement();
                        taskState = nextTask[0];
                        if (taskState >= 0)
                        {
                            DrawTask = nextTask;
                        }
                    }

                    // draw building's sub features.
                    if (building.typeId == 116 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 48, 0, highlightFlags);
                    }

                    if (building.typeId == 117 && hit != 0)
                    {
                        drawTileLayersWithFlags(hit, 4, (row * 100 + col), tile.height, 123, 0, drawX, drawY, highlightFlags);
                        // The second layer is keyed 25,000,000 above the tile height, so it sorts
                        // over almost everything on this floor.
                        drawTileLayersWithFlags(hit, 4, (row * 100 + col), 25000000 + tile.height, 123, 1, drawX, drawY, highlightFlags);
                        drawSpriteItem(tile, hit, drawX, drawY, 124, 0, highlightFlags);
                        drawSpriteItemWithOffset(tile, hit, drawX, drawY, 124, 1, highlightFlags, 25000000);
                    }

                    // The type 1 extra is drawn only at even elevation, and only in altView or on
                    // the floor chosen by setting 37. It is placed on the right-hand neighbour.
                    // Frame 2 is used when the cell one floor down at that spot is type 117.
                    if (building.typeId == 1 && hit != 0 && tile.getVariant() % 2 == 0 && (altView || tile.floor == game.vars.ints[37]))
                    {
                        int hit3 = hitTestArea(area, tag, 2, ofs);
                        if ((tile.drawFlags & 8) == 0 && hit3 != 0)
                        {
                            Tile aTile = tile.map.floors[tile.floor].tiles[tile.y][tile.x + 1];
                            int offsetX = aTile.screenX + mul[0] + editBonus;
                            int offsetY = aTile.screenY + mul[1] + mapBonus;

                            if (tile.map.floors[tile.floor - 1].tiles[tile.y][tile.x + 1].getType() == 117)
                            {
                                drawSpriteItem(aTile, hit3, offsetX, offsetY, 48, 2, highlightFlags);
                            }
                            else
                            {
                                drawSpriteItem(aTile, hit3, offsetX, offsetY, 48, 1, highlightFlags);
                            }
                        }
                    }

                    if (building.typeId == 110 && hit2 != 0)
                    {
                        // the door opens while someone stands on its cell
                        boolean door = false;

                        // A door counts as open when any object on the same layer stands on its
                        // cell. The first match ends the scan.
                        for (int k = 0; k < tile.map.mapObjects.size(); k++)
                        {
                            Unit newuni = (Unit) tile.map.mapObjects.elementAt(k);
                            if (newuni.layer2 != tile.floor) {
                                continue;
                            }

                            int[] cell = tile.map.pixelToCell((int) newuni.posX, (int) newuni.posY);

                            if (tile.x == cell[0] && tile.y == cell[1])
                            {
                                door = true;
                                break;
                            }
                        }

                        int doorId;
                        if (tile.getVariant() == 1)
                        {
                            doorId = 11;
                        }
                        else
                        {
                            doorId = 50;
                        }

                        int subIndex = 0;
                        if (game.isEditMode() && game.vars.ints[68] == 1)
                        {
                            subIndex = 4;
                            highlightFlags = 0;
                        }

                        // An open door queues two layers, plus a third only on floors below
                        // setting 37. Edit mode with setting 68 shifts all frames by 4 and drops
                        // the highlight.
                        if (door)
                        {
                            drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.iconSheet.frames[doorId], 1, 0), doorId, subIndex + 1, drawX, drawY, highlightFlags);
                            drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.iconSheet.frames[doorId], 2, 0), doorId, subIndex + 2, drawX, drawY, highlightFlags);

                            if (tile.floor < game.vars.ints[37])
                            {
                                drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.iconSheet.frames[doorId], 3, 0), doorId, subIndex + 3, drawX, drawY, highlightFlags);
                            }
                        }
                        else
                        {
                            drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.iconSheet.frames[doorId], 0, 0), doorId, subIndex + 0, drawX, drawY, highlightFlags);
                        }
                    }

                    // Two copies of image 51 are drawn 22 pixels apart, the second 11 pixels
                    // higher. Both keys are 4999 below the tile's key.
                    if (building.typeId == 115 && hit != 0 && tile.getVariant() == 0 && tile.floor < game.vars.ints[37])
                    {
                        int ofx = drawX + 4;
                        int ofy = drawY + 2;
                        int fc = 0;
                        if (game.isEditMode() && game.vars.ints[68] == 1)
                        {
                            fc = 2;
                            highlightFlags = 0;
                        }

                        drawTileLayersWithFlags(hit, 4, (row * 100 + col), game.getSortKey(tile, game.iconSheet.frames[51], 0, 0) - 4999, 51, fc + 0, ofx, ofy, highlightFlags);

                        int sub = game.getSortKeyAt(tile, game.iconSheet.frames[51], 0, 0, -11) - 4999;
                        ofx += 22;
                        drawTileLayersWithFlags(hit, 4, (row * 100 + col), sub, 51, fc + 0, ofx, ofy - 11, highlightFlags);
                    }

                    if (building.typeId == 77 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 54, 0, highlightFlags);
                        // Max Y picks one of images 90 to 92: below 80 gives 90, and 160 or more
                        // gives 92.
                        drawSpriteItem(tile, hit, drawX, drawY, Game.clamp(unit.getMaxY() / 80, 0, 2) + 90, 0, highlightFlags);
                        if (DrawTask != null)
                        {
                            int frame;
                            // The frame alternates between 1 and 2 every two ticks until 8 ticks
                            // before DrawTask[1], then stays at 3. Ticks 0-1 give 1, ticks 2-3
                            // give 2.
                            if (taskState < DrawTask[1] - 8) {
                                frame = taskState / 2 % 2 + 1;
                            } else {
                                frame = 3;
                            }

                            int ofy;
                            int ofx;
                            // DrawTask[2] selects the side. Direction 0 and 1 have their own
                            // offsets, and any other value draws at the tile origin.
                            if (DrawTask[2] == 0) {
                                ofy = drawY - 3;
                                ofx = drawX + 6;
                            } else if (DrawTask[2] == 1) {
                                ofy = drawY + 2;
                                ofx = drawX - 4;
                            } else {
                                ofy = drawY;
                                ofx = drawX;
                            }

                            drawSpriteItem(tile, hit, ofx, ofy, 29, frame, highlightFlags);
                        }
                        else
                        {
                            drawSpriteItem(tile, hit, drawX, drawY, 29, 0, highlightFlags);
                        }

                        if (unit.owner != -1) {
                            drawSpriteItem(tile, hit, drawX, drawY, game.clues[unit.owner].table[0][0] + 90, 0, highlightFlags);
                        }

                        for (int k = 0; k < building.table[0].length; k++)
                        {
                            // Each slot holds a clue index and a state. An empty slot or index -1
                            // draws nothing.
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }

                            int wh = unit.queueData[k][0];
                            int aa = unit.queueData[k][1];

                            if (wh == -1) {
                                continue;
                            }

                            Clue mo = game.clues[wh];
                            int ofx = building.table[0][k][2] + drawX - 7;
                            int ofy = building.table[0][k][3] + drawY - 9;

                            drawTileLayersWithFlags(hit, 15, mo.table[0][0], tile.spriteFor(tile.rowFor(ofy - mapBonus)), 0, aa == 1 ? 0 : 1, ofx, ofy, highlightFlags);
                        }
                    }

                    if (building.typeId == 56 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 116, 0, highlightFlags);
                        if (DrawTask != null)
                        {
                            // Frame 1 while the head task is between 5 and 14, else frame 0.
                            int frame = DrawTask[0] >= 5 && DrawTask[0] < 15 ? 1 : 0;
                            int ofx;
                            int ofy;
                            if (DrawTask[2] == 0) {
                                ofx = drawX - 10;
                                ofy = drawY - 5;
                            } else if (DrawTask[2] == 1) {
                                ofx = drawX + 4;
                                ofy = drawY + 2;
                            } else {
                                ofx = drawX;
                                ofy = drawY;
                            }

                            drawSpriteItem(tile, hit, ofx, ofy, 117, frame, highlightFlags);
                        }
                        else
                        {
                            drawSpriteItem(tile, hit, drawX, drawY, 117, 0, highlightFlags);
                        }

                        for (int k = 0; k < building.table[0].length; k++)
                        {
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }
                            int wh = unit.queueData[k][0];
                            int aa = unit.queueData[k][1];

                            if (wh == -1) {
                                continue;
                            }

                            Clue mo = game.clues[wh];
                            int ofx = building.table[0][k][2] + drawX + 10 + 2;
                            int ofy = building.table[0][k][3] + drawY - 5 + 1;

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus) - 1), 118, 0, ofx, ofy - 4, highlightFlags);

                            if (aa == 1) {
                                drawTileLayersWithFlags(hit, 15, mo.table[0][0], tile.spriteFor(tile.rowFor(ofy - mapBonus)), 0, 0, ofx, ofy - 4, highlightFlags);
                            }
                        }
                    }

                    if (building.typeId == 53 && hit != 0)
                    {
                        for (int k = 0; k < building.table[0].length; k++) {
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }
                            int wh = unit.queueData[k][0];
                            int aa = unit.queueData[k][1];

                            int ofx = building.table[0][k][2] + drawX;
                            int ofy = building.table[0][k][3] + drawY;

                            // Slot values are in thousandths of a pixel and move along the 2:1
                            // grid. aa 5000 gives x +18 (8 + 10) and y -5. wh then lifts the
                            // second sprite by wh/1000.
                            ofx += 8 + aa * 2 / 1000;
                            ofy += 0 - aa * 1 / 1000;

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus - 2)), 115, 1, ofx, ofy, highlightFlags);

                            ofy = ofy - wh / 1000;

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 115, 0, ofx, ofy, highlightFlags);
                        }
                    }

                    if (building.typeId == 31 && hit != 0)
                    {
                        for (int k = 0; k < building.table[0].length; k++) {
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }
                            int[] data = unit.queueData[k];
                            int wh = data[0];
                            int aa = data[1];
                            int ty = data[2];
                            int popview = data[6];

                            int mx;
                            int my;

                            // data[6] picks the offset slot, and a value of 1 also reverses the
                            // motion. Entries 0 and 2 are in thousandths. Each term is truncated
                            // on its own: mx 3000, my 1000 give x +6 - 2 = +4 and y -3 - 1 = -4.
                            if (popview == 1) {
                                mx = wh * -1;
                                my = ty * -1;
                            } else {
                                mx = wh;
                                my = ty;
                            }

                            int ofx = building.table[0][popview][2] + drawX;
                            int ofy = building.table[0][popview][3] + drawY;

                            ofx += mx * 2 / 1000 - my * 2 / 1000;
                            ofy = ofy - mx * 1 / 1000 - my * 1 / 1000;

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus - 2)), 115, 1, ofx, ofy, highlightFlags);

                            ofy = ofy - aa / 1000;

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 115, 0, ofx, ofy, highlightFlags);
                        }
                    }

                    if (building.typeId == 16 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 53, 0, highlightFlags);

                        int ofx = drawX + 12;
                        int ofy = drawY - 8;
                        if (DrawTask != null)
                        {
                            Clue mo = game.clues[DrawTask[3]];
                            int sprite;
                            int sx;
                            int sy;
                            if (mo.style == 4)
                            {
                                // Style 4 phases: ticks 0-4 give sprite 0, 5-14 give 1, 15-18 give
                                // 2, and 19 on give 3. The clue is drawn only from tick 2 onward
                                // in phase 0.
                                if (taskState < 5) {
                                    sprite = 0;
                                } else if (taskState < 15) {
                                    sprite = 1;
                                } else if (taskState < 19) {
                                    sprite = 2;
                                } else {
                                    sprite = 3;
                                }

                                if (DrawTask[2] == 0) {
                                    sx = ofx + 2;
                                    sy = ofy - 1;
                                } else if (DrawTask[2] == 1) {
                                    sx = ofx - 8;
                                    sy = ofy + 5;
                                } else {
                                    sx = ofx;
                                    sy = ofy;
                                }

                                if (sprite == 0 && 2 <= taskState) {
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][0], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 1, 0, 0, sx - 9 + 1, sy - 9, highlightFlags);
                                }
                                if (sprite == 1) {
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][0], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 1, 0, 0, sx - 9 + 1, sy - 10, highlightFlags);
                                }
                                if (sprite == 2) {
                                    int lvl = 0;

                                    // During phase 2 the item slides by 2 and 1 pixels per tick
                                    // over ticks 16 to 18. Direction 0 sorts 500 above the other
                                    // direction.
                                    if (taskState == 16) {
                                        lvl = 1;
                                    }
                                    if (taskState == 17) {
                                        lvl = 2;
                                    }
                                    if (taskState >= 18) {
                                        lvl = 3;
                                    }

                                    int px = lvl * 2 + sx + 11;
                                    int py = lvl * 1 + sy - 6;
                                    int key = tile.spriteFor(tile.rowFor(py - mapBonus));
                                    if (DrawTask[2] == 0) {
                                        key += 2000;
                                    } else {
                                        key += 1500;
                                    }

                                    drawTileLayersWithFlags(hit, 4, 0, key, 89, 0, px, py, highlightFlags);
                                    key++;
                                    px++;
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][0], key, 0, 0, px, py, highlightFlags);
                                }
                            }
                            else
                            {
                                // Other styles: 0-4 give 0, 5-9 give 1, 10-12 give 3, 13-14 give
                                // 4, 15-21 give 5, and 22 on give 3. Phase 2 never occurs here.
                                if (taskState < 5) {
                                    sprite = 0;
                                } else if (taskState < 10) {
                                    sprite = 1;
                                } else if (taskState >= 13) {
                                    if (taskState < 15) {
                                        sprite = 4;
                                    } else if (taskState < 22) {
                                        sprite = 5;
                                    } else {
                                        sprite = 3;
                                    }
                                } else {
                                    sprite = 3;
                                }

                                sy = ofy + 2;
                                if (DrawTask[2] == 0) {
                                    sy -= 3;
                                    sx = ofx + 6;
                                } else if (DrawTask[2] == 1) {
                                    sy += 6;
                                    sx = ofx - 5;
                                } else {
                                    sx = ofx;
                                }

                                if (sprite == 0 && 2 <= taskState) {
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 0, sx - 9 + 1, sy - 9, highlightFlags);
                                }
                                if (sprite == 1) {
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 0, sx - 9 + 1, sy - 10, highlightFlags);
                                }
                                if (sprite == 3) {
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 1, sx + 8, sy - 8, highlightFlags);
                                }
                                if (sprite == 4) {
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 2, sx + 8, sy - 9, highlightFlags);
                                }
                                if (sprite == 5) {
                                    drawTileLayersWithFlags(hit, 15, mo.table[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 2, sx + 8, sy - 10, highlightFlags);
                                }
                            }

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(sy - mapBonus)), 88, sprite, sx, sy, highlightFlags);
                        }
                        else
                        {
                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 88, 0, ofx, ofy, highlightFlags);
                        }

                        for (int k = 0; k < building.table[0].length; k++)
                        {
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }

                            int wh = unit.queueData[k][0];
                            int aa = unit.queueData[k][1];

                            if (wh == -1) {
                                continue;
                            }

                            Clue mo = game.clues[wh];
                            int[] offsets = building.table[0][k];
                            int px = offsets[2] + drawX + offsets[5];
                            int py = offsets[3] + drawY + offsets[6];
                            int depth;

                            if (building.typeId == 16) {
                                int[][] keyboxes = {
                                        {-10, -1, 2000},
                                        {10, -10, 1000},
                                        {-10, -1, 2000},
                                        {10, -8, 1000}
                                };

                                // With style 5 the row index is k + 2, so only slots 0 and 1 can
                                // be used.
                                int[] ke = keyboxes[k];

                                if (mo.style == 5) {
                                    ke = keyboxes[k + 2];
                                }

                                px += ke[0];
                                py += ke[1];

                                depth = ke[2] + tile.spriteFor(tile.rowFor(py - mapBonus));
                            } else if (building.typeId == 77) {
                                depth = tile.spriteFor(tile.rowFor(py - mapBonus));
                            } else {
                                depth = 0;
                            }

                            // Style 4 clues get image 89 one key below them.
                            if (mo.style == 4) {
                                drawTileLayersWithFlags(hit, 4, 0, depth - 1, 89, 0, px, py, highlightFlags);
                            }

                            px++;
                            drawTileLayersWithFlags(hit, 15, mo.table[0][0], depth, 0, aa == 1 ? 0 : 1, px, py, highlightFlags);
                        }
                    }

                    // task shown by the machines below; some of them re-read the queue head
                    int[] curTask;
                    // Types 4, 133, 3 and 65 re-read the queue head even when its first value is
                    // negative. All other types use DrawTask and taskState.
                    int curState;
                    if (building.typeId == 4 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 82, 0, highlightFlags);
                        if (unit.getQueueSize() > 0) {
                            curTask = (int[]) unit.taskQueue.firstElement();
                            curState = curTask[0];
                        } else {
                            curTask = DrawTask;
                            curState = taskState;
                        }

                        int ofx = drawX + 17;
                        int ofy = drawY - 16;
                        if (curTask != null && curState >= 2)
                        {
                            // Type 4 phases: 2-9 frame 3, 10-14 frame 0, 15-29 alternating 1 and 2
                            // every three ticks, 30-34 frame 0. 35-41 add image 84 keyed 500
                            // higher, 42-46 give frame 0, and 47 on gives frame 4.
                            if (curState < 10) {
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 83, 3, ofx, ofy, highlightFlags);
                            } else if (curState < 15) {
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 83, 0, ofx, ofy, highlightFlags);
                            } else if (curState < 30) {
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 83, curState / 3 % 2 + 1, ofx, ofy, highlightFlags);
                            } else if (curState < 35) {
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 83, 0, ofx, ofy, highlightFlags);
                            } else if (curState < 42) {
                                int depth = tile.spriteFor(tile.rowFor(ofy - mapBonus));
                                drawTileLayersWithFlags(hit, 4, 0, depth, 83, 3, ofx, ofy, highlightFlags);
                                ofx += 7;
                                drawTileLayersWithFlags(hit, 4, 0, depth + 500, 84, 0, ofx, ofy - 4, highlightFlags);
                            } else if (curState < 47) {
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 83, 0, ofx, ofy, highlightFlags);
                            } else {
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 83, 4, ofx, ofy, highlightFlags);
                            }
                        }
                        else
                        {
                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 83, 0, ofx, ofy, highlightFlags);
                        }
                    }
                    else
                    {
                        curTask = DrawTask;
                        curState = taskState;
                    }

                    if (building.typeId == 133 && hit != 0)
                    {
                        int frame;
                        if (unit.getQueueSize() > 0) {
                            curTask = (int[]) unit.taskQueue.firstElement();
                            curState = curTask[0];
                            // Alternates frames 1 and 2 every six ticks while any task is queued.
                            frame = curState / 6 % 2 + 1;
                        } else {
                            frame = 0;
                        }
                        drawSpriteItem(tile, hit, drawX, drawY, 52, frame, highlightFlags);
                    }

                    if (building.typeId == 58 && hit != 0)
                    {
                        int firstFrame = 0;
                        int secondFrame = 0;
                        if (curTask != null)
                        {
                            // Second frame: 10-11 give 1, 12-19 give 2, 20-23 give 3, and anything
                            // else gives 0.
                            if (curState >= 10) {
                                if (curState < 12) {
                                    secondFrame = 1;
                                } else if (curState < 20) {
                                    secondFrame = 2;
                                } else if (curState < 24) {
                                    secondFrame = 3;
                                } else {
                                    secondFrame = 0;
                                }
                            }

                            if (10 <= curState) {
                                // First frame follows the task end. With end 60: 10-38 toggle
                                // every three ticks starting at 1, 39-41 give 0, 42-50 toggle
                                // every two ticks starting at 1, 51-59 give 1, and 60 on gives 0.
                                int end = curTask[1];
                                if (curState < end - 21) {
                                    firstFrame = ((curState - 10) / 3 + 1) % 2;
                                } else if (curState < end - 18) {
                                    firstFrame = 0;
                                } else if (curState < end - 9) {
                                    firstFrame = ((curState - (end - 18)) / 2 + 1) % 2;
                                } else if (curState < end) {
                                    firstFrame = 1;
                                } else {
                                    firstFrame = 0;
                                }
                            }
                        }
                        drawSpriteItem(tile, hit, drawX, drawY, 108, firstFrame, highlightFlags);
                        drawSpriteItem(tile, hit, drawX, drawY, 109, secondFrame, highlightFlags);
                    }

                    if (building.typeId == 59 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 111, 0, highlightFlags);
                        if (curTask != null) {
                            // Frame of image 112: below 5 gives 1, 5-9 give 2, 10-14 give 1, and
                            // 15 on gives 0.
                            drawSpriteItem(tile, hit, drawX, drawY, 112, curTask[0] < 5 ? 1 : curTask[0] < 10 ? 2 : curTask[0] < 15 ? 1 : 0, highlightFlags);
                        } else {
                            drawSpriteItem(tile, hit, drawX, drawY, 112, 0, highlightFlags);
                        }

                        for (int k = 0; k < building.table[0].length; k++)
                        {
                            if (unit.queueData[k].length != 0 && unit.queueData[k][0] != -1)
                            {
                                int ofx = building.table[0][k][2] + drawX + 14 - 4;
                                int ofy = building.table[0][k][3] + drawY - 7 - 2;
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus) - 1), 119, 0, ofx, ofy - 4, highlightFlags);
                            }
                        }
                    }

                    if (building.typeId == 60 && hit != 0)
                    {
                        if (curTask != null)
                        {
                            // Image 114 steps through frames 1 to 10 as the task advances: one
                            // stage below 10, one from 10 to 19, then a new frame every two ticks
                            // from 20 to 33.
                            drawSpriteItem(tile, hit, drawX, drawY, 114,
                                    curTask[0] < 10 ? 1
                                    : curTask[0] < 20 ? 2
                                    : curTask[0] < 22 ? 3
                                    : curTask[0] < 24 ? 4
                                    : curTask[0] < 26 ? 5
                                    : curTask[0] < 28 ? 6 : curTask[0] < 30 ? 7 : curTask[0] < 32 ? 8 : curTask[0] < 34 ? 9 : 10, highlightFlags);
                            if (34 <= curTask[0])
                            {
                                // From tick 34, image 121 moves on an ellipse 8 pixels wide and 3
                                // tall around the machine, driven by curTask[3].
                                float cos = Trig.cos(curTask[3]);
                                float sin = Trig.sin(curTask[3]);
                                int ofx = drawX + 9 + Game.toInt(cos * 8.0F);
                                int ofy = drawY - 5 - Game.toInt(sin * 3.0F);
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 121, 0, ofx, ofy - 4, highlightFlags);
                            }
                            // From tick 10, image 113 alternates frames 1 and 2 as curTask[4] /
                            // 100 changes parity.
                            drawSpriteItem(tile, hit, drawX, drawY, 113, 10 <= curTask[0] ? curTask[4] / 100 % 2 + 1 : 0, highlightFlags);
                        }
                        else
                        {
                            drawSpriteItem(tile, hit, drawX, drawY, 113, 0, highlightFlags);
                            drawSpriteItem(tile, hit, drawX, drawY, 114, 0, highlightFlags);
                        }

                        for (int k = 0; k < building.table[0].length; k++)
                        {
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }
                            int wh = unit.queueData[k][0];
                            int aa = unit.queueData[k][1];

                            // Only slots with a clue and a nonzero state get image 120.
                            if (wh != -1 && aa != 0)
                            {
                                int ofx = building.table[0][k][2] + drawX - 16 + 8 - 3;
                                int ofy = building.table[0][k][3] + drawY - 8 - 3;
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus) - 1), 120, 0, ofx, ofy - 4, highlightFlags);
                            }
                        }
                    }

                    if (building.typeId == 136 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 63, 0, highlightFlags);
                    }

                    if (building.typeId == 54 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 18, 0, highlightFlags);
                    }

                    if (building.typeId == 3 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 79, 0, highlightFlags);
                        if (unit.getQueueSize() > 0) {
                            curTask = (int[]) unit.taskQueue.firstElement();
                            curState = curTask[0];
                        }

                        if (curTask != null && curState >= 5)
                        {
                            // After tick 5 the cycle has eight steps of five ticks. Steps 0-3 use
                            // frames 1-2 at one spot and steps 4-7 use frames 3-4 at another. Tick
                            // 30 gives (30 - 5) / 5 = step 5, frame 4.
                            curState = (curState - 5) / 5 % 8;
                            if (curState < 4) {
                                int ofy = drawY - 1;
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 80, curState % 2 + 1, drawX + 10, ofy, highlightFlags);
                            } else {
                                int ofy = drawY + 8;
                                drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 80, curState % 2 + 3, drawX + 6, ofy, highlightFlags);
                            }
                        }
                        else
                        {
                            int ofx = drawX + 20;
                            int ofy = drawY + 10;
                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 80, 0, ofx, ofy, highlightFlags);
                        }
                    }

                    if (building.typeId == 65 && hit != 0)
                    {
                        Unit mo = Game.getChild(unit, 0);
                        int levelb = 0;
                        // Frame of image 20 follows the first unit: 0 unless its state is 3, then
                        // 1, or 2 and 3 for kinds 14 and 15.
                        if (mo != null && mo.state == 3) {
                            levelb = 1;

                            if (mo.kind == 14) {
                                levelb = 2;
                            }
                            if (mo.kind == 15) {
                                levelb = 3;
                            }
                        }
                        drawSpriteItem(tile, hit, drawX, drawY, 20, levelb, highlightFlags);

                        if (unit.getQueueSize() > 0) {
                            curTask = (int[]) unit.taskQueue.firstElement();
                            curState = curTask[0];
                        }

                        int frame;
                        int ofy;
                        int ofx;
                        if (curTask != null && curState >= 5)
                        {
                            curState -= 5;
                            // Six ticks per step, counted after tick 5. Steps 0-3, 4-7 and 8-11
                            // use three spots with frame pairs 1-2, 3-4 and 5-6; step 12 on
                            // returns to idle. Tick 35 gives step 5, frame 4 at (+21, +3).
                            int step = curState / 6;
                            if (step < 4) {
                                frame = step % 2 + 1;
                                ofy = drawY + 0;
                                ofx = drawX + 48;
                            } else if (step < 8) {
                                frame = step % 2 + 3;
                                ofy = drawY + 3;
                                ofx = drawX + 21;
                            } else if (step < 12) {
                                frame = step % 2 + 5;
                                ofy = drawY + 13;
                                ofx = drawX + 20;
                            } else {
                                frame = 0;
                                ofy = drawY + 0;
                                ofx = drawX + 48;
                            }
                        }
                        else
                        {
                            frame = 0;
                            ofy = drawY + 0;
                            ofx = drawX + 48;
                        }
                        drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 21, frame, ofx, ofy, highlightFlags);
                    }

                    // Only one typeId block runs per tile, so for type 138 this is DrawTask
                    // unchanged. It is null unless the head task's first value is zero or more.
                    int[] lastTask = curTask;

                    if (building.category == 0 && hit != 0)
                    {
                        drawSpriteItemWithOffset(tile, hit, drawX, drawY, building.spriteSet[0] + 55, 0, highlightFlags, 1);

                        int[][] slots = Building2.slotOffsets[building.spriteSet[0]];
                        int slotSprite = building.spriteSet[0] + 59;
                        for (int k = 0; k < slots.length; k++)
                        {
                            // Every slot shares the same frame. It blinks between 1 and 2 every 16
                            // animTimer ticks while the first child is in state 5.
                            int frame;
                            if (unit.children.size() > 0) {
                                Unit first = (Unit) unit.children.firstElement();
                                if (first.state == 5) {
                                    frame = first.animTimer / 16 % 2 + 1;
                                } else {
                                    frame = 0;
                                }
                            } else {
                                frame = 0;
                            }
                            drawTileLayersWithArgs(hit, 4, row * 100 + col, tile.height + 11, slotSprite, frame, drawX + slots[k][0], drawY + slots[k][1], highlightFlags, 1);
                        }

                        // The marker is shown while at least one child lacks flag 256.
                        boolean awake = false;
                        for (int k = 0; k < unit.children.size(); k++)
                        {
                            if (!((Unit) unit.children.elementAt(k)).hasFlag(256)) {
                                awake = true;
                                break;
                            }
                        }

                        if (awake)
                        {
                            int[] marker = Unit.sizeTable[building.spriteSet[0]];
                            drawTileLayersWithArgs(hit, 4, row * 100 + col, game.getSortKeyAt(tile, game.iconSheet.frames[71], 0, 0, marker[1]) - 1, 71, 0, drawX + marker[0], drawY + marker[1], highlightFlags, 1);
                        }

                        // This continue also skips every later typeId check for this tile. While
                        // the icons are hidden, nothing after this point is drawn for a category 0
                        // building.
                        if (autoMode) {
                            continue;
                        }

                        // An ageTicks of Integer.MAX_VALUE hides the rising icon. Any smaller
                        // value also picks the frame of image 40.
                        if (unit.ageTicks < Integer.MAX_VALUE)
                        {
                            int ofy = drawY - 11;
                            int ofx;
                            // Types 2, 28 and 46 move the icon. Type 2 uses x + 22 at drawY.
                            if (building.typeId == 2) {
                                ofx = drawX + 22;
                                ofy += 11;
                            } else {
                                ofx = drawX;
                            }
                            if (building.typeId == 28) {
                                ofx += 33;
                                ofy += 5;
                            }
                            if (building.typeId == 46) {
                                ofx += 22;
                                ofy += 0;
                            }

                            int age = unit.ageTicks;
                            int per = Tween.ease(ofy, ofy - 15, game.iconSheet.frames[40].getFrameCount() - 10, age, 50);

                            drawTileLayers(hit2, 4, (row * 100 + col), tile.height + 4999, 40, age, ofx, per);
                        }

                        if (unit.linkId != -1)
                        {
                            int ofy = drawY - 25;

                            // The link icon sits one pixel higher for 24 of every 30 frames.
                            if (frameCounter % 30 < 24) {
                                ofy--;
                            }

                            drawTileLayers(hit2, 5, (row * 100 + col), tile.height + 4999 - 10, 86, 0, drawX + 22, ofy);
                        }
                    }

                    if (building.typeId == 143 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 64, 0, highlightFlags);
                    }

                    // The type 45 overlay is drawn only outside edit mode and when the floor
                    // reports the cell as not clear.
                    if (building.typeId == 45 && hit != 0 && !tile.map.floors[tile.floor].isClear(tile.x, tile.y) && !game.isEditMode())
                    {
                        drawTileLayersWithFlags(hit, 4, 0, tile.height + 1, 97, 0, drawX, drawY, highlightFlags);
                    }

                    if (building.typeId == 137 && tile.getVariant() > 0 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 12, 0, highlightFlags);
                    }

                    if (building.typeId == 138 && hit != 0)
                    {
                        int iEnergy = tile.getUnit().owner;

                        drawSpriteItem(tile, hit, drawX, drawY, 74, 0, highlightFlags);

                        Clue mo;
                        int[][] baf;
                        // Owner -1 means no clue, so no overlay table and the idle branch is used.
                        if (iEnergy != -1) {
                            mo = game.clues[iEnergy];
                            baf = Building2.SHAPES[mo.table[0][0]];
                        } else {
                            mo = null;
                            baf = null;
                        }

                        int x2 = drawX + 22 - 4 - 24;
                        int y2 = drawY + 11 - 42 + 2 + 8;

                        int face;
                        int sprite2;

                        if (lastTask != null && mo != null)
                        {
                            if (lastTask[0] < 20)
                            {
                                drawSpriteItem(tile, hit, drawX, drawY, 76, 0, highlightFlags);

                                // Opening: after tick 5 the halves part by 3 pixels of y per tick,
                                // at a 2:1 slope. Tick 10 gives spread = 15, so the halves sit at ±30,
                                // ±15.
                                int spread = 0;
                                if (5 < lastTask[0]) {
                                    spread = (lastTask[0] - 5) * 3;
                                }

                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 0, drawX - spread * 2, drawY - spread, highlightFlags);
                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 1, drawX + spread * 2, drawY + spread, highlightFlags);
                                face = 1;
                                sprite2 = 73;
                            }
                            else if (lastTask[0] > building.progressMax - 30)
                            {
                                if (lastTask[0] > building.progressMax - 10) {
                                    drawSpriteItem(tile, hit, drawX, drawY, 76, 0, highlightFlags);
                                } else {
                                    drawSpriteItem(tile, hit, drawX, drawY, 76, 1, highlightFlags);
                                }

                                // Closing over the last 20 ticks: spread drops from 18 by 3 per tick,
                                // reaching 0 six ticks in.
                                int spread = 18;
                                if (lastTask[0] > building.progressMax - 20) {
                                    spread = Game.max(18 - (lastTask[0] - (building.progressMax - 20)) * 3, 0);
                                }

                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 0, drawX - spread * 2, drawY - spread, highlightFlags);
                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 1, drawX + spread * 2, drawY + spread, highlightFlags);
                                face = 1;
                                sprite2 = 73;
                            }
                            else
                            {
                                drawSpriteItem(tile, hit, drawX, drawY, 76, 1, highlightFlags);

                                // Row 0 of the overlay table holds the ticks per face frame from
                                // tick 25 on, so it must not be 0. Rows from 1 hold x, y and a key
                                // per part.
                                if (baf != null && lastTask[0] >= 25) {
                                    face = (lastTask[0] - 25) / baf[0][0] % game.iconSheet.frames[73].getFrameCount();
                                } else {
                                    face = 0;
                                }
                                sprite2 = 73;
                            }
                        }
                        else
                        {
                            drawSpriteItem(tile, hit, drawX, drawY, 76, 0, highlightFlags);

                            drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 0, drawX, drawY, highlightFlags);
                            drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 1, drawX, drawY, highlightFlags);

                            face = 0;
                            sprite2 = 72;
                        }

                        if (baf != null) {
                            for (int j = 1; j < baf.length; j++)
                            {
                                int[] it = baf[j];

                                drawTileLayersWithFlags(hit, 13, it[2], tile.height + j * 10, sprite2, face, x2 + it[0], y2 + it[1], highlightFlags);
                            }
                        }
                    }

                    if (building.typeId == 30 && hit != 0)
                    {
                        drawSpriteItem(tile, hit, drawX, drawY, 94, 0, highlightFlags);
                    }

                    if (building.typeId == 128 && hit != 0)
                    {
                        // Frame comes from setting 41 and the offsets from entries 6 and 7 of the
                        // building sprite's first frame.
                        drawTileLayersWithFlags(hit, 12, row * 100 + col, game.getSortKey(tile, currentSprite, 0, 0), 0, game.vars.ints[41], currentSprite.frameData(0, 0)[6] + drawX - 7, drawY + currentSprite.frameData(0, 0)[7], highlightFlags);
                    }

                    if (tile.overlayId == 126 && altView && game.vars.ints[40] != -1)
                    {
                        // Odd values of setting 40 / 100 shift the frame by 7. The box test is
                        // inclusive on every edge, with area as x, y, width, height.
                        int frame = tile.overlayVariant + game.vars.ints[40] / 100 % 2 * 7;
                        int[] rect = game.getSpriteRect(getBuildingSprite(game.facilities[tile.overlayId]), drawX, drawY, frame);
                        if (area[0] <= rect[0] + rect[2] && area[1] <= rect[1] + rect[3] && area[0] + area[2] >= rect[0]
                                && area[1] + area[3] >= rect[1])
                        {
                            game.drawSpriteLayer(0, 3, -1, baseHeight, game.facilities[tile.overlayId].spriteIndex, frame, drawX, drawY, highlightFlags);
                        }
                    }
                }
            }
        }
    }

	/**
	 * Starts the room selection that reserves a cabin for a plan's invited guest, and shows the prompt.
	 */
	private void startRoomSelection(Building event, boolean silent) {
		guestUnit = null;
		this.currentEvent = event;
		focus = null;
		hoverUnit = null;
		hasFocus = false;
		messageIndex = 0;
		currentMessage = messages[messageIndex];
		infoCooldown = 40;
		BuildingType person = game.buildingTypes[event.targetVisitor];
		if (!silent) {
			// A silent start skips the event post but still shows the prompt.
			game.triggerEvent(161, game.vars.strings[0] + "\t" + person.name, null);
		}
		game.showMessage(0, currentMessage, 100, 10, 1728000, 0);
		setMode(7);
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
				boolean showHealthBars = game.isEditMode() && game.isPlaying();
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
								curMap.updateUnitIndex(u);
							}
						}
						if ((u.targetId != -1 || u.cooldown != -1) && (mi.drawFlags & 6) != 0) {
							int screenX = mi.screenX + offsetX;
							int screenY = mi.screenY + offsetY;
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
					curMap.pixelToCell((int) obj.posX, (int) obj.posY);
					Tile tile = curMap.tileAt(obj.layer2, obj.posX, obj.posY);
					int tileType = -1;
					if (tile != null) tileType = tile.getType();
					// Objects standing on a tile of type 129 are not drawn.
					if (obj.isVisible() && (tile == null || tileType != 129)) {
						if (obj.kind == 9) {
							boolean drawOverlay = showHealthBars;
							for (int i = 0; i < obj.actionCount; ++i) {
								int[] arg = obj.actionData[i];
								// A -1 slot means "use this object's index"; the value is written
								// back into the stored command, so later frames see the index
								// directly.
								if (arg[1] == -1) arg[1] = idx;
								SpriteSet sheet = game.buildingSprites;
								if (arg[0] == 4) sheet = game.iconSheet;
								else if (arg[0] == 5) sheet = game.objectSprites;
								int[] drawRef = game.getSpriteRect(sheet.frames[arg[3]], arg[5], arg[6], 0);
								if (drawRef[0] + drawRef[2] >= 0 && 24 <= drawRef[1] + drawRef[3]
										&& viewWidth + 0 >= drawRef[0] && viewHeight + 24 >= drawRef[1]) {
									game.drawSprite(0, arg[0], arg[1], arg[2], arg[3], arg[4], arg[5], arg[6],
											drawOverlay ? 1 : 0, arg[8]);
								}
							}
							// Stacked sprites above the object
							if (obj.height > 0) {
								int[] infoArgs = obj.actionData[0];
								int cx = obj.frameIndex2 + offsetX + 4;
								int cy = obj.yOffset - obj.evaluateCost() + offsetY;
								int[] effectInfo = obj.peekQueue();
								if (effectInfo != null && effectInfo[0] == 67) {
									if (obj.layer2 < effectInfo[1]) cy -= effectInfo[2];
									else cy += effectInfo[2];
								}
								int[] bu = obj.map.getScrollBounds();
								int sx = cx + bu[0];
								int sy = cy + bu[1];
								// One sprite every 9 pixels, starting at 9; a stackHeight of 27
								// draws at 9 and 18, and 9 or less draws none.
								for (int step = 9; step < obj.height; step += 9) {
									int[] hp = game.getSpriteRect(game.iconSheet.frames[107], sx, sy + step, 0);
									if (hp[0] + hp[2] >= 0 && 24 <= hp[1] + hp[3]
											&& viewWidth + 0 >= hp[0] && viewHeight + 24 >= hp[1]) {
										Tile miI = obj.map.tileAt(obj.map.getFloorCount(), obj.posX, obj.posY);
										int baseDepth = 1000000000 * obj.map.mapIndex + 50000000 * obj.map.getFloorCount();
										// Falls back to the depth of the map's base floor band
										// when no tile is under the object.
										int iZOffset = miI != null ? miI.height + 1666 : baseDepth;
										game.drawSpriteLayer(0, 4, infoArgs[1], iZOffset, 107, 0, sx, sy + step,
												drawOverlay ? 1 : 0);
									}
								}
							}
						} else if (obj.kind == 13) {
							boolean drawOverlay = showHealthBars;
							for (int i = 0; i < obj.actionCount; ++i) {
								int[] arg = obj.actionData[i];
								if (arg[1] == -1) arg[1] = idx;
								SpriteSet sheet = game.buildingSprites;
								if (arg[0] == 4) sheet = game.iconSheet;
								else if (arg[0] == 5) sheet = game.objectSprites;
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
								if (tile != null && (tile.drawFlags & 8) != 0) flipped = 1;
								boolean drawOverlay = showHealthBars && (tile == null
										|| ((tile.drawFlags & 512) != 0 && !tile.hasFlag(8192)));
								if (game.isPlaying() && obj.state == 5) drawOverlay = true;
								for (int i = 0; i < obj.actionCount; ++i) {
									int[] arg = obj.actionData[i];
									if (arg[1] == -1) arg[1] = idx;
									game.drawSpriteLayer(flipped, arg[0], arg[1], arg[2], arg[3], arg[4],
											arg[5], arg[6], drawOverlay ? 1 : 0);
								}
							}
						}
					}
					Tile objTile = curMap.tileAt(obj.layer2, obj.posX, obj.posY);
					if (!autoMode && (obj.hasFlag(512) || (objTile != null && (objTile.drawFlags & 1024) != 0))) {
						// Shown for damaged or focused objects, unless the type has any of the
						// bits in 288.
						boolean inneed = (obj.damageTimer > 0 || focus == obj) && !obj.getTarget().hasFlag(288);
						if (obj.altTarget != -1) {
							int cx = obj.anchorX + offsetX;
							int cy = obj.anchorY + offsetY - 2;
							if (inneed) cy -= 5;
							// Only the visibility test uses the arc-offset y; the sprite itself is
							// drawn at cy.
							int tileHeight = Game.arcOffset(cy, obj.altTarget, obj.phase);
							int[] drawSize = game.getSpriteRect(game.iconSheet.frames[4], cx, tileHeight, obj.altTarget);
							if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, drawSize[0], drawSize[1],
									drawSize[2], drawSize[3])) {
								game.drawSprite(0, 0, obj.bonus2, obj.actionData[0][2] + 50000000,
										4, obj.altTarget, cx, cy, 0, obj.phase);
							}
							// The frame advances on every pass through this branch, whether or not
							// the sprite was visible, and the effect clears once it reaches
							// effectLength.
							int nw = ++obj.phase;
							if (nw >= obj.phaseLimit) obj.altTarget = -1;
						} else if (obj.primaryTarget != -1 && obj.lockDelay <= 0 && mode == 0
								&& showCommandPanel) {
							int cx = obj.anchorX + offsetX;
							int cy = obj.anchorY + offsetY - 2;
							if (inneed) cy -= 5;
							int tileHeight = Game.arcOffset(cy, obj.primaryTarget, obj.cooldown2);
							int[] spr = game.getSpriteRect(game.iconSheet.frames[4], cx, tileHeight, obj.primaryTarget);
							if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, spr[0], spr[1], spr[2], spr[3])) {
								game.drawSprite(0, 0, obj.bonus2, obj.actionData[0][2] + 50000000,
										4, obj.primaryTarget, cx, cy, 0, obj.cooldown2);
							}
						}

						if (inneed) {
							int cx = obj.anchorX + offsetX;
							int cy = obj.anchorY + offsetY - 1 - 2;
							int[] spr = game.getSpriteRect(game.objectSprites.frames[94], cx, cy, 0);
							if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, spr[0] - 10, spr[1], spr[2] + 20,
									spr[3])) {
								// This id stays distinct within a map only while the map holds
								// fewer than 1000 objects.
								game.addOverlay(0, 6, curMap.mapIndex * 1000 + idx,
										obj.actionData[0][2] + 50000000, 0, 0, cx, cy);
							}
						}
					}
					if (obj.mode == 0 && (obj.state == 12 || obj.state == 6)) {
						int[] hoverCoords = obj.map.pixelToCell((int) obj.posX, (int) obj.posY);
						int[] winOffset = obj.map.getScrollBounds();
						int alpha;
						if (game.vars.ints[68] == 1 && game.isEditMode()) {
							alpha = 1;
						} else {
							alpha = 0;
						}

						int[] hoverTileRect = obj.map.cellToScreen(obj.layer2, hoverCoords[0], hoverCoords[1]);
						hoverTileRect[0] = hoverTileRect[0] + 22 + 8;
						hoverTileRect[1] = hoverTileRect[1] + 11 - 4;
						int cx = hoverTileRect[0] + winOffset[0] + offsetX;
						int cy = hoverTileRect[1] + winOffset[1] + offsetY;
						int[] r = game.getSpriteRect(game.iconSheet.frames[85], cx, cy, 0);
						if (clipBounds[0] <= r[0] + r[2] && clipBounds[1] <= r[1] + r[3]
								&& clipBounds[0] + clipBounds[2] >= r[0] && clipBounds[1] + clipBounds[3] >= r[1]) {
							game.drawSpriteLayer(0, 4, 0, objTile.offsetFor(hoverTileRect[1]), 85, 0, cx, cy, alpha);
						}

						int[] buttonRect = obj.map.cellToScreen(obj.layer2, hoverCoords[0], hoverCoords[1]);
						// Puts the button 60 pixels right of and 11 pixels above the tile's
						// corner. The button is drawn only where a tile exists at that point.
						buttonRect[0] = buttonRect[0] + 22 + 36 + 2;
						buttonRect[1] = buttonRect[1] + 11 - 23 + 1;
						Tile buttonTile = obj.map.tileAt(obj.layer2, (float) buttonRect[0], (float) buttonRect[1]);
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
	private boolean isNearCell(int layer, int tileX, int tileY, int x, int y) {
		int[] pos = this.game.toScreenPos(x, y);
		int curX = pos[0];
		int curY = pos[1];
		// zoom must be nonzero. At zoom 100 this pads the column by 20 pixels above the tile top
		// and below its bottom edge.
		int scaledUnit = 2000 / this.zoom;
		int[] tilePos = this.game.toScreen(tileX, tileY);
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
		Building2 bType = this.game.facilities[slot];
		if (bType.typeId == 116 && justBuilt) {
			this.game.showMessage(0, "将<co=c80000>撤去</co>与楼梯相重的设施", 100, 10, 88, 0);
		}
		this.selectedIndex = slot;
		this.areaCol = -1;
		this.attackTargetLevel = -1;
		// Flag 128 selects state 2, every other slot state 1.
		if (Bits.has(bType.flags, 128)) {
			this.setMode(2);
		} else {
			this.setMode(1);
		}

		CityMap currentMap = this.game.maps[0];
		int width = currentMap.getColumns();
		int height = currentMap.getRows();
		// The grids are reused between calls and reallocated only when the map size changes. Rows
		// are y and columns are x, so checkPlacement gets (j, i).
		if (this.placeable == null
				|| this.placeable.length != height || this.placeable[0].length != width) {
			this.placeable = new boolean[height][width];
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
		int filterRange = currentMap.getFloorCount();
		for (int i = 0; i < this.placeable.length; ++i) {
			for (int j = 0; j < this.placeable[i].length; ++j) {
				this.tileLevelMap[i][j] = this.game.vars.ints[37];
				// Scans down from the floor in config.values[37] to the base floor. The first tile
				// present whose type is not 0x6D sets the level; if none matches, the level stays
				// at config.values[37].
				for (int k = this.game.vars.ints[37]; k >= filterRange; --k) {
					Tile floorTile = currentMap.floors[k].tiles[i][j];
					if (floorTile != null && floorTile.getType() != 0x6D) {
						this.tileLevelMap[i][j] = k;
						break;
					}
				}
				this.cellCounts[i][j] = this.checkPlacement(
						this.selectedIndex, this.tileLevelMap[i][j], j, i, placeEvent);
				this.placeable[i][j] = (this.cellCounts[i][j] == 0);
			}
		}
		if (this.occupiedSlots == null
				|| this.occupiedSlots.length != height || this.occupiedSlots[0].length != width) {
			this.occupiedSlots = new boolean[height][width];
		}
		if (bType.typeId == 116) {
			// Stairs: mark every cell covered by the footprint of a placeable position
			for (int i = 0; i < this.occupiedSlots.length; ++i) {
				for (int j = 0; j < this.occupiedSlots[i].length; ++j) {
					this.occupiedSlots[i][j] = false;
				}
			}
			for (int i = 0; i < this.placeable.length; ++i) {
				for (int j = 0; j < this.placeable[i].length; ++j) {
					if (this.placeable[i][j]) {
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

		this.blinkCounter = 0;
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
		boolean up = controllable && uiManager.isDown(131072);
		boolean down = controllable && uiManager.isDown(524288);
		boolean left = controllable && uiManager.isDown(65536);
		boolean right = controllable && uiManager.isDown(262144);

		boolean edgeScroll;
		// Edge scrolling applies only when no arrow key is down, in modes 1, 2, 3, 4, 6 and 7,
		// with the pointer held, and while not busy and active.
		if (!up && !down && !left && !right
				&& (mode == 6 || mode == 1 || mode == 2 || mode == 3 || mode == 7 || mode == 4)
				&& Screen.isHeld(17) && !busy && this.active) {
			int x = Screen.cursorX;
			int y = Screen.cursorY;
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

		int beforeX = this.game.vars.ints[4];
		int beforeY = this.game.vars.ints[5];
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
					this.scrollTo(stepX + this.game.vars.ints[4], stepY + this.game.vars.ints[5]);
				}
				if (this.scrollVelocity.x == 0.0f && this.scrollVelocity.z == 0.0f) {
					this.panCooldown = 40;
				} else if (this.mode == 0 || this.mode == 5 || this.mode == 7 || this.mode == 9) {
					this.panCooldown = 0;
				}
				// An inertia frame always reports movement and skips the moved check below.
				return true;
			}
		} else {
			this.moveCount++;
			if (edgeScroll) {
				// Keep the view inside the map bounds
				CityMap rangeMap = this.game.maps[0];
				int mapRight = rangeMap.left + rangeMap.width;
				int mapBottom = rangeMap.top + rangeMap.height;
				this.game.vars.ints[4] = Game.clamp(this.game.vars.ints[4] + dx, rangeMap.left, mapRight - 6);
				this.game.vars.ints[5] = Game.clamp(this.game.vars.ints[5] + dy, rangeMap.top, mapBottom - 6);
				this.scrollX = Game.clamp(dx + this.scrollX, rangeMap.left, mapRight - this.getViewWidth());
				// scrollY is raised to top first and then capped. On a map shorter than the view
				// the cap wins, and scrollY can end above top.
				this.scrollY = Game.max(dy + this.scrollY, rangeMap.top);
				this.scrollY = Game.min(this.scrollY, mapBottom - this.getViewHeight());
			} else {
				this.scrollTo(dx + this.game.vars.ints[4], dy + this.game.vars.ints[5]);
			}
			// Any direct input cancels the remaining inertia.
			this.scrollVelocity.set(0.0f, 0.0f, 0.0f);
		}
		boolean moved;
		// Movement is judged only by config.values[4] and [5], not by scrollX or scrollY.
		if (beforeX == this.game.vars.ints[4] && beforeY == this.game.vars.ints[5]) {
			moved = false;
		} else {
			moved = true;
		}
		if (moved) {
			this.panCooldown = 40;
		} else {
			// Counts down one per still frame and stops at 0.
			this.panCooldown = Game.max(this.panCooldown - 1, 0);
		}
		return moved;
	}

    /**
     * A typeId below 1000 indexes the building sprites. From 1000 up it indexes the unit sprites
     * by the remainder, so 1007 picks unit sprite 7. The resulting index must be within the chosen
     * sheet.
     */
    private Sprite getBuildingSprite(Building2 b) {
        if (b.spriteIndex < 1000) {
            return game.buildingSprites.frames[b.spriteIndex];
        }
        return game.objectSprites.frames[b.spriteIndex % 1000];
    }

    /**
     * Order matters. The map area is drawn clipped, then the strip and text go on the layer from
     * beginLayer, then everything after goes on layer 30.
     */
    private void drawPanel(Graphics g) {
        boolean touch = !autoMode;
        // Keeps the arrows and edge bars inside the map area, which starts below the 24-pixel top
        // bar.
        g.setClip(0.0F, 24.0F, viewWidth, viewHeight);

        // Pan indicators while the map is being dragged
        if ((mode == 1 || mode == 4 || mode == 2 || mode == 3 || mode == 7)
                && Screen.isHeld(17) && !busy && active) {
            // Counts frames while the drag is held, which drives the fade below.
            dragCounter++;
            int alpha = 255;
            // The arrows stay opaque for 20 frames, then ease from 255 to 0 over the next 20.
            if (dragCounter > 20) {
                alpha = Tween.ease(255, 0, 20, dragCounter - 20, 0);
            }
            if (alpha > 0) {
                Tile t = findCellAtCursor();
                if (t != null) {
                    g.setAlpha(1, alpha);
                    // Cell to screen: tile pixel position plus a (22, 11) offset, minus the
                    // scroll, scaled by zoom as a percentage. At zoom 200 a 50-pixel distance
                    // becomes 100. The y value gets the 24-pixel top bar added.
                    int ax = (t.screenX + 22 - scrollX) * zoom / 100 + 0;
                    int ay = (t.screenY + 11 - scrollY) * zoom / 100 + 24;
                    // Four arrows 60 pixels to each side and 30 up or down, one frame each. The
                    // fourth is nudged by (-2, -7).
                    game.sprites.draw(g, ax + 60, ay - 30, 135, 0);
                    game.sprites.draw(g, ax + 60, ay + 30, 135, 1);
                    game.sprites.draw(g, ax - 60, ay + 30, 135, 2);
                    game.sprites.draw(g, ax - 60 - 2, ay - 30 - 7, 135, 3);
                    g.restore();
                }
            }
            int cx = Screen.cursorX;
            int cy = Screen.cursorY;
            int w = viewWidth;
            // The map height without the 22-pixel bottom strip. With viewHeight 216 this is 194.
            int h = viewHeight - 22;
            // Each edge bar shows when the cursor is within 24 pixels of that side. The top test
            // is 48 because the map starts at y 24.
            if (cy < 48) {
                Game.drawRepeated(g, 0, 24, game.sprites.frames[133], 0, w, -1);
                game.sprites.draw(g, w / 2 + 0, 24.0F, 134, 0);
            }
            if (cx > w + 0 - 24) {
                Game.drawRepeated(g, w + 0, 24, game.sprites.frames[133], 1, -1, h);
                game.sprites.draw(g, w + 0, h / 2 + 24, 134, 1);
            }
            if (cy > h + 24 - 24) {
                Game.drawRepeated(g, 0, h + 24, game.sprites.frames[133], 2, w, -1);
                game.sprites.draw(g, w / 2 + 0, h + 24, 134, 2);
            }
            if (cx < 24) {
                Game.drawRepeated(g, 0, 24, game.sprites.frames[133], 3, -1, h);
                game.sprites.draw(g, 0.0F, h / 2 + 24, 134, 3);
            }
        }

        // The clip is cleared so the bottom strip and the layers below can draw outside the map
        // area.
        g.resetClip();

        debugStep = 33;
        int pad = Screen.getMargin();
        // The scale is the inner panel width over the 240-pixel design width. With pad 10 and pw
        // 500 it is 480 / 240 = 2.0.
        int pw = Game.max(Screen.getWidth(), pad * 2 + 240);
        float sc = (pw - pad * 2) / 240.0F;
        Graphics gb = game.beginLayer(g);

        // Modes 0 and 5 show the queue strip in the else branch, but only when a command is
        // queued.
        if (mode != 0 && mode != 5) {
            if (mode == 6) {
                // Floor selector strip
                Game.drawRepeated(gb, pad, viewHeight + 24 - 22, game.sprites.frames[65], 0, pw - pad * 2, -1);
                float tbx = 10.0F * sc + pad;
                float baseY = viewHeight + 24 - 1;
                // The visible floor count minus 2 picks the strip sprite and shifts it down 2
                // pixels per floor. With 4 visible floors this gives frame set 100 and y offset 5.
                int baseLevel = game.maps[0].floors.length - game.maps[0].getFloorCount() - 2;
                float tby2 = baseLevel * 2 + 1 + baseY;
                int frameOffset = baseLevel + 98;
                // One rounded backing per visible floor. Frame info entries 4 to 7 are used here
                // as width, height, x and y, widened by 5 pixels on each side.
                for (int i = 0; i < game.maps[0].floors.length - game.maps[0].getFloorCount(); i++) {
                    int[] frame = game.sprites.frames[frameOffset].frameData(i, 0);
                    gb.setColor(Graphics.rgb(150, 180, 208));
                    gb.fillRoundRect((frame[6] - 5) * sc + tbx, frame[7] + tby2, (frame[4] + 10) * sc, frame[5]);
                }
                gb.setClip(0.0F, viewHeight + 24 - 20, 240.0F * sc, 18.0F);
                // flags[37] minus the hidden count is the index among visible floors. The same
                // index drives the highlight, the arrow and the 1-based label.
                game.sprites.draw(gb, tbx, tby2, frameOffset, game.vars.ints[37] - game.maps[0].getFloorCount());
                gb.resetClip();
                int[] active = game.sprites.frames[frameOffset].frameData(game.vars.ints[37] - game.maps[0].getFloorCount(), 0);
                // Half-blended blue over the selected floor. setBlend(0, 255, 0) restores normal
                // drawing.
                gb.setBlend(1, 128, 128);
                gb.setColor(Graphics.rgb(0, 0, 255));
                gb.fillRect((active[6] - 5 + 1) * sc + tbx, active[7] + tby2 + 1.0F, (active[4] + 10 - 1) * sc, active[5] - 1);
                gb.setBlend(0, 255, 0);
                SpriteSet icons = game.iconSheet;
                float arrowX = tbx + (active[4] + 10) * sc;
                float arrowY = active[7] + tby2;
                icons.draw(gb, arrowX, active[5] / 2 + arrowY - 1.0F, 22, 0);
                String hkLabel = String.valueOf(game.vars.ints[37] - game.maps[0].getFloorCount() + 1);
                gb.setColor(Graphics.rgb(30, 30, 30));
                gb.drawString(hkLabel + "F", 94.0F * sc, Game.calcY(tby2 - 15.0F, Screen.getHeight() - 14), 4);
            } else if (mode == 1 || mode == 8) {
                Building2 bb = game.facilities[selectedIndex];
                String bName = bb.name;
                int cost = bb.price;
                Game.drawRepeated(gb, pad, viewHeight + 24 - 22, game.iconSheet.frames[39], 0, pw - pad * 2, -1);
                // While a build is running, only the progress message is shown.
                if (buildTimer > 0) {
                    String bmsg = formatLabel("\u6b63\u5728\u5efa\u9020<0>", bName);
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString(bmsg, pad + 8, viewHeight + 24 - 17 + 1);
                } else {
                    int r = -1;
                    if (mode == 8) {
                        // In mode 8 a buildChoice of 0 is the prompt. Any other value is shown as
                        // the error code.
                        if (buildChoice == 0) {
                            gb.setColor(Graphics.rgb(0, 255, 255));
                            gb.drawString("\u70b9\u51fb\u5efa\u9020", pad + 8, viewHeight + 24 - 17 + 1);
                        } else {
                            r = buildChoice;
                            cost = -1;
                        }
                    } else {
                        Tile tt = findCellAtCursor();
                        if (tt != null) {
                            // Only a tile that is the top visible level of its cell and is
                            // reachable shows its address. The floor is 1-based from the map's
                            // base level, and the three values are tab-joined for placeholders
                            // <0>, <1> and <2>.
                            if (tt.floor == tileLevelMap[tt.y][tt.x] && placeable[tt.y][tt.x]) {
                                gb.setColor(Graphics.rgb(255, 255, 255));
                                gb.drawString(formatLabel("\u4f4f\u6240(<0>F <1>,<2>)",
                                        tt.floor - tt.map.getFloorCount() + 1 + "\t" + (int) tt.x + "\t" + (int) tt.y), pad + 8,
                                        viewHeight + 24 - 17 + 1);
                            } else {
                                r = cellCounts[tt.y][tt.x];
                                cost = -1;
                            }
                        } else {
                            // With no tile under the cursor, error code 1 is shown.
                            r = 1;
                            cost = -1;
                        }
                    }
                    if (cost != -1) {
                        String costMsg = formatMoney((long) cost);
                        // The price turns red when it exceeds totals[0], otherwise it is cyan. The
                        // same rule is used in modes 2, 3 and 4.
                        if (cost > game.vars.longs[0]) {
                            gb.setColor(Graphics.rgb(200, 0, 0));
                        } else {
                            gb.setColor(Graphics.rgb(0, 200, 200));
                        }
                        gb.drawString(costMsg, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
                    }
                    if (r != -1) {
                        String errMsg = buildErrorText(r);
                        gb.setColor(Graphics.rgb(255, 255, 255));
                        gb.drawString(errMsg, pad + 8, viewHeight + 24 - 17 + 1);
                    }
                }
            }
        } else if (isFooterVisible()) {
            int raceIdx = game.vars.ints[45];
            boolean showDetails;
            // Details are hidden for raceIdx 0, and for raceIdx 1 once flags[43] reaches 100.
            if (raceIdx != 0 && (raceIdx != 1 || game.vars.ints[43] < 100)) {
                showDetails = true;
            } else {
                showDetails = false;
            }
            int curSlot = game.vars.ints[42];
            // With raceIdx 0 the slot comes from currentIndex(). Otherwise it comes from
            // flags[42].
            if (raceIdx == 0) {
                curSlot = game.currentIndex();
            }
            boolean isPlayerSlot = curSlot == game.homePortId();
            float fx = pad + 1.0F * sc;
            float fy = viewHeight + 24 - 22 + 1;
            float fw = 116.0F * sc;
            // With details shown, the card area narrows to leave room for the progress bar at 170
            // * sc.
            if (showDetails) {
                fw = 36.0F * sc;
            }
            gb.setClip(fx, fy, fw, 20.0F);
            float slide = 20.0F * sc;
            float px2 = fx + slide * sc;
            float travel = fw - slide + 15.0F * sc;
            float cardY = 20.0F + fy + 4.0F;
            int cardIcon;
            if (raceIdx == 0) {
                // raceIdx 0 eases the card by slideTime over 1000 steps. Race 6 slides it left
                // over 770 steps and race 1 slides it right by 30 over 880, both driven by
                // |flags[43]|.
                px2 = Tween.ease(travel, 30.0F, 1000.0F, game.slideTime(), 0.0F) * sc + px2;
                cardIcon = curSlot;
            } else {
                if (raceIdx == 6) {
                    int r = Math.abs(game.vars.ints[43]);
                    px2 -= Tween.ease(0.0F, slide + 15.0F, Math.abs(770), r, 0.0F) * sc;
                } else if (raceIdx == 1) {
                    int r = Math.abs(game.vars.ints[43]);
                    px2 = Tween.ease(0, 30, Math.abs(880), r, 0) * sc + px2;
                }
                cardIcon = game.vars.ints[42];
            }
            // A card index of -1 draws no card.
            if (cardIcon != -1) {
                game.sprites.draw(gb, px2, cardY, 102, game.cards[cardIcon].spriteIndex);
            }
            int floorFrame = game.maps[0].floors.length - game.maps[0].getFloorCount() - 2;
            int wave = Game.bounce(frameCounter * 8, 2);
            // Positive halves of the bounce are halved, so the bob dips less in one direction than
            // the other.
            int lt = wave > 0 ? wave / 2 : wave;
            // The floor marker only bobs while something is in progress
            int waBits = game.vars.ints[56] == 0 && game.vars.ints[44] == 0 && game.vars.ints[43] == 0 ? 0 : lt;
            game.sprites.draw(gb, 20.0F * sc + fx, waBits + (20.0F + fy + 6.0F), 104, floorFrame);
            gb.resetClip();
            if (showDetails) {
                float barTop = viewHeight + 24 - 22;
                // The progress bar appears only when the shown slot is not the player's own.
                if (!isPlayerSlot) {
                    Card cc = game.cards[curSlot];
                    float barX = pad + 170.0F * sc;
                    float barY = barTop + 15.0F;
                    float pw2 = game.sprites.frames[130].frameData(1, 0)[4] * sc;
                    gb.setClip(barX - 1.0F, barY, 1.0F + pw2, 4.0F);
                    // The fill is proportional to progress over maxProgress, rounded by +0.5. With
                    // progress 50 of 100 and pw2 40 at sc 1, the width is 21.
                    Game.drawRepeated(gb, (int) (barX - 1.0F * sc), (int) barY, game.sprites.frames[130], 1,
                            (int) (cc.development * (1.0F * sc + pw2) / cc.maxDevelopment + 0.5F), -1);
                    // One tick per queued upgrade at its percent position, clamped to [-1, pw2].
                    for (int i = 0; i < cc.rewardIds.length; i++) {
                        float qx = Game.clamp(game.rewards[cc.rewardIds[i]].threshold * pw2 / 100.0F - 1.0F, -1.0F, pw2) + barX;
                        gb.setColor(Graphics.rgb(255, 255, 255));
                        // A limit of -1 marks every tick gold. Otherwise only the first limit
                        // ticks are gold and the rest stay white.
                        if (cc.nextReward == -1 || i < cc.nextReward) {
                            gb.setColor(Graphics.rgb(255, 205, 79));
                        }
                        gb.fillRect(qx, barY, 1.0F, 4.0F);
                    }
                    gb.resetClip();
                    Unit su = game.selectedUnit();
                    if (su != null) {
                        game.sprites.draw(gb, barX - 29.0F * sc, 19.0F + fy, 127, 1);
                        // Children from index 1 up to flags[61] get slots 14 pixels apart. Index 0
                        // is skipped.
                        for (int j2 = 1; j2 < su.children.size(); j2++) {
                            Unit ui = (Unit) su.children.elementAt(j2);
                            if (j2 <= game.vars.ints[61]) {
                                int ftype;
                                // State 2 (buff[1] set) wins over state 1 (buff[0] == 1). A null
                                // buff counts as 0.
                                if (ui.buff != null) {
                                    if (ui.buff[1] != -1) {
                                        ftype = 2;
                                    } else if (ui.buff[0] == 1) {
                                        ftype = 1;
                                    } else {
                                        ftype = 0;
                                    }
                                } else {
                                    ftype = 0;
                                }
                                float btx = barX + ((j2 - 1) * 14 + 3) * sc;
                                float bty = barY - 1.0F;
                                game.drawUnitSlot(gb, (int) btx, (int) bty, 65, ftype, 1, ui.getTarget());
                                // Only the newest slot gets a notice: 16 frames for state 1, 30
                                // frames for state 2, bobbing 1 pixel every 6 frames.
                                if (ftype != 0 && j2 == game.vars.ints[61]) {
                                    if (ftype == 1 && clickCount < 16) {
                                        game.sprites.draw(gb, btx + 2.0F * sc, bty - 15.0F, 110, 3);
                                    }
                                    if (ftype == 2 && clickCount < 30) {
                                        game.iconSheet.draw(gb, 2.0F * sc + btx, bty - 15.0F - clickCount / 6 % 2, 97);
                                    }
                                }
                            }
                        }
                        clickCount++;
                    } else {
                        game.sprites.draw(gb, barX - 29.0F * sc, 19.0F + fy, 127, 0);
                    }
                }
            }
        }

        // Removal strip. Before a drag, the hovered building must be the top visible level and
        // reachable to show its name and refund.
        if (mode == 3) {
            Game.drawRepeated(gb, pad, viewHeight + 24 - 22, game.iconSheet.frames[39], 0, pw - pad * 2, -1);
            Tile t2t = findCellAtCursor();
            int bPrice2;
            if (areaCol == -1) {
                String bName2;
                if (t2t != null && t2t.getBuilding() != null
                        && tileLevelMap[t2t.y][t2t.x] == t2t.floor && placeable[t2t.y][t2t.x]) {
                    Building2 db = t2t.getBuilding();
                    bName2 = db.name;
                    bPrice2 = db.refund;
                } else {
                    bPrice2 = -1;
                    bName2 = null;
                }
                if (bName2 != null) {
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString(formatLabel("\u64a4\u53bb\u300e<0>\u300f", bName2), pad + 8, viewHeight + 24 - 17 + 1);
                }
            } else {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString("\u64a4\u5230\u54ea\u91cc\uff1f", pad + 8, viewHeight + 24 - 17 + 1);
                // During a drag the price is a sum over the dragged range. Only positive prices
                // are drawn.
                bPrice2 = sumTilesOfType(dragEndY);
            }
            if (bPrice2 > 0) {
                String costMsg2 = formatMoney((long) bPrice2);
                if (bPrice2 > game.vars.longs[0]) {
                    gb.setColor(Graphics.rgb(200, 0, 0));
                } else {
                    gb.setColor(Graphics.rgb(0, 200, 200));
                }
                gb.drawString(costMsg2, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        // Laying strip. A price of -1 from countItemOverlap hides the cost.
        if (mode == 2) {
            String fName = game.facilities[selectedIndex].name;
            int fPrice = countItemOverlap(selectedIndex);
            Game.drawRepeated(gb, pad, viewHeight + 24 - 22, game.iconSheet.frames[39], 0, pw - pad * 2, -1);
            if (areaCol == -1) {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString(formatLabel("\u4ece\u54ea\u91cc\u5f00\u59cb\u94fa\u8bbe<0>\uff1f", fName), pad + 8, viewHeight + 24 - 17 + 1);
            } else {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString("\u94fa\u8bbe\u5230\u54ea\u91cc\uff1f", pad + 8, viewHeight + 24 - 17 + 1);
                if (fPrice != -1) {
                    String fCost = formatMoney((long) fPrice);
                    if (fPrice > game.vars.longs[0]) {
                        gb.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        gb.setColor(Graphics.rgb(0, 200, 200));
                    }
                    gb.drawString(fCost, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
                }
            }
        }

        // Moving always shows the fixed price of 20000, both for a hovered building and when
        // picking the destination.
        if (mode == 4) {
            int dPrice = -1;
            Game.drawRepeated(gb, pad, viewHeight + 24 - 22, game.iconSheet.frames[39], 0, pw - pad * 2, -1);
            Tile t3t = findCellAtCursor();
            if (moveFromFloor == -1) {
                String msg = null;
                if (t3t != null && t3t.getBuilding() != null && placeable[t3t.y][t3t.x]) {
                    msg = t3t.getBuilding().name;
                }
                if (msg != null) {
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString(formatLabel("\u8fc1\u79fb\u300e<0>\u300f", msg), pad + 8, viewHeight + 24 - 17 + 1);
                    dPrice = 20000;
                } else if (t3t != null && t3t.getType() == 16) {
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString("\u697c\u68af\u4e0d\u53ef\u8fc1\u79fb", pad + 8, viewHeight + 24 - 17 + 1);
                }
            } else {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString("\u8fc1\u79fb\u5230\u54ea\u91cc\uff1f", pad + 8, viewHeight + 24 - 17 + 1);
                dPrice = 20000;
            }
            if (dPrice > 0) {
                String costMsg3 = formatMoney((long) dPrice);
                if (dPrice > game.vars.longs[0]) {
                    gb.setColor(Graphics.rgb(200, 0, 0));
                } else {
                    gb.setColor(Graphics.rgb(0, 200, 200));
                }
                gb.drawString(costMsg3, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        // Everything below is drawn on layer 30.
        g = game.beginLayer(gb, 30);

        debugStep = 34;

        debugStep = 35;
        if (Game.isActive(this) && touch) {
            int sh = viewHeight + 24;
            // Mode 0 and the strip modes 1, 2, 3, 4, 6 and 8 shrink the overlay clip by the
            // 22-pixel strip. Other modes use the full height.
            if (mode != 1 && mode != 2 && mode != 3 && mode != 6 && mode != 8 && mode != 4) {
                if (mode == 0) {
                    sh -= 22;
                }
            } else {
                sh -= 22;
            }
            g.setClip(0.0F, 24.0F, viewWidth, sh - 24);
            game.drawBar(g, sh);
            game.drawBar(g, sh, true);
            g.resetClip();
        }

        if (touch) {
            game.drawFrame(g);
        }

        // Floor buttons
        if (mode == 6) {
            int floorCount = game.maps[0].floors.length - game.maps[0].getFloorCount();
            int sbx2 = viewWidth / 2 + 0 - 30;
            // Buttons are 25 pixels high, 26 apart and centred vertically. With 4 floors the first
            // starts at 108 + 24 - 50 = 82.
            int sly = viewHeight / 2 + 24 - floorCount * 25 / 2;
            int baseLevel = game.maps[0].getFloorCount();
            for (int i = 0; i < floorCount; i++) {
                // Rows run top down from the highest floor, so i = 0 is baseLevel + floorCount -
                // 1.
                int frid = baseLevel + floorCount - i - 1;
                g.setBlend(1, 128, 128);
                g.setColor(0, 0, 0);
                g.drawRect(sbx2 - 1, sly - 1, 62.0F, 27.0F);
                if (frid == game.vars.ints[37]) {
                    g.setColor(Game.selectColor);
                    g.fillRect(sbx2, sly, 60.0F, 25.0F);
                } else {
                    g.setColor(255, 255, 255);
                    g.fillRect(sbx2, sly, 60.0F, 25.0F);
                }
                // frid is ORed into the low bits of 0xd0000, so it must stay below 0x10000 to
                // leave the high part intact.
                Gfx.drawWindow(g, 3, sbx2, sly, 60, 25, 0xd0000 | frid);
                game.drawLabel(g, 90, "", frid - baseLevel + 1, ":", sbx2 + 30 - 10, sly + 12 - 6);
                g.restore();
                sly += 26;
            }
        }

        // Floor banner sliding in and out at the top right
        if (floorFade != -1) {
            // The banner lasts 45 frames. It eases in from an offset of 40 over 5 frames, holds,
            // eases out from frame 40, and is switched off with -1 at frame 45.
            int offset = Tween.ease(40, 0, 5, floorFade, 100);
            if (floorFade >= 40) {
                offset = Tween.ease(0, 40, 5, floorFade - 40, -100);
            }
            g.pushClip(0.0F, 24.0F, Screen.getWidth(), viewHeight);
            game.sprites.draw(g, Screen.getWidth() - 39 + offset, 26.0F, 66);
            game.drawLabel(g, 90, "", game.vars.ints[37] - game.maps[0].getFloorCount() + 1, ":",
                    Screen.getWidth() - 9 + offset, 32, 2, 4);
            g.popClip();
            // The timer advances per drawn frame, so the banner timing follows the draw rate.
            floorFade++;
            if (floorFade >= 45) {
                floorFade = -1;
            }
        }

        game.drawWindows(g);
        debugStep = 36;
        // Mode 7 fades to black over 20 steps once flags[57] passes 30.
        if (game.vars.ints[45] == 7) {
            int feedAlpha = Tween.ease(0, 255, 20, game.vars.ints[57] - 30, 0);
            if (feedAlpha > 0) {
                g.setBlend(1, feedAlpha, 255 - feedAlpha);
                g.setColor(0, 0, 0);
                g.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());
                g.setBlend(0, 255, 0);
            }
        }
        // Mode 8 fades in from black over the first 20 steps of flags[57].
        if (game.vars.ints[45] == 8) {
            int feedAlpha = Tween.ease(255, 0, 20, game.vars.ints[57], 0);
            if (feedAlpha > 0) {
                g.setBlend(1, feedAlpha, 255 - feedAlpha);
                g.setColor(0, 0, 0);
                g.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());
                g.setBlend(0, 255, 0);
            }
        }
    }

   /**
    * Advances the board by one frame. Only step 0 reads input; any other step just simulates, and
    * returns false at once if another scene is current. true means the frame finished, or that it
    * is waiting on a pending camera. false means an event fired and the rest of the frame was
    * skipped. Where openCamera is returned, its result is passed on.
    */
   private boolean tick(int step) {
      // 24 pixels of display height are kept out of the board view.
      viewWidth = Screen.getWidth() - 0;
      viewHeight = Screen.getHeight() - 24;
      // debugStep records how far the last tick got
      this.debugStep = 1;
      // Selection and hover are cleared each frame so only what this frame sets survives. The
      // current phase is also passed back to setPhase.
      this.game.selectedUnitId = -1;
      this.game.selectedObject = null;
      this.game.hoverRow = -1;
      this.game.hoverCol = -1;
      this.game.setPhase(this.game.getPhase());
      this.debugStep = 2;
      // While a camera is pending, extra steps return true with nothing done. The step 0 frame
      // drops it and carries on.
      if (this.ratingPanel != null) {
         if (step > 0) {
            return true;
         }

         this.ratingPanel = null;
      }

      this.debugStep = 3;
      // The modulo wraps the counter to 0 on reaching Integer.MAX_VALUE instead of letting it
      // overflow.
      this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
      // Cycles 0, 10, ... 290, so it repeats every 30 frames.
      this.game.vars.ints[38] = (this.game.vars.ints[38] + 10) % 300;
      // Taken before time advances, so scheduled events compare against the hour at the start of
      // the frame.
      int hourBefore = this.game.getGameSeconds() / 3600;
      this.debugStep = 4;
      // -1 means stopped. Otherwise it counts up each frame and returns to -1 on reaching 80.
      if (this.game.vars.ints[53] != -1) {
         this.game.vars.ints[53]++;
         if (this.game.vars.ints[53] >= 80) {
            this.game.vars.ints[53] = -1;
         }
      }

      this.debugStep = 5;
      boolean result;
      if (step > 0 && this.session.top() != this) {
         result = false;
      } else if (!this.game.hasFlag(100)) {
         // The event arguments are vars.strings[0] and the names of the first two route ports,
         // separated by tabs. The frame ends here with false.
         this.game.triggerEvent(100, this.game.vars.strings[0] + "\t" + this.game.cards[this.game.passengerSlots[0]].name + "\t" + this.game.cards[this.game.passengerSlots[1]].name, null);
         result = false;
      } else {
         // Exceptions from the state update and map updates are discarded and the frame continues.
         try {
            this.game.updateState();
         } catch (Exception e) {
         }

         try {
            for(int i = 0; i < this.game.maps.length; ++i) {
               CityMap map = this.game.maps[i];
               if (map != null) {
                  map.updateScrollBounds();
               }
            }
         } catch (Exception e) {
         }

         // Camera glide towards the hovered unit or tile
         if (this.mode == 5 || this.busy) {
            int targetX;
            int targetY;
            if (this.hoverUnit != null) {
               int baseX = this.hoverUnit.frameIndex2;
               // Aims 10 pixels above the unit's top, plus its sprite offset. With no unit,
               // panTile must be set; its screen position plus 22 and 11 is used.
               int baseY = this.hoverUnit.yOffset - this.hoverUnit.evaluateCost() - 10;
               int[] offset = new int[]{this.hoverUnit.offsetX, this.hoverUnit.offsetY};
               targetX = baseX + offset[0];
               targetY = baseY + offset[1];
            } else {
               targetX = this.targetTile.screenX + 22;
               targetY = this.targetTile.screenY + 11;
            }

            // The ease runs from the start point to the target over 5 steps. animStep 0 to 5 moves
            // the view, and reaching 6 ends the glide. In mode 5 that returns to mode 0; otherwise
            // busy is cleared.
            this.scrollTo(Tween.ease(this.animStartX, targetX, 5, this.animStep, 0), Tween.ease(this.animStartY, targetY, 5, this.animStep, 0));
            // Held at 40 during the glide; mode 0 reads it as positive to pick the unit under the
            // cursor.
            this.panCooldown = 40;
            if (++this.animStep >= 6) {
               if (this.mode == 5) {
                  this.setMode(0);
               } else {
                  this.busy = false;
               }
            }
         }

         // While busy the glide is all this frame does.
         if (this.busy) {
            result = true;
         } else {
            // Floor selection
            if (this.mode == 6 && step == 0) {
               this.moveView(false);
               int floorBefore = this.game.vars.ints[37];
               // Only floors from baseFloor up can be chosen. Example: 6 floors with baseFloor 2
               // gives 4 choices, indices 2 to 5.
               int floorCount = this.game.maps[0].floors.length - this.game.maps[0].getFloorCount();
               if (this.uiManager.isRepeated(131072)) {
                  int base = this.game.maps[0].getFloorCount();
                  // Wraps upward: (5 - 2 + 1) % 4 + 2 gives 2 from the top floor.
                  this.game.vars.ints[37] = (this.game.vars.ints[37] - this.game.maps[0].getFloorCount() + 1) % floorCount + base;
               } else if (this.uiManager.isRepeated(524288)) {
                  int base = this.game.maps[0].getFloorCount();
                  // Adding floorCount keeps the operand non-negative when wrapping down: (2 - 2 -
                  // 1 + 4) % 4 + 2 gives 5.
                  this.game.vars.ints[37] = (this.game.vars.ints[37] - this.game.maps[0].getFloorCount() - 1 + floorCount) % floorCount + base;
               } else if (this.uiManager.isPressed(1048576) || this.uiManager.isRepeated(65536) || this.uiManager.isRepeated(262144) || this.game.buttonPressed(3)) {
                  if (this.nextMode == 1) {
                     this.startBuild(this.selectedIndex);
                  } else if (this.nextMode == 3) {
                     this.startDemolish();
                  } else if (this.nextMode == 4) {
                     if (this.moveFromFloor != -1) {
                        this.resetPathState(this.game.maps[0].floors[this.moveFromFloor].tiles[this.moveFromY][this.moveFromX]);
                     } else {
                        this.resetPathState((Tile)null);
                     }
                  } else if (this.nextMode == 7) {
                     // mode is set directly here rather than through setMode before the room
                     // picker opens.
                     this.mode = 7;
                     this.game.closeWindow(100);
                     if (this.guestUnit == null) {
                        this.startRoomSelection(this.currentEvent, true);
                     } else {
                        this.enterScene(this.guestUnit, true);
                     }
                  } else {
                     this.setMode(this.nextMode);
                  }
               }

               if (this.game.vars.ints[37] != floorBefore) {
                  this.setFloor(this.game.vars.ints[37]);
                  int delta = this.game.vars.ints[37] - floorBefore;
                  // The view moves 30 pixels per floor against the change, except when returning
                  // to mode 0.
                  if (this.nextMode != 0) {
                     this.scrollTo(this.game.vars.ints[4], this.game.vars.ints[5] - delta * 30);
                  }
               }
            }

            if (this.mode == 0) {
               this.debugStep = 10;
               if (!this.game.hasFlag(142)) {
                  for(int i = 0; i < this.game.equipment.length; ++i) {
                     // Event 142 fires at most once per frame, on the first owned equipment with
                     // flag 16.
                     if (this.game.equipment[i].count > 0 && this.game.equipment[i].hasFlag(16)) {
                        this.game.triggerEvent(142, null, null);
                        break;
                     }
                  }
               }

               if (!this.game.hasFlag(113)) {
                  // Counts frames spent below 50000 in longs[0], capped at 100. At 100, event 113
                  // and a message showing 150000 appear. This code only shows the amount and does
                  // not add it. Reaching 50000 resets the count, so the 100 frames must be
                  // consecutive.
                  if (this.game.vars.longs[0] < 50000L) {
                     this.game.vars.ints[20] = Game.min(this.game.vars.ints[20] + 1, 100);
                     if (this.game.vars.ints[20] >= 100) {
                        this.game.triggerEvent(113, null, null);
                        this.game.showMessage(0, this.formatLabel("\u5f97\u5230\u4e86\u4e34\u65f6\u6536\u5165 <co=000080><0></co>", this.formatMoney(150000L)));
                     }
                  } else {
                     this.game.vars.ints[20] = 0;
                  }
               }

               // Only the first unmet milestone whose conditions hold fires, and the frame ends
               // there with false.
               for(int i = 0; i < this.game.milestones.length; ++i) {
                  if (!this.game.hasFlag(this.game.milestones[i].id) && this.game.meetsRequirements(this.game.milestones[i].conditions)) {
                     this.game.triggerEvent(this.game.milestones[i].id, null, null);
                     return false;
                  }
               }

               this.processPendingEvents();
               this.debugStep = 11;
               // updateEvents may queue events or change mode. Either stops the frame here, except
               // that mode 6 lets it continue.
               if (this.pendingEvents.size() > 0 || this.mode != 0 && this.mode != 6) {
                  return true;
               }

               this.debugStep = 12;
               // A pending message only starts with the queue empty. Its entry is {int[] sequence,
               // Integer, String}. With empty text the sequence plays with its flag set and no
               // message is shown.
               if (this.game.messageQueue.size() == 0 && this.game.pendingMessages.size() > 0) {
                  Object[] entry = (Object[])this.game.pendingMessages.firstElement();
                  this.game.pendingMessages.removeElementAt(0);
                  String text = (String)entry[2];
                  this.game.runScript((int[])entry[0], text.length() == 0, null, null);
                  if (text.length() > 0) {
                     this.game.showMessage(((Integer)entry[1]).intValue(), (String)entry[2]);
                  }
               }

               // eventCount is taken once. Events appended during the loop sit beyond it and wait
               // for the next frame. Removing at i and then stepping i and eventCount back keeps
               // the next event from being skipped.
               int eventCount = this.game.scheduledEvents.size();
               for(int i = 0; i < eventCount; ++i) {
                  ScheduledEvent event = (ScheduledEvent)this.game.scheduledEvents.elementAt(i);
                  // An hour of -1 means no hour gate. Otherwise the event waits until the hour at
                  // the start of this frame equals it. The hour is then cleared, and only from
                  // then does delay count down one per frame.
                  if (event.hour != -1) {
                     if (hourBefore != event.hour) {
                        continue;
                     }

                     event.hour = -1;
                  }

                  --event.delay;
                  if (event.delay <= 0) {
                     this.game.scheduledEvents.removeElementAt(i);
                     // The event's subject is placed in ints[8] before its script runs.
                     this.game.vars.ints[8] = event.subject;
                     this.game.startBuild(this.game.getEventScript(event.eventId), true, event.text, event.data, event.flags);
                     --i;
                     --eventCount;
                  }
               }

               this.debugStep = 13;
               // A countdown that stops at 0.
               if (this.game.vars.ints[76] > 0) {
                  this.game.vars.ints[76]--;
               }

               if (step == 0) {
                  this.game.ui.buttons[0].update();
                  this.game.ui.buttons[1].update();
               }

               int phase = this.game.vars.ints[45];
               int timeStep;
               // Game time advances 100 seconds per frame. It is frozen (0) in phases 7 and 8, and
               // in phases 2 to 5 while ints[55] is not -1, the ship is at the home port and the
               // clock is past 28800 (08:00). Example: phase 3 at home with ints[55] set, at 30000
               // s, gives 0.
               if ((phase != 3 && phase != 4 && phase != 5 && phase != 2 || this.game.vars.ints[55] == -1 || this.game.homePortId() != this.game.vars.ints[42] || 28800 >= this.game.getGameSeconds()) && phase != 7 && phase != 8) {
                  timeStep = 100;
               } else {
                  // Runs on every frozen frame except in phase 8. Ship units in list 1 are all
                  // flagged 0x80, and those with behavior 5 get the current time as arrivalTime.
                  // The port's list 0 is emptied. Port units in list 1 that are not already on
                  // behavior 14 and lack flag 4 are sent off at speed 3. The behavior-14 check
                  // keeps repeated frames from restarting them.
                  if (phase != 8) {
                     for(int i = 0; i < this.game.maps[0].typeBuckets[1].size(); ++i) {
                        Unit unit = (Unit)this.game.maps[0].typeBuckets[1].elementAt(i);
                        if (unit.state == 5) {
                           unit.arrivalTime = this.game.getGameSeconds();
                        }

                        unit.flags |= 0x80;
                     }

                     // Iterating a copy keeps this loop independent of whatever removeUnit does to
                     // the port's list 0.
                     Vector leaving = new Vector();
                     for(int i = 0; i < this.game.maps[1].typeBuckets[0].size(); ++i) {
                        leaving.addElement((Unit)this.game.maps[1].typeBuckets[0].elementAt(i));
                     }

                     for(int i = 0; i < leaving.size(); ++i) {
                        this.game.removeUnit((Unit)leaving.elementAt(i));
                     }

                     for(int i = 0; i < this.game.maps[1].typeBuckets[1].size(); ++i) {
                        Unit unit = (Unit)this.game.maps[1].typeBuckets[1].elementAt(i);
                        if (unit.state != 14 && !unit.hasFlag(4)) {
                           unit.resetPath();
                           unit.clearTarget();
                           unit.clearQueue();
                           unit.speed = 3;
                           unit.setState(14);
                        }
                     }
                  }

                  timeStep = 0;
               }

               // At midnight in port, everyone not aboard is removed
               if ((phase == 3 || phase == 4) && this.game.getGameSeconds() < 86400 && 86400 <= this.game.getGameSeconds() + timeStep) {
                  CityMap ship = this.game.maps[0];
                  CityMap port = this.game.maps[1];
                  Vector removed = new Vector();

                  for(int i = 0; i < port.typeBuckets[1].size(); ++i) {
                     Unit unit = (Unit)port.typeBuckets[1].elementAt(i);
                     if (unit.target != null || unit.isBusy()) {
                        removed.addElement(unit);
                     }
                  }

                  for(int i = 0; i < ship.typeBuckets[1].size(); ++i) {
                     Unit unit = (Unit)ship.typeBuckets[1].elementAt(i);
                     if (unit.hasFlag(128) || unit.isBusy()) {
                        removed.addElement(unit);
                     }
                  }

                  for(int i = 0; i < port.typeBuckets[0].size(); ++i) {
                     removed.addElement((Unit)port.typeBuckets[0].elementAt(i));
                  }

                  for(int i = 0; i < ship.typeBuckets[0].size(); ++i) {
                     Unit unit = (Unit)ship.typeBuckets[0].elementAt(i);
                     if (unit.isBusy()) {
                        removed.addElement(unit);
                     }
                  }

                  for(int i = 0; i < port.typeBuckets[2].size(); ++i) {
                     removed.addElement((Unit)port.typeBuckets[2].elementAt(i));
                  }

                  for(int i = 0; i < removed.size(); ++i) {
                     try {
                        this.game.removeUnit((Unit)removed.elementAt(i));
                     } catch (Exception e) {
                     }
                  }
               }

               // clockBefore reads ints[3], which is kept apart from getGameSeconds; the noon
               // spawn check compares ints[3] against it.
               int clockBefore = this.game.vars.ints[3];
               int timeBefore = this.game.getGameSeconds();
               int startHour = timeBefore / 3600;
               int startMinute = timeBefore / 60;
               this.advanceTime(timeStep);
               int timeAfter = this.game.getGameSeconds();
               int endMinute = timeAfter / 60;
               int endHour = timeAfter / 3600;
               // Timers lose the whole minutes crossed this frame. Example: 50 s to 150 s crosses
               // from minute 0 to minute 2, so 2 is taken off. Nothing here stops them going below
               // zero.
               if (startMinute < endMinute) {
                  int minutes = endMinute - startMinute;
                  for(int i = 0; i < this.game.maps.length; ++i) {
                     if (this.game.maps[i] != null) {
                        Vector units = this.game.maps[i].typeBuckets[1];
                        for(int j = 0; j < units.size(); ++j) {
                           Unit unit = (Unit)units.elementAt(j);
                           for(int n = 0; n < unit.costs.length; ++n) {
                              unit.costs[n] -= minutes;
                           }
                        }
                     }
                  }
               }

               int phaseNow = this.game.vars.ints[45];
               if (this.game.maps[1] != null && (phaseNow == 2 || phaseNow == 3)) {
                  CityMap port = this.game.maps[1];
                  // Walked backwards so removeElementAt(i) does not skip the next arrival. Each
                  // entry is {characterType index, category, countdown}, and the unit spawns when
                  // the countdown reaches 0.
                  for(int i = this.game.arrivalQueue.size() - 1; i >= 0; --i) {
                     int[] arrival = (int[])this.game.arrivalQueue.elementAt(i);
                     if (--arrival[2] <= 0) {
                        // Needs at least one room of type 139 and a room from findRoom(137, 1).
                        // The unit walks to one column right and one row up of that gate.
                        Vector spawnRooms = port.unitsByType[139];
                        Unit2 spawnRoom = (Unit2)spawnRooms.elementAt(Game.randomBelow(spawnRooms.size()));
                        BuildingType character = this.game.buildingTypes[arrival[0]];
                        Unit unit = this.game.createUnit(port, 1, character.id);
                        unit.count = arrival[1];
                        Tile spawnTile = spawnRoom.position;
                        Tile gate = port.findUnit(137, 1).position;
                        unit.setPosition((float)spawnTile.getCoords()[0], (float)spawnTile.getCoords()[1], 3);
                        unit.layer2 = spawnTile.floor;
                        unit.flags |= 0x100;
                        unit.speed = 3;
                        unit.setState(0);
                        unit.queueEvent(5, gate.x + 1, gate.y - 1);
                        this.game.arrivalQueue.removeElementAt(i);
                     }
                  }
               }

               // At ten o'clock in port, booked guests arrive by car
               if (startHour < 10 && 10 <= endHour && this.game.canTrigger()) {
                  for(int i = 0; i < this.game.guests.length; ++i) {
                     Guest visitor = this.game.guests[i];
                     // Only booked guests (bookingType 1) with status 2 and at most one day left
                     // arrive. Status 4 afterwards keeps the same guest from getting a second car.
                     if (visitor.status == 2 && visitor.days - 1 <= visitor.stayed && visitor.bookingType == 1) {
                        BuildingType character = this.game.buildingTypes[visitor.characterType];
                        if (character.unlocked == 0) {
                           this.game.applyType(character);
                        }

                        Unit passenger = this.driveGuest(character);
                        passenger.guestId = visitor.id;
                        passenger.formation.guestId = visitor.id;
                        this.game.showMessage(0, this.formatLabel("\u9002\u5408<co=000080><0></co> ", character.name));
                        visitor.setStatus(4);
                     }
                  }
               }

               // At eight o'clock in port, with a cabin aboard, a kind-1 plan held at goal - 1
               // opens the picker for its invited guest's cabin (linkId, the plan's id); the
               // reservation brings the guest (reserveGuest), who takes that cabin at the purser.
               if (startHour < 8 && 8 <= endHour && this.game.vars.ints[45] == 3 && this.mode == 0 && this.game.maps[0].unitsByCategory[0].size() > 0) {
                  for(int i = 0; i < this.game.buildings.length; ++i) {
                     Building plan = this.game.buildings[i];
                     if (plan.kind == 1 && plan.status == 2 && plan.goal - 1 <= plan.progress) {
                        this.startRoomSelection(plan, false);
                        break;
                     }
                  }
               }

               this.debugStep = 14;
               // Fires once: ints[13] guards it and is set to 1. It also needs ints[0..2] equal to
               // 15, 2 and 3, and ints[3] plus this frame's step reaching 86400. The flag is
               // stored in records, which are saved before the event and camera 11 open and the
               // frame ends.
               if (this.game.vars.ints[13] == 0 && this.game.vars.ints[0] == 15 && this.game.vars.ints[1] == 2 && this.game.vars.ints[2] == 3 && this.game.vars.ints[3] + timeStep >= 86400) {
                  this.game.vars.ints[13] = 1;
                  this.game.record.ints[11] = 1;
                  this.game.save();
                  this.game.triggerEvent(102, this.game.vars.strings[0] + "\t15", null);
                  // Under the score, the rating prompt: yes opens the store page.
                  this.open(this.ratingPanel = FacilityPanel.create("\u8981\u4e3a\u672c\u6e38\u620f\u8bc4\u5206\u5417\uff1f", "\u662f\t\u5426"));
                  return this.open(new FacilityPanel(11));
               }

               // ints[62] holds pending development gain and ints[63] keeps the remainder below
               // 100. Every 100 becomes one development point, capped at maxDevelopment. Example:
               // remainder 70 plus gain 250 gives 320, so 3 points with 20 left.
               if (this.game.vars.ints[62] > 0) {
                  Card port = this.game.cards[this.game.vars.ints[42]];
                  int gain = this.game.vars.ints[62];
                  this.game.vars.ints[63] += gain;
                  int points = this.game.vars.ints[63] / 100;
                  this.game.vars.ints[63] = this.game.vars.ints[63] % 100;
                  port.development = Game.min(points + port.development, port.maxDevelopment);
                  this.game.vars.ints[62] -= gain;
                  // Integer percentage, so maxDevelopment must be nonzero. At most one reward is
                  // counted per frame, and nextReward becomes -1 after the last reward id.
                  int percent = port.development * 100 / port.maxDevelopment;
                  if (port.nextReward != -1) {
                     Reward reward = this.game.rewards[port.rewardIds[port.nextReward]];
                     if (reward.threshold <= percent) {
                        reward.count++;
                        port.nextReward++;
                        if (port.nextReward >= port.rewardIds.length) {
                           port.nextReward = -1;
                        }
                     }
                  }
               }

               this.debugStep = 15;
               boolean spawned = false;
               // 47700 s is 13:15. A type 2 spawn is tried once as the clock crosses it.
               if (timeBefore < 47700 && 47700 <= timeAfter) {
                  spawned = this.game.trySpawnVisitors(2, true, true);
               }

               // If nothing spawned at 13:15, no event is running and ints[3] crossed 43200
               // (12:00), a type 1 spawn is tried. The countdown below then only runs if that
               // attempt failed. Otherwise the countdown runs only when nothing spawned this
               // frame. In both cases it also needs no running event.
               if ((!spawned && !this.game.isEventRunning() && clockBefore < 43200 && 43200 <= this.game.vars.ints[3] ? !this.game.trySpawnVisitors(1, true, true) : !spawned) && !this.game.isEventRunning()) {
                  // ints[7] counts frames down to the next type 0 spawn attempt. It only fires
                  // with an empty message queue. Success rearms it at 60 frames, failure at 20.
                  this.game.vars.ints[7]--;
                  if (this.game.vars.ints[7] <= 0 && this.game.messageQueue.size() == 0) {
                     if (this.game.trySpawnVisitors(0, true, true)) {
                        this.game.vars.ints[7] = 60;
                     } else {
                        this.game.vars.ints[7] = 20;
                     }
                  }
               }

               this.debugStep = 16;
               this.debugStep = 17;
               this.debugStep = 18;
               int phaseAfter = this.game.vars.ints[45];
               this.debugStep = 100;
               // At 08:00 ints[75] is recounted. It covers ship units with stay days left, no
               // guest id and a type without flag 256. Category 1 is always flagged 0x80, category
               // 0 only in travel mode. Units flagged 128 before also count.
               if (startHour < 8 && 8 <= endHour) {
                  CityMap ship = this.game.maps[0];
                  this.game.vars.ints[75] = 0;
                  for(int i = 0; i < ship.typeBuckets[1].size(); ++i) {
                     Unit unit = (Unit)ship.typeBuckets[1].elementAt(i);
                     if (unit.cooldown > 0 && unit.guestId == -1 && !unit.getTarget().hasFlag(256)) {
                        if (unit.count == 1) {
                           unit.flags |= 0x80;
                        } else if (unit.count == 0 && this.game.isTravelMode()) {
                           unit.flags |= 0x80;
                        }

                        if (unit.hasFlag(128)) {
                           this.game.vars.ints[75]++;
                        }
                     }
                  }
               }

               // At noon, or at 08:00 in travel mode with ints[55] set, units with stay days left
               // are flagged 0x80 if they have a guest id or a type with flag 256. In game mode 3
               // a flag-256 unit is spared only while it still holds a reservation, a task or a
               // type-143 location, and has fewer than 2 stay days.
               if (startHour < 12 && 12 <= endHour || startHour < 8 && 8 <= endHour && this.game.vars.ints[55] != -1 && this.game.isTravelMode()) {
                  CityMap ship = this.game.maps[0];
                  for(int i = 0; i < ship.typeBuckets[1].size(); ++i) {
                     Unit unit = (Unit)ship.typeBuckets[1].elementAt(i);
                     if (unit.cooldown > 0) {
                        if (unit.getTarget().hasFlag(256)) {
                           if (this.game.phase == 3) {
                              if (unit.home == null && unit.leader == null && (unit.owner == null || unit.owner.type.typeId != 143)) {
                                 unit.flags |= 0x80;
                              } else if (unit.cooldown >= 2) {
                                 unit.flags |= 0x80;
                              }
                           } else {
                              unit.flags |= 0x80;
                           }
                        } else if (unit.guestId != -1) {
                           unit.flags |= 0x80;
                        }
                     }
                  }
               }

               this.debugStep = 101;
               // Away from home at 07:00, every ship reservation is dropped and all type 143
               // cabins are reset.
               if (this.game.vars.ints[42] != this.game.homePortId() && startHour < 7 && 7 <= endHour) {
                  for(int i = 0; i < this.game.maps[0].typeBuckets[1].size(); ++i) {
                     ((Unit)this.game.maps[0].typeBuckets[1].elementAt(i)).home = null;
                  }

                  Vector cabins = this.game.maps[0].unitsByType[143];
                  for(int i = 0; i < cabins.size(); ++i) {
                     Unit2 cabin = (Unit2)cabins.elementAt(i);
                     this.game.resetRoom(cabin);
                  }
               }

               this.debugStep = 102;
               // Voyage phase kept in vars.ints[45]
               int speed;
               // Phase 1: ints[43] is the remaining distance. It drops 1 per frame below 22 and 2
               // from 22 up. At 0, ints[46] counts frames. After more than 10, ints[44] drops one
               // per frame, and at 0 the phase becomes 2.
               if (phaseAfter == 1) {
                  this.debugStep = 103;
                  if (this.game.vars.ints[43] < 22) {
                     speed = 1;
                  } else {
                     speed = 2;
                  }

                  this.game.vars.ints[43] -= speed;
                  if (this.game.vars.ints[43] <= 0) {
                     speed = 0;
                     this.game.vars.ints[43] = 0;
                     this.game.vars.ints[46]++;
                     if (this.game.vars.ints[46] > 10) {
                        this.game.vars.ints[44]--;
                        if (this.game.vars.ints[44] <= 0) {
                           this.game.vars.ints[45] = 2;
                           this.game.vars.ints[46] = 0;
                        }
                     }
                  }

                  this.debugStep = 104;
               } else if (phaseAfter == 2) {
                  this.debugStep = 105;
                  boolean finished = true;
                  for(int m = 0; m < this.game.maps.length; ++m) {
                     CityMap map = this.game.maps[m];
                     if (map != null) {
                        boolean[] changedFloors = new boolean[map.floors.length];
                        // Refresh is suspended during the batch. Afterwards only the floors that
                        // changed are refreshed, once each.
                        map.autoRefresh = false;
                        // done starts from the result of earlier maps, so finished stays false if
                        // any map still has a live entry.
                        boolean done = finished;
                        boolean changed = false;
                        for(int i = 0; i < map.mapLinks.length; ++i) {
                           int[] entry = map.mapLinks[i];
                           if (entry[0] >= 0) {
                              if (entry[0] == 0) {
                                 Tile tile = map.floors[entry[1]].tiles[entry[3]][entry[2]];
                                 Tile placed;
                                 if (tile == null) {
                                    placed = map.placeTile(entry[4], entry[1], entry[2], entry[3], true, entry[5]);
                                 } else {
                                    int oldId = tile.getType();
                                    int oldSubtype = tile.getVariant();
                                    // The same building already there only gets its timer
                                    // restarted. A different one is cleared and rebuilt, and the
                                    // old building is put back as an overlay if the new tile lacks
                                    // it.
                                    if (oldId == entry[4]) {
                                       tile.setVariant(entry[5]);
                                       placed = tile;
                                    } else {
                                       map.clearTile(tile);
                                       placed = map.placeTile(entry[4], tile.floor, tile.x, tile.y, true, entry[5]);
                                       if (!placed.hasBuilding(oldId)) {
                                          placed.setBuilding(oldId, oldSubtype, 0);
                                       }
                                    }
                                 }

                                 if (placed.getBuilding().category == 4) {
                                    // Category 4 rooms take their grade from the last element of
                                    // the entry.
                                    placed.getUnit().facing = entry[entry.length - 1];
                                 }

                                 changedFloors[placed.floor] = true;
                                 changed = true;
                              }

                              entry[0]--;
                              done = false;
                           }
                        }

                        map.autoRefresh = true;
                        if (changed) {
                           for(int i = 0; i < changedFloors.length; ++i) {
                              if (changedFloors[i]) {
                                 map.resetFloorTiles(i);
                              }
                           }

                           map.dirty = true;
                        }

                        finished = done;
                     }
                  }

                  this.debugStep = 106;
                  // All entries spent: the phase becomes 3 and the ship layout resets. A rank 1
                  // port runs its visit event on the first visit only. At the home port one of
                  // events 176 or 209 fires once, chosen by whether ints[71] is positive.
                  if (finished) {
                     this.game.vars.ints[45] = 3;
                     this.game.maps[0].refreshVisibility();
                     this.game.maps[1].dirty = true;
                     this.resetBest();
                     Card port = this.game.cards[this.game.vars.ints[42]];
                     if (this.game.cards[this.game.vars.ints[42]].rank == 1 && !port.visited) {
                        port.visited = true;
                        this.game.startBuild(port.visitEvent, true, this.game.vars.strings[0] + "\t" + port.name, null, 0);
                     }

                     if (!this.game.hasFlag(176) && !this.game.hasFlag(209) && this.game.vars.ints[42] == this.game.homePortId()) {
                        int eventId = this.game.vars.ints[71] <= 0 ? 209 : 176;
                        this.game.triggerEvent(eventId, this.game.vars.strings[0] + "\t" + port.name + "\t" + this.formatMoney((long)this.game.vars.ints[70]) + "\t" + this.game.vars.ints[71], null);
                     }
                  }

                  this.debugStep = 107;
                  speed = 0;
               } else if (phaseAfter == 4) {
                  // Phase 4: ints[46] counts down first. From then on, every frame checks the
                  // port's list 0 is empty, no port unit in list 1 is in a room or busy, and no
                  // ship crew unit is busy. Only then does phase 5 begin.
                  this.debugStep = 108;
                  if (--this.game.vars.ints[46] <= 0) {
                     this.debugStep = 109;
                     boolean allGone = true;
                     if (this.game.maps[1].typeBuckets[0].size() <= 0) {
                        Vector units = this.game.maps[1].typeBuckets[1];
                        for(int i = 0; i < units.size(); ++i) {
                           Unit unit = (Unit)units.elementAt(i);
                           if (unit.target != null || unit.isBusy()) {
                              allGone = false;
                              break;
                           }
                        }
                     } else {
                        allGone = false;
                     }

                     if (allGone) {
                        Vector crew = this.game.maps[0].typeBuckets[0];
                        for(int i = 0; i < crew.size(); ++i) {
                           if (((Unit)crew.elementAt(i)).isBusy()) {
                              allGone = false;
                              break;
                           }
                        }
                     }

                     if (allGone) {
                        this.game.vars.ints[45] = 5;
                     }

                     this.debugStep = 110;
                  }

                  this.debugStep = 111;
                  speed = 0;
               } else if (phaseAfter == 5) {
                  // Phase 5 uses the same scheduledTiles countdown as phase 2 but clears tiles
                  // instead of building them.
                  this.debugStep = 112;
                  boolean finished = true;
                  for(int m = 0; m < this.game.maps.length; ++m) {
                     CityMap map = this.game.maps[m];
                     if (map != null) {
                        boolean changed = false;
                        map.autoRefresh = false;
                        boolean done = finished;
                        for(int i = 0; i < map.mapLinks.length; ++i) {
                           int[] entry = map.mapLinks[i];
                           if (entry[0] >= 0) {
                              if (entry[0] == 0) {
                                 Tile tile = map.floors[entry[1]].tiles[entry[3]][entry[2]];
                                 if (tile != null) {
                                    map.clearTile(tile);
                                 }

                                 changed = true;
                              }

                              entry[0]--;
                              done = false;
                           }
                        }

                        map.autoRefresh = true;
                        if (changed) {
                           map.dirty = true;
                        }

                        finished = done;
                     }
                  }

                  this.debugStep = 113;
                  if (finished) {
                     // With ints[55] set at the home port the ship goes to phase 7 with ints[57]
                     // restarted. Otherwise it goes to phase 6, and the boarding count in ints[69]
                     // is announced if positive.
                     if (this.game.vars.ints[55] != -1 && this.game.homePortId() == this.game.vars.ints[42]) {
                        this.game.vars.ints[45] = 7;
                        this.game.vars.ints[57] = 0;
                     } else {
                        this.game.vars.ints[45] = 6;
                        Vector units = this.game.maps[1].typeBuckets[1];
                        for(int i = 0; i < units.size(); ++i) {
                           Unit unit = (Unit)units.elementAt(i);
                           if (unit.state == 14) {
                              // Only values 0 to 2 of 6 emote, so about half the departing units
                              // show an emote after a random 20 to 99 delay.
                              int mood = Game.randomBelow(6);
                              if (mood == 0) {
                                 unit.queueActionOffset(26, 20, Game.randomBelow(80) + 20);
                              }

                              if (mood == 1) {
                                 unit.queueActionOffset(27, 20, Game.randomBelow(80) + 20);
                              }

                              if (mood == 2) {
                                 unit.queueActionOffset(28, 20, Game.randomBelow(80) + 20);
                              }
                           }
                        }

                        if (this.game.vars.ints[69] > 0) {
                           String text = this.game.isTravelMode() ? this.formatText("\u65b0<co=000080>\u65c5\u884c\u5ba2</co> <0>\u4eba\u4e58\u8239\u4e86", this.game.vars.ints[69]) : this.formatText("\u65b0<co=000080>\u79fb\u52a8\u5ba2</co> <0>\u4eba\u4e58\u8239\u4e86", this.game.vars.ints[69]);
                           this.game.showMessage(0, text);
                        }
                     }

                     this.game.maps[0].refreshVisibility();
                  }

                  this.debugStep = 114;
                  speed = 0;
               } else if (phaseAfter == 6) {
                  // Phase 6: ints[44] climbs back to 44, one step per frame. Then ints[46] counts
                  // frames, and after 20 ints[43] runs negative at a speed chosen by its
                  // magnitude. At -770 the port map is disposed and set to null, and the phase
                  // returns to 0.
                  this.debugStep = 115;
                  if (this.game.vars.ints[44] < 44) {
                     this.game.vars.ints[44]++;
                     speed = 0;
                  } else {
                     this.debugStep = 116;
                     this.game.vars.ints[46]++;
                     if (this.game.vars.ints[46] > 20) {
                        if (-this.game.vars.ints[43] < 22) {
                           speed = 1;
                        } else {
                           speed = 2;
                        }

                        this.game.vars.ints[43] -= speed;
                        if (this.game.vars.ints[43] <= -770) {
                           speed = 0;
                           this.game.vars.ints[42] = -1;
                           this.game.vars.ints[43] = 0;
                           this.game.vars.ints[45] = 0;
                           this.game.vars.ints[46] = 0;
                           this.game.maps[1].clearMap();
                           this.game.maps[1] = null;
                           this.game.vars.ints[52] = this.game.getGameSeconds();
                           this.game.refreshSchedule();
                        }
                     } else {
                        speed = 0;
                     }

                     this.debugStep = 117;
                     // ints[46] only climbs once ints[44] has reached 44, so the sound plays on
                     // the 10th frame after that.
                     if (this.game.vars.ints[46] == 10) {
                        this.game.playSound(12);
                     }
                  }

                  this.debugStep = 118;
               } else if (phaseAfter == 0) {
                  // Phase 0: cruising at speed 2. At 05:00 the destination is taken from
                  // routePorts[ints[48] / 2]. Example: ints[48] of 3 picks route entry 1. It
                  // counts as home only when ints[55] is set.
                  this.debugStep = 119;
                  speed = 2;
                  if (startHour < 5 && 5 <= endHour) {
                     this.game.refreshSchedule();
                     int leg = this.game.vars.ints[48] / 2;
                     int portId = this.game.passengerSlots[leg];
                     boolean home = this.game.vars.ints[55] != -1 && portId == this.game.homePortId();
                     this.game.setDestination(portId, home);
                  }

                  // 15600 s is 04:20 and 17400 s is 04:50. Each check is a crossing test, so it
                  // fires on one frame only.
                  if (timeBefore < 15600 && 15600 <= timeAfter) {
                     this.game.showMessage(0, "\u5373\u5c06\u5230\u8fbe\u6e2f\u53e3");
                  }

                  this.debugStep = 120;
                  if (timeBefore < 17400 && 17400 <= timeAfter) {
                     int month = this.game.vars.ints[1];
                     // Only when ints[1] is 3 or 9. The event gets ints[1] + 1. The camera's
                     // result is ignored, so the frame carries on.
                     if (month == 3 || month == 9) {
                        if (!this.game.hasFlag(228)) {
                           this.game.triggerEvent(228, String.valueOf(month + 1), null);
                        } else {
                           this.game.triggerEvent(186, String.valueOf(month + 1), null);
                        }

                        this.open(new FacilityPanel(38));
                     }
                  }

                  this.debugStep = 121;
               } else if (phaseAfter == 3) {
                  this.debugStep = 122;
                  boolean anyLeaving = false;
                  for(int i = 0; i < this.game.maps[0].typeBuckets[1].size(); ++i) {
                     if (Bits.has(((Unit)this.game.maps[0].typeBuckets[1].elementAt(i)).flags, 128)) {
                        anyLeaving = true;
                        break;
                     }
                  }

                  this.debugStep = 123;
                  boolean waiting = anyLeaving;
                  if (!anyLeaving) {
                     for(int i = 0; i < this.game.maps[1].typeBuckets[1].size(); ++i) {
                        if (((Unit)this.game.maps[1].typeBuckets[1].elementAt(i)).target != null) {
                           waiting = true;
                           break;
                        }
                     }
                  }

                  this.debugStep = 124;
                  // The departure branch runs outside modes 0 and 6, or when ints[55] is -1, or
                  // away from home. From 16:00 with nobody waiting, visitors depart and idle port
                  // units are sent off on behavior 14. Otherwise the ship leaves port once nobody
                  // waits and its list 1 is empty.
                  if (this.mode != 0 && this.mode != 6 || this.game.vars.ints[55] == -1 || this.game.vars.ints[42] != this.game.homePortId()) {
                     if (!waiting && 16 <= endHour) {
                        this.game.departVisitors();
                        for(int i = 0; i < this.game.maps[1].typeBuckets[1].size(); ++i) {
                           Unit unit = (Unit)this.game.maps[1].typeBuckets[1].elementAt(i);
                           if (unit.target == null && !unit.isBusy()) {
                              unit.resetPath();
                              unit.clearTarget();
                              unit.clearQueue();
                              unit.speed = 3;
                              unit.setState(14);
                           }
                        }
                     }
                  } else if (!waiting && this.game.maps[0].typeBuckets[1].size() == 0) {
                     this.game.leavePort(true);
                  }

                  this.debugStep = 125;
                  speed = 0;
               } else if (phaseAfter == 7) {
                  this.debugStep = 126;
                  if (this.game.vars.ints[57] == 5) {
                     this.game.triggerEvent(170, null, null);
                  }

                  int sinkBefore = this.game.vars.ints[56];
                  this.game.vars.ints[57]++;
                  if (this.game.vars.ints[57] > 10) {
                     this.game.vars.ints[56]++;
                  }

                  if (this.game.vars.ints[57] >= 50) {
                     if (this.game.vars.ints[74] == 0) {
                        this.game.maps[0].restoreDefault();
                     } else {
                        for(int i = 0; i < this.game.maps[0].floors.length; ++i) {
                           this.game.maps[0].floors[i].setStyle(this.game.vars.ints[74], true);
                        }
                     }

                     this.game.maps[0].addBorderFloor();
                     this.game.vars.ints[54]++;
                     this.game.vars.ints[45] = 8;
                     this.game.vars.ints[57] = 0;
                     this.game.vars.ints[37] = this.game.maps[0].floors.length - 1;
                     this.game.setDestination(this.game.vars.ints[42], false);
                     for(int i = 0; i < this.game.maps[1].typeBuckets[1].size(); ++i) {
                        Unit unit = (Unit)this.game.maps[1].typeBuckets[1].elementAt(i);
                        int[] action = unit.peekQueue();
                        // Port units whose current action has kind 7 lose that action as phase 8
                        // begins.
                        if (action != null && action[0] == 7) {
                           unit.pending.removeElementAt(0);
                        }
                     }
                  }

                  this.debugStep = 127;
                  // Marks the ship map and renderer stale only on the frame ints[56] first leaves
                  // 0.
                  if (sinkBefore != this.game.vars.ints[56] && sinkBefore == 0) {
                     this.game.maps[0].dirty = true;
                     this.game.ui.refresh();
                  }

                  this.debugStep = 128;
                  speed = 0;
               } else {
                  // Phase 8 lowers ints[56] by one per frame, so the 40 steps of phase 7 unwind in
                  // 40 frames. At 0, event ints[55] fires with the floor count above the lowest
                  // floor, ints[55] returns to -1, and the phase becomes 2.
                  if (phaseAfter == 8) {
                     this.debugStep = 129;
                     this.game.vars.ints[57]++;
                     this.game.vars.ints[56]--;
                     this.debugStep = 130;
                     CityMap ship = this.game.maps[0];
                     if (this.game.vars.ints[56] <= 0) {
                        this.game.vars.ints[56] = 0;
                        this.game.triggerEvent(this.game.vars.ints[55], String.valueOf(ship.floors.length - ship.getFloorCount() - 1), null);
                        this.game.vars.ints[55] = -1;
                        this.game.vars.ints[45] = 2;
                        this.game.vars.ints[46] = 0;
                        ship.dirty = true;
                        this.game.ui.refresh();
                     }

                     this.debugStep = 131;
                  }

                  speed = 0;
               }

               this.debugStep = 132;
               // ints[39] cycles 0 to 21 by speed. ints[40] is -1 while stopped; moving restarts
               // it at 0 and it then advances 5 per speed unit modulo 1000.
               this.game.vars.ints[39] = (this.game.vars.ints[39] + speed) % 22;
               if (speed == 0) {
                  this.game.vars.ints[40] = -1;
               } else {
                  if (this.game.vars.ints[40] == -1) {
                     this.game.vars.ints[40] = 0;
                  }

                  this.game.vars.ints[40] = (speed * 5 + this.game.vars.ints[40]) % 1000;
               }

               this.debugStep = 133;
               try {
                  // Walked from the end of activeUnits.
                  for(int i = this.game.activeUnits.size() - 1; i >= 0; --i) {
                     ((Unit)this.game.activeUnits.elementAt(i)).update();
                  }
               } catch (Exception e) {
                  throw e;
               }

               this.debugStep = 134;
               // Units that stop or fail are collected and removed afterwards
               Vector expired = null;
               // Inactive units and units that throw from step are only collected here. They are
               // removed after the loop so activeUnits is unchanged while it is walked. The list
               // is only allocated when needed.
               for(int i = this.game.activeUnits.size() - 1; i >= 0; --i) {
                  Unit unit = (Unit)this.game.activeUnits.elementAt(i);
                  try {
                     if (!unit.isActive()) {
                        if (expired == null) {
                           expired = new Vector();
                        }

                        expired.addElement(unit);
                     } else {
                        unit.think();
                     }
                  } catch (Exception e) {
                     if (expired == null) {
                        expired = new Vector();
                     }

                     expired.addElement(unit);
                  }
               }

               this.debugStep = 135;
               if (expired != null) {
                  for(int i = 0; i < expired.size(); ++i) {
                     try {
                        this.game.removeUnit((Unit)expired.elementAt(i));
                     } catch (Exception e) {
                     }
                  }
               }

               this.debugStep = 136;
               // Focus drops when the unit leaves the ship map, or carries flag 512 (the 0x200 set
               // on arriving cars).
               if (this.focus != null && this.game.maps[0].mapObjects.indexOf(this.focus) == -1) {
                  this.focus = null;
               }

               if (this.focus != null && this.focus.hasFlag(512)) {
                  this.focus = null;
               }

               // On a floor change the view follows a focused unit whose sprite state is 0 while
               // following; any other focus is dropped.
               if (this.focus != null && this.game.vars.ints[37] != this.focus.layer2) {
                  if (this.focus.state == 0 && this.hasFocus) {
                     this.setFloor(this.focus.layer2);
                  } else {
                     this.focus = null;
                  }
               }

               this.debugStep = 137;
               this.debugStep = 20;
               // Room updates run with refresh suspended. A room that throws is removed and the
               // index stepped back so the next room is not skipped.
               this.game.maps[0].autoRefresh = false;
               boolean roomChanged = false;
               for(int i = 0; i < this.game.maps[0].units.size(); ++i) {
                  try {
                     if (((Unit2)this.game.maps[0].units.elementAt(i)).tick()) {
                        roomChanged = true;
                     }
                  } catch (Exception e) {
                     this.game.maps[0].units.removeElementAt(i);
                     --i;
                  }
               }

               this.game.maps[0].autoRefresh = true;
               if (roomChanged) {
                  this.game.maps[0].dirty = true;
                  this.game.ui.refresh();
               }

               this.debugStep = 21;
               this.debugStep = 22;
               if (step == 0 && this.mode == 0) {
                  // focus survives 6 frames after the cursor leaves its unit, unless the cursor
                  // rests on a tile with flag 16.
                  --this.focusTimer;
                  if (this.updateCursor()) {
                     Unit picked = this.findNearestPiece();
                     if (this.focus != null && this.game.maps[0].mapObjects.indexOf(this.focus) == -1) {
                        this.focus = null;
                     }

                     if (picked == null) {
                        if (this.focus != null) {
                           Tile tile = this.findCellAtCursor();
                           if (tile != null && tile.hasFlag(16)) {
                              this.focus = null;
                           }

                           if (this.focusTimer <= 0) {
                              this.focus = null;
                           }
                        }
                     } else {
                        this.focus = picked;
                        this.focusTimer = 6;
                     }

                     this.hasFocus = false;
                  } else if (!this.hasFocus && this.panCooldown > 0) {
                     Unit picked = this.findNearestPiece();
                     if (picked != null) {
                        this.focus = picked;
                        this.focusTimer = 6;
                     }
                  }

                  if (this.hasFocus) {
                     if (this.focus == null) {
                        this.hasFocus = false;
                     } else {
                        this.scrollTo(this.focus.frameIndex2, this.focus.yOffset - this.focus.evaluateCost() - 10);
                     }
                  }

                  // A press on a focused unit opens camera 20 while following, or the unit view
                  // otherwise. Otherwise a tile with flag 16 or kind 1 opens camera 16.
                  if (this.uiManager.isPressed(1048576)) {
                     if (this.focus != null) {
                        if (this.hasFocus) {
                           FacilityPanel camera = new FacilityPanel(20);
                           camera.board = this.focus;
                           camera.building = this.focus.getTarget();
                           this.open(camera);
                        } else {
                           this.focusUnit(this.focus);
                        }

                        return false;
                     }

                     Tile tile = this.findCellAtCursor();
                     if (tile != null && (tile.hasFlag(16) || tile.getKind() == 1)) {
                        FacilityPanel camera = new FacilityPanel(16);
                        camera.economy = tile;
                        return this.open(camera);
                     }
                  }
               }
            } else if (this.mode == 1) {
               // Placing a single building
               if (this.buildTimer > 0) {
                  --this.buildTimer;
               }

               if (step == 0) {
                  this.updateCursor();
                  Tile tile = this.findCellAtCursor();
                  // The placement timer is cleared when the cursor is off the board or off the
                  // last placed cell.
                  if (tile == null || this.buildTimer > 0 && (tile.x != this.lastCol || tile.y != this.placeStep)) {
                     this.buildTimer = 0;
                  }

                  if (this.uiManager.isPressed(1048576) && tile != null) {
                     Building2 type = this.game.facilities[this.selectedIndex];
                     if (type.typeId != 116 && type.typeId != 117) {
                        // reachable and cellCounts are indexed [row][col]. The count is passed to
                        // placementError to choose the message.
                        if (!this.placeable[tile.y][tile.x]) {
                           return this.open(FacilityPanel.create(this.buildErrorText(this.cellCounts[tile.y][tile.x])));
                        }

                        if (type.price > this.game.vars.longs[0]) {
                           return this.open(FacilityPanel.create("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        this.game.closeWindow(100);
                        // Money is spent before the building is placed.
                        this.game.spendMoney(type.price);
                        this.game.recordStat(1, 2, type.price);
                        this.game.playSound(8);
                        // The footprint covers the clicked cell and cells up and left of it.
                        // Covered tiles with flag 1024 or kind 1 keep their building as an
                        // overlay.
                        for(int dy = 0; dy < type.height; ++dy) {
                           for(int dx = 0; dx < type.width; ++dx) {
                              int col = tile.x - dx;
                              int row = tile.y - dy;
                              Tile covered = tile.map.floors[tile.floor].tiles[row][col];
                              if ((covered.hasFlag(1024) || covered.getKind() == 1) && !covered.hasBuilding(covered.getType())) {
                                 covered.setBuilding(covered.getType(), covered.getVariant(), 0);
                              }
                           }
                        }

                        // Flag 32 types use limited stock, which never goes below 0. With stock
                        // gone the mode ends; otherwise build restarts for the next piece.
                        if (type.hasFlag(32)) {
                           this.game.buildingStock[this.selectedIndex] = Game.max(this.game.buildingStock[this.selectedIndex] - 1, 0);
                        }

                        this.game.maps[0].placeTile(this.selectedIndex, tile.floor, tile.x, tile.y, false);
                        if (this.game.facilities[this.selectedIndex].hasFlag(32) && this.game.buildingStock[this.selectedIndex] <= 0) {
                           this.game.closeWindow(100);
                           this.setMode(0);
                        } else {
                           this.startBuild(this.selectedIndex);
                        }

                        this.lastCol = tile.x;
                        this.placeStep = tile.y;
                        // Set to 40 after placing.
                        this.buildTimer = 40;
                        this.afterEdit();
                     } else {
                        // Stairs reach into the floor above
                        if (type.price > this.game.vars.longs[0]) {
                           return this.open(FacilityPanel.create("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        // The top floor has nothing above it for stairs.
                        if (this.game.vars.ints[37] == this.game.maps[0].floors.length - 1) {
                           return this.open(FacilityPanel.create(this.buildErrorText(this.cellCounts[tile.y][tile.x])));
                        }

                        this.placeX = tile.x;
                        this.placeY = tile.y;
                        // The error code is taken on the lower floor at click time and reported on
                        // confirm.
                        this.buildChoice = this.cellCounts[tile.y][tile.x];
                        this.stairType = type.typeId;
                        // A stair cell that is already upgraded switches the type to 117.
                        if (tile.map.floors[tile.floor].tiles[this.placeY][this.placeX] != null && tile.map.floors[tile.floor].tiles[this.placeY][this.placeX].isVacant()) {
                           this.stairType = 117;
                        }

                        // Moves up one floor with the view shifted 30 pixels, to match floor
                        // selection.
                        this.scrollTo(this.game.vars.ints[4], this.game.vars.ints[5] - 30);
                        this.setFloor(this.game.vars.ints[37] + 1);
                        this.game.closeWindow(100);
                        this.game.showMessage(0, "<co=c80000>\u7ea2\u6846</co>\u7684\u8303\u56f4\u4f1a\u88ab\u62c6\u9664", 100, 10, 88, 0);
                        this.setMode(8);
                     }
                  } else if (this.game.buttonPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  } else {
                     this.game.buttonPressed(17);
                  }
               }
            } else if (this.mode == 8) {
               // Confirming stairs on the floor above
               if (step == 0) {
                  this.moveView(false);
                  if (this.uiManager.isPressed(1048576)) {
                     Building2 type = this.game.facilities[this.selectedIndex];
                     if (this.buildChoice != 0) {
                        return this.open(FacilityPanel.create(this.buildErrorText(this.buildChoice)));
                     }

                     // Below the stair footprint, flag-8 tiles of kind 1 keep their building as an
                     // overlay. Others are demolished, and a flag-32 tile returns one to stock.
                     if (this.selectedIndex == 116) {
                        for(int dy = 0; dy < type.height; ++dy) {
                           for(int dx = 0; dx < type.width; ++dx) {
                              int col = this.placeX - dx;
                              int row = this.placeY - dy;
                              Tile below = this.game.maps[0].floors[this.game.vars.ints[37] - 1].tiles[row][col];
                              if (below.hasFlag(8)) {
                                 if (below.getKind() == 1) {
                                    if (!below.hasBuilding(below.getType())) {
                                       below.setBuilding(below.getType(), below.getVariant(), 0);
                                    }
                                 } else {
                                    if (below.hasFlag(32)) {
                                       this.game.buildingStock[below.getType()]++;
                                    }

                                    this.game.maps[0].clearTile(below, true);
                                 }
                              }
                           }
                        }
                     }

                     this.game.playSound(9);
                     this.game.spendMoney(type.price);
                     this.game.recordStat(1, 2, type.price);
                     if (this.game.facilities[this.stairType].hasFlag(32)) {
                        this.game.buildingStock[this.selectedIndex] = Game.max(this.game.buildingStock[this.selectedIndex] - 1, 0);
                     }

                     // The view is one floor up, so the stairs are placed on the floor below.
                     this.game.maps[0].placeTile(this.stairType, this.game.vars.ints[37] - 1, this.placeX, this.placeY, true);
                     this.game.closeWindow(100);
                     this.setMode(0);
                     this.buildTimer = 40;
                     this.afterEdit();
                  } else if (this.game.buttonPressed(3)) {
                     this.game.closeWindow(100);
                     // Cancel goes back down a floor and returns to single placement.
                     this.scrollTo(this.game.vars.ints[4], this.game.vars.ints[5] + 30);
                     this.setFloor(this.game.vars.ints[37] - 1);
                     this.setMode(1);
                  }
               }
            } else if (this.mode == 3) {
               // Removing buildings
               if (step == 0) {
                  this.updateCursor();
                  if (this.uiManager.isPressed(1048576)) {
                     boolean noMoney = false;
                     // areaCol is not -1 once an area anchor is set. Only tiles of the anchor's
                     // type inside the rectangle are removed. A cost of zero or less never blocks.
                     if (this.areaCol != -1) {
                        int cost = this.sumTilesOfType(this.dragEndY);
                        if (cost > 0 && cost > this.game.vars.longs[0]) {
                           noMoney = true;
                        } else {
                           this.game.playSound(9);
                           this.game.spendMoney(cost);
                           this.game.recordStat(1, 2, cost);
                           this.game.maps[0].autoRefresh = false;
                           int[] rect = this.getVisibleRange();
                           if (rect != null) {
                              for(int dy = 0; dy < rect[3]; ++dy) {
                                 for(int dx = 0; dx < rect[2]; ++dx) {
                                    int col = rect[0] + dx;
                                    int row = rect[1] + dy;
                                    Tile tile = this.game.maps[0].floors[this.areaLayer].tiles[row][col];
                                    if (tile != null) {
                                       Building2 type = tile.getBuilding();
                                       if (type != null && type.typeId == this.dragEndY) {
                                          this.game.maps[0].clearTile(tile, true);
                                       }
                                    }
                                 }
                              }
                           }

                           this.game.maps[0].autoRefresh = true;
                           this.game.maps[0].recalculate();
                           this.resetBest();
                           this.startDemolish();
                           this.afterEdit();
                        }
                     } else {
                        Tile tile = this.findCellAtCursor();
                        // Only the topmost visible layer of a reachable cell can be picked. Flag
                        // 128 tiles anchor an area instead of being removed at once.
                        if (tile != null && tile.floor == this.tileLevelMap[tile.y][tile.x] && this.placeable[tile.y][tile.x]) {
                           if (tile.hasFlag(128)) {
                              this.dragEndY = tile.getType();
                              this.areaLayer = tile.floor;
                              this.areaCol = tile.x;
                              this.attackTargetLevel = tile.y;
                           } else {
                              int cost = tile.getRemovalCost();
                              if (cost > 0 && cost > this.game.vars.longs[0]) {
                                 noMoney = true;
                              } else {
                                 this.game.playSound(9);
                                 this.game.spendMoney(cost);
                                 this.game.recordStat(1, 2, cost);
                                 if (tile.hasFlag(32)) {
                                    int id = tile.getType();
                                    // Type 117 counts toward type 116's stock.
                                    if (id == 117) {
                                       id = 116;
                                    }

                                    this.game.buildingStock[id]++;
                                 }

                                 this.game.maps[0].clearTile(tile, true);
                                 this.startDemolish();
                                 this.afterEdit();
                              }
                           }
                        }
                     }

                     if (noMoney) {
                        return this.open(FacilityPanel.create("\u8d44\u91d1\u4e0d\u8db3"));
                     }
                  } else if (this.game.buttonPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  }
               }
            } else if (this.mode == 2) {
               // Building over a rectangle
               if (step == 0) {
                  this.updateCursor();
                  Tile tile = this.findCellAtCursor();
                  if (this.uiManager.isPressed(1048576)) {
                     // The first press anchors the rectangle and the second builds it. Key 18
                     // clears the anchor.
                     if (this.areaCol == -1) {
                        if (tile != null) {
                           this.areaLayer = tile.floor;
                           this.areaCol = tile.x;
                           this.attackTargetLevel = tile.y;
                           this.setSoftKeys(Game.softKeyLabels[0], Game.softKeyLabels[18]);
                        }
                     } else {
                        int cost = this.countItemOverlap(this.selectedIndex);
                        Building2 type = this.game.facilities[this.selectedIndex];
                        if (cost > this.game.vars.longs[0]) {
                           return this.open(FacilityPanel.create("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        this.game.playSound(8);
                        this.game.spendMoney(cost);
                        this.game.recordStat(1, 2, cost);
                        this.game.maps[0].autoRefresh = false;
                        int[] rect = this.getVisibleRange();
                        if (rect != null) {
                           for(int dy = 0; dy < rect[3]; ++dy) {
                              for(int dx = 0; dx < rect[2]; ++dx) {
                                 int col = rect[0] + dx;
                                 int row = rect[1] + dy;
                                 // Each cell is checked on its own; cells that fail are skipped,
                                 // and the full cost is still charged.
                                 if (this.isReachable(this.game.facilities[this.selectedIndex].typeId, this.areaLayer, col, row)) {
                                    Tile target = this.game.maps[0].floors[this.areaLayer].tiles[row][col];
                                    Building2 oldType = target.getBuilding();
                                    if (target.hasOverlay()) {
                                       boolean replaced = false;
                                       int variant = Game.max(this.game.facilities[this.selectedIndex].defaultVariant, 0);
                                       // Type 27 on a floor edge uses variant 1.
                                       if (this.selectedIndex == 27 && target.map.floors[target.floor].isIndoor(target.x, target.y)) {
                                          variant = 1;
                                       }

                                       for(int i = 0; i < target.overlayCount(); ++i) {
                                          short[] overlay = target.getOverlay(i);
                                          // The first overlay of the base type, or of the same
                                          // non-negative group, is replaced in place. Otherwise
                                          // the new building is added if absent.
                                          if (overlay[0] == target.overlayId || this.game.facilities[overlay[0]].groupId != -1 && this.game.facilities[overlay[0]].groupId == this.game.facilities[target.overlayId].groupId) {
                                             overlay[0] = (short)this.selectedIndex;
                                             overlay[1] = (short)variant;
                                             replaced = true;
                                             break;
                                          }
                                       }

                                       if (replaced) {
                                          target.refreshOverlays();
                                       } else if (!target.hasBuilding(this.selectedIndex)) {
                                          target.setBuilding(this.selectedIndex, variant, 0);
                                       }

                                       // Flag-64 base types are re-linked. With no connection the
                                       // variant is 0; otherwise the base becomes the group and
                                       // the variant the link index.
                                       if (target.overlayId != -1 && this.game.facilities[target.overlayId].hasFlag(64)) {
                                          int link = target.map.connectionVariant(target.floor, target.x, target.y, target.overlayId);
                                          if (link == -1) {
                                             target.overlayVariant = 0;
                                          } else {
                                             target.overlayId = (short)this.game.facilities[target.overlayId].groupId;
                                             target.overlayVariant = (short)link;
                                          }
                                       }

                                       target.updateNeighbors();
                                       target.invalidate();
                                       continue;
                                    }

                                    if ((target.hasFlag(1024) || type.hasVariant(Game.max(type.defaultVariant, 0)) && oldType.category == 1) && !target.hasBuilding(target.getType())) {
                                       target.setBuilding(target.getType(), target.getVariant(), 0);
                                    }

                                    Tile placed = this.game.maps[0].placeTile(this.selectedIndex, target.floor, col, row, false);
                                    Building2 placedType = this.game.facilities[this.selectedIndex];
                                    // One-time hint when an outdoor category-1 building rates
                                    // differently outside. Event 242 is for worse, 241 for better.
                                    // Charm is checked before vitality, and either flag blocks
                                    // both hints.
                                    if (placedType.category == 1 && !this.game.hasFlag(241) && !this.game.hasFlag(242) && placed.isOpen()) {
                                       int charmOn = placedType.getCharm(true);
                                       int vitalityOn = placedType.getVitality(true);
                                       int charmOff = placedType.getCharm(false);
                                       int vitalityOff = placedType.getVitality(false);
                                       if (charmOn < charmOff) {
                                          this.game.triggerEvent(242, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u9b45\u529b"), null);
                                       } else if (vitalityOn < vitalityOff) {
                                          this.game.triggerEvent(242, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u6d3b\u529b"), null);
                                       } else if (charmOff < charmOn) {
                                          this.game.triggerEvent(241, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u9b45\u529b"), null);
                                       } else if (vitalityOff < vitalityOn) {
                                          this.game.triggerEvent(241, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u6d3b\u529b"), null);
                                       }
                                    }
                                 }
                              }
                           }
                        }

                        this.game.maps[0].autoRefresh = true;
                        this.game.maps[0].recalculate();
                        this.resetBest();
                        this.startBuild(this.selectedIndex);
                        this.afterEdit();
                     }
                  } else if (this.game.buttonPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  } else if (this.game.buttonPressed(18)) {
                     this.game.closeWindow(100);
                     this.areaCol = -1;
                     this.attackTargetLevel = -1;
                     this.setSoftKeys(Game.softKeyLabels[0], Game.softKeyLabels[3]);
                  }
               }
            } else if (this.mode == 4) {
               // Moving a room, keeping its stats
               if (step == 0) {
                  this.updateCursor();
                  if (this.uiManager.isPressed(1048576)) {
                     // moveLayer is -1 until a source room is picked. Clicking the source again
                     // cancels.
                     if (this.moveFromFloor != -1) {
                        Tile tile = this.findCellAtCursor();
                        if (tile != null && this.placeable[tile.y][tile.x]) {
                           if (tile.floor == this.moveFromFloor && tile.x == this.moveFromX && tile.y == this.moveFromY) {
                              this.resetPathState((Tile)null);
                           } else {
                              Building2 type = this.game.facilities[this.selectedIndex];
                              Tile source = this.game.maps[0].floors[this.moveFromFloor].tiles[this.moveFromY][this.moveFromX];
                              Unit2 room = source.getUnit();
                              String name = room.name;
                              // Stats are copied before demolition. The history array is swapped
                              // for an empty one, and the saved one goes to the new room.
                              Vector[] history = room.layers;
                              int level = room.bonus2;
                              int experience = room.layer;
                              boolean renamed = room.reversed;
                              int income = room.xOffset;
                              int visits = room.yOffset;
                              int rating = room.extraX;
                              int upkeep = room.extraY;
                              int cleanliness = room.bonusPower;
                              int bonus = room.supplyBonus;
                              int age = room.upkeepBonus;
                              room.layers = new Vector[0];
                              this.game.maps[0].clearTile(source, true);
                              this.game.playSound(8);
                              // The fee of 20000 is checked when the source is picked but charged
                              // only when it is dropped.
                              this.game.spendMoney(20000);
                              this.game.recordStat(1, 2, 20000);
                              for(int dy = 0; dy < type.height; ++dy) {
                                 for(int dx = 0; dx < type.width; ++dx) {
                                    int col = tile.x - dx;
                                    int row = tile.y - dy;
                                    Tile covered = tile.map.floors[tile.floor].tiles[row][col];
                                    if ((covered.hasFlag(1024) || covered.getKind() == 1) && !covered.hasBuilding(covered.getType())) {
                                       covered.setBuilding(covered.getType(), covered.getVariant(), 0);
                                    }
                                 }
                              }

                              Unit2 moved = this.game.maps[0].placeTile(type.typeId, tile.floor, tile.x, tile.y, false).getUnit();
                              moved.name = name;
                              moved.layers = history;
                              moved.bonus2 = level;
                              moved.layer = experience;
                              moved.reversed = renamed;
                              moved.xOffset = income;
                              moved.yOffset = visits;
                              moved.extraX = rating;
                              moved.extraY = upkeep;
                              moved.bonusPower = cleanliness;
                              moved.supplyBonus = bonus;
                              moved.upkeepBonus = age;
                              moved.type.nameCounter--;
                              this.resetPathState((Tile)null);
                              this.buildTimer = 40;
                              this.afterEdit();
                           }
                        }
                     } else {
                        Tile tile = this.findCellAtCursor();
                        if (tile != null && tile.floor == this.tileLevelMap[tile.y][tile.x] && this.placeable[tile.y][tile.x]) {
                           // A move needs 20000 in longs[0] to start.
                           if (20000L > this.game.vars.longs[0]) {
                              return this.open(FacilityPanel.create("\u8d44\u91d1\u4e0d\u8db3"));
                           }

                           this.resetPathState(tile);
                        }
                     }
                  } else if (this.game.buttonPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  }
               }
            } else if (this.mode == 7 && step == 0) {
               // Choosing a cabin for a guest
               boolean moved = this.updateCursor();
               Tile tile = this.findCellAtCursor();
               TextBox box = (TextBox)this.game.getWidgets(100)[0];
               --this.infoCooldown;
               // Moving the cursor zeroes the cooldown so room info shows at once.
               if (moved) {
                  this.infoCooldown = 0;
               }

               if (tile != null && tile.getKind() == 0 && this.infoCooldown <= 0) {
                  Unit2 room = tile.getUnit();
                  int quality = room.getMaxY();
                  this.currentMessage = this.formatLabel("<0> <1>  <co=3c64c8>\u54c1\u8d28</co> <2>", room.type.name + "\t" + room.name + "\t" + quality);
               } else {
                  this.currentMessage = messages[this.messageIndex];
               }

               // The box is only refreshed when its text changes.
               if (!this.currentMessage.equals(box.getText())) {
                  box.setText(this.currentMessage);
                  box.layout();
               }

               if (this.uiManager.isPressed(1048576) && tile != null) {
                  if (tile.getBuilding().category == 0) {
                     Unit2 room = tile.getUnit();
                     // With a guest unit, the room is taken over: its reservation and occupied
                     // state are cleared, and occupants on behavior 4 or 5 are sent out. A plan's
                     // guest instead needs a room with no reservation.
                     if (this.guestUnit != null) {
                        if (room.isBusy()) {
                           return this.open(FacilityPanel.create("\u8be5\u8239\u5ba4\u8fd8\u5728\u5efa\u8bbe\u4e2d"));
                        }

                        room.linkId = -1;
                        room.flagQ = false;
                        for(int i = 0; i < room.children.size(); ++i) {
                           Unit occupant = (Unit)room.children.elementAt(i);
                           occupant.target = null;
                           if (occupant.state == 4 || occupant.state == 5) {
                              occupant.requestIdle();
                           }
                        }

                        this.guestUnit.target = room;
                        this.game.vars.ints[8] = this.guestUnit.bonus2;
                        this.game.triggerEvent(193, null, null);
                        room.map.updateUnitIndex(room);
                     } else {
                        if (room.linkId != -1) {
                           return this.open(FacilityPanel.create("\u5df2\u7ecf\u9884\u7ea6\u4e86\u62db\u5f85\u8d35\u5bbe"));
                        }

                        room.linkId = this.currentEvent.id;
                        this.game.reserveGuest(this.currentEvent);
                        room.map.updateUnitIndex(room);
                     }

                     this.game.closeWindow(100);
                     this.setMode(0);
                     this.session.finish(this);
                     // roomResult is 1 when a room was assigned, 0 on cancel.
                     this.roomResult = 1;
                     return true;
                  }
               } else {
                  if (this.game.buttonPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                     this.session.finish(this);
                     this.roomResult = 0;
                     return true;
                  }

                  // Auto pick for guestUnit: the best room not under construction that is empty or
                  // whose first occupant has no guest id. Failing that, the first room not under
                  // construction. Finding none leaves the picker open.
                  if (this.game.buttonPressed(21)) {
                     Unit2[] rooms = this.game.maps[0].unitsInCategory(0);
                     if (rooms.length > 0) {
                        // Best quality first
                        for(int i = 0; i < rooms.length - 1; ++i) {
                           for(int j = rooms.length - 1; j > i; --j) {
                              if (rooms[j - 1].getMaxY() <= rooms[j].getMaxY()) {
                                 Unit2 swap = rooms[j];
                                 rooms[j] = rooms[j - 1];
                                 rooms[j - 1] = swap;
                              }
                           }
                        }

                        Unit2 chosen = null;
                        for(int i = 0; i < rooms.length; ++i) {
                           if (!rooms[i].isBusy()) {
                              if (rooms[i].children.size() == 0) {
                                 chosen = rooms[i];
                              } else if (((Unit)rooms[i].children.firstElement()).guestId == -1) {
                                 chosen = rooms[i];
                              }

                              if (chosen != null) {
                                 break;
                              }
                           }
                        }

                        if (chosen == null) {
                           for(int i = 0; i < rooms.length; ++i) {
                              if (!rooms[i].isBusy()) {
                                 chosen = rooms[i];
                                 break;
                              }
                           }
                        }

                        if (chosen != null) {
                           chosen.linkId = -1;
                           chosen.flagQ = false;
                           for(int i = 0; i < chosen.children.size(); ++i) {
                              Unit occupant = (Unit)chosen.children.elementAt(i);
                              occupant.target = null;
                              if (occupant.state == 4 || occupant.state == 5) {
                                 occupant.requestIdle();
                              }
                           }

                           this.guestUnit.target = chosen;
                           this.game.vars.ints[8] = this.guestUnit.bonus2;
                           this.game.triggerEvent(193, null, null);
                           this.game.closeWindow(100);
                           this.setMode(0);
                           this.session.finish(this);
                           this.roomResult = 1;
                           chosen.map.updateUnitIndex(chosen);
                           return true;
                        }
                     }
                  }
               }
            }

            if (step == 0) {
               // Global keys, checked on the input frame in every mode: 8 returns to returnCamera,
               // 7 opens camera 8, 11 toggles ints[12] between 0 and 1 with a hint.
               if (this.game.buttonPressed(8)) {
                  return this.open(this.menuPanel);
               }

               if (this.game.buttonPressed(7)) {
                  return this.open(new FacilityPanel(8));
               }

               if (this.game.buttonPressed(11)) {
                  this.game.vars.ints[12] = (this.game.vars.ints[12] + 1) % 2;
                  if (this.game.vars.ints[12] == 1) {
                     if (this.mode != 1 && this.mode != 2) {
                        this.game.showMessage(0, "\u53ef\u4ee5\u64a4\u53bb\u7684\u573a\u5730\u7528\u9ec4\u6846\u8868\u793a", 100, 10, 44, 0);
                     } else {
                        this.game.showMessage(0, "\u53ef\u4ee5\u5efa\u9020\u7684\u573a\u5730\u7528\u9ec4\u6846\u8868\u793a", 100, 10, 44, 0);
                     }
                  } else {
                     this.game.closeWindow(100);
                  }
               }
            }

            this.debugStep = 23;
            this.game.updateEffects();
            this.debugStep = 24;
            try {
               // Pending rooms flagged for rebuild are rebuilt from the end. The list is then
               // cleared even if a rebuild threw.
               for(int i = this.game.maps[0].layerTiles.size() - 1; i >= 0; --i) {
                  Unit2 room = (Unit2)this.game.maps[0].layerTiles.elementAt(i);
                  if (room.queued) {
                     room.refreshBuffs(true);
                  }
               }
            } catch (Exception e) {
            }

            if (this.game.maps[0].layerTiles.size() > 0) {
               this.game.maps[0].layerTiles.removeAllElements();
            }

            result = true;
         }
      }

      return result;
   }

    /**
     * A guest of type character comes by car to the port's gangway (146) and is its passenger:
     * returned riding in the car (formation), which lets it out at the quay and drives off.
     */
    public Unit driveGuest(BuildingType character) {
        CityMap port = this.game.maps[1];
        // Needs a room of each of types 144, 145 and 146 in the port map.
        Unit2 pier = (Unit2)port.unitsByType[144].firstElement();
        Unit2 dock = (Unit2)port.unitsByType[145].firstElement();
        Unit2 gangway = (Unit2)port.unitsByType[146].firstElement();
        // The car is scripted step by step: drive in, pause, pose, climb, turn,
        // pause, turn back, drive off. startScript runs the queued steps. The
        // steps run in the order they are queued here.
        int[] start = this.game.toScreen(gangway.position.x - 5, pier.position.y);
        Unit car = this.game.createUnit(port, 2, 9);
        car.flags |= 0x200;
        car.layer2 = 7;
        car.setPosition((float)start[0], (float)start[1], 2);
        car.setState(0);
        int[] stop = this.game.toScreen(gangway.position.x - 3, gangway.position.y + 8);
        car.queueMove(stop[0], stop[1], 0);
        car.queueToggle(5, false);
        car.queueAction(15);
        car.queueToggle(15, false);
        car.sendPause(pier.position.floor + 3);
        car.queueToggle(20, false);
        car.queueSignal(90, 9);
        car.queueToggle(20, false);
        car.sendSignal(0);
        car.queueToggle(40, false);
        car.queueSignal(0, 9);
        car.queueToggle(20, false);
        int[] end = this.game.toScreen(gangway.position.x - 5, dock.position.y + 10);
        car.queueMove(end[0], end[1], 0);
        car.sendStop();
        // The passenger rides inside the car as its carrier, on behavior 10, on
        // the car's floor.
        Unit passenger = this.game.createUnit(port, 1, character.id);
        passenger.count = 0;
        passenger.formation = car;
        passenger.layer2 = car.layer2;
        passenger.flags |= 0x100;
        passenger.setState(10);
        car.children = new Vector();
        car.children.addElement(passenger);
        return passenger;
    }

    private void advanceTime(int seconds) {
        // These are snapshotted before the clock moves. Every later change test compares against
        // them, so this must stay ahead of the += and the carry loop.
        int beforeSec = game.vars.ints[3];
        int beforeYear = game.vars.ints[0];
        int beforeMonth = game.vars.ints[1];
        int beforeDay = game.vars.ints[2];
        game.vars.ints[3] += seconds;
        // carry overflowing seconds into days, months and years
        for (; game.vars.ints[3] >= 86400; game.vars.ints[3] -= 86400) {
            game.vars.ints[2]++;
            // A month holds four days (values[2] runs 0..3) and a year holds twelve months
            // (values[1] runs 0..11). For example, 80000 s plus 10000 s gives 90000, which carries
            // one day and leaves 3600 s.
            if (game.vars.ints[2] < 4) {
                continue;
            }
            game.vars.ints[2] = 0;
            game.vars.ints[1]++;
            if (game.vars.ints[1] < 12) {
                continue;
            }
            game.vars.ints[1] = 0;
            game.vars.ints[0]++;
        }

        int oldTotal = Game.toTicks(beforeDay, beforeSec);
        int newTotal = game.currentTicks();
        int oldHour = oldTotal / (60 * 60);
        int newHour = newTotal / (60 * 60);

        if (newHour < oldHour) {
            // Set only when the hour computed from the ticks goes down during this call (a new
            // month): it asks for the autosave, which update writes after the frame's steps.
            saveRequested = true;
        }

        if (newHour < oldHour) {
            for (int i = 0; i < game.maps[0].typeBuckets[1].size(); i++) {
                Unit u = (Unit) game.maps[0].typeBuckets[1].elementAt(i);
                u.cooldown++;
            }
        }

        if (Game.dayOf(Game.toTicks(beforeDay, beforeSec)) != Game.dayOf(Game.toTicks(
                game.vars.ints[2], game.vars.ints[3]))) {

            if (game.shouldRecheck()) {
                resetBest();
            }
            // Runs on a day change, as dayOf reports it from the ticks. Cooldowns reset on every
            // loaded map, and null slots are skipped.
            animFrame3 = 0;
            for (int k = 0; k < game.maps.length; k++) {
                if (game.maps[k] == null) {
                    continue;
                }
                Vector v = game.maps[k].typeBuckets[1];
                for (int i = 0; i < v.size(); i++) {
                    Unit u = (Unit) v.elementAt(i);
                    u.resetCooldown();
                }
            }

            game.refreshDay();
        }
        // This is a value comparison, so it runs once per call however many months were carried.
        if (beforeMonth != game.vars.ints[1]) {
            Unit2[] units = game.maps[0].unitsWithType(1 << 18);
            for (int i = 0; i < units.length; i++) {
                units[i].updateType();
                units[i].map.updateUnitIndex(units[i]);
            }
        }
        if (beforeMonth != game.vars.ints[1]) {
            for (int i = 0; i < game.eventTimes[0].length; i++) {
                for (int j = 0; j < game.eventTimes[0][i].length; j++) {
                    game.eventTimes[0][i][j] = 0;
                }
            }
            // The stat is booked against the month being left, not the new one.
            game.adjustStats(-1, 3, beforeMonth);
            game.vars.ints[66]++;
            if (Bits.has(game.vars.ints[6], 1 << 3)) {
                game.vars.ints[73]++;
            }
            // Counts down to 0 and never below.
            if (game.vars.ints[77] > 0) {
                game.vars.ints[77]--;
            }
            if (game.facilities[138].nameCounter == 1) {
                game.vars.ints[82]++;
            }
        }
        if (beforeYear != game.vars.ints[0]) {
            for (int i = 0; i < game.eventTimes[1].length; i++) {
                for (int j = 0; j < game.eventTimes[1][i].length; j++) {
                    game.eventTimes[1][i][j] = 0;
                }
            }
        }
        if (beforeMonth != game.vars.ints[1]) {
            for (int i = 0; i < game.maps[0].units.size(); i++) {
                Unit2 unit = (Unit2) game.maps[0].units.elementAt(i);
                // Slots are cleared for the month just entered.
                unit.clearSlot(game.vars.ints[1]);
            }
        }
        if (oldHour != newHour) {
            // This walks from the end so the loop stays valid if removeUnit shrinks this bucket. A
            // failed removal is swallowed and the unit stays.
            for (int i = game.maps[0].typeBuckets[2].size() - 1; i >= 0; i--) {
                Unit u = (Unit) game.maps[0].typeBuckets[2].elementAt(i);
                if (u.faction == -1) {
                    continue;
                }
                // faction indexes game.buildings. -1 means there is none and the unit is left
                // alone.
                int defId = game.buildings[u.faction].rewardId;
                boolean aliveReward = false;
                for (int k = 0; k < game.maps.length; k++) {
                    if (game.maps[k] == null) {
                        continue;
                    }
                    for (int idx = 0; idx < game.maps[k].typeBuckets[1].size(); idx++) {
                        Unit u2 = (Unit) game.maps[k].typeBuckets[1].elementAt(idx);
                        if (u2.kind == defId) {
                            aliveReward = true;
                        }
                    }
                }
                if (!aliveReward) {
                    try {
                        game.removeUnit(u);
                    } catch (Exception e) {
                    }
                }
            }
            for (int i = 0; i < game.maps[0].unitsByType[143]
                    .size(); i++) {
                Unit2 unit = (Unit2) game.maps[0].unitsByType[143].elementAt(i);
                // A unit with children is skipped, and the spawn below adds one. So each unit has
                // at most one spawned child until its children list empties.
                if (unit.isBusy() || unit.children.size() > 0) {
                    continue;
                }
                boolean aliveUnit = false;
                for (int k = 0; k < game.maps.length; k++) {
                    if (game.maps[k] == null) {
                        continue;
                    }
                    Vector v = game.maps[k].typeBuckets[0];
                    for (int idx = 0; idx < v.size(); idx++) {
                        Unit u2 = (Unit) v.elementAt(idx);
                        if (u2.frameIndex == 1) {
                            aliveUnit = true;
                        }
                    }
                }
                if (!aliveUnit) {
                    CityMap map = game.maps[0];
                    Tile tile = unit.position;
                    Building2 type = unit.type;
                    Unit u = game.createUnit(map, 0, 2);
                    u.layer2 = tile.floor;
                    u.owner = unit;
                    u.setPose(type.table[1][0][0]);
                    u.baseOffset = type.offset;
                    u.frameIndex = 1;
                    u.attackState = unit;
                    u.setState(2);
                    unit.children.addElement(u);
                }
            }
            for (int i = 0; i < game.buildings.length; i++) {
                Building b = game.buildings[i];
                if (b.kind != 1) {
                    continue;
                }
                if (b.status != 4) {
                    continue;
                }
                boolean aliveBuilding = false;
                // The labelled break stops both loops at the first match. The building drops from
                // status 4 to 1 only when no bucket-1 unit on any map has faction i.
                outer:
                for (int k = 0; k < game.maps.length; k++) {
                    if (game.maps[k] == null) {
                        continue;
                    }
                    Vector v = game.maps[k].typeBuckets[1];
                    for (int idx = 0; idx < v.size(); idx++) {
                        Unit u = (Unit) v.elementAt(idx);
                        if (u.faction == i) {
                            aliveBuilding = true;
                            break outer;
                        }
                    }
                }
                if (!aliveBuilding) {
                    b.setStatus(1);
                }
            }
        }

        if (game.maps[1] != null) {
            if (game.vars.ints[45] == 3) {
                for (int i = 0; i < game.maps[1].typeBuckets[2].size(); i++) {
                    Unit u = (Unit) game.maps[1].typeBuckets[2].elementAt(i);
                    if (u.state != 11) {
                        continue;
                    }
                    // Only the first state-11 unit is examined. It moves to state 18 only when its
                    // pending list is empty.
                    if (u.pending.size() == 0) {
                        u.setState(18);
                    }
                    break;
                }
            }
            // This is not edge-triggered: it runs on every call from hour 14 on. Each queued unit
            // is delayed 60 per bucket position, so index 2 waits 120.
            if (newHour >= 14) {
                for (int i = 0; i < game.maps[1].typeBuckets[2].size(); i++) {
                    Unit u = (Unit) game.maps[1].typeBuckets[2].elementAt(i);
                    if (u.state != 18) {
                        continue;
                    }
                    u.queueAction2(i * 60);
                    game.enqueueUnit(u);
                }
            }
        }
        // Each clock trigger below fires only in the call whose span crosses its mark, with
        // oldTotal below and newTotal at or above it. This mark is 29400 ticks, which is 8 h 10
        // min. It reads the port's card, so, as its 14:10 twin, it runs only in a port.
        if (game.canTrigger() && oldTotal < 8 * 60 * 60 + 10 * 60) {
            if (8 * 60 * 60 + 10 * 60 <= newTotal) {
                int p = Game.phaseOf(game.vars.ints[1]);
                Card c = game.cards[game.vars.ints[42]];
                if (p == 3 && (c.status == 0 || c.status == 3)) {
                    if (Game.randomBelow(3) == 0) {
                        CityMap map = game.maps[0];

                        // 3 to 6 units start 1 to 4 columns around getLeft() - 1 and 1 to 3 rows
                        // above getFloorCount(). Each walks rows 0 to getTop() + 7.
                        int count = Game.randomBelow(4) + 3;
                        int delay = 0;
                        for (int i = 0; i < count; i++) {
                            Unit bg = game.createUnit(map, 3, 13);
                            int r = map.getLeft() - 1;
                            int j = map.getFloorCount() + 1;
                            r += Game.randomBelow(5);
                            j += Game.randomBelow(3);
                            int[] pos = game.toScreen(r, -4);
                            bg.setPosition(pos[0] + 44 / 2, pos[1] + 22 / 2, 3);
                            bg.layer2 = j;
                            bg.flags = 512;
                            bg.facing = 2;
                            bg.setState(0);
                            bg.queueAction2(delay);
                            for (int k = 0; k < map.getTop() + 8; k++) {
                                pos = game.toScreen(r, k);
                                bg.queueMove(pos[0] + 44 / 2, pos[1] + 22 / 2, 0);
                            }
                            bg.sendStop();
                            // Delays alternate: after an even index add 5..9, after an odd one add
                            // 10..19.
                            if (i % 2 == 0) {
                                delay += Game.randomBelow(5) + 5;
                            } else {
                                delay += Game.randomBelow(10) + 10;
                            }
                        }
                    }
                }
            }
        }
        if (oldTotal < 9 * 60 * 60 + 10 * 60) {
            if (9 * 60 * 60 + 10 * 60 <= newTotal) {
                // This is a 1-based month for the checks below, so 10 is values[1] == 9.
                int month = beforeMonth + 1;
                if (game.hasFlag(199) && (month == 10 || month == 4)) {
                    for (int i = 0; i < 4; i++) {
                        game.resetEntry(i);
                    }
                    game.triggerEvent(200, null, null);
                    open(new FacilityPanel(53));
                }
                if (!game.hasFlag(199)) {
                    if (month == 10) {
                        game.triggerEvent(199, null, null);
                        BuildingType type = game.buildingTypes[Game.activeIndex + 1];
                        // up to three random tries per tier until both candidate lists are non-empty
                        outer:
                        for (int i = 0; i <= 2; i++) {
                            for (int j = 0; j < 3; j++) {
                                type.category = Game.randomBelow(2);
                                type.tier = i;

                                // v1 holds tier- and category-matching types with flag 1024,
                                // keeping only the first type seen for each code.
                                Vector v1 = new Vector();
                                for (int k = 0; k < game.buildingTypes.length; k++) {
                                    BuildingType b = game.buildingTypes[k];
                                    if (b.tier != type.tier) {
                                        continue;
                                    }
                                    if (b.category != type.category) {
                                        continue;
                                    }
                                    if (!b.hasFlag(1024)) {
                                        continue;
                                    }
                                    boolean ok = true;
                                    for (int idx = 0; idx < v1.size() && ok; idx++) {
                                        int q = (Integer) v1.elementAt(idx);
                                        ok = b.code != game.buildingTypes[q].code;
                                    }
                                    if (ok) {
                                        v1.addElement(new Integer(k));
                                    }
                                }

                                // v2 ignores tier. It needs flag 2048 and a card at stage 2, and
                                // it keeps the first type seen for each attrs[0].
                                Vector v2 = new Vector();
                                for (int k = 0; k < game.buildingTypes.length; k++) {
                                    BuildingType b = game.buildingTypes[k];
                                    if (b.category != type.category) {
                                        continue;
                                    }
                                    if (!b.hasFlag(2048)) {
                                        continue;
                                    }
                                    if (b.cardIndex == -1) {
                                        continue;
                                    }
                                    if (game.cards[b.cardIndex].stage != 2) {
                                        continue;
                                    }
                                    boolean ok = true;
                                    for (int idx = 0; idx < v2.size() && ok; idx++) {
                                        int q = (Integer) v2.elementAt(idx);
                                        ok = b.attrs[0] != game.buildingTypes[q].attrs[0];
                                    }
                                    if (ok) {
                                        v2.addElement(new Integer(k));
                                    }
                                }
                                if (v1.size() == 0 || v2.size() == 0) {
                                    continue;
                                }
                                int idx = (Integer) v1
                                        .elementAt(Game.randomBelow(v1.size()));
                                type.code = game.buildingTypes[idx].code;
                                type.level = game.buildingTypes[idx].level;

                                idx = (Integer) v2
                                        .elementAt(Game.randomBelow(v2.size()));
                                // The copy is element by element into type's own attrs.
                                // type.attrs.length governs, so the source array must be at least
                                // as long.
                                for (int k = 0; k < type.attrs.length; k++) {
                                    type.attrs[k] = game.buildingTypes[idx].attrs[k];
                                }
                                type.cardIndex = game.buildingTypes[idx].cardIndex;
                                if (type.cardIndex < 0) {
                                    type.cardIndex = 0;
                                }
                                break outer;
                            }
                        }
                        game.applyType(type);
                    }
                }
            }
        }
        // 5 h 10 min. values[72] stores a month index. Setting it to -1 makes the popup fire once.
        if (oldTotal < 5 * 60 * 60 + 10 * 60) {
            if (5 * 60 * 60 + 10 * 60 <= newTotal) {
                if (game.vars.ints[72] == beforeMonth) {
                    game.vars.ints[72] = -1;
                    game.triggerEvent(195, null, null);

                    FacilityPanel popup = new FacilityPanel(50);
                    open(popup);
                }
            }
        }
        if (oldTotal < 15 * 60 * 60 + 30 * 60) {
            if (15 * 60 * 60 + 30 * 60 <= newTotal) {
                if (!game.hasFlag(178)) {
                    if (beforeMonth + 1 == 6) {
                        game.triggerEvent(178, null, null);
                    }
                }
            }
        }
        if (game.canTrigger()) {
            if (oldTotal < 14 * 60 * 60 + 10 * 60) {
                if (14 * 60 * 60 + 10 * 60 <= newTotal) {
                    Card c = game.cards[game.vars.ints[42]];
                    if (!c.done) {
                        int count = 0;
                        for (int i = 0; i < game.cards.length; i++) {
                            if (game.cards[i].done) {
                                count++;
                            }
                        }

                        // Pays 100000 per card already done, counted before c.done is set, so 3
                        // done cards give 300000. values[8] stays -1 when no flag-512 type matches
                        // c.clueId.
                        int reward = 100000 * count;
                        int idx = -1;
                        for (int i = 0; i < game.buildingTypes.length; i++) {
                            if (!game.buildingTypes[i].hasFlag(512)) {
                                continue;
                            }
                            if (game.buildingTypes[i].cardIndex != c.clueId) {
                                continue;
                            }
                            idx = i;
                            break;
                        }
                        game.vars.ints[8] = idx;
                        game.triggerEvent(240, formatMoney((long) reward), new int[]{
                                reward});
                        c.done = true;
                    }
                }
            }
        }

        if (oldTotal < 12 * 60 * 60 + 10 * 60) {
            if (12 * 60 * 60 + 10 * 60 <= newTotal) {
                int month = beforeMonth + 1;
                if (!game.hasFlag(118) && month == 8) {
                    game.triggerEvent(118, null, null);
                    // Bit 1 gates the monthly clue pass below. Bit 3 makes values[73] count
                    // months.
                    game.vars.ints[6] |= (1 << 1);
                }

                if (!game.hasFlag(191) && month == 5) {
                    game.triggerEvent(191, null, null);
                    // Bit 4 opens the build menu's move row.
                    game.vars.ints[6] |= 1 << 4;
                }
                if (!game.hasFlag(198) && month == 7) {
                    game.triggerEvent(198, null, null);
                    game.vars.ints[6] |= 1 << 3;
                }
                if (Bits.has(game.vars.ints[6], 1 << 2)) {
                    if (!game.hasFlag(238)) {
                        // From the second year on, the event no longer waits for month 9.
                        if (month == 9 || game.vars.ints[0] > 0) {
                            game.triggerEvent(238, null, null);
                        }
                    }
                }

                if (game.vars.ints[0] == 0) {
                    if (month == 11) {

                        // Only the first row whose structure count is not 1 gets unlocked.
                        for (int i = 0; i < Game.CHOICE_TABLE.length; i++) {
                            if (game.facilities[Game.CHOICE_TABLE[i][1]].nameCounter == 1) {
                                continue;
                            }
                            game.unlock(Game.CHOICE_TABLE[i][0], true);
                            break;
                        }
                    }
                }
            }
        }
        if (oldTotal < 16 * 60 * 60) {
            if (16 * 60 * 60 <= newTotal) {
                if (!game.hasFlag(123)) {
                    if (beforeMonth + 1 == 6) {
                        game.triggerEvent(123, null, null);
                        // Bit 2 opens the main menu's investment row.
                        game.vars.ints[6] |= 1 << 2;
                    }
                }
                // values[82] counts months during which structures[138].count was 1.
                if (game.vars.ints[82] == 12) {
                    int idx = -1;
                    int count = 0;
                    for (int i = 0; i < game.clues.length; i++) {
                        if (game.clues[i].kind != 8) {
                            continue;
                        }
                        if (game.clues[i].table[0][0] == 1) {
                            idx = i;
                        }
                        if (game.record.blocks[7][i] != 0) {
                            count++;
                        }
                    }
                    if (count <= 1) {
                        game.triggerEvent(243, null, null);
                        game.record.blocks[7][idx] = 1;
                        // The programme can now be set in the theatre.
                        FacilityPanel programme = new FacilityPanel(52);
                        programme.bonusTable = game.clues[idx];
                        open(programme);
                    }
                }
            }
        }

        // Months 0, 3, 6 and 9. Crossing hour 15 raises values[26] and zeroes its retry counter
        // values[27].
        if (game.vars.ints[1] % 3 == 0) {
            if (oldHour < 15) {
                if (15 <= newHour) {
                    game.vars.ints[26] = 1;
                    game.vars.ints[27] = 0;
                }
            }
        }
        // This is checked only on calls with no pending tasks. It clears once countNeeded reports
        // 0, or after three such calls otherwise.
        if (game.vars.ints[26] == 1) {
            if (game.pendingTasks.size() == 0) {
                if (game.countNeeded(true, true, 2) == 0) {
                    game.vars.ints[26] = 0;
                } else {
                    game.vars.ints[27]++;
                    if (game.vars.ints[27] >= 3) {
                        game.vars.ints[26] = 0;
                    }
                }
            }
        }
        // This is a countdown on every call. It is reloaded only when no tasks are pending, so it
        // can go below zero while they are.
        game.vars.ints[19]--;
        if (game.vars.ints[19] <= 0) {
            if (game.pendingTasks.size() == 0) {
                if (game.countNeeded(true, true, 1) > 0) {
                    game.vars.ints[19] = 65;
                } else {
                    game.vars.ints[19] = 25;
                }
            }
        }
        for (int i = 0; i < game.buildings.length; i++) {
            Building b = game.buildings[i];
            if (b.status != 3) {
                continue;
            }
            if (b.limit != -1) {
                if (b.completed >= b.limit) {
                    continue;
                }
            }
            b.elapsed += seconds;
            // The product is duration * 86400 seconds, so duration 2 needs 172800. The
            // intermediate * 4 leaves int range once duration exceeds 6213.
            if (b.elapsed >= (b.duration * 24 * 60 * 60 * 4 / 4)) {
                b.status = 0;
                game.queueEvent(new int[]{18, b.typeId}, 0, null);
                b.completed++;
            }
        }
        for (int i = 0; i < game.buildings.length; i++) {
            Building b = game.buildings[i];
            if (b.status != 2) {
                continue;
            }
            // Progress is capped at goal, so a held building never overshoots.
            b.progress = Game.min(b.progress + seconds, b.goal);
            if (b.progress >= b.goal) {
                // hold completion back while the conditions for finishing are not met
                if (b.kind == 2 ? game.currentIndex() == game.vars.ints[42]
                        : b.kind == 1 || b.ownerId == -1 && (game.isNight() || game.pendingTasks
                                .size() > 0)) {
                    // The condition parses as follows. Kind 2 waits while currentIndex() equals
                    // values[42]. Any other kind waits if it is kind 1, or if ownerId is -1 and it
                    // is night or tasks are pending. Dropping to goal - 1 makes this check repeat
                    // on every call until the wait ends.
                    b.progress = b.goal - 1;
                }
                if (b.progress >= b.goal) {
                    b.status = 3;
                    game.showMessage(0, "\u300e<co=008000>" + b.name + "</co>\u300f\u5b8c\u6210");

                    String s = null;
                    if (b.kind == 3) {
                        Card c = game.getCard(b);
                        s = c.label;
                        FacilityPanel result = new FacilityPanel(43);
                        result.currentProject = b;
                        open(result);
                    }
                    if (b.ownerId == -1) {
                        game.vars.ints[8] = b.rewardId != -1 ? b.rewardId
                                : b.fallbackId;
                        Message m = new Message(game.getTypeIcon(b.rewardType),
                                0, 50, -1, game.vars.ints[8], s, null);
                        game.messageQueue.addElement(m);
                    } else {
                        game.vars.ints[8] = b.rewardId != -1 ? b.rewardId
                                : b.fallbackId;
                        game.startBuild(b.rewardType, true, s, null, 0);
                    }
                    // elapsed restarts unless the limit is reached. A capped building is then
                    // skipped by the status-3 loop.
                    if (b.limit == -1) {
                        b.elapsed = 0;
                    } else if (b.completed < b.limit) {
                        b.elapsed = 0;
                    }
                }
            }
        }
        if (beforeMonth != game.vars.ints[1]) {
            int fee = game.calcUpkeep();
            if (fee > 0) {
                game.spendMoney(fee);
                game.recordStat(1, 3, fee);
                game.showMessage(0,
                        formatLabel("\u6263\u9664\u7ef4\u6301\u8d39<0>",
                                formatMoney((long) fee)));
            }
            for (int i = 0; i < game.facilities.length; i++) {
                if (game.facilities[i] == null) {
                    continue;
                }
                Building2 s = game.facilities[i];
                // structures and unitsByType share index i. upkeepBase gathers the month's amount
                // and is zeroed for the next month.
                s.upkeepCost = s.upkeepBase - s.perUnitCost * game.maps[0]
                        .unitsByType[i].size();
                s.upkeepBase = 0;
            }
            for (int i = 0; i < game.maps[0].units.size(); i++) {
                Unit2 unit = (Unit2) game.maps[0].units
                        .elementAt(i);
                unit.supplyBonus = unit.upkeepBonus - unit.getUpkeep();
                unit.upkeepBonus = 0;
            }

            if (Bits.has(game.vars.ints[6], 1 << 1)) {

                Vector rolledAlone = new Vector();
                Vector rolledInRounds = new Vector();
                for (int i = 0; i < game.clues.length; i++) {
                    Clue e = game.clues[i];
                    if (!e.hasFlag(8)) {
                        continue;
                    }
                    if (!e.active) {
                        continue;
                    }
                    if (e.weights[1] == 0) {
                        continue;
                    }

                    // The timer counts eligible months. Reaching params[2] while counts are
                    // pending drops them, and the clue sits out this month's rolls.
                    e.timer++;
                    if (e.timer == e.params[2] && e.pendingCount > 0) {
                        e.pendingCount = 0;
                    } else if (e.hasFlag(128)) {
                        rolledInRounds.addElement(new Integer(i));
                    } else {
                        rolledAlone.addElement(new Integer(i));
                    }
                }
                for (int i = 0; i < rolledAlone.size(); i++) {
                    Clue e = game.clues[(Integer) rolledAlone.elementAt(i)];

                    // params[3] selects 100, 30 or 10 percent, and any other value never succeeds.
                    // When values[34] is 2 the floor rises to 2 and p shrinks by one, keeping the
                    // top at params[0] + values[34].
                    int p = e.params[0] + game.vars.ints[34];
                    if (e.timer > e.params[1] && e.pendingCount == 0) {
                        // Flag 64 skips the roll and takes params[0] exactly.
                        if (e.hasFlag(64)) {
                            e.pendingCount = e.params[0];
                        } else {
                            int chance = e.params[3];
                            switch (chance) {
                                case 0:
                                    chance = 100;
                                    break;
                                case 1:
                                    chance = 30;
                                    break;
                                case 2:
                                    chance = 10;
                                    break;
                                default:
                                    chance = 0;
                                    break;
                            }
                            if (Game.randomBelow(100) < chance) {
                                int q = 1;
                                if (game.vars.ints[34] == 2) {
                                    q += 1;
                                    p--;
                                }
                                e.pendingCount = Game.randomBelow(p) + q;
                            }
                        }
                        if (e.pendingCount > 0) {
                            e.timer = 0;
                        }
                    }
                }
                Vector due = new Vector();
                for (int i = 0; i < rolledAlone.size(); i++) {
                    Clue e = game.clues[(Integer) rolledAlone.elementAt(i)];
                    if (e.pendingCount > 0) {
                        continue;
                    }
                    if (e.kind != 2) {
                        continue;
                    }
                    if (e.timer < e.params[1] + 1) {
                        continue;
                    }
                    due.addElement(rolledAlone.elementAt(i));
                }
                if (due.size() > 0) {

                    int[] ids = Game.toIntArray(due);
                    // The shuffle comes first. The sort below swaps only on strictly smaller
                    // timers, so equal timers keep the random order.
                    for (int i = 0; i < ids.length; i++) {
                        int j = Game.randomBelow(ids.length);
                        if (i != j) {
                            int temp = ids[j];
                            ids[j] = ids[i];
                            ids[i] = temp;
                        }
                    }
                    // longest-waiting first
                    for (int i = 0; i < ids.length - 1; i++) {
                        for (int j = ids.length - 1; j > i; j--) {
                            if (game.clues[ids[j - 1]].timer < game.clues[ids[j]].timer) {
                                int temp = ids[j];
                                ids[j] = ids[j - 1];
                                ids[j - 1] = temp;
                            }
                        }
                    }

                    // At most the two longest-waiting kind-2 clues are forced to a count of 2.
                    int needed = 2;
                    for (int i = 0; i < needed; i++) {
                        if (i >= ids.length) {
                            break;
                        }
                        game.clues[ids[i]].pendingCount = 2;
                        game.clues[ids[i]].timer = 0;
                    }
                }

                Vector rolls = null;
                if (rolledInRounds.size() > 0) {
                    // retry the rolls until enough results are collected, at most 100 rounds
                    for (int q = 0; q < 100; q++) {
                        for (int i = 0; i < rolledInRounds.size(); i++) {
                            Clue e = game.clues[(Integer) rolledInRounds
                                    .elementAt(i)];

                            int p = e.params[0] + game.vars.ints[34];
                            if (e.timer <= e.params[1] || e.pendingCount != 0) {
                                continue;
                            }
                            int chance = e.params[3];
                            switch (chance) {
                                case 0:
                                    chance = 100;
                                    break;
                                case 1:
                                    chance = 30;
                                    break;
                                case 2:
                                    chance = 10;
                                    break;
                                default:
                                    chance = 0;
                                    break;
                            }
                            if (Game.randomBelow(100) >= chance) {
                                continue;
                            }
                            int count = 1;
                            if (game.vars.ints[34] == 2) {
                                count += 1;
                                p--;
                            }
                            count += Game.randomBelow(p);
                            // rolls persists across rounds, so a clue can be added again in a later
                            // round. Its pendingCount stays 0 until the apply loop below, and
                            // there the last entry for a clue wins.
                            if (rolls == null) {
                                rolls = new Vector();
                            }
                            rolls.addElement(new int[]{e.id,
                                    count});
                        }
                        if (rolls != null) {
                            if (rolls.size() >= 2) {
                                break;
                            }
                            // With a single entry, rolling stops early only if its count is at
                            // least 2.
                            if (((int[]) rolls.firstElement())[1] >= 2) {
                                break;
                            }
                        }
                    }
                }

                if (rolls != null) {
                    // Keep 2 entries, 3 from four upward, 4 from seven upward. Surplus entries are
                    // removed at random, so 5 entries end as 3.
                    int n = 2;
                    if (rolls.size() >= 7) {
                        n = 4;
                    } else if (rolls.size() >= 4) {
                        n = 3;
                    }
                    int target = Game.min(n, rolls.size());
                    while (target < rolls.size()) {
                        rolls.removeElementAt(Game.randomBelow(rolls.size()));
                    }

                    for (int i = 0; i < rolls.size(); i++) {
                        // entry[0] is a typeId but is used as an index into game.clues, so each
                        // typeId must equal its clue's position.
                        int[] entry = (int[]) rolls.elementAt(i);
                        Clue e =
                                game.clues[entry[0]];

                        e.pendingCount = entry[1];
                        if (e.pendingCount > 0) {
                            e.timer = 0;
                        }
                    }
                }
            }
        }
        if (beforeDay != game.vars.ints[2]) {
            resetIdlePieces();
        } else {
            // Pieces reset on a day change, or when the seconds cross noon (43200) within the same
            // day.
            if (beforeSec < 12 * 60 * 60) {
                if (12 * 60 * 60 <= game.vars.ints[3]) {
                    resetIdlePieces();
                }
            }
        }

        if (game.isNight()) {
            // Moves one step per call toward 40 at night and toward 0 by day, clamped to 0..40.
            game.vars.ints[16] = Game.clamp(game.vars.ints[16] + 1, 0, 40);
        } else {
            game.vars.ints[16] = Game.clamp(game.vars.ints[16] - 1, 0, 40);
        }
        if (Game.dayOf(game.currentTicks()) != Game.dayOf(Game.toTicks(
                beforeDay, beforeSec))) {
            if (game.shouldRecheck()) {
                resetBest();
            }
        }
    }

    /**
     * Scans floors from values[37] down to getFloorCount(), so the topmost qualifying tile wins.
     * Returns null when none qualifies.
     */
    private Tile findCellAt(int px, int py) {
        for (int i = game.vars.ints[37]; i >= game.maps[0]
                .getFloorCount(); i--) {
            CityMap map = game.maps[0];
            // Each floor shifts py by its own layer offset before converting to a cell.
            int[] pos = map.pixelToCell(px, py + CityMap.cellToPixel(i));
            if (!map.inBounds(i, pos[0], pos[1])) {
                continue;
            }
            Tile cell = map.floors[i].tiles[pos[1]][pos[0]];
            if (cell == null) {
                continue;
            }
            if (cell.getType() == 109) {
                continue;
            }
            // A blocked cell is skipped only below the top floor. On floor values[37] it is still
            // returned.
            if (i < game.vars.ints[37]
                    && cell.isVacant()) {
                continue;
            }
            return cell;
        }

        return null;
    }

    private boolean startBuild(int i) {
        return computeReachable(i, false, null);
    }

  private static String buildErrorText(int error) {

    String s = "";
    if (error == 1) {

      s += "不能在此处建造";
    }
    else if (error == 2) {

      s += "那里还不能建造";
    }
    else if (error == 3) {

      s += "上面的楼层空间不足";
    }
    else if (error == 4) {

      s += "必须装饰墙壁";
    }
    else if (error == 5) {

      s += "屋顶不能建造";
    }
    else if (error == 6) {

      s += "室外不能建造";
    }
    else if (error == 7) {

      s += "与设施相重了";
    }
    else if (error == 8) {

      s += "与墙壁相重了";
    }
    else if (error == 9) {

      s += "不能原地迁移";
    }

    return s;
  }

  /**
   * Clamps the view horizontally to the map span and vertically to its bottom edge, then stores
   * the view centre in values[4] and values[5], which getVisibleRange reads as the far corner of
   * the selection.
   */
  private void setViewOffset(int offsetX, int offsetY) {

      CityMap cityMap = game.maps[0];
      int maxX = cityMap.left + cityMap.width;
      int maxY = cityMap.top + cityMap.height;
      scrollX = Game.clamp(offsetX, cityMap.left, maxX - getViewWidth());
      scrollY = Game.max(offsetY, cityMap.top);
      scrollY = Game.min(scrollY, maxY - getViewHeight());
      game.vars.ints[4] = scrollX + getViewWidth() / 2;
      game.vars.ints[5] = scrollY + getViewHeight() / 2;
  }

  private int countItemOverlap(int userId) {

      int[] visible = getVisibleRange();
      int count = 0;
      if (visible != null) {
        int i = 0;
        while (i < visible[3]) {
          int j = 0;
          while (j < visible[2]) {
            int x = visible[0] + j;
            int y = visible[1] + i;
            // Every reachable cell adds the unit's timer, so the result is timer times the number
            // of reachable cells, e.g. 3 reachable cells with timer 5 give 15.
            if (isReachable(game.facilities[userId].typeId, areaLayer, x,
                    y)) {

              count += game.facilities[userId].price;
            }

            ++j;
          }

          ++i;
        }
      }

      return count;
  }

  /**
   * Sums getValue() over tiles of the given type inside the selection rectangle; the grid is
   * indexed [y][x], empty cells are skipped, and no selection gives 0.
   */
  private int sumTilesOfType(int tileType) {

      Tile[][] grid = game.maps[0].getTiles(areaLayer);
      int[] visible = getVisibleRange();
      int count = 0;
      if (visible != null) {
        int i = 0;
        while (i < visible[3]) {
          int j = 0;
          while (j < visible[2]) {
            int x = visible[0] + j;
            int y = visible[1] + i;
            Tile tile = grid[y][x];
            if (tile != null) {
              if (tile.getType() == tileType) {
                count += tile.getRemovalCost();
              }
            }

            ++j;
          }

          ++i;
        }
      }

      return count;
  }

  private void setZoom(int zoomLevel) {

    // Zoom is held between the row height and 200; nothing happens if the clamped value equals the
    // current zoom.
    int i = getRowHeight();
    mousePosition[0] = i;
    mousePosition[1] = 200;
      int value = Game.clamp(zoomLevel, mousePosition[0], mousePosition[1]);
      if (value != zoom) {
        int oldViewWidth = getViewWidth();
        int oldViewHeight = getViewHeight();
        zoom = value;
        int width = getViewWidth();
        // Shifts the offset by half the size change so the view centre stays put, e.g. a width
        // growing from 240 to 300 moves scrollX left by 30.
        setViewOffset(scrollX - (width - oldViewWidth) / 2,
                scrollY - (getViewHeight() - oldViewHeight) / 2);
        resetBest();
      }
  }

  // Handles at most one queued event per call; mode switches (type 2) are consumed without stopping.
  private void processPendingEvents() {
    while (pendingEvents.size() > 0) {

      int[] hoverCursor = null;
      if (pendingEvents.size() != 0)
      {
         hoverCursor= (int[]) pendingEvents.firstElement();
      }
      // Each entry is an int[] whose first element is the kind and the second its argument; kind 3
      // also reads a unit index from the third.
      if (hoverCursor[0] == 1) {
        focusUnit(FacilityPanel.findUnit(hoverCursor[1]));
      }
      else if (hoverCursor[0] == 0) {

        this.game.triggerEvent(hoverCursor[1], this.game.vars.strings[0], null);
      }
      else if (hoverCursor[0] == 2) {

        autoMode = hoverCursor[1] == 1;
        pendingEvents.removeElementAt(0);
        continue;
      }
      else if (hoverCursor[0] == 3) {

        if (hoverCursor[1] == 0) {
          enterScene((Unit) game.activeUnits.elementAt(hoverCursor[2]), false);
        }
      }
      else {
        // An unknown kind returns without removing the entry, so it stays at the head and is seen
        // again on the next call.
        return;
      }

      pendingEvents.removeElementAt(0);
      break;
    }
  }

  private boolean updateCursor() {

    return moveView(true);
  }

  private void drawStatusBar() {

    Graphics g2 = uiManager.obtain(game.mapGraphics);
    Font font = g2.getFont();
    Image star2 = game.sprites.images[game.sprites.frames[5].frameData(0, 0)[1]];
    // In the wide layout, when the shown value goes from two digits to three (99 to 100), the
    // whole bar is cleared and every cached value is reset to -1, because the fields after it move
    // right by 10 pixels.
    if (!Device.isCompactLayout()
            && (cursorX2 != game.vars.ints[0])
            && ((cursorX2 + 1) < 100)
            && (100 <= (game.vars.ints[0] + 1))
            ) {

      cursorX2 = -1;
      cursorY2 = -1;
      timer = -1;
      startTime = -1L;
      score = -1;
      g2.setColor(Graphics.rgb(0, 0, 0));
      g2.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());
      int[] frame = game.sprites.frames[5].frameData(0, 0);
      g2.drawRegion(star2, 0.0F, 0.0F, 0, 0, 26, frame[5]);
      int w;
      // Tiles the middle of the frame from x=26 onward; the clamp keeps each step at least 1 pixel
      // wide so the loop always advances, and the last 2 pixels of the frame close the right edge.
      for (int i = 26; i < Screen.getWidth(); i += w) {
        w = Game.clamp(frame[4] - 2 - 26, 1,
                Screen.getWidth() - i);
        g2.drawRegion(star2, i, 0.0F, 26, 0, w, frame[5]);
      }

      g2.drawRegion(star2, Screen.getWidth() - 2, 0.0F, frame[4] - 2, 0, 2, frame[5]);
    }
    int ii;
    if (!Device.isCompactLayout() && (100 <= (game.vars.ints[0] + 1))) {
      ii = 10;
    }
    else {
      ii = 0;
    }
    // The cursorX2, cursorY2, timer, score and startTime fields hold what was last drawn, so each
    // field is repainted only when its source value changes.
    if (cursorX2 != game.vars.ints[0]) {

      if (!Device.isCompactLayout()) {
        g2.drawRegion(star2, 40.0F + (float) ii, 7.0F, 40 + ii, 7, 26 + 10, 12);
        game.sprites.frames[25].draw(g2, 28.0F, 7.0F,
                game.sprites.images, 0);
        game.drawText(g2, 24, String.valueOf(game.vars.ints[0] + 1),
                60 + ii, 7, 0, 4);
      }
      else {
        g2.drawRegion(star2, 26.0F, 7.0F, 26, 7, 26 + 10, 12);
        game.sprites.frames[25].draw(g2, 49.0F, 7.0F, game.sprites.images,
                0);
        game.drawLabel(g2, 24, "", game.vars.ints[0] + 1, "", 20 + 26,
                7, 0, 4);
      }
      cursorX2 = game.vars.ints[0];
    }
    if (cursorY2 != game.vars.ints[1]) {

      if (!Device.isCompactLayout()) {
        g2.drawRegion(star2, 80.0F + (float) ii, 7.0F, 80 + ii, 7, 24 + 10, 12);
        game.sprites.frames[25].draw(g2, 66.0F + (float) ii, 7.0F,
                game.sprites.images, 1);
        game.drawText(g2, 24, String.valueOf(game.vars.ints[1] + 1),
                18 + 80 + ii, 7, 0, 4);
      }
      else {
        g2.drawRegion(star2, 62.0F, 7.0F, 62, 7, 24 + 10, 12);
        game.sprites.frames[25].draw(g2, 62.0F + 21.0F, 7.0F,
                game.sprites.images, 1);
        game.drawLabel(g2, 24, "", game.vars.ints[1] + 1, "", 18 + 62,
                7, 0, 4);
      }
      cursorY2 = game.vars.ints[1];
    }
    int seconds = game.getGameSeconds();
    // j is the hour count, 3600 ticks each; 43200 ticks is 12 hours and picks the second icon
    // frame, e.g. 50400 ticks give j=14, shown as 2 with frame 1.
    int j = seconds / 3600;
    if (timer != j) {

      g2.drawRegion(star2, 100.0F + (float) ii, 3.0F, 100 + ii, 3, 25 + 10, 18);
      int frameId = seconds < 43200 ? 0 : 1;
      game.sprites.frames[27].draw(g2, 100.0F + (float) ii, 3.0F,
              game.sprites.images, frameId);
      game.drawLabel(g2, 29, "", j % 12, "", 100 + ii + 15, 12, 0,
              4);
      game.drawTextAt(g2, 29, "00", 100 + ii + 19, 12);
      game.sprites.frames[29].draw(g2, 100.0F + (float) ii + 15.0F, 12.0F,
              game.sprites.images, 10);
        timer = j;
    }
    // Integer.MAX_VALUE means no icon transition is running; otherwise the two icons slide 24
    // pixels over 15 frames, and score is reset so the settled icon is redrawn once afterwards.
    if (animFrame3 == Integer.MAX_VALUE) {

      int frameId = Game.getIconFrame(game.vars.ints[1]);
      if (game.isNight()) {

        frameId = 4;
      }
      if (score != frameId) {
        game.sprites.frames[37].draw(g2, 1.0F, 0.0F, game.sprites.images,
                frameId);
        score = frameId;
      }
    }
    else {

      int[] iconFrame2 = new int[2];
      if (game.isNight()) {

        iconFrame2[0] = 4;
        iconFrame2[1] = Game.getIconFrame(game.vars.ints[1]);
      }
      else {

        iconFrame2[0] = Game.getIconFrame(game.vars.ints[1]);
        iconFrame2[1] = 4;
      }
      g2.setClip(1.0F, 1.0F, 24.0F, 21.0F);
      ++animFrame3;
      final int maxHeight = 24;
      int height = Tween.ease(0, maxHeight, 15, animFrame3,
              50);
      game.sprites.frames[37].draw(g2, 1.0F, height - maxHeight, game.sprites.images,
              iconFrame2[0]);
      game.sprites.frames[37].draw(g2, 1.0F, height, game.sprites.images,
              iconFrame2[1]);
      if (animFrame3 >= 15) {
        animFrame3 = Integer.MAX_VALUE;
      }
      g2.resetClip();
        score = -1;
    }
    if (startTime != game.vars.longs[0]) {

      g2.drawRegion(star2, Screen.getWidth() - 5 - 100 + ii, 5.0F, 100 + 35, 5, 100 - ii, 14);
      // A negative time is drawn in red.
      if (game.vars.longs[0] >= 0L) {
        g2.setColor(Graphics.rgb(255, 255, 255));
      } else {
        g2.setColor(Graphics.rgb(255, 0, 0));
      }

      String datetime = formatMoney(game.vars.longs[0]);
      g2.drawString(datetime,
              Screen.getWidth() - 8 - font.stringWidth(datetime), 6.0F);
        startTime = game.vars.longs[0];
    }
    uiManager.release(g2);

  }

  private void drawTransferBar() {

      Graphics parentGraphic = uiManager.obtain(game.mapGraphics);
      int margin = Screen.getMargin();
      int panelWidth = Screen.getMargin() + 240 + Screen.getMargin();
      panelWidth = Game.max(Screen.getWidth(), panelWidth);
      Graphics g2 = game.beginLayer(parentGraphic);
      int i = game.vars.ints[45];
      // State 0 never shows the transfer bar, state 1 shows it only while values[43] is below 100,
      // and every other state always shows it.
      boolean transferring = i == 0 ? false
              : (i == 1
                      ? game.vars.ints[43] < 100
                      : true);
      int ship = game.vars.ints[42];
      if (i == 0) {
        ship = game.currentIndex();
      }
      boolean selecting = ship == game.homePortId();
      String text = null;
      if (transferring) {
        if (i == 1) {
          text = "入港中";
        }
        if (i == 3) {
          int waitingCount = 0;
          if (game.maps[1].findUnit(137, 1) != null) {
            Vector items = game.maps[1].typeBuckets[1];
            int i_ = 0;
            while (i_ < items.size()) {
              Unit unit = (Unit) items.elementAt(i_);
              if ((unit.actionType == 5)
                      && (unit.actionArg1 != -1)) {
                ++waitingCount;
              }
              ++i_;
            }
            // Events 236 and 239 fire when the waiting count reaches 8 or 16 and their other
            // condition holds; the hasEvent checks keep each from starting again while it exists.
            if (waitingCount >= 8) {
              if (
                      (Bits.has(game.vars.ints[6], 4))
                      && !game.hasFlag(236)
              ) {
                game.triggerEvent(236, null, null);
              }
            }
            if ((waitingCount >= 16) && (game.vars.ints[80] == 1)) {
              if (!game.hasFlag(239)) {
                game.triggerEvent(239, null, null);
              }
            }
          }
          if (waitingCount == 0) {
            text = "办理乘船手续中";
          }
          else {
            text = formatLabel(" <0>人等待乘船中", StringUtil
                    .pad(String.valueOf(waitingCount), 2));
          }

        }
        if ((i == 5) || (i == 6)) {
          text = "出港中";
        }
      }
      else {
        text = null;
      }
      // text is compared by reference, so the literal labels match their cached copy, while a
      // newly formatted waiting text always counts as a change.
      boolean needsRedraw = selecting != isSelecting
              || transferring != isDragging
              || ship != shownShip
              || text != hotelSlots;
      if (!needsRedraw) {
        uiManager.release(game.beginLayer(g2, 30));
        return;
      }
      isSelecting = selecting;
      isDragging = transferring;
      shownShip = ship;
      hotelSlots = text;

      // dotSize scales the 240-pixel design width to the panel width without margins, e.g. an
      // inner width of 360 gives 1.5.
      float dotSize = panelWidth - margin * 2;
      dotSize /= 240.0f;
      g2.setColor(Graphics.rgb(0, 4, 43));
      g2.fillRect(0.0F, Screen.getHeight() - 22, 240.0F * dotSize - 1.0F,
              21.0F);
      if (transferring) {
        Game.drawRepeated(g2, (int) (37.0F * dotSize) + margin,
                Screen.getHeight() - 22,
                game.sprites.frames[125], selecting ? 0 : 1, panelWidth
                        - margin * 2 - (int) (37.0F * dotSize), -1);
      }
      else {
        Game.drawRepeated(g2, (int) (117.0F * dotSize) + margin,
                Screen.getHeight() - 22,
                game.sprites.frames[126], selecting ? 0 : 1, panelWidth
                        - margin * 2 - (int) (117.0F * dotSize), -1);
      }
      float x2 = margin + 1;
      float y2 = Screen.getHeight() - 22 + 1;
      float barWidth = 116.0F * dotSize;
      if (transferring) {
        barWidth = 36.0F * dotSize;
      }
      g2.setClip(x2, y2, barWidth, 20.0F);
      Game.drawRepeated(g2, (int) x2, (int) y2, game.sprites.frames[103],
              game.isNight() ? 1 : 0, (int) barWidth, -1);
      g2.resetClip();
      if (transferring) {
        float x3 = x2 + barWidth + 1.0f;
        float y3 = Screen.getHeight() - 22;
        if (text == null) {
          g2.setColor(Graphics.rgb(255, 255, 255));
          if (selecting) {
            game.sprites.draw(g2, x3 + 4.0f * dotSize, y3 + 5.0f,
                    128, 0);
          }
          else {
            game.sprites.draw(g2, x3 + 4.0f * dotSize, y3 + 5.0f,
                    128, 1);
          }
          x3 += 36.0f * dotSize;
          if (ship != -1) {
            g2.setColor(Graphics.rgb(255, 255, 255));
            g2.drawString(Font.get("10,,+1"),
                    game.cards[ship].name, x3 + 25.0f * dotSize,
                    y3 + 6, Graphics.rgb(60, 100, 200), 2);
          }
        }
        else {
          x3 += 36.0f * dotSize;
          g2.setColor(Graphics.rgb(30, 30, 30));
          g2.drawString(Font.get("10,,+1"), text, x3 + 11.0f * dotSize,
                  y3 + 6, Graphics.rgb(200, 200, 200), 2);
        }

        if (selecting) {
          int numberOfPassengers = 0;
          int o = 0;
          // Passengers are counted first because with three or more the separators switch frame
          // and the spacing gets tighter.
          while (o < game.passengerSlots.length) {

            if (game.passengerSlots[o] != -1) {
              ++numberOfPassengers;
            }
            ++o;
          }
          x3 += 64.0f * dotSize;
          o = 0;
          while (o < game.passengerSlots.length) {
            if (game.passengerSlots[o] != -1) {
              // A separator goes before every filled slot except index 0.
              if (o != 0) {
                game.sprites.draw(g2, x3, y3 + 8,
                        130 + 1,
                        numberOfPassengers >= 3 ? 1 : 0);
                x3 += (float) 11 * dotSize;
                if (numberOfPassengers < 3) {
                  x3 += 4.0f * dotSize;
                }
              }
              game.sprites.draw(g2, x3, y3 + 2, 100 + 1,
                      game.cards[game.passengerSlots[o]].spriteIndex);
              x3 += (float) 13 * 2 * dotSize;
              if (
                      (numberOfPassengers < 3)
              ) {
                x3 += 1.0f * 2 * dotSize;
              }
            }
            ++o;
          }
        }
        else {
          float width = (float) game.sprites.frames[130].frameData(
                  0, 0)[4] * dotSize;
          Game.drawRepeated(g2, (int) (margin + 170.0f * dotSize - 3.0f
                          * dotSize),
                  (int) (15.0f + y3 - 2.0f),
                  game.sprites.frames[130], 0, (int) width,
                  -1);
        }
      }
      else {
        float x3 = x2 + barWidth + 1.0f * dotSize;
        float y3 = Screen.getHeight() - 22;
        g2.setColor(Graphics.rgb(255, 255, 255));
        if (ship == game.homePortId()) {
          game.sprites.draw(g2, x3 + 4.0f * dotSize, y3 + 6, 127 + 1, 0);
        }
        else {
          game.sprites.draw(g2, x3 + 4.0f * dotSize, y3 + 6, 127 + 1, 1);
        }
        game.sprites.draw(g2, x3, y3 + 1, 128 + 1, 0);
        x3 += 36.0f * dotSize;
        if (ship != -1) {
          g2.setColor(Graphics.rgb(255, 255, 255));
          g2.drawString(Font.get("10,,+1"), game.cards[ship].name,
                  x3 + 33.0f * dotSize, y3 + 6, Graphics.rgb(60, 100, 200), 2);
          game.sprites.draw(g2, panelWidth - margin - 26.0f * dotSize - 2.0f
                  * dotSize, y3 + 2, 100 + 1, game.cards[ship].spriteIndex);
        }
      }
      uiManager.release(game.beginLayer(g2, 30));

  }

  // Returns the screen areas that must be redrawn after scrolling, or null when nothing moved.
  private int[][] computeDirtyRects() {

      Graphics g2 = uiManager.obtain(bufferGraphics);
      Graphics pooledGraphics = g2;
      boolean smoothScrolling = game.vars.ints[10] == 1;
      // Integer.MAX_VALUE in dragStartX marks the whole view as dirty; it is set when the height
      // changes and the view plus the 24-pixel top bar reaches 240.
      if ((previousViewHeight != viewHeight)
              && ((viewHeight + 24) >= 240))
      {
        dragStartX = Integer.MAX_VALUE;
      }

      previousViewHeight = viewHeight;
      // viewWidth and viewHeight are static and overwritten only for the length of this call; the
      // finally block puts the old values back.
      int lastViewWidth = viewWidth;
      int lastViewHeight = viewHeight;
      int rects[][];
      try {
        viewWidth = getViewWidth();
        viewHeight = getViewHeight();
        if (smoothScrolling) {
          // Picks the cloud sprite index from values[38], e.g. 250 gives 2 and 350 gives 4-3=1.
          int rainRate = game.vars.ints[38] / 100;
          if (rainRate >= 3) {
            rainRate = 4 - rainRate;
          }
          if (game.vars.ints[10] == 0) {
            rainRate = 0;
          }
          int cloudTime = game.vars.ints[39];
          int offsetTime = game.vars.ints[44] + game.vars.ints[56];
          Image cloudImg = game.tileSprites.images[rainRate];
          // The 40000 bias keeps the numerator positive so that % returns an offset from 0 to 43
          // instead of a negative one, e.g. cloudTime 10, offsetTime 0, scrollX 30 give 19980 % 44
          // = 4 and firstX = -40.
          int startX = (40000 + cloudTime * 2 + offsetTime * 2 - scrollX * 2) / 2 % 44;
          int startY = (cloudTime + 40000 - offsetTime + scrollY * 2) / 2 % 22;
          int firstX = startX - 44;
          // Cloud rows start 24 pixels down, below the status bar, and clipTile cuts each piece to
          // the view.
          for (
                  int y = 24 - startY; y < getViewHeight();
                  y = cloudImg.getHeight() + y
          ) {
            for (int x = firstX; x < getViewWidth(); x = cloudImg.getWidth() + x) {
              int[] rect = game.clipTile(0, 24, viewWidth,
                      viewHeight, x, y, cloudImg.getWidth(), cloudImg.getHeight());
              if ((rect[2] > 0) && (rect[3] > 0)) {
                g2.drawRegion(cloudImg, rect[0], rect[1], rect[0] - x,
                        rect[1] - y, rect[2], rect[3]);
              }
            }
          }
          // The cloud layer is already drawn at this point; null only says the scroll position has
          // not changed since the last call.
          if ((dragStartX == scrollX) && (dragStartY == scrollY)) {
            return null;
          }
          g2 = game.sceneGraphics;
          if (dragStartX == Integer.MAX_VALUE) {
            rects = new int[][]{{0, 24, viewWidth, viewHeight}};
            game.sceneImage.fill(0, 0, 0, 0);
          }
          else {
            // x and y are the scroll change since the last call; e.g. dragStartX 100 and scrollX
            // 90 give x=10, so the content moves 10 pixels right and a 10-pixel strip on the left
            // is exposed.
            int x = dragStartX - scrollX;
            int y = dragStartY - scrollY;
            int w = Math.abs(x);
            int h = Math.abs(y);
            int ww = viewWidth - w;
            int currentPanelY = 0;
            if (x < 0) {
              currentPanelY = w + 0;
            }
            int hh = viewHeight - h;
            int bottom = 24;
            if (y < 0) {
              bottom = h + 24;
            }
            // A change larger than the view leaves nothing to reuse, so the whole view is returned
            // as dirty.
            if ((ww >= 0) && (hh >= 0)) {
              // Copy the still visible part into the spare buffer, then swap the two buffers.
              Image spareImage = game.sceneBack;
              Graphics spareGraphics = game.sceneBackGraphics;
              Image oldImage = game.sceneImage;
              Graphics oldGraphics = game.sceneGraphics;
              spareImage.fill(0, 0, 0, 0);
              spareGraphics.drawRegion(
                      oldImage, currentPanelY + x,
                      bottom + y,
                      currentPanelY, bottom,
                      ww, hh
              );
              game.sceneImage = spareImage;
              game.sceneGraphics = spareGraphics;
              game.sceneBack = oldImage;
              game.sceneBackGraphics = oldGraphics;
              g2 = game.sceneGraphics;
              Vector v = new Vector();
              // The horizontal and vertical strips may overlap at a corner; both are returned and
              // the shared corner is drawn twice.
              if (x < 0) {
                v.addElement(new int[]{viewWidth - w, 24, w, viewHeight});
              }
              else if (x > 0) {
                v.addElement(new int[]{0, 24, w, viewHeight});
              }
              if (y < 0) {
                v.addElement(new int[]{0, viewHeight + 24 - h, viewWidth, h});
              }
              else if (y > 0) {
                v.addElement(new int[]{0, 24, viewWidth, h});
              }
              rects = new int[v.size()][];
              for (int k = 0; k < v.size(); ++k) {
                rects[k] = (int[]) v.elementAt(k);
              }
            }
            else {
              rects = new int[][]{{0, 24, viewWidth, viewHeight}};
            }
          }
        }
        else {
          if (dragStartX == Integer.MAX_VALUE) {
            rects = new int[][]{{0, 24, viewWidth, viewHeight}};
          }
          else {
            int x = dragStartX - scrollX;
            int y = dragStartY - scrollY;
            int w = Math.abs(x);
            int h = Math.abs(y);
            int currentPanelY = 0;
            int bottom = 24;
            int ww = viewWidth - w;
            if (x < 0) {
              currentPanelY = w + 0;
            }
            int hh = viewHeight - h;
            if (y < 0) {
              bottom = h + 24;
            }
            if ((ww >= 0) && (hh >= 0)) {
              // With no change nothing is copied and the dirty list stays empty.
              if ((x != 0) || (y != 0)) {
                g2.copyArea(currentPanelY, bottom, ww, hh, x, y);
              }
              Vector v = new Vector();
              if (x < 0) {
                v.addElement(new int[]{viewWidth - w, 24, w, viewHeight});
              }
              else if (x > 0) {
                v.addElement(new int[]{0, 24, w, viewHeight});
              }
              if (y < 0) {
                v.addElement(new int[]{0, viewHeight + 24 - h, viewWidth, h});
              }
              else if (y > 0) {
                v.addElement(new int[]{0, 24, viewWidth, h});
              }
              rects = new int[v.size()][];
              for (int k = 0; k < v.size(); ++k) {
                rects[k] = (int[]) v.elementAt(k);
              }
            }
            else {
              rects = new int[][]{{0, 24, viewWidth, viewHeight}};
            }
          }
          // Only this path fills the exposed areas with the background colour; the smooth path
          // leaves them to be drawn by the caller.
          g2.setColor(game.getBackgroundColor());
          for (int k = 0; k < rects.length; ++k) {
            g2.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
          }
        }
        // Remembers the position so the next call reports only the change from here.
        dragStartX = scrollX;
        dragStartY = scrollY;
      }
      finally
      {
        uiManager.release(pooledGraphics);
        viewWidth = lastViewWidth;
        viewHeight = lastViewHeight;
      }
      return rects;
  }

    private int[] getVisibleRange() {

        int[] results = null;
        // attackTargetLevel -1 means no selection anchor; callers count nothing in that case.
        if (attackTargetLevel == -1) {
            results = null;
        } else {
            Tile[][] grid = game.maps[0].getTiles(areaLayer);
            int centerCellX = areaCol;
            int centerCellY = attackTargetLevel;
            int x = game.vars.ints[4];
            int y = game.vars.ints[5] + CityMap.cellToPixel(areaLayer);
            int[] cell = game.maps[0].pixelToCell(x, y);
            // The centre cell is clamped into the grid so the rectangle never leaves the floor.
            int cellX = Game.clamp(cell[0], 0, grid[0].length - 1);
            int cellY = Game.clamp(cell[1], 0, grid.length - 1);
            int left = centerCellX < cellX ? centerCellX : cellX;
            int top = centerCellY < cellY ? centerCellY : cellY;
            int right = centerCellX < cellX ? cellX : centerCellX;
            int bottom = centerCellY < cellY ? cellY : centerCellY;
            // Result is {left, top, width, height} in cells, each size at least 1, e.g. anchor
            // (2,5) and centre cell (4,3) give {2,3,3,3}; the shared array is overwritten on the
            // next call.
            cursorOffset[0] = left;
            cursorOffset[1] = top;
            cursorOffset[2] = right - left + 1;
            cursorOffset[3] = bottom - top + 1;
            results = cursorOffset;
        }
        return results;

    }

    private void afterEdit() {
        if (mode != 3 && selectedIndex != -1 && game.facilities[selectedIndex].isNew) {
            game.facilities[selectedIndex].isNew = false;
        }
        // Every facility of the ship is evaluated again, so a neighbour's combination counts.
        Vector units = game.maps[0].units;
        for (int i = 0; i < units.size(); i++) {
            Unit2 unit = (Unit2) units.elementAt(i);
            if (!unit.queued) {
                game.maps[0].layerTiles.addElement(unit);
                unit.queued = true;
            }
        }
    }

    private Tile findCellAtCursor() {
        return findCellAt(game.vars.ints[4], game.vars.ints[5]);
    }

    // Flagged rooms with no link on any border tile are closed
    private void resetIdlePieces() {
        Unit2[] rooms = game.maps[0].unitsWithType(32768);
        for (int i = 0; i < rooms.length; i++) {
            Unit2 room = rooms[i];
            // Finished rooms and rooms without flag 1024 are never closed here.
            if (!room.isActive() && room.type.hasFlag(1024)) {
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
                                    if (tile.links[0][k] != null) {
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
                    rooms[i].targetId = 6;
                    rooms[i].shotLimit = 40;
                    rooms[i].shotCount = 0;
                    // The owner is notified only after state, timer and step are all reset.
                    rooms[i].map.updateUnitIndex(rooms[i]);
                }
            }
        }
    }

    private int getRowHeight() {
        return Screen.getWidth() > 240 ? 75 : 60;
    }

    private Unit findNearestPiece() {
        int cursorX = game.vars.ints[4], cursorY = game.vars.ints[5];
        int idx = -1; long bd = Integer.MAX_VALUE;
        for (int i = 0; i < game.maps[0].mapObjects.size(); i++) {
            Unit p = (Unit) game.maps[0].mapObjects.elementAt(i);
            if (p.mode != 1 || p.hasFlag(512)) continue;
            if (!p.visible) continue;
            int[] s = p.actionData[0];
            // Hit box is 22 wide around s[5] less the screen origin that layoutItems kept in
            // hpCurrent; with s[5] = 100 and hpCurrent = 0, cursorX must be 89..110.
            if (s[5] - p.hpCurrent - 11 >= cursorX
                    || cursorX >= s[5] - p.hpCurrent - 11 + 22) continue;
            // Vertically the cursor must be strictly below the top edge and above s[6] - hpMax.
            if (s[6] - p.hpMax - 34 >= cursorY) continue;
            if (cursorY >= s[6] - p.hpMax - 34 + 34) continue;
            if (!p.isActive()) continue;
            // Distance is measured to a point 15 above the unit; on equal distance the earlier
            // unit is kept.
            int ex = (int) (p.frameIndex2 - cursorX), ey = (int) (p.yOffset - 15.0F - cursorY);
            int dd = ex * ex + ey * ey;
            if (dd < bd) { bd = dd; idx = i; }
        }
        // Null when no live, visible unit of mode 1 (a passenger) lies under the cursor.
        return idx < 0 ? null : (Unit) game.maps[0].mapObjects.elementAt(idx);
    }

    private Tile targetTile() {
        return findCellAtCursor();
    }

    @Override
    public final int getValue(int type, int value) {
        return super.getValue(type, value);
    }

    public final void resetBest() {
        dragStartY = Integer.MAX_VALUE;
        dragStartX = Integer.MAX_VALUE;
        previousViewHeight = -1;
    }

    public final void setMode(int m) {
        if (m == 6) {
            // The mode in force before mode 6 is kept in nextMode.
            nextMode = mode;
            focus = null;
            hasFocus = false;
            hoverUnit = null;
            targetTile = null;
            game.closeWindow(100);
            game.showMessage(0, "\u4e0a\u4e0b\u952e\u53d8\u66f4\u697c\u5c42" + "\u3000\u3000" +
                    "\u5de6\u53f3\u952e\u8fd4\u56de",
                    100, 10, 1728000, 0);
        }
        // mode still holds the previous mode here, because it is only assigned at the end.
        if (mode == 6) {
            game.closeWindow(100);
        }
        if (m == 9) {
            viewFloor = game.vars.ints[37];
            anchorX2 = game.vars.ints[4];
            anchorY = game.vars.ints[5];

            // Center the current floor's bounds in the view
            Floor floor = game.maps[0]
                    .floors[game.maps[0]
                            .currentFloorIndex()];
            int[] bottom = { 2, floor.tiles.length - 2 - 1 };
            int[] top = { 2, 2 };
            int[] right = { floor.tiles[0].length - 1 - 1, 2 };
            // The bottom corner moves halfway to the right column; with 30 columns this is 2 + 26
            // / 2 = 15.
            bottom[0] += (right[0] - bottom[0]) / 2;
            int x0 = Game.toScreenX(bottom[0], bottom[1], 6);
            int x1 = Game.toScreenX(right[0], right[1], 6) + 11;
            int y0 = Game.toScreenY(top[0], top[1], 3);
            int y1 = Game.toScreenY(bottom[0], bottom[1], 3) + 6;
            // This puts the midpoint of x0..x1 at 120.
            mapOffsetX = 120 - (x1 - x0) / 2 - x0;
            // This puts y1, the lower edge, at 180 rather than centering vertically.
            mapOffsetY = 180 - (y1 - y0) - y0;
        }
        if (m == 8) {
            touchHistory.clear();
            scrollVelocity.set(0.0F, 0.0F, 0.0F);
            dragging = false;
            active = false;
            busy = false;
            touchStill = false;
            dragCounter = 0;
        }
        // m must be 0..9 or this index throws.
        int[] layout = ROOM_LAYOUT[m];
        if (layout != null) {
            int x = layout[0], y = layout[1];
            // Mode 7 swaps the y index, so Game.softKeyLabels needs at least 22 entries.
            if (m == 7) {
                if (currentEvent != null) {
                    y = 3;
                } else if (game.stageProgress[game.stageIndex] >= 10) {
                    y = 21;
                }
            }
            setSoftKeys(Game.softKeyLabels[x], Game.softKeyLabels[y]);
        }
        tickCount = 0;
        busy = false;
        ratingPanel = null;
        mode = m;
    }

    public final void focusUnit(Unit dweetxy) {
        this.focus = dweetxy;
        hoverUnit = dweetxy;
        targetTile = null;
        animStep = 0;
        animStartX = game.vars.ints[4];
        animStartY = game.vars.ints[5];
        // setState(5) leaves focus and hoverUnit as set above; hasFocus is set after it.
        setMode(5);
        hasFocus = true;
    }

	@Override
	public final void render(Graphics g) {
		super.render(g);
		this.updateState = 2;
		this.debugStep = 0;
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
			boolean lightingEnabled = this.game.vars.ints[10] == 1;
			if (this.mode == 9) {
				// Floor overview map
				if (Screen.getWidth() != this.game.mapImage.getWidth()) {
					// The map image is rebuilt when the screen width no longer matches it.
					this.initMap();
				}
				this.drawStatusBar();
				this.drawTransferBar();
				CityMap map = this.game.maps[0];
				g.drawRegion(this.game.mapImage, 0.0F, 0.0F, 0, 0, this.game.mapImage.getWidth(), 24);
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
				Graphics barGraphics = this.game.beginLayer(g);
				Game.drawRepeated(barGraphics, margin, barTop + 40, this.game.sprites.frames[127], 0, barWidth, -1);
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
				barGraphics.drawString(Font.get("10,,+1"), "\u8fc7\u9053", margin + 60.0F * scale, screenHeight - 7 - 16 - 12);
				barGraphics.drawString(Font.get("10,,+1"), "\u88c5\u9970", margin + 60.0F * scale, screenHeight - 7 - 0 - 12);
				barGraphics.drawString(Font.get("10,,+1"), "\u8bbe\u65bd", margin + 112.0F * scale, screenHeight - 7 - 16 - 12);
				barGraphics.drawString(Font.get("10,,+1"), "\u5546\u5e97", margin + 112.0F * scale, screenHeight - 7 - 0 - 12);
				barGraphics.drawString(Font.get("10,,+1"), "\u8239\u5ba4 ", margin + 164.0F * scale, screenHeight - 7 - 16 - 12);
				barGraphics.drawString(Font.get("10,,+1"), "\u697c\u68af", margin + 164.0F * scale, screenHeight - 7 - 0 - 12);
				// The floor number counts from the ground level and is shown 1-based. With ground
				// level 2 and mapFloor 4, it reads 3.
				int floorNumber = this.viewFloor - map.getFloorCount();
				int floorCount = map.floors.length - map.getFloorCount();
				barGraphics.setColor(Graphics.rgb(0, 0, 0));
				barGraphics.drawString(floorNumber + 1 + "/" + floorCount + "F", margin + 10.0F * scale, screenHeight - 24);
				this.game.sprites.draw(barGraphics, 18.0F * scale + margin, screenHeight - 24 - 8, 9, 0);
				this.game.sprites.draw(barGraphics, 18.0F * scale + margin, screenHeight - 24 + 15, 9, 2);
				Gfx.drawWindow(barGraphics, 5, (int) (18.0F * scale) + margin - 60, screenHeight - 24 - 8 - 40, 120, 60, 17);
				Gfx.drawWindow(barGraphics, 5, (int) (18.0F * scale) + margin - 60, screenHeight - 24 + 15 - 20, 120, 60, 19);
				this.game.drawIcon(barGraphics, margin + (int) (205.0F * scale), screenHeight - 5, 32,
						this.frameCounter / Game.itemTable[32][1] % this.game.objectSprites.frames[32].getFrameCount(), 0, this.game.markIds[2]);
				this.game.drawIcon(barGraphics, (int) (225.0F * scale) + margin, screenHeight - 5, 7,
						this.frameCounter / Game.itemTable[7][1] % this.game.objectSprites.frames[7].getFrameCount(), 0, this.game.markIds[1]);
				Graphics mapGraphics = this.game.beginLayer(barGraphics, 40);
				mapGraphics.setClip(10.0F, 34.0F, innerWidth, innerHeight);
				float scaleX = Screen.getWidth() / 240.0F;
				float scaleY = (Screen.getHeight() - 24 - 40) / 176.0F;
				int[] floorAlpha = {255, 200, 160, 120, 80, 40};
				int groundLevel = map.getFloorCount();

				// Floors from the ground up to the selected one are layered, with lower floors
				// fainter. Since floorAlpha has six entries, at most six floors can be drawn.
				for (int level = groundLevel; level <= this.viewFloor; level++) {
					Tile[][] cells = map.floors[level].tiles;
					mapGraphics.setBlend(0, floorAlpha[this.viewFloor - level], 0);

					// The two outer rows on each side, the first two columns and the last column
					// are never drawn.
					for (int row = 2; row < cells.length - 2; row++) {
						for (int column = 2; column < cells[row].length - 1; column++) {
							int drawX = (int) (this.mapOffsetX * scaleX) + Game.toScreenX(column, row, 6);
							// Each floor above the ground is drawn 7 pixels higher.
							int drawY = (groundLevel - level) * 7 + (Game.toScreenY(column, row, 3) + (int) (this.mapOffsetY * scaleY));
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
											} else if (tile.getKind() == 0) {
												iconFrame = 6;
											} else if (tile.getKind() == 16) {
												iconFrame = 9;
											} else if (building.mode == 1) {
												iconFrame = 5;
											} else if (building.mode == 2) {
												iconFrame = 8;
											} else {
												if (tile.isVacant()) {
													continue;
												}

												iconFrame = 4;
											}
										}
									} else {
										iconFrame = 0;
									}

									this.game.sprites.draw(mapGraphics, drawX, drawY, 109, iconFrame);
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
				mapGraphics.drawString(this.game.vars.strings[0], innerWidth + 10 - 5 + 1, innerHeight + 34 - 4 + 1, 68);
				mapGraphics.setColor(Graphics.rgb(255, 255, 255));
				mapGraphics.drawString(this.game.vars.strings[0], innerWidth + 10 - 5, innerHeight + 34 - 4, 68);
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
						map.updateScrollBounds();
					}
				}

				int offsetX = 0 - this.scrollX;
				int offsetY = 24 - this.scrollY;
				for (int mapIndex = 0; mapIndex < this.game.maps.length; mapIndex++) {
					CityMap map = this.game.maps[mapIndex];
					if (map != null) {
						if (map.dirty) {
							map.buildDrawList();
							map.buildVisibleBuckets();
						}

						int[] origin = map.getScrollBounds();
						try {
							for (int unitIndex = 0; unitIndex < map.mapObjects.size(); unitIndex++) {
								Unit unit = (Unit) map.mapObjects.elementAt(unitIndex);
								// visible is cleared before the test, so a unit that leaves the
								// view stops being drawn on the same frame.
								unit.visible = false;
								unit.anchorX = unit.frameIndex2 + origin[0];
								unit.anchorY = unit.yOffset - unit.evaluateCost() - unit.offsetY + origin[1];
								if (unit.isActive()) {
									// Units are culled against the view using a box of 80 by 85
									// pixels around the anchor. Flag 512 bypasses the test, and
									// every unit starts each frame hidden.
									int left = (int) unit.posX + offsetX + origin[0] - 40;
									int top = (int) unit.posY + offsetY + origin[1] - unit.evaluateCost() - 80;
									if (unit.hasFlag(512)
											|| left + 80 >= 0 && 24 <= top + 85 && this.getViewWidth() + 0 >= left && this.getViewHeight() + 24 >= top) {
										unit.visible = true;
										unit.layoutItems(offsetX, offsetY);
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}

				this.game.updateWorld();
				boolean interactive = !this.autoMode;
				this.debugStep = 3;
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

					this.debugStep = 4;
					if (Screen.getWidth() != this.game.mapImage.getWidth()) {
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
						int[][] dirtyRects = this.computeDirtyRects();
						this.debugStep = 5;
						int clipHeight = viewHeight;
						this.debugStep = 6;
						sceneGraphics.setClip(0.0F, 24.0F, viewWidth, clipHeight);
						int originX = 0 - this.scrollX;
						int originY = 24 - this.scrollY;
						this.game.updateWorld();
						Tile cursor = this.findCellAtCursor();
						this.drawOverlays(new int[]{0, 24, viewWidth, viewHeight}, dirtyRects);
						this.debugStep = 7;
						this.debugStep = 8;
						this.debugStep = 14;
						this.debugStep = 15;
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

						this.debugStep = 16;
						if (this.mode == 1 || this.mode == 4 || this.mode == 2 && this.areaCol == -1 || this.mode == 3 && this.areaCol == -1) {
							for (int row = 0; row < this.occupiedSlots.length; row++) {
								for (int column = 0; column < this.occupiedSlots[row].length; column++) {
									if (this.occupiedSlots[row][column]) {
										Tile tile = this.game.maps[0].floors[this.tileLevelMap[row][column]].tiles[row][column];
										if (tile != null) {
											int[] bounds = this.game.getSpriteRect(this.game.iconSheet.frames[1], tile.screenX + originX, tile.screenY + originY, 0);
											if (bounds[0] + bounds[2] >= 0 && 24 <= bounds[1] + bounds[3] && viewWidth + 0 >= bounds[0] && viewHeight + 24 >= bounds[1]) {
												int frame = this.mode == 1 && this.selectedIndex == 116 ? 4 : 0;
												// The overlay key row * 100 + column is unique only
												// while the column stays below 100.
												this.game.addOverlay(0, 4, row * 100 + column, tile.getRoot().height + 1, 1, frame,
														tile.screenX + originX, tile.screenY + originY);
											}
										}
									}
								}
							}
						}

						// Mode 1 does not test selectedIndex for -1, so in that mode it must
						// already index a building type.
						if ((this.mode == 1 || this.mode == 4 && this.selectedIndex != -1) && this.game.facilities[this.selectedIndex].hasFlag(262144) && cursor != null) {
							// Outline of the selected building's range
							Floor floor = this.game.maps[0].floors[cursor.floor];
							int[] range = Unit2.rangeRect(this.game.maps[0], this.game.facilities[this.selectedIndex], cursor.floor, cursor.x, cursor.y, 2);

							for (int dy = 0; dy < range[3]; dy++) {
								for (int dx = 0; dx < range[2]; dx++) {
									// Only a two-cell-thick border of the range is marked. For a
									// 6x6 range, rows 0, 1, 4 and 5 are full, and rows 2 and 3 get
									// only columns 0, 1, 4 and 5.
									if (1 >= dy || dy >= range[3] - 2 || 1 >= dx || dx >= range[2] - 2) {
										// The range is centred on the cursor. With a width of 6,
										// dx 0 maps to cursor.column - 3.
										int column = cursor.x + dx - range[2] / 2;
										int row = cursor.y + dy - range[3] / 2;
										// top and left are inclusive and bottom and right are
										// exclusive.
										if (row >= floor.top && floor.bottom - 1 >= row && column >= floor.left && floor.right - 1 >= column) {
											Tile tile = floor.tiles[row][column];
											if (tile != null && !tile.isVacant()) {
												int edge = Unit2.edgeClass(dx, dy, range[2], range[3]);
												int depth = tile.height + 1;
												this.game.addOverlay(0, 4, tile.y * 100 + tile.x, depth, 43, edge, tile.screenX + originX, tile.screenY + originY);
											}
										}
									}
								}
							}
						}

						this.debugStep = 17;
						if (showCursor && (this.panCooldown > 0 && interactive || this.mode == 3 || this.mode == 1 || this.mode == 2 || this.mode == 4)
								&& cursor != null && (this.mode != 1 || this.blinkCounter >= 10)) {
							int spriteId;
							if (this.mode == 3) {
								spriteId = 2;
							} else {
								spriteId = 122;
							}
							if (cursor != null) {
								int depth = cursor.getRoot().height;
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
								int frame = spriteId == 122 ? this.frameCounter / 4 % this.game.iconSheet.frames[122].getFrameCount() : 0;
								this.game.addOverlay(0, 4, cursor.y * 100 + cursor.x, depth, spriteId, frame, cursor.screenX + originX, cursor.screenY + originY);
								if (this.mode == 4 && this.selectedIndex == -1) {
									this.game.addOverlay(0, 4, cursor.y * 100 + cursor.x, cursor.getRoot().height + 4999 - 1, 132, 1,
											cursor.screenX + originX, cursor.screenY + originY - 5);
								}
							}
						}

						this.findCellAtCursor();
						if (this.mode == 1 || this.mode == 2 || this.mode == 4 && this.moveFromFloor != -1 || this.mode == 3 && this.areaCol != -1) {
							// Pulsing marker over the target cell
							int pulse = (this.placeStep + 14) % 20;
							int frame;
							int spriteIndex;
							if (this.mode == 3) {
								frame = 1;
								spriteIndex = 2;
							} else {
								frame = 0;
								spriteIndex = 0;
							}

							int[] rect = this.game.iconSheet.frames[spriteIndex].frameData(frame, 0);
							float zoomFactor = 1.1F + pulse * 0.02F;
							int alpha = Tween.ease(128, 0, 20, pulse, 0);
							int scaledWidth = (int) (rect[4] * zoomFactor);
							int scaledHeight = (int) (zoomFactor * rect[5]);
							Tile target = this.findCellAtCursor();
							if (this.mode == 2 || this.mode == 3 && this.areaCol != -1) {
								target = this.targetTile();
							}

							if (target != null) {
								sceneGraphics.setAlpha(1, alpha);
								int tileX = target.screenX + originX;
								// The grown sprite stays centred on the tile. A 40-pixel frame
								// scaled by 1.3 becomes 52 pixels wide and is shifted left by 6.
								int drawX = (rect[4] - scaledWidth) / 2 + tileX;
								int tileY = target.screenY + originY - target.getHeightOffset();
								Game.drawRepeated(sceneGraphics, drawX, (rect[5] - scaledHeight) / 2 + tileY, this.game.iconSheet.frames[spriteIndex], frame, scaledWidth, scaledHeight);
								sceneGraphics.restore();
							}
						}

						this.debugStep = 19;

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
									this.game.drawLayer(lightGraphics, index + 2, Bits.merge(-1, 2625));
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
							int groundLevel = map.getFloorCount();
							// Band corners come from the map size. With 21 columns, startColumn is
							// 11, midColumn is 20, and midRow is startRow - (11 - 3) * 2 - 2 =
							// startRow - 18.
							int startColumn = (map.getColumns() + 1) / 2;
							int startRow = map.getRows() - 1 - groundLevel * 2;
							int midColumn = map.getColumns() - 1;
							int midRow = startRow - ((map.getColumns() + 1) / 2 - 3) * 2 - 2;
							int endColumn = map.getColumns() - 1;
							int[] start = this.game.toScreen(startColumn, startRow);
							int startX = start[0];
							int startY = start[1];
							int[] mid = this.game.toScreen(midColumn, midRow);
							int midX = mid[0];
							int midY = mid[1];
							int[] end = this.game.toScreen(endColumn, 1);
							int endX = end[0] + 6;
							int endY = end[1] - 3;
							int[] origin = map.getScrollBounds();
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
							this.game.drawLayer(sceneGraphics, 1, Bits.merge(-1, 2625));
							// The lit scene image is laid over the view after layer 1 and before
							// the rest of layer 0.
							sceneGraphics.drawRegion(this.game.sceneImage, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
							this.game.drawLayer(sceneGraphics, 0, Bits.merge(-1, 2624));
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
									this.game.drawLayer(layerGraphics, index + 2, Bits.merge(-1, 2625));
									layerGraphics.resetClip();
									Clip.reset();
								}
								this.uiManager.release(layerGraphics);
							}
							sceneGraphics.drawRegion(this.bufferImage, 0.0F, 24.0F, 0, 24, viewWidth, viewHeight);
							sceneGraphics.setClip(0.0F, 24.0F, viewWidth, clipHeight);
							Clip.set(0, 24, viewWidth, clipHeight);
							this.game.drawLayer(sceneGraphics, 0, Bits.merge(-1, 576));
						}

						this.debugStep = 20;
						if (this.mode == 8) {
							// Footprint of the building being placed
							Building2 type = this.game.facilities[this.stairType];
							// The footprint origin is shifted back by the building size. A width
							// of 3 with cursorX 10 gives baseColumn 7.
							int baseColumn = this.placeX - (type.width - 1) - 1;
							int baseRow = this.placeY - (type.height - 1) - 1;
							CityMap map = this.game.maps[0];
							Floor floor = map.floors[this.game.vars.ints[37]];
							int[] origin = map.getScrollBounds();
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
										pos[1] -= CityMap.cellToPixel(floor.index);
										pos[0] += origin[0] + offsetX;
										pos[1] += origin[1] + offsetY;
										int code = this.getTerrainCode(floor.index, column, row, pattern[dy][dx]);
										if (this.buildChoice != 0 && code != 0) {
											this.game.iconSheet.draw(sceneGraphics, pos[0], pos[1], 2, 1);
										} else {
											this.game.iconSheet.draw(sceneGraphics, pos[0], pos[1], 2);
										}
									}
								}
							}
						}

						if (showCursor && (this.mode == 1 || this.mode == 4 && this.selectedIndex != -1) && this.blinkCounter < 10 && cursor != null) {
							byte row = cursor.y;
							Building2 type = this.game.facilities[this.selectedIndex];
							if (type.typeId == 116 && cursor.isVacant()) {
								type = this.game.facilities[117];
							}

							int variant = Game.costOf(type.variantTable, 0);
							if (type.typeId == 142) {
								if (cursor.getType() == 142) {
									variant = cursor.getVariant();
								} else if (row - 1 >= 0) {
									Tile above = cursor.map.floors[cursor.floor].tiles[cursor.y - 1][cursor.x];
									if (above != null && above.getType() == 108 && (above.getVariant() == 10 || above.getVariant() == 11)) {
										variant = 1;
									}
								}
							}

							this.game.drawFacility(sceneGraphics, type, cursor.screenX + originX, cursor.screenY + originY, false, variant, false);
						}

						this.debugStep = 21;
						this.debugStep = 22;
						this.game.drawLayer(sceneGraphics, 0, 577);
						this.debugStep = 23;
						if (this.mode == 1) {
							Building2 type = this.game.facilities[this.selectedIndex];
							if (cursor != null && type.hasFlag(32)) {
								this.game.drawLabel(sceneGraphics, 71, ":", this.game.typeNames[type.typeId], "", cursor.screenX + 44 + 11 + originX,
										cursor.screenY - 14 + originY, 2, 4);
							}
						}

						this.debugStep = 24;
						this.debugStep = 26;

						// Effects are walked from the end so that removeElementAt does not shift
						// an unvisited entry into the current index. effect[2] is the frame, and a
						// negative frame is counted up without drawing, so it delays the effect's
						// start.
						for (int index = this.game.effects.size() - 1; index >= 0; index--) {
							int[] effect = (int[]) this.game.effects.elementAt(index);
							if (effect[2] >= 0) {
								int[] bounds = this.game.getSpriteRect(this.game.iconSheet.frames[5], effect[0] + originX, effect[1] + originY, effect[2]);
								if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
									this.game.iconSheet.frames[5].draw(sceneGraphics, effect[0] + originX, effect[1] + originY, this.game.iconSheet.images, effect[2]);
								}
							}

							effect[2]++;
							if (effect[2] >= this.game.iconSheet.frames[5].getFrameCount()) {
								this.game.effects.removeElementAt(index);
							}
						}

						this.debugStep = 27;
						this.debugStep = 29;
						if (this.mode == 2 || this.mode == 3 && this.areaCol != -1) {
							int[] area = this.getVisibleRange();
							if (area != null) {
								int areaOffsetY = originY - CityMap.cellToPixel(this.areaLayer);

								for (int dy = 0; dy < area[3]; dy++) {
									for (int dx = 0; dx < area[2]; dx++) {
										int[] pos = this.game.toScreen(area[0] + dx, area[1] + dy);
										int drawX = pos[0] + this.game.maps[0].scrollBounds[0] + originX;
										int drawY = pos[1] + this.game.maps[0].scrollBounds[1] + areaOffsetY;
										int[] bounds = this.game.getSpriteRect(this.game.iconSheet.frames[43], drawX, drawY, 5);
										if (Geometry.rectsOverlap(0, 24, viewWidth, viewHeight, bounds[0], bounds[1], bounds[2], bounds[3])) {
											this.game.iconSheet.frames[43].draw(sceneGraphics, drawX, drawY, this.game.iconSheet.images, 5);
										}
									}
								}
							}
						}

						this.debugStep = 30;
						if (interactive) {
							// The scene is shifted back by the origin only when not in auto mode.
							this.game.translate(sceneGraphics, -originX, -originY);
						}

						this.debugStep = 31;
						if (Game.isActive(this) && !this.hasFocus && interactive && this.focus != null) {
							this.game.sprites.draw(sceneGraphics, this.focus.actionData[0][5] - 17, this.focus.anchorY + originY + 8, 1, 0);
						}

						if (Game.isActive(this) && this.panCooldown > 0 && !this.hasFocus && interactive && this.mode != 6) {
							int iconFrame = 0;
							// The icon switches to frame 1 when there is no cursor cell, or when
							// the cell is not the recorded floor and marked.
							if ((this.mode == 1 || this.mode == 3 || this.mode == 4)
									&& (cursor == null || this.tileLevelMap[cursor.y][cursor.x] != cursor.floor || !this.placeable[cursor.y][cursor.x])) {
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
									} else if (unit.linkId != -1) {
										iconFrame = 1;
									}
								}
							}

							if (this.mode != 8) {
								this.game.sprites.draw(sceneGraphics, this.game.vars.ints[4] + originX, this.game.vars.ints[5] + originY, 35, iconFrame);
							}
						}

						this.debugStep = 32;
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
				g.drawRegion(this.game.mapImage, 0.0F, 0.0F, 0, 0, this.game.mapImage.getWidth(), 24);
				if (this.isFooterVisible()) {
					int margin = Screen.getMargin();
					Image header = this.game.mapImage;
					// The footer's bottom 22 rows are copied inset by the margin on both sides.
					g.drawRegion(header, margin, Screen.getHeight() - 22, margin, header.getHeight() - 22, header.getWidth() - margin * 2, 22);
				}
				this.drawPanel(g);
			}
		} catch (Exception e) {
			throw e;
		}

		this.frameTimeMillis = System.currentTimeMillis() - frameStart;
		// renderState is 2 while drawing and -1 once the frame is done.
		viewHeight = Screen.getHeight() - 24;
		this.updateState = -1;
	}

   /**
    * The queued command is the args prefixed with 3. A null or empty args queues just {3}.
    */
   public final void addCommand(int[] args) {
      int count = args == null ? 0 : args.length;
      int[] command = new int[count + 1];
      command[0] = 3;
      if (count > 0) {
         System.arraycopy(args, 0, command, 1, count);
      }

      this.pendingEvents.addElement(command);
   }

   /**
    * The flag argument is ignored. Placement always starts with a fresh grid and no source tile.
    */
   public final boolean startPlacement(int type, boolean flag) {
      return this.computeReachable(type, true, (Tile)null);
   }

   public final boolean resetPathState(Tile tile) {
      CityMap map = this.game.maps[0];
      int columns = map.getColumns();
      int rows = map.getRows();
      // The grids are reallocated only when the map size differs from the last call. Otherwise
      // their contents are overwritten below.
      if (this.placeable == null || this.placeable.length != rows || this.placeable[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.placeable = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
      }

      if (this.cellCounts == null || this.cellCounts.length != rows || this.cellCounts[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.cellCounts = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      if (this.tileLevelMap == null || this.tileLevelMap.length != rows || this.tileLevelMap[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.tileLevelMap = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      if (tile == null) {
         int lowest = map.getFloorCount();

         for (int row = 0; row < this.placeable.length; ++row) {
            for (int col = 0; col < this.placeable[row].length; ++col) {
               this.placeable[row][col] = false;
               this.tileLevelMap[row][col] = this.game.vars.ints[37];

               // Each column is scanned from the shown floor downward. topFloor keeps the shown
               // floor when the column holds no cell other than type 109.
               for (int floor = this.game.vars.ints[37]; floor >= lowest; --floor) {
                  Tile cell = map.floors[floor].tiles[row][col];
                  if (cell != null && cell.getType() != 109) {
                     this.tileLevelMap[row][col] = floor;
                     this.placeable[row][col] = false;
                     // In a move with no tile, a cell is a target only if its top cell has flag
                     // 65536 and is neither category 16 nor 1.
                     if (cell.hasFlag(65536) && cell.getBuilding().category != 16 && cell.getBuilding().category != 1) {
                        this.placeable[row][col] = true;
                     }
                     break;
                  }
               }
            }
         }

         if (this.occupiedSlots == null || this.occupiedSlots.length != rows || this.occupiedSlots[0].length != columns) {
            int[] dims = new int[]{rows, columns};
            this.occupiedSlots = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
         }

         // placeableInitial keeps a copy of the grid as first computed.
         for (int row = 0; row < this.occupiedSlots.length; ++row) {
            for (int col = 0; col < this.occupiedSlots[row].length; ++col) {
               this.occupiedSlots[row][col] = this.placeable[row][col];
            }
         }

         // -1 in the origin fields means nothing is being moved. The tap handler then posts
         // nothing in mode 4.
         this.moveFromFloor = -1;
         this.moveFromX = -1;
         this.moveFromY = -1;
         this.selectedIndex = -1;
      } else {
         // The move origin is the tile's base, not the tile that was touched.
         Tile base = tile.getRoot();
         this.moveFromFloor = base.floor;
         this.moveFromX = base.x;
         this.moveFromY = base.y;
         this.selectedIndex = base.getType();
         this.computeReachable(this.selectedIndex, false, base);
      }

      this.setMode(4);
      this.placeStep = 0;
      this.focus = null;
      this.hasFocus = false;
      this.hoverUnit = null;
      this.busy = false;
      return true;
   }

   @Override
   public final boolean onTouch(TouchEvent event) {
      // Events from any device type other than 17 return true here without being handled.
      if (event.device.type != 17) {
         return true;
      } else {
         int action = event.action;
         // Screen to world: zoom is a percentage and the top 24 pixels are the strip drawn in
         // initMap. At zoom 200, event.x 50 maps to scrollX + 25.
         int touchX = this.scrollX + event.x * 100 / this.zoom;
         int touchY = this.scrollY + (event.y - 24) * 100 / this.zoom;
         float moveX = (float)(event.dx * 100 / this.zoom);
         float moveY = (float)(event.dy * 100 / this.zoom);
         touchSwitch:
         switch(action) {
         case 0:
            this.touchHistory.clear();
            this.scrollVelocity.set(0.0F, 0.0F, 0.0F);
            this.dragging = true;
            this.active = false;
            this.panCooldown = 40;
            this.touchStartX = event.x;
            this.touchStartY = event.y;
            this.busy = false;
            this.touchStill = true;
            this.dragCounter = 0;
            if (this.mode == 0) {
               this.game.vars.ints[4] = touchX;
               this.game.vars.ints[5] = touchY;
               Tile cursor = this.findCellAtCursor();
               Unit nearest = this.findNearestPiece();
               if (nearest == null) {
                  if (this.focus != null) {
                     if (cursor != null && cursor.hasFlag(16)) {
                        this.focus = null;
                     }

                     // A tracked unit is dropped when the press lands on a flag-16 cell or
                     // hoverTile has run out.
                     if (this.focusTimer <= 0) {
                        this.focus = null;
                     }
                  }
                  break;
               }

               if (this.focus != nearest) {
                  // A newly picked unit gets hoverTile 6 and is announced to the stage with event
                  // 2.
                  this.focus = nearest;
                  this.focusTimer = 6;
                  this.hasFocus = false;
                  Screen.post(2, 0, 0, -1, null).data = this.focus;
               }
               break;
            } else if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 4) {
               if (this.mode == 7) {
                  this.active = false;
                  Tile touched = this.findCellAt(touchX, touchY);
                  Tile cursor = this.findCellAtCursor();
                  if (touched != null && cursor != null) {
                     byte cellX = touched.x;
                     byte cellY = touched.y;
                     // The cursor is grabbed by touching its own cell or a point near it. Grabbing
                     // clears dragging, so later moves go to the cursor instead of the view.
                     if (cellX == cursor.x && cellY == cursor.y || this.isNearCell(cursor.floor, cursor.x, cursor.y, touchX, touchY)) {
                        this.active = true;
                        this.dragging = false;
                     }
                  }
               } else if (this.mode == 6) {
                  this.active = false;
               }
               break;
            } else {
               this.active = false;
               Tile touched = this.findCellAt(touchX, touchY);
               if (touched != null) {
                  byte cellX = touched.x;
                  byte cellY = touched.y;
                  Tile cursor = this.findCellAtCursor();
                  int[] cell;
                  if (cursor != null) {
                     cell = this.cursorCell;
                     cell[0] = cursor.x;
                     cell[1] = cursor.y;
                     cell[2] = cursor.floor;
                  } else {
                     cell = null;
                  }

                  if (cell != null && (cellX == cell[0] && cellY == cell[1] || this.isNearCell(cell[2], cell[0], cell[1], touchX, touchY))) {
                     this.active = true;
                     this.dragging = false;
                     if (this.mode == 2 && this.areaCol == -1) {
                        // The dummy entry makes touchHistory non-empty, so the tap that ends this
                        // press skips the tap handling under case 5.
                        this.touchHistory.add(new int[]{0, 0});
                        this.uiManager.clear(1048576);
                     }
                  }
               }
               break;
            }
         case 1:
            // The release velocity is the difference between this move and the newest sample. It
            // is set only while the view itself is being dragged.
            if (this.touchHistory.size > 0 && this.dragging) {
               int[] first = (int[])this.touchHistory.items[0];
               this.scrollVelocity.set((float)((int)moveX - first[0]), 0.0F, (float)((int)moveY - first[1]));
               this.scrollRemainder.set(0.0F, 0.0F, 0.0F);
            }

            this.dragging = false;
            break;
         case 4:
         case 6:
         case 9:
         case 10:
         case 11:
         default:
            break;
         case 5:
            // A tap counts only when no move was recorded since the press.
            if (this.touchHistory.size == 0) {
               if (this.mode == 0) {
                  if (this.focus != null) {
                     if (this.hasFocus) {
                        int tapX = this.scrollX + event.x * 100 / this.zoom;
                        int tapY = this.scrollY + (event.y - 24) * 100 / this.zoom;
                        // Hit box 26 wide and 38 tall, centred on posX and standing on posY,
                        // raised by the jump height.
                        if (this.focus.isVisible() && Geometry.pointInRect(tapX, tapY, (int)this.focus.posX - 13, (int)(this.focus.posY - 38.0F - this.focus.evaluateCost()), 26, 38)) {
                           this.uiManager.clear(1048576);
                        }
                     } else {
                        this.game.vars.ints[4] = this.scrollX + this.getViewWidth() / 2;
                        this.game.vars.ints[5] = this.scrollY + this.getViewHeight() / 2;
                        this.focusUnit(this.focus);
                        // Bit 1024 of save slot 6 records that this hint was shown, so it appears
                        // only once.
                        if (!Bits.has(this.game.vars.ints[6], 1024)) {
                           this.open(FacilityPanel.createTranslated(0, "\u5f00\u59cb\u8ffd\u8e2a\u884c\u4eba\u3002<br>\u518d\u6b21\u70b9\u51fb\u8be5\u4eba\u53ef\u4ee5\u67e5\u770b\u8be6\u7ec6\u4fe1\u606f\u3002", ""));
                           this.game.vars.ints[6] |= 1024;
                        }
                     }
                  } else {
                     this.uiManager.clear(1048576);
                  }
               }

               if (this.active) {
                  this.uiManager.clear(1048576);
                  Tile cursor = this.findCellAtCursor();
                  // In move mode a placement is posted only when the target cell is placeable and
                  // differs from the origin in floor, x or y. Dropping a piece back where it was
                  // posts nothing.
                  boolean movedElsewhere = this.mode == 4 && this.selectedIndex != -1 && this.moveFromFloor != -1 && cursor != null && this.placeable[cursor.y][cursor.x] && (cursor.floor != this.moveFromFloor || cursor.x != this.moveFromX || cursor.y != this.moveFromY);
                  // placeable is indexed [y][x], that is row first.
                  if (this.mode == 1 && cursor != null && this.placeable[cursor.y][cursor.x] || this.mode == 4 && movedElsewhere) {
                     Building2 building = this.game.facilities[this.selectedIndex];
                     // Kinds 116 and 117 never post a placement from a tap.
                     if (building.typeId != 116 && building.typeId != 117) {
                        Screen.post(3, 0, 0, -1, null).data = new int[]{cursor.x, cursor.y, this.selectedIndex, cursor.floor};
                     }
                  }
                  break;
               }

               if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 7 && this.mode != 4) {
                  if (this.mode == 8) {
                     Tile touched = this.findCellAt(this.scrollX + event.x * 100 / this.zoom, this.scrollY + (event.y - 24) * 100 / this.zoom);
                     // Only taps on the floor currently shown are tested against the pattern.
                     if (touched != null && touched.floor == this.game.vars.ints[37]) {
                        byte cellX = touched.x;
                        byte cellY = touched.y;
                        Building2 building = this.game.facilities[this.stairType];
                        // This is placeX - width: with width 3 and placeX 10 the pattern starts at
                        // 7.
                        int originX = this.placeX - (building.width - 1) - 1;
                        int originY = this.placeY - (building.height - 1) - 1;
                        int[][][] pattern = Unit2.SPLASH_PATTERN;

                        for (int row = 0; row < pattern.length; ++row) {
                           for (int col = 0; col < pattern.length; ++col) {
                              if (pattern[row][col] != null && originX + col == cellX && originY + row == cellY) {
                                 this.uiManager.clear(1048576);
                                 break touchSwitch;
                              }
                           }
                        }
                     }
                  }
                  break;
               }

               Tile touched = this.findCellAt(this.scrollX + event.x * 100 / this.zoom, this.scrollY + (event.y - 24) * 100 / this.zoom);
               // While a selection is active in mode 2, taps on any other floor are ignored.
               if (touched != null && this.mode == 2 && this.areaCol != -1 && this.areaLayer != touched.floor) {
                  touched = null;
               }

               if (touched != null) {
                  this.game.vars.ints[4] = this.scrollX + this.getViewWidth() / 2;
                  this.game.vars.ints[5] = this.scrollY + this.getViewHeight() / 2;
                  if (touched != null) {
                     if (this.game.vars.ints[37] != touched.floor) {
                        this.setFloor(touched.floor);
                     }

                     this.focus = null;
                     this.hoverUnit = null;
                     this.targetTile = touched;
                     this.animStep = 0;
                     this.animStartX = this.game.vars.ints[4];
                     this.animStartY = this.game.vars.ints[5];
                     this.hasFocus = false;
                     this.busy = true;
                  }
               }
            }
            break;
         case 8:
            // The press stops counting as still once it strays 4 pixels from its start on either
            // axis. It stays that way until the next press.
            if (!this.touchStill || Math.abs(this.touchStartX - event.x) >= 4 || Math.abs(this.touchStartY - event.y) >= 4) {
               this.touchStill = false;
               if (this.dragging) {
                  // 625 is 25 squared, so a single move longer than 25 world units counts as a
                  // fling. onUpdate then runs one step for that frame.
                  if (moveX * moveX + moveY * moveY > 625.0F) {
                     this.flingMoved = true;
                  }

                  this.panCooldown = 0;
                  // In the cursor modes a drag moves the cursor point, and scrollTo keeps the
                  // view around it. In the other modes it scrolls the view directly.
                  if (this.mode != 6 && this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 7 && this.mode != 4) {
                     this.setViewOffset(this.scrollX - (int)moveX, this.scrollY - (int)moveY);
                  } else {
                     this.scrollTo(this.game.vars.ints[4] - (int)moveX, this.game.vars.ints[5] - (int)moveY);
                  }
               }

               if (this.active) {
                  this.game.vars.ints[4] = touchX;
                  this.game.vars.ints[5] = touchY;
               }

               if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
                  this.panCooldown = 40;
               }

               // keeps the last five moves, newest first, reusing the oldest array
               int[] sample;
               // The history is capped at five samples. Once full, the oldest array is taken off
               // the end and reused as the newest.
               if (this.touchHistory.size < 5) {
                  sample = new int[]{(int)moveX, (int)moveY};
               } else {
                  sample = (int[])this.touchHistory.last();
                  sample[0] = (int)moveX;
                  sample[1] = (int)moveY;
                  this.touchHistory.setSize(this.touchHistory.size - 1);
               }

               this.touchHistory.insert(sample, 0);
            }
            break;
         case 12:
            this.active = false;
            // pinchScale runs from getRowHeight() to 240. It starts at 120 in onEnter, so zoom
            // does not change until the pinch moves it 20 either way.
            this.pinchScale = Game.clamp(this.pinchScale + event.scale, this.getRowHeight(), 240);
            int scale = this.pinchScale;
            // A dead zone above 100: pinchScale 120 gives zoom 100, 180 gives 140 and 240 gives
            // 200. Below 100 zoom equals pinchScale.
            this.setZoom(scale > 100 ? Game.max(scale - 40, 100) : scale);
            this.dragging = false;
         }

         return true;
      }
   }

   public final void setFloor(int floor) {
      this.game.vars.ints[37] = floor;
      // A floor change restarts floorFade. -1 becomes 0, and values of 45 or more are mirrored, so
      // 48 becomes -3. Below 5 it becomes 0, otherwise 5.
      if (this.floorFade == -1) {
         this.floorFade = 0;
      } else if (this.floorFade >= 45) {
         this.floorFade = 45 - this.floorFade;
      } else if (this.floorFade < 5) {
         this.floorFade = 0;
      } else {
         this.floorFade = 5;
      }

      this.game.maps[0].dirty = true;
      this.resetBest();
   }

   @Override
   public final void setValue(int width, int height) {
      // A tap on a floor button (0xd0000 | floor) chooses that floor.
      if (width == 0xd0000) {
         this.setFloor(height);
      }
      super.setValue(width, height);
   }

   public final void enterScene(Unit unit) {
      this.enterScene(unit, false);
   }

   public final void followTarget(Tile tile) {
      if (tile != null) {
         if (this.game.vars.ints[37] != tile.floor) {
            this.setFloor(tile.floor);
         }

         this.focus = null;
         this.hoverUnit = null;
         this.targetTile = tile;
         this.animStep = 0;
         this.animStartX = this.game.vars.ints[4];
         this.animStartY = this.game.vars.ints[5];
         this.setMode(5);
         this.hasFocus = false;
      }

   }

   @Override
   public final boolean enter() {
      super.enter();
      this.uiManager.clear();
      this.zoom = 100;
      this.pinchScale = 120;
      this.initMap();
      this.menuPanel = new FacilityPanel(2, 5, 25);
      this.scrollTo(this.game.vars.ints[4], this.game.vars.ints[5]);
      this.setMode(0);
      this.pendingEvents = new Vector<>();
      this.animFrame3 = Integer.MAX_VALUE;
      this.nextMode = -1;
      if (this.game.vars.ints[18] == 0) {
         this.game.vars.ints[18] = 1;
      }

      this.floorFade = -1;
      if (this.game.pendingEvent != null) {
         this.game.resolvePending();
      }

      Music.play(this.game.record.ints[12]);
      super.setValue(393216, super.getValue(393216, 0));
      return true;
   }

   @Override
   public final boolean update() throws IOException, InterruptedException {
      super.update();
      boolean handled;
      // Yes, the rating prompt's first choice, gives it status 100.
      if (this.ratingPanel != null && this.ratingPanel.hoverCell == 0) {
         this.ratingPanel.state = 100;
      }

      // A status of 100 on the rating panel suspends the session and opens the store page once.
      if (this.ratingPanel != null && this.ratingPanel.state == 100) {
         this.session.suspend();
         String packageName = IApplication.getActivity().getPackageName();
         Device.openUrl("market://details?id=" + packageName);
         this.ratingPanel = null;
         handled = true;
      } else {
         if (this.uiManager.isPressed(4) && this.game.record.ints[11] == 1) {
            this.game.vars.ints[11] = (this.game.vars.ints[11] + 1) % 2;
         }

         // Two steps per frame only when the toggle in save slot 11 is on. Modes other than 0 and
         // 6, or a fling this frame, force one step.
         int steps = this.game.vars.ints[11] == 1 ? 2 : 1;
         if (this.mode != 0 && this.mode != 6) {
            steps = 1;
         }

         this.updateState = 1;
         this.debugStep = 0;
         boolean moved = this.flingMoved;
         this.flingMoved = false;
         if (moved) {
            steps = 1;
         }

         if (this.game.buttonPressed(8)) {
            handled = this.open(this.menuPanel);
         } else if (this.game.buttonPressed(7)) {
            handled = this.open(new FacilityPanel(8));
         } else {
            if (this.game.buttonPressed(19)) {
               this.setMode(6);
            }

            if (this.mode == 9) {
               int lowest = this.game.maps[0].getFloorCount();
               if (this.uiManager.isRepeated(131072)) {
                  ++this.viewFloor;
               }

               if (this.uiManager.isRepeated(524288)) {
                  --this.viewFloor;
               }

               // The floor choice wraps. Going below the lowest floor goes to the top, and going
               // past the top goes back to the lowest.
               if (this.viewFloor < lowest) {
                  this.viewFloor = this.game.maps[0].floors.length - 1;
               }

               if (this.viewFloor >= this.game.maps[0].floors.length) {
                  this.viewFloor = lowest;
               }

               // Mode 9 ends the update here each frame until flag 3 is set.
               if (!this.game.buttonPressed(3)) {
                  return true;
               }

               this.setMode(0);
            }

            if (this.uiManager.isPressed(8388608)) {
               Debug.enabled = !Debug.enabled;
            }

            // Event 222 fires once building 143 is owned, and only if it has not happened yet.
            if (!this.game.hasFlag(222) && this.game.facilities[143].nameCounter == 1) {
               this.game.triggerEvent(222, null, null);
            }

            long start = System.currentTimeMillis();

            // Game.canStep may stop the loop before all steps run.
            for (int step = 0; step < steps && Game.canStep(this); ++step) {
               this.tick(step);
            }

            // A save asked for during the steps is written once, after all of them.
            if (this.saveRequested) {
               this.game.saveGame(true);
               this.saveRequested = false;
            }

            this.frameTime = System.currentTimeMillis() - start;
            this.updateState = -1;
            // The modulus keeps the counter non-negative: at 2147483646 the next value is 0.
            this.frameCounter = (this.frameCounter + 1) % 2147483647;
            handled = true;
         }
      }

      return handled;
   }

   public final void scrollTo(int x, int y) {
      CityMap map = this.game.maps[0];
      int right = map.left + map.width;
      int bottom = map.top + map.height;
      // The cursor point stays 6 pixels inside the map edge, and a further 22 at the bottom.
      this.game.vars.ints[4] = Game.clamp(x, map.left, right - 6);
      this.game.vars.ints[5] = Game.clamp(y, map.top, bottom - 6 - 22);
      this.scrollX = Game.clamp(this.game.vars.ints[4] - this.getViewWidth() / 2, map.left, right - this.getViewWidth());
      // The lower bound is applied first and the upper second. When the map is shorter than the
      // view, the bottom edge wins.
      this.scrollY = Game.max(this.game.vars.ints[5] - this.getViewHeight() / 2, map.top);
      this.scrollY = Game.min(this.scrollY, bottom - this.getViewHeight());
   }

   @Override
   public final boolean exit() {
      super.exit();
      if (this.game.mapGraphics != null) {
         this.game.mapGraphics.dispose();
      }

      this.game.mapGraphics = null;
      if (this.game.mapImage != null) {
         this.game.mapImage.dispose();
      }

      this.game.mapImage = null;
      Music.stop();
      return true;
   }

   public final void initMap() {
      // The graphics is disposed along with the image, so both must be set together.
      if (this.game.mapImage != null) {
         this.game.mapGraphics.dispose();
         this.game.mapImage.dispose();
      }

      this.game.mapImage = Image.create(Screen.getWidth(), Screen.getHeight());
      this.game.mapGraphics = this.game.mapImage.getGraphics();
      // -1 in these fields matches no real scroll position, floor or zoom.
      this.cursorX2 = -1;
      this.cursorY2 = -1;
      this.timer = -1;
      this.startTime = -1L;
      this.score = -1;
      this.shownShip = -1;
      Graphics graphics = this.game.mapGraphics;
      graphics.setColor(this.game.getBackgroundColor());
      graphics.fillRect(0.0F, 0.0F, this.game.mapImage.getWidth(), this.game.mapImage.getHeight());
      int[] frame = this.game.sprites.frames[5].frameData(0, 0);
      Image sheet = this.game.sprites.images[frame[1]];
      // top strip: left piece, middle piece repeated across the width, right edge
      graphics.drawRegion(sheet, 0.0F, 0.0F, 0, 0, 26, frame[5]);
      int width;
      // The middle piece runs from x 26 to frame[4] - 2, so a 64-wide frame repeats 36-pixel
      // pieces. Clamping the width to at least 1 keeps the loop advancing.
      for (int left = 26; left < Screen.getWidth(); left += width) {
         width = Game.clamp(frame[4] - 2 - 26, 1, Screen.getWidth() - left);
         graphics.drawRegion(sheet, left, 0.0F, 26, 0, width, frame[5]);
      }

      // The last 2 pixels of the frame close the strip at the right edge of the stage.
      graphics.drawRegion(sheet, Screen.getWidth() - 2, 0.0F, frame[4] - 2, 0, 2, frame[5]);
      this.resetBest();
   }

   public final boolean startDemolish() {
      CityMap map = this.game.maps[0];
      this.setMode(3);
      this.areaCol = -1;
      this.attackTargetLevel = -1;
      int columns = map.getColumns();
      int rows = map.getRows();
      if (this.placeable == null || this.placeable.length != rows || this.placeable[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.placeable = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
      }

      if (this.cellCounts == null || this.cellCounts.length != rows || this.cellCounts[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.cellCounts = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      if (this.tileLevelMap == null || this.tileLevelMap.length != rows || this.tileLevelMap[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.tileLevelMap = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      int lowest = map.getFloorCount();

      for (int row = 0; row < this.placeable.length; ++row) {
         for (int col = 0; col < this.placeable[row].length; ++col) {
            this.placeable[row][col] = false;
            this.tileLevelMap[row][col] = this.game.vars.ints[37];

            for (int floor = this.game.vars.ints[37]; floor >= lowest; --floor) {
               Tile cell = map.floors[floor].tiles[row][col];
               if (cell != null && cell.getType() != 109) {
                  this.tileLevelMap[row][col] = floor;
                  // In refresh mode a cell is a target when its top cell has flag 8 and any
                  // requirements of its kind are met.
                  this.placeable[row][col] = cell.hasFlag(8);
                  if (this.placeable[row][col] && cell.getBuilding().requirements.length > 0) {
                     this.placeable[row][col] = this.game.meetsRequirements(cell.getBuilding().requirements);
                  }
                  break;
               }
            }
         }
      }

      if (this.occupiedSlots == null || this.occupiedSlots.length != rows || this.occupiedSlots[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.occupiedSlots = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
      }

      for (int row = 0; row < this.occupiedSlots.length; ++row) {
         for (int col = 0; col < this.occupiedSlots[row].length; ++col) {
            this.occupiedSlots[row][col] = this.placeable[row][col];
         }
      }

      this.focus = null;
      this.hasFocus = false;
      this.hoverUnit = null;
      this.busy = false;
      return true;
   }

   /**
    * Width in world units. At a stage width of 480 and zoom 200 this is 240.
    */
   public final int getViewWidth() {
      return (Screen.getWidth() - 0) * 100 / this.zoom;
   }

   public final int getViewHeight() {
      // The 24-pixel top strip is not part of the map view.
      return (Screen.getHeight() - 24) * 100 / this.zoom;
   }

   public final int getOffsetX() {
      return 0 - this.scrollX;
   }

   public final int getOffsetY() {
      return 24 - this.scrollY;
   }

   @Override
   public final String toString() {
      return "GameForm:" + this.mode + "," + this.updateState + "," + this.debugStep;
   }

    // Whether the bottom bar (route strip and transfer bar) is shown: hidden in auto mode.
    private boolean isFooterVisible() {
        return !autoMode;
    }
}
