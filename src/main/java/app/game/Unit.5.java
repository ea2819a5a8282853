/*
 * Runs one actor's turn-by-turn behaviour: takeTurn acts on the building of the plot in owner when
 * cursor is 1, and otherwise hands over to decideMove to choose where to go next. Acting means
 * picking an action sequence by building id and pushing it through the queue helpers, sometimes
 * paired with a partner or opposing unit and sometimes recorded in engine.events[0]. decideMove
 * either follows scripted routes keyed on mode, frameIndex, map index and save value 45, returns
 * the unit to home, or scores every building, weighs the matching plots into candidates and picks
 * one. A chosen plot is committed the same way everywhere: release the tile, clear the queue, set
 * owner, selectTile, then tryMoveToTarget.
 */
package app.game;

import app.battle.Game;
import app.data.Building;
import app.data.BuildingType;
import app.data.Clue;
import java.util.Vector;

public final class Unit {
    /**
     * Shared by every unit; all game-wide tables read here (buildings, clues, events, save values,
     * cargo and bonus counts) come through it.
     */
    private static Game engine;
    /**
     * Scratch array shared by all units, allocated on first scoring pass with one entry per engine
     * building and fully overwritten on each pass, so nothing in it survives between calls.
     */
    private static int[] scores;
    private static float scale = kairo.android.display.screen.Screen.scale(605.0F) / 2.23F;
    public Plot attackState;
    /**
     * Plot the unit is at or heading to; takeTurn acts on its building and decideMove replaces it
     * with the plot of the chosen destination tile.
     */
    public Plot owner;
    public Plot alternate;
    public int direction;
    public int speed;
    /**
     * takeTurn only works the building when this equals 1; the fallback search also tests it
     * modulo 180.
     */
    public int cursor;
    public Unit leader;
    public Vector children;
    public Unit formation;
    /**
     * Indexed by engine.getSlotValue of a building id; a positive entry removes that building from
     * scoring unless the unit has followers.
     */
    public int[] costs;
    public int frameIndex;
    public int count;
    public Vector attackLog;
    public int state;
    public int timer;
    public int delay;
    public int actionTime;
    public int actionType;
    public int tileX;
    /**
     * Id of the building last used, which the next scoring pass gives -1 so the unit does not pick
     * the same type twice in a row; -1 means nothing is excluded.
     */
    private int aimIndex;
    /**
     * Compared with the other slot index (0 or 1) when deciding whether an opposing unit can join
     * a shared animation.
     */
    private int animTimer;
    private int lastStep;
    private int holdTime;
    private int waitTime;
    public int tileY;
    public int actionKind;
    public int actionArg1;
    /**
     * Row index into building.table[0] and owner.queueData; set to -1 when a scripted exit is
     * recorded.
     */
    public int assignedSlot;
    public int actionArg2;
    public int cooldown;
    /**
     * When set, decideMove sends the unit back to this plot before any scoring and then clears it.
     */
    public Plot home;
    private int fade;
    /**
     * Mapped to a score threshold of 0, 20, 40, 90 or 100 for levels 0 to 3 and anything else; at
     * 100 the unit never picks a new building.
     */
    private int aggression;
    public int health;
    public int kind;
    public int mode;
    public float posX;
    public float posY;
    public int layer;
    public int facing;
    public int flags;
    /**
     * A building is only a candidate when this is strictly greater than its price; below 5000 with
     * no candidates, the fallback plots are searched.
     */
    public int funds;
    public int energy;
    public int fatigue;
    public int actionState;
    /**
     * Summed with a partner's value; a combined action needs a total of at least 2.
     */
    public int intellect;
    public int anim;
    public int height;
    public int velocity;
    public int handle;
    public int offsetX;
    public int offsetY;
    public Plot target;
    public CityMap map;
    public int pendingAction;
    public int poseIndex;
    private int effectLeft;

