package app.screen;

import android.graphics.Bitmap;
import android.os.Environment;

import core.Game;
import data.Building;
import data.BuildingType;
import data.Card;
import data.Clue;
import data.Facility;
import data.Item;
import game.Area;
import app.game.CityMap;
import game.Economy;
import app.game.Unit;
import app.game.Unit2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Vector;
import kairo.android.store.Stats;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.KeyInput;
import kairo.android.util.Tween;

/**
 * Input handling for the panel's screen states: moves the cursor, opens sub-panels,
 * applies purchases and investments, runs the turn result and saves screenshots.
 */
public final class FacilityPanel extends BasePanel {
    private static final int[] PAGE_SIZES = {6, 11};
    private static int[] columnCounts = {2, 2, 2, 6, 6, 2, 2};
    private Game game;
    private KeyInput input;
    private MainView view;
    private int index;
    private int penalty;
    private int offset;
    private int tick;
    private int stepTimer;
    private int count;
    private int phase;
    private int delayFrames;
    private int frame;
    private String title;
    private String[] messages;
    private int total;
    private int cursor;
    /**
     * This is the child panel opened from this one. The parent checks it at the start of its next
     * frame and then drops it.
     */
    private FacilityPanel dialog;
    /**
     * The meaning depends on the state. It can be new-item marks, sort directions, tally stages,
     * or a reveal record.
     */
    private int[] counts;
    private int[] tallies;
    private Vector entries;
    private Vector popups;
    private Vector foundItems;
    private boolean[] flags;
    private int[] marks;
    public int amount;
    public Unit unit;
    public Economy economy;
    public Clue bonusTable;
    public BuildingType buildingType;
    public Facility facility;
    public Building building;
    public int[] bounds;
    public Area area;
    public int cardIndex;
    public int energy;
    public int dataVersion;
    public long capacity;
    private int animFrame = 0;
    public int step = -1;
    /**
     * This is the result code read by the parent. The value -1 means no choice was made, 1 means a
     * target was picked, and -99 means the pick was cancelled.
     */
    public int extraIndex = -1;
    public int state;
    private int board;

