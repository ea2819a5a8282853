/*
 * Runs one map unit's per-tick decision logic. think reads the engine clock in seconds and first
 * defers to a leader if one is set. Otherwise it branches on mode and then state, building order
 * sequences through the queue* helpers. Most branches first check the shared pending vector and
 * act only when it is empty. Units link to each other through leader, formation and children, and
 * to Unit2 objects through owner, target, home and attackState, whose types supply offsets, spawn
 * flags and reload times. The remaining methods are small wrappers that pass fixed int arrays to
 * queue, plus visibility, sprite and queue-inspection helpers.
 */
package app.game;

import app.battle.Game;
import model.BuildingType;
import model.Building2;
import model.Card;
import java.util.Vector;
import kairo.android.common.BitFlags;
import kairo.android.math.util.FastMath;
import kairo.android.ui.Theme;

/**
 * A unit that lives on a map and works through a queue of orders.
 */
public final class Unit {
    /**
     * Shared by every Unit. think, isVisible, the sprite helpers, setPose and getTarget all read
     * the clock, state values and tables from it without a null check.
     */
    private static Game engine;
    /**
     * Read only in state 2, both in think and isVisible, where its type decides the branch and
     * visibility.
     */
    public Unit2 attackState;
    /**
     * Compared against target and home to decide resets. In states 4 and 5 it is forced to equal
     * target whenever it is set and differs.
     */
    public Unit2 owner;
    public Unit2 alternate;
    /**
     * A time of day in the same seconds as the engine clock. It is kept inside 0..86399 by the
     * modulo when state 4 sets it, and read by state 5 to decide when to leave.
     */
    public int actionTime;
    public int faction;
    /**
     * Tick counter advanced in states 3, 4, 5 and 19. The phase tests such as % 60 == 10 and % 200
     * == 0 depend on it growing by one per call.
     */
    public int cursor;
    public Unit leader;
    /**
     * Vector of Unit. The formation-building branches replace it with a new Vector rather than
     * appending, so any earlier members are dropped from the list.
     */
    public Vector children;
    public Unit formation;
    public int[] costs;
    public int count;
    public int state;
    public int lockDelay;
    /**
     * Order queue. Its size being zero is the "idle" test used throughout think, and peekQueue
     * reads its head without removing it.
     */
    public Vector pending;
    public int stopType;
    public int stopCol;
    /**
     * Holds a time of day, not an animation id: states 4 and 5 compare it with sec and actionTime
     * to form a possibly day-wrapping window.
     */
    private int animId;
    private int animTimer;
    /**
     * Only incremented, alongside cursor, in states 3 and 4.
     */
    private int alpha;
    public int stopRow;
    public int grade;
    public int cooldown3;
    public int anchorX;
    public int anchorY;
    public Unit2 home;
    public int[] attributes;
    private float velY;
    public int frameIndex;
    public int kind;
    public int mode;
    public float posX;
    public float posY;
    /**
     * Floor index used to pick map.floors[layer2]. setPose overwrites it with the floor of the
     * tile it steers toward.
     */
    public int layer2;
    public int facing;
    public int age;
    /**
     * Bit set tested through BitFlags. Bits 8, 64, 128, 512 and 4096 and the mask 260 are read or
     * changed in this class.
     */
    public int flags;
    public int timer;
    public int energy;
    public int boost;
    public int velocity;
    public int tileX;
    public int tileY;
    public int yOffset;
    public int health;
    public int fatigue;
    public int acceleration;
    public Unit2 target;
    /**
     * Only row 0 is read, by getSpriteFrame, whose entry 3 selects the frame and entries 4 to 6
     * are passed through.
     */
    public int[][] actionData;
    public CityMap map;
    public int roleCode;
    /**
     * A value of -1 survives clearQueue; any other value is reset to 0 there.
     */
    private int bonus;

