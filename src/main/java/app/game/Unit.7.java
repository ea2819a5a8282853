/*
 * Builds the draw rows for one unit each frame. layoutItems writes sprite id, frame, ordering
 * value and screen position into the rows of actionData, then stores the number of filled rows in
 * buffTurns. The route is chosen in this order: target kind 13, target kind 9, state 16, then a
 * tile-based path. That last path either draws the building sprite (mode 2) or picks a sprite from
 * the current action id and then from state. The static engine supplies sprite sets, item tables,
 * clock and global values, and map supplies tiles, floors and the scroll offset. After the rows
 * are built, the scroll is added, an anchor point is taken from the sprite layout, and an optional
 * buff pair is placed at that anchor.
 */
package app.game;

import app.battle.Game;
import kairo.android.util.Geometry;
import model.BuildingType;
import model.Building2;
import java.util.Vector;

/**
 * layoutItems reads these public fields and writes actionData, anchorX/anchorY, health,
 * hpCurrent/hpMax and buffTurns from them.
 */
public final class Unit {

    /**
     * Shared by every Unit. layoutItems reads its menuBottom, bodyFont and iconDrawer sprite sets,
     * its clock and its state values, so it must be set before any layout call.
     */
    private static Game engine;
    /**
     * Index into owner.type.frames. When it is at or past that array's length, no offset row is
     * used and every action case skips its position and ordering adjustment.
     */
    private int animTimer;
    /**
     * -1 lets the action and state logic pick the sprite. Any other value becomes the sprite id
     * directly, and the frame stays age wrapped by that sprite's frame count.
     */
    private int facingDir;


    /**
     * Selects the draw path: 16 has its own branch, while 0, 3, 4, 5, 7, 12, 13, 14, 17 and 19 are
     * tested in the default action case.
     */
    public int state;
    public int actionState;
    /**
     * Base vertical pixel offset. With frameIndex2 below as the horizontal one, it places row 0
     * relative to the screen origin passed to layoutItems.
     */
    public int yOffset;
    public int frameIndex2;
    /**
     * Its type.frames supplies the per-action offset row: slots 5 to 7 are added to x, y and the
     * ordering value, and slot 8 is a base sprite. A null owner means no offset and skips the
     * state-3 branch.
     */
    public Unit2 owner;
    /**
     * Gives tile lookups per floor, the floor count, mapIndex and the scroll offset added to every
     * row.
     */
    public CityMap map;
    /**
     * Point relative to the screen origin where the buff rows are drawn. It is left unchanged in
     * mode 2, in the kind-13 branch, when no tile exists, or when no layout part qualifies.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Used with posY for tile lookups on each floor and, cast to int, for the distance tests
     * against tiles of type 131 and 132.
     */
    public float posX;
    public float posY;

    /**
     * With alignY, gates the type-117 ordering bump: the bump applies unless layer2 equals the
     * strictly larger of the two.
     */
    private int alignX;
    private int alignY;

    /**
     * With flag 1024 in state 16, this unit's action 67 shifts our y by the same amount and in the
     * same direction.
     */
    public Unit formation;

    /**
     * In state 4, its type.layouts[0][0] supplies the sprite base and offsets. Null leaves the
     * walking sprite.
     */
    public Unit2 target;

    /**
     * Subtracted from the y of row 0 and of the kind-9 top-floor row.
     */
    public int baseOffset;
    /**
     * Floor index of the unit. CityMap.cellToPixel turns it into a pixel height, and it selects
     * which floor's tile is looked up.
     */
    public int layer2;
    /**
     * A non-empty vector, with target kind 2, adds 25 to the body sprite id.
     */
    public Vector children;

    /**
     * When non-null and slot 1 is not -1, two extra rows (sprites 105 and 106) are appended at the
     * anchor.
     */
    public int[] buff;

    /**
     * Direction 0 to 3, added to sprite bases. Action 40 rotates it modulo 4, so facing+5 stays
     * within sprites 5 to 8.
     */
    public int facing;
    /**
     * Tick counter used directly or divided into frames by most sprites, and for the state-12
     * timing windows.
     */
    public int age;
    /**
     * Overwritten from slot 5 of the current action in cases 34, 35, 36, 44 and 79.
     */
    public int health;
    /**
     * Tick counter for states 3, 5 and 19 when the current action is not 47.
     */
    public int cursor;
    /**
     * Set by layoutItems to the number of leading actionData rows filled. It is 0 when the unit
     * has no tile and nothing is drawn.
     */
    public int buffTurns;
    public int assignedSlot;
    /**
     * 2 selects the building-sprite path with no anchor update. In state 12, 1 selects the
     * sprite-43 timing.
     */
    public int mode;
    /**
     * A value of 1 delays the action-43 animation by 12 more ticks.
     */
    public int workMode;
    /**
     * With state 17, an empty vector picks sprite 22.
     */
    public Vector pending;
    /**
     * layoutItems stores its screenY here and its screenX in hpCurrent below.
     */
    public int hpMax;
    public int hpCurrent;

    /**
     * Output rows. Slot 2 is an ordering value, slot 3 the sprite id, slot 4 the frame, slots 5
     * and 6 x and y, and slot 8 a 0 to 255 value set only by the top-floor row. Overlays are
     * copies of row 0 then edited, so there must be rows for every overlay plus the two buff rows.
     */
    public int[][] actionData;

