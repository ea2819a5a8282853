package app.screen;

import core.Game;
import data.Building;
import data.Building2;
import data.BuildingType;
import data.Card;
import data.Clue;
import data.Location;
import java.util.Vector;
import kairo.android.ui.Animation;
import kairo.android.ui.Input;
import app.game.Cell;
import app.game.CityMap;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;

/**
 * Panel whose open() builds the lists, totals and animations for the screen selected by state
 * before it is shown.
 */
public final class FacilityPanel extends BasePanel {
    public int state;
    private Input input;
    private Game game;
    private Session view;

    private static final int[] multipliers = {1, 800, 300, 350, 10, 1, 100, 3, 3500, 90, 1};

    private static final int[] defaultSlots = {6, 11};

    public int hoverCell = -1;

    public Clue bonusTable;

    public BuildingType type;

    public Building currentProject;

    public Unit unit;

    public Tile economy;

    public Building2 facility;

    public int amount;

    public long capacity;

    public int[] bounds;

    private kairo.android.ui.TextBox formattedText;

    private int cursor;

    private boolean canAct;

    private int selected;

    private Vector entries;

    private Animation[] animations;

    private int[] animIndexes;

    private int[][] cells;

    private long[] startTimes;

    private long[] endTimes;

    private int animStep;

    private int index;

    private String[] itemTexts;

    private int delayFrames;

    private int bonus = 0;

    private int penalty = 0;

    private Vector costRows;

    private Vector altLineGroups;

    private int[] cellKinds;

    private int lineCount;

    private int[][][] layouts;

    private int baseY;

    private int baseX;

    private int[] counters;

    private boolean cleanupPending;

    private int lastChoice;

    private int[] counts;