    /**
     * This runs one frame of input for the current state and returns true when the frame was
     * handled. A child panel's result is read back through its extraIndex, step or delayFrames on
     * the frame after it closes.
     */
    private boolean handleInput() {
        try {
            if (state == 18) {
                if (dialog != null) {
                    // A child that closed with extraIndex 1 has already picked a target, so this
                    // panel closes too.
                    if (dialog.extraIndex == 1) {
                        return closePanel();
                    }
                    dialog = null;
                }
                tick = (tick + 1) % 20;
                int anchorCount = cursor;
                if (input.isRepeated(65536)) {
                    // Adding the modulus before % keeps the result non-negative, because Java's %
                    // keeps the sign of the left operand. Moving back from 0 gives (0 - 1 + 2) % 2
                    // = 1.
                    cursor = (cursor - 1 + 2) % 2;
                } else if (input.isRepeated(262144)) {
                    cursor = (cursor + 1 + 2) % 2;
                }
                // Switching between the two halves resets the selection and scroll of the half
                // being entered.
                if (anchorCount != cursor) {
                    board = 0;
                    penalty = 0;
                }
                if (cursor == 0) {
                    if (input.isRepeated(131072)) {
                        board = (board - 1 + 3) % 3;
                    }
                    if (input.isRepeated(524288)) {
                        board = (board + 1) % 3;
                    }
                    if (input.isPressed(1048576)) {
                        if (board == 0) {
                            return openPanel(new FacilityPanel(34));
                        }
                        if (board == 1) {
                            dialog = new FacilityPanel(32);
                            return openPanel(dialog);
                        }
                        if (board == 2) {
                            return openPanel(new FacilityPanel(28));
                        }
                    }
                } else if (cursor == 1) {
                    moveSelection(2, 1);
                }
                if (game.buttonPressed(3)) {
                    return closePanel();
                }
            } else if (state == 20) {
                int anchorCount = cursor;
                if (unit != null) {
                    if (input.isRepeated(65536)) {
                        cursor = (cursor - 1 + 2) % 2;
                    }
                    if (input.isRepeated(262144)) {
                        cursor = (cursor + 1) % 2;
                    }
                }
                if (anchorCount != cursor) {
                    if (cursor == 1) {
                        board = 0;
                        penalty = 0;
                    }
                }
                if (cursor == 1) {
                    int size = unit.attackLog.size() + 1;
                    if (input.isRepeated(131072)) {
                        // The scroll offset runs from 0 to size - 7. With 10 log entries, size is
                        // 11 and the offset runs from 0 to 4.
                        penalty = Game.clamp(penalty - 1, 0, size - 7);
                    } else if (input.isRepeated(524288)) {
                        penalty = Game.clamp(penalty + 1, 0, size - 7);
                    }
                }
                if (game.buttonPressed(3)) {
                    return closePanel();
                }
                if (input.isPressed(1048576)) {
                    return closePanel();
                }
            } else if (state == 21) {
                if (dialog != null) {
                    if (dialog.extraIndex == 0) {
                        return true;
                    }
                    dialog = null;
                }
                tick = (tick + 1) % 20;
                if (entries.size() > 0) {
                    moveSelection(entries.size(), 5);
                }
                if (input.isPressed(1048576)) {
                    if (entries.size() > 0) {
                        Clue clue = game.clues[((Integer) entries.elementAt(board)).intValue()];
                        int cost = clue.cost();
                        if (game.stats.funds[0] < cost) {
                            return openPanel(create("\u94b1\u4e0d\u591f"));
                        }
                        game.spendGold(cost);
                        game.changeStat(1, 0, cost);
                        clue.progress++;
                        // remaining only counts down from above 0. A clue that already had
                        // remaining 0 is still removed from the list after purchase.
                        if (clue.remaining > 0) {
                            clue.remaining--;
                        }
                        if (clue.hasFlag(16)) {
                            clue.stock++;
                        }
                        if (clue.upgrades[2] > 0) {
                            clue.upgrade();
                        }
                        if (clue.remaining == 0) {
                            // The loop walks backward so that removing an element does not skip
                            // the one after it. Every entry with this clue id is removed.
                            for (int i = entries.size() - 1; i >= 0; i--) {
                                if (((Integer) entries.elementAt(i)).intValue() == clue.id) {
                                    entries.removeElementAt(i);
                                }
                            }
                        }
                        FacilityPanel next = game.startBuild(clue.group, true, null, null, 0);
                        // Buying the last entry ends the shop the same way as closing it. Event
                        // 120 fires, and the new flag is cleared on every clue with a positive
                        // count.
                        if (entries.size() == 0) {
                            game.triggerEvent(120, null, null);
                            for (int i = 0; i < counts.length; i++) {
                                if (counts[i] > 0) {
                                    game.clues[i].isNew = false;
                                }
                            }
                            return closePanel();
                        }
                        // The selection and scroll are pulled back inside the shortened list.
                        board = Game.min(board, entries.size() - 1);
                        clampScroll(entries.size(), 5);
                        int total = 0;
                        for (int i = 0; i < game.clues.length; i++) {
                            if (game.clues[i].progress > 0) {
                                total += game.clues[i].progress;
                            }
                        }
                        // Total progress at 55 fires event 215 once. After that, 150 fires event
                        // 216, but only when the purchase started nothing. Otherwise a purchase
                        // that started nothing fires event 137.
                        if (!game.hasEvent(215) && total >= 55) {
                            game.triggerEvent(215, null, null);
                        } else if (game.hasEvent(215) && !game.hasEvent(216) && total >= 150) {
                            if (next == null) {
                                game.triggerEvent(216, null, null);
                            }
                        } else if (next == null) {
                            game.triggerEvent(137, null, null);
                        }
                    }
                } else if (game.buttonPressed(3)) {
                    if (!game.hasEvent(120)) {
                        game.triggerEvent(120, null, null);
                    }
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] > 0) {
                            game.clues[i].isNew = false;
                        }
                    }
                    return closePanel();
                }
            } else if (state == 26) {
                tick = (tick + 1) % 20;
                moveSelection(bounds.length, 6);
                if (input.isPressed(1048576)) {
                    if (bounds.length > 0) {
                        int invested = 0;
                        for (int i = 0; i < bounds.length; i++) {
                            Building b = game.buildings[bounds[i]];
                            if (b.status == 2 || b.status == 4) {
                                invested++;
                            }
                        }
                        Building b = game.buildings[bounds[board]];
                        if (b.status == 1) {
                            // At most three listed buildings may be invested at once, counting
                            // status 2 and 4.
                            if (invested >= 3) {
                                return openPanel(create("\u5df2\u7ecf\u6295\u8d44\u4e09\u9879\u4e86"));
                            }
                            dialog = new FacilityPanel(27);
                            dialog.building = game.buildings[bounds[board]];
                            // The child shares this counts array rather than getting a copy of it.
                            dialog.counts = counts;
                            return openPanel(dialog);
                        } else if (b.status == 2 && b.category == 3) {
                            game.triggerEvent(180, game.getCard(b).name, null);
                            return true;
                        }
                    }
                } else if (game.buttonPressed(3)) {
                    // Closing clears the pending mark on every building whose counts entry is
                    // positive.
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] > 0) {
                            game.buildings[i].pending = false;
                        }
                    }
                    return closePanel();
                }
            } else if (state == 22) {
                tick++;
                boolean close = false;
                if (cursor == 0) {
                    boolean empty = true;
                    for (int i = 0; i < bounds.length; i++) {
                        if (bounds[i] != 0) {
                            empty = false;
                        }
                    }
                    // The sound at tick 40 depends on whether any value in bounds is non-zero.
                    if (tick == 40) {
                        if (!empty) {
                            game.playSfx(10);
                        } else {
                            game.playSfx(11);
                        }
                    }
                    if (empty) {
                        if (tick < 55) {
                            close = false;
                        } else {
                            if (entries.size() <= 0) {
                                if (input.isPressed(1048576)) {
                                    close = true;
                                }
                            } else {
                                tick = 0;
                                cursor = 1;
                            }
                        }
                    } else {
                        // With a non-empty result the screen holds until tick 103 and then waits
                        // for a press. An empty result moves on to the queued entries at tick 55
                        // without a press.
                        if (tick < 103 || !input.isPressed(1048576)) {
                            close = false;
                        } else {
                            if (entries.size() == 0) {
                                close = true;
                            } else {
                                tick = 0;
                                cursor = 1;
                            }
                        }
                    }
                } else {
                    // entries holds pairs: an Integer type followed by an int[][] of rows. Each
                    // press applies one pair and removes both elements, so the size stays even.
                    if (tick >= 60 && input.isPressed(1048576)) {
                        int type = (Integer) entries.elementAt(0);
                        int[][] list = (int[][]) entries.elementAt(1);
                        if (type == 3) {
                            for (int i = 0; i < list.length; i++) {
                                // Each row is {bonus index, amount to add} on the facility's
                                // bonuses.
                                facility.bonuses[list[i][0]] += list[i][1];
                            }
                            // Every unit of this facility type on map 0 recalculates, so the
                            // changed bonus or level takes effect at once.
                            for (int i = 0; i < game.maps[0].unitsByType[facility.id].size(); i++) {
                                ((Unit2) game.maps[0].unitsByType[facility.id].elementAt(i)).updateStats(false);
                            }
                        } else if (type == 6) {
                            Facility tile = facility;
                            int power = facility.level;
                            // The level change is list[0][1] added to the current level, with a
                            // floor of 0. For example, level 2 with -5 becomes 0.
                            tile.level = Game.max(list[0][1] + power, 0);

                            for (int i = 0; i < game.maps[0].unitsByType[facility.id].size(); i++) {
                                ((Unit2) game.maps[0].unitsByType[facility.id].elementAt(i)).computePower(false);
                            }
                        }
                        entries.removeElementAt(0);
                        entries.removeElementAt(0);
                        if (entries.size() == 0) {
                            return closePanel();
                        }
                        // tick restarts so the next pair also waits 60 frames before a press is
                        // accepted.
                        tick = 0;
                    }
                }
                if (close) {
                    return closePanel();
                }
            } else if (state == 23) {
                game.ui.widgets[8].refresh();
                if (input.isPressed(1048576)) {
                    return closePanel();
                }
            } else if (state == 25) {
                tick = (tick + 1) % 20;
                moveSelection(bounds.length, 5);
                if (input.isPressed(1048576)) {
                    Clue clue = game.clues[bounds[board]];
                    if (clue.stock <= 0) {
                        return openPanel(create("\u6ca1\u6709\u8be5\u7269\u54c1"));
                    }
                    dialog = new FacilityPanel(22);
                    dialog.bonusTable = clue;
                    dialog.economy = economy;
                    dialog.facility = facility;
                    // One item is used each time the apply panel opens. The stock never goes below
                    // 0.
                    clue.stock = Game.max(clue.stock - 1, 0);
                    return openPanel(dialog);
                } else {
                    if (game.buttonPressed(3)) {
                        return closePanel();
                    }
                }
            } else if (state == 27) {
                if (dialog != null) {
                    Building b = game.buildings[bounds[cursor]];
                    if (dialog.step == 2) {
                        dialog = null;
                        return closePanel();
                    }
                    // Step 2 is set before switching screens, so the next frame with this dialog
                    // closes the panel.
                    if (dialog.step == 1 && dialog.extraIndex == 0) {
                        dialog.step = 2;
                        view.setScreen(game.boardScreen);
                        game.boardScreen.startAction(new int[]{0, b.id});
                        return true;
                    }
                    if (dialog.step == 0 && dialog.extraIndex == 0) {
                        dialog = null;
                        game.invest(b);
                        return closePanel();
                    }
                }
                if (input.isRepeated(65536)) {
                    cursor = (cursor - 1 + bounds.length) % bounds.length;
                }
                if (input.isRepeated(262144)) {
                    cursor = (cursor + 1) % bounds.length;
                }
                if (input.isPressed(1048576)) {
                    Building b = game.buildings[bounds[cursor]];
                    // Category 3 buildings open the card panel in place of a direct investment.
                    // The new panel opens before this one closes.
                    if (b.category == 3) {
                        FacilityPanel panel = new FacilityPanel(42);
                        panel.building = b;
                        openPanel(panel);
                        return closePanel();
                    }
                    int cost = b.costA();
                    // Status 2 and 4 count as already invested, here and in the three-investment
                    // limit in state 26.
                    if (b.status == 2 || b.status == 4) {
                        return openPanel(create("\u5df2\u7ecf\u6295\u8fc7\u8d44\u4e86"));
                    }
                    if (cost > game.stats.funds[0]) {
                        return openPanel(create("\u94b1\u4e0d\u591f"));
                    }
                    dialog = confirm(translateFormat("\u5bf9\u300e<0>\u300f\u4f01\u5212\n\u8fdb\u884c<1>\u6295\u8d44", b.name + "\t" + formatNumber((long) cost)), "\u662f\t\u5426");
                    // Step 0 invests as soon as the first option is confirmed. Step 1, used when
                    // the building has a slot, first switches to the board screen to place it.
                    if (b.slot == -1) {
                        dialog.step = 0;
                    } else {
                        dialog.step = 1;
                    }
                    return openPanel(dialog);
                } else {
                    if (game.buttonPressed(3)) {
                        return closePanel();
                    }
                }
            } else {
                if (state == 28) {
                    tick = (tick + 1) % 20;
                    if (input.isRepeated(131072)) {
                        penalty = Game.clamp(penalty - 1, 0, entries.size() - 7);
                    } else if (input.isRepeated(524288)) {
                        penalty = Game.clamp(penalty + 1, 0, entries.size() - 7);
                    } else {
                        if (game.buttonPressed(3)) {
                            return closePanel();
                        }
                    }
                } else if (state == 30) {
                    if (dialog != null) {
                        if (dialog.extraIndex == 1) {
                            return closePanel();
                        }
                        dialog = null;
                    }
                    tick = (tick + 1) % 20;
                    moveSelection(bounds.length, 7);
                    if (input.isPressed(1048576)) {
                        if (bounds.length > 0) {
                            dialog = new FacilityPanel(31);
                            dialog.facility = null;
                            // A bounds value of -1 opens the detail panel with no facility.
                            if (bounds[board] != -1) {
                                dialog.facility = game.facilities[bounds[board]];
                            }
                            return openPanel(dialog);
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            return closePanel();
                        }
                    }
                } else if (state == 31) {
                    tick = (tick + 1) % 20;
                    moveSelection(entries.size(), 7);
                    if (input.isRepeated(65536)) {
                        cursor = (cursor - 1 + 2) % 2;
                    }
                    if (input.isRepeated(262144)) {
                        cursor = (cursor + 1 + 2) % 2;
                    }
                    if (input.isPressed(1048576)) {
                        Unit2 target = (Unit2) entries.elementAt(board);
                        game.boardScreen.followTarget(game.maps[0].getTiles(target.position.floor)[target.position.y][target.position.x]);
                        // extraIndex 1 tells the parent that a target was chosen, so it closes as
                        // well.
                        extraIndex = 1;
                        return closePanel();
                    } else if (game.buttonPressed(3)) {
                        return closePanel();
                    } else if (game.buttonPressed(12)) {
                        // The sort panel gets this same Vector, so sorting there reorders this
                        // list too.
                        FacilityPanel panel = new FacilityPanel(36);
                        panel.entries = entries;
                        return openPanel(panel);
                    }
                } else if (state == 32) {
                    if (dialog != null) {
                        if (dialog.extraIndex == 1) {
                            extraIndex = 1;
                            return closePanel();
                        }
                        dialog = null;
                    }
                    tick = (tick + 1) % 20;
                    moveSelection(bounds.length, 7);
                    if (input.isPressed(1048576)) {
                        if (bounds.length > 0) {
                            dialog = new FacilityPanel(33);
                            dialog.buildingType = game.buildingTypes[bounds[board]];
                            return openPanel(dialog);
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            return closePanel();
                        }
                    }
                } else if (state == 33) {
                    tick = (tick + 1) % 20;
                    moveSelection(entries.size(), 7);
                    if (input.isPressed(1048576)) {
                        Unit target = (Unit) entries.elementAt(board);
                        // Only units on map 0 can be focused. Confirming any other unit does
                        // nothing.
                        if (target.map.id == 0) {
                            game.boardScreen.focusUnit(target);
                            extraIndex = 1;
                            return closePanel();
                        }
                    } else if (game.buttonPressed(3)) {
                        return closePanel();
                    }
                } else if (state == 34) {
                    tick = (tick + 1) % 20;
                    moveSelection(bounds.length, 7);
                    if (input.isPressed(1048576)) {
                        if (board < bounds.length) {
                            Unit2 target = (Unit2) game.maps[0].units.elementAt(bounds[board]);
                            game.boardScreen.followTarget(game.maps[0].getTiles(target.position.floor)[target.position.y][target.position.x]);
                            sceneLoader.changeScreen(game.boardScreen);
                            return closePanel();
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            return closePanel();
                        }
                    }
                } else if (state == 35) {
                    int anchorCount = cursor;
                    if (input.isRepeated(65536)) {
                        cursor = (cursor - 1 + bounds.length) % bounds.length;
                    }
                    if (input.isRepeated(262144)) {
                        cursor = (cursor + 1 + bounds.length) % bounds.length;
                    }
                    if (anchorCount != cursor) {
                        amount = phase;
                        amount = 0;
                        tick = amount * 30;
                    }
                    // Cycle through the animation frames, showing each for 20 of every 30 ticks
                    if (game.stages[bounds[cursor]].frames.length > 1) {
                        // Example: with 3 frames, tick wraps at 90. Ticks 0 to 19 show frame 0 and
                        // ticks 20 to 29 give -1, meaning no frame. Ticks 30 to 49 show frame 1,
                        // and so on.
                        int size = game.stages[bounds[cursor]].frames.length;
                        tick = (tick + 1) % (size * 30);
                        if (tick % 30 < 20) {
                            amount = tick / 30;
                        } else {
                            amount = -1;
                        }
                    }
                    if (game.buttonPressed(3)) {
                        for (int i = 0; i < counts.length; i++) {
                            if (counts[i] > 0) {
                                game.stages[i].isNew = false;
                            }
                        }
                        return closePanel();
                    }
                } else if (state == 36) {
                    int[] selected = pollSelectedFrame();
                    if (selected != null) {
                        int index = selected[0];
                        int type = 0;
                        // Only frames 22 to 26 pick a column. Any other frame falls back to column
                        // 0.
                        if (index == 22) {
                            type = 0;
                        } else if (index == 23) {
                            type = 1;
                        } else if (index == 24) {
                            type = 2;
                        } else if (index == 25) {
                            type = 3;
                        } else if (index == 26) {
                            type = 4;
                        }

                        for (int i = 0; i < entries.size() - 1; i++) {
                            for (int j = entries.size() - 1; j > i; j--) {
                                Unit2 a = (Unit2) entries.elementAt(j - 1);
                                Unit2 b = (Unit2) entries.elementAt(j);
                                int f1 = 0;
                                int f2 = 0;
                                if (type == 0) {
                                    f1 = a.getMaxY();
                                    f2 = b.getMaxY();
                                } else if (type == 1) {
                                    f1 = a.powerValue;
                                    f2 = b.powerValue;
                                } else if (type == 2) {
                                    f1 = a.getMaxX();
                                    f2 = b.getMaxX();
                                } else if (type == 3) {
                                    f1 = a.countQueued();
                                    f2 = b.countQueued();
                                } else if (type == 4) {
                                    f1 = a.supplyBonus;
                                    f2 = b.supplyBonus;
                                }
                                // This is a bubble sort that swaps neighbours while walking down
                                // from the end of the list. counts[type] == 0 puts larger values
                                // first and 1 puts smaller values first. The toggle below flips it
                                // for the next press on the same column.
                                if ((counts[type] == 0 && f1 < f2) || (counts[type] == 1 && f1 > f2)) {
                                    Object o = entries.elementAt(j - 1);
                                    entries.setElementAt(entries.elementAt(j), j - 1);
                                    entries.setElementAt(o, j);
                                    // flags runs parallel to entries and must be swapped in the
                                    // same step, or the marks end up on the wrong units.
                                    if (flags != null) {
                                        boolean b2 = flags[j - 1];
                                        flags[j - 1] = flags[j];
                                        flags[j] = b2;
                                    }
                                }
                            }
                        }
                        // Toggle the sort direction of the chosen column and reset the others
                        for (int i = 0; i < counts.length; i++) {
                            if (i == type) {
                                counts[i] = (counts[type] + 1) % 2;
                            } else {
                                counts[i] = 0;
                            }
                        }
                        view.refreshList();
                    }
                } else if (state == 37) {
                    if (input.isPressed(1048576)) {
                        Vector temp2 = new Vector();
                        for (int i = 0; i < game.tourRoute.length; i++) {
                            if (game.tourRoute[i] != -1) {
                                temp2.addElement(new Integer(game.tourRoute[i]));
                            }
                        }
                        FacilityPanel panel = new FacilityPanel(46);
                        panel.bounds = Game.convert(temp2);
                        return openPanel(panel);
                    } else if (game.buttonPressed(3)) {
                        return closePanel();
                    }
                } else if (state == 38) {
                    if (dialog != null) {
                        if (dialog.state == 1) {
                            if (dialog.extraIndex == 0) {
                                // The stored value is twice the slot count minus one, so 4 slots
                                // store 7.
                                game.stats.values[48] = game.tourRoute.length * 2 - 1;
                                game.triggerEvent(221, null, null);
                                return closePanel();
                            }
                        } else if (dialog.extraIndex != -99) {
                            // Put the chosen spot here, swapping it with any other slot that held it
                            int temp2 = dialog.extraIndex;
                            int temp3 = game.tourRoute[board];
                            game.tourRoute[board] = temp2;
                            if (temp2 != -1) {
                                for (int i = 0; i < game.tourRoute.length; i++) {
                                    if (i != board && game.tourRoute[i] == temp2) {
                                        game.tourRoute[i] = temp3;
                                    }
                                }
                            }
                        }
                        dialog = null;
                    }
                    if (input.isRepeated(262144)) {
                        board = (board + 1) % game.tourRoute.length;
                    }
                    if (input.isRepeated(65536)) {
                        board = (board - 1 + game.tourRoute.length) % game.tourRoute.length;
                    }
                    if (input.isPressed(1048576)) {
                        if (board == 0) {
                            if (!game.hasEvent(229)) {
                                game.triggerEvent(229, null, null);
                            }
                        } else if (!game.hasEvent(230)) {
                            game.triggerEvent(230, null, null);
                        }
                        dialog = new FacilityPanel(47);
                        Vector list = new Vector();
                        // The -1 "none" entry comes first only when the slot is set. That shifts
                        // the preselected index by one.
                        if (game.tourRoute[board] != -1) {
                            list.addElement(new Integer(-1));
                        }
                        for (int i = 0; i < game.cards.length; i++) {
                            if (game.cards[i].status == 2) {
                                if (game.tourRoute[board] == i) {
                                    dialog.board = list.size();
                                }
                                list.addElement(new Integer(i));
                            }
                        }
                        dialog.bounds = Game.convert(list);
                        dialog.amount = board;
                        return openPanel(dialog);
                    } else {
                        if (game.buttonPressed(9)) {
                            // A route needs a starting spot in slot 0 and at least one other slot
                            // set before it can be confirmed.
                            if (game.tourRoute[0] == -1) {
                                return openPanel(create("\u6ca1\u6709\u8bbe\u7f6e\u51fa\u53d1\u5730\u70b9"));
                            }
                            boolean ok = true;
                            for (int i = 1; i < game.tourRoute.length; i++) {
                                if (game.tourRoute[i] != -1) {
                                    ok = false;
                                }
                            }
                            if (ok) {
                                return openPanel(create("\u81f3\u5c11\u8981\u67091\u4e2a\u89c2\u5149\u5730"));
                            }
                            dialog = confirm("\u786e\u5b9a\u8fd9\u4e2a\n\u6e38\u89c8\u8def\u7ebf\u5417\uff1f", "\u662f\t\u5426");
                            return openPanel(dialog);
                        } else if (game.buttonPressed(13)) {
                            game.tourRoute[board] = -1;
                        } else if (game.buttonPressed(20)) {
                            if (board == 0) {
                                game.triggerEvent(229, null, null);
                            } else {
                                game.triggerEvent(230, null, null);
                            }
                        }
                    }
                } else if (state != 46 && state != 48 && state != 51) {
                    if (state == 45 || state == 42 || state == 47) {
                        if (dialog != null) {
                            if (state == 42 && dialog.extraIndex == 0) {
                                dialog = null;
                                Card card = game.cards[bounds[board]];
                                // This variable holds the cost charged. Building 0 pays costA and
                                // records the card in values[59]. Any other building pays costB
                                // and records it in values[60].
                                int daysLeft = 0;
                                if (building.id == 0) {
                                    daysLeft = card.costA();
                                } else {
                                    daysLeft = card.costB();
                                }
                                game.spendGold(daysLeft);
                                game.changeStat(1, 4, daysLeft);
                                if (building.id == 0) {
                                    game.stats.values[59] = card.id;
                                } else {
                                    game.stats.values[60] = card.id;
                                }
                                card.useCount++;
                                game.invest(building);
                                return closePanel();
                            }
                            if (state == 47) {
                                // The child list reports its chosen card index through delayFrames
                                // when it closes. This list finds that index in its own bounds and
                                // moves the selection there.
                                int temp2 = dialog.delayFrames;
                                for (int i = 0; i < bounds.length; i++) {
                                    if (temp2 == bounds[i]) {
                                        board = i;
                                        break;
                                    }
                                }
                                clampScroll(bounds.length, 6);
                            }
                            dialog = null;
                        }
                        moveSelection(bounds.length, 6);
                        int newCount = 2;
                        if (state == 42) {
                            newCount = 3;
                        }
                        if (state == 47) {
                            newCount = 2;
                        }
                        if (input.isRepeated(65536)) {
                            cursor = (cursor - 1 + newCount) % newCount;
                        }
                        if (input.isRepeated(262144)) {
                            cursor = (cursor + 1 + newCount) % newCount;
                        }
                        if (input.isPressed(1048576)) {
                            if (state == 45) {
                                FacilityPanel panel = new FacilityPanel(46);
                                panel.bounds = bounds;
                                panel.cursor = board;
                                openPanel(panel);
                                return closePanel();
                            } else if (state == 42) {
                                Card card = game.cards[bounds[board]];
                                int cost = 0;
                                String message = "";
                                if (building.id == 0) {
                                    cost = card.costA();
                                    message = translateFormat("\u5411<0>\u7684\u4ea7\u4e1a\n\u8fdb\u884c<1>\u6295\u8d44", card.name + "\t" + formatNumber((long) cost));
                                } else {
                                    cost = card.costB();
                                    message = translateFormat("\u5bf9<0>\u7684\u89c2\u5149\u5730\n\u8fdb\u884c<1>\u6295\u8d44", card.name + "\t" + formatNumber((long) cost));
                                }
                                // The funds check only applies when the cost is positive.
                                if (cost > 0 && cost > game.stats.funds[0]) {
                                    return openPanel(create("\u94b1\u4e0d\u591f"));
                                }
                                dialog = confirm(message, "\u662f\t\u5426");
                                return openPanel(dialog);
                            } else if (state == 47) {
                                extraIndex = bounds[board];
                                return closePanel();
                            }
                        } else {
                            if (game.buttonPressed(3)) {
                                if (state == 47) {
                                    // -99 tells the parent this pick was cancelled, which keeps it
                                    // apart from -1, the "none" choice.
                                    extraIndex = -99;
                                }
                                return closePanel();
                            } else if (game.buttonPressed(6)) {
                                dialog = new FacilityPanel(46);
                                Vector list = new Vector();

                                for (int i = 0; i < game.cards.length; i++) {
                                    if (game.cards[i].status == 2) {
                                        if (bounds[board] == i) {
                                            dialog.cursor = list.size();
                                        }
                                        list.addElement(new Integer(i));
                                    }
                                }

                                dialog.bounds = Game.convert(list);

                                return openPanel(dialog);
                            }

                        }
                    } else if (state == 39) {
                        if (input.isRepeated(131072)) {
                            penalty = Game.clamp(penalty - 1, 0, bounds.length - 4);
                        } else if (input.isRepeated(524288)) {
                            penalty = Game.clamp(penalty + 1, 0, bounds.length - 4);
                        }
                        if (game.buttonPressed(3)) {
                            return closePanel();
                        }
                    } else if (state == 43) {
                        tick++;
                        boolean end = false;
                        // Phase 0 runs 43 ticks. Phase 1 plays its sound at tick 23 and ends at
                        // 25. Phase 2 accepts a press after 13 ticks when amount is 0, and after
                        // 61 ticks otherwise.
                        if (phase == 0 && tick > 42) {
                            phase = 1;
                            tick = 0;
                        } else if (phase == 1 && tick == 23) {
                            if (amount > 0) {
                                game.playSfx(10);
                            } else {
                                game.playSfx(11);
                            }
                        } else if (phase == 1 && tick >= 25) {
                            phase = 2;
                            tick = 0;
                        } else if (phase == 2) {
                            if (amount == 0 && tick >= 13 && input.isPressed(1048576)) {
                                end = true;
                            }
                            if (amount != 0 && tick >= 61 && input.isPressed(1048576)) {
                                end = true;
                            }
                        }
                        if (end) {
                            Card card = game.getCard(building);
                            // Building 0 adds the amount to the card's investA, and any other
                            // building adds it to investB.
                            if (building.id == 0) {
                                card.investA += amount;
                            } else {
                                card.investB += amount;
                            }
                            return closePanel();
                        }
                    } else if (state == 44) {
                        tick++;
                        if (counts == null) {
                            for (int i = 0; i < bounds.length; i++) {
                                int temp2 = bounds[i];
                                bounds[i] -= 2;
                                // Positions drop by 2 each frame, so they may never equal 109
                                // exactly. The test instead catches the single frame where a
                                // position crosses 109. Both 111 to 109 and 110 to 108 trigger it,
                                // and only once per entry.
                                if (bounds[i] <= 109 && 109 < temp2) {
                                    Unit target = (Unit) entries.elementAt(i);
                                    // The hit never does less damage than facility 143's upkeep.
                                    int damage = Game.max(target.recordAttack(game.facilities[143], target.attributes[1], target.attributes[2]), game.facilities[143].getUpkeep());
                                    if (game.maps[0].unitsByType[143].size() > 0) {
                                        ((Unit2) game.maps[0].unitsByType[143].firstElement()).addHit(target, damage, -1);
                                    }
                                    target.height = Game.max(target.height - damage, 0);
                                    // This is a popup record. Slot 7 is its age in frames and slot
                                    // 8 the damage shown. It is removed once the age reaches 18.
                                    popups.addElement(new int[]{0, 0, 0, 0, 0, 119, -25, 0, damage});
                                    amount += damage;
                                    // A buff whose slot 1 is -1 carries no item and is dropped at
                                    // the hit. Other buffs stay so that the 104 crossing below can
                                    // reveal their item.
                                    if (target.buff[1] == -1) {
                                        target.buff = null;
                                    }
                                }
                                if (bounds[i] <= 104 && 104 < temp2) {
                                    Unit target = (Unit) entries.elementAt(i);
                                    if (target.buff != null && target.buff[1] != -1) {
                                        // While counts is non-null it holds {entry index, frames
                                        // shown}. Positions stop moving until the item reveal
                                        // ends.
                                        counts = new int[]{i, 0};
                                    }
                                }
                            }
                        } else {
                            if (counts[1] == 19) {
                                game.playSfx(13);
                            }
                            counts[1]++;
                            // && binds tighter than ||. The reveal ends on a press after 30
                            // frames, or by itself at 1200 frames.
                            if (counts[1] >= 30 && input.isPressed(1048576) || counts[1] >= 1200) {
                                Unit target = (Unit) entries.elementAt(counts[0]);
                                BuildingType building = target.getTarget();
                                Item item = game.items[target.buff[1]];
                                tallies[item.kind]++;
                                foundItems.addElement(item);
                                game.stats.values[8] = building.id;
                                game.startBuild(item.regionId, false, game.stats.texts[0] + "\t" + game.cards[game.stats.values[42]].name + "\t" + building.name, null, 0);
                                target.buff = null;
                                counts = null;
                            }
                        }
                        // When the last entry's position reaches 49, the run is over. Phase 1 then
                        // waits for a press, and any remaining popups are cleared.
                        if (bounds[bounds.length - 1] <= 49) {
                            phase = 1;
                            popups.removeAllElements();
                        }
                        for (int i = popups.size() - 1; i >= 0; i--) {
                            if (++((int[]) popups.elementAt(i))[7] >= 18) {
                                popups.removeElementAt(i);
                            }
                        }
                        // Buffs and attributes are cleared on every entry before profit is applied
                        // and the turn ends. The turn-end checks below then see the new turn.
                        if (phase == 1 && input.isPressed(1048576)) {
                            for (int i = 0; i < entries.size(); i++) {
                                Unit target = (Unit) entries.elementAt(i);
                                target.buff = null;
                                target.attributes = null;
                                if (target.mode == 1 && target.height == 0 && !game.hasEvent(126)) {
                                    game.triggerEvent(126, game.stats.texts[0] + "\t" + target.getTarget().name, null);
                                }
                            }
                            game.applyProfit(amount);
                            game.endTurn();
                            for (int i = 0; i < game.maps.length; i++) {
                                CityMap map = game.maps[i];
                                if (map != null) {
                                    for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                        Unit target = (Unit) map.typeBuckets[1].elementAt(j);
                                        BuildingType building = target.getTarget();
                                        if (building.hasFlag(256) && game.regionIndex == 3 && target.cooldown > 0 && map.id == 1) {
                                            game.stats.values[8] = building.id;
                                            game.triggerEvent(194, null, null);
                                            game.stats.values[72] = game.stats.values[1] + 1;
                                            target.reset();
                                        }
                                    }
                                }
                            }
                            Card card = game.cards[game.stats.values[42]];
                            if (!game.hasEvent(231) && card.current >= card.target) {
                                game.triggerEvent(231, card.name, null);
                            }
                            if (!game.hasEvent(224)) {
                                game.triggerEvent(224, formatNumber((long) amount), null);
                                if (foundItems.size() > 0) {
                                    Item item = (Item) foundItems.firstElement();
                                    if (item.kind == 1) {
                                        // Progress is an integer percentage. For example, current
                                        // 45 and target 120 give 4500 / 120 = 37.
                                        game.triggerEvent(225, formatNumber((long) amount) + "\t" + card.name + "\t" + card.current * 100 / card.target + "\t" + translate("\u6295\u8d44\u4e66") + "\t" + game.buildings[item.index].name, null);
                                    } else {
                                        game.triggerEvent(225, formatNumber((long) amount) + "\t" + card.name + "\t" + card.current * 100 / card.target + "\t" + translate("\u7269\u54c1") + "\t" + game.clues[item.index].name, null);
                                    }
                                } else {
                                    game.triggerEvent(226, formatNumber((long) amount) + "\t" + card.name + "\t" + card.current * 100 / card.target, null);
                                }
                            }
                            if (!game.hasEvent(227)) {
                                game.triggerEvent(227, null, null);
                            }
                            return closePanel();
                        }
                    } else if (state == 49) {
                        if (input.isRepeated(65536)) {
                            board = (board - 1 + 2) % 2;
                        }
                        if (input.isRepeated(262144)) {
                            board = (board + 1) % 2;
                        }
                        if (input.isPressed(1048576)) {
                            if (board == 0) {
                                openPanel(new FacilityPanel(8));
                                return closePanel();
                            } else {
                                // Render the board offscreen and save it as a PNG file
                                Graphics graphics = null;
                                Image image = null;
                                try {
                                    BoardScreen screen = game.boardScreen;
                                    boolean b = screen.autoMode;

                                    // The board is drawn into an offscreen image with autoMode
                                    // forced on. The flag is restored right after the render.
                                    image = Image.create(Screen.getWidth(), Screen.getHeight());
                                    graphics = image.getGraphics();

                                    screen.autoMode = true;
                                    screen.render(graphics);
                                    screen.autoMode = b;

                                    graphics.dispose();
                                    // Resources are disposed and nulled as soon as they are done
                                    // with, so the finally block does not dispose them a second
                                    // time.
                                    graphics = null;

                                    Bitmap temp3 = (Bitmap) image.getNative();
                                    File dir = null;
                                    // When external storage is not mounted, the file goes to the
                                    // data directory instead.
                                    if (!Environment.getExternalStorageState().equals("mounted")) {
                                        dir = Environment.getDataDirectory();
                                    } else {
                                        dir = new File("/sdcard/appstudio/");
                                        dir.mkdirs();
                                    }
                                    Date date = new Date();
                                    // Date.getYear counts from 1900 and getMonth from 0, so the
                                    // name reads year, month, day, then hour, minute and second.
                                    String time = String.format("%4d%02d%02d-%02d%02d%02d.png",
                                            Integer.valueOf(date.getYear() + 1900),
                                            Integer.valueOf(date.getMonth() + 1),
                                            Integer.valueOf(date.getDate()),
                                            Integer.valueOf(date.getHours()),
                                            Integer.valueOf(date.getMinutes()),
                                            Integer.valueOf(date.getSeconds()));
                                    String path = dir.getAbsolutePath() + "/" + time;
                                    FileOutputStream os = null;
                                    try {
                                        os = new FileOutputStream(path);
                                        temp3.compress(Bitmap.CompressFormat.PNG, 100, os);
                                        os.flush();
                                    } catch (Throwable error) {
                                        // The stream is closed before the error is rethrown. The
                                        // outer catch then reports the failure.
                                        if (os != null) {
                                            os.close();
                                        }
                                        throw error;
                                    }
                                    os.close();

                                    image.dispose();
                                    image = null;
                                    showMessage(translate("\u753b\u9762\u4fdd\u5b58\u4e86\u3002") + "\nappstudio/" + time);
                                    return true;
                                } catch (Exception e) {
                                    openPanel(create("\u622a\u56fe\u5931\u8d25"));
                                    e.printStackTrace();

                                    closePanel();

                                } finally {
                                    if (graphics != null) {
                                        graphics.dispose();
                                    }
                                    if (image != null) {
                                        image.dispose();
                                    }
                                }
                            }
                        } else {
                            if (game.buttonPressed(3)) {
                                return closePanel();
                            } else if (game.buttonPressed(7)) {
                                openPanel(new FacilityPanel(8));
                                return closePanel();
                            }
                        }
                    } else if (state == 50) {
                        if (cursor == 0) {
                            if (4 <= board) {
                                if (input.isPressed(1048576)) {
                                    cursor++;
                                    tick = 0;
                                    stepTimer = 0;
                                }
                            } else {
                                // This is the tally animation for rows 0 to 3. In counts[board], a
                                // negative value is a delay that counts up to 0. A value of 0
                                // means the number is still growing. A positive value counts
                                // frames held at the final number, and the row advances at 10.
                                if (counts[board] < 0) {
                                    counts[board] += 1;
                                } else if (counts[board] == 0) {
                                    // Each frame adds 38 to the row's shown count, capped at its
                                    // maximum. With a maximum of 100 the row shows 38, 76, then
                                    // 100. Reaching the cap sets the row's stage to 1.
                                    bounds[board] = Game.min(bounds[board] + 38, game.maxCounts[board]);
                                    if (bounds[board] == game.maxCounts[board]) {
                                        counts[board] = 1;
                                    }
                                } else if (counts[board] > 0) {
                                    counts[board] += 1;
                                    if (counts[board] >= 10) {
                                        board += 1;
                                        tick = 0;
                                        // Only the next row is checked, so a row whose resultFlags
                                        // entry is 0 gets skipped. A second such row in a row is
                                        // not skipped.
                                        if (board < 4 && game.resultFlags[board] == 0) {
                                            board += 1;
                                        }
                                    }
                                }
                            }
                            if (input.isPressed(1048576)) {
                                // A press snaps every row to its maximum and moves board past the
                                // last row. The cursor-0 branch then waits for another press
                                // before it shows the total.
                                for (int i = 0; i < game.maxCounts.length; i++) {
                                    bounds[i] = game.maxCounts[i];
                                    counts[i] = 10;
                                    board = bounds.length;
                                    tick = 0;
                                }
                            }
                        } else if (cursor == 1) {
                            int c3 = bounds.length - 1;
                            if (counts[c3] < 0) {
                                counts[c3] += 1;
                                if (counts[c3] == 0) {
                                    tick = 0;
                                    count = 0;
                                }
                            } else if (counts[c3] == 0) {
                                // Count the total up, faster for small amounts
                                int temp2 = 60;
                                if (amount < 100) {
                                    temp2 = 5;
                                } else if (amount < 500) {
                                    temp2 = 20;
                                } else if (amount < 1000) {
                                    temp2 = 40;
                                }
                                bounds[c3] = Tween.ease(0, amount, temp2, tick, 60);
                                if (tick < temp2 && bounds[c3] != amount) {
                                    tick += 1;
                                } else {
                                    // The total is held for four more frames (count 1 to 4) before
                                    // moving to stage 1. Stage 1 waits 11 frames, and stage 2
                                    // waits for a press.
                                    count += 1;
                                    if (count > 3) {
                                        bounds[c3] = amount;
                                        counts[c3] = 1;
                                        tick = 0;
                                        count = 0;
                                    }
                                }
                            } else if (counts[c3] == 1) {
                                tick += 1;
                                if (tick > 10) {
                                    counts[c3] = 2;
                                }
                            } else if (counts[c3] == 2) {
                                tick += 1;
                                if (input.isPressed(1048576)) {
                                    cursor += 1;
                                }
                            }
                            // A press at any stage below 10 jumps straight to the final total and
                            // to stage 2. So two presses are enough to leave this step.
                            if (counts[c3] < 10 && input.isPressed(1048576)) {
                                bounds[c3] = amount;
                                counts[c3] = 2;
                            }
                        } else {
                            // tallies[0] is the current page and tallies[1] the page count. Adding
                            // the page count before % keeps the index from going negative.
                            if (input.isRepeated(65536)) {
                                tallies[0] = (tallies[0] - 1 + tallies[1]) % tallies[1];
                            }
                            if (input.isRepeated(262144)) {
                                tallies[0] = (tallies[0] + 1 + tallies[1]) % tallies[1];
                            }
                            boolean finished = false;
                            if (input.isPressed(1048576)) {
                                // Pressing on the last page pushes tallies[0] up to tallies[1],
                                // which finishes the result.
                                tallies[0] = tallies[0] + 1;
                                if (tallies[0] >= tallies[1]) {
                                    finished = true;
                                }
                            }
                            if (finished) {
                                // Here delayFrames holds the star rank reached. It indexes
                                // starBonus, tierRanges and bestStars.
                                int temp2 = game.getBaseValue() + Game.starBonus[delayFrames];
                                game.triggerEvent(116, formatNumber((long) temp2), new int[]{temp2});
                                if (game.bestStars[game.regionIndex] < delayFrames) {
                                    int temp3 = game.bestStars[game.regionIndex];
                                    int temp4 = temp3;
                                    int temp5 = delayFrames;
                                    int fromTier = Game.tierRanges[temp4][0];
                                    int toTier = Game.tierRanges[temp5][0];
                                    int temp6 = 0;

                                    // temp6 records whether any tier from the old best to the new
                                    // rank, both ends included, has rewards. If so, event 211
                                    // fires along with 210.
                                    for (int i = temp4; i <= temp5; i++) {
                                        if (game.regions[game.regionIndex].rewards[i].length > 0) {
                                            temp6 = 1;
                                            break;
                                        }
                                    }
                                    // Reaching the last tier starts the region's clear event in
                                    // place of the tier message.
                                    if (temp5 == Game.tierRanges.length - 1) {
                                        game.startBuild(game.regions[game.regionIndex].clearEventId, true, game.regions[game.regionIndex].name, null, 0);
                                    } else {
                                        if (fromTier < toTier) {
                                            int temp7 = Game.tierRanges[temp5][0];
                                            String text = "";
                                            if (temp7 == 1) {
                                                text = "一星";
                                            } else if (temp7 == 2) {
                                                text = "二星";
                                            } else if (temp7 == 3) {
                                                text = "三星";
                                            } else if (temp7 == 4) {
                                                text = "四星";
                                            } else if (temp7 == 5) {
                                                text = "五星";
                                            }
                                            text = game.regions[game.regionIndex].name + "\t" + translate(text) + "\t" + (toTier + game.getTurnBonus() - fromTier);
                                            game.triggerEvent(210, text, null);
                                            if (temp6 != 0) {
                                                game.triggerEvent(211, text, null);
                                            }
                                        }
                                    }
                                    game.stats.values[72] = -1;
                                    // The loop starts at the old best rank, so that tier's rewards
                                    // are granted again along with each higher one.
                                    for (int i = temp3; i <= temp5; i++) {
                                        for (int j = 0; j < game.regions[game.regionIndex].rewards[i].length; j++) {
                                            int[] temp7 = game.regions[game.regionIndex].rewards[i][j];
                                            game.addReward(new int[]{6, temp7[0], temp7[1]}, 0, translateFormat("获得附加奖励『<co=000080><0></co>』<1>个", game.clues[temp7[0]].name + "\t" + temp7[1]));
                                        }
                                    }
                                    if (game.bestStars[game.regionIndex] < delayFrames) {
                                        game.bestStars[game.regionIndex] = delayFrames;
                                    }
                                    // The best score is only updated inside this branch. A higher
                                    // score with no new star rank is not stored.
                                    if (game.bestScores[game.regionIndex] < amount) {
                                        game.bestScores[game.regionIndex] = amount;
                                    }
                                }
                                // The clear count and the last results are updated on every
                                // finish, whether or not the rank improved.
                                game.clearCounts[game.regionIndex]++;
                                for (int i = 0; i < game.lastResults[game.regionIndex].length; i++) {
                                    game.lastResults[game.regionIndex][i] = game.maxCounts[i];
                                }
                                return closePanel();
                            }
                        }
                    } else if (state == 53) {
                        if (input.isRepeated(65536)) {
                            board = (board - 1 + bounds.length) % bounds.length;
                        }
                        if (input.isRepeated(262144)) {
                            board = (board + 1) % bounds.length;
                        }
                        if (input.isPressed(1048576)) {
                            game.selectType(game.buildingTypes[bounds[board]]);
                            game.triggerEvent(201, game.buildingTypes[bounds[board]].name, null);
                            return closePanel();
                        }
                        if (game.buttonPressed(15)) {
                            // A building type index minus CATEGORY_BASE gives the region index.
                            int temp3 = bounds[board] - Game.CATEGORY_BASE;
                            game.startBuild(game.regions[temp3].infoEventId, false, null, null, 0);
                        }
                    } else if (state == 54) {
                        if (input.isRepeated(65536)) {
                            cursor = (cursor - 1 + bounds.length) % bounds.length;
                        }
                        if (input.isRepeated(262144)) {
                            cursor = (cursor + 1) % bounds.length;
                        }
                        if (game.buttonPressed(3)) {
                            for (int i = 0; i < counts.length; i++) {
                                // Records flagged 1 become 2 on close, but only those with a
                                // positive count.
                                if (counts[i] > 0 && game.records.flags[7][i] == 1) {
                                    game.records.flags[7][i] = 2;
                                }
                            }
                            return closePanel();
                        }
                    }
                } else {
                    if (input.isRepeated(262144)) {
                        cursor = (cursor + 1) % bounds.length;
                    }
                    if (input.isRepeated(65536)) {
                        cursor = (cursor - 1 + bounds.length) % bounds.length;
                    }
                    if (input.isPressed(1048576)) {
                        Card card = game.cards[bounds[cursor]];
                        if (state == 48) {
                            FacilityPanel panel = new FacilityPanel(41);
                            // The card is set to status 2 before its panel opens.
                            game.cards[bounds[cursor]].setStatus(2);
                            panel.cardIndex = bounds[cursor];
                            openPanel(panel);
                            return closePanel();
                        } else if (state == 51) {
                            extraIndex = bounds[cursor];
                            if (game.stats == null) {
                                game.stats = new Stats(Game.viewW, Game.viewH, Game.viewX, Game.viewY, Game.viewScale);
                            }
                            int type = -1;
                            // This finds the first building type with flag 512 that is owned by
                            // the chosen card. Its index goes into values[8] for the event text.
                            for (int i = 0; i < game.buildingTypes.length; i++) {
                                if (game.buildingTypes[i].hasFlag(512) && game.buildingTypes[i].owner == card.id) {
                                    type = i;
                                    break;
                                }
                            }
                            game.stats.values[8] = type;
                            game.triggerEvent(197, game.cards[extraIndex].name + "\t" + game.buildingTypes[type].name, null);
                            return closePanel();
                        } else {
                            Vector list = new Vector();
                            // Only unit types built at least once are listed. With none,
                            // confirming does nothing.
                            for (int i = 0; i < card.unitIds.length; i++) {
                                if (game.buildingTypes[card.unitIds[i]].builtCount != 0) {
                                    list.addElement(new Integer(card.unitIds[i]));
                                }
                            }
                            if (list.size() > 0) {
                                FacilityPanel panel = new FacilityPanel(39);
                                panel.bounds = Game.convert(list);
                                return openPanel(panel);
                            }
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            // On close, the selected card index goes in delayFrames so the parent
                            // can read it.
                            delayFrames = bounds[cursor];
                            return closePanel();
                        }
                    }
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
}