    /**
     * getTarget() and map must be non-null, since both are read before any check. The result is
     * left in actionData rows 0 to buffTurns-1.
     */
    public final void layoutItems(int screenX, int screenY) {
        BuildingType building = getTarget();
        // The origin is only recorded here; the rest of the method uses the parameters directly.
        this.hpCurrent = screenX;
        this.hpMax = screenY;

        // Kind 13 fills a fixed two-row set and returns early. Neither the map scroll, the anchor
        // nor the buff rows are applied on this path.
        if (building.kind == 13) {
            int[] entry = this.actionData[0];
            entry[1] = -1;
            entry[0] = 1;
            // Row 0 is lifted by layer2's pixel height, while the second row uses floor 0, so that
            // row stays at ground level however high the unit is.
            entry[5] = this.frameIndex2 + screenX;
            entry[6] = this.yOffset + screenY - CityMap.cellToPixel(this.layer2);
            entry[3] = 49;
            // The frame loops with age over menuBottom sprite 49's frame count.
            entry[4] = this.age % engine.menuBottom.sprites[49].getFrameCount();
            // The maximum int keeps this row at the top of the ordering values; the second row
            // uses a fixed 50000001.
            entry[2] = Integer.MAX_VALUE;
            for (int i = this.map.floors.length - 1; i > 0; i--) {
                Tile t2 = this.map.tileAt(i, this.posX, this.posY);
                if (t2 != null && !t2.isEmpty() && t2.getType() != 10 && (!t2.isCovered() || t2.coverId != -1)) {
                    break;
                }
            }
            // Row 1 starts as a copy of row 0, so slots not rewritten (such as slot 1) carry over.
            System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                    this.actionData[0].length);
            int[] shadow = this.actionData[1];
            shadow[0] = 4;
            shadow[5] = this.frameIndex2 + screenX;
            shadow[6] = this.yOffset + screenY - CityMap.cellToPixel(0);
            shadow[3] = 96;
            shadow[4] = 0;
            shadow[2] = 50000001;
            // Exactly two rows are drawn for this kind.
            this.buffTurns = 2;
            return;
        }

        int unitX = this.frameIndex2;
        int offsetY = this.yOffset;
        // buildingY is yOffset less evaluateCost(). It feeds row 0's y and the height passed to
        // the tile distance that becomes the ordering value.
        int buildingY = offsetY - evaluateCost();
        int[] entry = this.actionData[0];
        entry[1] = -1;
        entry[5] = unitX + screenX;
        entry[6] = buildingY + screenY - this.baseOffset;
        // Slot 0 is 1 on map 0 and 2 on every other map; the overlays below overwrite it with 4 or
        // 16.
        if (this.map.mapIndex == 0) {
            entry[0] = 1;
        } else {
            entry[0] = 2;
        }

        int drawIdx;