    /**
     * Acts once on the current owner's building: when cursor is 1 it looks for a partner combo,
     * records the event when the target type has flag 256, and queues the building-specific
     * sequence; otherwise it counts down actionState and asks decideMove for a new destination,
     * resetting when none is found.
     */
    private void takeTurn() {
        Building building = owner.building;
        // Building 143 clears aimIndex so the next scoring pass excludes no building, and nothing
        // else runs this turn.
        if (building.id == 143) {
            aimIndex = -1;
        } else {
            if (cursor == 1) {
                building.useCount++;
                aimIndex = building.id;
            }
            int handled;
            if (cursor == 1) {
                int capacity = building.capacity;
                // Default target bounds used by several branches; for capacity 50 this gives high
                // 40 and low 15.
                int high = capacity * 80 / 100;
                int low = capacity * 30 / 100;
                // Drops any data still queued for this unit's slot so the new sequence starts from
                // an empty entry.
                if (assignedSlot < owner.queueData.length && owner.queueData[assignedSlot].length > 0) {
                    owner.queueData[assignedSlot] = new int[0];
                }
                Building current = owner.building;
                int[] row = current.table[0][assignedSlot];
                Unit partner;
                findPartner: {
                    // Only rows longer than 10 carry key/action pairs, so shorter rows skip the
                    // partner search and leave partner null.
                    if (row.length > 10) {
                        for (int i = 0; i < map.typeBuckets[1].size(); i++) {
                            partner = (Unit) map.typeBuckets[1].elementAt(i);
                            // A partner must be another unit of bucket 1 placed at the same owner
                            // in state 3 with a slot; for buildings 53, 55 and 31 neither unit's
                            // target may be primary or secondary.
                            if (partner.tileX != -1 && partner.assignedSlot != -1 && partner.owner == owner && partner.state == 3
                                    && partner != this && (current.id != 53 && current.id != 55 && current.id != 31
                                    || !getTarget().isPrimary() && !partner.getTarget().isPrimary()
                                    && !getTarget().isSecondary() && !partner.getTarget().isSecondary())) {
                                int[] partnerRow = current.table[0][partner.assignedSlot];
                                // pairs after index 10 map a partner's key to a combined action
                                int j = 10;
                                int combo;
                                while (true) {
                                    if (j >= row.length) {
                                        combo = -1;
                                        break;
                                    }
                                    // Example: row entries from 10 are 7, 12, 9, 15 and
                                    // partnerRow[0] is 9; the key 7 at 10 misses, the key 9 at 12
                                    // matches, so combo becomes 15.
                                    int key = row[j + 0];
                                    if (partnerRow[0] == key) {
                                        combo = row[j + 1];
                                        break;
                                    }
                                    j += 2;
                                }
                                int total = intellect + partner.intellect;
                                // Both units get an action: this one queues action 62 with the
                                // partner's slot and the combo, the partner queues 63.
                                if (combo != -1 && total >= 2 && Game.randomBelow(1) == 0) {
                                    queue(new int[]{62, partner.assignedSlot, combo, 0});
                                    partner.queue(new int[]{63});
                                }
                                // Leaves after the first qualifying partner whether or not a combo
                                // was queued, so partner stays set and its kind is still recorded
                                // below.
                                break findPartner;
                            }
                        }
                    }
                    partner = null;
                }
                BuildingType type = getTarget();
                if (type.hasFlag(256)) {
                    // Must come before the branches below, which fill values or partnerKind on the
                    // same event under the same flag check.
                    engine.events[0].record(owner, this, 0, null, partner == null ? -1 : partner.kind);
                }
                // Picks the sequence by building id; ids 77 and 16 share the category-split item
                // logic at the end, every unlisted id just queues the default target bounds.
                if (building.id == 3) {
                    owner.addOrder(new int[]{0, 100, assignedSlot});
                    startMotion(103, 46, 115);
                } else if (building.id == 65) {
                    owner.addOrder(new int[]{0, 72, assignedSlot});
                    startMotion(78, 26, 92);
                } else if (building.id != 77 && building.id != 16) {
                    if (building.id == 56) {
                        Vector available = new Vector();
                        for (int i = 0; i < building.itemIds.length; i++) {
                            int item = building.itemIds[i];
                            if (building.itemCounts[item] > 0) {
                                available.addElement(new Integer(item));
                            }
                        }
                        // Uniform pick among item ids whose count is above zero.
                        int itemId = (Integer) available.elementAt(Game.randomBelow(available.size()));
                        queueToggle(5, true);
                        queueUse(itemId);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (type.hasFlag(256)) {
                            engine.events[0].values = new int[]{itemId};
                        }
                    } else if (building.id == 59) {
                        // Bit 2048 is cleared first so the queued rest and the directive below
                        // work from a cleared bit.
                        flags = kairo.android.util.BitFlags.clear(flags, 2048);
                        queueToggle(5, true);
                        queueUse(0);
                        queueTarget(-1, -1);
                        queueRest(2048);
                        queueUse(0);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        sendDirective(2048);
                    } else if (building.id == 60) {
                        queueToggle(5, true);
                        queueTarget(-1, -1);
                    } else if (building.id == 4) {
                        queueToggle(5, true);
                        queue(new int[]{51, 0, 50, 0});
                        // Only the first entry of the first row in table[1] is used, as the
                        // argument of action 53.
                        int[] first = building.table[1][0];
                        queueDelay(0, false);
                        queue(new int[]{53, first[0]});
                        queueDelay(3, false);
                        queue(new int[]{52, 0, 47});
                        rest();
                    } else if (building.id == 76) {
                        Vector available = new Vector();
                        for (int i = 0; i < building.itemIds.length; i++) {
                            int item = building.itemIds[i];
                            if (building.itemCounts[item] > 0) {
                                available.addElement(new Integer(item));
                            }
                        }
                        int itemId = (Integer) available.elementAt(Game.randomBelow(available.size()));
                        queue(new int[]{36, 0, 50, 40, 20, itemId});
                        if (type.hasFlag(256)) {
                            engine.events[0].values = new int[]{itemId};
                        }
                    } else if (building.id == 30) {
                        Vector available = new Vector();
                        for (int i = 0; i < building.itemIds.length; i++) {
                            int item = building.itemIds[i];
                            if (building.itemCounts[item] > 0) {
                                available.addElement(new Integer(item));
                            }
                        }
                        int itemId = (Integer) available.elementAt(Game.randomBelow(available.size()));
                        queue(new int[]{37, 0, 60, 50, 30, itemId});
                        if (type.hasFlag(256)) {
                            engine.events[0].values = new int[]{itemId};
                        }
                    } else if (building.id == 58) {
                        queue(new int[]{38, 0, 85, 65, 32});
                    } else if (building.id == 53) {
                        if (type.isPrimary()) {
                            queue(new int[]{74, 0, 140, 120, 90});
                        } else if (type.isSecondary()) {
                            playDefendAnim();
                        } else {
                            queue(new int[]{39, 0, 100, 90, 70});
                        }
                    } else if (building.id == 133) {
                        // The other slot of a pair: slot 0 gives 1 and slot 1 gives 0.
                        int otherSlot = (assignedSlot + 1) % 2;
                        Unit opponent = Game.findOpposingUnit(owner, otherSlot);
                        // If the opposing unit already waits with action 40 at the front of its
                        // queue and its animTimer matches, both play the attack together and its
                        // queued 40 is dropped; otherwise this unit queues 40 itself so the
                        // opponent can match it later.
                        if (opponent != null && opponent.animTimer == otherSlot && opponent.peekQueue() != null
                                && opponent.peekQueue()[0] == 40) {
                            playAttackAnim();
                            opponent.clearQueue();
                            opponent.playAttackAnim();
                            if (type.hasFlag(256)) {
                                engine.events[0].partnerKind = opponent.kind;
                            }
                        } else {
                            queue(new int[]{40, 0, 100, 90, 70});
                        }
                    } else if (building.id == 31) {
                        if (type.isPrimary()) {
                            queue(new int[]{76, 0, 80, 60, 30});
                        } else if (type.isSecondary()) {
                            playDefendAnim();
                        } else {
                            int otherSlot = (assignedSlot + 1) % 2;
                            Unit opponent = Game.findOpposingUnit(owner, otherSlot);
                            // Same pairing as for building 133, but keyed on action 42 and the
                            // counter animation.
                            if (opponent != null && opponent.animTimer == otherSlot && opponent.peekQueue() != null
                                    && opponent.peekQueue()[0] == 42) {
                                playCounterAnim();
                                opponent.clearQueue();
                                opponent.playCounterAnim();
                                if (type.hasFlag(256)) {
                                    engine.events[0].partnerKind = opponent.kind;
                                }
                            } else {
                                queue(new int[]{42, 0, 100, 90, 70});
                            }
                        }
                    } else if (building.id == 66) {
                        // Upper bound 10 below capacity with the lower bound -1.
                        queueTarget(building.capacity - 10, -1);
                    } else if (building.id == 138) {
                        if (type.hasFlag(256)) {
                            engine.events[0].values = new int[]{owner.ownerId};
                        }
                        queueTarget(high, low);
                    } else if (building.id == 55 && type.isPrimary()) {
                        queue(new int[]{75, 0, 80, 60, 30});
                    } else if (building.id == 55 && type.isSecondary()) {
                        queue(new int[]{78, 0, 82, 60, 30});
                    } else if (building.id == 134) {
                        // With exactly one of item 36 the unit builds another with a 1 in 4
                        // chance, with two or more a 1 in 2 chance; otherwise it falls back to the
                        // default bounds.
                        if (building.itemCounts[36] == 1 && Game.randomBelow(4) == 0) {
                            queueBuild(36);
                        } else if (building.itemCounts[36] >= 2 && Game.randomBelow(2) == 0) {
                            queueBuild(36);
                        } else {
                            queueTarget(high, low);
                        }
                    } else {
                        queueTarget(high, low);
                    }
                } else {
                    // Items in stock are split by clue category: category 4 goes to special, all
                    // others to regular.
                    Vector special = new Vector();
                    Vector regular = new Vector();
                    for (int i = 0; i < building.itemIds.length; i++) {
                        int item = building.itemIds[i];
                        Clue clue = engine.clues[item];
                        if (building.itemCounts[item] > 0) {
                            if (clue.category == 4) {
                                special.addElement(new Integer(item));
                            } else {
                                regular.addElement(new Integer(item));
                            }
                        }
                    }
                    if (building.id == 77) {
                        int itemId = (Integer) regular.elementAt(Game.randomBelow(regular.size()));
                        queueToggle(5, true);
                        queueUse(itemId);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (type.hasFlag(256)) {
                            engine.events[0].values = new int[]{itemId};
                        }
                    }
                    // Building 16 uses one special and then one regular item, each with its own
                    // toggle, use and target steps.
                    if (building.id == 16) {
                        int itemId = (Integer) special.elementAt(Game.randomBelow(special.size()));
                        int secondId = (Integer) regular.elementAt(Game.randomBelow(regular.size()));
                        queueToggle(5, true);
                        queueUse(itemId);
                        queueTarget(-1, -1);
                        queueToggle(5, true);
                        queueUse(secondId);
                        queueTarget(Integer.MAX_VALUE, Integer.MAX_VALUE);
                        if (type.hasFlag(256)) {
                            engine.events[0].values = new int[]{itemId, secondId};
                        }
                    }
                }
                handled = 1;
            } else {
                handled = 0;
            }
            // A turn without cursor 1 counts actionState down; at 1 it sets fade to 20 and stays
            // at 1 instead of reaching 0.
            if (handled == 0) {
                if (this.actionState > 0) {
                    if (this.actionState == 1) {
                        fade = 20;
                    } else {
                        this.actionState--;
                    }
                }
                if (!decideMove()) {
                    reset(true);
                }
            }
        }
    }

