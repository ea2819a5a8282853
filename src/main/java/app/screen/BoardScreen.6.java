package app.screen;

import app.core.Game;
import app.data.Building;
import app.data.Building2;
import app.data.BuildingType;
import app.data.Card;
import app.data.Clue;
import app.game.CityMap;
import app.game.Message;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;
import java.util.Vector;
import kairo.android.util.BitUtil;

/**
 * Board screen state. advanceTime runs the in-game calendar and every hourly, daily, monthly and
 * clock-time rule. findCellAt maps a screen point to the topmost usable tile.
 */
public final class BoardScreen extends BasePanel {

    private Game game = Game.getInstance();
    private int animFrame3;
    public int cameraFocus;
    public Unit focus;
    private boolean hourAdvanced;
    public int mode;
    public int zoom;

    private void advanceTime(int seconds) {
        // These are snapshotted before the clock moves. Every later change test compares against
        // them, so this must stay ahead of the += and the carry loop.
        int beforeSec = game.vars.values[3];
        int beforeYear = game.vars.values[0];
        int beforeMonth = game.vars.values[1];
        int beforeDay = game.vars.values[2];
        game.vars.values[3] += seconds;
        // carry overflowing seconds into days, months and years
        for (; game.vars.values[3] >= 86400; game.vars.values[3] -= 86400) {
            game.vars.values[2]++;
            // A month holds four days (values[2] runs 0..3) and a year holds twelve months
            // (values[1] runs 0..11). For example, 80000 s plus 10000 s gives 90000, which carries
            // one day and leaves 3600 s.
            if (game.vars.values[2] < 4) {
                continue;
            }
            game.vars.values[2] = 0;
            game.vars.values[1]++;
            if (game.vars.values[1] < 12) {
                continue;
            }
            game.vars.values[1] = 0;
            game.vars.values[0]++;
        }

        int oldTotal = Game.toTicks(beforeDay, beforeSec);
        int newTotal = game.currentTicks();
        int oldHour = oldTotal / (60 * 60);
        int newHour = newTotal / (60 * 60);

        if (newHour < oldHour) {
            // Set only when the hour computed from the ticks goes down during this call. Nothing
            // in this method clears it.
            hourAdvanced = true;
        }

        if (newHour < oldHour) {
            for (int i = 0; i < game.maps[0].typeBuckets[1].size(); i++) {
                Unit u = (Unit) game.maps[0].typeBuckets[1].elementAt(i);
                u.cooldown++;
            }
        }

        if (Game.dayOf(Game.toTicks(beforeDay, beforeSec)) != Game.dayOf(Game.toTicks(
                game.vars.values[2], game.vars.values[3]))) {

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
        if (beforeMonth != game.vars.values[1]) {
            Unit2[] units = game.maps[0].getUnitsByFlag(1 << 18);
            for (int i = 0; i < units.length; i++) {
                units[i].updateType();
                units[i].map.updateUnitIndex(units[i]);
            }
        }
        if (beforeMonth != game.vars.values[1]) {
            for (int i = 0; i < game.eventTimes[0].length; i++) {
                for (int j = 0; j < game.eventTimes[0][i].length; j++) {
                    game.eventTimes[0][i][j] = 0;
                }
            }
            // The stat is booked against the month being left, not the new one.
            game.adjustStats(-1, 3, beforeMonth);
            game.vars.values[66]++;
            if (BitUtil.has(game.vars.values[6], 1 << 3)) {
                game.vars.values[73]++;
            }
            // Counts down to 0 and never below.
            if (game.vars.values[77] > 0) {
                game.vars.values[77]--;
            }
            if (game.structures[138].count == 1) {
                game.vars.values[82]++;
            }
        }
        if (beforeYear != game.vars.values[0]) {
            for (int i = 0; i < game.eventTimes[1].length; i++) {
                for (int j = 0; j < game.eventTimes[1][i].length; j++) {
                    game.eventTimes[1][i][j] = 0;
                }
            }
        }
        if (beforeMonth != game.vars.values[1]) {
            for (int i = 0; i < game.maps[0].units.size(); i++) {
                Unit2 unit = (Unit2) game.maps[0].units.elementAt(i);
                // Slots are cleared for the month just entered.
                unit.clearSlot(game.vars.values[1]);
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
                    Unit u = game.spawnUnit(map, 0, 2);
                    u.layer2 = tile.elevation;
                    u.owner = unit;
                    u.setPose(type.attrs[1][0][0]);
                    u.baseOffset = type.name;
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
            if (game.vars.values[45] == 3) {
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
        // min.
        if (oldTotal < 8 * 60 * 60 + 10 * 60) {
            if (8 * 60 * 60 + 10 * 60 <= newTotal) {
                int p = Game.phaseOf(game.vars.values[1]);
                Card c = game.cards[game.vars.values[42]];
                if (p == 3 && (c.status == 0 || c.status == 3)) {
                    if (Game.randomInt(3) == 0) {
                        CityMap map = game.maps[0];

                        // 3 to 6 units start 1 to 4 columns around getLeft() - 1 and 1 to 3 rows
                        // above getFloorRow(). Each walks rows 0 to getTop() + 7.
                        int count = Game.randomInt(4) + 3;
                        int delay = 0;
                        for (int i = 0; i < count; i++) {
                            Unit bg = game.spawnUnit(map, 3, 13);
                            int r = map.getLeft() - 1;
                            int j = map.getFloorRow() + 1;
                            r += Game.randomInt(5);
                            j += Game.randomInt(3);
                            int[] pos = game.cellToScreen(r, -4);
                            bg.setPosition(pos[0] + 44 / 2, pos[1] + 22 / 2, 3);
                            bg.layer2 = j;
                            bg.flags = 512;
                            bg.facing = 2;
                            bg.setState(0);
                            bg.queueAction2(delay);
                            for (int k = 0; k < map.getTop() + 8; k++) {
                                pos = game.cellToScreen(r, k);
                                bg.queueMove(pos[0] + 44 / 2, pos[1] + 22 / 2, 0);
                            }
                            bg.sendStop();
                            // Delays alternate: after an even index add 5..9, after an odd one add
                            // 10..19.
                            if (i % 2 == 0) {
                                delay += Game.randomInt(5) + 5;
                            } else {
                                delay += Game.randomInt(10) + 10;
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
                    game.postEvent(200, null, null);
                    startCamera(new Camera(53));
                }
                if (!game.hasFlag(199)) {
                    if (month == 10) {
                        game.postEvent(199, null, null);
                        BuildingType type = game.buildingTypes[Game.activeIndex + 1];
                        // up to three random tries per tier until both candidate lists are non-empty
                        outer:
                        for (int i = 0; i <= 2; i++) {
                            for (int j = 0; j < 3; j++) {
                                type.category = Game.randomInt(2);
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
                                        .elementAt(Game.randomInt(v1.size()));
                                type.code = game.buildingTypes[idx].code;
                                type.level = game.buildingTypes[idx].level;

                                idx = (Integer) v2
                                        .elementAt(Game.randomInt(v2.size()));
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
                if (game.vars.values[72] == beforeMonth) {
                    game.vars.values[72] = -1;
                    game.postEvent(195, null, null);

                    Camera popup = new Camera(50);
                    startCamera(popup);
                }
            }
        }
        if (oldTotal < 15 * 60 * 60 + 30 * 60) {
            if (15 * 60 * 60 + 30 * 60 <= newTotal) {
                if (!game.hasFlag(178)) {
                    if (beforeMonth + 1 == 6) {
                        game.postEvent(178, null, null);
                    }
                }
            }
        }
        if (game.canTrigger()) {
            if (oldTotal < 14 * 60 * 60 + 10 * 60) {
                if (14 * 60 * 60 + 10 * 60 <= newTotal) {
                    Card c = game.cards[game.vars.values[42]];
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
                        game.vars.values[8] = idx;
                        game.postEvent(240, formatAmount((long) reward), new int[]{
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
                    game.postEvent(118, null, null);
                    // Bit 1 gates the monthly clue pass below. Bit 3 makes values[73] count
                    // months.
                    game.vars.values[6] |= (1 << 1);
                }

                if (!game.hasFlag(191) && month == 5) {
                    game.postEvent(191, null, null);
                }
                if (!game.hasFlag(198) && month == 7) {
                    game.postEvent(198, null, null);
                    game.vars.values[6] |= 1 << 3;
                }
                if (BitUtil.has(game.vars.values[6], 1 << 2)) {
                    if (!game.hasFlag(238)) {
                        // From the second year on, the event no longer waits for month 9.
                        if (month == 9 || game.vars.values[0] > 0) {
                            game.postEvent(238, null, null);
                        }
                    }
                }

                if (game.vars.values[0] == 0) {
                    if (month == 11) {

                        // Only the first row whose structure count is not 1 gets unlocked.
                        for (int i = 0; i < Game.CHOICE_TABLE.length; i++) {
                            if (game.structures[Game.CHOICE_TABLE[i][1]].count == 1) {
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
                        game.postEvent(123, null, null);
                    }
                }
                // values[82] counts months during which structures[138].count was 1.
                if (game.vars.values[82] == 12) {
                    int idx = -1;
                    int count = 0;
                    for (int i = 0; i < game.clues.length; i++) {
                        if (game.clues[i].kind != 8) {
                            continue;
                        }
                        if (game.clues[i].levels[0][0] == 1) {
                            idx = i;
                        }
                        if (game.tables.rows[7][i] != 0) {
                            count++;
                        }
                    }
                    if (count <= 1) {
                        game.postEvent(243, null, null);
                        game.tables.rows[7][idx] = 1;
                    }
                }
            }
        }

        // Months 0, 3, 6 and 9. Crossing hour 15 raises values[26] and zeroes its retry counter
        // values[27].
        if (game.vars.values[1] % 3 == 0) {
            if (oldHour < 15) {
                if (15 <= newHour) {
                    game.vars.values[26] = 1;
                    game.vars.values[27] = 0;
                }
            }
        }
        // This is checked only on calls with no pending tasks. It clears once countNeeded reports
        // 0, or after three such calls otherwise.
        if (game.vars.values[26] == 1) {
            if (game.pendingTasks.size() == 0) {
                if (game.countNeeded(true, true, 2) == 0) {
                    game.vars.values[26] = 0;
                } else {
                    game.vars.values[27]++;
                    if (game.vars.values[27] >= 3) {
                        game.vars.values[26] = 0;
                    }
                }
            }
        }
        // This is a countdown on every call. It is reloaded only when no tasks are pending, so it
        // can go below zero while they are.
        game.vars.values[19]--;
        if (game.vars.values[19] <= 0) {
            if (game.pendingTasks.size() == 0) {
                if (game.countNeeded(true, true, 1) > 0) {
                    game.vars.values[19] = 65;
                } else {
                    game.vars.values[19] = 25;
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
            b.progress = Game.minInt(b.progress + seconds, b.goal);
            if (b.progress >= b.goal) {
                // hold completion back while the conditions for finishing are not met
                if (b.kind == 2 ? game.currentIndex() == game.vars.values[42]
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
                    game.postMessage(0, "\u300e<co=008000>" + b.label + "</co>\u300f\u5b8c\u6210");

                    String s = null;
                    if (b.kind == 3) {
                        Card c = game.getCardFor(b);
                        s = c.label;
                    }
                    if (b.ownerId == -1) {
                        game.vars.values[8] = b.rewardId != -1 ? b.rewardId
                                : b.fallbackId;
                        Message m = new Message(game.getTypeIcon(b.rewardType),
                                0, 50, -1, game.vars.values[8], s, null);
                        game.messages.addElement(m);
                    } else {
                        game.vars.values[8] = b.rewardId != -1 ? b.rewardId
                                : b.fallbackId;
                        game.startCampaign(b.rewardType, true, s, null, 0);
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
        if (beforeMonth != game.vars.values[1]) {
            int fee = game.calcUpkeep();
            if (fee > 0) {
                game.payUpkeep(fee);
                game.adjustStat(1, 3, fee);
                game.postMessage(0,
                        formatLabel("\u6263\u9664\u7ef4\u6301\u8d39<0>",
                                formatAmount((long) fee)));
            }
            for (int i = 0; i < game.structures.length; i++) {
                if (game.structures[i] == null) {
                    continue;
                }
                Building2 s = game.structures[i];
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

            if (BitUtil.has(game.vars.values[6], 1 << 1)) {

                Vector v1 = new Vector();
                Vector v2 = new Vector();
                for (int i = 0; i < game.clues.length; i++) {
                    Clue e = game.clues[i];
                    if (!e.hasFlag(8)) {
                        continue;
                    }
                    if (e.active == 0) {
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
                        v2.addElement(new Integer(i));
                    } else {
                        v1.addElement(new Integer(i));
                    }
                }
                for (int i = 0; i < v1.size(); i++) {
                    Clue e = game.clues[(Integer) v1.elementAt(i)];

                    // params[3] selects 100, 30 or 10 percent, and any other value never succeeds.
                    // When values[34] is 2 the floor rises to 2 and p shrinks by one, keeping the
                    // top at params[0] + values[34].
                    int p = e.params[0] + game.vars.values[34];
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
                            if (Game.randomInt(100) < chance) {
                                int q = 1;
                                if (game.vars.values[34] == 2) {
                                    q += 1;
                                    p--;
                                }
                                e.pendingCount = Game.randomInt(p) + q;
                            }
                        }
                        if (e.pendingCount > 0) {
                            e.timer = 0;
                        }
                    }
                }
                Vector v3 = new Vector();
                for (int i = 0; i < v1.size(); i++) {
                    Clue e = game.clues[(Integer) v1.elementAt(i)];
                    if (e.pendingCount > 0) {
                        continue;
                    }
                    if (e.kind != 2) {
                        continue;
                    }
                    if (e.timer < e.params[1] + 1) {
                        continue;
                    }
                    v3.addElement(v1.elementAt(i));
                }
                if (v3.size() > 0) {

                    int[] ids = Game.toIntArray(v3);
                    // The shuffle comes first. The sort below swaps only on strictly smaller
                    // timers, so equal timers keep the random order.
                    for (int i = 0; i < ids.length; i++) {
                        int j = Game.randomInt(ids.length);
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

                Vector v4 = null;
                if (v2.size() > 0) {
                    // retry the rolls until enough results are collected, at most 100 rounds
                    for (int q = 0; q < 100; q++) {
                        for (int i = 0; i < v2.size(); i++) {
                            Clue e = game.clues[(Integer) v2
                                    .elementAt(i)];

                            int p = e.params[0] + game.vars.values[34];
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
                            if (Game.randomInt(100) >= chance) {
                                continue;
                            }
                            int q2 = 1;
                            if (game.vars.values[34] == 2) {
                                q2 += 1;
                                p--;
                            }
                            q2 += Game.randomInt(p);
                            // v4 persists across rounds, so a clue can be added again in a later
                            // round. Its pendingCount stays 0 until the apply loop below, and
                            // there the last entry for a clue wins.
                            if (v4 == null) {
                                v4 = new Vector();
                            }
                            v4.addElement(new int[]{e.typeId,
                                    q2});
                        }
                        if (v4 != null) {
                            if (v4.size() >= 2) {
                                break;
                            }
                            // With a single entry, rolling stops early only if its count is at
                            // least 2.
                            if (((int[]) v4.firstElement())[1] >= 2) {
                                break;
                            }
                        }
                    }
                }

                if (v4 != null) {
                    // Keep 2 entries, 3 from four upward, 4 from seven upward. Surplus entries are
                    // removed at random, so 5 entries end as 3.
                    int n = 2;
                    if (v4.size() >= 7) {
                        n = 4;
                    } else if (v4.size() >= 4) {
                        n = 3;
                    }
                    int target = Game.minInt(n, v4.size());
                    while (target < v4.size()) {
                        v4.removeElementAt(Game.randomInt(v4.size()));
                    }

                    for (int i = 0; i < v4.size(); i++) {
                        // entry[0] is a typeId but is used as an index into game.clues, so each
                        // typeId must equal its clue's position.
                        int[] entry = (int[]) v4.elementAt(i);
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
        if (beforeDay != game.vars.values[2]) {
            resetIdlePieces();
        } else {
            // Pieces reset on a day change, or when the seconds cross noon (43200) within the same
            // day.
            if (beforeSec < 12 * 60 * 60) {
                if (12 * 60 * 60 <= game.vars.values[3]) {
                    resetIdlePieces();
                }
            }
        }

        if (game.isNight()) {
            // Moves one step per call toward 40 at night and toward 0 by day, clamped to 0..40.
            game.vars.values[16] = Game.clampInt(game.vars.values[16] + 1, 0, 40);
        } else {
            game.vars.values[16] = Game.clampInt(game.vars.values[16] - 1, 0, 40);
        }
        if (Game.dayOf(game.currentTicks()) != Game.dayOf(Game.toTicks(
                beforeDay, beforeSec))) {
            if (game.shouldRecheck()) {
                resetBest();
            }
        }
    }

    /**
     * Scans floors from values[37] down to getFloorRow(), so the topmost qualifying tile wins.
     * Returns null when none qualifies.
     */
    private Tile findCellAt(int px, int py) {
        for (int i = game.vars.values[37]; i >= game.maps[0]
                .getFloorRow(); i--) {
            CityMap map = game.maps[0];
            // Each floor shifts py by its own layer offset before converting to a cell.
            int[] pos = map.toCell(px, py + CityMap.layerOffset(i));
            if (!map.inBounds(i, pos[0], pos[1])) {
                continue;
            }
            Tile cell = map.floors[i].grid[pos[1]][pos[0]];
            if (cell == null) {
                continue;
            }
            if (cell.getTerrain() == 109) {
                continue;
            }
            // A blocked cell is skipped only below the top floor. On floor values[37] it is still
            // returned.
            if (i < game.vars.values[37]
                    && cell.isBlocked()) {
                continue;
            }
            return cell;
        }

        return null;
    }

    private boolean isEventDone(int i) {
        return computeReachable(i, false, null);
    }
}