    // -------------------------------------------------------------------------
    // think -- decide what to do next.
    // -------------------------------------------------------------------------
    public final void think() {
        // Whole seconds on the engine clock. gtHourVal is its whole hours, so sec 25200 is the
        // first second at which gtHourVal reaches 7.
        int sec = this.engine.getCurrentIndex();
        int gtHourVal = sec / 3600;

        // Units under a leader follow the leader's state.
        if (this.leader != null) {
            // Only a leader in mode 1 can release its followers: this happens under flag 128, or
            // when a home is set and the hour is at least 7.
            if (this.leader.mode == 1) {
                if (this.hasFlag(128)) {
                    this.detach(true);
                } else if (this.home != null && 7 <= gtHourVal) {
                    this.detach(true);
                }
            }

            // Checked again after the block above. A unit that is still led mirrors the leader's
            // state, or detaches for states 4, 5 and 19, and then returns without running any of
            // its own logic.
            if (this.leader != null) {
                if (this.leader.mode == 1 && this.state != this.leader.state) {
                    if (this.leader.state == 4 || this.leader.state == 5 || this.leader.state == 19) {
                        this.detach(true);
                    } else {
                        this.releaseTile();
                        this.setState(this.leader.state);
                    }
                }
                return;
            }
        }

        // State 10 units never act on their own here. The mode 2 branch below waits for all
        // children to reach this state.
        if (this.state == 10) {
            return;
        }

        if (this.mode == 2) {
            // Mode 2 acts only for kind 3 in state 9 with at least one child. It plans the whole
            // sequence at once, when every child is in state 10.
            if (this.kind == 3 && this.state == 9 && this.children != null && this.children.size() > 0) {
                boolean allIdle = true;
                for (int si = 0; si < this.children.size(); si++) {
                    allIdle = allIdle && ((Unit) this.children.elementAt(si)).state == 10;
                }
                if (allIdle) {
                    // Assumes at least one Unit2 in unitsByType[145]; Vector.firstElement throws
                    // on an empty vector.
                    Tile dstTile = ((Unit2) this.map.unitsByType[145].firstElement()).position;
                    this.setState(0);
                    this.queueToggle(20, true);
                    this.layoutItems(this.engine.getPlacement(dstTile.col, dstTile.row), 0);
                    this.queueAction(1);
                    this.queue(new int[]{71});
                    this.queueAction(11);

                    // level_idx and wait_ticks are local copies of the card's slot and progress.
                    // The loop advances them per child to simulate progress without writing back
                    // to the card.
                    Card bt = this.engine.units2[this.engine.state.values[42]];
                    int level_idx = bt.slot;
                    int wait_ticks = bt.progress;
                    // Children in mode 0 keep a score of 0 and are skipped in the loop below.
                    int[] score_table = new int[this.children.size()];
                    for (int si = 0; si < this.children.size(); si++) {
                        Unit child = (Unit) this.children.elementAt(si);
                        if (child.mode != 0) {
                            score_table[si] = child.attributes[2];
                        }
                    }
                    // The result is compared with child indices, so it is treated as the index of
                    // the favoured child.
                    int best_child_score = this.engine.samplePower(score_table);

                    for (int si = 0; si < this.children.size(); si++) {
                        Unit child = (Unit) this.children.elementAt(si);
                        if (child.mode == 0) {
                            continue;
                        }
                        // Every queued child except the one at index 0 is preceded by
                        // queueToggle(22, true).
                        if (si != 0) {
                            this.queueToggle(22, true);
                        }
                        // A child counts as best if samplePower chose its index, or if its own
                        // boost is positive, so several children can be best.
                        boolean is_best = best_child_score == si || child.boost > 0;

                        int addDelay = Game.randomBelow(2) + 7;
                        int productivity = child.attributes[0];
                        // Worked example: attributes[2]=50 and attributes[0]=90 give wear_plain
                        // 45. With addDelay 7, added is 7+2=9 and rem is 5, so a roll of
                        // randomBelow(20) below 5 makes it 10.
                        int wear_plain = (child.attributes[2] * productivity) / 100;
                        int added = addDelay + wear_plain / 20;
                        int rem = wear_plain % 20;
                        if (Game.randomBelow(20) < rem) added += 1;

                        if (is_best) {
                            // Integer scaling by 150/100. For example, 9 becomes 13, not 13.5,
                            // before doubling into time_span.
                            added = ((added * 150) / 100);
                        }
                        int time_span = added * 2;

                        // level_idx of -1 means no level to track, so time_span is used uncapped.
                        if (level_idx != -1) {
                            if (level_idx + 1 < bt.levels.length) {
                                // Caps the span so progress stops one tick short of the next
                                // level's threshold (staminaMax * strength / 100 minus current
                                // progress, minus 1). For example, a threshold of 100 with
                                // wait_ticks 80 caps it at 19.
                                time_span = Game.min(time_span,
                                        ((((this.engine.BUILDING_DEFS[bt.levels[level_idx + 1]].staminaMax * bt.strength) / 100))
                                                - wait_ticks) - 1);
                            }
                            wait_ticks += time_span;
                            // Advances at most one level per child, checked against the current
                            // level's threshold. Passing the last level sets level_idx to -1,
                            // which turns off capping for later children.
                            if (((this.engine.BUILDING_DEFS[bt.levels[level_idx]].staminaMax * bt.strength) / 100) <= wait_ticks) {
                                level_idx++;
                                if (level_idx >= bt.levels.length) {
                                    level_idx = -1;
                                }
                            }
                        }
                        this.queueWait(this.engine.state.values[42], time_span, si, is_best);
                    }
                    // A zero-length wait for index -1 follows the per-child waits and is queued
                    // even when every child was in mode 0.
                    this.queueWait(this.engine.state.values[42], 0, -1, false);
                    this.queueToggle(40, true);
                }
            }
            return;
        }

        // Flag 8 is set once the clock reaches 25200 seconds. Nothing in this class clears it.
        if (!BitFlags.isSet(this.flags, 8) && 25200 <= sec) {
            this.flags |= 8;
        }

        // Setting cooldown3 to -1 here, and in the next block, makes the tryMoveToTarget step
        // below skip on the same tick.
        if (this.hasFlag(128) && this.state == 0
                && this.owner != this.target
                && (this.owner == null || this.owner.type.typeId != 57)) {
            this.releaseTile();
            this.clearQueue();
            this.cooldown3 = -1;
            this.reset(true);
        }

        // Applies only to idle units away from home once the hour is at least 7. The 260 mask
        // additionally drops home.
        if (this.home != null && 7 <= gtHourVal && this.state == 0 && this.owner != this.home) {
            if (this.hasFlag(260)) {
                this.home = null;
            }
            this.releaseTile();
            this.clearQueue();
            this.cooldown3 = -1;
        }

        // A successful tryMoveToTarget ends the tick; it is tried only while idle (state 0 or 7)
        // with an empty queue.
        if ((this.state == 0 || this.state == 7)
                && this.pending.size() == 0
                && this.cooldown3 != -1
                && this.tryMoveToTarget()) {
            return;
        }

        // State 3 counters advance here even when orders are pending, because the pending-queue
        // return comes next.
        if (this.state == 3) {
            if (this.owner == null) {
                this.resetAction();
                return;
            }
            this.cursor++;
            this.alpha++;
        }

        // Everything below plans new orders, so nothing is planned while any order is still
        // queued.
        if (this.pending.size() > 0) {
            return;
        }

        if (this.mode == 1) {

            // After age 45 the unit either takes the Unit2 found on layers[1] as its owner and
            // walks 22 left and 11 up, or, with no target or no match, runs playDeathAnim.
            if (this.state == 12) {
                if (this.age >= 45) {
                    Unit2 valid2 = this.engine.layers[1].findUnit(137, 1);
                    this.setState(0);
                    if (this.target != null && valid2 != null) {
                        this.owner = valid2;
                        this.selectTile(this.map, this.owner.position.floor, this.owner.position.col, this.owner.position.row, 0);
                        // randomBelow(2) == 0 adds the {9, 0, 20, 20} order on about half of these
                        // calls.
                        if (Game.randomBelow(2) == 0) {
                            this.queue(new int[]{9, 0, 20, 20});
                        }
                        this.rest();
                        this.queueMove((int) this.posX - 22, (((int) this.posY) - 11), 0);
                    } else {
                        this.playDeathAnim();
                    }
                }

            } else if (this.state == 0 || this.state == 7) {
                // A failed decideMove resets the unit, unlike in mode 0 where the result is
                // ignored.
                if (!this.decideMove()) {
                    this.reset(true);
                }

            } else if (this.state == 4) {
                if (this.owner != null && this.owner != this.target) {
                    this.owner = this.target;
                }
                if (this.target == null) {
                    // A lost target moves the unit to the wandering state 19.
                    this.setState(19);
                } else {
                    this.cursor++;
                    this.alpha++;
                    int reloadThreshold = this.target.type.reloadTime;

                    // Acts first when cursor equals reloadTime and then on every multiple of 30
                    // beyond it. For example, reloadTime 45 fires at 45, 60, 90, 120.
                    if (this.cursor == reloadThreshold
                            || ((this.cursor > reloadThreshold)
                            && ((((this.cursor % 30)) == 0)))) {

                        boolean compress;

                        if (this.hasFlag(4096)) {
                            // Leave once the start time has passed: if it lies after noon,
                            // until 8:00 the next morning, otherwise until 10:00.
                            boolean beforeWindow = (0x0000A8C0 < this.animId)
                                    ? (this.animId <= sec || sec < 0x00007080)
                                    : (this.animId <= sec && sec < 0x00008CA0);

                            // Flag 128, or a home and a late enough hour, cancels leaving.
                            boolean notInside = (this.hasFlag(128)
                                    || (this.home != null && 7 <= gtHourVal));
                            if (notInside) {
                                this.flags = BitFlags.clear(this.flags, 4096);
                                beforeWindow = false;
                            }

                            compress = beforeWindow;
                        } else {
                            compress = false;
                        }

                        // Leaving queues a fixed action, skill and toggle sequence, then schedules
                        // the next leave time.
                        if (compress) {
                            int[] tCfg = this.engine.getCellInfo(
                                    this.target.position.col, this.target.position.row);
                            int[] pipeDef = this.target.type.offsets[1];
                            // A nonzero spawnFlags[0] adds a facing step toward the target cell
                            // plus entries 2 and 3 of offsets[1], after resetting state to 0.
                            if (this.target.type.spawnFlags[0] != 0) {
                                this.setState(0);
                                this.queueFacing(tCfg[0] + pipeDef[2], tCfg[1] + pipeDef[3], 0, true);
                            }
                            this.queueAction(4);
                            this.queueSkill(2);
                            this.queueToggle(10, true);
                            this.queueSkill(1);
                            this.queueAction(5);
                            // sec is changed only to compute actionTime and is not read again in
                            // this call.
                            sec += 7200;
                            // Worked example: sec 80000 gives 87200 plus up to 3599, and modulo
                            // 86400 wraps that to 800..4399 on the next day's clock.
                            this.actionTime = (sec + Game.randomBelow(3600)) % 86400;

                        } else {
                            this.decideMove();
                        }
                    }
                }

            } else if (this.state == 5) {
                if (this.owner != null && this.owner != this.target) {
                    this.owner = this.target;
                }
                if (this.target == null) {
                    this.setState(19);
                } else {
                    this.cursor++;

                    boolean ok;
                    // When animId < actionTime, it is ok from actionTime onward. Otherwise the
                    // window is actionTime <= sec < animId; for example, animId 1000 and
                    // actionTime 800 allow sec 800..999.
                    if (this.animId < this.actionTime) {
                        ok = this.actionTime <= sec;
                    } else {
                        ok = (sec < this.animId)
                                && this.actionTime <= sec;
                    }

                    // The exit sequence uses offsets[0], where state 4's entry used offsets[1]. It
                    // also clears flag 4096 so the state 4 leave check is off until the flag is
                    // set again.
                    if ((this.home != null && 7 <= gtHourVal) || ok) {
                        int[] tCfg = this.engine
                                .getCellInfo(this.target.position.col, this.target.position.row);
                        int[] pipeDef = this.target.type.offsets[0];
                        this.queueAction(4);
                        this.queueSkill(2);
                        this.queueToggle(20, true);

                        if (this.target.type.spawnFlags[0] != 0) {
                            this.queueAction(0);
                            this.queueFacing(tCfg[0] + pipeDef[2], tCfg[1] + pipeDef[3], 0, false);
                        }
                        this.queueSkill(0);
                        this.queueAction(4);
                        this.flags = BitFlags.clear(this.flags, 4096);

                    }
                }
            } else if (this.state == 3) {
                if (this.owner == null) {
                    this.resetAction();
                } else if (this.mode == 1) {
                    this.takeTurn();
                }

            } else if (this.state == 13) {
                boolean outside;
                CityMap floorMap = this.engine.layers[0];
                int[] n_obj = floorMap.regions[1];
                // min_y is a screen-space y limit built from region 1 of floor layer 0 plus that
                // map's scroll offset. The unit's own y is converted the same way with its map's
                // scroll.
                int min_y = Game.scaleEleven(n_obj[1], n_obj[2]) - CityMap.cellToPixel(n_obj[0]);
                min_y += floorMap.getScrollBounds()[1];
                outside =
                        (int) this.posY - CityMap.cellToPixel(this.layer2)
                            + this.map.getScrollBounds()[1] < min_y + 110;

                if (outside) {
                    int[] cCfg = this.map.cellAt((int) this.posX, (int) this.posY);
                    // pathIndex is the unit's cell row relative to startSlots[1]. pathBase grows 6
                    // per row plus 20 per full group of 4 rows; for example, row 5 gives 30+20=50
                    // before the random term.
                    int pathIndex = (cCfg[1] - this.map.startSlots[1]);
                    int pathBase = (pathIndex * 6 + Game.randomBelow(1));
                    pathBase += ((pathIndex / 4) * 20);

                    this.queueToggle(pathBase, false);
                    // Rolls 0 to 2 of randomBelow(6) each queue one extra action, with a delay
                    // within 40 of pathBase-10. Other rolls add nothing.
                    int roll1 = Game.randomBelow(6);
                    if (roll1 == 0) {
                        this.queueActionOffset(17, 20, pathBase - 10 + Game.randomBelow(40));
                    }
                    if (roll1 == 1) {
                        this.queueActionOffset(18, 20, pathBase - 10 + Game.randomBelow(40));
                    }
                    if (roll1 == 2) {
                        this.queueActionOffset(9, 20, pathBase - 10 + Game.randomBelow(40));
                    }

                    Unit2 leadUnit = this.map.findUnit(137, 1);
                    if (leadUnit != null) {
                        Tile g_tile1 = leadUnit.position;
                        // Even pathIndex starts at 22, odd at 44. Each probed tile with col >= 5
                        // steps the offset back by 22, so 44 can fall to 0.
                        int num_16 = ((pathIndex % 2) * 22) + 22;
                        if (this.map
                                .tileAt(this.layer2, (float) (((int) this.posX + num_16)),
                                        (float) (((int) this.posY + (num_16 / 2)))).col
                                >= 5) {
                            num_16 -= 22;

                            if (this.map
                                    .tileAt(this.layer2, (float) (((int) this.posX + num_16)),
                                            (float) (((int) this.posY + (num_16 / 2)))).col
                                    >= 5) {
                                num_16 -= 22;
                            }
                        }
                        this.queueAction(0);
                        this.queueMove((int) this.posX + num_16, ((int) this.posY + (num_16 / 2)), 0);
                        // After the diagonal step, order 5 targets the tile one column right and
                        // one row up from the leading unit's tile.
                        this.queueOrder(5, (g_tile1.col + 1), (g_tile1.row - 1), 0, -1);

                    }
                }
            } else if (this.state == 17) {
                Unit bestVictim = null;
                // Keeps the last typeBuckets[2] entry of the same faction, not the first.
                for (int i = 0; i < this.map.typeBuckets[2].size(); i++) {
                    Unit entry = (Unit) this.map.typeBuckets[2].elementAt(i);
                    if ((entry).faction == this.faction) {
                        bestVictim = entry;
                    }
                }
                // The pairing happens only when that unit has no queued orders. Its children list
                // is replaced with one holding just this unit.
                if (bestVictim != null && bestVictim.pending.size() == 0) {
                    this.formation = bestVictim;
                    bestVictim.children = new Vector();
                    bestVictim.children.addElement(this);
                    this.facing = 1;

                    this.queueToggle(10, true);
                    this.queue(new int[]{66});
                    this.queueRest(512);

                    this.queueAction(16);
                    this.queueSpecial(this.layer2 + 1);
                    this.rest();

                    this.queueRest(1024);
                    this.queueToggle(5, true);
                    this.queue(new int[]{58, 1});
                    this.queueToggle(40, true);
                    this.queueHold(27, 20);

                    this.queueToggle(2000, true);
                    // The paired unit gets its own sequence, ending in a move 330 left and 165
                    // down and then sendStop.
                    bestVictim.queueToggle(60, false);
                    bestVictim.sendPause(bestVictim.layer2 + 1);
                    bestVictim.queueToggle(5, false);
                    bestVictim.queueAction(0);
                    bestVictim.queueToggle(5, false);
                    bestVictim.queueAction(0);
                    bestVictim.queueMove((int) bestVictim.posX - 330, (int) bestVictim.posY + 165, 0);
                    bestVictim.sendStop();
                }
            } else if (this.state == 19 && this.hasFlag(128)) {
                // Counting happens only while engine.state.values[45] is 3. Despawn then runs at
                // cursor 10, 70, 130 and so on.
                if (3 == this.engine.state.values[45]) {
                    this.cursor++;
                    if ((this.cursor % 60 == 10)) {
                        this.despawn();
                    }
                }
            } else if (this.state == 19) {
                // On map index 1, state 19 units despawn on their first tick.
                if (this.map.mapIndex == 1) {
                    this.despawn();
                } else {
                    this.cursor++;

                    if ((this.cursor % 60 == 10)) {
                        // Every 60 ticks, at phase 10, a candidate is claimed only if it is not
                        // busy and its cooldown is -1. The claim links both sides, marks the
                        // candidate unavailable, zeroes its age and reindexes it on its map.
                        Unit2 localTarget = this.pickTarget();
                        if (localTarget != null
                                && !localTarget.isBusy()
                                && localTarget.cooldown == -1) {
                            if (this.roleCode == 35) {
                                this.roleCode = -1;
                            }

                            this.target = localTarget;
                            localTarget.children.addElement(this);
                            localTarget.available = false;
                            localTarget.ageTicks = 0;
                            this.reset(true);
                            localTarget.map.updateUnitIndex(localTarget);
                        }
                    }

                    // A unit with no target queues this timed action every 120 ticks, at phase 20.
                    if ((this.cursor % 120 == 20) && this.target == null) {
                        this.queueActionTimed(35, 40);
                    }

                    if (this.target == null && (this.cursor % 60 == 10) && this.pending.size() == 0) {
                        Tile leadingTargetTile;
                        leadingTargetTile = this.map.tileAt(this.layer2, (float) (int) this.posX, (float) (int) this.posY);
                        // Because && binds tighter than ||, this reads: no tile, or (impassable
                        // and not the top floor), or level other than 1. The top floor accepts
                        // impassable tiles.
                        if (leadingTargetTile == null
                                || !leadingTargetTile.isPassable() && this.layer2 != this.map.floors.length - 1
                                || leadingTargetTile.getLevel() != 1) {
                            Floor leadOnlyMap = this.map.floors[this.layer2];
                            Vector leadOwnMap = new Vector();
                            Vector leadList = new Vector();
                            Vector vec4 = new Vector();
                            Vector third_cache = new Vector();

                            for (int j = 0; j < leadOnlyMap.cells.length; j++) {
                                for (int k = 0; k < leadOnlyMap.cells[j].length; k++) {
                                    Tile g_tile2 = leadOnlyMap.cells[j][k];
                                    if (g_tile2 != null
                                            && (g_tile2.isPassable() || this.layer2 == this.map.floors.length - 1)
                                            && !g_tile2.isLocked()) {
                                        // Usable tiles are bucketed by the first matching test, in
                                        // this order: type 26, level 1, flag 65536, then
                                        // everything else.
                                        if (g_tile2.getType() == 26) {
                                            leadList.addElement(g_tile2);
                                        } else if (g_tile2.getLevel() == 1) {
                                            leadOwnMap.addElement(g_tile2);
                                        } else if (g_tile2.hasTileFlag(65536)) {
                                            vec4.addElement(g_tile2);
                                        } else {
                                            third_cache.addElement(g_tile2);
                                        }
                                    }
                                }
                            }

                            // Preference order is level-1 tiles, then type 26, then flag 65536,
                            // then the rest. Only the first non-empty group is sampled.
                            if (leadOwnMap.size() != 0) {
                                leadList = leadOwnMap;
                            }
                            if (leadList.size() == 0) {
                                leadList = vec4;
                            }
                            if (leadList.size() == 0) {
                                leadList = third_cache;
                            }

                            if (leadList.size() > 0) {
                                Tile annotated = (Tile) leadList.elementAt(Game.randomBelow(leadList.size()));
                                this.queueAction(0);
                                this.queueMove(annotated.index(), 0, 0);
                            }
                        }
                    }

                    // Every 200 ticks a targetless idle unit steps to a random neighbour. The
                    // neighbour's rank must be no worse than its current tile's, so it never moves
                    // to a less preferred kind of tile.
                    if (this.target == null && this.cursor >= 200 && this.cursor % 200 == 0 && this.pending.size() == 0) {
                        Vector third_cache = new Vector();
                        Tile focus2 = this.map.tileAt(this.layer2, (float) (int) this.posX, (float) (int) this.posY);
                        // Ranks follow the tie order of the full scan above: 0 for level 1, 1 for
                        // type 26, 2 for flag 65536, 3 otherwise. Type 26 is tested first, so a
                        // type 26 tile at level 1 ranks 1.
                        int num_18 = focus2.getType() == 26 ? 1 : focus2.getLevel() == 1 ? 0 : focus2.hasTileFlag(65536) ? 2 : 3;

                        for (int j = 0; j < Game.neighborOffsets.length; j++) {
                            int num_19 = focus2.col + Game.neighborOffsets[j][0];
                            int num_20 = focus2.row + Game.neighborOffsets[j][1];
                            if (this.map.isInBounds(this.layer2, num_19, num_20)) {
                                Tile leadingTargetTile = this.map.floors[this.layer2].cells[num_20][num_19];
                                int num_21 = leadingTargetTile.getType() == 26 ? 1 : leadingTargetTile.getLevel() == 1 ? 0 : leadingTargetTile.hasTileFlag(65536) ? 2 : 3;
                                if (num_18 >= num_21) {
                                    third_cache.addElement(leadingTargetTile);
                                }
                            }
                        }

                        if (third_cache.size() > 0) {
                            Tile ct4 = (Tile) third_cache.elementAt(Game.randomBelow(third_cache.size()));
                            this.queueAction(0);
                            this.queueMove(ct4.index(), 0, 0);
                        }
                    }

                }
            }

        } else if (this.mode == 0 && this.state != 6) {
            // Mode 0 skips state 6 entirely (see the enclosing condition), and this branch moves
            // state 12 into it after age 52.
            if (this.state == 12) {
                if (this.age >= 52) {
                    this.setState(6);
                }

            } else if (this.state == 0 || this.state == 7) {
                this.decideMove();

            } else if (this.state == 2) {
                // Acts only when the attacked Unit2 is type 143 and engine.state.values[45] is 3.
                if (this.attackState.type.typeId == 143 && this.engine.state.values[45] == 3) {
                    int num_22 = 0;
                    boolean num_23 = true;

                    // Units tied to attackState neither by home nor by owner are skipped.
                    // Owner-linked units in state 3 are counted, and any other tied unit blocks
                    // the sequence.
                    for (int j = 0; j < this.map.typeBuckets[1].size(); j++) {
                        Unit linkedUnit = (Unit) this.map.typeBuckets[1].elementAt(j);
                        if (linkedUnit.home != this.attackState) {
                            if (linkedUnit.owner != this.attackState) {
                                continue;
                            }
                            if (linkedUnit.state == 3) {
                                num_22++;
                                continue;
                            }
                        }
                        num_23 = false;
                    }

                    // Proceeds only when every tied unit is in state 3 through owner and at least
                    // one exists. Otherwise it waits a random 10 to 39.
                    if (num_23 && num_22 > 0) {
                        this.queueHold(19, 20);
                        this.queueToggle(25, true);
                        this.queue(new int[]{32});
                        if (!this.engine.hasFlag(223)) {
                            this.engine.openTask(223, this.engine.units2[this.engine.state.values[42]].name, null);
                        }
                    } else {
                        this.queueToggle(Game.randomBelow(30) + 10, true);
                    }
                }

            } else if (this.state == 8) {
                // Assumes unitsByType[147] is not empty. Its first Unit2's tile is the destination
                // for state 8.
                int[] cCfg_mover = this.map.cellAt((int) this.posX, (int) this.posY);
                Tile focus1_near = this.map.floors[this.layer2].cells[cCfg_mover[1]][cCfg_mover[0]];
                Tile destTile2 = ((Unit2) this.map.unitsByType[147].firstElement()).position;
                if (focus1_near == destTile2) {
                    Unit kidLeader = null;
                    for (int ci = 0; ci < this.map.typeBuckets[2].size(); ci++) {
                        Unit linked = (Unit) this.map.typeBuckets[2].elementAt(ci);
                        if (linked.state == 9) {
                            kidLeader = linked;
                            break;
                        }
                    }
                    if (kidLeader != null) {
                        // Pairs with the first typeBuckets[2] unit in state 9, replacing that
                        // unit's children list before adding this unit and, below, this unit's own
                        // children.
                        kidLeader.children = new Vector();
                        kidLeader.children.addElement(this);
                        this.formation = kidLeader;

                        this.queueMove((int) this.posX + 8, (int) this.posY - 4, 0);
                        this.queueFace(3);
                        this.queueToggle(1, true);
                        this.queueFace(2);
                        this.queueToggle(10, true);

                        // Each child loses flag 64, joins kidLeader's list and starts after a
                        // toggle of 15 plus its index, so they leave one tick apart.
                        for (int dropIndex = 0; dropIndex < this.children.size(); dropIndex++) {
                            Unit heir2 = (Unit) this.children.elementAt(dropIndex);
                            heir2.flags = BitFlags.clear(heir2.flags, 64);
                            heir2.formation = kidLeader;
                            kidLeader.children.addElement(heir2);
                            heir2.queueToggle((dropIndex + 15), true);
                            heir2.queueAction(0);
                            heir2.queueMove((int) kidLeader.posX - 4, (int) kidLeader.posY - 2, 0);
                            heir2.queueAction(10);
                        }

                        Unit heir3 = (Unit) kidLeader.children.lastElement();
                        int num_24 = (int) (kidLeader.posX - 4.0F - heir3.posX);
                        int num_25 = (int) (kidLeader.posY - 2.0F - heir3.posY);
                        // The wait covers the last child's walk. For example, an offset of 30,40
                        // gives distance 50, and at speed 2 that is 25, plus 1, plus a child count
                        // of 3, making 29.
                        this.queueToggle((int) (FastMath.sqrt(num_24 * num_24 + num_25 * num_25) / heir3.getMoveSpeed()) + 1
                                + this.children.size(), true);
                        this.queueAction(0);
                        this.queueMove((int) this.posX, (int) this.posY, 0);
                        this.queueMove((int) kidLeader.posX - 4, (int) kidLeader.posY - 2, 0);
                        this.queueAction(10);
                        this.rest();
                    }
                } else {
                    Tile nextbird1 = focus1_near;

                    // Walks straight down rows from the current tile, stopping at the destination
                    // or before a row where countSameTargets is nonzero. The inner check stops
                    // before a null cell is reached.
                    for (; nextbird1 != destTile2 && this.engine.countSameTargets(this.map, this.layer2, nextbird1.col, nextbird1.row + 1, 0) == 0; nextbird1 = this.map.floors[this.layer2].cells[nextbird1.row + 1][nextbird1.col]) {
                        if (this.map.floors[this.layer2].cells[nextbird1.row + 1][nextbird1.col] == null) {
                            break;
                        }
                    }

                    // Moves only if at least one row was passed. It records that tile as the stop
                    // point and shifts this unit and every child by 22 left and 11 down per row.
                    if (nextbird1 != focus1_near) {
                        int num_27 = nextbird1.row - focus1_near.row;
                        this.stopType = nextbird1.getType();
                        this.stopCol = nextbird1.col;
                        this.stopRow = nextbird1.row;
                        this.setState(0);
                        this.queueMove((int) this.posX - 22 * num_27, ((int) this.posY + 11 * num_27), 0);
                        this.queueFace(1);
                        this.queueAction(8);

                        for (int j = 0; j < this.children.size(); j++) {
                            Unit childBird = (Unit) this.children.elementAt(j);
                            childBird.queueMove((int) childBird.posX - num_27 * 22, ((int) childBird.posY + num_27 * 11), 0);
                            childBird.queueFace(1);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same as queueToggle(action, true).
     */
    public final void waitFor(int action) {
        queueToggle(action, true);
    }

    /**
     * Both requestTarget wrappers pass false. This one zeroes lockDelay, where queueActionOffset
     * stores the given delay instead.
     */
    public final void queueActionTimed(int action, int target) {
        requestTarget(action, target, false);
        lockDelay = 0;
    }

    public final void queueActionOffset(int action, int target, int delay) {
        requestTarget(action, target, false);
        lockDelay = delay;
    }

    /**
     * Queues the two-entry order {18, variant}.
     */
    public final void sendDirective(int variant) {
        queue(new int[]{18, variant});
    }

    /**
     * Adds an entry for this unit's current cell to the engine's render queue.
     */
    public final void addSprite(int spriteId, int anchorMode) {
        // The entry is tag 3, map index, floor, cell column, cell row, x of anchorX, y of
        // anchorY+12-6 (anchorY 20 gives 26), then 0. Neither parameter is read.
        int[] offXY = new int[]{0, -6};
        int baseX = this.anchorX;
        int[] loc = this.map.cellAt((int) this.posX, (int) this.posY);
        int baseY = this.anchorY + 12;
        this.engine.renderQueue.addElement(new int[]{
                3, this.map.mapIndex, this.layer2,
                loc[0], loc[1],
                baseX + offXY[0], offXY[1] + baseY, 0
        });
    }

    public final int[] getSpriteFrame() {
        // Mode 2 units draw from pageTheme and all others from homeTheme.
        Theme spriteSheet = this.mode == 2 ? this.engine.pageTheme : this.engine.homeTheme;
        return this.engine.computeSlotPositions(spriteSheet.frames[this.actionData[0][3]],
                this.actionData[0][5], this.actionData[0][6], this.actionData[0][4]);
    }

    /**
     * Queues the order {33, 0, value}.
     */
    public final void sendSignal(int value) {
        queue(new int[]{33, 0, value});
    }

    /** Whether this unit is shown in its current place and state. */
    public final boolean isVisible() {
        // Flag 512 bypasses the floor checks. Without it, units on floors above
        // engine.state.values[37] or outside the floor bounds are hidden.
        if (!this.hasFlag(512)) {
            if (this.engine.state.values[37] < this.layer2) {
                return false;
            }
            int[] cell = this.map.cellAt((int) this.posX, (int) this.posY);
            if (!this.map.isInBounds(this.layer2, cell[0], cell[1])) {
                return false;
            }
            // Only lower floors on map 0 apply the tile test; a tile with bit 1 clear hides the
            // unit, and a null tile does not.
            if (this.layer2 < this.engine.state.values[37]) {
                Tile tile = this.map.floors[this.layer2].cells[cell[1]][cell[0]];
                if (this.map.mapIndex == 0 && tile != null && (tile.flags & 1) == 0) {
                    return false;
                }
            }
        }
        boolean visible;
        // States 2, 3 and 4 are decided by the linked building type. Other states are visible
        // except 1 and 18, and state 10 also needs a formation whose target category is neither 3
        // nor 9.
        if (this.state != 2 && this.state != 4 && this.state != 3) {
            if (this.state == 10) {
                if (this.formation == null) {
                    return false;
                }
                BuildingType kindInfo = this.formation.getTarget();
                if (kindInfo.category == 3 || kindInfo.category == 9) {
                    return false;
                }
            }
            visible = this.state == 1 ? false : this.state != 18;
        } else {
            Building2 type = null;
            if (this.state == 2 && this.attackState != null) {
                type = this.attackState.type;
            }
            if (this.state == 4 && this.target != null) {
                type = this.target.type;
            }
            if (this.state == 3 && this.owner != null) {
                type = this.owner.type;
            }
            // With no linked building type the unit is shown; otherwise the type's flag 4 decides.
            visible = type == null ? true : type.checkFlag(4);
        }
        return visible;
    }

    public final void clearQueue() {
        this.pending.removeAllElements();
        // A bonus of -1 is kept across clears; anything else returns to 0.
        if (this.bonus != -1) this.bonus = 0;
    }

    /**
     * Queues the order {67, duration, 0}.
     */
    public final void sendPause(int duration) {
        this.queue(new int[]{67, duration, 0});
    }

    /**
     * Queues the single-entry order {6}.
     */
    public final void sendStop() {
        this.queue(new int[]{6});
    }

    public final boolean hasFlag(int flag) { return BitFlags.isSet(this.flags, flag); }

    public final void setPose(int mode) {
        animTimer = mode;
        // Prefers owner over target. When the mode index is not below offsets.length, or neither
        // is set, only animTimer changes.
        Unit2 src = owner != null ? owner : target;
        if (src != null) {
            Building2 bt = src.type;
            if (mode < bt.offsets.length) {
                int[] offs = bt.offsets[animTimer];
                Tile dTile = src.position;
                int[] pc = engine.getCellInfo(dTile.col, dTile.row);
                // Moves the unit to the tile's floor before steering toward the cell position plus
                // entries 2 and 3, with entry 4 passed as the third argument.
                layer2 = dTile.floor;
                steerToward((float) (pc[0] + offs[2]), (float) (pc[1] + offs[3]), offs[4]);
            }
        }
    }

    /** Return the next queued order, or null if the queue is empty. */
    public final int[] peekQueue() {
        // Does not remove the entry; clearQueue is the only removal in this class.
        return pending.size() == 0 ? null : (int[]) pending.firstElement();
    }

    public final BuildingType getTarget() {
        // A kind of -1 means no hero entry; otherwise kind indexes engine.heroes directly.
        return kind == -1 ? null : engine.heroes[kind];
    }

    public final void requestIdle() {
        // Same as reset(true), used as the plain idle request.
        this.reset(true);
    }
}