        // Kind 9 uses bodyFont sprite 10 in state 0 or 11 otherwise, with a near-maximum ordering
        // value. It adds a top-floor row when the highest floor has a tile at the unit's position.
        if (building.kind == 9) {
            int hpBlockY = CityMap.cellToPixel(this.layer2);
            int[] currentAction = peekQueue();
            // For action 67, slot 1 is compared with layer2 and slot 2 is a pixel amount. Below
            // slot 1, y decreases by the amount and hpBlockY grows; at or above it, the reverse.
            // For example, layer2 1 with {67, 2, 8} gives entry[6] minus 8.
            if (currentAction != null && currentAction[0] == 67) {
                if (this.layer2 < currentAction[1]) {
                    hpBlockY += currentAction[2];
                    entry[6] -= currentAction[2];
                } else {
                    hpBlockY -= currentAction[2];
                    entry[6] += currentAction[2];
                }
            }
            entry[2] = 2147483646;
            if (this.state == 0) {
                entry[3] = 10;
            } else {
                entry[3] = 11;
            }
            entry[4] = this.age % engine.bodyFont.sprites[entry[3]].getFrameCount();

            int topFloor = this.map.getHighestFloor();
            if (this.map.tileAt(topFloor, this.posX, this.posY) != null) {
                // The top-floor row copies row 0 before overriding slots, so its sprite set is
                // still decided by the copied slot 3 being replaced with 12.
                System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                        this.actionData[0].length);
                this.actionData[1][1] = 0;
                this.actionData[1][0] = 16;
                this.actionData[1][5] = unitX + screenX;
                this.actionData[1][6] = offsetY - CityMap.cellToPixel(topFloor) + screenY - this.baseOffset;
                // 2147483646 minus one gives 2147483645, one below the body row.
                this.actionData[1][2]--;
                this.actionData[1][4] = 0;
                this.actionData[1][3] = 12;
                // Slot 8 falls by one for each pixel hpBlockY exceeds the top floor's height,
                // clamped to 0..255. A gap of 100 gives 155, a gap of 255 or more gives 0, and a
                // negative gap clamps to 255.
                this.actionData[1][8] = Game.clampInt(255 - (hpBlockY - CityMap.cellToPixel(topFloor)) * 1, 0, 255);
                drawIdx = 2;
            } else {
                drawIdx = 1;
            }

        } else if (this.state == 16) {
            int[] currentAction = peekQueue();
            Tile t = this.map.tileAt(this.layer2, this.posX, this.posY);
            int anchorId = 1000000000 * this.map.mapIndex + 50000000 * this.layer2;
            if (t != null) {
                anchorId = t.getDistance(buildingY + CityMap.cellToPixel(this.layer2));
            }
            // With flag 1024, the formation unit's floor-change action moves this unit's y exactly
            // as action 67 moves its own.
            if (hasFlag(1024) && this.formation != null) {
                int[] groundAction = this.formation.peekQueue();
                if (groundAction != null && groundAction[0] == 67) {
                    if (this.formation.layer2 < groundAction[1]) {
                        entry[6] -= groundAction[2];
                    } else {
                        entry[6] += groundAction[2];
                    }
                }
            }
            // Action 69 moves y up by slot 2 and action 70 moves it down by slot 2.
            if (currentAction != null && (currentAction[0] == 69 || currentAction[0] == 70)) {
                boolean up = currentAction[0] == 69;
                if (up) {
                    entry[6] -= currentAction[2];
                } else {
                    entry[6] += currentAction[2];
                }
                // Without flag 512, going up with a floor above takes that tile's elevation plus
                // one. Going down, or going up from the top floor, adds one 50,000,000 band. Going
                // up with no tile above leaves the value unchanged.
                if (!hasFlag(512)) {
                    if (currentAction[0] == 69 && this.layer2 + 1 < this.map.floors.length) {
                        Tile above = this.map.tileAt(this.layer2 + 1, this.posX, this.posY);
                        if (above != null) {
                            anchorId = above.elevation + 1;
                        }
                    } else {
                        anchorId += 50000000;
                    }
                }
                entry[2] = anchorId;
                entry[3] = 58;
                // The frame advances only while going up: slot 3 is divided by itemTable[58][1],
                // then wrapped. For example, slot 3 of 12 with divisor 4 gives frame 3. Going down
                // shows frame 0.
                if (up) {
                    entry[4] = currentAction[3] / Game.itemTable[58][1]
                            % engine.menuBottom.sprites[58].getFrameCount();
                } else {
                    entry[4] = 0;
                }
                drawIdx = 1;
            } else {
                // With no climb action, the bare map-and-floor band is used without tile distance,
                // showing sprite 58 at frame 0.
                entry[2] = 1000000000 * this.map.mapIndex + 50000000 * this.layer2;
                entry[3] = 58;
                entry[4] = 0;
                drawIdx = 1;
            }

        } else {
            // No tile at the unit's floor and position means nothing is drawn this frame
            // (buffTurns 0), and the anchor keeps its last value.
            Tile t = this.map.tileAt(this.layer2, this.posX, this.posY);
            if (t == null) {
                this.buffTurns = 0;
                return;
            }
            entry[2] = t.getDistance(CityMap.cellToPixel(this.layer2) + buildingY);
            // Defaults are the walking sprite facing+5 with frame age; both may be replaced below,
            // and the frame is wrapped later.
            entry[3] = this.facing + 5;
            entry[4] = this.age;
            // For example, alignX 1, alignY 3 and layer2 3 give no bump, because layer2 equals the
            // larger value. With layer2 1, the ordering value rises by 25,000,000.
            if (t.getType() == 117 && !t.isOccupied()
                    && (this.alignX >= this.alignY || this.alignY != this.layer2)
                    && (this.alignX <= this.alignY || this.alignX != this.layer2)) {
                entry[2] += 25000000;
            }

            // Mode 2 draws the building's spriteId from bodyFont at one frame per ten ticks, 100
            // above the tile value. A second row sits one below it, at frame 0, with its sprite
            // set by building.kind: 3 gives 1, 4 or 5 gives 4, 6 or 7 gives 7, 8 gives 9, and
            // other kinds keep spriteId. This path skips the later frame wrap.
            if (this.mode == 2) {
                entry[3] = building.spriteId;
                entry[4] = this.age / 10 % engine.bodyFont.sprites[entry[3]].getFrameCount();
                entry[2] += 100;
                System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                        this.actionData[0].length);
                this.actionData[1][2] = entry[2] - 1;
                this.actionData[1][4] = 0;
                if (building.kind == 3) {
                    this.actionData[1][3] = 1;
                }
                if (building.kind == 4 || building.kind == 5) {
                    this.actionData[1][3] = 4;
                }
                if (building.kind == 6 || building.kind == 7) {
                    this.actionData[1][3] = 7;
                }
                if (building.kind == 8) {
                    this.actionData[1][3] = 9;
                }
                drawIdx = 2;
            } else {
                drawIdx = 1;
                // Any exception inside, such as an index outside a sprite or item table, is caught
                // below. Rows and drawIdx keep whatever was written before it.
                try {
                    if (this.facingDir != -1) {
                        entry[3] = this.facingDir;
                    } else {
                        int[] offset = null;
                        // The offset row comes from the owner's type.frames at animTimer. Every
                        // action case below adds its slots 5, 6 and 7 when it exists.
                        if (this.owner != null) {
                            Building2 type = this.owner.type;
                            if (this.animTimer < type.frames.length) {
                                offset = type.frames[this.animTimer];
                            }
                        }

                        int[] currentAction = peekQueue();
                        int actionId = -1;
                        int actionArg = 0;
                        if (currentAction != null) {
                            actionId = currentAction[0];
                            // An action with only one slot leaves actionArg at 0. actionArg is the
                            // tick counter most cases turn into a frame.
                            if (1 < currentAction.length) {
                                actionArg = currentAction[1];
                            }
                        }

                        // Each case sets sprite and frame from actionArg. Ids without a case fall
                        // through to the state checks in default, with actionId -1 when there is
                        // no current action.
                        switch (actionId) {
                            // Frame 1 for ticks 0 to 9 and frame 2 for 10 to 13, then alternating
                            // 4 and 5 every five ticks. actionArg 24 gives (10/5)%2+4 = 4, and 29
                            // gives 5.
                            case 34 -> {
                                entry[3] = this.facing + 13;
                                if (actionArg < 10) {
                                    entry[4] = 1;
                                } else if (actionArg < 14) {
                                    entry[4] = 2;
                                } else {
                                    entry[4] = (actionArg - 14) / 5 % 2 + 4;
                                }
                                // Cases 35, 36, 44 and 79 also copy slot 5 of the action into
                                // health.
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Frames 0, 1 and 2 change at ticks 15 and 40 on the facing-based set
                            // starting at 35.
                            case 35 -> {
                                entry[3] = this.facing + 35;
                                if (actionArg < 15) {
                                    entry[4] = 0;
                                } else if (actionArg < 40) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = 2;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Fixed sprite 40 steps through frames 0 to 4 at ticks 5, 10, 20 and
                            // 40, then returns to 0 from tick 50.
                            case 36 -> {
                                entry[3] = 40;
                                if (actionArg < 5) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 1;
                                } else if (actionArg < 20) {
                                    entry[4] = 2;
                                } else if (actionArg < 40) {
                                    entry[4] = 3;
                                } else if (actionArg < 50) {
                                    entry[4] = 4;
                                } else {
                                    entry[4] = 0;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 37 -> {
                                entry[3] = 45;
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Frame 0, then 2 for ticks 6 to 9, 1 for 10 and 11, 2 again for 12 to
                            // 19, and 0 afterwards.
                            case 38 -> {
                                entry[3] = this.facing + 61;
                                if (actionArg < 6) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 2;
                                } else if (actionArg < 12) {
                                    entry[4] = 1;
                                } else if (actionArg < 20) {
                                    entry[4] = 2;
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Frames 5, 6 and 7 last one tick each, at ticks 70, 71 and 72; from
                            // tick 73 frame 8 holds.
                            case 39 -> {
                                entry[3] = 57;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (actionArg < 20) {
                                    entry[4] = 1;
                                } else if (actionArg < 35) {
                                    entry[4] = 0;
                                } else if (actionArg < 40) {
                                    entry[4] = 2;
                                } else if (actionArg < 45) {
                                    entry[4] = 3;
                                } else if (actionArg < 70) {
                                    entry[4] = 4;
                                } else if (actionArg < 71) {
                                    entry[4] = 5;
                                } else if (actionArg < 72) {
                                    entry[4] = 6;
                                } else if (actionArg < 73) {
                                    entry[4] = 7;
                                } else {
                                    entry[4] = 8;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // The frame tested here is age, from slot 4 above, not actionArg.
                            // During ages 30 to 35 the sprite turns forward one quarter every two
                            // ticks; during 66 to 71 it turns back; the frame becomes 0. For
                            // example, facing 3 at age 32 gives step 2 and (3+2)%4+5 = 6.
                            case 40 -> {
                                entry[3] = this.facing + 5;
                                int frame = entry[4];
                                if (30 <= frame && frame < 36) {
                                    int step = frame - 30;
                                    if (step < 2) {
                                        entry[3] = (this.facing + 1) % 4 + 5;
                                    } else if (step < 4) {
                                        entry[3] = (this.facing + 2) % 4 + 5;
                                    } else if (step < 6) {
                                        entry[3] = (this.facing + 3) % 4 + 5;
                                    }
                                    entry[4] = 0;
                                }
                                if (66 <= frame && frame < 72) {
                                    int step = frame - 66;
                                    if (step < 2) {
                                        entry[3] = (this.facing + 3) % 4 + 5;
                                    } else if (step < 4) {
                                        entry[3] = (this.facing + 2) % 4 + 5;
                                    } else if (step < 6) {
                                        entry[3] = (this.facing + 1) % 4 + 5;
                                    }
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 41 -> {
                                entry[3] = this.facing + 5;
                                // Counts from tick 20 in cycles of 60. Three-tick windows at
                                // phases 0, 15, 30 and 45 keep the walking sprite; all other ticks
                                // show facing+21 frame 1. Slot 1 of 36 gives phase 16 (walking),
                                // and 40 gives phase 20.
                                int elapsed = currentAction[1] - 20;
                                int phase = elapsed % 60;
                                if (elapsed >= 0
                                        && phase != 0
                                        && phase != 1
                                        && phase != 2
                                        && phase != 45
                                        && phase != 46
                                        && phase != 47
                                        && phase != 15
                                        && phase != 16
                                        && phase != 17
                                        && phase != 30
                                        && phase != 31
                                        && phase != 32) {
                                    entry[3] = this.facing + 21;
                                    entry[4] = 1;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 42 -> {
                                // Facings 0 and 1 use sprite 46, others 47. From tick 5, a 30-tick
                                // cycle shows frames 0 to 3 for two ticks each, frame 4 for phases
                                // 8 to 12, and 0 for the rest. Slot 1 of 12 gives phase 7, frame
                                // 3.
                                if (this.facing != 1 && this.facing != 0) {
                                    entry[3] = 47;
                                } else {
                                    entry[3] = 46;
                                }
                                int elapsed = currentAction[1] - 5;
                                entry[4] = 0;
                                if (elapsed >= 0) {
                                    int phase = elapsed % 30;
                                    if (phase < 2) {
                                        entry[4] = 0;
                                    } else if (phase < 4) {
                                        entry[4] = 1;
                                    } else if (phase < 6) {
                                        entry[4] = 2;
                                    } else if (phase < 8) {
                                        entry[4] = 3;
                                    } else if (phase < 13) {
                                        entry[4] = 4;
                                    } else {
                                        entry[4] = 0;
                                    }
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 43 -> {
                                if (this.facing != 1 && this.facing != 0) {
                                    entry[3] = 47;
                                } else {
                                    entry[3] = 46;
                                }
                                // Same frames over a 24-tick cycle starting at tick 8, or tick 20
                                // when workMode is 1. With workMode 1, actionArg 30 gives phase 10
                                // and frame 4. Before the start, the frame stays 0.
                                int elapsed = actionArg - 8;
                                if (this.workMode == 1) {
                                    elapsed -= 12;
                                }
                                entry[4] = 0;
                                if (elapsed >= 0) {
                                    int phase = elapsed % 24;
                                    if (phase < 2) {
                                        entry[4] = 0;
                                    } else if (phase < 4) {
                                        entry[4] = 1;
                                    } else if (phase < 6) {
                                        entry[4] = 2;
                                    } else if (phase < 8) {
                                        entry[4] = 3;
                                    } else if (phase < 13) {
                                        entry[4] = 4;
                                    } else {
                                        entry[4] = 0;
                                    }
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Sprite 67 holds frame 2 to tick 17 and 3 to tick 35. It then steps 4
                            // to 9 every two ticks, holds 3 from tick 50, and ends on 2 from tick
                            // 60.
                            case 44 -> {
                                entry[3] = 67;
                                if (actionArg < 18) {
                                    entry[4] = 2;
                                } else if (actionArg < 36) {
                                    entry[4] = 3;
                                } else if (actionArg < 40) {
                                    entry[4] = 4;
                                } else if (actionArg < 42) {
                                    entry[4] = 5;
                                } else if (actionArg < 44) {
                                    entry[4] = 6;
                                } else if (actionArg < 46) {
                                    entry[4] = 7;
                                } else if (actionArg < 48) {
                                    entry[4] = 8;
                                } else if (actionArg < 50) {
                                    entry[4] = 9;
                                } else if (actionArg < 60) {
                                    entry[4] = 3;
                                } else {
                                    entry[4] = 2;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Sprite 68 shows 1, then 2 from tick 5, back to 1 from 35, and 0 from
                            // 40.
                            case 45 -> {
                                entry[3] = 68;
                                if (actionArg < 5) {
                                    entry[4] = 1;
                                } else if (actionArg < 35) {
                                    entry[4] = 2;
                                } else if (actionArg < 40) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 46 -> {
                                entry[3] = 69;
                                // A non-positive actionArg stays on frame 0.
                                if (actionArg > 0) {
                                    if (actionArg < 5) {
                                        entry[4] = 1;
                                    } else if (actionArg < 10) {
                                        entry[4] = 2;
                                    } else {
                                        entry[4] = 0;
                                    }
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 51 -> {
                                // Ticks 15 to 24 show facing+41 frame 1; all other ticks show
                                // facing+1 frame 0.
                                if (15 <= actionArg && actionArg < 25) {
                                    entry[3] = this.facing + 41;
                                    entry[4] = 1;
                                } else {
                                    entry[3] = this.facing + 1;
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 52 -> {
                                // Ticks 1 to 7 and 35 to 44 show facing+41 frame 1; otherwise the
                                // walking sprite stays, at frame 0.
                                if (actionArg > 0 && actionArg < 8
                                        || 35 <= actionArg && actionArg < 45) {
                                    entry[3] = this.facing + 41;
                                    entry[4] = 1;
                                } else {
                                    entry[4] = 0;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Uses the case-39 timing with sprite 71 up to tick 80. It then
                            // switches to sprite 73 with frames 0 and 1, and from tick 91
                            // alternates 2 and 3 every four ticks: tick 95 gives (4/4)%2+2 = 3.
                            case 74 -> {
                                entry[3] = 71;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (actionArg < 20) {
                                    entry[4] = 1;
                                } else if (actionArg < 35) {
                                    entry[4] = 0;
                                } else if (actionArg < 40) {
                                    entry[4] = 2;
                                } else if (actionArg < 45) {
                                    entry[4] = 3;
                                } else if (actionArg < 70) {
                                    entry[4] = 4;
                                } else if (actionArg < 71) {
                                    entry[4] = 5;
                                } else if (actionArg < 81) {
                                    entry[4] = 6;
                                } else {
                                    entry[3] = 73;
                                    if (actionArg < 86) {
                                        entry[4] = 0;
                                    } else if (actionArg < 91) {
                                        entry[4] = 1;
                                    } else {
                                        entry[4] = (actionArg - 91) / 4 % 2 + 2;
                                    }
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            case 75 -> {
                                entry[3] = 72;
                                if (actionArg < 5) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = (actionArg - 10) / 4 % 2 + 2;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    // Unlike other cases, the offset's y is applied three pixels
                                    // higher; case 78 does the same.
                                    entry[6] += offset[6] - 3;
                                    entry[2] += offset[7];
                                }
                            }
                            case 76 -> {
                                entry[3] = 73;
                                if (actionArg < 5) {
                                    entry[4] = 0;
                                } else if (actionArg < 10) {
                                    entry[4] = 1;
                                } else {
                                    entry[4] = (actionArg - 10) / 4 % 2 + 2;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Slot 2 of the action bounds the end. Frame 0 shows for ticks below
                            // 10 and frame 3 from slot 2 minus 10 on; between, frames 1 and 2
                            // alternate every eight ticks. With slot 2 of 60, tick 26 gives
                            // (16/8)%2+1 = 1, and tick 55 gives 3.
                            case 77 -> {
                                entry[3] = 74;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (currentAction[2] - 10 <= actionArg) {
                                    entry[4] = 3;
                                } else {
                                    entry[4] = (actionArg - 10) / 8 % 2 + 1;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                            }
                            // Same timing as case 77 with sprite 75, plus the three-pixel lift.
                            case 78 -> {
                                entry[3] = 75;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (currentAction[2] - 10 <= actionArg) {
                                    entry[4] = 3;
                                } else {
                                    entry[4] = (actionArg - 10) / 8 % 2 + 1;
                                }
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6] - 3;
                                    entry[2] += offset[7];
                                }
                            }
                            case 79 -> {
                                entry[3] = 76;
                                if (actionArg < 10) {
                                    entry[4] = 0;
                                } else if (actionArg < 25) {
                                    entry[4] = 2;
                                } else if (actionArg < 45) {
                                    entry[4] = 3;
                                } else if (actionArg < 60) {
                                    entry[4] = 4;
                                } else if (actionArg < 75) {
                                    entry[4] = 5;
                                } else {
                                    entry[4] = 0;
                                }
                                this.health = currentAction[5];
                                if (offset != null) {
                                    entry[5] += offset[5];
                                    entry[6] += offset[6];
                                    entry[2] += offset[7];
                                }
                                // A target building with frameId other than -1 adds a sprite-77
                                // row showing that frame, ordered one above the body.
                                if (building.frameId != -1) {
                                    System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                                            this.actionData[0].length);
                                    this.actionData[1][0] = 4;
                                    this.actionData[1][2] = entry[2] + 1;
                                    this.actionData[1][3] = 77;
                                    this.actionData[1][4] = building.frameId;
                                    drawIdx = 2;
                                }
                            }
                            default -> {
                                // State 17 with nothing pending plays sprite 22 at age /
                                // itemTable[22][1].
                                if (this.state == 17 && this.pending.size() == 0) {
                                    entry[3] = 22;
                                    entry[4] = this.age / Game.itemTable[22][1]
                                            % engine.menuBottom.sprites[22].getFrameCount();
                                } else if (this.state == 13) {
                                    entry[3] = 24;
                                    entry[4] = this.age / Game.itemTable[24][1]
                                            % engine.menuBottom.sprites[24].getFrameCount();
                                } else if (this.state == 14) {
                                    entry[4] = 0;
                                    // State 14 shows sprite 24 only when global value 45 is 5, 6
                                    // or 7; otherwise the walking sprite stays at frame 0.
                                    int targetId = engine.state.values[45];
                                    if (targetId == 7 || targetId == 5 || targetId == 6) {
                                        entry[3] = 24;
                                        entry[4] = this.age / Game.itemTable[24][1]
                                                % engine.menuBottom.sprites[24].getFrameCount();
                                    }
                                } else if (this.state == 12) {
                                    entry[4] = 0;
                                    // In mode 1, ages 0 to 9 and 30 to 39 flash sprite 43 frame 1.
                                    // Other modes flash sprite 41 frame 2 at ages 5 to 14 and 25
                                    // to 34, and switch to sprite 54 from age 43.
                                    if (this.mode == 1) {
                                        if (this.age >= 0 && this.age < 10) {
                                            entry[3] = 43;
                                            entry[4] = 1;
                                        }
                                        if (30 <= this.age && this.age < 40) {
                                            entry[3] = 43;
                                            entry[4] = 1;
                                        }
                                    } else {
                                        if (5 <= this.age && this.age < 15) {
                                            entry[3] = 41;
                                            entry[4] = 2;
                                        }
                                        if (25 <= this.age && this.age < 35) {
                                            entry[3] = 41;
                                            entry[4] = 2;
                                        }
                                        if (43 <= this.age) {
                                            entry[3] = 54;
                                            entry[4] = 0;
                                        }
                                        // Two windows add a sprite-86 row 6 pixels right and 12
                                        // up: ages 1 to 14 with frame 1, and 26 to 39 with frame
                                        // 0. They never overlap, so at most one row is added. Ages
                                        // 1 to 6 and 32 to 39 nudge it one pixel further right and
                                        // up.
                                        if (this.age > 0 && this.age < 15) {
                                            System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                                                    this.actionData[0].length);
                                            this.actionData[1][0] = 4;
                                            this.actionData[1][5] += 6;
                                            this.actionData[1][6] -= 12;
                                            this.actionData[1][2] = entry[2] - 1;
                                            this.actionData[1][3] = 86;
                                            this.actionData[1][4] = 1;
                                            if (this.age < 7) {
                                                this.actionData[1][5]++;
                                                this.actionData[1][6]--;
                                            }
                                            drawIdx = 2;
                                        }
                                        if (25 < this.age && this.age < 40) {
                                            System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                                                    this.actionData[0].length);
                                            this.actionData[drawIdx][0] = 4;
                                            this.actionData[drawIdx][5] += 6;
                                            this.actionData[drawIdx][6] -= 12;
                                            this.actionData[drawIdx][2] = entry[2] - 1;
                                            this.actionData[drawIdx][3] = 86;
                                            this.actionData[drawIdx][4] = 0;
                                            if (32 <= this.age) {
                                                this.actionData[drawIdx][5]++;
                                                this.actionData[drawIdx][6]--;
                                            }
                                            drawIdx++;
                                        }
                                    }
                                } else if (this.state == 4) {
                                    // The sprite base is slot 8 of the target layout. When
                                    // itemTable[base][2] is not -1, facing is added to it: 20 with
                                    // facing 2 gives 22. The frame is 0.
                                    if (this.target != null) {
                                        int[] targetFrame = this.target.type.layouts[0][0];
                                        int baseFrame = targetFrame[8];
                                        entry[3] = Game.itemTable[baseFrame][2] != -1
                                                ? Game.itemTable[baseFrame][2] + this.facing
                                                : baseFrame;
                                        entry[5] += targetFrame[5];
                                        entry[6] += targetFrame[6];
                                        entry[2] += targetFrame[7];
                                        entry[4] = 0;
                                    }
                                } else if ((this.state == 3 || actionId == 47) && this.owner != null) {
                                    Building2 type = this.owner.type;
                                    // The counter is cursor, or actionArg under action 47. The
                                    // kind overrides below are chosen before the division at the
                                    // frame line, so the divisor matches the final sprite.
                                    if (actionId != 47) {
                                        actionArg = this.cursor;
                                    }
                                    if (offset != null) {
                                        int baseFrame = offset[8];
                                        if (Game.itemTable[baseFrame][2] != -1) {
                                            baseFrame = Game.itemTable[baseFrame][2] + this.facing;
                                        }
                                        if (type.kind == 136 && actionArg >= 8) {
                                            baseFrame = 39;
                                        }
                                        // For example, kind 66 with capacity 50 shows sprite 70
                                        // for counter values 5 to 39.
                                        if (type.kind == 66 && 5 <= actionArg && actionArg < type.capacity - 10) {
                                            baseFrame = 70;
                                        }
                                        if (type.kind == 55 && !building.isLocked() && !building.hasArmor()) {
                                            baseFrame = 55;
                                        }
                                        entry[3] = baseFrame;
                                        entry[5] += offset[5];
                                        entry[6] += offset[6];
                                        entry[2] += offset[7];
                                        entry[4] = actionArg / Game.itemTable[baseFrame][1];
                                        // These overrides come after the division and set their
                                        // own frame.
                                        if (type.kind == 59 && hasFlag(2048)) {
                                            entry[3] = 68;
                                            entry[4] = 2;
                                        }
                                        // Counter 48 gives 48/6 = 8, even, so sprite 61 frame 2
                                        // shows; counter 54 gives 9, odd, and keeps the computed
                                        // sprite.
                                        if (type.kind == 138 && 43 <= actionArg && actionArg < 180
                                                && actionArg / 6 % 2 == 0) {
                                            entry[3] = 61;
                                            entry[4] = 2;
                                        }
                                    }
                                    // Sprite 25 with a building frameId adds the same sprite-77
                                    // row as case 79.
                                    if (entry[3] == 25 && building.frameId != -1) {
                                        System.arraycopy(this.actionData[0], 0, this.actionData[1], 0,
                                                this.actionData[0].length);
                                        this.actionData[1][0] = 4;
                                        this.actionData[1][2] = entry[2] + 1;
                                        this.actionData[1][3] = 77;
                                        this.actionData[1][4] = building.frameId;
                                        drawIdx = 2;
                                    }
                                } else if (this.state == 5) {
                                    // Same base lookup as state 3, with no kind overrides. The
                                    // frame is cursor, or actionArg under action 47, divided by
                                    // the base's itemTable slot 1.
                                    int frame = this.cursor;
                                    if (actionId == 47) {
                                        frame = actionArg;
                                    }
                                    if (offset != null) {
                                        int baseFrame = offset[8];
                                        if (Game.itemTable[baseFrame][2] != -1) {
                                            baseFrame = Game.itemTable[baseFrame][2] + this.facing;
                                        }
                                        entry[3] = baseFrame;
                                        entry[5] += offset[5];
                                        entry[6] += offset[6];
                                        entry[2] += offset[7];
                                        entry[4] = frame / Game.itemTable[baseFrame][1];
                                    }
                                } else if (this.state == 19) {
                                    // From cursor 40, the unit freezes on sprite 10 for facings 0
                                    // and 1, or 11 otherwise, at frame 0.
                                    if (this.cursor >= 40) {
                                        entry[3] = 11;
                                        if (this.facing == 0 || this.facing == 1) {
                                            entry[3] = 10;
                                        }
                                        entry[4] = 0;
                                    }
                                } else if (this.state == 7) {
                                    entry[3] = 22;
                                    entry[4] = this.age / Game.itemTable[entry[3]][1];
                                } else if (this.state == 0 && !t.isOccupied()) {
                                    int tileType = t.getType();
                                    if (tileType == 132) {
                                        Building2 building2 = t.getBuilding();
                                        // Both points go through engine.getOffsetPair. The box
                                        // spans width×44 by height×21 pixels ending at the tile
                                        // point, inset 15 pixels on each side horizontally, 4
                                        // pixels at the top and 8 at the bottom.
                                        int[] unitCoords = engine.getOffsetPair((int) this.posX, (int) this.posY);
                                        int ux = unitCoords[0];
                                        int uy = unitCoords[1];

                                        int[] refCoord = engine.getCellInfo(t.tileX, t.tileY);
                                        int[] tileBounds = engine.getOffsetPair(refCoord[0] + 22, refCoord[1] + 21);

                                        int hx = building2.width * 44;
                                        int hy = building2.height * 21;

                                        if (Geometry.overlaps(ux, uy, tileBounds[0] - hx + 15, tileBounds[1] - hy + 4,
                                                hx - 30, hy - 12)) {
                                            entry[3] = this.facing + 17;
                                            entry[4] = this.age / Game.itemTable[entry[3]][1];
                                        }
                                    } else if (tileType == 131) {
                                        int[] refCoord = engine.getCellInfo(t.tileX, t.tileY);
                                        // The test is a radius of 12 around the point 22 right and
                                        // 1 up from the tile reference. dx 20 and dy 5 give
                                        // scaledDx 8 and 25+64 = 89 < 144, so the unit counts as
                                        // near.
                                        int dx = refCoord[0] + 22 - (int) this.posX;
                                        int dy = refCoord[1] - 1 - (int) this.posY;
                                        // squash the horizontal distance to the tile's aspect ratio
                                        int scaledDx = dx * 21 / 47;
                                        if (dy * dy + scaledDx * scaledDx < 144) {
                                            entry[3] = this.facing + 17;
                                            entry[4] = this.age / Game.itemTable[entry[3]][1];
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Every sprite picked above has its frame wrapped by menuBottom's frame count,
                    // so tick-derived frames past the end loop back.
                    entry[4] %= engine.menuBottom.sprites[entry[3]].getFrameCount();

                    // Only sprite 3 gets a copy of the body in the next row, ordered two higher,
                    // with the same sprite id.
                    if (3 <= entry[3] && entry[3] <= 3) {
                        System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                                this.actionData[0].length);
                        this.actionData[drawIdx][2] = entry[2] + 2;
                        this.actionData[drawIdx][3] = entry[3] - 3 + 3;
                        drawIdx++;
                    }

                    // With flag 256, sprites 5 to 8 and 1 to 4 map to direction 0 to 3, which
                    // picks overlay sprite 67 to 70. Directions 2 and 3 are ordered two above the
                    // body, and 0 and 1 two below; other sprites get no overlay.
                    if (hasFlag(256)) {
                        int wpDir = -1;
                        if (5 <= entry[3] && entry[3] <= 8) {
                            wpDir = entry[3] - 5;
                        }
                        if (1 <= entry[3] && entry[3] <= 4) {
                            wpDir = entry[3] - 1;
                        }
                        if (wpDir != -1) {
                            System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                                    this.actionData[0].length);
                            this.actionData[drawIdx][0] = 4;
                            if (wpDir != 2 && wpDir != 3) {
                                this.actionData[drawIdx][2] = entry[2] - 2;
                            } else {
                                this.actionData[drawIdx][2] = entry[2] + 2;
                            }
                            this.actionData[drawIdx][3] = wpDir + 67;
                            drawIdx++;
                        }
                    }

                    // This runs after every copy above, so overlay rows keep the unshifted id, and
                    // the frame was wrapped against the unshifted sprite's count.
                    if (building.kind == 2 && this.children != null && this.children.size() > 0) {
                        entry[3] += 25;
                    }
                } catch (Exception e) {
                    // Logs the target name, state and current action id (or -1) instead of
                    // propagating.
                    System.out.println(new StringBuilder().append(getTarget().name).append(":").append(this.state)
                            .append(",").append(peekQueue() != null ? peekQueue()[0] : -1).toString());
                }
            }
        }

        // The map's scroll offset applies to every row filled so far. Buff rows come later from
        // the anchor, which already includes it because it is derived from row 0.
        int[] scroll = this.map.getOffset();
        for (int i = 0; i < drawIdx; i++) {
            this.actionData[i][5] += scroll[0];
            this.actionData[i][6] += scroll[1];
        }

        if (this.mode != 2) {
            // The anchor is the centre of the first layout part whose slot 1 is 0 or 1, relative
            // to the screen origin, then lifted by 6 and by the target's baseShift. entry[5] of
            // 120 with screenX 100, part x 4 and width 10 gives 120-100+4+5 = 29.
            int[][] layout = engine.menuBottom.sprites[entry[3]].getLayout(entry[4]);
            for (int l = 0; l < layout.length; l++) {
                int[] part = layout[l];
                int partKind = part[1];
                if (partKind == 0 || partKind == 1) {
                    this.anchorX = entry[5] - screenX + part[6] + part[4] / 2;
                    this.anchorY = entry[6] - screenY + part[7] + part[5] / 2 - 6 - getTarget().baseShift;
                    break;
                }
            }
        }

        // The buff pair is placed from the anchor, 3 pixels lower, not from row 0. Its first row
        // shows sprite 105 with frame equal to facing, ordered one above the body.
        if (this.buff != null && this.buff[1] != -1) {
            System.arraycopy(this.actionData[0], 0, this.actionData[drawIdx], 0,
                    this.actionData[0].length);
            this.actionData[drawIdx][0] = 4;
            this.actionData[drawIdx][2] = entry[2] + 1;
            this.actionData[drawIdx][3] = 105;
            this.actionData[drawIdx][4] = this.facing;
            this.actionData[drawIdx][5] = this.anchorX + screenX;
            this.actionData[drawIdx][6] = this.anchorY + screenY + 3;
            drawIdx++;
            // The second row copies the first, orders one higher, and shows sprite 106 at
            // clock.seed wrapped by iconDrawer's frame count, so all buffed units share that
            // frame.
            System.arraycopy(this.actionData[drawIdx - 1], 0, this.actionData[drawIdx], 0,
                    this.actionData[drawIdx].length);
            this.actionData[drawIdx][2]++;
            this.actionData[drawIdx][3] = 106;
            this.actionData[drawIdx][4] = engine.clock.seed
                    % engine.iconDrawer.sprites[106].getFrameCount();
            drawIdx++;
        }
        // The final count of filled rows, including any overlay and buff rows.
        this.buffTurns = drawIdx;
    }
}