    /**
     * Returns whether the unit now has a destination it is moving to. States 0 and 7 with cooldown
     * not -1 only retry the current target; otherwise scripted mode 0 routes, flag 128 and 256
     * cases and the home return are checked in that order before the general building search.
     */
    private boolean decideMove() {
        boolean moved;
        // Entered unless the unit is in state 0 or 7 with a cooldown other than -1; those cases go
        // to the short retry path at the end.
        if (state != 0 && state != 7 || cooldown == -1) {
            // Mode 0 follows fixed scripts chosen by frameIndex and map index and always reports a
            // move, even when nothing was queued.
            if (mode == 0) {
                if (frameIndex == 0) {
                    if (map.mapIndex == 0) {
                        // At save value 45 equal to 4, the unit walks two fixed cells of info
                        // table 13, rests on bit 8192, walks to the exit cell of table 12 and
                        // stops.
                        if (engine.save.values[45] == 4) {
                            int[] cell = map.pixelToCell((int) posX, (int) posY);
                            int[] first = engine.getCellInfo(13, cell[1]);
                            queueMove(first[0] + 22, first[1] + 11, 0);
                            int[] second = engine.getCellInfo(13, 1);
                            queueMove(second[0] + 22, second[1] + 11, 0);
                            int[] exit = engine.getCellInfo(12, 1);
                            queueRest(8192);
                            queueMove(exit[0], exit[1], 0);
                            sendStop();
                        } else {
                            int[] marker = map.markers[1];
                            Tile tile = map.findTileNear(layer, posX, posY);
                            // Reached the tile just left of marker 1; at progress 3 the unit is
                            // sent to plot type 123, otherwise it faces direction 1 and waits.
                            if (tile != null && tile.x == marker[1] - 1 && tile.y == marker[2]) {
                                if (engine.save.values[45] == 3) {
                                    Plot plot = map.findPlot(123, 1);
                                    if (plot != null) {
                                        owner = plot;
                                        selectTile(map, plot.position.floor, plot.position.x, plot.position.y, 0);
                                    }
                                } else {
                                    facing = 1;
                                    // The guard keeps the state change and the timed action from
                                    // being queued again on every turn spent standing there.
                                    if (state != 7) {
                                        setState(7);
                                        queueActionTimed(0, 20);
                                    }
                                }
                            } else {
                                queueMove(map.floors[layer].cells[marker[2]][marker[1] - 1].placement(), 0, 0);
                            }
                        }
                    } else if (map.mapIndex == 1) {
                        Tile tile = map.findTile(137, 1);
                        queueMove(engine.getPlacement(tile.x + 1, tile.y), 0, 0);
                        queueAction(0);
                        queueFinish(6);
                    }
                } else if (frameIndex == 1) {
                    if (map.mapIndex == 0) {
                        if (attackState == null) {
                            flags |= 4;
                            sendStop();
                        } else {
                            Tile position = attackState.position;
                            selectTile(map, position.floor, position.x, position.y, 0);
                        }
                    } else if (map.mapIndex == 1) {
                        Tile exit;
                        Tile above;
                        // climb upward from the exit plot until a free tile is found
                        for (exit = ((Plot) map.plotsByType[147].firstElement()).position;
                                engine.countSameTargets(map, exit.floor, exit.x, exit.y, 0) != 0; exit = above) {
                            // If no cell exists above, the loop stops with exit still on the
                            // occupied tile.
                            above = map.floors[exit.floor].cells[exit.y - 1][exit.x];
                            if (above == null) {
                                break;
                            }
                        }
                        int[] cell = map.pixelToCell((int) posX, (int) posY);
                        // Moves two cells sideways first, then to the exit row in that column,
                        // then orders action 6 at the exit.
                        queueStep(engine.getPlacement(cell[0] + 2, cell[1]), 0);
                        queueStep(engine.getPlacement(cell[0] + 2, exit.y), 0);
                        queueOrder(6, exit.x, exit.y, 0, 0);
                        // The action fields are recorded directly and the slot fields cleared to
                        // -1 before the engine refresh reads them.
                        actionType = 6;
                        tileX = exit.x;
                        tileY = exit.y;
                        actionTime = exit.stepTime();
                        actionKind = 3;
                        actionArg1 = -1;
                        assignedSlot = -1;
                        actionArg2 = -1;
                        engine.refresh();
                    }
                }
                moved = true;
            } else if (hasFlag(128)) {
                int progress = engine.save.values[45];
                if (state == 4) {
                    if (progress == 3) {
                        flags |= 0x100;
                        reset();
                        moved = true;
                    } else {
                        moved = false;
                    }
                } else {
                    moved = false;
                }
            } else if (hasFlag(256)) {
                moved = false;
            } else if (home != null) {
                releaseTile();
                clearQueue();
                owner = home;
                home = null;
                if (leader != null) {
                    detach(true);
                }
                if (children != null && children.size() > 0) {
                    clearFollowers();
                }
                selectTile(map, owner.position.floor, owner.position.x, owner.position.y, 0);
                if (tryMoveToTarget()) {
                    moved = true;
                } else {
                    owner = null;
                    moved = false;
                }
            } else if (this.target == null) {
                moved = false;
            } else {
                // Allocated once with the engine's building count; the array is shared, so both
                // loops below must run within this call before another unit overwrites it.
                if (Unit.scores == null) {
                    Unit.scores = new int[engine.buildings.length];
                }
                int[] scores = Unit.scores;
                // score every building type; -1 marks a type that is not a candidate
                for (int i = 0; i < scores.length; i++) {
                    Building building = engine.buildings[i];
                    int score;
                    // Only buildings with flag 16384 are scored; the last-used building and id 143
                    // are always excluded.
                    if (building != null && building.hasFlag(16384)) {
                        if (building.id == aimIndex) {
                            score = -1;
                        } else if (building.id == 143) {
                            score = -1;
                        } else {
                            BuildingType type = getTarget();
                            int[] row = findTypeRow(building.id);
                            if (row == null) {
                                score = -1;
                            } else {
                                int slot = engine.getSlotValue(building.id);
                                int following;
                                if (children != null && children.size() > 0) {
                                    following = 1;
                                } else {
                                    following = 0;
                                }
                                // Units with followers ignore the costs gate and use the follower
                                // base below.
                                if (following == 0 && costs[slot] > 0) {
                                    score = -1;
                                } else {
                                    int base;
                                    // Base comes from row index 2 when the engine's current entry
                                    // is valid and index 1 otherwise; with followers it becomes
                                    // row[4] percent of it, at least 1, so 50 percent of 30 gives
                                    // 15.
                                    if (engine.isCurrentValid()) {
                                        base = row[2];
                                    } else {
                                        base = row[1];
                                    }
                                    if (following != 0) {
                                        base = Game.max(row[4] * base / 100, 1);
                                    }
                                    // Example with cargoCounts 10, bonusValues 4, another current
                                    // index and bonusCounts 0: base 20 becomes 20*300/100 = 60, no
                                    // times five, then (10-4)*60/10/1 = 36.
                                    if (type.hasFlag(256) && building.ownerIndex != -1) {
                                        int ownerIndex = building.ownerIndex;
                                        if (engine.cargoCounts[ownerIndex] > 0) {
                                            base = base * (500 - engine.bonusValues[ownerIndex] * 500
                                                    / engine.cargoCounts[ownerIndex]) / 100;
                                        }
                                        if (engine.bonusValues[ownerIndex] == 0 || engine.currentIndex == ownerIndex) {
                                            base *= 5;
                                        }
                                        base = (engine.cargoCounts[ownerIndex] - engine.bonusValues[ownerIndex]) * base / 10
                                                / (engine.bonusCounts[building.id] + 1);
                                    }
                                    int bonus = bonusFor(building.id);
                                    if (bonus != 100) {
                                        // Doubles the deviation from 100, so a bonus of 120
                                        // becomes 140 and 80 becomes 60.
                                        bonus = (bonus - 100) * 2 + 100;
                                    }
                                    int weighted = bonus * base / 100;
                                    // Low weights often score zero: at weighted 40 the check is 20
                                    // <= randomBelow(100), true for 80 of the 100 rolls. Otherwise
                                    // the score falls between half the weight and the weight, 40
                                    // to 79 for weighted 80.
                                    if (weighted <= 50 && weighted / 2 <= Game.randomBelow(100)) {
                                        score = 0;
                                    } else {
                                        int minimum = weighted * 50 / 100;
                                        int spread = weighted - minimum;
                                        score = spread > 0 ? Game.randomBelow(spread) + minimum : minimum;
                                    }
                                }
                            }
                        }
                    } else {
                        score = -1;
                    }
                    scores[i] = score;
                }
                // Followers reset the threshold to 0 so a group leader always searches.
                int threshold = aggression == 0 ? 0 : aggression == 1 ? 20 : aggression == 2 ? 40 : aggression == 3 ? 90 : 100;
                if (children != null && children.size() > 0) {
                    threshold = 0;
                }
                if (threshold >= 100) {
                    moved = false;
                } else {
                    int limit = 100 - threshold;
                    Vector candidates = new Vector();
                    int[] cell = map.pixelToCell((int) posX, (int) posY);
                    int cellX = cell[0];
                    int cellY = cell[1];
                    boolean currentValid = engine.isCurrentValid();
                    Cell[][] grid = map.getCellGrid(layer, cellX, cellY);
                    for (int i = 0; i < scores.length; i++) {
                        if (scores[i] != -1) {
                            Building building = engine.buildings[i];
                            // A building is kept only if it has plots on this map, is affordable,
                            // has stock and scores at least half the threshold; scores between
                            // half and the full threshold pass on half the rolls.
                            if (map.plotsByType[building.id].size() != 0 && funds > building.price() && building.stock != 0
                                    && scores[i] >= threshold / 2
                                    && (scores[i] >= threshold || Game.randomBelow(2) != 0)) {
                                Plot[] plots = Game.toPlotArray(map.plotsByType[building.id]);
                                for (int j = 0; j < plots.length; j++) {
                                    Tile tile = plots[j].position;
                                    if (tile.floor == layer) {
                                        tile = Game.findBestTile(map, grid, tile.floor, tile.x, tile.y);
                                    }
                                    if (tile == null) {
                                        tile = plots[j].position;
                                    }
                                    int score = scores[i];
                                    // Halves the score when the engine's current entry is valid
                                    // and the tile is open without flag 8192, which raises the
                                    // cost of that tile below.
                                    int adjusted = currentValid && !tile.hasFlag(8192) && tile.isOpen() ? score / 2 : score;
                                    int floorGap = Math.abs(tile.floor - layer);
                                    int crowd = engine.countSameTargets(map, tile.floor, tile.x, tile.y, 1);
                                    int distance;
                                    if (tile.floor == layer) {
                                        Cell node = engine.findNearestNode(map, grid, tile.floor, tile.x, tile.y, 0);
                                        if (node == null) {
                                            // A same-floor tile with no reachable node is skipped;
                                            // tiles on other floors get distance 0 and only pay
                                            // the floor gap.
                                            continue;
                                        }
                                        distance = node.distance / 10;
                                    } else {
                                        distance = 0;
                                    }
                                    int excess = Game.max(crowd - building.reach, 0);
                                    int gapCost = Game.min(floorGap, 2) * 50 / 2;
                                    // Lower is better. Example: distance 15 gives 25, a floor gap
                                    // of 1 gives 25, adjusted 80 gives 120, one unit over reach
                                    // gives 25, for a cost of 195.
                                    int cost = Game.min(distance, 30) * 50 / 30 + gapCost + (200 - adjusted)
                                            + Game.min(excess, 1) * 50 / 2;
                                    int rate = plots[j].rateFor(getTarget());
                                    int rating = plots[j].powerValue;
                                    // Rate above 0 lowers the weight and a rate of 200 or more
                                    // makes it 0; a rating of 0 or less doubles it and 100 or more
                                    // leaves it unchanged. Cost 195 with rate 100 and rating 50
                                    // gives 195*100/100*150/100 = 292.
                                    int weight = Game.max(cost * Game.clampInt(200 - rate, 0, 200) / 100
                                            * Game.clampInt(200 - rating, 100, 200) / 100, 0);
                                    candidates.addElement(new Object[]{new Integer(weight), tile});
                                }
                            }
                        }
                    }
                    int fallback;
                    // With no candidates and funds under 5000, the plots of type 66 on the main
                    // layer are tried instead; each occupant adds 1000 to the cost, so any free
                    // plot ranks first.
                    if (candidates.size() == 0 && funds < 5000) {
                        CityMap mainMap = engine.layers[0];
                        for (int i = 0; i < mainMap.plotsByType[66].size(); i++) {
                            Plot plot = (Plot) mainMap.plotsByType[66].elementAt(i);
                            Tile position = plot.position;
                            Tile tile = Game.findBestTile(map, grid, position.floor, position.x, position.y);
                            if (tile == null) {
                                tile = plot.position;
                            }
                            int floorGap = Math.abs(tile.floor - layer);
                            int crowd = engine.countSameTargets(map, tile.floor, tile.x, tile.y, 1);
                            int distance;
                            if (tile.floor == layer) {
                                Cell node = engine.findNearestNode(map, grid, tile.floor, tile.x, tile.y, 0);
                                if (node == null) {
                                    continue;
                                }
                                distance = node.distance / 10;
                            } else {
                                distance = 0;
                            }
                            int crowdCost = Game.max(crowd, 0);
                            int gapCost = Game.min(floorGap, 2) * 30 / 2;
                            int cost = Game.min(distance, 30) * 30 / 30 + gapCost + crowdCost * 1000;
                            // A nonzero threshold also caps fallback costs at 100 minus the
                            // threshold, 80 at aggression 1.
                            if (threshold == 0 || cost <= limit) {
                                candidates.addElement(new Object[]{new Integer(cost), tile});
                            }
                        }
                        // Still empty in state 4 during the first 30 of every 180 cursor steps
                        // while building 66 has status 1, so the unit queues timed action 45;
                        // decideMove clears a pending 45 once a later move succeeds.
                        if (candidates.size() == 0 && state == 4 && cursor % 180 < 30 && engine.buildings[66].status == 1) {
                            queueActionTimed(45, 40);
                        }
                        fallback = 1;
                    } else {
                        fallback = 0;
                    }
                    Tile chosen;
                    pick: {
                        if (candidates.size() > 0) {
                            // sort by ascending cost
                            for (int i = 0; i < candidates.size() - 1; i++) {
                                for (int j = candidates.size() - 1; j > i; j--) {
                                    if (((Integer) ((Object[]) candidates.elementAt(j - 1))[0]).intValue()
                                            > ((Integer) ((Object[]) candidates.elementAt(j))[0]).intValue()) {
                                        Object swap = candidates.elementAt(j);
                                        candidates.setElementAt(candidates.elementAt(j - 1), j);
                                        candidates.setElementAt(swap, j - 1);
                                    }
                                }
                            }
                            // The fallback always takes the cheapest plot, with no random pick.
                            if (fallback != 0) {
                                chosen = (Tile) ((Object[]) candidates.elementAt(0))[1];
                            } else {
                                // weighted random pick among the cheapest candidates
                                int top = candidates.size() * 30 / 100;
                                if (top <= 3) {
                                    top = Game.min(3, candidates.size());
                                }
                                int[] weights = new int[top];
                                int total = 0;
                                for (int i = 0; i < top; i++) {
                                    // Costs are clamped to 0 to 100, so weights run from 101 down
                                    // to 1 and every kept candidate has some chance; costs 10 and
                                    // 100 give weights 91 and 1.
                                    weights[i] = 101 - Game.clampInt(((Integer) ((Object[]) candidates.elementAt(i))[0]).intValue(),
                                            0, 100);
                                    total = weights[i] + total;
                                }
                                int roll = Game.randomBelow(total);
                                int sum = 0;
                                for (int i = 0; i < top; i++) {
                                    sum += weights[i];
                                    if (roll < sum) {
                                        chosen = (Tile) ((Object[]) candidates.elementAt(i))[1];
                                        break pick;
                                    }
                                }
                                chosen = null;
                            }
                        } else {
                            chosen = null;
                        }
                    }
                    // Commits the choice only if the move can start; on failure the owner keeps
                    // the new plot but the unit reports no move.
                    if (chosen != null) {
                        releaseTile();
                        clearQueue();
                        owner = chosen.plot();
                        selectTile(map, owner.position.floor, owner.position.x, owner.position.y, 0);
                        if (tryMoveToTarget()) {
                            setState(0);
                            if (pendingAction == 45) {
                                pendingAction = -1;
                            }
                            moved = true;
                        } else {
                            moved = false;
                        }
                    } else {
                        moved = false;
                    }
                }
            }
        } else {
            // States 0 and 7 with cooldown set only drop the tile and queue and retry moving to
            // the current target.
            releaseTile();
            clearQueue();
            moved = tryMoveToTarget();
        }
        return moved;
    }

    private void rest() {
        // Queues action 20 alone, used to end the sequence for building 4.
        queue(new int[]{20});
    }

    /**
     * Shorthand for rate with the flag false.
     */
    public final int rate(Plot plot) {
        return rate(plot, false);
    }

    /**
     * Shorthand for calcDamage with the flag false.
     */
    public final int calcDamage(Building building, int x, int y) {
        return calcDamage(building, x, y, false);
    }
}
