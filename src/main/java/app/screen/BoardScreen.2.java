package app.screen;

import app.core.Game;
import app.data.Building;
import app.data.Clue;
import app.game.CityMap;
import app.game.Person;
import app.game.Tile;
import app.game.Unit;
import java.util.Vector;
import kairo.android.common.Bits;
import kairo.android.geom.angle.Trig;
import kairo.android.motion.Tween;
import kairo.android.ui.Sprite;

/**
 * Screen that queues the draw layers for the city map. It collects the visible tiles, then queues
 * each tile's layers with their sort keys and hit flags.
 */
public final class BoardScreen extends BasePanel {
    private static int viewWidth;
    private static int viewHeight;
    private int scrollY;
    private int budget;
    public int state;
    public int scrollX;
    public int subState;
    public int frameCounter;
    public Person selectedPerson;
    public boolean hideStatusIcons;
    private Tile[] spriteList = new Tile[1024];
    private Game game = Game.getInstance();

    static
    {
        viewWidth = 240;
        viewHeight = 216;
    }

    // Collects the tiles inside the view and queues the draw layers of each one.
    private void drawCells(CityMap map, int[] area, int[][] tag)
    {
        boolean editPlaying = game.isEditMode() && game.isPlaying();
        // altView is on only when setting 10 is exactly 1.
        boolean altView = game.settings.values[10] == 1;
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
                    if (tile != null && !tile.marked)
                    {
                        spriteList[budget] = tile;
                        budget++;
                        tile.marked = true;
                    }
                }
            }
        }

        // Marks are cleared before any drawing so that the next call starts with every tile
        // unmarked. A tile left marked would be skipped on every later pass. Clearing here also
        // means the continue statements in the draw loop cannot leave marks behind.
        for (int i = 0; i < budget; i++)
        {
            spriteList[i].marked = false;
        }

        // Turns map positions into screen positions. For posY 100, mul[1] 0 and scrollY 50, drawY
        // = 100 + 24 - 50 = 74.
        int editBonus = (0 - scrollX);
        int mapBonus = (24 - scrollY);

        int aboveFaceAngle = game.settings.values[45];

        Tile[] list = spriteList;
        int listLen = budget;

        // iterate through all available tiles for drawing
        for (int i = 0; i < listLen; i++)
        {
            Tile tile = list[i];

            int drawX = tile.posX + mul[0] + editBonus;
            int drawY = tile.posY + mul[1] + mapBonus;

            int highlightFlags = 0;

            // Tiles with flag 0x200 start highlighted only while editing and playing at once.
            // Later steps may clear or override this.
            if (editPlaying && (tile.flags & 0x200) != 0)
            {
                highlightFlags = 1;
            }

            // The shadow layer is drawn only for single-cell tiles that carry flag 0x10. Its hit
            // flags are 8, 4 or 2, chosen by map, flag 8, setting 56 or the face angle.
            if (!tile.isMultiTile() && (tile.flags & 0x10) != 0)
            {
                short fr = tile.flags;
                int shadowColor;

                if (tile.map.mapIndex == 0)
                {
                    if (Bits.has(fr, 8))
                    {
                        shadowColor = 8;
                    }
                    else if (game.settings.values[56] == 0)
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

                int hit = hitTestArea(area, tag, shadowColor, game.evalSprite(getBuildingSprite(game.buildings[tile.buildingId]), drawX, drawY, tile.variant));

                if (hit != 0)
                {
                    // Packs building, row and col into one id, e.g. building 12, row 5, col 7
                    // gives 120507. Ids stay distinct only while row and col are below 100.
                    int flag = tile.buildingId * 10000 + tile.row * 100;

                    drawTileLayersWithFlags(hit, 10, tile.col + flag, (tile.map.mapIndex * 1000000000) + (tile.level * 50000000) - 1, game.buildings[tile.buildingId].spriteIndex, tile.variant, drawX, drawY, highlightFlags);
                }
            }

            // check draw target
            if (!tile.isHidden())
            {
                Building building = tile.getBuilding();
                Unit unit = tile.getUnit();
                int col = tile.col;
                int row = tile.row;

                if (tile.isMultiTile())
                {
                    int inRowOffset = tile.getStage();
                    short fc = tile.flags;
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
                            Tile k0 = tile.map.floors[tile.level].grid[tile.row - (building.height - 1) + k][tile.col - (building.width - 1) + l];
                            int x = k0.posX + mul[0] + editBonus;
                            int y = k0.posY + mul[1] + mapBonus;

                            int hit = hitTestArea(area, tag, hitFlags, game.evalSprite(game.buildingImages.values[game.buildings[8].spriteIndex], x, y, inRowOffset));

                            if (hit != 0)
                            {
                                // Cells sort in row-major order within the building, but only
                                // while width stays below 10. Otherwise a cell would overtake the
                                // next row.
                                int priority = tile.height + k * 10 + l;

                                drawTileLayersWithFlags(hit, 3, building.typeId * 10000 + row * 100 + col, priority, game.buildings[8].spriteIndex, inRowOffset, x, y, highlightFlags);
                            }
                        }
                    }
                }
                else if (tile.hasWall())
                {
                    // Each pair is a wall flag and its depth offset. The index k is also the frame
                    // of image 49, so reordering rows changes which frame each flag draws.
                    int[][] pairs = {{256, 0}, {32, 0}, {128, 1}, {64, 1}};

                    for (int k = 0; k < pairs.length; k++)
                    {
                        if ((tile.flags & pairs[k][0]) != 0)
                        {
                            int[] ofs = game.evalSprite(game.images.values[49], drawX, drawY, k);

                            int hit = hitTestArea(area, tag, tile.flags, ofs);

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
                    if (building.hasFlag(8192) || (building.typeId == 61 && tile.getElevation() > 0))
                    {
                        highlightFlags = Bits.clear(highlightFlags, 1);
                    }

                    // Category 0 reads unit.children here and below, so such a tile is expected to
                    // have a unit.
                    if ((building.category == 0) && game.isPlaying() && (unit.children.size() > 0) && (((Person) unit.children.firstElement()).state == 5))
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
                        inRowOffset = (tile.map.mapIndex * 1000000000) + tile.level * 50000000;
                    }
                    else
                    {
                        inRowOffset = tile.height;
                    }

                    int level = tile.getElevation();

                    if (building.acceptsLevel(level) && tile.map.floors[tile.level].canPlace(tile.col, tile.row))
                    {
                        highlightFlags = 0;
                    }

                    int[] ofs = game.evalSprite(currentSprite, drawX, drawY, level);

                    int hit = hitTestArea(area, tag, tile.flags, ofs);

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

                                if (tile.map.floors[tile.level].grid[tile.row][tile.col - building.width].getTypeId() != 115)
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

                                if (building.typeId == 108 && game.isEditMode() && game.settings.values[68] == 1)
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
                                    Tile l2 = tile.map.floors[tile.level].grid[tile.row - 1][tile.col + 1];

                                    if (tile.height < l2.height) {
                                        drawTileLayersWithArgs(hit, 3, building.typeId * 10000 + row * 100 + col, l2.height + 1, building.spriteIndex, level, drawX, drawY, highlightFlags, 1);
                                    }
                                }

                                drawTileLayersWithFlags(hit, 3, building.typeId * 10000 + row * 100 + col, inRowOffset, building.spriteIndex, level, drawX, drawY, highlightFlags);
                            }
                        }
                    }

                    // Second hit test with flag 4 removed and 2 added. It is used by the door and
                    // the status icons instead of hit.
                    int hit2 = hitTestArea(area, tag, Bits.remove(tile.flags, (short) 4) | 2, ofs);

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
                    if (building.typeId == 1 && hit != 0 && tile.getElevation() % 2 == 0 && (altView || tile.level == game.settings.values[37]))
                    {
                        int hit3 = hitTestArea(area, tag, 2, ofs);
                        if ((tile.flags & 8) == 0 && hit3 != 0)
                        {
                            Tile aTile = tile.map.floors[tile.level].grid[tile.row][tile.col + 1];
                            int offsetX = aTile.posX + mul[0] + editBonus;
                            int offsetY = aTile.posY + mul[1] + mapBonus;

                            if (tile.map.floors[tile.level - 1].grid[tile.row][tile.col + 1].getTypeId() == 117)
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
                            Person newuni = (Person) tile.map.mapObjects.elementAt(k);
                            if (newuni.layer2 != tile.level) {
                                continue;
                            }

                            int[] cell = tile.map.toCell((int) newuni.posX, (int) newuni.posY);

                            if (tile.col == cell[0] && tile.row == cell[1])
                            {
                                door = true;
                                break;
                            }
                        }

                        int doorId;
                        if (tile.getElevation() == 1)
                        {
                            doorId = 11;
                        }
                        else
                        {
                            doorId = 50;
                        }

                        int subIndex = 0;
                        if (game.isEditMode() && game.settings.values[68] == 1)
                        {
                            subIndex = 4;
                            highlightFlags = 0;
                        }

                        // An open door queues two layers, plus a third only on floors below
                        // setting 37. Edit mode with setting 68 shifts all frames by 4 and drops
                        // the highlight.
                        if (door)
                        {
                            drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.images.values[doorId], 1, 0), doorId, subIndex + 1, drawX, drawY, highlightFlags);
                            drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.images.values[doorId], 2, 0), doorId, subIndex + 2, drawX, drawY, highlightFlags);

                            if (tile.level < game.settings.values[37])
                            {
                                drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.images.values[doorId], 3, 0), doorId, subIndex + 3, drawX, drawY, highlightFlags);
                            }
                        }
                        else
                        {
                            drawTileLayersWithFlags(hit2, 4, (row * 100 + col), game.getSortKey(tile, game.images.values[doorId], 0, 0), doorId, subIndex + 0, drawX, drawY, highlightFlags);
                        }
                    }

                    // Two copies of image 51 are drawn 22 pixels apart, the second 11 pixels
                    // higher. Both keys are 4999 below the tile's key.
                    if (building.typeId == 115 && hit != 0 && tile.getElevation() == 0 && tile.level < game.settings.values[37])
                    {
                        int ofx = drawX + 4;
                        int ofy = drawY + 2;
                        int fc = 0;
                        if (game.isEditMode() && game.settings.values[68] == 1)
                        {
                            fc = 2;
                            highlightFlags = 0;
                        }

                        drawTileLayersWithFlags(hit, 4, (row * 100 + col), game.getSortKey(tile, game.images.values[51], 0, 0) - 4999, 51, fc + 0, ofx, ofy, highlightFlags);

                        int sub = game.getSortKeyAt(tile, game.images.values[51], 0, 0, -11) - 4999;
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
                            drawSpriteItem(tile, hit, drawX, drawY, game.clues[unit.owner].frames[0][0] + 90, 0, highlightFlags);
                        }

                        for (int k = 0; k < building.spriteOffsets[0].length; k++)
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
                            int ofx = building.spriteOffsets[0][k][2] + drawX - 7;
                            int ofy = building.spriteOffsets[0][k][3] + drawY - 9;

                            drawTileLayersWithFlags(hit, 15, mo.frames[0][0], tile.spriteFor(tile.rowFor(ofy - mapBonus)), 0, aa == 1 ? 0 : 1, ofx, ofy, highlightFlags);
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

                        for (int k = 0; k < building.spriteOffsets[0].length; k++)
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
                            int ofx = building.spriteOffsets[0][k][2] + drawX + 10 + 2;
                            int ofy = building.spriteOffsets[0][k][3] + drawY - 5 + 1;

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus) - 1), 118, 0, ofx, ofy - 4, highlightFlags);

                            if (aa == 1) {
                                drawTileLayersWithFlags(hit, 15, mo.frames[0][0], tile.spriteFor(tile.rowFor(ofy - mapBonus)), 0, 0, ofx, ofy - 4, highlightFlags);
                            }
                        }
                    }

                    if (building.typeId == 53 && hit != 0)
                    {
                        for (int k = 0; k < building.spriteOffsets[0].length; k++) {
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }
                            int wh = unit.queueData[k][0];
                            int aa = unit.queueData[k][1];

                            int ofx = building.spriteOffsets[0][k][2] + drawX;
                            int ofy = building.spriteOffsets[0][k][3] + drawY;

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
                        for (int k = 0; k < building.spriteOffsets[0].length; k++) {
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

                            int ofx = building.spriteOffsets[0][popview][2] + drawX;
                            int ofy = building.spriteOffsets[0][popview][3] + drawY;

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
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][0], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 1, 0, 0, sx - 9 + 1, sy - 9, highlightFlags);
                                }
                                if (sprite == 1) {
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][0], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 1, 0, 0, sx - 9 + 1, sy - 10, highlightFlags);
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
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][0], key, 0, 0, px, py, highlightFlags);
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
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 0, sx - 9 + 1, sy - 9, highlightFlags);
                                }
                                if (sprite == 1) {
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 0, sx - 9 + 1, sy - 10, highlightFlags);
                                }
                                if (sprite == 3) {
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 1, sx + 8, sy - 8, highlightFlags);
                                }
                                if (sprite == 4) {
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 2, sx + 8, sy - 9, highlightFlags);
                                }
                                if (sprite == 5) {
                                    drawTileLayersWithFlags(hit, 15, mo.frames[0][1], tile.spriteFor(tile.rowFor(sy - mapBonus)) + 500 + 1, 0, 2, sx + 8, sy - 10, highlightFlags);
                                }
                            }

                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(sy - mapBonus)), 88, sprite, sx, sy, highlightFlags);
                        }
                        else
                        {
                            drawTileLayersWithFlags(hit, 4, 0, tile.spriteFor(tile.rowFor(ofy - mapBonus)), 88, 0, ofx, ofy, highlightFlags);
                        }

                        for (int k = 0; k < building.spriteOffsets[0].length; k++)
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
                            int[] offsets = building.spriteOffsets[0][k];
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
                            drawTileLayersWithFlags(hit, 15, mo.frames[0][0], depth, 0, aa == 1 ? 0 : 1, px, py, highlightFlags);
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

                        for (int k = 0; k < building.spriteOffsets[0].length; k++)
                        {
                            if (unit.queueData[k].length != 0 && unit.queueData[k][0] != -1)
                            {
                                int ofx = building.spriteOffsets[0][k][2] + drawX + 14 - 4;
                                int ofy = building.spriteOffsets[0][k][3] + drawY - 7 - 2;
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

                        for (int k = 0; k < building.spriteOffsets[0].length; k++)
                        {
                            if (unit.queueData[k].length == 0) {
                                continue;
                            }
                            int wh = unit.queueData[k][0];
                            int aa = unit.queueData[k][1];

                            // Only slots with a clue and a nonzero state get image 120.
                            if (wh != -1 && aa != 0)
                            {
                                int ofx = building.spriteOffsets[0][k][2] + drawX - 16 + 8 - 3;
                                int ofy = building.spriteOffsets[0][k][3] + drawY - 8 - 3;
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
                        Person mo = Game.firstUnit(unit, 0);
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

                        int[][] slots = Building.slotOffsets[building.spriteSet[0]];
                        int slotSprite = building.spriteSet[0] + 59;
                        for (int k = 0; k < slots.length; k++)
                        {
                            // Every slot shares the same frame. It blinks between 1 and 2 every 16
                            // animTimer ticks while the first child is in state 5.
                            int frame;
                            if (unit.children.size() > 0) {
                                Person first = (Person) unit.children.firstElement();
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
                            if (!((Person) unit.children.elementAt(k)).hasFlag(256)) {
                                awake = true;
                                break;
                            }
                        }

                        if (awake)
                        {
                            int[] marker = Person.markerOffsets[building.spriteSet[0]];
                            drawTileLayersWithArgs(hit, 4, row * 100 + col, game.getSortKeyAt(tile, game.images.values[71], 0, 0, marker[1]) - 1, 71, 0, drawX + marker[0], drawY + marker[1], highlightFlags, 1);
                        }

                        // This continue also skips every later typeId check for this tile. While
                        // the icons are hidden, nothing after this point is drawn for a category 0
                        // building.
                        if (hideStatusIcons) {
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
                            int per = Tween.curve(ofy, ofy - 15, game.images.values[40].getFrameCount() - 10, age, 50);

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
                    if (building.typeId == 45 && hit != 0 && !tile.map.floors[tile.level].isClear(tile.col, tile.row) && !game.isEditMode())
                    {
                        drawTileLayersWithFlags(hit, 4, 0, tile.height + 1, 97, 0, drawX, drawY, highlightFlags);
                    }

                    if (building.typeId == 137 && tile.getElevation() > 0 && hit != 0)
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
                            baf = Building.overlayTable[mo.frames[0][0]];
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
                                // at a 2:1 slope. Tick 10 gives x9 = 15, so the halves sit at ±30,
                                // ±15.
                                int x9 = 0;
                                if (5 < lastTask[0]) {
                                    x9 = (lastTask[0] - 5) * 3;
                                }

                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 0, drawX - x9 * 2, drawY - x9, highlightFlags);
                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 1, drawX + x9 * 2, drawY + x9, highlightFlags);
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

                                // Closing over the last 20 ticks: x9 drops from 18 by 3 per tick,
                                // reaching 0 six ticks in.
                                int x9 = 18;
                                if (lastTask[0] > building.progressMax - 20) {
                                    x9 = Game.max(18 - (lastTask[0] - (building.progressMax - 20)) * 3, 0);
                                }

                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 0, drawX - x9 * 2, drawY - x9, highlightFlags);
                                drawTileLayersWithFlags(hit, 14, drawX, tile.height + 1000, 75, 1, drawX + x9 * 2, drawY + x9, highlightFlags);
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
                                    face = (lastTask[0] - 25) / baf[0][0] % game.images.values[73].getFrameCount();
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
                        drawTileLayersWithFlags(hit, 12, row * 100 + col, game.getSortKey(tile, currentSprite, 0, 0), 0, game.settings.values[41], currentSprite.getFrame(0, 0)[6] + drawX - 7, drawY + currentSprite.getFrame(0, 0)[7], highlightFlags);
                    }

                    if (tile.buildingId == 126 && altView && game.settings.values[40] != -1)
                    {
                        // Odd values of setting 40 / 100 shift the frame by 7. The box test is
                        // inclusive on every edge, with area as x, y, width, height.
                        int frame = tile.variant + game.settings.values[40] / 100 % 2 * 7;
                        int[] rect = game.evalSprite(getBuildingSprite(game.buildings[tile.buildingId]), drawX, drawY, frame);
                        if (area[0] <= rect[0] + rect[2] && area[1] <= rect[1] + rect[3] && area[0] + area[2] >= rect[0]
                                && area[1] + area[3] >= rect[1])
                        {
                            game.addDrawEntry(0, 3, -1, baseHeight, game.buildings[tile.buildingId].spriteIndex, frame, drawX, drawY, highlightFlags);
                        }
                    }
                }
            }
        }
    }
}