    @Override
    public final boolean open() {
        super.open();
        this.game = Game.getInstance();
        this.input = Input.getInstance();
        this.view = Session.getInstance();
        this.input.clear();
        this.lastChoice = -1;
        this.animStep = 0;
        Vector ids = new Vector();
        int rows = screenTitleIds[this.state][0];
        int hdr = screenTitleIds[this.state][1];
        addSegment(Game.segmentTable[rows], Game.segmentTable[hdr]);

        cleanupPending = false;

        // these screens share an overlay animation that is created on first use
        if (state == 7 || state == 41 || state == 37 || state == 38 || state == 46 ||
            state == 48 || state == 51) {
            // The overlay is loaded only when effects are on and none exists yet. cleanupPending
            // marks that this panel created it.
            if (Game.effectsEnabled && game.overlay == null) {
                game.overlay = new Animation();
                game.overlay.load(kairo.android.res.Resource.get(1, 14));
                cleanupPending = true;
            }
        }

        if (this.state == 2) {
            this.cells = null;
            this.addSegment(9, 1);
            // Segments 14 and 15 appear only when bits 2 and 4 of record 6 are set.
            if (kairo.android.util.Bits.has(this.game.record.values[6], 2)) {
                this.addSegment(14, 1);
            }

            if (kairo.android.util.Bits.has(this.game.record.values[6], 4)) {
                this.addSegment(15, 1);
            }

            this.addSegment(28, 1);
            this.addSegment(10, 1);
            this.addSegment(0, 1);
            this.amount = 0;
        } else if (this.state == 4) {
            this.addSegment(1, 1);
            this.addSegment(2, 1);
            this.addSegment(3, 1);
            this.addSegment(4, 1);
            this.addSegment(5, 1);
        } else if (this.state == 3) {
            this.addSegment(19, 1);
            this.addSegment(11, 1);
            this.addSegment(27, 1);
            this.addSegment(30, 1);
            this.addSegment(21, 1);
            // Segment 31 appears only when facility 138 has status 1.
            if (this.game.facilities[138].status == 1) {
                this.addSegment(31, 1);
            }
        } else if (this.state == 7) {
            this.formattedText = new kairo.android.ui.TextBox();
            if (this.isNarrow()) {
                this.formattedText.setSize(146.0F, 124.0F);
                this.formattedText.setLineGap(6);
            } else {
                this.formattedText.setSize(186.0F, 124.0F);
                this.formattedText.setLineGap(8);
                this.formattedText.setMargin(10);
            }

            this.formattedText.setColor(kairo.android.ui.Colors.rgb(30, 30, 30));
            // cursor must index a message before this state opens.
            this.formattedText.setText(this.game.messages[this.cursor]);
            this.formattedText.layout();
        } else if (this.state == 8) {
            this.setRoute("游戏保存中", "");
        } else if (this.state != 9) {
            if (this.state == 11) {
                long[] totals = new long[11];
                this.itemTexts = new String[totals.length];
                this.startTimes = new long[totals.length];
                this.endTimes = new long[totals.length];
                totals[0] = this.game.record.totals[0];

                for (int i = 0; i < this.game.locations.length; ++i) {
                    if (this.game.locations[i].kind == 1 && this.game.locations[i].owned == 1) {
                        ++totals[1];
                    }
                }

                // Index 0 is skipped, so building 0 is never counted.
                for (int i = 1; i < this.game.buildings.length; ++i) {
                    if (this.game.buildings[i].status == 3) {
                        ++totals[2];
                    }
                }

                for (int i = 0; i < this.game.buildingTypes.length; ++i) {
                    BuildingType buildingType = this.game.buildingTypes[i];
                    if (buildingType.state != 0 && buildingType.isComplete()) {
                        ++totals[3];
                    }
                }

                totals[4] = this.game.record.values[21];
                totals[6] = 0L;

                for (int i = 0; i < this.game.buildingTypes.length; ++i) {
                    if (this.game.buildingTypes[i].state == 1 && !this.game.buildingTypes[i].hasFlag(16)) {
                        totals[6] += (long) this.game.buildingTypes[i].amount;
                    }
                }

                for (int i = 0; i < 4; ++i) {
                    totals[7] += (long) this.game.seasonTotals[i];
                }

                totals[8] = 0L;

                for (int i = 0; i < this.game.characters.length; ++i) {
                    if (this.game.characters[i].status == 2) {
                        ++totals[8];
                    }
                }

                totals[9] = this.game.record.values[33];

                for (int i = 0; i < totals.length; ++i) {
                    // startTimes holds each total weighted by multipliers. Entry 0 is then further
                    // divided by 500, so 100000 becomes 200.
                    this.startTimes[i] = totals[i] * (long) multipliers[i];
                }

                this.startTimes[0] /= 500L;

                // entries 5 and 10 hold the sums of the weighted entries before them
                int j;
                // defaultSlots[0] - 2 is 4, so entry 5 sums weighted entries 0 to 3 and leaves out
                // entry 4. For example, 200, 800, 600 and 350 give 1950.
                for (j = 0; j < defaultSlots[0] - 2; ++j) {
                    totals[5] += this.startTimes[j];
                }

                this.startTimes[5] = totals[5];

                // defaultSlots[1] - 2 is 9, so entry 10 sums weighted entries 0 to 8. That range
                // includes entry 5, which already holds the first sum, so entries 0 to 3 count
                // twice.
                for (j = 0; j < defaultSlots[1] - 2; ++j) {
                    totals[10] += this.startTimes[j];
                }

                this.startTimes[10] = totals[10];

                // The labels show the totals, not the weighted values. Only entries 5 and 10 show
                // a weighted sum.
                for (j = 0; j < this.startTimes.length; ++j) {
                    if (j == 0) {
                        this.itemTexts[j] = kairo.android.util.Strings.replace(this.adjustLabel(statLabels[j]), "<0>", this.formatAmount(totals[j]));
                    } else {
                        this.itemTexts[j] = kairo.android.util.Strings.replace(statLabels[j], "<0>", Game.formatNumber(totals[j]));
                    }
                }
            } else if (this.state == 5) {
                this.animations = new Animation[4];
                this.loadScene(0);
            } else if (this.state == 23) {
                this.animations = new Animation[4];
                this.animIndexes = new int[]{3};
                this.loadScene(0);
            } else if (this.state == 14) {
                this.addSegment(6, 1);
                this.addSegment(7, 1);
                this.addSegment(8, 1);
            }
        }

        if (this.state == 15) {
            Vector[] groups = new Vector[3];

            for (int i = 0; i < groups.length; ++i) {
                groups[i] = new Vector();
            }

            for (int i = 0; i < this.game.facilities.length; ++i) {
                if (this.game.facilities[i] != null && this.game.facilities[i].status == 1 && this.game.facilities[i].hasFlag(65536)) {
                    // Negative categories fall into group 0. A category above 2 would index past
                    // the three groups.
                    int group = Game.max(this.game.facilities[i].category, 0);
                    groups[group].addElement(new Integer(i));
                }
            }

            for (int i = 0; i < groups.length; ++i) {
                Vector group = groups[i];

                // This bubble sort orders the group by ascending order and keeps ties in their
                // found order.
                for (int j = 0; j < group.size() - 1; ++j) {
                    for (int k = group.size() - 1; k > j; --k) {
                        if (this.game.facilities[((Integer) group.elementAt(k - 1)).intValue()].order > this.game.facilities[((Integer) group.elementAt(k)).intValue()].order) {
                            Object swap = group.elementAt(k);
                            group.setElementAt(group.elementAt(k - 1), k);
                            group.setElementAt(swap, k - 1);
                        }
                    }
                }
            }

            boolean hasExtra = kairo.android.util.Bits.has(this.game.record.values[6], 16);
            this.layouts = new int[3][][];

            for (int i = 0; i < groups.length; ++i) {
                int offset = 0;
                if (i == 0) {
                    if (hasExtra) {
                        offset = 2;
                    } else {
                        offset = 1;
                    }
                }

                // Group 0 reserves one or two leading rows, which are filled by the separator
                // reshuffle below.
                this.layouts[i] = new int[groups[i].size() + offset][];

                for (int j = 0; j < groups[i].size(); ++j) {
                    int facilityIndex = ((Integer) groups[i].elementAt(j)).intValue();
                    // Each row is {facility value, facility index}.
                    this.layouts[i][j + offset] = new int[]{this.game.facilityValues[facilityIndex], facilityIndex};
                }
            }

            // the first group gets separator rows marked -1 and -2
            if (hasExtra) {
                // With the extra row, group 0 becomes: first facility, -1, second facility, -2,
                // then the rest. This needs at least two facilities in group 0, or index 3 is out
                // of bounds.
                this.layouts[0][0] = this.layouts[0][2];
                this.layouts[0][1] = new int[]{-1};
                this.layouts[0][2] = this.layouts[0][3];
                this.layouts[0][3] = new int[]{-2};
            } else {
                // Without it, the order is: first facility, -1, then the rest. Group 0 must hold
                // at least one facility, or index 1 is out of bounds.
                this.layouts[0][0] = this.layouts[0][1];
                this.layouts[0][1] = new int[]{-1};
            }

            this.lineCount = 0;
            // Event 101 is shown only the first time this screen opens.
            if (!this.game.isEventDone(101)) {
                this.game.showEvent(101, null, null);
            }
        } else if (this.state == 16) {
            if (this.economy != null) {
                this.facility = this.economy.getFacility();
            }

            // With no economy tile, facility must already be set, or this throws.
            this.bonus = this.facility.grade * 100;
            this.penalty = 0;
            Unit2 occupant = null;
            if (this.economy != null) {
                occupant = this.economy.getUnit();
            }

            if (occupant != null && this.facility.hasFlag(16384)) {
                this.addSegment(Game.segmentTable[14], Game.segmentTable[screenTitleIds[this.state][1]]);
                this.entries = new Vector();
                int current = this.game.record.values[1];

                // walk the twelve slots backwards starting at the current one
                for (int i = 0; i < 12; ++i) {
                    // With current 3, the slots are visited as 3, 2, 1, 0, 11, …, 4.
                    int slot = (current - i + 12) % 12;
                    if (occupant.layers[slot].size() != 0) {
                        // Each non-empty slot adds an int[]{slot} header, followed by that slot's
                        // layer elements.
                        this.entries.addElement(new int[]{slot});

                        for (int j = 0; j < occupant.layers[slot].size(); ++j) {
                            this.entries.addElement(occupant.layers[slot].elementAt(j));
                        }
                    }
                }
            }

            this.costRows = new Vector();
            // Slot 0 of costRows is an empty placeholder. Real pages start at 1.
            this.costRows.addElement(new int[0]);
            Vector page;
            if (occupant != null && occupant.hasFlag(16384) && occupant.hasFlag(65536)) {
                page = new Vector();
                int width = 0;

                for (int i = 0; i < occupant.buffActive.length; ++i) {
                    if (occupant.buffActive[i] > 0) {
                        Location location = this.game.locations[i];
                        if (location.kind != 0) {
                            // Before adding a location, the page is flushed if its parts would
                            // push the page past 7. Parts of 3, 3 and 2 give the pages [a, b] and
                            // [c].
                            if (location.parts.length + width > 7) {
                                this.costRows.addElement(Game.toIntArray(page));
                                page.removeAllElements();
                                width = 0;
                            }

                            page.addElement(new Integer(i));
                            width += location.parts.length;
                        }
                    }
                }

                // At least one page always follows the placeholder, even when it is empty.
                if (page.size() > 0 || this.costRows.size() == 1) {
                    this.costRows.addElement(Game.toIntArray(page));
                }
            }

            this.altLineGroups = new Vector();
            this.altLineGroups.addElement(new int[0]);
            if (occupant != null && occupant.hasFlag(16384) && occupant.hasFlag(65536)) {
                page = new Vector();
                int width = 0;

                for (int i = 0; i < occupant.buffActive.length; ++i) {
                    if (occupant.buffActive[i] > 0 && this.game.locations[i].kind == 0) {
                        // Kind-0 locations count as width 1 each, so a page holds at most 7 of
                        // them.
                        if (width + 1 > 7) {
                            this.altLineGroups.addElement(Game.toIntArray(page));
                            page.removeAllElements();
                            width = 0;
                        }

                        page.addElement(new Integer(i));
                        ++width;
                    }
                }

                if (page.size() > 0 || this.altLineGroups.size() == 1) {
                    this.altLineGroups.addElement(Game.toIntArray(page));
                }
            }

            // Event 244 is shown once, and only when there is at least one line group and the
            // facility has never been used.
            if (this.altLineGroups.size() > 1 && this.facility.useCount == 0) {
                if (!this.game.isEventDone(244)) {
                    this.game.showEvent(244, null, null);
                }
            }

            Vector kinds = new Vector();
            kinds.addElement(new Integer(0));
            // Kind 0 is always present. Kind 2 needs facility 138 on an unlocked tile, kinds 3 and
            // 5 need flag 16384, and kind 4 needs a tile.
            if (this.facility.hasFlag(16384)) {
                if (this.facility.id == 138 && this.economy != null && !this.economy.isLocked()) {
                    kinds.addElement(new Integer(2));
                }

                kinds.addElement(new Integer(3));
                kinds.addElement(new Integer(5));
            }

            if (this.economy != null) {
                kinds.addElement(new Integer(4));
            }

            this.cellKinds = Game.toIntArray(kinds);
            this.canAct = true;
            // When the tile is unlocked, acting is allowed only if a route or path from the store
            // unit reaches the tile.
            if (this.economy != null && (this.facility.hasFlag(16384) || this.facility.id == 66 || this.facility.id == 116 || this.facility.id == 117)) {
                if (!this.economy.isLocked()) {
                    this.canAct = false;
                    Tile origin = this.economy;
                    CityMap map = this.game.maps[0];
                    Tile store = null;

                    // the type-110 unit on the current layer is the starting point
                    for (int i = 0; i < map.unitsByType[110].size(); ++i) {
                        Unit2 candidate = (Unit2) map.unitsByType[110].elementAt(i);
                        if (candidate.position.layer == map.currentLayer()) {
                            store = candidate.position;
                            break;
                        }
                    }

                    Tile target;
                    if (this.economy.layer == store.layer) {
                        Cell[][] grid = map.buildGrid(store.layer, store.x, store.y);
                        // On the same layer, the nearest reachable tile to the origin is tried
                        // first, falling back to the origin itself. Other layers use the path
                        // search alone.
                        target = Game.nearestTile(map, grid, origin.layer, origin.x, origin.y);
                        if (target == null) {
                            target = origin;
                        }

                        if (this.game.findRoute(map, grid, target.layer, target.x, target.y, 0) != null) {
                            this.canAct = true;
                        }
                    } else {
                        target = origin;
                    }

                    // A non-empty path from the store to the target is the fallback test.
                    if (!this.canAct && map.findPath(store, target).size() > 0) {
                        this.canAct = true;
                    }
                }
            }
        } else if (this.state != 17 && this.state != 41 && this.state != 52) {
            if (this.state == 29) {
                this.animations = new Animation[4];
                this.animIndexes = new int[]{3};
                this.loadScene(0);
            } else if (this.state != 20) {
                if (this.state == 21) {
                    this.entries = new Vector();

                    for (int i = 0; i < this.game.clues.length; ++i) {
                        Clue clue = this.game.clues[i];
                        if (clue != null && clue.matches(1) && clue.state == 1 && clue.count != 0) {
                            this.entries.addElement(new Integer(i));
                        }
                    }

                    this.counts = new int[this.game.clues.length];
                    // Event 119 is shown only the first time this list opens.
                    if (!this.game.isEventDone(119)) {
                        this.game.showEvent(119, null, null);
                    }
                } else if (this.state == 26) {
                    // Buildings with status 4 are listed first, then status 2, then status 1.
                    // Other statuses are left out.
                    for (int i = 0; i < this.game.buildings.length; ++i) {
                        if (this.game.buildings[i].status == 4) {
                            ids.addElement(new Integer(i));
                        }
                    }

                    for (int i = 0; i < this.game.buildings.length; ++i) {
                        if (this.game.buildings[i].status == 2) {
                            ids.addElement(new Integer(i));
                        }
                    }

                    for (int i = 0; i < this.game.buildings.length; ++i) {
                        if (this.game.buildings[i].status == 1) {
                            ids.addElement(new Integer(i));
                        }
                    }

                    this.bounds = Game.toIntArray(ids);
                    this.counts = new int[this.game.buildings.length];
                } else if (this.state == 22) {
                    // This state needs economy, bonusTable and facility all set beforehand, and
                    // the tile must hold a unit, because occupant is dereferenced below.
                    Unit2 occupant = this.economy.getUnit();
                    int[][] table = null;
                    int tableIndex = this.bonusTable.indexOf(this.facility.id);
                    if (tableIndex != -1) {
                        table = this.bonusTable.bonusTables[tableIndex];
                    }

                    Vector changes = new Vector();
                    int extra = 0;
                    this.bounds = new int[2];

                    // each row is {target, value}: -1 and -2 are the two gauges,
                    // below 1000 a stat, below 2000 an extra amount
                    if (table != null) {
                        for (int i = 0; i < table.length; ++i) {
                            int[] row = table[i];
                            int value = row[1];
                            // Gauge rows always apply. Stat and extra rows apply only while this
                            // facility's level for the table is 0 or below.
                            if (row[0] < 0 || this.facility.clueLevels[this.bonusTable.id] <= 0) {
                                if (!this.bonusTable.hasFlag(4)) {
                                    // Each level cuts the value to 75 percent, truncating every
                                    // time unless the table has flag 4. For example, 1000 at level
                                    // 2 becomes 750, then 562.
                                    for (int j = 0; j < this.facility.clueLevels[this.bonusTable.id]; ++j) {
                                        value = value * 75 / 100;
                                    }
                                }

                                if (row[0] == -1) {
                                    // The first gauge is rounded down to a multiple of ten, so 562
                                    // becomes 560.
                                    value = value / 10 * 10;
                                }

                                if (row[0] == -1) {
                                    this.bounds[0] = value;
                                } else if (row[0] == -2) {
                                    this.bounds[1] = value;
                                } else {
                                    int stat = row[0];
                                    if (stat < 1000) {
                                        // Stats are capped at 50. A stat of 47 with a value of 10
                                        // gets a delta of 3.
                                        int delta = Game.min(value, 50 - this.facility.stats[stat]);
                                        if (delta != 0) {
                                            int next = this.facility.stats[stat] + delta;
                                            // A change that stays inside the same band of five,
                                            // such as 41 to 43, is written at once. A change that
                                            // crosses a band, such as 44 to 46, is only queued in
                                            // changes with its delta and is not written here.
                                            if (this.facility.stats[stat] / 5 == next / 5) {
                                                this.facility.stats[stat] = (byte) next;
                                            } else {
                                                changes.addElement(new int[]{stat % 1000, delta});
                                            }
                                        }
                                    } else if (stat < 2000) {
                                        // Targets from 1000 to 1999 set the extra amount, and the
                                        // last such row wins. Targets of 2000 and above are
                                        // ignored.
                                        extra = value;
                                    }
                                }
                            }
                        }
                    }

                    if (this.bounds[0] > 0) {
                        int current = this.facility.getPrimary();
                        int limit = this.facility.limit;
                        // Gains that push the primary value past its limit are cut back so only a
                        // fifth of the excess is kept. For example, current 80, limit 100 and gain
                        // 50 give room 20 and a result of 20 + 30 / 5 = 26. If current is already
                        // over the limit, room is 0 and only gain / 5 remains.
                        int gain = this.bounds[0];
                        if (current + gain > limit) {
                            // only a fifth of the part above the limit is kept
                            int room = Game.max(limit - current, 0);
                            int reduced = room + (gain - room) / 5;
                            this.bounds[0] = reduced;
                        }
                    }

                    this.bounds[0] = Game.min(this.bounds[0], this.facility.getPrimary());
                    this.bounds[1] = Game.min(this.bounds[1], this.facility.getSecondary());
                    // The totals are read once before the bonuses are added and once after. Keep
                    // this order: the two reads must bracket the two additions below, or the
                    // displayed difference is wrong.
                    this.counters = new int[4];
                    this.counters[0] = this.facility.getPrimaryTotal() + occupant.computeX();
                    this.counters[1] = this.facility.getSecondaryTotal() + occupant.computeY();
                    this.facility.primaryBonus += this.bounds[0];
                    this.facility.secondaryBonus += this.bounds[1];
                    this.counters[2] = this.facility.getPrimaryTotal() + occupant.computeX();
                    this.counters[3] = this.facility.getSecondaryTotal() + occupant.computeY();
                    // From here bounds holds the change actually seen in the combined totals,
                    // occupant included, not the raw bonus.
                    this.bounds[0] = this.counters[2] - this.counters[0];
                    this.bounds[1] = this.counters[3] - this.counters[1];
                    this.entries = new Vector();
                    if (changes.size() > 0) {
                        int[][] changeRows = new int[changes.size()][];

                        for (int i = 0; i < changeRows.length; ++i) {
                            changeRows[i] = (int[]) changes.elementAt(i);
                        }

                        // Entries come in pairs: an Integer tag followed by its int[][] rows. Tag
                        // 3 carries stat changes and tag 6 carries the extra amount.
                        this.entries.addElement(new Integer(3));
                        this.entries.addElement(changeRows);
                    }

                    if (extra > 0) {
                        this.entries.addElement(new Integer(6));
                        this.entries.addElement(new int[][]{{0, extra}});
                    }

                    if (this.bonusTable.hasFlag(16)) {
                        // The level is stored in a byte and is capped at 99.
                        this.facility.clueLevels[this.bonusTable.id] = (byte) Game.min(this.facility.clueLevels[this.bonusTable.id] + 1, 99);
                        ++this.bonusTable.useCount;
                    }
                } else if (this.state == 27) {
                    Vector matches = new Vector();

                    for (int i = 0; i < this.game.buildings.length; ++i) {
                        if (this.game.buildings[i].status == 1) {
                            // Matching is by reference. The cursor lands on currentProject's row.
                            if (this.currentProject == this.game.buildings[i]) {
                                this.cursor = matches.size();
                            }

                            matches.addElement(new Integer(i));
                        }
                    }

                    this.bounds = Game.toIntArray(matches);
                } else if (this.state == 28) {
                    int[] perType = new int[this.game.facilities.length];

                    for (int j = 0; j < this.game.facilities.length; ++j) {
                        // Only facilities with a nonzero price and at least one unit on map 0 are
                        // counted.
                        if (this.game.facilities[j] != null && this.game.maps[0].unitsByType[j].size() != 0 && this.game.facilities[j].price != 0) {
                            perType[j] += this.game.maps[0].unitsByType[j].size();
                        }
                    }

                    this.entries = new Vector();

                    for (int j = 0; j < perType.length; ++j) {
                        if (perType[j] != 0) {
                            // amount and index add onto whatever they held on entry. They end as
                            // the unit count and the total price.
                            this.amount += perType[j];
                            this.index += this.game.facilities[j].price * perType[j];
                            // Each entry is {facility index, unit count, count times price}.
                            this.entries.addElement(new int[]{j, perType[j], this.game.facilities[j].price * perType[j]});
                        }
                    }

                    // This stable bubble sort orders entries by ascending facility order.
                    for (int j = 0; j < this.entries.size() - 1; ++j) {
                        for (int k = this.entries.size() - 1; k > j; --k) {
                            int[] previous = (int[]) this.entries.elementAt(k - 1);
                            int[] next = (int[]) this.entries.elementAt(k);
                            if (this.game.facilities[previous[0]].order > this.game.facilities[next[0]].order) {
                                this.entries.setElementAt(next, k - 1);
                                this.entries.setElementAt(previous, k);
                            }
                        }
                    }
                } else if (this.state == 28) {
                    ;
                } else if (this.state == 30) {
                    Vector matches = new Vector();

                    for (int i = 0; i < this.game.facilities.length; ++i) {
                        Building2 candidate = this.game.facilities[i];
                        if (candidate != null && candidate.hasFlag(16384) && candidate.hasFlag(65536) && this.game.maps[0].unitsByType[i].size() > 0) {
                            matches.addElement(new Integer(i));
                        }
                    }

                    if (matches.size() > 0) {
                        matches.insertElementAt(new Integer(-1), 0);
                    }

                    this.bounds = Game.toIntArray(matches);

                    // the leading -1 entry stays first
                    for (int i = 1; i < this.bounds.length - 1; ++i) {
                        for (int j = this.bounds.length - 1; j > i; --j) {
                            if (this.game.facilities[this.bounds[j - 1]].order > this.game.facilities[this.bounds[j]].order) {
                                int swap = this.bounds[j];
                                this.bounds[j] = this.bounds[j - 1];
                                this.bounds[j - 1] = swap;
                            }
                        }
                    }
                } else if (this.state == 31) {
                    this.entries = new Vector();
                    if (this.facility == null) {
                        // With no facility chosen, every unit with both flags is listed.
                        for (int i = 0; i < this.game.maps[0].units.size(); ++i) {
                            Unit2 candidate = (Unit2) this.game.maps[0].units.elementAt(i);
                            if (candidate.hasFlag(16384) && candidate.hasFlag(65536)) {
                                this.entries.addElement(candidate);
                            }
                        }
                    } else {
                        for (int i = 0; i < this.game.maps[0].unitsByType[this.facility.id].size(); ++i) {
                            this.entries.addElement(this.game.maps[0].unitsByType[this.facility.id].elementAt(i));
                        }
                    }

                    for (int i = 0; i < this.entries.size() - 1; ++i) {
                        for (int j = this.entries.size() - 1; j > i; --j) {
                            // This stable bubble sort puts the strongest units first.
                            if (((Unit2) this.entries.elementAt(j - 1)).powerValue < ((Unit2) this.entries.elementAt(j)).powerValue) {
                                Object swap = this.entries.elementAt(j);
                                this.entries.setElementAt(this.entries.elementAt(j - 1), j);
                                this.entries.setElementAt(swap, j - 1);
                            }
                        }
                    }
                } else if (this.state == 32) {
                    Unit[] units = this.game.collectUnits();
                    int[] perKind = new int[this.game.buildingTypes.length];

                    for (int i = 0; i < units.length; ++i) {
                        // Every unit kind must be a valid buildingTypes index.
                        ++perKind[units[i].kind];
                    }

                    Vector kinds = new Vector();

                    for (int i = 0; i < perKind.length; ++i) {
                        if (perKind[i] > 0) {
                            kinds.addElement(new Integer(i));
                        }
                    }

                    this.bounds = Game.toIntArray(kinds);

                    for (int i = 0; i < this.bounds.length - 1; ++i) {
                        for (int j = this.bounds.length - 1; j > i; --j) {
                            BuildingType previous = this.game.buildingTypes[this.bounds[j - 1]];
                            BuildingType next = this.game.buildingTypes[this.bounds[j]];
                            boolean swapNeeded = false;
                            // Types without flag 16 come first. Among flag-16 types, those without
                            // 4096 come before those with it. Types with both flags are ordered by
                            // ascending rank, and the rest keep their relative order.
                            if (previous.hasFlag(16) && !next.hasFlag(16)) {
                                swapNeeded = true;
                            }

                            if (previous.hasFlag(16) && next.hasFlag(16)) {
                                if (previous.hasFlag(4096) && !next.hasFlag(4096)) {
                                    swapNeeded = true;
                                }

                                if (previous.hasFlag(4096) && next.hasFlag(4096) && previous.rank > next.rank) {
                                    swapNeeded = true;
                                }
                            }

                            if (swapNeeded) {
                                int swap = this.bounds[j];
                                this.bounds[j] = this.bounds[j - 1];
                                this.bounds[j - 1] = swap;
                            }
                        }
                    }

                    // counts runs parallel to bounds and holds the unit count of each listed kind.
                    this.counts = new int[this.bounds.length];

                    for (int i = 0; i < this.bounds.length; ++i) {
                        this.counts[i] = perKind[this.bounds[i]];
                    }
                } else if (this.state == 33) {
                    Unit[] units = this.game.collectUnits();
                    this.entries = new Vector();

                    for (int i = 0; i < units.length; ++i) {
                        if (units[i].kind == this.type.id) {
                            this.entries.addElement(units[i]);
                        }
                    }
                } else if (this.state == 34) {
                    Vector matches = new Vector();

                    for (int i = 0; i < this.game.maps[0].units.size(); ++i) {
                        // bounds holds indices into map 0's unit list, not facility ids.
                        Building2 unitType = ((Unit2) this.game.maps[0].units.elementAt(i)).type;
                        if (unitType.hasFlag(65536) && unitType.hasFlag(16384)) {
                            matches.addElement(new Integer(i));
                        }
                    }

                    int[] sorted = Game.toIntArray(matches);

                    for (int i = 0; i < sorted.length - 1; ++i) {
                        for (int j = sorted.length - 1; j > i; --j) {
                            if (((Unit2) this.game.maps[0].units.elementAt(sorted[j - 1])).powerValue < ((Unit2) this.game.maps[0].units.elementAt(sorted[j])).powerValue) {
                                int swap = sorted[j];
                                sorted[j] = sorted[j - 1];
                                sorted[j - 1] = swap;
                            }
                        }
                    }

                    // keep the ten strongest
                    this.bounds = new int[Game.min(sorted.length, 10)];

                    for (int i = 0; i < this.bounds.length; ++i) {
                        this.bounds[i] = sorted[i];
                    }
                } else if (this.state == 35) {
                    // A list set before opening is kept. It is built here only when bounds is
                    // null.
                    if (this.bounds == null) {
                        for (int i = 0; i < this.game.locations.length; ++i) {
                            if (this.game.locations[i].owned == 1 && this.game.locations[i].kind == 1) {
                                ids.addElement(new Integer(i));
                            }
                        }

                        this.bounds = Game.toIntArray(ids);
                    }

                    this.counts = new int[this.game.locations.length];
                    this.index = this.amount;
                    // For example, an amount of 2 starts animStep at 60.
                    this.animStep = this.amount * 30;
                } else if (this.state == 54) {
                    if (this.bounds == null) {
                        for (int i = 0; i < this.game.clues.length; ++i) {
                            if (this.game.clues[i].kind == 8) {
                                Clue clue = this.game.clues[i];
                                // Clues whose first effect is 6 are listed only once their state
                                // is 1.
                                if (clue.effects[0][0] != 6 || clue.state == 1) {
                                    ids.addElement(new Integer(i));
                                }
                            }
                        }

                        this.bounds = Game.toIntArray(ids);
                    }

                    this.counts = new int[this.game.clues.length];
                } else if (this.state == 36) {
                    this.addSegment(22, 1);
                    this.addSegment(23, 1);
                    this.addSegment(24, 1);
                    this.addSegment(25, 1);
                    this.addSegment(26, 1);
                    this.baseX = 0;
                    // baseY starts at the screen height.
                    this.baseY = Screen.getHeight();
                    this.counts = new int[5];
                } else if (this.state != 45 && this.state != 42 && this.state != 47) {
                    if (this.state != 46 && this.state != 51) {
                        if (this.state == 39) {
                            if (this.bounds == null) {
                                for (int i = 0; i < this.game.buildingTypes.length; ++i) {
                                    BuildingType buildingType = this.game.buildingTypes[i];
                                    if (buildingType.hasFlag(1) && buildingType.state == 2) {
                                        ids.addElement(new Integer(i));
                                    }
                                }

                                this.bounds = Game.toIntArray(ids);
                            }
                        } else if (this.state == 43) {
                            this.animations = new Animation[4];
                            this.animIndexes = new int[]{3};
                            this.loadScene(0);
                            // currentProject must be set before opening this state.
                            Card card = this.game.getCard(this.currentProject);
                            // base amount scaled by the card's rate and a random 90-109 percent
                            if (this.currentProject.id == 0) {
                                // Funds take the smaller of 4000 and a third of what remains, then
                                // rounding to hundreds. For example, 9000 remaining gives 3000,
                                // rate 120 gives 3600, 95 percent gives 3420, and rounding gives
                                // 3400.
                                this.amount = Game.min(4000, (card.fundsMax - card.fundsUsed) / 3);
                                this.amount = card.fundsRate * this.amount / 100;
                                this.amount = this.amount * (Game.random(20) + 90) / 100;
                                this.amount = this.amount / 100 * 100;
                            } else {
                                // Points take the smaller of 10 and half of what remains, and are
                                // not rounded.
                                this.amount = Game.min(10, (card.pointsMax - card.pointsUsed) / 2);
                                this.amount = card.pointsRate * this.amount / 100;
                                this.amount = this.amount * (Game.random(20) + 90) / 100;
                            }

                            this.delayFrames = 36;
                            // The shorter delay is used only when record 59 or 60 is positive and
                            // Game.random(6) returns 0.
                            if ((this.game.record.values[59] > 0 || this.game.record.values[60] > 0) && Game.random(6) == 0) {
                                this.delayFrames = 29;
                            }
                        } else if (this.state == 44) {
                            this.animations = new Animation[4];
                            this.animIndexes = new int[]{3};
                            this.loadScene(0);
                            this.entries = new Vector();

                            for (int i = 0; i < this.game.maps.length; ++i) {
                                for (int j = 0; j < this.game.maps[i].typeBuckets[1].size(); ++j) {
                                    Unit candidate = (Unit) this.game.maps[i].typeBuckets[1].elementAt(j);
                                    if (candidate.buff != null) {
                                        this.entries.addElement(candidate);
                                    }
                                }
                            }

                            this.bounds = new int[this.entries.size()];

                            for (int i = 0; i < this.bounds.length; ++i) {
                                // Rows are 50 apart starting at 218, so 218, 268, 318 and so on.
                                this.bounds[i] = i * 50 + 218;
                            }

                            this.costRows = new Vector();
                            // baseY is lowered from its current value rather than set.
                            this.baseY -= 12;
                            this.counters = new int[10];
                            this.altLineGroups = new Vector();
                        } else if (this.state == 51) {
                            Vector all = new Vector();

                            for (int i = 0; i < this.game.characters.length; ++i) {
                                all.addElement(new Integer(i));
                            }

                            this.bounds = Game.toIntArray(all);
                        } else if (this.state == 50) {
                            this.bounds = new int[5];
                            this.counts = new int[this.bounds.length];

                            for (int i = 0; i < this.bounds.length; ++i) {
                                // All five rows start at -1 with counts of -10.
                                this.bounds[i] = -1;
                                this.counts[i] = -10;
                            }

                            int slot = this.game.activeSlot;
                            if (this.game.slotValues[slot] > 0) {
                                // For example, a rate of 3 gives a gain of 60, clamped between 0
                                // and the slot's limit.
                                int gain = this.game.slotRates[slot] * 20;
                                // The gauge is raised only when it mirrors the active slot's
                                // value. The comparison must run before the slot itself is raised.
                                if (this.game.slotValues[slot] == this.game.gauges[1].value) {
                                    this.game.gauges[1].value = Game.clamp(this.game.gauges[1].value + gain, 0, this.game.slotLimits[slot]);
                                }

                                this.game.slotValues[slot] = Game.clamp(gain + this.game.slotValues[slot], 0, this.game.slotLimits[this.game.activeSlot]);
                            }

                            this.amount = 0;
                            this.index = 0;

                            for (int i = 0; i < this.game.slotValues.length; ++i) {
                                this.amount += this.game.slotValues[i];
                                this.index += this.game.slotLimits[i];
                            }

                            this.delayFrames = 0;

                            // delayFrames becomes the first level whose third column is at least
                            // the total. If none is, it stays 0.
                            for (int i = 0; i < Game.levelThresholds.length; ++i) {
                                if (this.amount <= Game.levelThresholds[i][2]) {
                                    this.delayFrames = i;
                                    break;
                                }
                            }

                            this.selected = 0;
                            // This state returns here, so nothing after the chain runs for it.
                            return true;
                        } else if (this.state == 53) {
                            this.animations = new Animation[1];
                            this.animations[0] = new Animation("img2.inf", "seb2.inf", null, null, null, null, null);
                            this.animations[0].load(kairo.android.res.Resource.get(1, 3));
                            Vector matches = new Vector();

                            for (int i = 0; i < this.game.buildingTypes.length; ++i) {
                                if (this.game.buildingTypes[i].hasFlag(256)) {
                                    matches.addElement(new Integer(i));
                                }
                            }

                            this.bounds = Game.toIntArray(matches);
                        } else if (this.state == 38) {
                            this.game.record.values[48] = 0;
                        }
                    } else if (this.bounds == null) {
                        if (this.state == 51) {
                            // Only characters with a positive entry in progress table 3 are
                            // prepared and listed.
                            for (int i = 0; i < this.game.progress.tables[3].length; ++i) {
                                if (this.game.progress.tables[3][i] > 0) {
                                    this.game.characters[i].prepare();
                                    ids.addElement(new Integer(i));
                                }
                            }
                        } else {
                            for (int i = 0; i < this.game.characters.length; ++i) {
                                if (this.game.characters[i].status == 2) {
                                    // The cursor starts on the character stored in record 42, if
                                    // that character is listed.
                                    if (this.game.record.values[42] == i) {
                                        this.cursor = ids.size();
                                    }

                                    ids.addElement(new Integer(i));
                                }
                            }
                        }

                        this.bounds = Game.toIntArray(ids);
                    }
                } else {
                    if (this.bounds == null) {
                        for (int i = 0; i < this.game.characters.length; ++i) {
                            if (this.game.characters[i].status == 2) {
                                ids.addElement(new Integer(i));
                            }
                        }

                        this.bounds = Game.toIntArray(ids);
                    }

                    // Scrolling is bounded by the list length and 6.
                    this.clampScroll(this.bounds.length, 6);
                }
            }
        } else {
            // States 17, 41 and 52 end here with scene 0 and animation index 2.
            this.animations = new Animation[4];
            this.animIndexes = new int[]{2};
            this.loadScene(0);
        }

        return true;
    }

}
