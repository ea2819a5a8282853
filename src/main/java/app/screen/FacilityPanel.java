package app.screen;

import android.graphics.Bitmap;
import android.os.Environment;
import app.core.Game;
import app.data.Building2;
import app.data.Building;
import app.data.BuildingType;
import app.data.Cabin;
import app.data.Card;
import app.data.Clue;
import app.data.Deck;
import app.data.Entry;
import app.data.Guest;
import app.data.Location;
import app.data.Plan;
import app.data.Port;
import app.data.Record;
import app.data.Segment;
import app.dialog.InputDialog;
import app.game.Cell;
import app.game.CityMap;
import app.game.Message;
import app.game.Tile;
import app.game.Unit2;
import app.game.Unit;
import gfx.Gfx;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import kairo.android.input.Hotspot;
import kairo.android.input.TouchEvent;
import kairo.android.input.TouchOption;
import kairo.android.resource.ResourcePool;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpriteSet;
import kairo.android.ui.TextBox;
import kairo.android.ui.TextMeasurer;
import kairo.android.ui.UiManager;
import kairo.android.ui.Widget;
import kairo.android.util.Bits;
import kairo.android.util.Lang;
import kairo.android.util.SaveData;
import kairo.android.util.StringUtil;
import kairo.android.util.Tween;
import render.Graphics3D;

/**
 * Popup panel drawing menus and message boxes.
 */
public final class FacilityPanel
extends BasePanel {
    /**
     * Each layout row holds three ints, and the rows are kept in a fixed order, so entries must
     * not be reordered or removed.
     */
    private static final int[][] rowConfig = {{0, 0, 13}, {0, 3, 13}, {7, 3, 3}, {0, 3, 3}, {10, 3, 3}, {0, 0, 13}, {0, 3, 13},
            {0, 3, 13}, {0, 0, 13}, {0, 3, 13}, {0, 0, 13}, {0, 3, 0}, {0, 0, 0}, {0, 0, 13}, {0, 3, 0}, {0, 3, 0},
            {0, 3, 13}, {0, 0, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 0, 13}, {0, 0, 13}, {0, 3, 13},
            {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 3, 13}, {0, 0, 13}, {0, 3, 13}, {12, 3, 13}, {0, 3, 13}, {0, 3, 13},
            {0, 3, 13}, {0, 3, 13}, {3, 3, 0}, {0, 3, 13}, {20, 9, 13}, {0, 3, 13}, {0, 3, 13}, {0, 0, 13}, {0, 3, 13},
            {0, 0, 13}, {0, 0, 26}, {0, 3, 13}, {0, 3, 13}, {6, 3, 13}, {0, 0, 13}, {7, 3, -65}, {0, 0, 13}, {0, 3, 13},
            {0, 0, 13}, {15, 0, 13}, {0, 3, 13}};
    private static final String[] menuLabels = {"\u7cfb\u7edf", "\u4fdd\u5b58", "\u8bbe\u7f6e", "\u6e38\u620f\u65b9\u6cd5",
            "\u9ad8\u5206\u699c", "\u6e38\u620f\u7ed3\u675f", "\u7ee7\u7eed", "\u91cd\u65b0\u5f00\u59cb",
            "\u5220\u9664", "\u5efa\u7b51", "\u4fe1\u606f", "\u6e38\u8f6e\u4fe1\u606f", "\u6536\u652f\u5831\u544a",
            "\u987e\u5ba2\u5c42", "\u8d2d\u5165", "\u6295\u8d44", "\u7269\u54c1", "\u6807\u9898\u9875",
            "\u8bf4\u660e\u4e66", "\u8bbe\u65bd\u4e00\u89c8", "\u4e58\u8239\u4e00\u89c8", "\u76f8\u6027\u8f9e\u5178",
            "\u54c1\u8d28", "\u9b45\u529b", "\u8d39\u7528", "\u4f7f\u7528", "\u5229\u76ca", "\u6e38\u89c8\u8ba1\u5212",
            "\u5916\u56fd", "\u987e\u5ba2\u4fe1\u606f", "\u8239\u5185\u5730\u56fe", "\u5267\u573a\u8f9e\u5178"};
    /**
     * resultCaps, resultRates, resultLines and resultSpans are parallel arrays with 11 entries
     * each, one entry per result line, so all four must change together.
     * Per-row increments for the settlement count-up in state 11, one for each of its 11 rows. The
     * two 1000000 entries let rows 5 and 10 reach any target up to 1000000 in a single update.
     */
    private static final int[] resultCaps = {400, 400, 400, 400, 400, 1000000, 400, 400, 400, 400, 1000000};
    private static final int[] resultRates = {1, 800, 300, 350, 10, 1, 100, 3, 3500, 90, 1};
    /**
     * Each line carries a <0> placeholder that receives that line's value.
     */
    private static final String[] resultLines = {"\u6700\u7ec8\u8d44\u91d1  <0>", "\u76f8\u6027\u8f9e\u5178  <0>\u4e2a",
            "\u6295\u8d44      <0>\u79cd", "\u987e\u5ba2\u5c42    <0>\u79cd", "\u6765\u5ba2      <0>\u4eba",
            "\u5c0f\u8ba1 <0>P", "\u7c89\u4e1d\u6570    <0>pt", "\u5ba1\u67e5\u5408\u8ba1  <0>\u70b9",
            "\u5f00\u653e\u56fd\u5bb6  <0>\u4e2a", "\u6700\u9ad8\u9b45\u529b  <0>  ", "\u5408\u8ba1 <0>P !!"};
    // Index after the last score line of each score page.
    /**
     * Cumulative row limits for the two settlement pages, indexed by cursor.
     */
    private static final int[] defaultSlots = {6, 11};
    // A value of 2 moves the score line down by an extra row.
    private static final int[] resultSpans = {2, 1, 1, 1, 1, 1, 6, 1, 1, 2, 1};
    /**
     * settingNames, settingOptions, settingKeys, settingToggles and settingOptionCounts are
     * parallel arrays with 7 entries each, indexed by setting.
     */
    private static String[] menuLabels2 = {"画面", "时间效果", "游戏速度", "背景音乐", "音效", "货币单位", "画面旋转"};
    private static String[][] settingOptions = {{"\u753b\u9762\u4f18\u5148", "\u901f\u5ea6\u4f18\u5148"},
            {"\u5f00\u542f", "\u5173\u95ed"}, {"\u9ad8\u901f", "\u666e\u901a"}, new String[0], new String[0],
            {"\u5143", "\u7f8e\u5143"}, {"\u81ea\u52a8", "\u56fa\u5b9a"}};
    /**
     * Each key is a small number shifted left 16 bits, from 6 << 16 = 393216 up to 12 << 16 =
     * 786432.
     * Setting keys passed to getValue and setValue. This array runs parallel to menuLabels2,
     * menuToggles and levelCaps, and all four must keep the same length.
     */
    private static int[] menuActions = { 0x060000, 0x0C0000, 0x070000, 0x080000, 0x090000, 0x0A0000,
            0x0B0000 };
    // Settings whose stored value is shown inverted.
    /**
     * Entries marked true are stored inverted: a stored 0 is shown and edited as 1, and it is
     * converted back when written.
     */
    private static boolean[] menuToggles = {true, true, true, false, false, false, false};
    /**
     * Number of choices for each setting. Left and right wrap within 0 to levelCaps[selected]
     * minus 1.
     */
    private static int[] levelCaps = { 2, 2, 2, 6, 6, 2, 2 };
    private Game game;
    private Widget layer;
    private Session controller;
    private int posX;
    private int posY;
    private int tick; // 记录当前已经历的游戏循环步数
    private int animStep;
    private int targetX;
    private int targetY;
    private TextBox textBox;
    private int[][] cells; // 每段为 { 起始格子, 1 }
    private String[] items;
    private int listTop;
    private int listSize;
    private int listCursor;
    private String title; // 当前的题目
    private String[] fields;
    private int resultIndex;
    private int[][][] resultTable;
    private int[] resultValues;
    private boolean resultShown;
    private int fieldIndex;
    private int count;
    private int cursor;
    private FacilityPanel child;
    private String key;
    private int highlightRow;
    private boolean closing;
    private int[] values;
    private int[] maxValues;
    private Vector itemList;
    private Vector optionList;
    private Vector extraList;
    private boolean[] flags;
    private int[] optionValues;
    private int[] optionLimits;
    private String[] optionLabels;
    private int optionCount;
    private SpriteSet[] animations;
    private int animationIndex;
    private String[] lines;
    private long[] amounts;
    private long[] totals;
    public int mode;
    public int id;
    public Entry entry;
    public Record record;
    public Plan plan;
    public Guest guest;
    public Cabin cabin;
    public Deck deck;
    public int[] params;
    public Clue item;
    /**
     * In state 47 a nonzero value swaps the two column pairs. In state 43 it is the effect delta,
     * with 0 meaning no effect. In state 44 it is the tip total.
     * amount is the frame countdown for state 10 and also the member index handed to state 35
     * panels.
     */
    public int amount;
    public int maxAmount;
    public int count2;
    public long total;
    private int bonus = 0;
    private int scrollOffset;
    public int step = -1;
    /**
     * This is the result code read by the parent. The value -1 means no choice was made, 1 means a
     * target was picked, and -99 means the pick was cancelled.
     */
    public int hoverCell = -1;
    private boolean dirty;
    public int state; // 当前页面状态
    private int selected;
    private int baseX;
    private int baseY;
    private Session view;
    private int variant;
    private int frame;
    private String[] itemLabels; // 当前的各个选项 (由\t分开)
    private int extraIndex;
    private String[] texts;
    private int lineCount;
    private int[][][] layouts;
    private int[] animIndexes;
    private int[] animOffsets;
    private String[] rowLabels;
    private int lastChoice;
    private int buttonCount;
    private String[] itemTexts;
    private long[] endTimes;
    public Location location;
    public Building2 facility;
    public Clue clue;
    public int param;
    public int extra;
    public int delay;
    public long timestamp;
    private boolean hidden;
    private UiManager input;
    private int index;
    private int[] cellKinds;
    private boolean canAct;
    private int[] counters;
    /**
     * Its element type depends on the page: int[] rows in state 28, Installation in state 31 and
     * Unit in state 33.
     */
    private Vector entries;
    /**
     * Each element is an int[] where [5] is x, [6] is the y offset, [7] is the age in steps and
     * [8] is the value shown.
     */
    private Vector costRows;
    private Vector altLineGroups;
    public Unit board;
    public Tile economy;
    public Clue bonusTable;
    /** Indices of the rows listed on the current page. */
    /**
     * Card indexes in the country states, with -1 for the cancel row. Building type ids in state
     * 39. Per-tourist x offsets in state 44.
     */
    public int[] bounds;
    public Message overlay;
    public int energy;
    public BuildingType building;
    public int dataVersion;
    /**
     * Its meaning depends on the page. States 26, 27 and 35 index it by project or combination id
     * and add one on every draw. State 32 indexes it by row.
     * In state 44, [0] is the entry index of the featured tourist and [1] is its step counter.
     * Null means no tourist is featured.
     * The meaning depends on the state. It can be new-item marks, sort directions, tally stages,
     * or a reveal record.
     */
    private int[] counts;
    public Building currentProject;
    private int phase;
    private int delayFrames;
    private int offset;
    private int stepTimer;
    private String[] messages;
    /**
     * This is the child panel opened from this one. The parent checks it at the start of its next
     * frame and then drops it.
     */
    private FacilityPanel dialog;
    private int[] marks;
    public CityMap area;
    public int cardIndex;
    public long capacity;
    private int animFrame = 0;
    private int buildings;
    public long lastMoveTime;
    private long[] startTimes;
    private boolean cleanupPending;
    private int[] widths;
    private int[][] grid;
    private int spare;
    public int buildingId;

    public FacilityPanel() {
        super(4);
        this.dirty = true;
    }

    public FacilityPanel(int n) {
        super(4);
        this.state = n;
        this.selected = 0;
        this.dirty = true;
    }

    public FacilityPanel(int state, int baseX, int baseY) {
        super(4);
        this.state = state;
        this.baseX = baseX;
        this.baseY = baseY;
        this.selected = 0;
        this.dirty = true;
    }

    public static FacilityPanel createSized(int n) {
        FacilityPanel result = new FacilityPanel(10);
        result.amount = n;
        return result;
    }

    public static FacilityPanel createFromTable(int i, String suffix) {
        return FacilityPanel.parse(Game.talks[i], suffix);
    }

    /**
     * If suffix is null, the text is used unformatted; the id argument is not stored.
     */
    public static FacilityPanel createTranslated(int id, String text, String suffix) {
        String translated = text;
        if (suffix != null) {
            translated = StringUtil.format(text, suffix);
        }
        FacilityPanel result = new FacilityPanel();
        result.key = suffix;
        result.state = 0;
        result.baseX = 0;
        result.baseY = 0;
        result.selected = 0;
        result.id = 0;
        result.highlightRow = -1;
        // fields holds the tab-separated parts, but the text box still gets the whole string, tabs
        // included.
        result.fields = StringUtil.split(translated, "\t");
        result.fieldIndex = 0;
        result.textBox = new TextBox();
        result.textBox.setSize(172.0f, 60.0f);
        result.textBox.setLimit(3000);
        result.textBox.setColor(Graphics.rgb(7, 7, 7));
        result.textBox.setLineGap(4);
        result.textBox.setText(translated);
        return result;
    }

    /**
     * Starting with selected = 1 puts the cursor on the second row instead of the first.
     */
    private static FacilityPanel createHighlighted(String base, String arg, int id) {
        FacilityPanel result = FacilityPanel.create(base, arg);
        result.selected = 1;
        return result;
    }

    private void drawFrame(Graphics canvas, int n) {
        this.drawFrameSelect(canvas, n, true);
    }

    /**
     * Draws the menu frame with one row per cell; the cursor is shown on the selected row when enabled.
     */
    private void drawFrameSelect(Graphics canvas, int ox, boolean enableHover) {
        // Each row is 25 px tall, plus 3 px of border; for example, 4 cells give 103 px.
        int frameH = 25 * this.cells.length + 3;
        int[] frameW = new int[]{82, 75, 42};
        // ox indexes frameW, so it must be 0, 1 or 2.
        int adjustedW = frameW[ox] - 0 + 0;
        int offsetX = 0;
        // keep the frame inside the screen
        if (canvas.getTranslateX() + adjustedW > Screen.getWidth()) {
            // This gives a negative shift that pulls the right edge back to the screen edge. For
            // example, with translate 300, width 82 and screen 320, the shift is -62.
            offsetX = Screen.getWidth() - adjustedW - canvas.getTranslateX();
        }
        int offsetY = 0;
        if (canvas.getTranslateY() + frameH > Screen.getHeight()) {
            offsetY = Screen.getHeight() - frameH - canvas.getTranslateY();
        }
        canvas.setColor(Graphics.rgb(0, 12, 95));
        // Size grows with animStep / 3, so the frame is full size at step 3 and proportionally
        // smaller before that.
        canvas.fillRect(offsetX + 0, offsetY + 0, this.animStep * adjustedW / 3, this.animStep * frameH / 3);
        canvas.setColor(Graphics.rgb(139, 191, 243));
        canvas.fillRect(offsetX + 0, offsetY + 0, (adjustedW - 1) * this.animStep / 3, (frameH - 1) * this.animStep / 3);
        canvas.setColor(Graphics.rgb(100, 152, 210));
        canvas.fillRect(offsetX + 0, offsetY + 0, (adjustedW - 1) * this.animStep / 3, 0.0f);
        for (int i = 0; i < this.cells.length; ++i) {
            int iconId;
            int[] cell = this.cells[i];
            // Sprite frames come in pairs per ox, normal then selected. A scale of 1000 is reached
            // at animStep 3.
            game.drawSpriteScaled(canvas, offsetX + 0 + 1, i * 25 + (offsetY + 0 + 1), game.sprites.frames[26], game.sprites.images, (iconId = 2 * ox + (i == this.selected ? 1 : 0)), this.animStep * 1000 / 3, this.animStep * 1000 / 3);
            int textOffsetX = offsetX + 0 + 9 + 1;
            if (ox == 0) {
                // The widest frame, ox 0, indents its text another 10 px.
                textOffsetX += 9 + 1;
            }
            int rowY = offsetY + 5 + i * 25;
            int itemY = rowY + 3;
            int textX = textOffsetX;
            // Types not listed here fall back to frame 0, the same frame as type 9.
            if (this.state == 2) {
                int type = 0;
                int cellType = cell[0];
                if (cellType == 9) {
                    type = 0;
                }
                if (cellType == 27) {
                    type = 1;
                }
                if (cellType == 14) {
                    type = 2;
                }
                if (cellType == 28) {
                    type = 3;
                }
                if (cellType == 15) {
                    type = 4;
                }
                if (cellType == 10) {
                    type = 5;
                }
                if (cellType == 0) {
                    type = 6;
                }
                // The selected row's icon is drawn 1 px higher, matching the raised text below.
                Game.drawRepeated(canvas, textX - 16, rowY - (i == this.selected ? 1 : 0), game.sprites.frames[15], type, 19, 19);
                // Text is centered in the frame here because state 2 draws it with anchor 2.
                textX = frameW[ox] / 2 + offsetX + 1 + 8;
                // The row index is packed into the low bits of the box flags.
                Gfx.addArea(canvas, 8, offsetX + 0, offsetY + 0 + i * 25, frameW[ox] - 0, 25, 131072 | i);
            } else {
                if (this.state == 14) {
                    textX -= 4;
                }
                if (this.state == 36) {
                    textX -= 6;
                }
                Gfx.addArea(canvas, 9, offsetX + 0, offsetY + 0 + i * 25, frameW[ox] - 0, 25, 131072 | i);
            }
            if (i == this.selected) {
                itemY--;
            }
            // A second cell value of 0 selects the blue text color; any other value gives black.
            if (cell[1] == 0) {
                canvas.setColor(Graphics.rgb(56, 140, 207));
            } else {
                canvas.setColor(Graphics.rgb(0, 0, 0));
            }
            if (this.state == 2) {
                // cell[0] must be a valid index into menuLabels, 0 to 31.
                canvas.drawString(menuLabels[cell[0]], textX, itemY, 2);
            } else {
                canvas.drawString(menuLabels[cell[0]], textX, itemY);
            }
            // a badge marks menu entries that lead to flagged content
            int menuItem = cell[0];
            boolean bl = false;
            if (menuItem == 9) {
                // Each badge loop stops at the first entry that sets bl.
                for (int j = 0; j < game.facilities.length && !bl; ++j) {
                    if (game.facilities[j] == null) continue;
                    bl = game.facilities[j].isNew;
                }
            }
            if (menuItem == 13) {
                for (int j = 0; j < game.buildingTypes.length && !bl; ++j) {
                    if (game.buildingTypes[j] == null || !game.buildingTypes[j].isComplete()) continue;
                    bl = game.buildingTypes[j].isNew;
                }
            }
            if (menuItem == 14) {
                // Because the loop exits as soon as bl is true, the reset to false only runs while
                // nothing has matched yet. The result is true if any staff member is active with a
                // positive count.
                for (int j = 0; j < game.clues.length && !bl; ++j) {
                    if (game.clues[j] == null) continue;
                    if (game.clues[j].active && game.clues[j].remaining > 0) {
                        bl = true;
                        continue;
                    }
                    bl = false;
                }
            }
            if (menuItem == 15) {
                for (int j = 0; j < game.buildings.length && !bl; ++j) {
                    if (game.buildings[j] == null) continue;
                    bl = game.buildings[j].isNew;
                }
            }
            if (menuItem == 10 || menuItem == 21) {
                for (int j = 0; j < game.locations.length && !bl; ++j) {
                    if (game.locations[j] == null || game.locations[j].kind != 1) continue;
                    bl = game.locations[j].isNew;
                }
            }
            // slots[138] is read for every row regardless of its type, so slots needs a non-null
            // entry at that index.
            if (game.facilities[138].status == 1 && (menuItem == 10 || menuItem == 31)) {
                for (int j = 0; j < game.clues.length && !bl; ++j) {
                    if (game.clues[j] == null || game.clues[j].kind != 8) continue;
                    // levels[7] is indexed with the staff index, so it must be at least as long as
                    // the staff positions reached.
                    bl = game.record.blocks[7][j] == 1;
                }
            }
            if (bl) {
                game.sprites.draw(canvas, textOffsetX - 18, rowY - 1, 45);
            }
            // The cursor appears only on the selected row, only with hover enabled, and only while
            // this panel is the selected one.
            if (i == this.selected && enableHover && Game.isActive(this)) {
                int ax = 0;
                // The narrow frame, ox 2, moves the cursor 3 px further right.
                if (ox == 2) {
                    ax = 3;
                }
                // Frames starting left of x = 120 get the cursor just past their right edge; the
                // others get it 2 px left of the frame.
                if (offsetX < 120) {
                    game.sprites.frames[0].draw(canvas, ax + (offsetX + 0 + 1 + adjustedW + 1), offsetY + 5 + i * 25 + 8, game.sprites.images);
                } else {
                    game.sprites.frames[1].draw(canvas, offsetX + 0 - 2, offsetY + 5 + i * 25 + 8, game.sprites.images);
                }
            }
        }
    }

    private static void drawBar(Graphics canvas, int[] barData, int e, int px, int cellH, int maxHeight) {
        int x = barData[7] + 2;
        int y = barData[6] + 1;
        int width = 3;
        // For example, barData[6] = 10 and barData[8] = 50 give a 3 px bar at y 11 that is 38 px
        // tall.
        int height = barData[8] - barData[6] - 2 + 0;
        Gfx.addArea(canvas, 12, x, y, width, height, 262144, TouchOption.of(new int[]{e, px, maxHeight}));
    }

    private int[] measureText(Graphics canvas, String text, int x, int y, int width, int height, boolean highlight, boolean shadow) {
        return game.drawText(canvas, text, x, y, width, 2, true, true, this, tick);
    }

    private int[] measureTextAligned(Graphics canvas, String text, int x, int y, int width, boolean centered, int layout, boolean shadow) {
        return game.drawTextAligned(canvas, text, x, y, width, centered, layout, shadow, this, tick);
    }

    public static int paddedValue(int n) {
        return n + 4;
    }

    /**
     * The walker with the given id on any map, or null (BoardScreen focuses it).
     */
    public static Unit findUnit(int id) {
        Game game = Game.getInstance();
        for (int i = 0; i < game.maps.length; i++) {
            Unit unit = Game.unitById(game.maps[i], id);
            if (unit != null) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Creates a paged text panel from a formatted label.
     */
    public static FacilityPanel createHeaderPanel(int id, String suffix) {
        String text = StringUtil.format(Game.getInstance().eventMessages[id], suffix);
        FacilityPanel result = new FacilityPanel();
        result.state = 9;
        result.baseX = 0;
        result.baseY = 0;
        result.selected = 0;
        result.title = text;
        result.textBox = new TextBox(false);
        result.textBox.setSize(146.0f, 106.0f);
        result.textBox.setColor(Graphics.rgb(37, 35, 54));
        result.textBox.setLineGap(6);
        result.textBox.setText(text);
        result.textBox.layout();
        result.cursor = 0;
        // Rows of 18 px are counted, then divided by six rounded up. For example, height 210 gives
        // 216 / 18 = 12 rows and (12 + 5) / 6 = 2 pages.
        result.count = ((result.textBox.getHeight() + 6) / 18 + 5) / 6;
        return result;
    }

   /**
    * A dialog scene whose drawing depends on state: states 1, 8 and 13 draw a message box, 0 a
    * conversation, 5 an event, 6 settings, 7 help pages, 9 news, 11 scores and 15 the build menu.
    * States 10 and 12 draw nothing here, and any other state draws the detail view.
    */
   // Draws this dialog for its type. Nothing is drawn while hidden or delayed, or while
   // another dialog that is not a special screen covers it.
   private void drawDialog(Graphics g) {
      if (!this.hidden && this.delay <= 0) {
         if (!this.isSpecialScreen() && !Game.isActive(this)) {
            BasePanel top = this.view.top();
            // Only another panel (type 4) on top can leave this one visible.
            if (top.getType() != 4) {
               return;
            }

            FacilityPanel panel = (FacilityPanel)top;
            // A non-special panel on top hides this one unless both share the same state.
            if (!panel.isSpecialScreen() && panel.state != this.state) {
               return;
            }

            // Starts one below the top, which was checked above, and walks down until it reaches
            // this panel. Any scene in between that is not a special-screen panel hides this one.
            for(int i = this.view.size() - 2; i >= 0; --i) {
               BasePanel scene = this.view.getLayer(i);
               if (scene == this) {
                  break;
               }

               if (scene.getType() != 4 || !((FacilityPanel)scene).isSpecialScreen()) {
                  return;
               }
            }
         }

         Font font = g.getFont();
         if (this.state != 1 && this.state != 8 && this.state != 13) {
            if (this.state == 2) {
               // If several rows hold 15, the last one wins.
               int goalRow = -1;

               for(int i = 0; i < this.cells.length; ++i) {
                  if (this.cells[i][0] == 15) {
                     goalRow = i;
                  }
               }

               int barX;
               // The bar starts at x 90 on screens wider than 240, otherwise at 85.
               if (Screen.getWidth() > 240) {
                  barX = 85 + 5;
               } else {
                  barX = 85;
               }

               // Capped at 161 px; on a 240 px screen the width is 240 - 85 - 8 = 147.
               int barWidth = Game.min(161, Screen.getWidth() - barX - 8);
               if (goalRow != -1) {
                  int minRemaining = Integer.MAX_VALUE;
                  int nearest = -1;

                  for(int i = 0; i < this.game.progressItems.length; ++i) {
                     if (this.game.progressItems[i].kind == 2) {
                        int remaining = this.game.progressItems[i].total - this.game.progressItems[i].done;
                        // Picks the kind-2 item with the fewest remaining; the strict < keeps the
                        // earlier item on ties.
                        if (remaining < minRemaining) {
                           minRemaining = remaining;
                           nearest = i;
                        }
                     }
                  }

                  if (nearest != -1) {
                     // Rows are 19 px apart, starting at y 5.
                     int rowY = goalRow * 19 + 5;
                     Game.drawRepeated(g, barX, rowY - 4, this.game.sprites.frames[49], 0, barWidth, -1);
                     this.game.drawIcon(g, barX + 2, rowY - 2, this.game.progressItems[nearest].icon);
                     g.setColor(Graphics.rgb(255, 255, 255));
                     // The percentage truncates, with the multiply before the divide; 7 of 9 done
                     // shows 77%. The text is centred in the bar to the right of the 18 px icon.
                     g.drawString(this.fontSpec("10,,+1"), this.game.progressItems[nearest].label + " " + this.game.progressItems[nearest].done * 100 / this.game.progressItems[nearest].total + "%", barX + 18 + (barWidth - 18) / 2, rowY, 2);
                  }
               }

               this.drawFrameSelect(g, 0, this.extraIndex == 0);
               int margin = Screen.getMargin();
               // Cancels baseX so the bottom bar is placed at the screen's left edge.
               int left = 0 - this.baseX;
               int bottom = Screen.getHeight() - this.baseY - 3;
               // The bar spans at least 240 px between the margins.
               int width = Game.max(Screen.getWidth(), margin * 2 + 240);
               if (DisplayMode.get() == 2) {
                  left += margin;
               }

               Game.drawRepeated(g, left, bottom - 22, this.game.sprites.frames[104], 0, width - margin * 2, -1);
               // Positions are laid out for a 240 px bar and scaled. With a bar of 320 px, scale
               // is 1.333 and x 60 becomes 80.
               double scale = (width - margin * 2) / 240.0;
               int slots = this.game.getSlotCount();
               int unitCount = 0;

               // Counts only category-0 units in lane 0.
               for(int i = 0; i < this.game.maps[0].units.size(); ++i) {
                  if (((Unit2)this.game.maps[0].units.elementAt(i)).type.category == 0) {
                     ++unitCount;
                  }
               }

               int rowY = bottom - 20;
               this.game.sprites.draw(g, (int)(5.0 * scale) + left, rowY + 2, 80);
               this.game.drawNumber(g, 11, "", slots, "", (int)(5.0 * scale) + left + 42, rowY + 4, 0, 4);
               this.game.sprites.draw(g, (int)(5.0 * scale) + left + 42 + 2, rowY + 6, 56);
               this.game.drawIcon(g, (int)(60.0 * scale) + left, rowY + 1, 13);
               this.game.drawNumber(g, 11, "", unitCount, "", (int)(60.0 * scale) + left + 35, rowY + 4, 0, 4);
               this.game.sprites.draw(g, (int)(60.0 * scale) + left + 35 + 2, rowY + 6, 79);
               this.game.sprites.draw(g, (int)(124.0 * scale) + left, rowY + 2, 81);
               // Funds are right-aligned 6 px inside the bar's right end.
               this.game.drawNumber(g, 82, "", this.game.getFunds(), "", left + width - margin * 2 - 6, rowY + 2, 0, 4);
               Gfx.addKey(4, 22, TouchOption.of(2));
            } else if (this.state == 3) {
               this.drawFrame(g, 1);
               Gfx.addKey(4, 22, TouchOption.of(2));
            } else if (this.state == 4) {
               this.drawFrame(g, 1);
               Gfx.addKey(4, 22, TouchOption.of(2));
            } else if (this.state == 14) {
               this.drawFrame(g, 1);
               Gfx.addKey(4, 22, TouchOption.of(2));
            } else if (this.state == 36) {
               this.drawFrame(g, 2);
               Gfx.addKey(4, 22, TouchOption.of(2));
            } else if (this.state == 0) {
               BuildingType speaker = this.game.buildingTypes[this.id];
               this.game.drawWindow(g, 204, 132, 0, "会话窗口");
               this.game.drawBox(g, 26, 81, 213, 158);
               this.game.sprites.frames[7].draw(g, 166.0F, 156.0F, this.game.sprites.images);
               this.textBox.draw(g, 36.0F, 90.0F);
               if (this.textBox.isComplete()) {
                  this.game.sprites.frames[8].draw(g, 201.0F, 151.0F, this.game.sprites.images);
               }

               g.setColor(Graphics.rgb(7, 7, 7));
               g.drawString(speaker.name, 104.0F, 166.0F, 2);
               // An iconIndex of -1 means the speaker has no portrait, so the character sprite is
               // drawn instead.
               if (speaker.spriteId == -1) {
                  this.game.drawBuilding(g, 186, 179, 7, 0, 1, speaker);
               } else {
                  this.game.drawPortrait(g, 186, 179, 0, this.tick % this.game.faceSprites.frames[0].getFrameCount(), speaker.spriteId);
               }

               Gfx.setMode(2);
            } else if (this.state == 5) {
               // The event scene draws and advances its animation only while this panel is in
               // front.
               if (Game.isActive(this)) {
                  this.game.drawWindow(g, 200, 170, 0, "事件");
                  this.game.drawBox(g, 26, 54, 212, 199);
                  int sceneIndex = this.animIndexes[this.cursor];
                  this.animations[sceneIndex].frames[0].draw(g, 29.0F, 58.0F, this.animations[sceneIndex].images, this.frame);
                  // The frame wraps at the first sprite's frame count.
                  this.frame = (this.frame + 1) % this.animations[sceneIndex].frames[0].getFrameCount();
                  if (sceneIndex == 3) {
                     SpriteSet animation = this.animations[sceneIndex];
                     g.setClip(30.0F, 58.0F, 178.0F, 79.0F);
                     int step = this.animStep % animation.frames[4].getFrameCount();
                     animation.draw(g, 52.0F, 113.0F, 4, step);
                     animation.draw(g, 128.0F, 90.0F, 5, step);
                     animation.draw(g, 144.0F, 90.0F, 6, step);
                     animation.draw(g, 119.0F, 137.0F, 2, 0);
                     animation.draw(g, 30.0F, 137.0F, 1, 0);
                     Card card = this.game.cards[this.game.vars.ints[42]];
                     BuildingType second = null;
                     BuildingType first = null;

                     // The first building with flag 64 becomes first; every later one overwrites
                     // second, so second ends as the last match.
                     for(int i = 0; i < card.unitIds.length; ++i) {
                        int buildingId = card.unitIds[i];
                        if (this.game.buildingTypes[buildingId].hasFlag(64)) {
                           if (first == null) {
                              first = this.game.buildingTypes[buildingId];
                           } else {
                              second = this.game.buildingTypes[buildingId];
                           }
                        }
                     }

                     if (first != null) {
                        // Each walk frame lasts Game.frameDelays[21][1] steps, then wraps at the
                        // sprite's frame count.
                        int walkFrame = this.animStep / Game.itemTable[21][1] % this.game.charaSprites.frames[21].getFrameCount();
                        this.game.drawBuilding(g, 40, 136, 21, walkFrame, 1, first);
                        this.game.drawBuilding(g, 54, 136, 21, walkFrame, 1, second);
                        this.game.drawBuilding(g, 74, 142, 21, walkFrame, 1, second);
                        this.game.drawBuilding(g, 192, 136, 24, walkFrame, 1, first);
                        this.game.drawBuilding(g, 148, 137, 24, walkFrame, 1, second);
                        this.game.drawBuilding(g, 162, 141, 24, walkFrame, 1, first);
                     }

                     g.resetClip();
                  }

                  ++this.animStep;
                  // The text is revealed 3 px per step, with the clip capped at 49. At step 17 the
                  // reveal is 51 px, so the text is fully shown at the same point the continue
                  // marker appears below.
                  int textHeight = this.animStep * 3;
                  g.setClip(28.0F, 146.0F, 182.0F, textHeight >= 49 ? 49 : textHeight);
                  TextBox.draw(g, this.rowLabels[this.cursor], 28.0F, 146.0F, 182.0F, 44.0F, Graphics.rgb(37, 35, 54), 4, 34);
                  g.setClip(30.0F, 59.0F, 178.0F, 79.0F);
                  if (sceneIndex == 0 || sceneIndex == 1) {
                     int[] offsets;
                     if (sceneIndex == 0) {
                        offsets = new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4, 3, 2, 1, 0};
                     } else {
                        offsets = new int[]{0, 0, 1, 1, 2, 2, 3, 4, 4, 5, 5, 6, 6, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 2, 3};
                     }

                     // Each sprite has its own step counter. Table entries last two frames each, a
                     // negative counter uses entry 0, and counters past the end hold the last
                     // entry.
                     for(int i = 0; i < this.animOffsets.length; ++i) {
                        int offset = offsets[0];
                        if (this.animOffsets[i] >= 0) {
                           if (offsets.length > this.animOffsets[i] / 2) {
                              offset = offsets[this.animOffsets[i] / 2];
                           } else {
                              offset = offsets[offsets.length - 1];
                           }
                        }

                        Sprite sprite = this.animations[sceneIndex].frames[1];
                        offset += 138;
                        // Sprites are 46 px apart starting at x 74, on a base line at y 138.
                        sprite.draw(g, i * 46 + 74, offset, this.animations[sceneIndex].images, i);
                        this.animOffsets[i]++;
                     }
                  }

                  g.resetClip();
                  // This matches the full text reveal: 17 * 3 = 51 >= 49.
                  if (this.animStep >= 17) {
                     this.game.sprites.frames[8].draw(g, 203.0F, 201.0F, this.game.sprites.images);
                  }

                  Gfx.setMode(2);
               }
            } else if (this.state == 6) {
               int[] frameBounds = this.measurePanel(g, 210, 232, "设置", 4, 4, 39, 80, 4);
               int labelX = frameBounds[9] + 10;
               int rowY = frameBounds[6] + 10;
               int leftX = labelX + 65;
               int rightX = frameBounds[7] - 15;
               int row = 0;

               // Highlight widths are 36 px by default, 54 for rows 1, 3 and 4, and 48 for rows 5
               // and 6. The wide layout adds 2 px; other layouts always use 56.
               while(row < menuLabels2.length) {
                  int highlightWidth = 36;
                  if (row == 3 || row == 4) {
                     highlightWidth = 54;
                  }

                  if (row == 5 || row == 6) {
                     highlightWidth = 48;
                  }

                  if (row == 1) {
                     highlightWidth = 54;
                  }

                  if (this.selected == row) {
                     g.setColor(159, 189, 255);
                     if (this.isWideLayout()) {
                        highlightWidth += 2;
                        g.fillRect(labelX - 1, rowY - 1, highlightWidth, 14.0F);
                     } else {
                        g.fillRect(labelX - 1, rowY - 1, 56.0F, 14.0F);
                     }
                  }

                  int areaX = labelX + 30;
                  // A tap anywhere on the row selects it; 0x20000 | row tags the row index.
                  Gfx.addArea(g, 6, -120, rowY - 6, areaX + 120, 24, 0x20000 | row);
                  g.setColor(30, 30, 30);
                  g.drawString(menuLabels2[row], labelX, rowY);
                  int current = this.getValue(menuActions[row], 0);
                  // The stored value of an inverted setting is flipped for display, so a stored 0
                  // highlights option 1.
                  if (menuToggles[row]) {
                     current++;
                     current %= 2;
                  }

                  // Rows 3 and 4 show a number with step and slide areas instead of option
                  // columns.
                  if (row != 3 && row != 4) {
                     for(int i = 0; i < settingOptions[row].length; ++i) {
                        int[] bounds = this.game.cellRange(leftX, rightX, 2, i, 2);
                        boolean isCurrent = false;
                        // Rotation is not a plain index: a stored -1 selects the first option and
                        // any other value selects the second. Tapping the second stores the
                        // current rotation.
                        if (row == 6) {
                           if (i == 0 && current == -1) {
                              isCurrent = true;
                           }

                           if (i == 1 && current != -1) {
                              isCurrent = true;
                           }
                        } else if (current == i) {
                           isCurrent = true;
                        }

                        if (isCurrent) {
                           g.setColor(159, 189, 255);
                           g.fillRect(bounds[0] + (bounds[1] - bounds[0]) / 2 - 26 - 1, rowY - 1, 54.0F, 14.0F);
                        }

                        g.setColor(30, 30, 30);
                        // Option 0 of row 2 is greyed out, and gets no tap area below, while
                        // record.values[11] is 0.
                        if (row == 2 && i == 0 && this.game.record.ints[11] == 0) {
                           g.setColor(128, 128, 128);
                        }

                        g.drawString(settingOptions[row][i], bounds[0] + (bounds[1] - bounds[0]) / 2, rowY, 2);
                        // Same condition as the grey-out above, so a greyed option never gets an
                        // area.
                        if (row != 2 || i != 0 || this.game.record.ints[11] != 0) {
                           int value;
                           if (row == 6) {
                              if (i == 0) {
                                 value = -1;
                              } else {
                                 value = Rotation.current();
                              }
                           } else if (menuToggles[row]) {
                              // This writes the inverse back, so tapping option i stores (i + 1) %
                              // 2. It must stay in step with the display flip above.
                              value = (i + 1) % 2;
                           } else {
                              value = i;
                           }

                           // The first option's area reaches left to the label and later options
                           // reach 240 px right, so the whole row is tappable.
                           if (i == 0) {
                              Gfx.addArea(g, 6, areaX, rowY - 6, bounds[1] + 2 - areaX, 24, this.optionCommand(menuActions[row], value), TouchOption.create().link(0x20000 | row));
                           } else {
                              Gfx.addArea(g, 6, bounds[0] - 2, rowY - 6, 240, 24, this.optionCommand(menuActions[row], value), TouchOption.create().link(0x20000 | row));
                           }
                        }
                     }

                     // Arrows bob 0 to 3 px over a 20-tick cycle (tick % 20 / 5).
                     this.game.sprites.draw(g, leftX - 7 - this.tick % 20 / 5, rowY + 4, 9, 3);
                     this.game.sprites.draw(g, rightX + 0 + this.tick % 20 / 5, rowY + 4, 9, 1);
                  } else {
                     g.setColor(Graphics.rgb(30, 30, 30));
                     g.drawNumber((long)current, (float)(leftX - 12), (float)rowY, 4);
                     // The left and right areas step the value, and the span between them carries
                     // the setting's own action.
                     Gfx.addArea(g, 21, areaX, rowY - 6, leftX + 20 - areaX, 24, 0x20000 | row, TouchOption.create().link(65552));
                     Gfx.addArea(g, 20, rightX - 20, rowY - 6, 240, 24, 0x20000 | row, TouchOption.create().link(65554));
                     Gfx.addArea(g, 19, leftX + 25, rowY - 6, rightX - leftX - 50, 24, menuActions[row], TouchOption.of(g.getTranslateX() + leftX + 25, g.getTranslateY(), rightX - leftX - 50, 0, 6, 0).style(4).link(0x20000 | row));
                  }

                  ++row;
                  rowY += 24;
               }

               int helpY = paddedValue(frameBounds[8]);
               if (this.selected == 0) {
                  g.setColor(Graphics.rgb(30, 30, 30));
                  g.drawString("速度优先会省略一部分", frameBounds[9] + 15, helpY, 17);
                  float helpX = frameBounds[9] + 15;
                  helpY += 18;
                  g.drawString("画面效果", helpX, helpY, 17);
               } else if (this.selected == 1) {
                  g.setColor(Graphics.rgb(30, 30, 30));
                  g.drawString("是否开启时间变化的效果", frameBounds[9] + 15, helpY, 17);
                  float helpX = frameBounds[9] + 15;
                  helpY += 18;
                  g.drawString("（如白天黑夜等）", helpX, helpY, 17);
               } else if (this.selected == 2) {
                  g.setColor(Graphics.rgb(30, 30, 30));
                  g.drawString("更改游戏速度", frameBounds[9] + 15, helpY, 17);
                  g.setColor(Graphics.rgb(200, 0, 0));
                  float helpX = frameBounds[9] + 15;
                  helpY += 18;
                  g.drawString("游戏通关后可以设置", helpX, helpY);
               } else if (this.selected != 3 && this.selected != 4) {
                  if (this.selected == 5) {
                     g.setColor(Graphics.rgb(30, 30, 30));
                     g.drawString("更改货币标记单位", frameBounds[9] + 15, helpY, 17);
                     float helpX = frameBounds[9] + 15;
                     helpY += 18;
                     g.drawString("比率\\100 = $1", helpX, helpY, 17);
                  } else if (this.selected == 6) {
                     g.setColor(Graphics.rgb(30, 30, 30));
                     g.drawString("是否根据手机方向", frameBounds[9] + 15, helpY, 17);
                     float helpX = frameBounds[9] + 15;
                     helpY += 18;
                     g.drawString("旋转画面", helpX, helpY, 17);
                  }
               } else {
                  g.setColor(Graphics.rgb(30, 30, 30));
                  g.drawString("设置游戏音量", frameBounds[9] + 15, helpY, 17);
                  float helpX = frameBounds[9] + 15;
                  helpY += 18;
                  g.drawString(" ", helpX, helpY, 17);
               }
            } else if (this.state == 7) {
               // The narrow layout widens the window by 40 px and shifts the arrows and box out by
               // 20 px on each side.
               int inset;
               if (!this.isWideLayout()) {
                  inset = 40;
               } else {
                  inset = 0;
               }

               this.game.drawWindow(g, inset + 180, 180, 0, "游戏方法 " + (this.cursor + 1) + "/" + this.game.hints.length);
               Gfx.addArrow(g, 1, 44 - this.animStep % 20 / 5 - inset / 2, 37, this.game.sprites.frames[9], 3, 16);
               int arrowX = this.animStep % 20 / 5 + 193;
               Gfx.addArrow(g, 1, inset / 2 + arrowX, 37, this.game.sprites.frames[9], 1, 18);
               this.game.drawBox(g, 37 - inset / 2, 55, inset / 2 + 203, 202);
               // The last help page shows the about screen instead of page text.
               if (this.cursor == this.game.hints.length - 1) {
                  g.setColor(Graphics.rgb(30, 30, 30));
                  g.drawString("关于游戏", 120.0F, 70.0F, 2);
                  g.setClip(47.0F, 100.0F, 146.0F, 47.0F);
                  this.game.mainSprites.draw(g, 40.0F, 80.0F, 1);
                  int bob = Game.wave(this.tick * 10, 1);
                  this.game.mainSprites.draw(g, 190.0F, bob + 148, 3);
                  this.game.drawBuilding(g, 60, 140, 18, this.tick / 4 % this.game.charaSprites.frames[19].getFrameCount(), 1, this.game.buildingTypes[15]);
                  this.game.drawBuilding(g, 90, 140, 18, this.tick / 4 % this.game.charaSprites.frames[19].getFrameCount(), 1, this.game.buildingTypes[14]);
                  this.game.drawBuilding(g, 120, 140, 18, this.tick / 4 % this.game.charaSprites.frames[19].getFrameCount(), 1, this.game.buildingTypes[112]);
                  g.resetClip();
                  g.drawString("豪华游轮大纪行", 120.0F, 162.0F, 2);
                  g.drawString("(C)サンプル工房", 120.0F, 178.0F, 2);
               } else {
                  this.textBox.draw(g, 48 - inset / 2, 70.0F);
               }

               Gfx.addKeys(2, TouchOption.of(2));
            } else if (this.state == 9) {
               this.game.drawWindow(g, 180, 180, 0, "海鸥游轮快报 " + (this.cursor + 1) + "/" + this.count);
               // Page arrows appear only when there is more than one news page.
               if (this.count > 1) {
                  Gfx.addArrow(g, 1, 44 - this.animStep % 20 / 5, 37, this.game.sprites.frames[9], 3, 16);
                  Gfx.addArrow(g, 1, this.animStep % 20 / 5 + 193, 37, this.game.sprites.frames[9], 1, 18);
               }

               g.setColor(Graphics.rgb(30, 30, 30));
               // Calendar values are zero-based and shown plus one. The tab separates the values
               // that fill <0> and <1>.
               String date = this.formatLabel("<0>月 <1>周", this.game.vars.ints[1] + 1 + "\t" + (this.game.vars.ints[2] + 1));
               g.drawString(this.fontSpec("10,+3,+5"), date, 165.0F, 57.0F, 4);
               this.game.drawBox(g, 37, 73, 203, 202);
               this.game.sprites.frames[17].draw(g, 40.0F, 72.0F, this.game.sprites.images, 0);
               this.game.sprites.frames[17].draw(g, 200.0F, 72.0F, this.game.sprites.images, 1);
               // Each news page is 6 lines of 18 px, so page 2 (cursor 1) scrolls the text by 108
               // px.
               this.textBox.draw(g, 47.0F, 85.0F, this.cursor * 18 * 6);
               Gfx.addKeys(2, TouchOption.of(2));
            } else if (this.state != 10) {
               if (this.state == 11) {
                  this.game.drawWindow(g, 228, 166, 11, "得点");
                  this.game.drawBox(g, 13, 85, Screen.getWidth() - 12 - 5, 195);
                  g.setColor(Graphics.rgb(30, 30, 30));
                  // The page letter is cursor 0 = 'A', 1 = 'B'.
                  g.drawString(this.localize("得点计算") + " " + (char)(this.cursor + 65), 120.0F, 70.0F, 2);
                  int line = 0;
                  int item = 0;
                  // Page p covers items defaultSlots[p - 1] up to, but not including,
                  // defaultSlots[p]: items 0 to 5 on page A and 6 to 10 on page B.
                  if (this.cursor > 0) {
                     item = defaultSlots[this.cursor - 1];
                  }

                  // Lines appear one by one up to selected. The page's last item is drawn as the
                  // centred total line at y 198, and the loop ends there.
                  for(; item <= this.selected && item < defaultSlots[this.cursor]; ++item) {
                     if (item == defaultSlots[this.cursor] - 1) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(this.itemTexts[item], 120.0F, 198.0F, 2);
                        break;
                     }

                     g.setColor(Graphics.rgb(60, 100, 200));
                     g.drawString(this.itemTexts[item], 26.0F, line * 16 + 94);
                     if (resultSpans[item] == 2) {
                        ++line;
                     }

                     // Item 9 has kind 2, so the line was already advanced. The name and value
                     // then share the extra row below the item text.
                     if (item == 9) {
                        g.setColor(Graphics.rgb(0, 0, 60));
                        g.drawString(this.game.vars.strings[5], 38.0F, line * 16 + 94);
                     }

                     g.setColor(Graphics.rgb(0, 0, 60));
                     g.drawString(this.formatLabel("= + <0>P", formatNumber(this.endTimes[item])), 214.0F, line * 16 + 94, 4);
                     ++line;
                  }

                  // The continue button appears only once every line of the page has been
                  // revealed.
                  if (this.selected == defaultSlots[this.cursor]) {
                     this.measureTextAligned(g, "继续", 223, 198, 4, true, 1, false);
                     Gfx.setMode(2);
                  }

                  return;
               }

               if (this.state != 12) {
                  if (this.state == 15) {
                     // The opening animation clamps at step 3. Every size scales by animStep / 3,
                     // so at step 1 the outer frame is 164 / 3 = 54 px wide.
                     ++this.animStep;
                     if (this.animStep > 3) {
                        this.animStep = 3;
                     }

                     g.setColor(Graphics.rgb(0, 12, 95));
                     g.drawRect(38.0F, 28.0F, (this.animStep + 0) * 164 / 3, (this.animStep + 0) * 187 / 3);
                     g.setColor(Graphics.rgb(0, 12, 95));
                     g.drawRect(38.0F, 28.0F, (this.animStep + 0) * 163 / 3, (this.animStep + 0) * 186 / 3);
                     g.setColor(Graphics.rgb(224, 251, 252));
                     g.drawRect(39.0F, 29.0F, (this.animStep + 0) * 162 / 3, (this.animStep + 0) * 185 / 3);
                     g.setColor(Graphics.rgb(224, 251, 252));
                     g.drawRect(39.0F, 29.0F, (this.animStep + 0) * 161 / 3, (this.animStep + 0) * 184 / 3);
                     String[] tabs = {"环境", "设施", "商店"};
                     int[] zones = {0, 1, 2};

                     for(int i = 0; i < 3; ++i) {
                        // Tab scale is in thousandths: 333, 666, then 1000 at full size.
                        int tabScale = this.animStep * 1000 / 3;
                        int tabX = i * 53 + 40;
                        this.game.drawSpriteScaled(g, tabX, 30, this.game.sprites.frames[4], this.game.sprites.images, 0, tabScale, tabScale);
                        if (i == this.lineCount) {
                           this.game.drawSpriteScaled(g, tabX, 30, this.game.sprites.frames[4], this.game.sprites.images, 1, tabScale, tabScale);
                        }

                        if (i == this.lineCount) {
                           g.setColor(Graphics.rgb(0, 0, 0));
                        } else {
                           g.setColor(Graphics.rgb(56, 140, 207));
                        }

                        g.drawString(tabs[i], tabX + 26 + 1, 35.0F, 2);
                        boolean highlighted = false;

                        // A tab shows the highlight icon if any placed building in its zone is
                        // highlighted.
                        for(int j = 0; j < this.game.facilities.length; ++j) {
                           if (this.game.facilities[j] != null && this.game.facilities[j].isNew && this.game.facilities[j].category == zones[i]) {
                              highlighted = true;
                              break;
                           }
                        }

                        if (highlighted) {
                           this.game.sprites.draw(g, tabX + 3, 33.0F, 45);
                        }
                     }

                     this.game.sprites.frames[83].draw(g, 48 - this.tick % 20 / 5, 41.0F, this.game.sprites.images, 0);
                     this.game.sprites.frames[83].draw(g, this.tick % 20 / 5 + 192, 41.0F, this.game.sprites.images, 1);

                     // A 2-column, 3-row grid; cell i shows entry scrollRow * 2 + i.
                     for(int i = 0; i < 6; ++i) {
                        int col = i % 2;
                        int rowIndex = i / 2;
                        g.setColor(Graphics.rgb(224, 251, 252));
                        g.fillRect(col * 78 + 40, rowIndex * 54 + 50, (this.animStep + 0) * 79 / 3, (this.animStep + 0) * 56 / 3);
                        g.setColor(Graphics.rgb(139, 191, 243));
                        g.drawRect(col * 78 + 41, rowIndex * 54 + 51, (this.animStep + 0) * 76 / 3, (this.animStep + 0) * 53 / 3);
                        g.setColor(Graphics.rgb(39, 37, 90));
                        g.drawRect(col * 78 + 42, rowIndex * 54 + 52, (this.animStep + 0) * 74 / 3, (this.animStep + 0) * 51 / 3);
                        g.setColor(Graphics.rgb(50, 54, 88));
                        g.fillRect(col * 78 + 43, rowIndex * 54 + 53, (this.animStep + 0) * 73 / 3, (this.animStep + 0) * 50 / 3);
                        if (this.selected == this.scrollOffset * 2 + i) {
                           this.game.sprites.draw(g, col * 78 + 43, rowIndex * 54 + 53, 43);
                        }

                        // The tap area is tagged with the entry index. The left column gets an
                        // extra 10 px margin on its left.
                        Gfx.addArea(g, 11, col * 78 + 40, rowIndex * 54 + 50, (this.animStep + 0) * 79 / 3, (this.animStep + 0) * 56 / 3, this.scrollOffset * 2 + i | 0x20000, TouchOption.of(16).margin(col == 0 ? 10 : 0, 0, 0, 0));
                        int entry = this.scrollOffset * 2 + i;
                        // Cells past the end of the list draw only their empty frame.
                        if (entry < this.layouts[this.lineCount].length) {
                           g.setClip((float)(col * 78 + 43), (float)(i / 2 * 54 + 53), (float)((this.animStep + 0) * 73 / 3), (float)((this.animStep + 0) * 50 / 3));
                           int iconX = col * 78 + 43 + 17 - 2;
                           int iconY = rowIndex * 54 + 53 + 44 - 2 - 25;
                           int[] layout = this.layouts[this.lineCount][entry];
                           // layout[0] of -1 marks the removal entry and -2 the move entry.
                           // Otherwise layout[1] indexes placedBuildings and layout[0] is shown as
                           // a count for buildings with flag 32.
                           if (layout[0] == -1) {
                              this.game.effectSprites.frames[2].draw(g, iconX, iconY, this.game.effectSprites.images);
                           } else if (layout[0] == -2) {
                              this.game.effectSprites.frames[132].draw(g, iconX - 6, iconY + 10, this.game.effectSprites.images);
                           } else {
                              Building2 building = this.game.facilities[layout[1]];
                              int sizeX = building.width - 1;
                              int sizeY = building.height - 1;
                              // Centres the building's isometric footprint in the cell. For a 2 x
                              // 1 footprint (sizeX 1, sizeY 0), drawX = iconX + 11, and drawY =
                              // iconY + 2 because -11 / 4 truncates to -2.
                              int drawX = iconX - (-sizeX + sizeY) * 22 / 2;
                              int drawY = iconY - (-sizeX - sizeY) * 11 / 4;
                              this.game.drawFacility(g, building, drawX, drawY, false, true);
                              if (this.game.facilities[building.baseIndex].isNew) {
                                 this.game.sprites.draw(g, col * 78 + 43 + 2, i / 2 * 54 + 53 + 3, 45);
                              }

                              if (building.hasFlag(32)) {
                                 int countY = i / 2 * 54 + 49 + 4;
                                 this.game.drawNumber(g, 71, ":", layout[0], "", col * 78 + 43 + 73 - 2, countY + 3, 2, 4);
                              }
                           }

                           g.resetClip();
                        }
                     }

                     for(int i = 0; i < 3; ++i) {
                        Gfx.addArea(g, 3, i * 53 + 40, 30, 54, 20, 0x50000 | i, TouchOption.create().margin(0, 0, 30, 0));
                     }

                     g.setColor(Graphics.rgb(224, 251, 252));
                     g.fillRect(197.0F, 50.0F, 4.0F, 163.0F);
                     // The scrollbar counts two entries per row, rounded up; for example, 7
                     // entries give 4 rows, 3 of which are visible.
                     Gfx.addArea(g, 14, 197, 51, 3, 163, 262144, TouchOption.of(new int[]{(this.layouts[this.lineCount].length + 1) / 2, 3, 131072}));
                     Gfx.addArrow(g, 18, 48 - this.tick % 20 / 5 - 5, 39, this.game.sprites.frames[9], 3, 16, TouchOption.create().margin(20, 5, 20, 5));
                     Gfx.addArrow(g, 18, this.tick % 20 / 5 + 192, 39, this.game.sprites.frames[9], 1, 18, TouchOption.create().margin(5, 20, 20, 5));
                     // The cursor position is relative to the first visible row; selected must lie
                     // within the 6 visible cells.
                     int cursorCol = (this.selected - this.scrollOffset * 2) % 2;
                     int cursorRow = (this.selected - this.scrollOffset * 2) / 2;
                     this.game.sprites.frames[0].draw(g, cursorCol * 78 + 109, cursorRow * 54 + 80 - 2, this.game.sprites.images);
                     // The origin is reset so the overlay bar is placed in screen coordinates.
                     g.setOrigin(0, 0);
                     int barLeft = DisplayMode.get() == 2 ? Screen.getMargin() + 0 : 0;
                     int margin = Screen.getMargin();
                     int barWidth = Game.max(Screen.getWidth(), margin * 2 + 240);
                     Graphics overlay = this.game.beginLayer(g);
                     Game.drawRepeated(overlay, barLeft, Screen.getHeight() - 22 - rowConfig[this.state][2], this.game.sprites.frames[39], 0, barWidth - Screen.getMargin() * 2, -1);
                     if (this.selected < this.layouts[this.lineCount].length) {
                        int[] layout = this.layouts[this.lineCount][this.selected];
                        String name;
                        Building2 building;
                        int cost;
                        // A cost of -1 means no price or stats line is drawn. The move entry has a
                        // fixed cost of 20000.
                        if (layout[0] == -1) {
                           name = "撤去";
                           building = null;
                           cost = -1;
                        } else if (layout[0] == -2) {
                           name = "迁移";
                           building = null;
                           cost = 20000;
                        } else {
                           building = this.game.facilities[layout[1]];
                           name = building.name;
                           cost = building.price;
                        }

                        overlay.setColor(Graphics.rgb(255, 255, 255));
                        overlay.drawString(name, margin + 8, Screen.getHeight() - 17 + 1 - rowConfig[this.state][2]);
                        if (cost != -1) {
                           int textY = Screen.getHeight() - 17 + 1;
                           if (building != null) {
                              int charm = building.getCharm(true);
                              int vitality = building.getVitality(true);
                              // When flag 262144 is set and the value has two digits, the label
                              // uses a full-width space in place of its second character to make
                              // room.
                              String charmLabel = building.hasFlag(262144) && charm >= 10 ? "魅\u3000" : "魅力";
                              overlay.setColor(Graphics.rgb(255, 255, 255));
                              overlay.drawString(this.fontSpec("10,,+1"), charmLabel, barWidth - margin - 115 - 20, textY - rowConfig[this.state][2], 4);
                              this.game.drawNumber(overlay, 74, building.hasFlag(262144) ? ":" : "", charm, "", barWidth - margin - 115, textY - rowConfig[this.state][2], 0, 4);
                              if (building.hasFlag(262144) || building.mode == 1) {
                                 String vitalityLabel = building.hasFlag(262144) && vitality >= 10 ? "活\u3000" : "活力";
                                 overlay.setColor(Graphics.rgb(255, 255, 255));
                                 overlay.drawString(this.fontSpec("10,,+1"), vitalityLabel, barWidth - margin - 65 - 20, textY - rowConfig[this.state][2], 4);
                                 this.game.drawNumber(overlay, 98, building.mode == 1 ? "" : ":", vitality, "", barWidth - margin - 65, textY - rowConfig[this.state][2], 0, 4);
                              }
                           }

                           overlay.setColor(Graphics.rgb(255, 255, 255));
                           // The price turns red when it exceeds calendar.amounts[0].
                           if (cost > this.game.vars.longs[0]) {
                              overlay.setColor(Graphics.rgb(200, 0, 0));
                           }

                           overlay.drawString(this.formatMoney((long)cost), barWidth - margin - 8, textY - rowConfig[this.state][2], 4);
                        }
                     }

                     this.game.beginLayer(overlay, 30);
                  } else {
                     this.drawDetail(g);
                  }
               }
            }
         } else {
            this.game.drawWindow(g, 210, 110, 0, "消息");
            this.game.drawBox(g, 26, 90, 213, 148);
            TextBox.draw(g, this.title, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(6, 6, 6), 6, 34);
            // State 8 shows buttons only when buttonMode is 2.
            if (this.state != 8 || this.buttonCount == 2) {
               float maxWidth = 0.0F;

               for(int i = 0; i < this.itemLabels.length; ++i) {
                  float textWidth = font.stringWidth(this.itemLabels[i]);
                  if (maxWidth < textWidth) {
                     maxWidth = textWidth;
                  }
               }

               float buttonWidth = maxWidth + 2.0F;

               for(int i = 0; i < this.itemLabels.length; ++i) {
                  // Buttons are 65 px apart, centred on x 120. With two buttons the centres are
                  // 120 - 32 = 88 and 153.
                  int centerX = 120 - (this.itemLabels.length - 1) * 65 / 2 + i * 65;
                  if (i == this.selected) {
                     g.setColor(Graphics.rgb(254, 255, 71));
                     g.fillRect(centerX - buttonWidth / 2.0F - 5.0F - 4.0F, 153.0F, 10.0F + buttonWidth + 8.0F, 16.0F);
                  }

                  g.setColor(Graphics.rgb(7, 7, 7));
                  g.drawString(this.itemLabels[i], centerX, 155.0F, 2);
                  // A lone button gets no tap area; mode 2 is set instead.
                  if (this.itemLabels.length == 1) {
                     Gfx.setMode(2);
                  } else {
                     Gfx.addArea(g, 2, (int)(centerX - buttonWidth / 2.0F - 5.0F), 154, (int)(10.0F + buttonWidth), 14, 0x20000 | i);
                  }
               }
            }
         }
      }
   }

   /**
    * Creates a message panel (state 1) showing the given title and text.
    */
   public static FacilityPanel create(String title, String text) {
      FacilityPanel panel = new FacilityPanel();
      panel.state = 1;
      panel.setRoute(title, text);
      return panel;
   }

   // Loads the animation for the given event, releasing any other loaded one first.
   private void loadScene(int index) {
      int sceneIndex = this.animIndexes[index];
      if (this.animations[sceneIndex] == null) {
         for(int i = 0; i < this.animations.length; ++i) {
            if (this.animations[i] != null) {
               this.animations[i].dispose();
            }

            this.animations[i] = null;
         }

         this.animations[sceneIndex] = new SpriteSet("img" + sceneIndex + ".inf", "seb" + sceneIndex + ".inf", null, null, null, null, null);
         this.animations[sceneIndex].load(ResourcePool.load(1, 3));
         // A new scene restarts its animation and all sprite step counters.
         this.animStep = 0;
         if (this.animOffsets != null) {
            for(int i = 0; i < this.animOffsets.length; ++i) {
               this.animOffsets[i] = 0;
            }
         }

         // In these states the new scene also sets lastChoice: 6 for scene 1, and 5 for scenes 0,
         // 2 and 3.
         if (this.state == 17 || this.state == 29 || this.state == 41 || this.state == 52 || this.state == 5) {
            if (sceneIndex == 0) {
               this.lastChoice = 5;
            }

            if (sceneIndex == 1) {
               this.lastChoice = 6;
            }

            if (sceneIndex == 2) {
               this.lastChoice = 5;
            }

            if (sceneIndex == 3) {
               this.lastChoice = 5;
            }
         }
      }
   }

    /**
     * Draws the facility detail pages while state is 16 and the enhancement result animation while
     * state is 22. Any other state falls back to drawDefault.
     * In state 16 the page is chosen by cellKinds[cursor], with kinds 0, 2, 3, 4 and 5. In state
     * 22 cursor 0 plays the result animation and any other cursor shows the effect breakdown held
     * in entries. animStep drives every timed step in state 22.
     */
    private void drawDetail(Graphics g) {
        if (state == 16) {
            int upkeep = this.facility.upkeep;
            // Flag 16384 selects the detailed layout: seven rows, a cost/quality table, and a
            // "cursor+1/total" counter in the title instead of the plain four-row box.
            boolean detailed = this.facility.hasFlag(16384);
            Unit2 building;
            if (economy != null) {
                building = economy.getUnit();
            } else {
                building = null;
            }
            int rows;
            String title;
            if (detailed) {
                title = "\u8bbe\u65bd\u4fe1\u606f " + (cursor + 1) + "/" + cellKinds.length;
                rows = 7;
            } else {
                rows = 4;
                title = "\u8bbe\u65bd\u4fe1\u606f";
            }
            // While a kind-2 page is in picking mode (extraIndex 1), the title shows the caption
            // and the one-based pick position, e.g. selected 0 of 3 candidates gives "1/3".
            int[] frame = measurePanelAlt(g, 218, 186,
                    cellKinds[cursor] == 2 && index == 1
                            ? this.facility.caption + " " + (selected + 1) + "/" + bounds.length : title,
                    8, 24, 21, 80, rows);
            // Frame slots as used here: frame[9] is the left edge, frame[7] the right edge,
            // frame[6] the content top and frame[8] the bottom. Content is inset 10 px from the
            // sides.
            int left = frame[9] + 10;
            int headerY = indent(frame[6]);
            int kind = cellKinds[cursor];
            if (kind == 0) {
                // Scroll position 0 is the overview. Every other position indexes altLineGroups,
                // so its size is the page count and its element 0 is never shown as a layout list.
                drawBar(g, frame, altLineGroups.size(), 1, 0, -1);
                if (scrollOffset == 0) {
                    String name = this.facility.name;
                    String shownName = economy != null ? economy.getName() : name;
                    g.setColor(Graphics.rgb(0, 0, 0));
                    g.drawString(shownName, 120.0F, headerY, 2);
                    int labelX = left + 70;
                    int rowY = frame[6] + 7 + 5;
                    int charm;
                    // A placed building's own charm wins. Otherwise the facility's charm depends
                    // on the tile's open state, and with no tile it is treated as open.
                    if (building != null) {
                        charm = building.powerValue;
                    } else {
                        charm = this.facility.getCharm(economy != null ? economy.isOpen() : true);
                    }
                    int y;
                    // The upkeep row is drawn only for a positive upkeep. y follows the next free
                    // row, so the table below moves down 16 px when upkeep is shown.
                    if (upkeep > 0) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u7ef4\u6301/\u6708", labelX, rowY);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), formatAmount("\\", (long) upkeep), frame[7] - 10, rowY, 4);
                        y = rowY + 16;
                    } else {
                        y = rowY;
                    }
                    if (detailed) {
                        // quality / cost table
                        int tableY = y + 8;
                        int qualityX = labelX + 34;
                        int tableWidth = frame[7] - 10 - (labelX - 2) + 5;
                        g.setColor(Graphics.rgb(206, 187, 153));
                        g.drawRect(labelX - 5, tableY + 12 + 1, tableWidth - 1 + 2, 16.0F);
                        g.drawRect(labelX - 5, tableY + 12 + 1 + 16, tableWidth - 1 + 2, 16.0F);
                        g.drawRect(labelX + 32, tableY - 3, 31.0F, 48.0F);
                        g.drawRect(labelX + 32 + 31, tableY - 3, tableWidth - 67, 48.0F);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u54c1\u8d28", qualityX + 14, tableY, 2);
                        g.drawString(fontSpec("10,,+1"), "\u8d39\u7528",
                                qualityX + 28 + (frame[7] - 10 - (qualityX + 28)) / 2 + 2, tableY, 2);
                        int baseRowY = tableY + 16;
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u57fa\u672c", labelX, baseRowY);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), String.valueOf(this.facility.getSecondary()),
                                qualityX + 28 - 2, baseRowY, 4);
                        g.drawString(fontSpec("10,,+1"), formatAmount("\\", (long) this.facility.getPrimary()),
                                frame[7] - 10, baseRowY, 4);
                        int bonusRowY = baseRowY + 16;
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u5956\u52b1", labelX, bonusRowY);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"),
                                String.valueOf(building != null ? building.computeY() : this.facility.bonusQuality),
                                qualityX + 28 - 2, bonusRowY, 4);
                        g.drawString(fontSpec("10,,+1"),
                                formatAmount("\\", building != null ? (long) building.computeX() : this.facility.bonusCost),
                                frame[7] - 10, bonusRowY, 4);
                        int totalRowY = bonusRowY + 20;
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u5408\u8ba1", labelX, totalRowY);
                        // Facility totals are the default. Once a tile exists, the building's
                        // totals replace them.
                        int totalQuality = this.facility.baseY();
                        int totalCost = this.facility.baseX();
                        if (economy != null) {
                            totalQuality = building.getMaxY();
                            totalCost = building.getMaxX();
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), String.valueOf(totalQuality), qualityX + 28 - 2,
                                totalRowY, 4);
                        g.drawString(fontSpec("10,,+1"), formatAmount("\\", (long) totalCost), frame[7] - 10,
                                totalRowY, 4);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u9b45\u529b", frame[9] + 10, totalRowY);
                        // Zero charm is written as dashes rather than drawn with the number
                        // sprites.
                        if (charm == 0) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawString(fontSpec("10,,+1"), "--", labelX - 13, totalRowY, 4);
                        } else {
                            game.drawNumberAligned(g, 74, String.valueOf(charm), labelX - 13, totalRowY, 0, 4);
                        }
                        y = totalRowY + 16;
                    }
                    int imageX = left + 2;
                    // rowY differs from y only when upkeep or the table was drawn. In the detailed
                    // layout the image is then clipped to a 64x81 box at the left beside the
                    // table. Otherwise it is centred in a full-width clip.
                    if (rowY != y && detailed) {
                        g.setClip(left - 2, rowY - 5 - 2, 64.0F, 81.0F);
                    } else {
                        imageX = frame[9] + (frame[7] - frame[9]) / 2 - 22;
                        int shrink = 0;
                        // When the charm/vitality row will be drawn under the image (non-detailed
                        // layout only), the image area loses 18 px and moves up 18 px so the row
                        // fits.
                        if ((this.facility.getCharm(true) > 0 || this.facility.getVitality(true) > 0
                                || this.facility.mode == 1) && !detailed) {
                            shrink = 18;
                        }
                        g.setClip(0.0F, rowY - 5 - 2, 240.0F, 81 - shrink);
                        rowY -= shrink;
                    }
                    int imageTop = rowY - 5 + 12;
                    int widthSpan = this.facility.width - 1;
                    int heightSpan = this.facility.height - 1;
                    // The facility variant is clamped to at least 0. A placed tile's variant
                    // overrides it.
                    int variant = Game.max(this.facility.variant, 0);
                    if (economy != null) {
                        variant = economy.getVariant();
                    }
                    // The image is shifted by half the difference of the footprint spans at 22 px
                    // per tile, e.g. width 3 and height 1 give -(-2+0)*22/2 = +22 px.
                    int drawX = imageX - (-widthSpan + heightSpan) * 22 / 2;
                    int drawY = imageTop + 35;
                    Clue program = null;
                    if (building != null && building.owner != -1) {
                        program = game.clues[building.owner];
                    }
                    // Facility 138 is drawn through drawTheater, with the assigned program id or
                    // -1 when none is assigned.
                    if (this.facility.typeId == 138) {
                        game.drawTheater(g, drawX, drawY, true, variant, true, program == null ? -1 : program.id, tick);
                    } else {
                        game.drawFacility(g, this.facility, drawX, drawY, true, variant, true);
                        // Only a tile in state 0 shows its first occupant, placed by the
                        // facility's first sprite offset entry.
                        if (economy != null && economy.getKind() == 0) {
                            Unit2 occupied = economy.getUnit();
                            if (occupied.children.size() > 0) {
                                Unit unit = (Unit) occupied.children.firstElement();
                                int[] offset = this.facility.table[0][0];
                                game.drawBuilding(g, drawX + offset[2] + offset[5], drawY + offset[3] + offset[6],
                                        offset[8], 0, 1, unit.getTarget());
                            }
                        }
                    }
                    g.resetClip();
                    if ((this.facility.getCharm(true) > 0 || this.facility.getVitality(true) > 0
                            || this.facility.mode == 1) && !detailed) {
                        int rowLeft = frame[9] + 10;
                        int rowRight = frame[7] - 10;
                        int rowTop = frame[8] - 54;
                        g.setColor(Graphics.rgb(206, 187, 153));
                        g.drawRect(rowLeft, rowTop - 3, rowRight - rowLeft - 1, 16.0F);
                        g.drawRect(120.0F, rowTop - 3, 0.0F, 16.0F);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u9b45\u529b", rowLeft + 10, rowTop);
                        game.drawNumber(g, 74, ":", charm, "", 110, rowTop, 0, 4);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), "\u6d3b\u529b", 130.0F, rowTop);
                        // Vitality uses the open value when there is no tile and the tile's own
                        // value for mode 1; otherwise it is taken by the tile's open state. Mode 1
                        // also drops the colon before the number.
                        int vitality = economy == null ? this.facility.getVitality(true)
                                : this.facility.mode == 1 ? economy.vitality : this.facility.getVitality(economy.isOpen());
                        game.drawNumber(g, 98, this.facility.mode == 1 ? "" : ":", vitality, "", rowRight - 10,
                                rowTop, 0, 4);
                    }
                    int textY = frame[8] - 5 - 28 - 2;
                    if (detailed) {
                        textY += 16;
                    }
                    // When canAct is false, a fixed two-line red notice replaces the description.
                    if (canAct) {
                        int textHeight = detailed ? 12 : 28;
                        TextBox.draw(g, this.facility.description, frame[9] + 8, textY, frame[7] - frame[9] - 16,
                                textHeight, Graphics.rgb(60, 100, 200), 4);
                    } else {
                        TextBox.draw(g, "\u4ece\u5916\u9762\u8fdb\u4e0d\u6765", frame[9] + 8, textY,
                                frame[7] - frame[9] - 16, 28.0F, Graphics.rgb(255, 0, 0), 4, 2);
                    }
                    int footerY = paddedValue(frame[8]);
                    if (economy != null) {
                        String hint;
                        if (detailed) {
                            hint = "\u70b9\u51fb\u4f7f\u7528\u7269\u54c1";
                        } else {
                            hint = null;
                        }
                        if (hint != null) {
                            g.setColor(Graphics.rgb(0, 0, 0));
                            int[] hintRect = measureTextAligned(g, hint, 120, footerY, 2, true, 1, true);
                            Gfx.addArea(g, 2, hintRect[0], hintRect[1], hintRect[2], hintRect[3]);
                        }
                    }
                } else {
                    // Each non-zero scroll position holds one int[] of layout ids for this page.
                    int[] layoutIds = (int[]) altLineGroups.elementAt(scrollOffset);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u5e03\u5c40", left, headerY);
                    g.drawString(fontSpec(",+20"), "\u7b49\u7ea7", left + 42, headerY);
                    int levelX = left + 24 + 6;
                    // The level sprite moves 20 px further right unless the layout is wide.
                    if (isWideLayout()) {
                        game.sprites.draw(g, levelX, headerY, 108, building.slotIndex);
                    } else {
                        SpriteSet sprites = game.sprites;
                        levelX += 20;
                        sprites.draw(g, levelX, headerY, 108, building.slotIndex);
                    }
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u9b45\u529b", frame[7] - 10, headerY, 4);
                    int rowY = frame[6] + 7;
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // An empty id list shows a single placeholder line instead of rows.
                    if (layoutIds.length == 0) {
                        g.drawString("\u6ca1\u6709\u7279\u522b\u7684\u5e03\u5c40", left, rowY);
                    }
                    for (int index = 0; index < layoutIds.length; index++) {
                        Location layout = game.locations[layoutIds[index]];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString(fontSpec("10,,+1"), layout.label, left, rowY);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        // A layout without effect text shows its bonus[2] value with a leading
                        // plus.
                        if (layout.effectText.length() == 0) {
                            g.drawRichString(fontSpec("10,,+1"), "+" + layout.bonus[2], frame[7] - 10, rowY, 4);
                        } else {
                            g.drawRichString(fontSpec("10,,+1"), layout.effectText, frame[7] - 10, rowY, 4);
                        }
                        rowY += 16;
                        g.setColor(Graphics.rgb(206, 187, 153));
                        g.drawLine(frame[9] + 2, rowY - 3, frame[7] - 3, rowY - 3);
                    }
                    int footerY = paddedValue(frame[8]);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    game.sprites.draw(g, left, footerY + 1, 76, 6);
                    g.drawString("\u6b63\u5728\u751f\u6548\u7684\u5e03\u5c40\u6548\u679c", left + 20, footerY);
                }
            } else if (kind == 2) {
                Clue program = null;
                // extraIndex 0 shows the building's current program and 1 shows the candidate
                // bounds[selected]. An id of -1 means no program, and the name then falls back to
                // a placeholder.
                if (index == 0 && building.owner != -1) {
                    program = game.clues[building.owner];
                }
                if (index == 1 && bounds[selected] != -1) {
                    program = game.clues[bounds[selected]];
                }
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(this.facility.caption, frame[9] + 5, headerY);
                String programName = program == null ? "\u672a\u8bbe\u7f6e" : program.name;
                if (index == 1) {
                    int pickerX = frame[9] + 5 + 24 + 10;
                    int[] pickerRect = measureText(g, "", pickerX, headerY, frame[7] - 10 - pickerX, 2, true, true);
                    Gfx.addArea(g, 2, pickerRect[0], pickerRect[1], pickerRect[2], pickerRect[3]);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(programName, 130.0F, headerY, 2);
                int stageLeft = frame[9] + 2 + 10;
                int stageRight = frame[7] - 2 - 10;
                int stageTop = frame[6] + 2 + 10;
                int stageBottom = frame[6] + 65;
                g.setColor(Graphics.rgb(0, 0, 0));
                g.fillRect(stageLeft - 1, stageTop - 1, stageRight - stageLeft + 2, stageBottom - stageTop + 2);
                // vertical gradient behind the stage
                for (int lineY = stageTop; lineY < stageBottom; lineY++) {
                    int span = stageBottom - stageTop;
                    int step = lineY - stageTop;
                    g.setColor(Graphics.rgb(Tween.ease(76, 49, span, step, 0),
                            Tween.ease(57, 172, span, step, 0), Tween.ease(237, 237, span, step, 0)));
                    g.drawLine(stageLeft, lineY, stageRight - 1, lineY);
                }
                g.setClip((float) stageLeft, (float) stageTop, (float) (stageRight - stageLeft),
                        (float) (stageBottom - stageTop));
                int theaterX = stageLeft + (stageRight - stageLeft) / 2 - 22;
                int theaterY = stageBottom - 21 + 5;
                // The theater facility sits 8 px right and 10 px lower than other facilities
                // inside the stage.
                if (this.facility.typeId == 138) {
                    theaterX += 8;
                    theaterY += 10;
                }
                game.drawTheater(g, theaterX, theaterY, true, building.dir, true, program == null ? -1 : program.id,
                        tick);
                g.resetClip();
                int descriptionY = stageBottom + 8;
                if (program != null) {
                    TextBox.draw(g, formatLabel(program.description, formatMoney((long) program.price)),
                            frame[9] + 10, descriptionY, frame[7] - 10 - (frame[9] + 10), 28.0F,
                            Graphics.rgb(30, 30, 30), 4, 2);
                }
                int statusY = frame[8] - 5 - 12;
                g.setColor(Graphics.rgb(60, 100, 200));
                if (program != null && index == 1) {
                    boolean usedElsewhere;
                    // Only programs with a non-zero conditions[0][0] are exclusive. For those,
                    // every other building of type 138 on map 0 is checked for the same program.
                    if (program.conditions[0][0] != 0) {
                        Vector theaters = game.maps[0].unitsByType[138];
                        usedElsewhere = false;
                        for (int index = 0; index < theaters.size(); index++) {
                            Unit2 theater = (Unit2) theaters.elementAt(index);
                            if (theater != building && theater.owner == program.id) {
                                usedElsewhere = true;
                            }
                        }
                    } else {
                        usedElsewhere = false;
                    }
                    if (!usedElsewhere) {
                        if (building.owner != program.id) {
                            g.drawString("\u53ef\u4ee5\u8fdb\u884c\u8bbe\u7f6e", 120.0F, statusY, 2);
                        } else {
                            g.drawString("\u73b0\u5728\u7684\u8282\u76ee", 120.0F, statusY, 2);
                        }
                    } else {
                        g.drawString("\u5176\u4ed6\u5267\u573a\u8bbe\u7f6e\u8fc7\u4e86", 120.0F, statusY, 2);
                    }
                }
                int footerY = paddedValue(frame[8]);
                // Outside picking mode the footer hint gets a cursor frame. In picking mode it is
                // plain text.
                if (index == 0) {
                    g.setColor(Graphics.rgb(0, 0, 0));
                    int[] hintRect = measureTextAligned(g, "\u70b9\u51fb\u53d8\u66f4\u8282\u76ee", 120, footerY, 2, true,
                            1, true);
                    Gfx.addArea(g, 2, hintRect[0], hintRect[1], hintRect[2], hintRect[3]);
                } else {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u70b9\u51fb\u8bbe\u7f6e\u8282\u76ee", 120.0F, footerY, 2);
                }
            } else if (kind == 3) {
                drawBar(g, frame, costRows.size(), 1, 0, -1);
                if (scrollOffset == 0) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString("\u6839\u636e\u76f8\u6027\uff0c\u54c1\u8d28\u548c\u8d39\u7528\u4f1a\u589e\u9ad8",
                            120.0F, headerY, 2);
                    // Affinity grid: one row per Segment.grid row, labelled by the row's first
                    // segment's age group, with two columns.
                    int gridTop = frame[6] + 7 + 18;
                    for (int row = 0; row < Segment.grid.length; row++) {
                        Segment rowSegment = game.segments[Segment.grid[row][0]];
                        int rowY = gridTop + 4 + row * 20;
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), game.categories[rowSegment.ageGroup].name, left, rowY);
                        for (int column = 0; column < Segment.grid[row].length; column++) {
                            Segment segment = game.segments[Segment.grid[row][column]];
                            int[] columnRange = game.cellRange(left + 29, frame[7] - 10, 10, column, 2);
                            int columnWidth = columnRange[1] - columnRange[0];
                            if (row == 0) {
                                g.setColor(Graphics.rgb(230, 255, 240));
                                // Column backgrounds are filled once on row 0 and cover every row,
                                // e.g. 3 rows give (3-1)*20+15 = 55 px.
                                g.fillRect(columnRange[0], rowY - 2, columnWidth, (Segment.grid.length - 1) * 20 + 15);
                                String gender;
                                if (column == 0) {
                                    g.setColor(Graphics.rgb(0, 0, 255));
                                    gender = "\u7537\u6027";
                                } else {
                                    g.setColor(Graphics.rgb(255, 0, 0));
                                    gender = "\u5973\u6027";
                                }
                                int columnLeft = columnRange[0];
                                g.drawString(gender, columnWidth / 2 + columnLeft, rowY - 18, 2);
                            }
                            // Every 5 affinity points is one mark. The bonus is the building's
                            // level minus the base. For example, base 23 and building 31 give 4
                            // base marks and 2 bonus marks.
                            int baseLevel = this.facility.stats[segment.id] / 5;
                            int bonusLevel = 0;
                            if (building != null) {
                                bonusLevel = building.statValues[segment.id] / 5 - baseLevel;
                            }
                            int barY = rowY - 1;
                            // At most 10 marks are drawn. Two marks share each 14 px cell, so
                            // marks 0..5 land at x offsets 0, 0, 14, 14, 28, 28.
                            int marks = Game.min(bonusLevel + baseLevel, 10);
                            for (int mark = 0; mark < marks; mark++) {
                                int markX = columnRange[0] + mark / 2 * 14;
                                if (mark % 2 == 0) {
                                    // Even marks also draw frame 0 as the cell background. Base
                                    // marks then use frames 2/3 and bonus marks frames 4/5.
                                    game.sprites.draw(g, markX, barY + 1, 76, 0);
                                }
                                int frameBase = mark >= baseLevel ? 4 : 2;
                                game.sprites.draw(g, markX, barY + 1, 76, mark % 2 + frameBase);
                            }
                        }
                    }
                    int footerY = paddedValue(frame[8]);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    game.sprites.draw(g, left, footerY + 1, 76, 1);
                    g.drawString("\u57fa\u672c\u76f8\u6027", left + 20, footerY);
                    game.sprites.draw(g, 140.0F, footerY + 1, 76, 6);
                    g.drawString("\u5956\u52b1", 160.0F, footerY);
                } else {
                    // Each non-zero scroll position lists the layout ids that combine this
                    // facility with others.
                    int[] layoutIds = (int[]) costRows.elementAt(scrollOffset);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(this.facility.name + localize(" \u548c "), left, headerY);
                    int rowY = frame[6] + 7;
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (layoutIds.length == 0) {
                        g.drawString("\u5468\u56f4\u6ca1\u6709\u4ea7\u751f\u5f71\u54cd\u7684\u8bbe\u65bd", left, rowY);
                    }
                    for (int index = 0; index < layoutIds.length; index++) {
                        Location layout = game.locations[layoutIds[index]];
                        // effect text is centred against the listed parts
                        int effectY = layout.requirements.length > 1
                                ? (Game.max(layout.requirements.length - 2, 0) * 16 + 12) / 2 + rowY : rowY;
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawRichString(fontSpec("10,,+1"), layout.effectText, frame[7] - 10, effectY, 4);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        for (int part = 0; part < layout.requirements.length; part++) {
                            int facilityId = layout.requirements[part][0];
                            // When this facility is not among the layout's facilityIds, its own id
                            // in a part is shown under the name of facilityIds[0].
                            if (Game.indexOf(layout.types, this.facility.typeId) == -1
                                    && facilityId == this.facility.typeId) {
                                facilityId = layout.types[0];
                            }
                            // A count above 1 is appended as "x" and the count. Every part except
                            // the last gets a separator.
                            g.drawString(fontSpec("10,,+1"),
                                    new StringBuilder().append(game.facilities[facilityId].name)
                                    .append(layout.requirements[part][1] > 1 ? "x" + layout.requirements[part][1] : "")
                                    .append(part < layout.requirements.length - 1 ? localize(" \u548c ") : "").toString(),
                                    left, rowY);
                            rowY += 16;
                        }
                        g.setColor(Graphics.rgb(206, 187, 153));
                        g.drawLine(frame[9] + 2, rowY - 3, frame[7] - 3, rowY - 3);
                    }
                    int footerY = paddedValue(frame[8]);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    game.sprites.draw(g, left, footerY + 1, 76, 6);
                    g.drawString("\u8bbe\u65bd\u7684\u5f71\u54cd\u6548\u679c", left + 20, footerY);
                }
            } else if (kind == 4) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u4f7f\u7528\u5ba2\u4eba\u7684\u8bb0\u5f55", left, headerY);
                g.drawString(fontSpec("-1,+20"), "\u6ee1\u8db3", frame[7] - 80, headerY, 4);
                g.drawString("\u8d39\u7528", frame[7] - 10, headerY, 4);
                drawBar(g, frame, entries.size(), 6, 0, -1);
                int rowY = frame[6] + 7;
                // Six rows are shown from scrollOffset. A length-1 entry is a month header holding
                // a zero-based month, shown +1. Longer entries are [visitor, sales, points], where
                // -1 means not recorded.
                int row = scrollOffset;
                while (row < scrollOffset + 6 && row < entries.size()) {
                    int[] entry = (int[]) entries.elementAt(row);
                    if (entry.length == 1) {
                        // month header row
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.fillRect(left - 1, rowY - 1, frame[7] - 10 - left + 2, 14.0F);
                        g.setColor(Graphics.rgb(255, 255, 255));
                        g.drawString(fontSpec("10,,+1"), formatText("<0>\u6708", entry[0] + 1), left + 6, rowY);
                    } else {
                        game.drawBuilding(g, left + 6, rowY + 12, 0, 0, 1, game.buildingTypes[entry[0]], 0);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), game.buildingTypes[entry[0]].name, left + 15, rowY);
                        if (entry[2] != -1) {
                            g.drawString(fontSpec("10,,+1"), formatText("<0>P", entry[2]), frame[7] - 80, rowY, 4);
                        }
                        if (entry[1] != -1) {
                            g.drawString(fontSpec("10,,+1"), formatMoney((long) entry[1]), frame[7] - 10, rowY,
                                    4);
                        }
                    }
                    row++;
                    rowY += 16;
                }
                int totalLineY = frame[8] - 21;
                g.setColor(Graphics.rgb(133, 207, 242));
                g.drawLine(frame[9] + 2, totalLineY, frame[7] - 3, totalLineY);
                int totalY = totalLineY + 4;
                // Totals cover every entry, not just the visible rows. Headers are skipped and -1
                // values add nothing, but each visitor row still counts toward visitorCount.
                int totalPoints = 0;
                int visitorCount = 0;
                int totalSales = 0;
                for (int index = 0; index < entries.size(); index++) {
                    int[] entry = (int[]) entries.elementAt(index);
                    if (entry.length > 1) {
                        if (entry[1] != -1) {
                            totalSales += entry[1];
                        }
                        totalPoints = entry[2] != -1 ? entry[2] + totalPoints : totalPoints;
                        visitorCount++;
                    }
                }
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u5408\u8ba1", left, totalY);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(formatText("<0>\u4eba", visitorCount), left + 60, totalY, 4);
                g.drawString(formatText("<0>P", totalPoints), frame[7] - 80, totalY, 4);
                g.drawString(formatMoney((long) totalSales), frame[7] - 10, totalY, 4);
                int footerY = paddedValue(frame[8]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u8fc7\u53bb\u6700\u9ad8\u7eaa\u5f55", left, footerY);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(formatText("<0>P", building.xOffset), frame[7] - 80, footerY, 4);
                g.drawString(formatMoney((long) building.yOffset), frame[7] - 10, footerY, 4);
            } else if (kind == 5) {
                g.setColor(Graphics.rgb(0, 0, 0));
                g.drawString("\u4f7f\u7528\u7269\u54c1", left + 20, headerY);
                g.drawString("\u6b21\u6570", frame[7] - 10, headerY, 4);
                // Seven rows per page. bounds holds item ids, and itemCounts is indexed by item
                // id.
                drawBar(g, frame, bounds.length, 7, 0, -1);
                int rowY = frame[6] + 7;
                int row = scrollOffset;
                while (row < scrollOffset + 7 && row < bounds.length) {
                    int itemId = bounds[row];
                    Clue item = game.clues[itemId];
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), item.name, left + 20, rowY);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), formatText("<0>\u4e2a", this.facility.itemCounts[itemId]),
                            frame[7] - 10, rowY, 4);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    game.drawIcon(g, left, rowY - 3, item.icon);
                    row++;
                    rowY += 16;
                }
                int footerY = paddedValue(frame[8]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u8be5\u8bbe\u65bd\u4f7f\u7528\u7269\u54c1\u7684\u8bb0\u5f55", 120.0F, footerY, 2);
            }
        } else if (state == 22) {
            int[] frame = measurePanelAlt(g, 218, 186, "\u8bbe\u65bd\u5f3a\u5316", 8, 24, 21, 80, 4);
            int headerY = indent(frame[6]);
            g.setColor(Graphics.rgb(0, 0, 0));
            g.drawString(bonusTable.name, 120.0F, headerY, 2);
            int left = frame[9] + 10;
            int contentY = frame[6] + 7;
            if (cursor == 0) {
                int imageTop = contentY + 5;
                // The result counts as no effect only when entries is empty and both deltas in
                // bounds are zero.
                boolean noEffect = entries.size() == 0;
                for (int index = 0; index < bounds.length; index++) {
                    noEffect = bounds[index] != 0 ? false : noEffect;
                }
                int centerX = frame[9] + (frame[7] - frame[9]) / 2 - 22;
                g.setClip(0.0F, imageTop - 2 + 5, 240.0F, 69.0F);
                int imageY = imageTop + 5;
                int widthSpan = this.facility.width - 1;
                int heightSpan = this.facility.height - 1;
                int variant = Game.max(this.facility.variant, 0);
                if (economy != null) {
                    variant = economy.getVariant();
                }
                int drawX = centerX - (-widthSpan + heightSpan) * 22 / 2;
                int drawY = imageY + 45;
                // Single-tile facilities are raised 10 px and two-tile facilities 5 px so that
                // small images sit in the middle.
                if (this.facility.width * this.facility.height == 1) {
                    drawY -= 10;
                }
                if (this.facility.width * this.facility.height == 2) {
                    drawY -= 5;
                }
                if (this.facility.typeId == 138) {
                    game.drawTheater(g, drawX, drawY, true, variant, true,
                            economy != null ? economy.getUnit().owner : -1, tick);
                } else {
                    game.drawFacility(g, this.facility, drawX, drawY, true, variant, true);
                }
                // the item drops in, then flickers before vanishing
                if (animStep >= 0 && animStep <= 39
                        && (animStep < 29 || (animStep - 29 + 2) % 4 != 0 || animStep >= 38)) {
                    game.drawIcon(g, 112, Tween.ease(-10, 40, 30, animStep, 50) + imageY - 8, bonusTable.icon);
                }
                // From step 42 the burst sprite plays: animation 63 for no effect, 62 otherwise.
                // The frame is clamped to the last one so it holds.
                if (42 <= animStep) {
                    if (noEffect) {
                        game.sprites.draw(g, 120.0F, imageY + 40 - 4 + 12, 63,
                                Game.min(animStep - 42, game.sprites.frames[63].getFrameCount() - 1));
                    } else {
                        game.sprites.draw(g, 120.0F, imageY + 40, 62,
                                Game.min(animStep - 42, game.sprites.frames[62].getFrameCount() - 1));
                    }
                }
                g.resetClip();
                int valueY = frame[8] - 5 - 32;
                int labelX = left + 36;
                String[] labels = {"\u8d39\u7528", "\u54c1\u8d28"};
                // In this state counters[0..1] hold cost and quality before the change,
                // counters[2..3] hold them after, and bounds[0..1] hold the deltas.
                int[] before = {counters[0], counters[1]};
                int[] after = {counters[2], counters[3]};
                for (int index = 0; index < labels.length; index++) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString(labels[index], labelX, valueY);
                    // A zero delta skips the animation and just shows the old value.
                    if (43 <= animStep && bounds[index] != 0) {
                        int phase = animStep - 43;
                        String change = String.valueOf(bounds[index]);
                        if (bounds[index] >= 0) {
                            change = "+" + change;
                        }
                        // The delta blinks during the first 40 phases, visible when phase%14 is 6
                        // to 13: phases 6-13, 20-27 and 34-39. It is blue for gains and red for
                        // losses.
                        if (phase < 40 && phase % 14 >= 6) {
                            g.setColor(Graphics.rgb(0, 0, 255));
                            if (bounds[index] < 0) {
                                g.setColor(Graphics.rgb(255, 0, 0));
                            }
                            g.drawString(change, frame[7] - 10 - 36 + 10, valueY);
                        }
                        // Cost is formatted as money and quality as a plain number padded with two
                        // spaces.
                        if (phase < 40) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawString(index == 0 ? formatMoney((long) before[index])
                                    : String.valueOf(before[index]) + "  ", frame[7] - 10 - 36, valueY, 4);
                        } else {
                            // old value scrolls up, new value scrolls in
                            int scroll = phase - 40;
                            g.setClip(0.0F, valueY, 240.0F, 12.0F);
                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawString(index == 0 ? formatMoney((long) before[index])
                                    : String.valueOf(before[index]) + "  ", frame[7] - 10 - 36, valueY - scroll, 4);
                            g.setColor(Graphics.rgb(0, 0, 255));
                            if (bounds[index] < 0) {
                                g.setColor(Graphics.rgb(255, 0, 0));
                            }
                            g.drawString(change, frame[7] - 10 - 36 + 10, valueY - scroll);
                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawString(index == 0 ? formatMoney((long) after[index])
                                    : String.valueOf(after[index]) + "  ", frame[7] - 10 - 36,
                                    Game.max(14 - scroll, 0) + valueY, 4);
                            g.resetClip();
                        }
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(index == 0 ? formatMoney((long) before[index])
                                : String.valueOf(before[index]) + "  ", frame[7] - 10 - 36, valueY, 4);
                    }
                    valueY += 16;
                }
                int footerY = paddedValue(frame[8]);
                // With no effect, the message appears at step 50. Otherwise the summary appears at
                // 97 and the sprite 8 animation at 103.
                if (noEffect) {
                    if (animStep >= 50) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString("\u6ca1\u6709\u4ea7\u751f\u6548\u679c...", 120.0F, footerY, 2);
                        game.sprites.frames[8].reset();
                        game.sprites.frames[8].draw(g, frame[7] - 5, frame[2] - 5, game.sprites.images);
                    }
                } else {
                    if (animStep >= 97) {
                        // Cost counts one per 100 and quality one per 2, e.g. cost +300 and
                        // quality +4 give 3+2 = 5, the top tier. Tiers are at most 2, at most 4,
                        // and above.
                        int gain = bounds[0] / 100 + 0 + bounds[1] / 2;
                        String subject = "";
                        if (bounds[0] != 0 && bounds[1] != 0) {
                            subject = "\u54c1\u8d28\u548c\u8d39\u7528";
                        } else if (bounds[0] != 0) {
                            subject = "\u8d39\u7528";
                        } else if (bounds[1] != 0) {
                            subject = "\u54c1\u8d28";
                        }
                        // Any negative delta selects the lowered message regardless of gain. The
                        // subject names whichever deltas are non-zero.
                        String result = bounds[0] >= 0 && bounds[1] >= 0
                                ? gain <= 2 ? subject + "\u63d0\u9ad8\u4e86\u4e00\u70b9"
                                : gain <= 4 ? subject + "\u63d0\u9ad8\u4e86!!" : subject + "\u5927\u5e45\u63d0\u9ad8\u4e86!!"
                                : subject + "\u964d\u4f4e\u4e86...";
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(result, 120.0F, footerY, 2);
                    }
                    if (animStep >= 103) {
                        game.sprites.frames[8].reset();
                        game.sprites.frames[8].draw(g, frame[7] - 5, frame[2] - 5, game.sprites.images);
                    }
                }
            } else {
                // On later pages entries[0] is the boxed effect type and entries[1] an array of
                // [segment id, change] pairs.
                int effectType = (Integer) entries.elementAt(0);
                int[][] changes = (int[][]) entries.elementAt(1);
                if (effectType == 3) {
                    int gridTop = frame[6] + 7 + 18;
                    for (int row = 0; row < Segment.grid.length; row++) {
                        Segment rowSegment = game.segments[Segment.grid[row][0]];
                        int rowY = gridTop + 4 + row * 20;
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(game.categories[rowSegment.ageGroup].name, left, rowY);
                        for (int column = 0; column < Segment.grid[row].length; column++) {
                            Segment segment = game.segments[Segment.grid[row][column]];
                            int[] columnRange = game.cellRange(left + 29, frame[7] - 10, 10, column, 2);
                            int columnWidth = columnRange[1] - columnRange[0];
                            if (row == 0) {
                                g.setColor(Graphics.rgb(230, 255, 240));
                                g.fillRect(columnRange[0], rowY - 2, columnWidth, (Segment.grid.length - 1) * 20 + 15);
                                String gender;
                                if (column == 0) {
                                    g.setColor(Graphics.rgb(0, 0, 255));
                                    gender = "\u7537\u6027";
                                } else {
                                    g.setColor(Graphics.rgb(255, 0, 0));
                                    gender = "\u5973\u6027";
                                }
                                int columnLeft = columnRange[0];
                                g.drawString(gender, columnWidth / 2 + columnLeft, rowY - 18, 2);
                            }
                            int level = this.facility.stats[segment.id] / 5;
                            // -99 marks a segment with no change. If a segment is listed twice,
                            // the last pair wins.
                            int change = -99;
                            for (int index = 0; index < changes.length; index++) {
                                if (changes[index][0] == segment.id) {
                                    change = changes[index][1];
                                }
                            }
                            boolean clipped = false;
                            int barY = rowY - 1;
                            if (change != -99) {
                                // For a changed segment the bar is hidden (level 0) for the first
                                // 40 steps while the gained mark count blinks. From step 40 the
                                // new bar slides up from 14 px below inside a 13 px clip.
                                int step = animStep;
                                if (step < 40 && step % 14 >= 6) {
                                    // Gained marks are the new level minus the old, e.g. affinity
                                    // 12 with change 9 gives 21/5 - 12/5 = 4 - 2 = +2.
                                    int gained = (this.facility.stats[segment.id] + change) / 5 - level;
                                    g.setColor(Graphics.rgb(0, 0, 255));
                                    g.drawString("+" + gained, columnRange[1], rowY + 2 - 1, 4);
                                }
                                if (step >= 40) {
                                    g.setClip(0.0F, barY, 240.0F, 13.0F);
                                    clipped = true;
                                    level = (change + this.facility.stats[segment.id]) / 5;
                                    barY = Game.max(14 - (step - 40), 0) + barY;
                                } else {
                                    level = 0;
                                }
                            }
                            int marks = Game.min(level + 0, 10);
                            for (int mark = 0; mark < marks; mark++) {
                                int markX = columnRange[0] + mark / 2 * 14;
                                if (mark % 2 == 0) {
                                    game.sprites.draw(g, markX, barY + 1, 76, 0);
                                }
                                // Here marks never exceeds level, so only the base frames 2/3 are
                                // used.
                                int frameBase = mark >= level ? 4 : 2;
                                game.sprites.draw(g, markX, barY + 1, 76, mark % 2 + frameBase);
                            }
                            if (clipped) {
                                g.resetClip();
                            }
                        }
                    }
                } else if (effectType == 6) {
                    int charmGain = changes[0][1];
                    int imageTop = contentY + 5;
                    int centerX = frame[9] + (frame[7] - frame[9]) / 2 - 22;
                    g.setClip(0.0F, imageTop - 2 + 5, 240.0F, 69.0F);
                    int imageY = imageTop + 5;
                    int widthSpan = this.facility.width - 1;
                    int heightSpan = this.facility.height - 1;
                    int baseVariant = Game.max(this.facility.variant, 0);
                    int variant = economy != null ? economy.getVariant() : baseVariant;
                    int drawX = centerX - (-widthSpan + heightSpan) * 22 / 2;
                    imageY += 35;
                    game.drawFacility(g, this.facility, drawX, imageY, true, variant, true);
                    g.resetClip();
                    int charmY = frame[8] - 5 - 16 - 6;
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u9b45\u529b", 90.0F, charmY, 4);
                    String gainText = ":" + charmGain;
                    // The gain blinks with the same 14-step rhythm during the first 40 steps.
                    if (animStep < 40 && animStep % 14 >= 6) {
                        game.drawNumber(g, 74, gainText, 166, charmY + 1, 0);
                    }
                    // Old and new charm scroll up together by at most 14 px inside a 12 px clip,
                    // starting at step 40.
                    int scroll = Game.max(animStep - 40, 0);
                    g.setClip(0.0F, charmY, 240.0F, 12.0F);
                    game.drawNumber(g, 74,
                            String.valueOf(this.facility.getCharm(economy == null ? true : economy.isOpen())), 130,
                            charmY + 1 - Game.min(scroll, 14), 0);
                    game.drawNumber(g, 74,
                            String.valueOf(this.facility.getCharm(economy == null ? true : economy.isOpen()) + charmGain),
                            130, charmY + 1 + 14 - Game.min(scroll, 14), 0);
                    g.resetClip();
                }
                int footerY = paddedValue(frame[8]);
                // From step 60 the closing prompt appears. More than two entries means another
                // result follows, which selects the second wording.
                if (animStep >= 60) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (entries.size() - 2 <= 0) {
                        measureTextAligned(g, "\u4e86\u89e3", 120, footerY, 2, true, 10, true);
                    } else {
                        measureTextAligned(g, "\u8fd8\u6709!!", 120, footerY, 2, true, 10, true);
                    }
                }
            }
            Gfx.setMode(2);
        } else {
            drawPanel(g);
        }
    }

    /**
     * Header text is drawn 16 px above the content top.
     */
    private static int indent(int value) {
        return value - 16;
    }

    /**
     * Delegates to createPanel with an empty key.
     */
    public static FacilityPanel create(String spec) {
        return create(spec, "");
    }

    /**
     * spec, merged with key when key is not null, is split on tabs: id, highlightRow, then one or
     * more text fields. Fewer than three parts leaves fields empty and fields[0] throws.
     * Non-numeric id or row text throws NumberFormatException.
     */
    public static FacilityPanel parse(String spec, String key) {
        Game game = Game.getInstance();
        String[] parts = StringUtil.split(key != null ? StringUtil.format(spec, key) : spec, "\t");
        int parsedId = Integer.parseInt(parts[0]);
        // An id of -1 falls back to settings.values[8]. If that is also -1 the panel uses 0.
        if (parsedId == -1) {
            parsedId = game.vars.ints[8];
        }
        int panelId = parsedId == -1 ? 0 : parsedId;
        FacilityPanel panel = new FacilityPanel();
        panel.key = key;
        panel.state = 0;
        panel.baseX = 0;
        panel.baseY = 0;
        panel.selected = 0;
        panel.id = panelId;
        panel.highlightRow = Integer.parseInt(parts[1]);
        panel.fields = new String[parts.length - 2];
        System.arraycopy(parts, 2, panel.fields, 0, parts.length - 2);
        panel.fieldIndex = 0;
        panel.textBox = new TextBox();
        panel.textBox.setSize(172.0F, 60.0F);
        panel.textBox.setLimit(3000);
        panel.textBox.setColor(Graphics.rgb(7, 7, 7));
        panel.textBox.setLineGap(4);
        // The text box opens on the first field, 172x60 with a 3000 delay.
        panel.textBox.setText(panel.fields[panel.fieldIndex]);
        return panel;
    }

    /**
     * Input 131072 moves back and 524288 forward, both wrapping, e.g. count 3 at 0 going back
     * gives 2. A count of 0 changes nothing, which also avoids a modulo by zero. Scroll is then
     * clamped to keep the selection within the visible rows.
     */
    private void moveSelection(int count, int visible) {
        if (count > 0) {
            if (input.isPressed(131072)) {
                selected = (selected - 1 + count) % count;
            } else if (input.isPressed(524288)) {
                selected = (selected + 1) % count;
            }
            clampScroll(count, visible);
        }
    }

    /**
     * Panel that draws one of several dialogs chosen by state; parseTable builds it from a delimited
     * table and starts it in state 5.
     * Draws the dialog for the current state and falls back to drawPage for any other state. It
     * also advances frame, animStep and the sprite frame index, so each extra call per screen
     * refresh speeds those animations up.
     */
    private void drawPanel(Graphics rc) {
        if (this.state == 17 || this.state == 41 || this.state == 52) {
            // Returns before any counter moves, so the announcement animation pauses while the
            // panel is hidden.
            if (!Game.isActive(this)) {
                return;
            }
            String title = "";
            if (this.state == 17) {
                title = this.energy == 0 ? "\u65b0\u8bbe\u65bd" : "\u8bbe\u65bd\u5165\u624b";
            }
            if (this.state == 41) {
                title = "\u65b0\u56fd\u5bb6\u4ecb\u7ecd";
                if (this.dataVersion == 1) {
                    title = "\u822a\u8def\u5f00\u901a";
                }
            }
            if (this.state == 52) {
                title = "\u65b0\u8282\u76ee";
            }
            this.game.drawWindow(rc, 200, 170, 0, title);
            this.game.drawBox(rc, 26, 54, 212, 199);
            int aIndex = this.animIndexes[this.cursor];
            this.animations[aIndex].frames[0].draw(rc, 29.0f, 58.0f, this.animations[aIndex].images, 0);
            if (this.state == 17 || this.state == 41 || this.state == 52) {
                this.animations[aIndex].frames[2].draw(rc, 29.0f, 58.0f, this.animations[aIndex].images, this.frame);
                // Wraps the frame index by the sheet's own frame count so it never runs past the
                // last frame.
                this.frame = (this.frame + 1) % this.animations[aIndex].frames[2].getFrameCount();
            }
            this.animStep++;
            int step = this.animStep * 3;
            // The text clip grows 3 px per call and stops at 49 px. At animStep 5 the clip is 15
            // px tall (bottom 161); from animStep 17 on, 51 is capped to 49, so the bottom is 195.
            int textBottom = (step >= 49 ? 49 : step) + 146;
            if (this.state == 17) {
                this.animations[aIndex].draw(rc, 120.0f, 98.0f, 1);
                rc.setClip(84.0f, 66.0f, 72.0f, 64.0f);
                int spriteY = 105;
                // Larger footprints draw lower: an area of 9 (3x3) adds 21 px, an area of 6 to 8
                // adds 11 px, and anything smaller stays at 105.
                if (this.facility.width * this.facility.height == 9) {
                    spriteY = 105 + 21;
                } else if (this.facility.width * this.facility.height >= 6) {
                    spriteY = 105 + 11;
                }
                // Wider-than-tall buildings shift 11 px right and taller-than-wide ones 11 px
                // left, so they stay centred in the 72x64 clip.
                int bx = this.facility.width != this.facility.height ? this.facility.width < this.facility.height ? 98 - 11 : 98 + 11 : 98;
                // Type 142 alone is drawn 11 px higher than its footprint gives.
                int dx = this.facility.typeId == 142 ? spriteY - 11 : spriteY;
                this.game.drawFacility(rc, this.facility, bx, dx, false, Game.styleFor(this.facility.level, 0), true);
                rc.resetClip();
            } else if (this.state == 41) {
                this.animations[aIndex].draw(rc, 120.0f, 98.0f, 1);
                rc.setClip(84.0f, 66.0f, 72.0f, 64.0f);
                this.game.mapSprites.draw(rc, 84.0f, 66.0f, 1, 0);
                this.game.mapSprites.draw(rc, 122.0f, 74.0f, 6, 0);
                this.game.mapSprites.draw(rc, 204.0f, 70.0f, 6, 1);
                this.game.mapSprites.draw(rc, 254.0f, 76.0f, 6, 2);
                // The phase steps 12 degrees per tick, so the bob repeats every 30 ticks.
                int bob = Game.wave(this.tick * 12 % 360, 2);
                this.game.mapSprites.draw(rc, 120.0f, 124 + bob, 4, this.game.cards[this.energy].spriteIndex);
                // These two sprites drift in opposite directions over the same 11-tick cycle.
                this.game.mapSprites.draw(rc, (this.tick % 11) + 73, 129.0f, 2, 0);
                this.game.mapSprites.draw(rc, (-(this.tick % 11)) + 84, 136.0f, 2, 1);
                rc.resetClip();
            } else if (this.state == 52) {
                this.animations[aIndex].draw(rc, 120.0f, 98.0f, 1);
                rc.setClip(84.0f, 66.0f, 72.0f, 64.0f);
                this.game.drawTheater(rc, 108, 120, false, 0, true, this.bonusTable.id, this.tick);
                rc.resetClip();
            }
            rc.setClip(28.0f, 146.0f, 182.0f, textBottom - 146);
            // Only state 17 sets text here; the two blocks below replace it for states 41 and 52.
            String text = this.state == 17 ? this.energy == 0 ? (!this.facility.hasFlag(32) ? Lang.localize(" ") : "") + formatLabel("<co=3c64c8><0></co><br>\u53ef\u4ee5\u5efa\u4e86!!", this.facility.name) : formatLabel("\u5f97\u5230\u4e86<co=3c64c8><0></co>!!\n", this.facility.name) : null;
            if (this.state == 41) {
                text = this.dataVersion == 1 ? formatLabel("\u53bb\u5f80\n<co=3c64c8><0></co>\n\u7684\u822a\u8def\u5f00\u901a\u4e86!!", this.game.cards[this.energy].name) : formatLabel("\u5f97\u5230\u4e86\u65b0\u56fd\u5bb6\n<co=3c64c8><0></co>\n\u7684\u4ecb\u7ecd!!", this.game.cards[this.energy].name);
            }
            if (this.state == 52) {
                text = formatLabel("<co=3c64c8><0></co>\n\u53ef\u4ee5\u8bbe\u7f6e\u5728\u5267\u573a\u91cc\u4e86\n!!", this.bonusTable.name);
            }
            TextBox.draw(rc, text, 28.0f, 146.0f, 182.0f, 44.0f, Graphics.rgb(37, 35, 54), 4, 34);
            rc.resetClip();
            // The threshold matches the moment the text clip reaches its full height (17 * 3 = 51,
            // above the 49 cap). After that the continue marker shows and the sound plays on every
            // call.
            if (this.animStep >= 17) {
                this.game.sprites.frames[8].draw(rc, 203.0f, 201.0f, this.game.sprites.images);
                Gfx.setMode(2);
            }
        } else if (this.state == 29) {
            if (Game.isActive(this)) {
                // bounds must hold at least one index. One entry names that customer; more entries
                // show only how many were added.
                BuildingType customer = this.game.buildingTypes[this.bounds[0]];
                int[] box = measurePanel(rc, 203, 154, " ", 8, 8, 8, 80, 4);
                int top = box[6] + 1;
                int aIndex = this.animIndexes[this.cursor];
                SpriteSet anim = this.animations[aIndex];
                int animY = top + 4;
                anim.frames[0].draw(rc, 31.0f, animY, anim.images, this.frame);
                this.frame = (this.frame + 1) % anim.frames[0].getFrameCount();
                rc.setClip(32.0f, animY + 1, 177.0f, 78.0f);
                int animFrame = this.animStep % anim.frames[4].getFrameCount();
                anim.draw(rc, 53.0f, animY + 79 - 24, 4, animFrame);
                anim.draw(rc, 129.0f, animY + 79 - 47, 5, animFrame);
                anim.draw(rc, 145.0f, animY + 79 - 47, 6, animFrame);
                anim.draw(rc, 120.0f, animY + 79, 2, 0);
                anim.draw(rc, 31.0f, animY + 79, 1, 0);
                int groundY = animY + 79 - 1;
                // The tile frame advances once every animSpeeds[22][1] ticks and wraps at the tile
                // set's frame count.
                this.game.drawBuilding(rc, 100, groundY, 22, this.tick / Game.itemTable[22][1] % this.game.charaSprites.frames[22].getFrameCount(), 1, customer);
                this.game.drawEffect(rc, 100, groundY - 30, 0, this.tick);
                rc.resetClip();
                int textY = box[8] - 32;
                TextBox.draw(rc,
                        this.bounds.length == 1
                        ? formatLabel("<co=3c64c8><0></co>\n\u6210\u4e3a\u4e86\u6211\u4eec\u7684\u5ba2\u4eba!!", this.game.buildingTypes[this.bounds[0]].name)
                        : formatText(" <0>\u4f4d\u5ba2\u4eba\u8ffd\u52a0\u5230\n\u987e\u5ba2\u5c42\u4e2d\u4e86!!", this.bounds.length),
                        28.0f, textY, 182.0f, 28.0f, Graphics.rgb(37, 35, 54), 4, 34);
                this.game.sprites.frames[8].draw(rc, box[7] - 5, box[8] + 4, this.game.sprites.images);
                Gfx.setMode(2);
                // animStep only moves while visible, so the animation pauses while hidden, as in
                // the announcement states.
                this.animStep++;
            }
        } else if (this.state == 18) {
            int[] box = measurePanelAlt(rc, 218, 202, "\u6e38\u8f6e\u4fe1\u606f ", 8, 24, 21, 80, 7);
            int tx = box[9] + 10;
            int py = box[6] - 16;
            // cursor picks the page: 0 is the summary with three selectable rows, 1 is the ledger.
            if (this.cursor == 0) {
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(this.game.vars.strings[0], 120.0f, py, 2);
                int charmY = box[6] + 7 + 2;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u6700\u9ad8\u9b45\u529b", tx, charmY);
                // For a non-default language the row box starts 10 px further right and is 10 px
                // narrower, so its right edge stays at 212.
                int ox = Lang.isDefault() ? 90 : 90 + 10;
                int ow = Lang.isDefault() ? 122 : 122 - 10;
                if (this.selected == 0) {
                    rc.setColor(Game.selectColor);
                    rc.fillRect(ox, charmY - 1, ow, 14.0f);
                }
                // The three summary rows pass consecutive ids 131072, 131073 and 131074 to
                // drawBox, one per row.
                Gfx.addArea(rc, 3, ox, charmY - 1, ow, 14, 131072);
                int bestCharm = 0;
                // Finds the highest powerValue among units that have both flags 65536 and 16384.
                // If none qualify, it stays 0 and the row shows "--".
                for (int i = 0; i < this.game.maps[0].units.size(); i++) {
                    Unit2 unit = (Unit2) this.game.maps[0].units.elementAt(i);
                    if (unit.hasFlag(65536) && unit.hasFlag(16384) && bestCharm < unit.powerValue) {
                        bestCharm = unit.powerValue;
                    }
                }
                if (bestCharm == 0) {
                    rc.setColor(Graphics.rgb(30, 30, 30));
                    rc.drawString("--", 150.0f, charmY, 2);
                } else {
                    this.game.drawNumber(rc, 74, "", bestCharm, "", 150, charmY, 0, 2);
                }
                if (this.selected == 0) {
                    this.game.sprites.frames[0].draw(rc, 220.0f, charmY + 6, this.game.sprites.images);
                }
                int passengerY = charmY + 16;
                int passengerCount = 0;
                // Only passengers in mode 1 that have a target are counted.
                for (int i2 = 0; i2 < this.game.maps[0].mapObjects.size(); i2++) {
                    Unit passenger = (Unit) this.game.maps[0].mapObjects.elementAt(i2);
                    if (passenger.mode == 1 && passenger.target != null) {
                        passengerCount++;
                    }
                }
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u4e58\u5ba2", tx, passengerY);
                if (this.selected == 1) {
                    rc.setColor(Game.selectColor);
                    rc.fillRect(ox, passengerY - 1, ow, 14.0f);
                }
                Gfx.addArea(rc, 3, ox, passengerY - 1, ow, 14, 131073);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatText("<0>\u4eba", passengerCount), 150.0f, passengerY, 2);
                if (this.selected == 1) {
                    this.game.sprites.frames[0].draw(rc, 220.0f, passengerY + 6, this.game.sprites.images);
                }
                int upkeepY = passengerY + 16;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u7ef4\u6301\u8d39", tx, upkeepY);
                if (this.selected == 2) {
                    rc.setColor(Game.selectColor);
                    rc.fillRect(ox, upkeepY - 1, ow, 14.0f);
                }
                Gfx.addArea(rc, 3, ox, upkeepY - 1, ow, 14, 131074);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatLabel("<0>/\u6708", formatMoney((long) this.game.calcUpkeep())), 150.0f, upkeepY, 2);
                if (this.selected == 2) {
                    this.game.sprites.frames[0].draw(rc, 220.0f, upkeepY + 6, this.game.sprites.images);
                }
                int visitorY = upkeepY + 16;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u6765\u5ba2", tx, visitorY);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatLabel("<0>\u4eba", String.valueOf(this.game.vars.ints[21])), 115.0f, visitorY, 4);
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u9002\u7528\u76f8\u6027", 125.0f, visitorY);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatText("<0>\u4e2a", this.game.maps[0].countUnits()), box[7] - 10, visitorY, 4);
                py = visitorY + 16 + 2;
                int card = 0;
                // Draws four rows, 16 px apart. Each row has five background cells; filled cells
                // and an optional extra marker are drawn over them.
                while (card < 4) {
                    int cellW = 18;
                    this.game.sprites.draw(rc, tx + 80 - 2, py, 112, card + 4);
                    int artX = tx + 85;
                    int cellY = py - 1;
                    int cell = 0;
                    // The background has five cells, but the slot loop below runs to six so the
                    // extra marker can sit past a full row.
                    while (cell < 5) {
                        this.game.sprites.draw(rc, artX + (cell * cellW) + 2, cellY, 116, 0);
                        cell++;
                    }
                    // limits[0] is the number of filled cells; limits[1] == 1 adds the marker
                    // right after the last filled cell.
                    int[] limits = Game.tierRanges[this.game.bestStars[card]];
                    int filledSlots = limits[0];
                    int overflowKind = limits[1];
                    for (int s = 0; s < 6; s++) {
                        int cellX = artX + (cellW * s) + 2;
                        if (s < filledSlots) {
                            this.game.sprites.draw(rc, cellX, cellY, 116, 1);
                            int[] sr = this.game.sprites.frames[116].frameData(1, 0);
                            // A 2 px highlight sweeps across each filled cell every 40 ticks.
                            // scroll runs from -15 to 63. At tick % 40 == 10, scroll is 5, srcX is
                            // 5, limit is 7, and 2 px are drawn. At tick % 40 == 0, limit clamps
                            // to 0 and nothing is drawn.
                            int scroll = ((this.tick % 40) * 2) - 15;
                            int limit = Game.clamp(scroll + 2, 0, sr[4] - 1);
                            int srcX = scroll < 0 ? 0 : scroll;
                            int barW = limit - srcX;
                            if (barW > 0) {
                                // Blend mode is switched only around the highlight and restored
                                // before the next sprite.
                                rc.setBlend(1, 255, 255);
                                rc.drawRegion(this.game.sprites.images[sr[1]], sr[6] + cellX + srcX, cellY + sr[7], srcX + sr[2], sr[3], barW, sr[5]);
                                rc.setBlend(0, 255, 0);
                            }
                        }
                        if (s == filledSlots && overflowKind == 1) {
                            // With five filled cells the marker lands in the sixth position,
                            // beyond the background. It is nudged 2 px left and 1 px down; s == 5
                            // is the last pass, so the change to cellY does not reach another
                            // cell.
                            if (filledSlots == 5) {
                                cellY++;
                                cellX -= 2;
                            }
                            this.game.sprites.draw(rc, cellX, cellY, 110, 0);
                            int[] sr2 = this.game.sprites.frames[110].frameData(0, 0);
                            int scroll2 = ((this.tick % 40) * 2) - 15;
                            int limit2 = Game.clamp(scroll2 + 2, 0, sr2[4] - 1);
                            int srcX2 = scroll2 < 0 ? 0 : scroll2;
                            int barW2 = limit2 - srcX2;
                            if (barW2 > 0) {
                                rc.setBlend(1, 255, 255);
                                rc.drawRegion(this.game.sprites.images[sr2[1]], sr2[6] + cellX + srcX2, cellY + sr2[7], srcX2 + sr2[2], sr2[3], barW2, sr2[5]);
                                rc.setBlend(0, 255, 0);
                            }
                        }
                    }
                    card++;
                    py += 16;
                }
                int hintY = box[8] + 4;
                rc.setColor(Graphics.rgb(60, 100, 200));
                String infoText = this.selected == 0 ? "\u8239\u5185\u6700\u6709\u9b45\u529b\u7684\u8bbe\u65bd" : "";
                if (this.selected == 1) {
                    infoText = "\u73b0\u5728\u6b63\u5728\u4e58\u8239\u7684\u65c5\u5ba2\u6570";
                }
                if (this.selected == 2) {
                    infoText = "\u6bcf\u6708\u652f\u4ed8\u7684\u7ef4\u6301\u8d39\u5408\u8ba1";
                }
                rc.drawString(infoText, 120.0f, hintY, 2);
            } else if (this.cursor == 1) {
                int colX = tx - 10;
                // selected indexes this two-entry array, so on this page it must be 0 or 1.
                String[] LEDGER_LABELS = {"\u5e74\u5ea6\u6536\u652f", "\u6708\u5ea6\u6536\u652f"};
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(LEDGER_LABELS[this.selected], colX + 10, py);
                rc.drawString("\u6536\u5165", colX + 88, py);
                rc.drawString("\u652f\u51fa", colX + 166, py);
                drawBar(rc, box, 2, 1, 0, 131072);
                tx = box[9] + 10;
                int ledgerTop = box[6];
                // selected 0 (the year) reads the year's book ledger[1], selected 1 (the month)
                // ledger[0]. book[0] holds incomes and book[1] expenses.
                long[][] book = this.game.ledger[(this.selected + 1) % 2];
                int row = 0;
                // While a row is drawn these hold its own amounts; between rows they hold the running totals.
                long income = 0L;
                long expense = 0L;
                // Rows 0 to 6 show each line's own amounts, and row 7 shows their sums. With
                // incomes 100 and 50 in rows 0 and 1, row 0 draws 100, row 1 draws 50 while the
                // running total becomes 150, and row 7 draws 150.
                while (row <= 7) {
                    int rowY = ledgerTop + 9 + row * 16;
                    long expenseTotal;
                    long incomeTotal;
                    String label;
                    if (row == 7) {
                        expenseTotal = expense;
                        incomeTotal = income;
                        label = "\u5408\u8ba1";
                    } else {
                        label = Game.ledgerLabels[row];
                        long rowIncome = book[0][row];
                        long rowExpense = book[1][row];
                        expenseTotal = expense + rowExpense;
                        incomeTotal = income + rowIncome;
                        expense = rowExpense;
                        income = rowIncome;
                    }
                    int px;
                    if (!Lang.isDefault()) {
                        px = 20;
                    } else {
                        px = 0;
                    }
                    rc.setColor(Graphics.rgb(60, 100, 200));
                    rc.drawString(Font.get("10,,+1"), label, tx + 36 + px, rowY, 4);
                    int[] incomeCols = this.game.cellRange(tx + 36 + 5 + px, box[7] - 10, 5, 0, 2);
                    // Bit 1 of a row's flags shows its income column and bit 2 shows its expense
                    // column. Sums still include rows whose column is hidden.
                    if (Bits.has(Game.ledgerFlags[row], 1)) {
                        rc.setColor(Graphics.rgb(30, 30, 230));
                        rc.drawString(Font.get("10,,+1"), formatAmount("\\", income), incomeCols[1], rowY, 4);
                    }
                    int[] expenseCols = this.game.cellRange(tx + 43, box[7] - 10, 5, 1, 2);
                    if (Bits.has(Game.ledgerFlags[row], 2)) {
                        rc.setColor(Graphics.rgb(230, 30, 30));
                        rc.drawString(Font.get("10,,+1"), formatAmount("\\", expense), expenseCols[1], rowY, 4);
                    }
                    rc.setColor(Graphics.rgb(240, 240, 255));
                    rc.drawLine(tx + 24, rowY + 12, box[7] - 6, rowY + 12);
                    row++;
                    // Restores the running totals after the row's own amounts were drawn.
                    income = incomeTotal;
                    expense = expenseTotal;
                }
                int footerY = box[8] + 4;
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString("\u6765\u5ba2", tx + 100, footerY);
                rc.drawString("\u4eba", box[7] - 10, footerY, 4);
                rc.setColor(Graphics.rgb(30, 30, 230));
                // Index 7 of the income book is never read by the ledger rows; it is shown here as
                // the visitor count.
                rc.drawString(String.valueOf(book[0][7]), (box[7] - 10) - 14, footerY, 4);
            }
        } else if (this.state == 20) {
            int[] box = measurePanelAlt(rc, 218, 186, "\u4e58\u5ba2\u4fe1\u606f", 8, 24, 21, 80, this.board != null ? 7 : 4);
            this.game.drawBox(rc, box[9], box[6], box[7], box[8]);
            BuildingType type = this.building;
            int textX = box[9] + 10;
            int headY = box[6] - 16;
            if (this.cursor == 0) {
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(type.name, 115.0f, headY, 2);
                // A passenger is special if it has a faction other than -1 or its type has flag
                // 256. Otherwise a count of 0 selects the first label and any other count selects
                // the second.
                String flag = (this.board.faction != -1 || type.hasFlag(256)) ? "\u7279\u5225\u5ba2" : this.board.count == 0 ? "\u65c5\u884c\u5ba2" : "\u79fb\u52a8\u5ba2";
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(flag, box[7] - 10, headY, 4);
                this.game.sprites.draw(rc, textX, headY - 4, 101, this.game.cards[type.cardIndex].spriteIndex);
                int spriteY = box[6] + 7 + 4;
                this.game.drawBuilding(rc, textX + 30, spriteY + 32 + 12, 7, (this.tick / 5) * 3 % this.game.charaSprites.frames[7].getFrameCount(), 1, type);
                int originY = spriteY + 2;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(Font.get("10,,+1"), "\u51fa\u8eab\u5730", 100.0f, originY);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(Font.get("10,,+1"), this.game.cards[type.cardIndex].name, box[7] - 10, originY, 4);
                int seaY = originY + 16;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(Font.get("10,,+1"), "\u6d77\u57df", 112.0f, seaY);
                Port port = this.game.areas[this.game.cards[type.cardIndex].areaIndex];
                this.game.drawIcon(rc, (box[7] - 5) - 16, seaY - 2, port.icon);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(Font.get("10,,+1"), port.name, ((box[7] - 5) - 16) - 5, seaY, 4);
                int moneyY = seaY + 16 + 2;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(Font.get("10,,+1"), "\u6240\u6301\u91d1", 100.0f, moneyY);
                // The type's value is used only when no board unit is set; otherwise the unit's
                // height field is shown as the money.
                int money = type.getValue();
                if (this.board != null) {
                    money = this.board.height;
                }
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(Font.get("10,,+1"), formatMoney((long) money), box[7] - 5, moneyY, 4);
                int fanY = moneyY + 24;
                if (!type.hasFlag(256)) {
                    rc.setColor(Graphics.rgb(60, 100, 200));
                    rc.drawString(Font.get("10,,+1"), "\u7c89\u4e1d\u6570", textX, fanY);
                    this.game.drawNumber(rc, 71, "", type.fans, "", 95, fanY + 1, 0, 4);
                    rc.setColor(Graphics.rgb(60, 100, 200));
                    rc.drawString(Font.get("10,,+1"), "\u671f\u5f85\u611f", 100.0f, fanY);
                    int lvl = 1;
                    if (type.hasFlag(512)) {
                        // Types with flag 512 use a lower scale for 2 to 5 stars (above 0, 3, 6,
                        // 9). Others need 3, 6, 10 or 15. The minimum is always 1 star.
                        lvl = type.stars >= 9 ? 5 : type.stars >= 6 ? 4 : type.stars >= 3 ? 3 : type.stars > 0 ? 2 : 1;
                    } else if (type.stars >= 15) {
                        lvl = 5;
                    } else if (type.stars >= 10) {
                        lvl = 4;
                    } else if (type.stars >= 6) {
                        lvl = 3;
                    } else if (type.stars >= 3) {
                        lvl = 2;
                    }
                    for (int star = 0; star < 5; star++) {
                        int sprite = star < lvl ? 1 : 0;
                        this.game.sprites.draw(rc, (box[7] - 10) - ((5 - star) * 13), fanY - 1, 32, sprite);
                    }
                }
                int energyY = fanY + 18;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(Font.get("10,,+1"), "\u6d3b\u529b\u503c", 100.0f, energyY);
                int barX = (box[7] - 10) - 50;
                rc.setColor(Graphics.rgb(128, 128, 128));
                rc.fillRect(barX, energyY + 9, 49.0f, 3.0f);
                rc.setColor(Graphics.rgb(0, 0, 0));
                rc.fillRect(barX + 1, energyY + 9 + 1, 47.0f, 1.0f);
                // Scales attackRange to the 47 px bar, so 350 fills it and 175 gives 23 px.
                // Integer division drops values under 8 to an empty bar.
                int bar = (this.board.attackRange * 47) / 350;
                if (bar > 0) {
                    rc.setColor(Graphics.rgb(0, 255, 0));
                    rc.fillRect(barX + 1, energyY + 9 + 1, bar, 1.0f);
                }
                int iconX = (box[7] - 10) - 25;
                int heart = 0;
                while (heart < 2) {
                    int sprite2 = 0;
                    if (this.board != null) {
                        // Two icons: the first intellect of them are drawn lit.
                        sprite2 = heart < this.board.intellect ? 1 : 0;
                    }
                    this.game.sprites.draw(rc, iconX, energyY - 1, 92, sprite2);
                    heart++;
                    iconX += 13;
                }
                int ratingY = (box[8] - 12) - 8;
                if (type.hasFlag(256)) {
                    String text = Lang.localize("\u5ba1\u67e5\u4e2d");
                    rc.setColor(Graphics.rgb(30, 30, 30));
                    rc.drawString(Font.get("10,,+1"), text, textX, ratingY);
                    int dotX = textX + 36;
                    int tw = 12;
                    if (!Lang.isDefault()) {
                        TextMeasurer measurer = new TextMeasurer(rc.getPaint());
                        measurer.setTextSize(10);
                        dotX += measurer.measure(text);
                        tw = measurer.measure("\u30fb");
                    }
                    // tw is 12 px for the default language and the measured dot width otherwise.
                    // The dot start also moves past the measured label.
                    int trail = ((box[7] - 10) - tw) - dotX;
                    // Adding 11 rounds up when tw is 12: a trail of 60 gives 71 / 12 = 5, so
                    // dotCount is 6. The dots drawn then cycle from 0 to 5, one step every 2
                    // ticks.
                    int tn = (trail + 11) / tw;
                    int dotCount = tn + 1;
                    for (int dot = 0; dot < (this.tick / 2) % dotCount; dot++) {
                        rc.drawString(Font.get("10,,+1"), "\u30fb", dotX + (dot * tw), ratingY);
                    }
                } else {
                    rc.setColor(Graphics.rgb(60, 100, 200));
                    rc.drawString(Font.get("10,,+1"), "\u8bc4\u4ef7", textX, ratingY);
                    int ratingX = textX + 30;
                    int bw = ((box[7] - 10) - 48) - ratingX;
                    int maxRating = type.getBaseMax();
                    if (type.hasFlag(16)) {
                        maxRating = type.getMax();
                    }
                    Game.drawRatingBar(rc, ratingX, ratingY, this.game.sprites.frames[66], this.game.sprites.images, 0, 1000, 1000, bw, -1);
                    this.game.sprites.draw(rc, ratingX + bw, ratingY, 66, 1);
                    if (type != null) {
                        // Maps rating from 0 to maxRating - 1 onto bw - 6 px. With a rating of 50,
                        // bw of 106 and maxRating of 101, this is 50 * 100 / 100 = 50 px.
                        int fillW = (type.rating * (bw - 6)) / (maxRating - 1);
                        int fillW2 = Game.min(fillW, bw - 6);
                        if (fillW2 > 0) {
                            Game.drawRatingBar(rc, ratingX + 3, ratingY + 3, this.game.sprites.frames[67], this.game.sprites.images, 0, 1000, 1000, fillW2, -1);
                        }
                    }
                    rc.setColor(Graphics.rgb(30, 30, 30));
                    rc.drawString(Font.get("10,,+1"), type.rating + "/" + maxRating, box[7] - 10, ratingY, 4);
                }
                int footerY = box[8] + 4;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u4e58\u5ba2\u4fe1\u606f", 120.0f, footerY, 2);
            } else if (this.cursor == 1) {
                Vector log = this.board.attackLog;
                // One extra row holds the totals line after the log entries. The window shows 7
                // rows starting at scrollOffset.
                int rows = log.size() + 1;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u8bbe\u65bd", textX, headY);
                rc.drawString("\u8d39\u7528", box[7] - 10, headY, 4);
                rc.drawString("\u6ee1\u8db3", box[7] - 80, headY, 4);
                drawBar(rc, box, rows, 7, 0, -1);
                int lineY = box[6] + 7;
                for (int entry = this.scrollOffset; entry < this.scrollOffset + 7 && entry < rows; entry++) {
                    String satText;
                    Font satFont;
                    if (entry == log.size()) {
                        rc.setColor(Graphics.rgb(133, 207, 242));
                        rc.drawLine(box[9] + 2, lineY, box[7] - 3, lineY);
                        lineY += 4;
                        rc.setColor(Graphics.rgb(60, 100, 200));
                        rc.drawString(Font.get("10,,+1"), "\u5408\u8ba1", textX, lineY);
                        int sat = 0;
                        int cost = 0;
                        for (int j = 0; j < log.size(); j++) {
                            // Each log entry is an Object[] of a name and an int[]. Index 1 is the
                            // cost and index 2 the satisfaction, and -1 means none: that value is
                            // left out of the sums and drawn blank.
                            int[] stat = (int[]) ((Object[]) log.elementAt(j))[1];
                            if (stat[1] != -1) {
                                cost += stat[1];
                            }
                            if (stat[2] != -1) {
                                sat += stat[2];
                            }
                        }
                        rc.setColor(Graphics.rgb(30, 30, 30));
                        rc.drawString(Font.get("10,,+1"), formatMoney((long) cost), box[7] - 10, lineY, 4);
                        satFont = Font.get("10,,+1");
                        satText = formatText("<0>P", sat);
                    } else {
                        Object[] obj = (Object[]) log.elementAt(entry);
                        int[] stat2 = (int[]) obj[1];
                        rc.setColor(Graphics.rgb(30, 30, 30));
                        rc.drawString(Font.get("10,,+1"), (String) obj[0], textX, lineY);
                        rc.drawString(Font.get("10,,+1"), stat2[1] == -1 ? "" : formatMoney((long) stat2[1]), box[7] - 10, lineY, 4);
                        satFont = Font.get("10,,+1");
                        if (stat2[2] == -1) {
                            satText = "";
                        } else {
                            satText = formatText("<0>P", stat2[2]);
                        }
                    }
                    rc.drawString(satFont, satText, box[7] - 80, lineY, 4);
                    lineY += 16;
                }
                int footerY = box[8] + 4;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u4f7f\u7528\u8fc7\u7684\u8bbe\u65bd\u8bb0\u5f55", 120.0f, footerY, 2);
            }
        } else if (this.state == 21) {
            int[] box = measurePanel(rc, 218, 186, "\u7269\u54c1\u8d2d\u5165", 8, 24, 21, 80, 4);
            int textX = box[9] + 10;
            int headY = box[6] - 16;
            drawBar(rc, box, this.entries.size(), 5, 0, 131072);
            rc.setColor(Graphics.rgb(60, 100, 200));
            rc.drawString("\u4ef7\u683c", box[7] - 10, headY, 4);
            rc.drawString("\u5e93\u5b58", (box[7] - 80) + 9, headY, 4);
            rc.drawString("\u5408\u8ba1", textX, headY);
            rc.setColor(Graphics.rgb(30, 30, 30));
            rc.drawString(formatText("<0>\u79cd\u7c7b", this.entries.size()), textX + 65, headY, 4);
            int lineY = box[6] + 7;
            // Shows 5 entries from scrollOffset. Each entry is an Integer index into game.clues.
            for (int row = this.scrollOffset; row < this.scrollOffset + 5 && row < this.entries.size(); row++) {
                int idx = ((Integer) this.entries.elementAt(row)).intValue();
                Clue clue = this.game.clues[idx];
                // The selected row is filled before its box and text so it sits behind them.
                if (this.selected == row) {
                    rc.setColor(Game.selectColor);
                    rc.fillRect(textX - 1, lineY - 1, (box[7] - 10) - textX + 1, 14.0f);
                }
                // The id passed per row is 131072 combined with the entry index.
                Gfx.addArea(rc, 11, textX - 1, lineY - 1, ((box[7] - 10) - textX) + 2, 14, 131072 | row, TouchOption.of(16));
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(Font.get("10,,+1"), clue.name, textX + 20, lineY);
                int price = clue.cost();
                rc.setColor(Graphics.rgb(30, 30, 30));
                // The price turns red when it exceeds limits[0].
                if (this.game.vars.longs[0] < price) {
                    rc.setColor(Graphics.rgb(200, 0, 0));
                }
                rc.drawString(Font.get("10,,+1"), formatMoney((long) price), box[7] - 10, lineY, 4);
                this.game.drawIcon(rc, textX, lineY - 3, clue.icon);
                if (clue.isNew) {
                    this.game.sprites.draw(rc, textX - 6, lineY - 2, 45);
                }
                if (clue.remaining != -1 && !clue.hasFlag(2)) {
                    this.game.drawNumber(rc, 31, "", clue.remaining, "", box[7] - 80, lineY + 2, 0, 4);
                }
                if (this.selected == row) {
                    this.game.sprites.frames[1].draw(rc, textX - 10, lineY + 6, this.game.sprites.images);
                }
                lineY += 16;
                if (clue.isNew) {
                    int[] perCategory = this.counts;
                    perCategory[clue.id] = perCategory[clue.id] + 1;
                }
            }
            // With no entries, only the empty-stock message is drawn and the description area
            // below stays blank.
            if (this.entries.size() == 0) {
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString("\u6ca1\u6709\u5e93\u5b58", 120.0f, lineY, 2);
            }
            int dividerY = (box[8] - 21) - 16;
            rc.setColor(Graphics.rgb(133, 207, 242));
            rc.drawLine(box[9] + 2, dividerY, box[7] - 3, dividerY);
            int descY = dividerY + 4;
            Clue current = null;
            // Guards against a selection past the end, including an empty list, so no description
            // is drawn then.
            if (this.selected < this.entries.size()) {
                current = this.game.clues[((Integer) this.entries.elementAt(this.selected)).intValue()];
            }
            if (current != null) {
                current.hasFlag(16);
                TextBox.draw(Font.get("10,,+1"), rc, current.description, box[9] + 10, descY, (box[7] - box[9]) - 20, 32.0f, Graphics.rgb(30, 30, 30), 4);
                if (!current.hasFlag(2)) {
                    rc.setColor(Graphics.rgb(60, 100, 200));
                    rc.drawString(Font.get(",+22"), "\u6240\u6709\u6570", 130.0f, descY + 16);
                    int have = current.stock;
                    // Clues with source 2 show a stock total looked up through their first input
                    // instead of their own count.
                    if (current.source == 2) {
                        have = this.game.itemTotals[current.inputs[0][1]];
                    }
                    rc.setColor(Graphics.rgb(30, 30, 30));
                    rc.drawString(formatText("<0>\u4e2a", have), box[7] - 10, descY + 16, 4);
                }
            }
            int footerY = box[8] + 4;
            rc.setColor(Graphics.rgb(60, 100, 200));
            rc.drawString("\u70b9\u51fb\u8d2d\u4e70", 120.0f, footerY, 2);
        } else {
            drawPage(rc);
        }
    }

    /**
     * Each tab-separated line of the resolved text is one row of "&"-separated fields. The first
     * field is an animation index and the second a label. A non-numeric first field makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static FacilityPanel parseTable(String s, String delim) {
        String cont = StringUtil.format(s, delim);
        String[] lines = StringUtil.split(cont, "\t");
        FacilityPanel panel = new FacilityPanel();
        panel.animIndexes = new int[lines.length];
        panel.rowLabels = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] row = StringUtil.split(lines[i], "&");
            panel.animIndexes[i] = Integer.parseInt(row[0]);
            panel.rowLabels[i] = row[1];
        }
        // New panels start in state 5, at the origin, with the first row selected.
        panel.state = 5;
        panel.baseX = 0;
        panel.baseY = 0;
        panel.selected = 0;
        panel.animOffsets = new int[4];
        return panel;
    }

    /**
     * Scrolls just enough to keep selected inside a window of per rows, then pulls the window back
     * so it does not run past cnt. With cnt 8, per 5 and selected 7, the offset becomes 3. If cnt
     * then drops to 6, it steps back to 1. A cnt of 0 or less leaves the offset unchanged.
     */
    private void clampScroll(int cnt, int per) {
        int sel = this.selected;
        if (cnt > 0) {
            if (sel >= this.scrollOffset + per) {
                this.scrollOffset = sel - (per - 1);
            }
            if (sel < this.scrollOffset) {
                this.scrollOffset = sel;
            }
            // Stops at 0, so a list shorter than the window always starts at the top.
            while (this.scrollOffset > 0 && cnt < this.scrollOffset + per) {
                this.scrollOffset--;
            }
        }
    }

    /**
     * Panel that draws one of several list or detail pages, chosen by state. In the list pages,
     * scrollOffset is the first row shown and selected is an absolute row index. Rows register touch
     * areas tagged 0x00020000 | row, so a row index must stay below 0x20000 to keep the tag readable.
     * The values handled here are 23 to 35 except 29. Every other value is drawn by drawNextPages.
     * Draws the list and detail page chosen by {@code state}; any other state is
     * passed on to {@link #drawNextPages}.
     */
    private void drawPage(Graphics g) {
        if (state == 26) {
            // investment plan list
            int boxPanel[] = measurePanel(g, 218, 186, "\u6295\u8d44\u4f01\u5212\u4e00\u89c8", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, bounds.length, 6, 0, 0x00020000);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5b9e\u65bd\u54ea\u4e00\u9879\u6295\u8d44", 120.0F, offsetY, 2);
            int itemOffsetY = boxPanel[6] + 7 + 2;
            if (bounds.length == 0) {
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString("\u6ca1\u6709\u53ef\u5b9e\u65bd\u7684\u6295\u8d44", 120.0F, itemOffsetY, 2);
            }
            // At most six rows are drawn, starting at scrollOffset, and the loop stops early at
            // the end of bounds.
            for (int row = scrollOffset, offY = itemOffsetY;
                 row < scrollOffset + 6 && row < bounds.length; row++) {

                int index = bounds[row];
                Building b = game.buildings[index];
                if (selected == row) {
                    g.setColor(Game.selectColor);
                    g.fillRect(offsetX - 1, offY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                }
                Gfx.addArea(g, 11,
                        offsetX - 1, offY - 1,
                        boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | row, TouchOption.of(16));
                game.drawIcon(g, offsetX, offY - 3, b.icon);
                if (b.isNew) {
                    game.sprites.draw(g, offsetX - 6, offY - 2, 45);
                }

                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(fontSpec("10,,+1"), b.name, offsetX + 20, offY);
                if (b.status == 2) {
                    // Integer percentage, so b.duration must not be zero. For example, progress 30
                    // of duration 120 gives 25%.
                    g.drawString(fontSpec("10,,+1"), formatText("<0>%", b.progress * 100 / b.duration),
                            boxPanel[7] - 10, offY, 4);
                    // progress bar
                    int progressLineW = boxPanel[7] - 10 - (offsetX + 20);
                    g.setColor(Graphics.rgb(0, 0, 0));
                    g.fillRect(offsetX + 20, offY + 13, progressLineW, 3.0F);
                    g.setColor(Graphics.rgb(16, 48, 16));
                    g.fillRect(offsetX + 20 + 1, offY + 13 + 1, progressLineW - 2, 1.0F);

                    // The filled width scales with the inner width. For example, an inner width of
                    // 98 at progress 30 of 120 gives 24 px. At zero progress the fill is skipped.
                    int progressWidth = (progressLineW - 2) * b.progress / b.duration;
                    if (progressWidth > 0) {
                        g.setColor(Graphics.rgb(100, 255, 100));
                        g.fillRect(offsetX + 20 + 1, offY + 13 + 1, progressWidth, 1.0F);
                    }
                } else if (b.status == 1) {
                    if (b.kind == 3) {
                        // lowest price among the open markets
                        int deposit = Integer.MAX_VALUE;
                        for (int i = 0; i < game.cards.length; i++) {
                            if (game.cards[i].status == 2) {
                                // Ids other than 0 and 1 keep price 0, which makes the minimum 0
                                // as soon as one market is open.
                                int price = 0;
                                if (b.id == 0) {
                                    price = game.cards[i].industryCost();
                                } else if (b.id == 1) {
                                    price = game.cards[i].tourismCost();
                                }
                                if (price < deposit) {
                                    deposit = price;
                                }
                            }
                        }
                        if (game.vars.longs[0] >= deposit) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                        } else {
                            g.setColor(Graphics.rgb(200, 0, 0));
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"),
                                formatMoney((long) deposit) + "\u301c",
                                boxPanel[7] - 10,
                                offY,
                                4);
                    } else {
                        int deposit = b.cost();
                        if (game.vars.longs[0] >= deposit) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                        } else {
                            g.setColor(Graphics.rgb(200, 0, 0));
                        }
                        g.drawString(fontSpec("10,,+1"),
                                formatMoney((long) deposit),
                                boxPanel[7] - 10,
                                offY,
                                4);
                    }
                } else if (b.status == 3) {
                    g.setColor(Graphics.rgb(128, 128, 128));
                    g.drawString("\u5b8c\u6210", boxPanel[7] - 10, offY, 4);
                } else if (b.status == 4) {
                    g.drawString("\u5b9e\u884c\u4e2d", boxPanel[7] - 10, offY, 4);
                }
                if (selected == row) {
                    game.sprites.frames[1].draw(g, offsetX - 10, offY + 1, game.sprites.images);
                }
                // Rows here are 19 px apart, not 16, to leave room for the progress bar drawn 13
                // to 16 px below the row.
                offY += 19;
                // Counted on every draw of a visible new plan, not once per plan.
                if (b.isNew) {
                    counts[b.id]++;
                }
            }

            int footerY = paddedValue(boxPanel[8]);
            if (bounds.length > 0) {
                // Needs selected to be a valid index into bounds whenever the list is not empty.
                Building b = game.buildings[bounds[selected]];
                if (b.status == 3) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u8be5\u6295\u8d44\u5df2\u5b8c\u6210", 120.0F, footerY, 2);
                } else {
                    // A running kind-3 plan also names its current target, taken from
                    // game.currentTarget.
                    if (b.kind == 3 && b.status == 2) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString("\u5b9e\u884c\u4e2d", boxPanel[9] + 10, footerY);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(game.getCard(b).name, boxPanel[9] + 10 + 42, footerY);
                    } else if (b.status == 2 || b.status == 4) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString("\u5b9e\u884c\u4e2d", boxPanel[9] + 10, footerY);
                    }
                    // number of completed projects
                    int finish = 0;
                    // Counting starts at index 1, so game.projects[0] is never counted.
                    for (int i = 1; i < game.buildings.length; i++) {
                        if (game.buildings[i].status == 3) {
                            finish++;
                        }
                    }
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawRichString(formatText("<0>\u4e2a \u5b8c\u6210", finish), boxPanel[7], footerY, 4);
                }
            }
        } else if (state == 23) {
            // arrival scene
            if (Game.isActive(this)) {
                // The scene is drawn, and its counters advanced, only while this panel is active.
                BuildingType b = game.buildingTypes[currentProject.targetVisitor];
                int boxPanel[] = measurePanel(g, 203, 154, currentProject.name, 8, 8, 8, 80, 4);
                int top = boxPanel[6] + 1;
                int v = animIndexes[cursor];
                SpriteSet ma = animations[v];
                int offY = top + 4;
                ma.frames[0].draw(g, 31.0F, offY, ma.images, frame);
                // Advances one background frame per draw and wraps at the frame count of part 0.
                frame = (frame + 1) % ma.frames[0].getFrameCount();
                // Everything up to resetClip is clipped to the 177 x 78 scene box. offY + 79 is
                // the scene's bottom edge and the base for the sprites below.
                g.setClip(32.0F, offY + 1, 177.0F, 78.0F);
                // Parts 5 and 6 reuse the frame index computed from part 4's frame count, so they
                // need at least that many frames.
                int bd = animStep % ma.frames[4].getFrameCount();
                ma.draw(g, 53.0F, offY + 79 - 24, 4, bd);
                ma.draw(g, 129.0F, offY + 79 - 47, 5, bd);
                ma.draw(g, 145.0F, offY + 79 - 47, 6, bd);
                ma.draw(g, 120.0F, offY + 79, 2, 0);
                ma.draw(g, 31.0F, offY + 79, 1, 0);
                int groundY = offY + 79 - 1;
                // Alternates between 0 and 1 every four ticks: ticks 0 to 3 give 0 and ticks 4 to
                // 7 give 1. This bobs the column and the sprite above it by one pixel.
                int d1 = tick / 4 % 2;
                // Five copies of part 107, 9 px apart, at offsets 0, 9, 18, 27 and 36.
                for (int i = 0; i < 45; i += 9) {
                    game.objectSprites.draw(g, 170.0F, offY + 35 + i + d1, 107, 0);
                }
                game.sprites.draw(g, 170.0F, offY + 30 + d1, 99, tick % game.objectSprites.frames[99].getFrameCount());
                game.drawBuilding(g, 100, groundY, 21,
                        tick / Game.itemTable[21][1] % game.charaSprites.frames[21].getFrameCount(), 1, b);
                game.drawEffect(g, 100, groundY - 30, 0, tick);
                // Drops the scene clip so the caption and icon below are not cut off.
                g.resetClip();

                offY = boxPanel[8] - 32;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(formatLabel("<0>", b.name), 120.0F, offY, 2);
                g.drawString("\u5230\u4e86", 120.0F, offY + 16, 2);
                game.sprites.frames[8].draw(g, boxPanel[7] - 5, boxPanel[8] + 4, game.sprites.images);
                Gfx.setMode(2);
                // Only the arrival scene advances animStep, and only while the panel is active.
                animStep++;
            }
        } else if (state == 24) {
            // item list
            int boxPanel[] = measurePanel(g, 218, 186, "\u7269\u54c1\u4e00\u89c8", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, bounds.length, 5, 0, 0x00020000);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u6240\u6709", boxPanel[7] - 10, offsetY, 4);
            // The rows start 7 px below the panel top. The header line stays at the indented
            // position.
            offsetY = boxPanel[6] + 7;

            for (int row = scrollOffset, rowY = offsetY;
                 row < scrollOffset + 5 && row < bounds.length; row++) {

                int index = bounds[row];
                Clue b = game.clues[index];
                if (selected == row) {
                    g.setColor(Game.selectColor);
                    g.fillRect(offsetX - 1, rowY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                }
                Gfx.addArea(g, 11,
                        offsetX - 1, rowY - 1,
                        boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | row, TouchOption.of(16));
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(fontSpec("10,,+1"), b.name, offsetX + 20, rowY);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(fontSpec("10,,+1"), formatText("<0>\u4e2a", b.stock),
                        boxPanel[7] - 10 - 3, rowY, 4);
                g.setColor(Graphics.rgb(30, 30, 30));
                game.drawIcon(g, offsetX, rowY - 3, b.icon);

                if (selected == row) {
                    game.sprites.frames[1].draw(g, offsetX - 10, rowY + 6, game.sprites.images);
                }
                rowY += 16;
            }

            // The separator sits 37 px above the bottom edge. The 32 px description box is drawn
            // just under it.
            offsetY = boxPanel[8] - 21 - 16;
            g.setColor(Graphics.rgb(133, 207, 242));
            g.drawLine(boxPanel[9] + 2, offsetY, boxPanel[7] - 3, offsetY);
            offsetY += 4;

            Clue use = null;
            // The guard keeps an empty or shorter list from indexing past bounds. In that case no
            // description is drawn.
            if (selected < bounds.length) {
                use = game.clues[bounds[selected]];
            }
            if (use != null) {
                TextBox.draw(g, use.description, boxPanel[9] + 10,
                        offsetY, boxPanel[7] - boxPanel[9] - 20, 32.0F,
                        Graphics.rgb(30, 30, 30), 4);
            }

            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u70b9\u51fb\u4f7f\u7528", 120.0F, footerY, 2);
        } else if (state == 25) {
            // items usable on a facility
            int boxPanel[] = measurePanel(g, 218, 186, "\u7269\u54c1\u4e00\u89c8", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, bounds.length, 5, 0, 0x00020000);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString(facility.name, offsetX, offsetY);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u6240\u6709", boxPanel[7] - 10, offsetY, 4);
            offsetY = boxPanel[6] + 7;

            for (int row = scrollOffset, rowY = offsetY;
                 row < scrollOffset + 5 && row < bounds.length; row++) {

                int index = bounds[row];
                Clue b = game.clues[index];

                if (selected == row) {
                    g.setColor(Game.selectColor);
                    g.fillRect(offsetX - 1, rowY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                }

                Gfx.addArea(g, 11,
                        offsetX - 1, rowY - 1,
                        boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | row, TouchOption.of(16));
                g.setColor(Graphics.rgb(30, 30, 30));
                // items that are used up are greyed out
                if (b.stock <= 0) {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }
                g.drawString(fontSpec("10,,+1"), b.name, offsetX + 20, rowY);
                g.drawString(fontSpec("10,,+1"), formatText("<0>\u4e2a", b.stock),
                        boxPanel[7] - 10, rowY, 4);
                game.drawIcon(g, offsetX, rowY - 3, b.icon);
                if (selected == row) {
                    game.sprites.frames[1].draw(g, offsetX - 10, rowY + 6, game.sprites.images);
                }
                rowY += 16;
            }

            offsetY = boxPanel[8] - 21 - 16;
            g.setColor(Graphics.rgb(133, 207, 242));
            g.drawLine(boxPanel[9] + 2, offsetY, boxPanel[7] - 3, offsetY);
            offsetY += 4;

            Clue use;
            if (selected < bounds.length) {
                use = game.clues[bounds[selected]];
            } else {
                use = null;
            }
            if (use != null) {
                TextBox.draw(fontSpec("10,,+1"), g, use.description, boxPanel[9] + 10,
                        offsetY, boxPanel[7] - boxPanel[9] - 20, 32.0F,
                        Graphics.rgb(30, 30, 30), 4);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u4f7f\u7528\u6b21\u6570", boxPanel[7] - 10 - 42, offsetY + 16, 4);
                g.setColor(Graphics.rgb(30, 30, 30));
                // facility.itemCounts is indexed by item id, not by row.
                String s = formatText("<0> \u6b21", facility.itemCounts[use.id]);
                offsetY += 16;
                g.drawString(s, boxPanel[7] - 10, offsetY, 4);
            }
            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u70b9\u51fb\u4f7f\u7528", 120.0F, footerY, 2);
        } else if (state == 27) {
            // investment plan details
            int boxPanel[] = measurePanelAlt(g, 218, 202, "\u6295\u8d44\u4f01\u5212\u4e66", 8, 8, 21, 80,
                    bounds.length > 1 ? 7 : 4);
            // cursor, not selected, picks the plan on this page, so it must be within bounds.
            Building b = game.buildings[bounds[cursor]];
            int offsetX = boxPanel[9] + 10;
            int offY = boxPanel[6] + 7 + 6;
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u300e " + b.name + " \u300f", 120.0F, offY, 2);
            // The plan is counted on every draw while it is flagged new.
            if (b.isNew) {
                game.sprites.draw(g, offsetX - 5, offY + 2 - 10, 45);
                counts[b.id]++;
            }
            offY += 22;
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u6982\u8981", offsetX, offY);
            int textY = offY + 16;
            TextBox.draw(g, b.description, offsetX, textY, boxPanel[7] - 10 - offsetX, 48.0F,
                    Graphics.rgb(30, 30, 30), 4);
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(game.buildingTypes[b.visitorType].name, boxPanel[7] - 50, textY + 48 + 2, 4);
            int spriteX = boxPanel[7] - 10 - 20;
            int spriteY = textY + 48 + 12 + 2;
            // A visitor type with a sprite of -1 is drawn with drawVisitor instead of drawSprite.
            if (game.buildingTypes[b.visitorType].spriteId != -1) {
                game.drawPortrait(g, spriteX, spriteY, 1, 0, game.buildingTypes[b.visitorType].spriteId);
            } else {
                game.drawBuilding(g, spriteX, spriteY, 0, 0, 1, game.buildingTypes[b.visitorType]);
            }
            int infoY = boxPanel[8] - 32 - 4;
            if (b.kind == 0) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u671f\u95f4", offsetX, infoY);
                String s = "";
                // duration shown as months of four weeks plus weeks
                int weeks = b.duration / 86400;
                if (weeks / 4 > 0 && weeks % 4 > 0) {
                    // localize takes its <0> and <1> arguments separated by a tab.
                    s = formatLabel("\u7ea6 <0>\u4e2a\u6708 <1>\u5468", weeks / 4 + "\t" + weeks % 4);
                } else if (weeks / 4 > 0 && weeks % 4 == 0) {
                    s = formatText("\u7ea6 <0>\u4e2a\u6708", weeks / 4);
                } else if (weeks / 4 == 0 && weeks % 4 > 0) {
                    s = formatText("\u7ea6 <0>\u5468", weeks % 4);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(s, boxPanel[7] - 10, infoY, 4);
            } else if (b.kind == 1) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u5230\u8fbe\u9884\u5b9a", offsetX, infoY);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(formatText("\u7fcc\u65e5 AM<0>\u65f6\u5f00\u59cb", 10), boxPanel[7] - 10, infoY, 4);
            }
            infoY += 16;
            // Running plans (status 2 or 4) show a sprite in place of the cost row.
            if (b.status != 2 && b.status != 4) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u8d39\u7528", offsetX, infoY);
                if (b.kind == 3) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString("\u65f6\u4ef7", boxPanel[7] - 10, infoY, 4);
                } else {
                    int deposit = b.cost();
                    g.setColor(Graphics.rgb(30, 30, 30));
                    if (game.vars.longs[0] < deposit) {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    }
                    g.drawString(formatMoney((long) deposit), boxPanel[7] - 10, infoY, 4);
                }
            } else {
                // Nudges the sprite one pixel lower than the text rows.
                infoY++;
                game.sprites.draw(g, 120.0F, infoY + 2, 73);
            }
            int footerY = paddedValue(boxPanel[8]);
            // Uses b.cost() for every kind, including kind 3 whose row shows no fixed price.
            int cost = b.cost();
            g.setColor(Graphics.rgb(0, 0, 0));
            // the button is greyed out when it cannot be used
            if (game.vars.longs[0] < cost || b.status == 2 || b.status == 4) {
                g.setColor(Graphics.rgb(128, 128, 128));
            }
            int button[] = measureTextAligned(g, "\u6295\u8d44", 120, footerY, 2, true, 10, true);
            // The touch area is registered whether or not the button is greyed. Only the colour
            // differs here.
            Gfx.addArea(g, 2, button[0], button[1], button[2], button[3]);
        } else if (state == 28) {
            // maintenance cost details
            int boxPanel[] = measurePanel(g, 218, 186, "\u7ef4\u6301\u8d39\u8be6\u7ec6", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            // A tag of -1 and no addTouchArea calls below: rows on this page are display only.
            drawBar(g, boxPanel, entries.size(), 7, 0, -1);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u540d\u79f0", boxPanel[9] + 10, offsetY);
            g.drawString("\u5efa\u7b51", boxPanel[7] - 80, offsetY, 4);
            g.drawString("\u7ef4\u6301\u8d39", boxPanel[7] - 10, offsetY, 4);
            int rowY = boxPanel[6] + 7;
            // Seven fixed slots. Slots past the end of entries are left empty and advance nothing.
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    // {facility type, buildings, cost}
                    int[] entry = (int[]) entries.elementAt(index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), game.facilities[entry[0]].name, offsetX, rowY);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), String.valueOf(entry[1]), boxPanel[7] - 86, rowY, 4);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), formatMoney((long) entry[2]), boxPanel[7] - 10, rowY, 4);
                    rowY += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5408\u8ba1", boxPanel[9] + 10, footerY);
            g.setColor(Graphics.rgb(0, 0, 0));
            // amount is printed as the total in the middle column. amount also serves as the
            // result index in state 35.
            g.drawString(String.valueOf(amount), boxPanel[7] - 86, footerY, 4);
            g.drawString(formatMoney((long) index), boxPanel[7] - 10, footerY, 4);
        } else if (state == 28) {
            int boxPanel[] = measurePanel(g, 218, 186, "\u7ef4\u6301\u8d39\u8be6\u7ec6", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, entries.size(), 7, 0, -1);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u540d\u79f0", boxPanel[9] + 10, offsetY);
            g.drawString("\u5efa\u7b51\u6570", boxPanel[7] - 80, offsetY, 4);
            g.drawString("\u7ef4\u6301\u8d39", boxPanel[7] - 10, offsetY, 4);
            int rowY = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    int[] entry = (int[]) entries.elementAt(index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), game.facilities[entry[0]].name, offsetX, rowY);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), String.valueOf(entry[1]), boxPanel[7] - 86, rowY, 4);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), formatMoney((long) entry[2]), boxPanel[7] - 10, rowY, 4);
                    rowY += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5408\u8ba1", boxPanel[9] + 10, footerY);
            g.setColor(Graphics.rgb(0, 0, 0));
            g.drawString(String.valueOf(amount), boxPanel[7] - 86, footerY, 4);
            g.drawString(formatMoney((long) index), boxPanel[7] - 10, footerY, 4);
        } else if (state == 30) {
            // facility types with their buildings and revenue
            int boxPanel[] = measurePanel(g, 218, 186, "\u8bbe\u65bd\u4e00\u89c8", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, bounds.length, 7, 0, 0x00020000);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u540d\u79f0", boxPanel[9] + 10, offsetY);
            g.drawString("\u5efa\u7b51", boxPanel[7] - 90, offsetY, 4);
            g.drawString("\u4e0a\u6708\u6536\u76ca", boxPanel[7] - 10, offsetY, 4);
            int rowY = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < bounds.length) {
                    // -1 stands for the "all" row
                    Building2 type;
                    if (bounds[index] != -1) {
                        type = game.facilities[bounds[index]];
                    } else {
                        type = null;
                    }
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, rowY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addArea(g, 11, offsetX - 1, rowY - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);
                    String name = "\u5168\u90e8";
                    if (type != null) {
                        name = type.name;
                    }
                    if (type != null) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                    } else {
                        g.setColor(Graphics.rgb(60, 100, 200));
                    }
                    g.drawString(fontSpec("10,,+1"), name, offsetX, rowY);
                    int revenue = 0;
                    int built;
                    // The row for all types sums built counts and revenue over every listed type
                    // id.
                    if (type == null) {
                        built = 0;
                        for (int i = 0; i < bounds.length; i++) {
                            int id = bounds[i];
                            if (id != -1) {
                                // Only game.ships[0] is counted.
                                built += game.maps[0].unitsByType[id].size();
                                revenue += game.facilities[id].revenue;
                            }
                        }
                    } else {
                        built = game.maps[0].unitsByType[type.typeId].size();
                        revenue = type.revenue;
                    }
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), formatText("<0>\u4e2a", built), boxPanel[7] - 90, rowY, 4);
                    if (revenue < 0) {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                    }
                    g.drawString(fontSpec("10,,+1"), formatMoney((long) revenue), boxPanel[7] - 10, rowY, 4);
                    if (selected == index) {
                        game.sprites.frames[1].draw(g, offsetX - 10, rowY + 6, game.sprites.images);
                    }
                    rowY += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5408\u8ba1", offsetX, footerY);
            int sum = 0;
            for (int i = 0; i < bounds.length; i++) {
                if (bounds[i] != -1) {
                    Building2 type = game.facilities[bounds[i]];
                    // A type revenue of -1 is left out of the footer total.
                    if (type.revenue != -1) {
                        sum += type.revenue;
                    }
                }
            }
            g.setColor(Graphics.rgb(30, 30, 30));
            // Subtracts one for the row for all types and clamps at 0, so an empty list shows 0.
            g.drawString(formatText("<0>\u79cd\u7c7b", Game.max(bounds.length - 1, 0)), offsetX + 65, footerY, 4);
            if (sum < 0) {
                g.setColor(Graphics.rgb(200, 0, 0));
            } else {
                g.setColor(Graphics.rgb(30, 30, 30));
            }
            g.drawString(formatMoney((long) sum), boxPanel[7] - 10, footerY, 4);
        } else if (state == 31) {
            // built facilities
            int boxPanel[] = measurePanelAlt(g, 218, 186,
                    (facility != null ? facility.name : "\u5168\u90e8\u8bbe\u65bd") + localize("\u4e00\u89c8"),
                    8, 24, 21, 80, 7);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, entries.size(), 7, 0, 0x00020000);

            g.setColor(Graphics.rgb(60, 100, 200));
            // cursor picks the column set. 0 shows quality, charm and cost. Any other value shows
            // yearly users and last month's revenue.
            if (cursor == 0) {
                g.drawString("\u540d\u79f0", boxPanel[9] + 10, offsetY);
                g.drawString("\u54c1\u8d28", boxPanel[7] - 100 + 3, offsetY, 4);
                g.drawString("\u9b45\u529b", boxPanel[7] - 65 + 2, offsetY, 4);
                g.drawString("\u8d39\u7528", boxPanel[7] - 10, offsetY, 4);
            } else {
                g.drawString("\u540d\u79f0", boxPanel[9] + 10, offsetY);
                g.drawString("\u5e74\u5ea6\u4f7f\u7528", boxPanel[7] - 90, offsetY, 4);
                g.drawString("\u4e0a\u6708\u6536\u76ca", boxPanel[7] - 10, offsetY, 4);
            }
            int rowY = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    Unit2 b = (Unit2) entries.elementAt(index);
                    String name = b.name;
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, rowY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addArea(g, 11, offsetX - 1, rowY - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), name, offsetX, rowY);
                    if (cursor == 0) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), String.valueOf(b.getMaxY()), boxPanel[7] - 100, rowY, 4);
                        // A charm of 0 shows as "--" instead of a value.
                        if (b.powerValue == 0) {
                            g.drawString(fontSpec("10,,+1"), "--", boxPanel[7] - 65, rowY, 4);
                        } else {
                            game.drawNumber(g, 74, "", b.powerValue, "", boxPanel[7] - 65, rowY, 0, 4);
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), formatMoney((long) b.getMaxX()), boxPanel[7] - 10, rowY, 4);
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), formatText("<0>\u4eba", b.countQueued()), boxPanel[7] - 90, rowY, 4);
                        if (b.supplyBonus < 0) {
                            g.setColor(Graphics.rgb(200, 0, 0));
                        }
                        g.drawString(fontSpec("10,,+1"), formatMoney((long) b.supplyBonus), boxPanel[7] - 10, rowY, 4);
                    }

                    // The row marker appears only while the panel is active, though the highlight
                    // is always drawn.
                    if (selected == index && Game.isActive(this)) {
                        game.sprites.frames[1].draw(g, offsetX - 10, rowY + 6, game.sprites.images);
                    }
                    rowY += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);

            g.setColor(Graphics.rgb(60, 100, 200));
            if (facility != null) {
                g.drawString("\u70b9\u51fb\u79fb\u52a8\u81f3\u8be5\u8bbe\u65bd", 120.0F, footerY, 2);
            } else {
                // No bounds check: when facility is null, entries must be non-empty and selected
                // must be within range.
                Unit2 fac = (Unit2) entries.elementAt(selected);
                g.drawString(fac.type.name, offsetX, footerY);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(formatLabel("\u4f4f\u6240(<0>F <1>,<2>)",
                                fac.position.floor - fac.map.getFloorCount() + 1 + "\t"
                                        + (int) fac.position.x + "\t"
                                        + (int) fac.position.y),
                        boxPanel[7] - 10, footerY, 4);
            }
        } else if (state == 32) {
            // passengers by visitor type
            int boxPanel[] = measurePanel(g, 218, 186, "\u4e58\u8239\u65c5\u5ba2\u4e00\u89c8", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, bounds.length, 7, 0, 0x00020000);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u540d\u79f0", boxPanel[9] + 10 + 30, offsetY);
            g.drawString("\u7c89\u4e1d", boxPanel[7] - 50, offsetY, 4);
            g.drawString("\u4eba\u6570", boxPanel[7] - 10, offsetY, 4);

            int rowY = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < bounds.length) {
                    BuildingType b = game.buildingTypes[bounds[index]];
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, rowY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addArea(g, 11, offsetX - 1, rowY - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);
                    game.drawBuilding(g, offsetX + 8, rowY + 12, 0, 0, 1, b, 0);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), b.name, offsetX + 30, rowY);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // counts is indexed by row on this page. The footer sums its first
                    // bounds.length entries.
                    g.drawString(fontSpec("10,,+1"), formatText("<0>\u4eba", counts[index]),
                            boxPanel[7] - 10, rowY, 4);
                    game.drawNumber(g, 29, "", b.fans, "", boxPanel[7] - 50, rowY, 0, 4);
                    if (selected == index) {
                        game.sprites.frames[1].draw(g, offsetX - 10, rowY + 6, game.sprites.images);
                    }
                    rowY += 16;
                }
            }

            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5408\u8ba1", offsetX, footerY);
            int sum = 0;
            for (int i = 0; i < bounds.length; i++) {
                sum += counts[i];
            }
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(formatText("<0>\u79cd\u7c7b", bounds.length), offsetX + 65, footerY, 4);
            g.drawString(formatText("<0>\u4eba", sum), boxPanel[7] - 10, footerY, 4);
        } else if (state == 33) {
            // passengers of one visitor type
            int boxPanel[] = measurePanel(g, 218, 186, building.name + localize("\u4e00\u89c8"), 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, entries.size(), 7, 0, 0x00020000);

            game.drawBuilding(g, boxPanel[9] + 15, offsetY + 14, 0, 0, 1, building);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u623f\u95f4", boxPanel[9] + 30, offsetY);
            g.drawString("\u5ba2\u79cd", boxPanel[7] - 75, offsetY, 4);
            g.drawString("\u6240\u6301\u91d1", boxPanel[7] - 10, offsetY, 4);
            int rowY = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    Unit ppl = (Unit) entries.elementAt(index);
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, rowY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addArea(g, 11, offsetX - 1, rowY - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // Units without a room leave the name column blank.
                    if (ppl.target != null) {
                        String name = ppl.target.name;
                        // A room that is not standalone is listed under its parent's name.
                        if (!ppl.target.reversed) {
                            name = ppl.target.type.name;
                        }
                        g.drawString(fontSpec("10,,+1"), name, offsetX, rowY);
                    }
                    // A unit is special when specialId is not -1 or the owner type has flag 256.
                    // Otherwise travelType 0 picks the first label and any other value the second.
                    String category = ppl.faction == -1 && !building.hasFlag(256)
                            ? ppl.count == 0 ? "\u65c5\u884c\u5ba2" : "\u79fb\u52a8\u5ba2"
                            : "\u7279\u5225\u5ba2";
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), category, boxPanel[7] - 75, rowY, 4);
                    g.drawString(fontSpec("10,,+1"), formatMoney((long) ppl.height), boxPanel[7] - 10, rowY, 4);
                    if (selected == index) {
                        game.sprites.frames[1].draw(g, offsetX - 10, rowY + 6, game.sprites.images);
                    }
                    rowY += 16;
                }
            }

            int footerY = paddedValue(boxPanel[8]);
            // No footer text when the list is empty or selected is past its end.
            if (selected < entries.size()) {
                // A unit whose location type is 1 gets the first message instead of the tracking
                // hint.
                if (((Unit) entries.elementAt(selected)).map.mapIndex == 1) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u8239\u5185\u6ca1\u6709", 120.0F, footerY, 2);
                } else {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u70b9\u51fb\u8ffd\u8e2a\u6b64\u4eba", 120.0F, footerY, 2);
                }
            }
        } else if (state == 34) {
            // charm ranking
            int boxPanel[] = measurePanel(g, 218, 186, "\u9b45\u529b\u6392\u540d", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);
            drawBar(g, boxPanel, bounds.length, 7, 0, 0x00020000);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u6700\u5177\u9b45\u529b\u8bbe\u65bdTOP10", 120.0F, offsetY, 2);

            int rowY = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < bounds.length) {
                    // bounds holds indexes into game.ships[0].facilities here, not type ids.
                    Unit2 b = (Unit2) game.maps[0].units.elementAt(bounds[index]);
                    String name = b.name;
                    // Facilities that are not standalone are prefixed with their parent's name.
                    String label = !b.reversed ? b.type.name + " " + name : name;

                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, rowY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addArea(g, 11, offsetX - 1, rowY - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);

                    g.setColor(Graphics.rgb(60, 100, 200));
                    // Rank is 1-based: row 0 shows as rank 1.
                    g.drawString(fontSpec("10,,+1"), formatText("<0>\u4f4d", index + 1), offsetX, rowY);

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), label, offsetX + 24, rowY);

                    if (b.powerValue == 0) {
                        g.drawString(fontSpec("10,,+1"), "--", boxPanel[7] - 10, rowY, 4);
                    } else {
                        game.drawNumber(g, 74, "", b.powerValue, "", boxPanel[7] - 10, rowY, 0, 4);
                    }

                    if (selected == index) {
                        game.sprites.frames[1].draw(g, offsetX - 10, rowY + 6, game.sprites.images);
                    }
                    rowY += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u70b9\u51fb\u79fb\u52a8\u81f3\u8be5\u8bbe\u65bd", 120.0F, footerY, 2);
        } else if (state == 35) {
            // facility combination entry
            int boxPanel[] = measurePanelAlt(g, 218, 154, "\u76f8\u6027\u8f9e\u5178 ", 8, 24, 21, 80,
                    bounds.length > 1 ? 7 : 4);
            int offsetY = indent(boxPanel[6]);

            // cursor picks the combination, so it must be within bounds.
            Location r = game.locations[bounds[cursor]];
            String name = r.label;
            // Each ingredient's type name is appended. A required count above one adds "x" and the
            // count, for example x2.
            for (int i = 0; i < r.requirements.length; i++) {
                name = name + localize(" \u548c ") + game.facilities[r.requirements[i][0]].name;
                if (r.requirements[i][1] > 1) {
                    name = name + "x" + r.requirements[i][1];
                }
            }
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(name, 120.0F, offsetY, 2);

            if (r.isNew) {
                game.sprites.draw(g, boxPanel[9] + 10, boxPanel[6] + 5, 45);
            }
            int offY = boxPanel[6] + 7;

            // one column for the result followed by one per ingredient
            int len = r.requirements.length + 1;
            for (int cr = 0; cr < len; cr++) {
                int size[] = game.cellRange(boxPanel[9] + 10, boxPanel[7] - 10, 10, cr, len);
                int index = -1;
                // An amount of -1 means no result is picked. The result column then shows a text
                // placeholder in place of a facility.
                if (amount != -1) {
                    index = r.types[amount];
                }
                // Columns after the first always show their ingredient type, whatever amount
                // holds.
                if (cr > 0) {
                    index = r.requirements[cr - 1][0];
                }
                g.setClip(size[0], offY, size[1] - size[0], 60.0F);

                if (index == -1) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    int left = size[0];
                    g.drawString("\u8fd8\u6709", (size[1] - size[0]) / 2 + left, offY + 60 - 21, 2);
                } else {
                    int centerX = size[0] + (size[1] - size[0]) / 2;
                    int bottom = offY + 60;
                    game.drawFacility(g, game.facilities[index], centerX - 22, bottom - 21, false, true);
                    if (cr > 0 && r.requirements[cr - 1][1] > 1) {
                        // The count badge is drawn only for ingredients needed more than once,
                        // aligned to the column's right edge.
                        game.drawNumber(g, 44, "<", r.requirements[cr - 1][1], "", size[1], bottom - 10, 0, 4);
                    }
                }
                g.resetClip();
            }
            offsetY = boxPanel[8] - 20;

            String text = "<co=3c64c8>" + r.title() + "</co> " + r.effectText;

            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawRichString(text, 120.0F, offsetY, 2);

            int footerY = paddedValue(boxPanel[8]);

            // buildable once a result type and every ingredient type are available
            boolean can = false;
            // Any result type with status 1 is enough to start as buildable. An empty results
            // array leaves can false.
            for (int i = 0; i < r.types.length; i++) {
                if (game.facilities[r.types[i]].status == 1) {
                    can = true;
                }
            }
            // Every ingredient type must then have status 1. The loop stops at the first one that
            // does not.
            for (int i = 0; i < r.requirements.length && can; i++) {
                if (game.facilities[r.requirements[i][0]].status == 1) {
                    can = true;
                } else {
                    can = false;
                }
            }
            if (!can) {
                g.setColor(Graphics.rgb(200, 0, 0));
                g.drawString("\u8fd8\u4e0d\u80fd\u5efa\u9020", 120.0F, footerY, 2);
            } else {
                // Counts existing combinations on game.ships[0] only, keyed by the combination
                // index from bounds.
                int comboCount = game.maps[0].matchCount(bounds[cursor]);
                g.setColor(Graphics.rgb(60, 100, 200));
                if (comboCount <= 0) {
                    g.drawString("\u8239\u5185\u4e0d\u5b58\u5728", 120.0F, footerY, 2);
                } else {
                    g.drawString(formatText("\u8239\u5185\u6709 <0>\u4e2a\u5b58\u5728", comboCount), 120.0F, footerY, 2);
                }
            }

            // Counted on every draw of this page, for the id of the shown combination.
            counts[r.index]++;
        } else {
            drawNextPages(g);
        }
    }

    /**
     * Grows cells by one entry on each call, copying the existing segments. A null array is
     * treated as empty.
     */
    private void addSegment(int startCell, int count)
    {
        if (cells == null)
        {
            cells = new int[0][];
        }
        int[][] newCells = new int[cells.length + 1][];
        if (cells.length > 0)
        {
            System.arraycopy(cells, 0, newCells, 0, cells.length);
        }
        int[] segment = new int[] { startCell, 1 };
        newCells[newCells.length - 1] = segment;
        cells = newCells;
    }

    private void drawNextPages(Graphics canvas)
    {
        // State 37 only shows the plan. State 38 also draws the selection and registers touch
        // areas for changing it.
        if (state == 37 || state == 38)
        {
            String title = state == 38
                    ? (game.vars.ints[1] == 3 ? "游览计划变更(上半期)" : "游览计划变更(下半期)")
                    : "游览计划";
            int[] layout = measurePanelAlt(canvas, 218, 202, title, 8, 8, 21, 80, 4);
            int period = game.vars.ints[48];
            int mapX = layout[9] + 2;
            int mapY = layout[6];
            int mapW = layout[7] - layout[9];
            // Clips to the map so scrolling and bouncing sprites do not spill outside it. The clip
            // is reset before the frame is drawn.
            canvas.setClip(layout[9], layout[6], mapW, 67.0F);
            game.mapSprites.draw(canvas, mapX, mapY, 1, 0);
            game.mapSprites.draw(canvas, mapX + 38, mapY + 8, 6, 0);
            game.mapSprites.draw(canvas, mapX + 120, mapY + 4, 6, 1);
            game.mapSprites.draw(canvas, mapX + 170, mapY + 10, 6, 2);
            // The angle steps 12 degrees per tick, so one cycle takes 30 ticks.
            int wave = Game.wave(tick * 12 % 360, 2);
            int stride = mapW / game.tourRoute.length;
            for (int slotIndex = 0; slotIndex < game.tourRoute.length; slotIndex++)
            {
                int itemIndex = game.tourRoute[slotIndex];
                int centerX = stride / 2 + mapX + stride * slotIndex;
                int centerY = mapY + 67 - 6;
                if (itemIndex != -1)
                {
                    game.mapSprites.draw(canvas, centerX, centerY + wave - 3, 4, game.cards[itemIndex].id);
                }
                if (slotIndex != 0)
                {
                    game.sprites.draw(canvas, centerX - stride / 2, centerY - 18, 107);
                }
            }
            // 0..10 repeating every 11 ticks. Drawing at scroll - 11 makes the strip loop
            // seamlessly.
            int scroll = tick % 11;
            game.mapSprites.draw(canvas, mapX + scroll - 11, mapY + 67 - 1, 2, 0);

            boolean boldPeriod = period % 2 == 1;
            int scrollPos;
            int countdownRemain;
            if (boldPeriod)
            {
                // 以出发时刻为起点, 计算本区段的总时长与已经过的时间 (跨越零点时加一天)
                int departTime = game.vars.ints[52];
                // Going by the comment above, 86400 is one day. A departure before 57600 is moved
                // to the next day. For a departure at 72000 the section length is 86400 - 72000 +
                // 18000 = 32400.
                int countdownEnd = departTime < 57600 ? departTime + 86400 : departTime;
                countdownRemain = 86400 - countdownEnd + 18000;
                int now = game.getGameSeconds();
                // If the current time is earlier than the departure, it has passed midnight, so a
                // day is added. With departure 72000 and now 3600: 90000 - 72000 = 18000 elapsed.
                scrollPos = (now < game.vars.ints[52] ? now + 86400 : now) - game.vars.ints[52];
            }
            else
            {
                scrollPos = 0;
                countdownRemain = 0;
            }
            int bounce = Game.wave(tick * 8 % 360, 2);
            if (bounce > 0)
            {
                // Only the positive half of the wave is halved, so the bob is uneven in its two
                // directions.
                bounce /= 2;
            }
            // Two period values share each stage. An even value means the marker rests on the
            // slot; an odd value means it is travelling to the next slot.
            int currentStage = period / 2;
            if (boldPeriod)
            {
                // The marker moves from this stage's slot toward the next one in proportion to
                // elapsed time. With the figures above it is 18000/32400 of a stride past the
                // slot. The multiply comes before the divide so the fraction is not truncated to
                // zero.
                int markerX = stride / 2 + mapX + currentStage * stride + scrollPos * stride / countdownRemain;
                game.mapSprites.draw(canvas, markerX, mapY + 67 + bounce, 3, 0);
                if (currentStage == game.tourRoute.length - 1)
                {
                    // From the last stage a second marker slides in from one stride left of slot
                    // 0. The marker appears to wrap around to the start.
                    game.mapSprites.draw(canvas, mapX - stride / 2 + scrollPos * stride / countdownRemain, mapY + 67 + bounce, 3, 0);
                }
            }
            else
            {
                int markerX = stride / 2 + mapX + currentStage * stride;
                game.mapSprites.draw(canvas, markerX, mapY + 67 + bounce, 3, 0);
            }
            int runX = mapX + -(tick % 11);
            game.mapSprites.draw(canvas, runX, mapY - 1 + 67 + 7, 2, 1);

            canvas.resetClip();
            canvas.setColor(Graphics.rgb(153, 217, 249));
            canvas.fillRect(layout[9], layout[6] - 2, layout[7] - layout[9] - 1, 70.0F);
            canvas.setColor(Graphics.rgb(133, 207, 242));
            canvas.fillRect(layout[9] + 1, layout[6] - 2 + 1, layout[7] - layout[9] - 3, 68.0F);
            game.sprites.draw(canvas, layout[9], layout[6] - 2, 3, 4);
            game.sprites.draw(canvas, layout[7], layout[6] - 2, 3, 5);
            game.sprites.draw(canvas, layout[7], layout[6] - 2 + 67 + 4, 3, 6);
            game.sprites.draw(canvas, layout[9], layout[6] - 2 + 67 + 4, 3, 7);
            int portraitY = layout[6] + 67 + 8;
            for (int slotIndex = 0; slotIndex < game.tourRoute.length; slotIndex++)
            {
                int[] slotBox = game.cellRange(layout[9] + 2, layout[7] - 2, 0, slotIndex, game.tourRoute.length);
                int itemIndex = game.tourRoute[slotIndex];
                int portraitX = slotBox[0] + (slotBox[1] - slotBox[0]) / 2;
                game.sprites.draw(canvas, portraitX, portraitY, 105, slotIndex == 0 ? 0 : 1);
                canvas.setColor(Graphics.rgb(30, 30, 30));
                if (itemIndex != -1)
                {
                    canvas.drawString(game.cards[itemIndex].name, portraitX, portraitY + 19, 2);
                }
                if (state == 38 && slotIndex == selected)
                {
                    game.sprites.draw(canvas, portraitX, portraitY, 106);
                }
                if (state == 38)
                {
                    int[] polyRegion = game.sprites.frames[105].frameData(slotIndex == 0 ? 0 : 1, 0);
                    // The touch area is padded by 15 on every side. The slot index is carried in
                    // the low bits of the 0x20000 id.
                    Gfx.addArea(canvas, 3, polyRegion[6] + portraitX - 15, polyRegion[7] + portraitY - 15, polyRegion[4] + 30, polyRegion[5] + 30, 0x20000 | slotIndex);
                }
            }
            if (state == 38)
            {
                int[] selectRegion = game.cellRange(layout[9] + 2, layout[7] - 2, 0, selected, game.tourRoute.length);
                game.sprites.draw(canvas, selectRegion[0] + (selectRegion[1] - selectRegion[0]) / 2 + 32, portraitY + 22, 0);
            }

            int hintY = layout[8] - 5 - 16 - 16;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            String hintText = "";
            if (game.tourRoute[0] == -1)
            {
                hintText = "<po=cm>开始地点未设置</co>";
            }
            else if (game.tourRoute[1] == -1 && game.tourRoute[game.tourRoute.length - 1] == -1)
            {
                // Only reported when both the second slot and the last slot are empty.
                hintText = "<po=cm>观光地点未设置</co>";
            }
            else if (game.tourRoute.length == 2)
            {
                hintText = formatLabel("承载<co=3c64c8><0></co>的住民去<co=3c64c8><1></co>游玩的路线", game.cards[game.tourRoute[0]].name + "\t<co=3c64c8>" + game.cards[game.tourRoute[1]].name);
            }
            else if (game.tourRoute.length > 2)
            {
                hintText = formatLabel("承载<co=3c64c8><0></co>的住民去<co=3c64c8><1></co>和<co=3c64c8><2></co>游玩的路线", game.cards[game.tourRoute[0]].name + "\t" + game.cards[game.tourRoute[1]].name + "\t" + game.cards[game.tourRoute[2]].name);
            }
            TextBox.draw(canvas, hintText, layout[9] + 10, hintY, layout[7] - layout[9] - 20, 32.0F, Graphics.rgb(30, 30, 30), 6);
            int buttonTopY = layout[8] + 4;
            if (state == 37)
            {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("在4月和10月可以变更", 120.0F, buttonTopY, 2);
            }
            else
            {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("点击变更", 120.0F, buttonTopY, 2);
            }
        }
        else
        {
            drawCountryPanel(canvas);
        }
    }

    private void setRoute(String title, String items)
    {
        cursor = 0;
        selected = 0;
        baseX = 0;
        this.title = title;
        // An empty option list becomes a single option, so itemLabels always has at least one
        // label.
        if (items.length() == 0)
        {
            items = "了解";
        }
        itemLabels = StringUtil.split(items, "\t");
    }

    /**
     * Draws the facility screens selected by state. The same fields mean different things per state,
     * so check the state branch before reusing bounds, cursor, amount, index or animStep.
     * Branches on state: 46/48/51 show one country, 45/42/47 a country list, 39 residents, 43 an
     * investment result and 44 a tour result. Any other state falls through to drawStage.
     */
    private void drawCountryPanel(Graphics canvas)
    {
        if ((state == 46) || (state == 48) || (state == 51)) {
            String title = state == 48 ? "选择介绍的国家" : "国家信息";

            if (state == 51) {
                title = "选择开始地点";
            }

            int[] areas = measurePanelAlt(canvas, 218, 186, title, 8, 24, 21, 80, 4);

            // cursor must index bounds, and bounds must hold a valid card index here.
            Card card = game.cards[bounds[cursor]];

            int tx = areas[9] + 10;
            int ty = areas[6] - 16;

            game.sprites.draw(canvas, tx, ty - 4, 101, card.spriteIndex);

            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(card.name, 120.0F, ty, 2);

            int ix = areas[9] + 10;
            int iy = areas[6] + 10;

            // The 60x60 window clips the animated scene. clearClip must follow before the frame is
            // drawn around it.
            canvas.setClip(ix, iy, 60f, 60f);

            game.mapSprites.draw(canvas, ix, iy, 1, 0);
            game.mapSprites.draw(canvas, ix + 10, iy + 8, 6, 0);
            game.mapSprites.draw(canvas, ix + 58, iy + 1, 6, 1);

            // The phase wraps at 360, so at 12 per tick the bob repeats every 30 ticks.
            int waveY = Game.wave(12 * tick % 360, 2);
            game.mapSprites.draw(canvas, ix + 30, waveY + (iy + 60 - 6) - 3, 4, card.spriteIndex);

            // tick % 11 runs 0..10, so this strip scrolls right and jumps back every 11 ticks. The
            // next strip does the same leftwards.
            int shift = tick % 11;
            game.mapSprites.draw(canvas, shift + (ix - 11), iy - 1 + 60, 2, 0);

            shift = -(tick % 11);
            game.mapSprites.draw(canvas, shift + ix, iy - 1 + 60 + 7, 2, 1);

            canvas.resetClip();

            // Two outlines, 63 and 61 px, sit 2 and 1 px outside the 60 px window, with corner
            // sprites drawn on top.
            canvas.setColor(Graphics.rgb(153, 217, 249));
            canvas.drawRect(ix - 2, iy - 2, 63f, 63f);

            canvas.setColor(Graphics.rgb(133, 207, 242));
            canvas.drawRect(ix - 1, iy - 1, 61f, 61f);

            game.sprites.draw(canvas, ix - 2, iy - 2, 3, 12);
            game.sprites.draw(canvas, ix + 2 + 60, iy - 2, 3, 13);
            game.sprites.draw(canvas, ix + 2 + 60, iy + 2 + 60, 3, 14);
            game.sprites.draw(canvas, ix - 2, iy + 2 + 60, 3, 15);

            canvas.setColor(Graphics.rgb(60, 100, 200));
            int mx = ix + 60 + 10;
            int my = iy;
            canvas.drawString("海域", mx, my);

            game.drawIcon(canvas, areas[7] - 10 - 16, my - 2, game.areas[card.areaIndex].icon);

            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(game.areas[card.areaIndex].name, areas[7] - 10 - 16 - 5, my, 4);

            my += 16;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("人均收入", mx, my);

            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(formatMoney((long)card.income), areas[7] - 10, my, 4);

            my += 16;
            canvas.setColor(Graphics.rgb(60, 100, 200));
            canvas.drawString("集客力", mx, my);

            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(formatNumber((long)card.attraction), areas[7] - 10, my, 4);

            my += 16;
            if (state == 51) {
                my += 2;
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("得点", mx, my);

                // A score of 0 counts as not cleared and is shown as red text instead of a number.
                if (game.countryScores[card.scoreIndex] == 0L) {
                    canvas.setColor(Graphics.rgb(255, 0, 0));
                    canvas.drawString("未通关", areas[7] - 10, my, 4);
                }
                else {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(formatNumber(game.countryScores[card.scoreIndex]), areas[7] - 10, my, 4);
                }
            }

            if (state == 46) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("观光地开拓率", mx, my);

                // Integer percentage, truncated: 7 of 9 gives 77%. developTotal must be nonzero.
                String str = card.development * 100 / card.maxDevelopment + "%";

                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(str, areas[7] - 10, my, 4);

                int rowY = areas[8] - 42;
                int cellX = areas[9] + 10 + 2;

                for (int i = 0; i < card.unitIds.length; i++) {
                    BuildingType building = game.buildingTypes[card.unitIds[i]];

                    int iconY = rowY + 20;

                    // Only residents with status 1 or flag 64 get an animated sprite. The rest
                    // show placeholder sprite 125.
                    if ((building.status == 1) || (building.hasFlag(64))) {
                        // Sprite variant by fans: 80 or more gives 22, 10 to 79 gives 2, below 10
                        // gives 10.
                        int type = building.fans >= 80 ? 22 : (building.fans >= 10 ? 2 : 10);

                        // The frame advances once every frameDelays[type][1] ticks and wraps at
                        // the sprite's frame count.
                        game.drawBuilding(canvas, cellX + 11, iconY, type, tick / Game.itemTable[type][1] % game.charaSprites.frames[type].getFrameCount(), 1, building, 0);
                    }
                    else {
                        game.sprites.draw(canvas, cellX + 11, iconY, 125);
                    }

                    int dx = cellX;
                    int dy = iconY + 4;

                    Game.drawFramedBox(canvas, dx, dy - 1, 23, 14, 1, 255, 255, 255, 77, 62, 56);

                    if (building.status == 1) {
                        // The number is capped at 100, which uses a different alignment offset
                        // than smaller values.
                        if (building.fans >= 100) {
                            game.drawNumber(canvas, 71, 100L, dx + 23 - 1, dy + 1, 0, 4);
                        }
                        else {
                            game.drawNumber(canvas, 71, building.fans, dx + 23 - 3, dy + 1, 1, 4);
                        }
                    }

                    // Each cell is 26 px: a 23 px box plus a 3 px gap.
                    cellX += 26;
                }
            }
            else {
                int dy = areas[8] - 40;
                int dx = areas[9] + 10;

                String text = card.description;

                TextBox.draw(canvas, text, dx, dy, areas[7] - areas[9] - 20, 32.0F, Graphics.rgb(60, 100, 200), 4);
            }

            int sy = areas[8] + 4;

            if (state == 48) {
                canvas.setColor(Graphics.rgb(0, 0, 0));

                int weight = 2;

                int[] textArea = measureTextAligned(canvas, "介绍该国", 120, sy, 2, true, 10, true);
                Gfx.addArea(canvas, weight, textArea[0], textArea[1], textArea[2], textArea[3]);
            }
            else if (state == 51) {
                canvas.setColor(Graphics.rgb(0, 0, 0));

                int weight = 2;

                int[] textArea = measureTextAligned(canvas, "从该国出发", 120, sy, 2, true, 10, true);
                Gfx.addArea(canvas, weight, textArea[0], textArea[1], textArea[2], textArea[3]);
            }
            else {
                // The resident details button is greyed and disabled when the country has no
                // residents.
                boolean b = card.unitIds.length > 0;

                canvas.setColor(b ? Graphics.rgb(0, 0, 0) : Graphics.rgb(128, 128, 128));

                int weight = 2;

                int[] textArea = measureTextAligned(canvas, "住民详细情况情况", 120, sy, 2, b, 10, b);
                Gfx.addArea(canvas, weight, textArea[0], textArea[1], textArea[2], textArea[3]);
            }
        }
        else if (state == 45 || state == 42 || state == 47) {
            String title;
            int col1;
            int col2;
            int col3;

            if (state == 45) {
                title = "外国一览";

                // col1, col2 and col3 are the cursor values that pick each column pair, and -1
                // means unused. The headers and cells test col3 first, then -1, then col2, then
                // col1, and the first match wins.
                col1 = 1;
                col2 = 0;
                col3 = -1;
            }
            else if (state  == 42) {
                title = "选择投资国";

                col1 = 2;
                col2 = 1;
                col3 = 0;
            }
            else if (state == 47) {
                title = "选择变更国家";

                // A zero amount gives cursor 0 the attraction/tourism pair. Otherwise cursor 0
                // gets the fans/income pair.
                if (amount == 0) {
                    title = "选择变更国家";

                    col1 = 0;
                    col2 = 1;
                    col3 = -1;
                }
                else {
                    col1 = 1;
                    col2 = 0;
                    col3 = -1;
                }
            }
            else {
                title = "";
                col1 = col2 = col3 = -1;
            }

            int[] r = measurePanelAlt(canvas, 205, 187, title, 8, 24, 21, 80, 4);

            int rows = 6;
            int ix = r[9] + 10;
            int iy = r[6] - 16;

            // 131072 is 1 << 17, the same tag that the row tap areas below carry.
            drawBar(canvas, r, bounds.length, rows, 0, 131072);

            if (state != 42) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("计", ix, iy);

                canvas.drawRichString(formatText("<co=1e1e1e><0></co>国", bounds.length), ix + 50, iy, 4);
            }

            canvas.setColor(Graphics.rgb(60, 100, 200));
            if (this.cursor == col3) {
                canvas.drawString("费用", r[7] - 10, iy, 4);
            }
            else if (this.cursor == -1) {
                canvas.drawString("集客力", r[7] - 66, iy, 4);
                canvas.drawString("人均收入", r[7] - 10, iy, 4);
            }
            else if (this.cursor == -1) {
                canvas.drawString("粉丝数", r[7] - 66, iy, 4);
                canvas.drawString("观光率", r[7] - 10, iy, 4);
            }
            else if (this.cursor == col2) {
                canvas.drawString("集客力", r[7] - 66, iy, 4);
                canvas.drawString("观光率", r[7] - 10, iy, 4);
            }
            else if (this.cursor == col1) {
                canvas.drawString("粉丝数", r[7] - 66, iy, 4);
                canvas.drawString("人均收入", r[7] - 10, iy, 4);
            }

            if (state == 42) {
                String categoryName = "";

                if (currentProject.id == 0) {
                    categoryName = "产业";
                }
                else if (currentProject.id == 1) {
                    categoryName = "观光";
                }

                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(categoryName, ix, iy);
            }

            int j = scrollOffset;

            ix -= 4;
            iy += 7;

            // At most 6 rows are shown, starting at scrollOffset and stopping at the end of
            // bounds.
            while ((j < scrollOffset + 6) && (j < bounds.length)) {
                int cardIndex = bounds[j];
                Card card = cardIndex == -1 ? null : game.cards[cardIndex];

                // Countries already in game.slots get a tinted background, with slots[0] in its
                // own tint. The selection fill is drawn afterwards and covers it.
                if ((cardIndex != -1) && (this.state == 47) && ((Game.indexOf(game.tourRoute, cardIndex) != -1) == true) == true) {
                    if (cardIndex == game.tourRoute[0]) {
                        canvas.setColor(Graphics.rgb(200, 255, 255));
                    }
                    else {
                        canvas.setColor(Graphics.rgb(200, 255, 200));
                    }

                    float left = ix;
                    float top = iy - 3;
                    canvas.fillRect(left, top, r[7] - 10 - ix + 1, 18f);
                }

                if (selected == j) {
                    canvas.setColor(Game.selectColor);
                    canvas.fillRect(ix, iy - 3, r[7] - 10 - ix + 1, 18f);
                }

                // The area id packs the row index under the 1 << 17 tag, so a row index must stay
                // below 131072.
                Gfx.addArea(canvas, 11, ix, iy - 3, r[7] - 10 - ix + 1, 18, 1 << 17 | j);

                // A -1 entry is the cancel row and has no card.
                if (card == null) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(Font.get("10,,+1"), "[取消设置]", ix + 12, iy);
                }
                else {
                    game.sprites.draw(canvas, ix, iy - 3, 101, card.spriteIndex);

                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(Font.get("10,,+1"), card.name, ix + 32, iy);

                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    if (this.cursor == col3) {
                        int v = 0;

                        if (currentProject.id == 0) {
                            v = card.industryCost();
                        }
                        else if (currentProject.id == 1) {
                            v = card.tourismCost();
                        }

                        canvas.setColor(Graphics.rgb(30, 30, 30));

                        // A positive cost above the player's resources[0] is drawn in red.
                        if ((v > 0) && (game.vars.longs[0] < v)) {
                            canvas.setColor(Graphics.rgb(200, 0, 0));
                        }

                        canvas.drawString(Font.get("10,,+1"), formatMoney((long)v), r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == -1) {
                        canvas.drawString(Font.get("10,,+1"), String.valueOf(card.attraction), r[7] - 70, iy, 4);
                        canvas.drawString(Font.get("10,,+1"), formatMoney((long)card.income), r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == -1) {
                        canvas.drawString(Font.get("10,,+1"), String.valueOf(card.fanCount()), r[7] - 70, iy, 4);
                        canvas.drawString(Font.get("10,,+1"), card.development * 100 / card.maxDevelopment + "%", r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == col2) {
                        canvas.drawString(Font.get("10,,+1"), String.valueOf(card.attraction), r[7] - 70, iy, 4);
                        canvas.drawString(Font.get("10,,+1"), card.development * 100 / card.maxDevelopment + "%", r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == col1) {
                        canvas.drawString(Font.get("10,,+1"), String.valueOf(card.fanCount()), r[7] - 70, iy, 4);
                        canvas.drawString(Font.get("10,,+1"), formatMoney((long)card.income), r[7] - 10, iy, 4);
                    }
                }

                if (selected == j) {
                    game.sprites.frames[1].draw(canvas, ix - 6, iy + 3, game.sprites.images);
                }

                ++j;
                iy += 20;
            }

            ix = r[8];

            ix += 4;

            if (state == 45) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("点击查看明细", 120.0F, ix, 2);
            }
            else if (state == 42) {
                canvas.setColor(Graphics.rgb(60, 100, 200));

                if (currentProject.id == 0) {
                    canvas.drawString("点击投资产业", 120.0F, ix, 2);
                }
                else if (currentProject.id == 1) {
                    canvas.drawString("点击投资观光", 120.0F, ix, 2);
                }
            }
            else if (state == 47) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("点击变更", 120.0F, ix, 2);
            }
        }
        else if (state == 39) {
            int[] r = measurePanel(canvas, 218, 186, "住民一览", 8, 8, 8, 80, 4);

            int ix = r[9] + 10;
            int lineLeft = r[9] + 2;
            int lineRight = r[7] - 3;

            drawBar(canvas, r, bounds.length, 4, 0, -1);

            int iy = r[6] + 7;

            // Four rows of 38 px each (16 + 16 + 6). No separator follows the last row.
            for (int row = 0; row < 4; row++) {
                int j = scrollOffset + row;

                if (j < bounds.length) {
                    BuildingType resident = game.buildingTypes[bounds[j]];

                    // tick / 5 * 3 steps the frame by 3 every 5 ticks, wrapping at the frame
                    // count.
                    game.drawBuilding(canvas, ix + 10, iy + 24, 7, tick / 5 * 3 % game.charaSprites.frames[7].getFrameCount(), 1, resident);

                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(Font.get("10,,+1"), resident.name, ix + 30, iy);
                    canvas.drawString(Font.get("10,,+1"), formatMoney((long)resident.income()), r[7] - 10, iy, 4);

                    iy += 16;

                    canvas.setColor(Graphics.rgb(60, 100, 200));
                    canvas.drawString(Font.get("10,,+1"), "粉丝数", ix + 30, iy);

                    int gaugeX = r[7] - 10 - 24;

                    Game.drawRatingBar(canvas, gaugeX - 60, iy, game.sprites.frames[66], game.sprites.images, 0, 1000, 1000, 60, -1);
                    game.sprites.draw(canvas, gaugeX, iy, 66, 1);

                    if (resident != null) {
                        // gauge fill, 54 px wide at full scale
                        int fill = Game.min(resident.fans * 54 / 98, 54);

                        // 0 or 1 fans give 0 px, so nothing is drawn. 49 fans give 27 px, and 98
                        // or more give the full 54.
                        if (fill > 0) {
                            Game.drawRatingBar(canvas, gaugeX - 60 + 3, iy + 3, game.sprites.frames[67], game.sprites.images, 0, 1000, 1000, fill, -1);
                        }
                    }

                    game.drawNumber(canvas, 71, resident.fans, r[7] - 10, iy + 1, 0, 4);

                    iy += 16;

                    if (row < 3) {
                        canvas.setColor(Graphics.rgb(133, 207, 242));
                        canvas.drawLine(lineLeft, iy, lineRight, iy);
                        iy += 6;
                    }
                }
            }
        }
        else if (state == 43) {
            if (Game.isActive(this)) {
                int step = animStep;

                Card card = game.getCard(currentProject);

                int[] r = measurePanel(canvas, 205, 174, currentProject.name, 8, 24, 21, 80, 4);

                int y = r[6] - 16;

                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(card.name, 120.0F, y, 2);

                int anime = animIndexes[cursor];

                SpriteSet frame = animations[anime];

                int iBgY = r[6] + 1 + 4;

                frame.frames[0].draw(canvas, 31.0F, iBgY, frame.images, 0);

                canvas.setClip(32.0F, iBgY + 1, 177.0F, 78.0F);

                int groundY = iBgY;
                int buildingY = iBgY;

                // index 0 holds the scene at its lowered offsets, index 1 eases it up into place,
                // and index 2 draws it at rest.
                if (phase == 0) {
                    groundY += 36;
                    buildingY += 18;
                }
                else if (phase == 1) {
                    buildingY += Tween.ease(18, 0, 5, animStep - 10, 50);
                    groundY += Tween.ease(36, 0, 5, animStep - 10, 50);
                }

                int facadeY = buildingY + 79 - 47;

                if (phase == 0) {
                    int roofY = buildingY + 79 - 24;

                    frame.draw(canvas, 53.0F, roofY, 4, 0);
                    frame.draw(canvas, 145.0F, buildingY + 79 - 47, 6, 0);

                    // The mark plays for steps 20 through 40, with its own frame counted from 0.
                    if ((20 <= animStep) && (animStep <= 40)) {
                        game.drawMark(canvas, 129, facadeY - 30, delayFrames, animStep - 20);
                    }

                    // Before step 20 sprite 5 frame 0 is used. From step 20 sprite 7 advances one
                    // frame per step and holds on its last frame.
                    int facadeFrame = animStep < 20 ? 0 : Game.min(animStep - 20, frame.frames[7].getFrameCount() - 1);

                    frame.draw(canvas, 129.0F, facadeY, animStep < 20 ? 5 : 7, facadeFrame);

                    if (22 <= animStep) {
                        int rise = animStep - 22;

                        int iconY = facadeY - 20 - Tween.ease(0, 50, 20, rise, 100) - 8;

                        game.drawIcon(canvas, 121, iconY, 32);
                    }
                }
                else if (phase == 1) {
                    frame.draw(canvas, 53.0F, buildingY + 79 - 24, 4, 0);
                    frame.draw(canvas, 129.0F, facadeY, 5, 0);

                    frame.draw(canvas, 145.0F, buildingY + 79 - 47, 6, 0);
                }
                else if (phase == 2) {
                    int roofY = buildingY + 79 - 24;

                    int partFrame = 0;
                    // The parts only animate when the effect was positive.
                    if (phase == 2 && amount > 0) {
                        partFrame = step % frame.frames[4].getFrameCount();
                    }

                    frame.draw(canvas, 53.0F, roofY, 4, partFrame);
                    frame.draw(canvas, 129.0F, facadeY, 5, partFrame);

                    frame.draw(canvas, 145.0F, buildingY + 79 - 47, 6, partFrame);
                }

                frame.draw(canvas, 120.0F, buildingY + 79, 2, 0);

                frame.draw(canvas, 31.0F, groundY + 79, 1, 0);

                BuildingType second = null;
                BuildingType first = null;

                // first takes the first flag-64 resident and second the last of the remaining
                // ones. second stays null when fewer than two have the flag.
                for (int i = 0; i < card.unitIds.length; i++) {
                    int residentId = card.unitIds[i];

                    if (game.buildingTypes[residentId].hasFlag(64)) {
                        if (first == null) {
                            first = game.buildingTypes[residentId];
                        }
                        else {
                            second = game.buildingTypes[residentId];
                        }
                    }
                }

                // index 2 picks the walker sprites by the effect: 24 and 21 when positive, 12 and
                // 9 otherwise.
                int rightType = phase == 2 ? (amount <= 0 ? 12 : 24) : 4;
                int leftType = phase == 2 ? (amount <= 0 ? 9 : 21) : 1;

                if (first != null) {
                    int walkFrame = step / Game.itemTable[leftType][1] % game.charaSprites.frames[leftType].getFrameCount();

                    game.drawBuilding(canvas, 41, groundY + 79 - 1, leftType, walkFrame, 1, first);

                    game.drawBuilding(canvas, 55, groundY + 79 - 1, leftType, walkFrame, 1, second);
                    game.drawBuilding(canvas, 75, groundY + 79 + 5, leftType, walkFrame, 1, second);

                    game.drawBuilding(canvas, 193, groundY + 79 - 1, rightType, walkFrame, 1, first);

                    game.drawBuilding(canvas, 149, groundY + 79 - 0, rightType, walkFrame, 1, second);
                    game.drawBuilding(canvas, 163, groundY + 79 + 4, rightType, walkFrame, 1, first);

                    if (phase == 2) {
                        if (amount > 0) {
                            game.drawMark(canvas, 169, groundY + 79 - 1 - 25, 30, 0);
                        }
                        else {
                            game.drawMark(canvas, 169, groundY + 79 - 1 - 25, 31, 0);
                        }
                    }
                }

                if (phase == 1) {
                    int drop = Tween.ease(-20, 80, 25, animStep, -100);

                    game.effectSprites.draw(canvas, 129.0F, drop + iBgY, 105, 0);
                }

                // The result sprite runs one frame per step from step 0 and holds on its last
                // frame. Sprite 63 is used for no effect and 62 otherwise.
                if (phase == 2 && animStep >= 0) {
                    if (amount == 0) {
                        game.sprites.draw(canvas, 129.0F, y + 76 - 4 + 12, 63, Game.min(animStep - 0, game.sprites.frames[63].getFrameCount() - 1));
                    }
                    else {
                        game.sprites.draw(canvas, 129.0F, y + 76 + 10, 62, Game.min(animStep - 0, game.sprites.frames[62].getFrameCount() - 1));
                    }
                }

                canvas.resetClip();

                y = r[8] - 18;

                String text = null;
                int value;
                String str;

                if (currentProject.id == 0) {
                    value = card.income;
                    str = formatMoney((long)card.income);
                    text = "人均收入";
                }
                else if (currentProject.id == 1) {
                    value = card.attraction;
                    str = String.valueOf(card.attraction);
                    text = "集客力";
                }
                else {
                    str = "";
                    value = 0;
                }

                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(text, r[9] + 10 + 24, y, 2);

                // Money values are right-aligned further out (160) than attraction (140).
                int x2 = 140;

                if (currentProject.id == 0) {
                    x2 = 160;
                }

                if ((phase == 2) && (animStep > 0) && (amount != 0)) {
                    int elapsed = animStep - 1;

                    // For the first 40 steps, "+amount" shows while elapsed % 14 is 6 or more,
                    // which is 8 of every 14 steps.
                    int blink = elapsed < 40 ? elapsed % 14 : 0;

                    String plus = "";

                    if (amount > 0) {
                        plus = "+" + String.valueOf(amount);
                    }

                    if ((elapsed < 40) && (blink >= 6)) {
                        canvas.setColor(Graphics.rgb(0, 0, 255));
                        canvas.drawString(plus, x2 + 10, y);
                    }

                    if (elapsed < 40) {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawString(str, x2, y, 4);
                    }
                    else {
                        // the old value scrolls up and the new one follows it
                        int scroll = elapsed - 40;

                        canvas.setClip(0.0F, y, Screen.getWidth(), 12.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawString(str, x2, y - scroll, 4);

                        String sum = currentProject.id == 0 ? formatMoney((long)(value + amount)) : String.valueOf(value + amount);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawString(sum, x2, y + Game.max(14 - scroll, 0), 4);

                        canvas.resetClip();
                    }
                }
                else {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(str, x2, y, 4);
                }

                y = r[8] + 4;

                if (phase == 2) {
                    if (amount == 0) {
                        // For no effect, the message and the continue mark appear from step 8.
                        if (animStep >= 8) {
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            canvas.drawString("没有产生效果...", 120.0F, y, 2);

                            game.sprites.frames[8].reset();
                            game.sprites.frames[8].draw(canvas, r[7] - 5, r[2] - 5, game.sprites.images);
                        }
                    }
                    else {
                        // For a positive effect, the message appears from step 55 and the continue
                        // mark from step 61.
                        if (animStep >= 55) {
                            String comentStr = "";

                            if (currentProject.id == 0) {
                                comentStr = "人均收入提高了!!";
                            }
                            else if (currentProject.id == 1) {
                                comentStr = "想来观光的人增多了!!";
                            }

                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            canvas.drawString(comentStr, 120.0F, y, 2);
                        }

                        if (animStep >= 61) {
                            game.sprites.frames[8].reset();
                            game.sprites.frames[8].draw(canvas, r[7] - 5, r[2] - 5, game.sprites.images);
                        }
                    }
                }

                Gfx.setMode(2);
            }
        }
        else if (state == 44) {
            if (Game.isActive(this) == true) {
                game.drawWindow(canvas, 200, 170, 0, "观光结果");
                game.drawBox(canvas, 26, 54, 212, 199);

                int id = animIndexes[cursor];

                animations[id].frames[0].draw(canvas, 29.0F, 58.0F, animations[id].images, frame);

                // frame advances once per draw and wraps at the frame count of sprite 0.
                frame = (frame + 1) % animations[id].frames[0].getFrameCount();

                SpriteSet anim = animations[id];

                canvas.setClip(30.0F, 58.0F, 178.0F, 79.0F);

                int partFrame = animStep % anim.frames[4].getFrameCount();

                anim.draw(canvas, 52.0F, 113.0F, 4, partFrame);
                anim.draw(canvas, 128.0F, 90.0F, 5, partFrame);
                anim.draw(canvas, 144.0F, 90.0F, 6, partFrame);
                anim.draw(canvas, 119.0F, 137.0F, 2, 0);
                anim.draw(canvas, 30.0F, 137.0F, 1, 0);

                for (int i = 0; i < entries.size(); i++) {
                    Unit tourist = (Unit)entries.elementAt(i);

                    // The featured tourist is held at pose 0 and then re-posed below by its
                    // counter.
                    int pose = animStep % game.charaSprites.frames[7].getFrameCount();

                    if (counts != null && counts[0] == i) {
                        pose = 0;
                    }

                    // In this state bounds holds x offsets and needs at least one entry per
                    // tourist.
                    int tx = bounds[i] + 30;

                    int ty = 115;
                    // Poses 3 to 5 and 9 to 11 sit 1 px lower, which makes the walkers bob.
                    if (pose / 3 == 1) {
                        ty += 1;
                    }
                    else if (pose / 3 == 3) {
                        ty += 1;
                    }

                    if (counts != null && counts[0] == i) {
                        int count = counts[1];

                        int type;

                        // Counter below 5 uses sprite 7, 5 to 14 uses 23 and 15 or more uses 43.
                        // The last two are held at pose 1.
                        if (count >= 5) {
                            if (count < 15) {
                                type = 23;
                                pose = 1;
                            }
                            else {
                                type = 43;
                                pose = 1;
                            }
                        }
                        else {
                            type = 7;
                        }

                        game.drawBuilding(canvas, tx, 136, type, pose, 1, tourist.getTarget());
                    }
                    else {
                        game.drawBuilding(canvas, tx, 136, 7, pose, 1, tourist.getTarget());
                    }

                    if (tourist.buff != null && tourist.buff[1] != -1) {
                        if (counts != null && counts[0] == i) {
                            Clue item = game.clues[tourist.buff[1]];

                            int count = counts[1];

                            // n becomes 15 once the counter reaches 5, so the box opens at count
                            // 20. Before that openAt is 10, which cannot be reached while the
                            // count is under 5.
                            int n = 0 + 5;

                            if (count >= 5) {
                                n += 10;

                                // From count 15 the box is drawn 8 px left and 13 px lower.
                                if (count >= 15) {
                                    tx -= 8;
                                    ty += 13;
                                }
                            }

                            int openAt = n + 5;

                            game.sprites.draw(canvas, tx, ty, 102, count >= openAt ? 1 : 0);

                            if (count >= openAt) {
                                // The item icon rises from under the box. The clip stops at 7 px
                                // above the box so the icon appears only above it.
                                int clipBottom = ty - 7;

                                canvas.pushClip(0.0F, 0.0F, 240.0F, clipBottom);

                                int rise = Tween.ease(0, -30, 5, count - openAt, 90);

                                game.drawIcon(canvas, tx - 8, clipBottom + rise, item.icon);

                                canvas.popClip();
                            }
                        }
                        else {
                            game.sprites.draw(canvas, tx, ty, 102, 0);
                        }

                        game.effectSprites.draw(canvas, tx, ty, 106, animStep % game.effectSprites.frames[106].getFrameCount());
                    }
                }

                // ｽｺｱ飛び出す
                for (int i = 0; i < costRows.size(); i++) {
                    int costs[] = (int[])costRows.elementAt(i);

                    int value = costs[8];

                    // When setting 13 is 1, the popup shows the value divided by 100.
                    if (game.vars.ints[13] == 1) {
                        value /= 100;
                    }

                    // index of the largest power of ten (from 100 up) that divides the value
                    int n;

                    // For 5000: 5000 % 100 == 0 gives n = 0 and 5000 % 1000 == 0 gives n = 1, then
                    // 5000 % 10000 != 0 stops the loop. The loop allows at most 7 steps, so n is
                    // at most 6. Values that are zero, negative or not divisible by 100 keep n =
                    // -1.
                    if (value > 0) {
                        int temp = 100;

                        n = -1;

                        for (int k = 0; k < 7 && value % temp == 0; k++) {
                            temp *= 10;
                            n = k;
                        }
                    }
                    else {
                        n = -1;
                    }

                    // cut counts the n + 2 trailing zeros plus the commas among them. For 5000,
                    // cut = 3 + 1 = 4, so "5,000" becomes "5". For 300, cut = 2, so "300" becomes
                    // "3".
                    int cut = 0;

                    if (n != -1) {
                        cut = n + 2 + (n + 2) / 3;
                    }

                    // The width counts every digit of the value, not the shortened text, plus 9 px
                    // for the leading glyph. For 5000 it is 41.
                    int width = String.valueOf(value).length() * 8 + 9;

                    int xx = costs[5] + 30 - width;
                    int yy = costs[6] + 136 - Tween.ease(2, 30, 4, costs[7], 100) - 2;

                    // After age 20 the popup climbs 2 px more per step.
                    if (costs[7] > 20) {
                        yy -= (costs[7] - 20) * 2;
                    }

                    String digits = formatNumber((long)value);

                    digits = digits.substring(0, digits.length() - cut);

                    game.sprites.frames[59].draw(canvas, xx, yy, game.sprites.images, 11);

                    boolean afterComma = false;
                    int ix = xx + 9;

                    for (int k = 0; k < digits.length(); k++) {
                        char ch = digits.charAt(k);

                        if (ch == ',') {
                            afterComma = true;
                        }
                        else {
                            // Digits map to frames 0 to 9 by subtracting '0'. A comma only sets a
                            // flag, and frame 10 is drawn 2 px left of the digit that follows it.
                            game.sprites.frames[59].draw(canvas, ix, yy, game.sprites.images, ch - 48);

                            if (afterComma) {
                                game.sprites.frames[59].draw(canvas, ix - 2, yy, game.sprites.images, 10);
                                afterComma = false;
                            }

                            ix += 8;
                        }
                    }

                    // The suffix frame n stands for the dropped zeros.
                    if (n != -1) {
                        game.sprites.frames[60].draw(canvas, ix, yy, game.sprites.images, n);
                    }
                }

                canvas.resetClip();

                // From counter 30 the found-item panel replaces the summary. The featured tourist
                // must carry an item then.
                if (counts != null && counts[1] >= 30) {
                    Unit tourist = (Unit)entries.elementAt(counts[0]);

                    Clue item = game.clues[tourist.buff[1]];
                    BuildingType building = tourist.getTarget();

                    game.drawPanelFramed(canvas, 36, 140, 203, 180, 8);

                    game.sprites.frames[7].draw(canvas, 166.0F, 178.0F, game.sprites.images);

                    int y = 147;

                    String text = "";

                    if (item.kind == 1) {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        text = formatLabel("投资『<co=008000><0></co>』", game.buildings[item.target].name);
                        canvas.drawRichString(text, 120.0F, 147.0F, 2);

                        // An investment book line takes the first row, which pushes a goods line
                        // down to the second.
                        y = 147 + 16;

                        canvas.setColor(Graphics.rgb(30, 30, 30));

                        text = "从住民那得到了。";
                        canvas.drawString(text, 120.0F, 163.0F, 2);
                    }

                    if (item.kind == 0) {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        text = formatLabel("物品『<co=008000><0></co>』", game.clues[item.target].name);
                        canvas.drawRichString(text, 120.0F, y, 2);

                        y += 16;

                        canvas.setColor(Graphics.rgb(30, 30, 30));

                        text = "从住民那得到了。";
                        canvas.drawString(text, 120.0F, y, 2);
                    }

                    // A markType of -1 draws the plain building sprite. Any other value draws that
                    // mark type.
                    if (building.markType == -1) {
                        game.drawBuilding(canvas, 186, 195, 0, 1, 1, building);
                    }
                    else {
                        game.drawMarkFrame(canvas, 186, 195, 0, tick % game.effectSprites.frames[0].getFrameCount(), building.markType);
                    }

                    game.sprites.frames[8].reset();
                    game.sprites.frames[8].draw(canvas, 191.0F, 173.0F, game.sprites.images);
                }
                else {
                    // index 0 shows only the tip total. index 1 shows the full tally, with
                    // counters[0] items and counters[1] books.
                    if (phase == 0) {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawString("游客回来了", 120.0F, 152.0F, 2);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("小费合计", 50.0F, 172.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawRichString(formatMoney((long)amount), 190.0F, 172.0F, 4);
                    }
                    else if (phase == 1) {
                        String text;

                        canvas.setColor(Graphics.rgb(30, 30, 30));

                        text = "本次观光结果";
                        canvas.drawString(text, 120.0F, 145.0F, 2);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("物品", 36.0F, 165.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        text = formatText("<0>个", counters[0]);
                        canvas.drawString(text, 115.0F, 165.0F, 4);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("投资书", 125.0F, 165.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        text = formatText("", counters[1]);
                        canvas.drawString(text, 202.0F, 165.0F, 4);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("小费合计", 36.0F, 181.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawRichString(formatMoney((long)amount), 202.0F, 181.0F, 4);

                        game.sprites.frames[8].reset();
                        game.sprites.frames[8].draw(canvas, 203.0F, 201.0F, game.sprites.images);
                    }
                }

                Gfx.setMode(2);
            }
        }
        else {
            drawStage(canvas);
        }
    }

	/**
	 * Draws the dialog for the current state: 49 is the save or capture choice, 50 is the review
	 * result in three pages chosen by cursor, 53 is reviewer selection and 54 is a dictionary
	 * entry. Any other state draws nothing.
	 */
	private void drawStage(Graphics canvas) {
		int frameWidth;
		int frameHeight;

		if (state == 49) {
			String caption = (selected == 1 ? "截取画面" : "保存游戏");

			int rowY = measurePanel(canvas, 0xda, 0x26, caption, 8, 24, 21, 80, 0)[2] - 17;
			canvas.setColor(Graphics.rgb(0, 0, 0));

			// Two buttons, each registered as a touch area
			int[] besideSave = measureTextAligned(canvas, "游戏保存", 0x46,
					rowY, 2, selected == 0, 6, selected == 0);
			// Touch id 131072 is 0x20000, the same base that state 53 ORs with a slot index, so
			// save is index 0 and capture (131073) is index 1, matching the values of selected.
			Gfx.addArea(canvas, 2, besideSave[0], besideSave[1], besideSave[2],
					besideSave[3], 131072);
			int[] besideCapture = measureTextAligned(canvas, "画面截取", 0xaa,
					rowY, 2, selected == 1, 12, selected == 1);
			Gfx.addArea(canvas, 2, besideCapture[0], besideCapture[1],
					besideCapture[2], besideCapture[3], 131073);

		} else if (state == 50) {
			String title = formatText("游轮排行榜 <0>月号", game.vars.ints[1] + 1);

			// Page 0 uses flags 0 and the other pages use 4. On page 2 with more than one text
			// page, the title gains "page/total" and the low bits 3 are set, so counters {1,3}
			// adds " 2/3".
			int flags = 4;
			if (cursor == 0) {
				flags = 0;
			}
			if (cursor == 2 && counters != null
					&& counters[1] > 1) {
				title = title + " " + (counters[0] + 1) + "/" + counters[1];
				flags |= 3;
			}
			int[] dialogBounds = measurePanel(canvas, 205, 174,
					title, 8, 24, 8, 80, flags);
			frameWidth = dialogBounds[9] + 10;
			frameHeight = dialogBounds[6] - 16 + 2;
			game.drawBuilding(
					canvas,
					frameWidth + 10,
					frameHeight + 13,
					0,
					0,
					1,
					game.buildingTypes[game.buildingIndex]);
			game.sprites.draw(canvas,
					frameWidth + 20,
					frameHeight - 4,
					117);

			canvas.setColor(Graphics.rgb(0, 0, 0));

			if (cursor == 0) {
				canvas.drawString("我已经打好分了。", frameWidth + 40, frameHeight);
			} else if (cursor == 1) {
				canvas.drawString("本次的综合结果。", frameWidth + 40, frameHeight);
			} else {
				canvas.drawString("个人感想。", frameWidth + 40, frameHeight);
			}

			int listY = dialogBounds[6] + 11;
			if (cursor == 0) {
				for (int row = 0; row < 4; row++) {
					int rowY = dialogBounds[6] + row * 30;
					game.drawBox(canvas, dialogBounds[9], rowY,
							dialogBounds[7], rowY + 32);
					game.sprites.draw(canvas, dialogBounds[9] + 7, rowY + 3, 113, row);

					canvas.setColor(Graphics.rgb(133, 207, 242));
					canvas.drawLine(dialogBounds[9] + 40, rowY + 2, dialogBounds[9] + 40, rowY + 29);
					if (game.maxScores[row] > 0) {
						int barX = dialogBounds[9] + 45;
						int barY = rowY + 4;
						// A score of 1500 fills 129 px, using integer division, so a maximum of
						// 750 gives a 64 px bar.
						int barWidth = game.maxScores[row] * 129 / 1500;

						game.sprites.draw(canvas, barX, barY, 119, 0);
						int[] regionA = game.sprites.frames[119].frameData(1, 0);
						canvas.drawRegion(game.sprites.images[regionA[1]], regionA[6] + barX + 2,
								regionA[7] + barY, regionA[2], regionA[3], barWidth, regionA[5]);
						game.sprites.draw(canvas, barX + 2 + barWidth, barY, 119, 2);
						// A value of -1 in bounds means no score for this row. The fill is then
						// scaled against the row maximum, which the enclosing check keeps above
						// zero.
						if (bounds[row] != -1) {
							int scoreWidth = bounds[row] * barWidth
									/ game.maxScores[row];
							if (scoreWidth > 0) {
								int[] regionB = game.sprites.frames[118].frameData(
										row, 0);
								canvas.drawRegion(game.sprites.images[regionB[1]],
										regionB[6] + barX, regionB[7] + barY,
										regionB[2], regionB[3], scoreWidth,
										regionB[5]);
							}
						}
						if (row == selected) {
							int rank = counts[row] + 1;
							game.sprites.draw(canvas, Tween.ease(-2, 0, 1, rank, 0) + (barX - 5),
									barY + 3, 22, 1);
						}

					}

					int textY = rowY + 17;
					String scoreText;
					if (game.maxScores[row] == 0) {
						canvas.setColor(Graphics.rgb(128, 128, 128));
						scoreText = "不是审查的对象";
					} else {
						int barX = dialogBounds[9] + 45;
						// Up and down arrows compare against the previous review. They appear only
						// if this slot was reviewed before and the row's counter has started.
						if (game.reviewCounts[game.regionIndex] > 0 && counts[row] > 0) {
							if (bounds[row] > game.prevScores[game.regionIndex][row]) {
								game.sprites.draw(canvas, barX + 2 + 10,
										textY + 7 + Tween.ease(3, 0, 5, counts[row] - 1, 50), 124,
										0);
							} else if (bounds[row] < game.prevScores[game.regionIndex][row]) {
								game.sprites.draw(canvas, barX + 2 + 10,
										textY + 7 + Tween.ease(-3, 0, 5, counts[row] - 1, 50), 124,
										1);
							}
						}
						canvas.setColor(Graphics.rgb(30, 30, 30));
						canvas.drawString(bounds[row] == -1 ? "" : formatText("<0>点",
										bounds[row]), barX + 60, textY, 4);
						canvas.setColor(Graphics.rgb(60, 100, 200));
						canvas.drawString("上次", dialogBounds[7] - 10 - 42, textY, 4);
						canvas.setColor(Graphics.rgb(60, 60, 60));
						scoreText = game.reviewCounts[game.regionIndex] > 0 ? formatText(
								"<0>点", game.prevScores[game.regionIndex][row]) : Lang
								.localize(" - 点");

					}
					canvas.drawString(scoreText, dialogBounds[7] - 10, textY, 4);
				}
			} else if (cursor == 1) {
				// The last entry of bounds and counts holds the total rather than a row.
				int bestIndex = bounds.length - 1;

				int headY = listY - 2;
				game.sprites.draw(canvas, 120.0F, headY + 16, 115);
				canvas.setColor(Graphics.rgb(255, 255, 255));
				canvas.drawString(game.vars.strings[0], 120.0F, headY,
						Graphics.rgb(60, 200, 100), 2);
				game.sprites.draw(canvas, dialogBounds[9] + 20,
						headY + 4, 123, frame / 10 % 2 + 0);
				game.sprites.draw(canvas, dialogBounds[7] - 20,
						headY + 4, 123, frame / 10 % 2 + 2);
				int nameY = headY + 20;
				game.sprites.draw(canvas, 80.0F, nameY, 112,
						game.regionIndex);

				int totalY = nameY + 22;
				game.sprites.draw(canvas, 120.0F, totalY - 6, 114);
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString("合计", 95.0F, totalY, 4);
				if (bounds[bestIndex] >= 0) {
					game.drawNumber(canvas, 82,
							bounds[bestIndex], 140, totalY - 2, 0, 4);
				}
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString("点", 146.0F, totalY);

				if (counts[bestIndex] == 1
						&& animStep + 1 < game.sprites.frames[62].getFrameCount()) {
					game.sprites.draw(canvas, 124.0F, totalY + 3, 62, animStep + 1);
				}

				listY = totalY + 20;
				for (int star = 0; star < 5; star++) {
					game.sprites.draw(canvas, star * 20 + 70 + 2, listY, 116, 0);
				}
				if (counts[bestIndex] > 0) {
					// delayFrames serves as the final level index, both here and for rankNames.
					// Element [0] of a levelTable entry is the number of full stars, and [1] is 1
					// when a half star follows.
					int[] finalLevel = Game.tierRanges[delayFrames];
					int[] startLevel = Game.tierRanges[game.bestStars[game.regionIndex]];
					// Six positions are needed because a half star can follow five full ones.
					for (int star = 0; star < 6; star++) {
						// Stars appear one per animStep. diff counts the steps since a star
						// appeared: it rises 2 px, then settles at 0, +1 and 0.
						if (star <= animStep) {
							int starX = star * 20 + 70 + 2;
							int diff = animStep - star;
							int popY;
							if (diff == 0) {
								popY = listY - 2;
							} else if (diff == 1) {
								popY = listY + 0;
							} else if (diff == 2) {
								popY = listY + 1;
							} else {
								popY = listY + 0;
							}

							if (star < finalLevel[0]) {
								game.sprites.draw(canvas, starX, popY,
										116, 1);
								if (diff >= 3) {
									int[] starRegion = game.sprites.frames[116].frameData(
											1, 0);
									// A shimmer strip 2 px wide sweeps from x = -15 to 63 every 40
									// steps and is clamped to the frame width in [4]. At step 10
									// it covers x 5 to 7. At step 7 it starts at -1, so only x 0
									// to 1 is drawn. Blend mode 1 is reset to 0 straight after.
									int srcX = animStep % 40 * 2 - 15;
									int srcEnd = Game.clamp(srcX + 2, 0, starRegion[4] - 1);
									if (srcX < 0) {
										srcX = 0;
									}
									int srcW = srcEnd - srcX;
									if (srcW > 0) {
										canvas.setBlend(1, 255, 255);
										canvas.drawRegion(game.sprites.images[starRegion[1]],
												starRegion[6] + starX + srcX, starRegion[7] + listY,
												srcX + starRegion[2], starRegion[3],
												srcW, starRegion[5]);
										canvas.setBlend(0, 255, 0);
									}

									// Marker 45 blinks every 10 steps on stars above the previous
									// level, and only when the slot was reviewed before.
									if (startLevel[0] <= star
											&& animStep / 10 % 2 == 0
											&& game.reviewCounts[game.regionIndex] > 0) {
										game.sprites.draw(canvas, starX - 1, listY - 8, 45);
									}
								}

							}

							if (star == finalLevel[0]
									&& finalLevel[1] == 1) {
								game.sprites.draw(canvas, starX, popY,
										110, 0);
								if (diff >= 3) {
									int[] halfRegion = game.sprites.frames[110].frameData(
											0, 0);
									int srcX = animStep % 40 * 2 - 15;
									int srcEnd = Game.clamp(srcX + 2, 0, halfRegion[4] - 1);
									if (srcX < 0) {
										srcX = 0;
									}
									int srcW = srcEnd - srcX;
									if (srcW > 0) {
										canvas.setBlend(1, 255, 255);
										canvas.drawRegion(game.sprites.images[halfRegion[1]],
												halfRegion[6] + starX + srcX, halfRegion[7] + listY,
												srcX + halfRegion[2], halfRegion[3],
												srcW, halfRegion[5]);
										canvas.setBlend(0, 255, 0);
									}

									// The half star counts as new if the previous level had fewer
									// full stars, or the same number of full stars with no half.
									if ((startLevel[0] < finalLevel[0] || (startLevel[0] == finalLevel[0] && startLevel[1] == 0))
											&& animStep / 10 % 2 == 0 && game.reviewCounts[game.regionIndex] > 0) {
										game.sprites.draw(canvas, starX - 1, listY - 8, 45);
									}
								}
							}

						}

					}

				}

				if (counts[bestIndex] > 0) {
					listY += 20;
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString(Font.get("10,,+1"),
							Game.rankNames[delayFrames], 120.0F, listY, 2);
				}
				int arrowFrame;
				// The frame index is offset by 15 and wraps to the frame count of set 122.
				if (counts[bestIndex] > 0) {
					arrowFrame = (animStep + 15)
							% game.sprites.frames[122].getFrameCount();
				} else {
					arrowFrame = 0;
				}

				game.sprites.draw(canvas, dialogBounds[7] - 16,
						dialogBounds[8] - 10, 122, arrowFrame);
				game.sprites.draw(canvas, dialogBounds[9] + 2,
						dialogBounds[8] - 2, 111);
				game.sprites.draw(canvas, dialogBounds[9] + 20,
						dialogBounds[8] - 10, 120, arrowFrame);

				// frame advances only while page 1 is drawn.
				frame++;

			} else if (cursor == 2) {
				// The text box is built once and then reused. counters is created here, which is
				// why the title check at the top of this state also tests it for null.
				if (textBox == null) {
					textBox = new TextBox(false);
					// Height rounded down to whole 18px lines
					int boxHeight = (dialogBounds[8] - listY + 6) / 18 * 18 - 2;
					textBox.setSize(dialogBounds[7] - dialogBounds[9] - 20, boxHeight);
					textBox.setColor(Graphics.rgb(7, 7, 7));
					textBox.setLineGap(6);
					String summary;
					try {
						summary = game.buildSummary();
					} catch (Exception ex) {
						summary = Lang
								.localize("　这次玩得很开心。\n　下次还会来的。")
								+ "\n<co=3c64c8>"
								+ StringUtil
										.limit(game.buildingTypes[game.buildingIndex].name,
												28) + "</co>";
					}
					textBox.setText(summary);
					textBox.layout();

					// Page position and page count, six lines per page
					counters = new int[2];
					counters[0] = 0;
					// Lines = (height + 6) / 18, and pages are the lines divided by 6 rounded up.
					// A height of 210 gives 12 lines, which is 2 pages.
					counters[1] = ((textBox.getHeight() + 6) / 18 + 5) / 6;
				}

				// Each page scrolls by 6 lines of 18 px, which is 108 px.
				textBox.draw(canvas, dialogBounds[9] + 10, listY, counters[0] * 18 * 6);
			}

			// The next indicator shows on page 0 once selected reaches 4, on page 1 once the total
			// counter reaches 2, and always on page 2.
			if ((cursor == 0 && 4 <= selected)
					|| (cursor == 1 && counts[counts.length - 1] == 2)
					|| cursor == 2) {
				game.sprites.frames[8].reset();
				game.sprites.frames[8].draw(canvas, dialogBounds[7] - 10,
						dialogBounds[8] + 2, game.sprites.images);
			}

			// Everything from the dialog top to the bottom of the screen acts as a touch area for
			// key code 2.
			Gfx.addArea(canvas, 2, 0, dialogBounds[6],
					Screen.getWidth(), Screen.getHeight(), 0, TouchOption.of(2));

		} else {
			if (state == 53) {
				int[] dialogBounds = measurePanel(canvas, 0xda, 0xba, "选择审查员",
						8, 24, 21, 80, 4);
				frameWidth = dialogBounds[9] + 10;
				frameHeight = dialogBounds[6] - 16;
				game.drawBuilding(canvas, 40,
						frameHeight + 14, 0, 0, 1,
						game.buildingTypes[16]);

				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString("要派遣谁呢？", 120.0F, frameHeight,
						2);

				int banderY = dialogBounds[6] + 7;

				// The clip keeps the animation below the divider line drawn next.
				canvas.setClip(0.0F, dialogBounds[6] + 8, 240.0F, 240.0F);
				animations[0].draw(canvas, dialogBounds[9] + 12,
						dialogBounds[6] - 20, 0, 0);
				canvas.resetClip();

				canvas.setColor(Graphics.rgb(0, 0, 0));
				canvas.drawLine(dialogBounds[9] + 12, dialogBounds[6] + 8,
						dialogBounds[9] + 12 + 177, dialogBounds[6] + 8);

				int centerY = banderY + 20;
				for (int i = 0; i < bounds.length; i++) {
					int[] slot = game.cellRange(
							dialogBounds[9] + 20,
							dialogBounds[7] - 20, 0, i,
							bounds.length);
					BuildingType building = game.buildingTypes[bounds[i]];
					int spriteSet;
					int spriteFrame;
					if (selected == i) {
						spriteFrame = tick / Game.itemTable[23][1]
								% game.charaSprites.frames[23].getFrameCount();
						spriteSet = 23;
					} else {
						spriteFrame = 0;
						spriteSet = 3;
					}
					// Each building is centred in its slot. Its 60x110 touch box carries the id
					// 0x20000 | i.
					int buildingX = slot[0] + (slot[1] - slot[0]) / 2;
					int buildingY = centerY + 30;
					game.drawBuilding(canvas, buildingX, buildingY,
							spriteSet, spriteFrame, 1, building);
					Gfx.addArea(canvas, 22,
							buildingX - 30,
							buildingY - 80, 60,
							110, 0x20000 | i);

					if (selected == i) {
						game.sprites.draw(canvas, buildingX,
								buildingY - 40 + tick % 20 / 5, 83, 3);
					}
				}

				// selected must be a valid index into bounds, and bounds holds indices into
				// buildingTypes.
				BuildingType review = game.buildingTypes[bounds[selected]];
				// rank indexes levelIndex, reviewCounts and reviewTotals, and picks sprite frame
				// rank + 4.
				int rank = review.id - Game.specialChara;
				int infoY = centerY + 38;

				canvas.setColor(Graphics.rgb(133, 207, 242));
				canvas.drawLine(dialogBounds[9] + 2, infoY, dialogBounds[7] - 3, infoY);

				int infoDrawY = infoY + 6;
				game.sprites.draw(canvas, frameWidth + 86, infoDrawY,
						112, rank + 4);
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString("出身", 135.0F, infoDrawY);

				// Draw name
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(game.cards[review.cardIndex].name, dialogBounds[7] - 10,
						infoDrawY, 4);

				int ratingY = infoDrawY + 20;
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString("最高评价", frameWidth, ratingY);

				int scoreLeft = frameWidth + 85;
				int scoreBaseY = ratingY - 4;

				// Empty star slots
				for (int i = 0; i < 5; i++) {
					game.sprites.draw(canvas, i * 18 + scoreLeft + 2, scoreBaseY, 116, 0);
				}

				int[] rankLevels = Game.tierRanges[game.bestStars[rank]];
				int maxStars = rankLevels[0];
				int hasHalf = rankLevels[1];

				for (int i = 0; i < 6; i++) {
					int starX = i * 18 + scoreLeft + 2;
					// Filled stars (bright)
					if (i < maxStars) {
						game.sprites.draw(canvas, starX, scoreBaseY, 116, 1);

						// Star shimmer
						int[] sDraw = game.sprites.frames[116].frameData(1, 0);
						int shX = tick % 40 * 2 - 15;
						int shEnd = Game.clamp(shX + 2, 0, sDraw[4] - 1);
						if (shX < 0) {
							shX = 0;
						}
						int shW = shEnd - shX;
						if (shW > 0) {
							canvas.setBlend(1, 255, 255);
							canvas.drawRegion(game.sprites.images[sDraw[1]], sDraw[6] + starX + shX,
									sDraw[7] + scoreBaseY, shX + sDraw[2], sDraw[3], shW, sDraw[5]);
							canvas.setBlend(0, 255, 0);
						}

					}

					// Half star
					if (i == maxStars && hasHalf == 1) {
						// A half star after five full ones is moved 2 px left and 1 px down. This
						// is always the last iteration, so the shifted scoreBaseY is not used
						// again.
						if (maxStars == 5) {
							starX -= 2;
							scoreBaseY++;
						}
						game.sprites.draw(canvas, starX, scoreBaseY, 110, 0);
						int[] sDraw = game.sprites.frames[110].frameData(0, 0);
						int shX = tick % 40 * 2 - 15;
						int shEnd = Game.clamp(shX + 2, 0, sDraw[4] - 1);
						if (shX < 0) {
							shX = 0;
						}
						int shW = shEnd - shX;
						if (shW > 0) {
							canvas.setBlend(1, 255, 255);
							canvas.drawRegion(game.sprites.images[sDraw[1]], sDraw[6] + starX + shX,
									sDraw[7] + scoreBaseY, shX + sDraw[2], sDraw[3], shW, sDraw[5]);
							canvas.setBlend(0, 255, 0);
						}

					}
				}

				ratingY += 16;
				canvas.setColor(Graphics.rgb(30, 30, 30));
				if (game.reviewCounts[rank] == 0) {
					canvas.drawString("未审查", dialogBounds[7] - 10, ratingY, 4);
				} else {
					int total = game.bestScores[rank];
					canvas.drawString(total + " / " + formatText("<0>点", 2000),
							dialogBounds[7] - 10, ratingY, 4);
				}

				int btnY = dialogBounds[8] + 4;

				canvas.setColor(Graphics.rgb(0, 0, 0));
				int[] btnBox = measureTextAligned(canvas, "开始审查",
						120, btnY, 2, true, 10, true);
				Gfx.addArea(canvas, 2, btnBox[0], btnBox[1], btnBox[2],
						btnBox[3]);

			} else if (state == 54) {
				int[] labels = measurePanelAlt(canvas, 218, 158, "剧场辞典", 8, 24, 21, 80,
						bounds.length > 1 ? 7 : 4);
				int tableY = labels[6] - 16;

				// In this state bounds holds clue indices and cursor picks the entry. The window
				// flags are 7 only when there is more than one entry.
				Clue item = game.clues[this.bounds[cursor]];
				boolean found;
				// Any nonzero value means the clue was found. A value of exactly 1 also draws
				// marker 45.
				if (game.record.blocks[7][item.id] != 0) {
					found = true;
				} else {
					found = false;
				}

				// An index of -1 means the clue's first location is not listed, and the entry then
				// shows the reset text.
				int clueIndex = Game.findLocationIndex(item.locations[0][0]);
				Location clueLocation;
				if (clueIndex != -1) {
					clueLocation = game.locations[clueIndex];
				} else {
					clueLocation = null;
				}

				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString(Lang.localize("节目")
						+ (cursor + 1), labels[9] + 5, tableY);

				String numText = item.text;
				if (!found) {
					numText = "--------";
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(numText, 130.0F, tableY,
						2);
				if (game.record.blocks[7][item.id] == 1) {
					game.sprites
							.draw(canvas, labels[9] + 10, labels[6] + 5, 45);
				}

				int lightY = labels[6] + 7;

				canvas.setClip(labels[9] + 10, 0.0F, 87.0F, 240.0F);
				if (!found) {
					game.drawTheater(canvas, 56, lightY + 58, true, 0, true,
							-1, tick);
				} else {
					game.drawTheater(canvas, 56, lightY + 58, true, 0, true,
							item.id, tick);
				}
				canvas.resetClip();

				int infoY = lightY + 2;

				if (!found) {
					infoY += 24;
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString("这个节目", labels[7] - 55,
							infoY, 2);
					canvas.drawString("还没有发现", labels[7] - 55,
							infoY + 16, 2);
				} else if (clueLocation == null) {
					infoY += 24;
					canvas.setColor(Graphics.rgb(30, 30, 30));
					canvas.drawString("被重新设置", labels[7] - 55,
							infoY, 2);
					canvas.drawString(" ", labels[7] - 55,
							infoY + 16, 2);
				} else {
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString("发现剧场周围有", labels[7] - 10, infoY, 4);
					infoY += 18;

					canvas.setColor(Graphics.rgb(30, 30, 30));
					for (int k = 0; k < clueLocation.requirements.length; k++) {
						// Counts are printed only when they are above 1.
						if (clueLocation.requirements[k][1] > 1) {
							canvas.drawString(formatText("<0>个",
											clueLocation.requirements[k][1]), labels[7] - 10,
									k * 16 + infoY, 4);

						}

						canvas.drawString(game.facilities[clueLocation.requirements[k][0]].name,
								labels[7] - 65, k * 16 + infoY, 2);
					}

					infoY += 50;
					canvas.setColor(Graphics.rgb(60, 100, 200));
					canvas.drawString(" ", labels[7] - 10, infoY, 4);
				}

				int btmLabelY = labels[8] + 4;
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString("已经发现的剧场节目和条件", 120.0F, btmLabelY, 2);

				// This runs on every draw, so item.id must lie within counts.
				counts[item.id]++;
			}

		}

	}

    /**
     * Input handling for the panel's screen states: moves the cursor, opens sub-panels,
     * applies purchases and investments, runs the turn result and saves screenshots.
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
                    if (dialog.hoverCell == 1) {
                        return close();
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
                    selected = 0;
                    scrollOffset = 0;
                }
                if (cursor == 0) {
                    if (input.isRepeated(131072)) {
                        selected = (selected - 1 + 3) % 3;
                    }
                    if (input.isRepeated(524288)) {
                        selected = (selected + 1) % 3;
                    }
                    if (input.isPressed(1048576)) {
                        if (selected == 0) {
                            return open(new FacilityPanel(34));
                        }
                        if (selected == 1) {
                            dialog = new FacilityPanel(32);
                            return open(dialog);
                        }
                        if (selected == 2) {
                            return open(new FacilityPanel(28));
                        }
                    }
                } else if (cursor == 1) {
                    moveSelection(2, 1);
                }
                if (game.buttonPressed(3)) {
                    return close();
                }
            } else if (state == 20) {
                int anchorCount = cursor;
                if (board != null) {
                    if (input.isRepeated(65536)) {
                        cursor = (cursor - 1 + 2) % 2;
                    }
                    if (input.isRepeated(262144)) {
                        cursor = (cursor + 1) % 2;
                    }
                }
                if (anchorCount != cursor) {
                    if (cursor == 1) {
                        selected = 0;
                        scrollOffset = 0;
                    }
                }
                if (cursor == 1) {
                    int size = board.attackLog.size() + 1;
                    if (input.isRepeated(131072)) {
                        // The scroll offset runs from 0 to size - 7. With 10 log entries, size is
                        // 11 and the offset runs from 0 to 4.
                        scrollOffset = Game.clamp(scrollOffset - 1, 0, size - 7);
                    } else if (input.isRepeated(524288)) {
                        scrollOffset = Game.clamp(scrollOffset + 1, 0, size - 7);
                    }
                }
                if (game.buttonPressed(3)) {
                    return close();
                }
                if (input.isPressed(1048576)) {
                    return close();
                }
            } else if (state == 21) {
                if (dialog != null) {
                    if (dialog.hoverCell == 0) {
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
                        Clue clue = game.clues[((Integer) entries.elementAt(selected)).intValue()];
                        int cost = clue.cost();
                        if (game.vars.longs[0] < cost) {
                            return open(create("\u94b1\u4e0d\u591f"));
                        }
                        game.spendMoney(cost);
                        game.recordStat(1, 0, cost);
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
                            return close();
                        }
                        // The selection and scroll are pulled back inside the shortened list.
                        selected = Game.min(selected, entries.size() - 1);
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
                        if (!game.hasFlag(215) && total >= 55) {
                            game.triggerEvent(215, null, null);
                        } else if (game.hasFlag(215) && !game.hasFlag(216) && total >= 150) {
                            if (next == null) {
                                game.triggerEvent(216, null, null);
                            }
                        } else if (next == null) {
                            game.triggerEvent(137, null, null);
                        }
                    }
                } else if (game.buttonPressed(3)) {
                    if (!game.hasFlag(120)) {
                        game.triggerEvent(120, null, null);
                    }
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] > 0) {
                            game.clues[i].isNew = false;
                        }
                    }
                    return close();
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
                        Building b = game.buildings[bounds[selected]];
                        if (b.status == 1) {
                            // At most three listed buildings may be invested at once, counting
                            // status 2 and 4.
                            if (invested >= 3) {
                                return open(create("\u5df2\u7ecf\u6295\u8d44\u4e09\u9879\u4e86"));
                            }
                            dialog = new FacilityPanel(27);
                            dialog.currentProject = game.buildings[bounds[selected]];
                            // The child shares this counts array rather than getting a copy of it.
                            dialog.counts = counts;
                            return open(dialog);
                        } else if (b.status == 2 && b.kind == 3) {
                            game.triggerEvent(180, game.getCard(b).name, null);
                            return true;
                        }
                    }
                } else if (game.buttonPressed(3)) {
                    // Closing clears the pending mark on every building whose counts entry is
                    // positive.
                    for (int i = 0; i < counts.length; i++) {
                        if (counts[i] > 0) {
                            game.buildings[i].isNew = false;
                        }
                    }
                    return close();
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
                            game.playSound(10);
                        } else {
                            game.playSound(11);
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
                                facility.stats[list[i][0]] += list[i][1];
                            }
                            // Every unit of this facility type on map 0 recalculates, so the
                            // changed bonus or level takes effect at once.
                            for (int i = 0; i < game.maps[0].unitsByType[facility.typeId].size(); i++) {
                                ((Unit2) game.maps[0].unitsByType[facility.typeId].elementAt(i)).updateStats(false);
                            }
                        } else if (type == 6) {
                            Building2 tile = facility;
                            int power = facility.level;
                            // The level change is list[0][1] added to the current level, with a
                            // floor of 0. For example, level 2 with -5 becomes 0.
                            tile.level = Game.max(list[0][1] + power, 0);

                            for (int i = 0; i < game.maps[0].unitsByType[facility.typeId].size(); i++) {
                                ((Unit2) game.maps[0].unitsByType[facility.typeId].elementAt(i)).computePower(false);
                            }
                        }
                        entries.removeElementAt(0);
                        entries.removeElementAt(0);
                        if (entries.size() == 0) {
                            return close();
                        }
                        // tick restarts so the next pair also waits 60 frames before a press is
                        // accepted.
                        tick = 0;
                    }
                }
                if (close) {
                    return close();
                }
            } else if (state == 23) {
                game.ui.buttons[8].layout();
                if (input.isPressed(1048576)) {
                    return close();
                }
            } else if (state == 24) {
                tick = (tick + 1) % 20;
                moveSelection(bounds.length, 5);
                if (game.buttonPressed(3)) {
                    return close();
                }
            } else if (state == 25) {
                tick = (tick + 1) % 20;
                moveSelection(bounds.length, 5);
                if (input.isPressed(1048576)) {
                    Clue clue = game.clues[bounds[selected]];
                    if (clue.stock <= 0) {
                        return open(create("\u6ca1\u6709\u8be5\u7269\u54c1"));
                    }
                    dialog = new FacilityPanel(22);
                    dialog.bonusTable = clue;
                    dialog.economy = economy;
                    dialog.facility = facility;
                    // One item is used each time the apply panel opens. The stock never goes below
                    // 0.
                    clue.stock = Game.max(clue.stock - 1, 0);
                    return open(dialog);
                } else {
                    if (game.buttonPressed(3)) {
                        return close();
                    }
                }
            } else if (state == 27) {
                if (dialog != null) {
                    Building b = game.buildings[bounds[cursor]];
                    if (dialog.step == 2) {
                        dialog = null;
                        return close();
                    }
                    // Step 2 is set before switching screens, so the next frame with this dialog
                    // closes the panel.
                    if (dialog.step == 1 && dialog.hoverCell == 0) {
                        dialog.step = 2;
                        view.setScreen(game.boardScreen);
                        game.boardScreen.addCommand(new int[]{0, b.id});
                        return true;
                    }
                    if (dialog.step == 0 && dialog.hoverCell == 0) {
                        dialog = null;
                        game.invest(b);
                        return close();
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
                    if (b.kind == 3) {
                        FacilityPanel panel = new FacilityPanel(42);
                        panel.currentProject = b;
                        open(panel);
                        return close();
                    }
                    int cost = b.cost();
                    // Status 2 and 4 count as already invested, here and in the three-investment
                    // limit in state 26.
                    if (b.status == 2 || b.status == 4) {
                        return open(create("\u5df2\u7ecf\u6295\u8fc7\u8d44\u4e86"));
                    }
                    if (cost > game.vars.longs[0]) {
                        return open(create("\u94b1\u4e0d\u591f"));
                    }
                    dialog = create(formatLabel("\u5bf9\u300e<0>\u300f\u4f01\u5212\n\u8fdb\u884c<1>\u6295\u8d44", b.name + "\t" + formatNumber((long) cost)), "\u662f\t\u5426");
                    // Step 0 invests as soon as the first option is confirmed. Step 1, used when
                    // the building has a slot, first switches to the board screen to place it.
                    if (b.slot == -1) {
                        dialog.step = 0;
                    } else {
                        dialog.step = 1;
                    }
                    return open(dialog);
                } else {
                    if (game.buttonPressed(3)) {
                        return close();
                    }
                }
            } else {
                if (state == 28) {
                    tick = (tick + 1) % 20;
                    if (input.isRepeated(131072)) {
                        scrollOffset = Game.clamp(scrollOffset - 1, 0, entries.size() - 7);
                    } else if (input.isRepeated(524288)) {
                        scrollOffset = Game.clamp(scrollOffset + 1, 0, entries.size() - 7);
                    } else {
                        if (game.buttonPressed(3)) {
                            return close();
                        }
                    }
                } else if (state == 30) {
                    if (dialog != null) {
                        if (dialog.hoverCell == 1) {
                            return close();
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
                            if (bounds[selected] != -1) {
                                dialog.facility = game.facilities[bounds[selected]];
                            }
                            return open(dialog);
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            return close();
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
                        Unit2 target = (Unit2) entries.elementAt(selected);
                        game.boardScreen.followTarget(game.maps[0].getTiles(target.position.floor)[target.position.y][target.position.x]);
                        // extraIndex 1 tells the parent that a target was chosen, so it closes as
                        // well.
                        hoverCell = 1;
                        return close();
                    } else if (game.buttonPressed(3)) {
                        return close();
                    } else if (game.buttonPressed(12)) {
                        // The sort panel gets this same Vector, so sorting there reorders this
                        // list too.
                        FacilityPanel panel = new FacilityPanel(36);
                        panel.entries = entries;
                        return open(panel);
                    }
                } else if (state == 32) {
                    if (dialog != null) {
                        if (dialog.hoverCell == 1) {
                            hoverCell = 1;
                            return close();
                        }
                        dialog = null;
                    }
                    tick = (tick + 1) % 20;
                    moveSelection(bounds.length, 7);
                    if (input.isPressed(1048576)) {
                        if (bounds.length > 0) {
                            dialog = new FacilityPanel(33);
                            dialog.building = game.buildingTypes[bounds[selected]];
                            return open(dialog);
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            return close();
                        }
                    }
                } else if (state == 33) {
                    tick = (tick + 1) % 20;
                    moveSelection(entries.size(), 7);
                    if (input.isPressed(1048576)) {
                        Unit target = (Unit) entries.elementAt(selected);
                        // Only units on map 0 can be focused. Confirming any other unit does
                        // nothing.
                        if (target.map.mapIndex == 0) {
                            game.boardScreen.focusUnit(target);
                            hoverCell = 1;
                            return close();
                        }
                    } else if (game.buttonPressed(3)) {
                        return close();
                    }
                } else if (state == 34) {
                    tick = (tick + 1) % 20;
                    moveSelection(bounds.length, 7);
                    if (input.isPressed(1048576)) {
                        if (selected < bounds.length) {
                            Unit2 target = (Unit2) game.maps[0].units.elementAt(bounds[selected]);
                            game.boardScreen.followTarget(game.maps[0].getTiles(target.position.floor)[target.position.y][target.position.x]);
                            view.setScreen(game.boardScreen);
                            return close();
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            return close();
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
                    if (game.locations[bounds[cursor]].types.length > 1) {
                        // Example: with 3 frames, tick wraps at 90. Ticks 0 to 19 show frame 0 and
                        // ticks 20 to 29 give -1, meaning no frame. Ticks 30 to 49 show frame 1,
                        // and so on.
                        int size = game.locations[bounds[cursor]].types.length;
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
                                game.locations[i].isNew = false;
                            }
                        }
                        return close();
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
                        view.repaint();
                    }
                } else if (state == 37) {
                    if (input.isPressed(1048576)) {
                        Vector route = new Vector();
                        for (int i = 0; i < game.tourRoute.length; i++) {
                            if (game.tourRoute[i] != -1) {
                                route.addElement(new Integer(game.tourRoute[i]));
                            }
                        }
                        FacilityPanel panel = new FacilityPanel(46);
                        panel.bounds = Game.toIntArray(route);
                        return open(panel);
                    } else if (game.buttonPressed(3)) {
                        return close();
                    }
                } else if (state == 38) {
                    if (dialog != null) {
                        if (dialog.state == 1) {
                            if (dialog.hoverCell == 0) {
                                // The stored value is twice the slot count minus one, so 4 slots
                                // store 7.
                                game.vars.ints[48] = game.tourRoute.length * 2 - 1;
                                game.triggerEvent(221, null, null);
                                return close();
                            }
                        } else if (dialog.hoverCell != -99) {
                            // Put the chosen spot here, swapping it with any other slot that held it
                            int picked = dialog.hoverCell;
                            int previous = game.tourRoute[selected];
                            game.tourRoute[selected] = picked;
                            if (picked != -1) {
                                for (int i = 0; i < game.tourRoute.length; i++) {
                                    if (i != selected && game.tourRoute[i] == picked) {
                                        game.tourRoute[i] = previous;
                                    }
                                }
                            }
                        }
                        dialog = null;
                    }
                    if (input.isRepeated(262144)) {
                        selected = (selected + 1) % game.tourRoute.length;
                    }
                    if (input.isRepeated(65536)) {
                        selected = (selected - 1 + game.tourRoute.length) % game.tourRoute.length;
                    }
                    if (input.isPressed(1048576)) {
                        if (selected == 0) {
                            if (!game.hasFlag(229)) {
                                game.triggerEvent(229, null, null);
                            }
                        } else if (!game.hasFlag(230)) {
                            game.triggerEvent(230, null, null);
                        }
                        dialog = new FacilityPanel(47);
                        Vector list = new Vector();
                        // The -1 "none" entry comes first only when the slot is set. That shifts
                        // the preselected index by one.
                        if (game.tourRoute[selected] != -1) {
                            list.addElement(new Integer(-1));
                        }
                        for (int i = 0; i < game.cards.length; i++) {
                            if (game.cards[i].status == 2) {
                                if (game.tourRoute[selected] == i) {
                                    dialog.selected = list.size();
                                }
                                list.addElement(new Integer(i));
                            }
                        }
                        dialog.bounds = Game.toIntArray(list);
                        dialog.amount = selected;
                        return open(dialog);
                    } else {
                        if (game.buttonPressed(9)) {
                            // A route needs a starting spot in slot 0 and at least one other slot
                            // set before it can be confirmed.
                            if (game.tourRoute[0] == -1) {
                                return open(create("\u6ca1\u6709\u8bbe\u7f6e\u51fa\u53d1\u5730\u70b9"));
                            }
                            boolean ok = true;
                            for (int i = 1; i < game.tourRoute.length; i++) {
                                if (game.tourRoute[i] != -1) {
                                    ok = false;
                                }
                            }
                            if (ok) {
                                return open(create("\u81f3\u5c11\u8981\u67091\u4e2a\u89c2\u5149\u5730"));
                            }
                            dialog = create("\u786e\u5b9a\u8fd9\u4e2a\n\u6e38\u89c8\u8def\u7ebf\u5417\uff1f", "\u662f\t\u5426");
                            return open(dialog);
                        } else if (game.buttonPressed(13)) {
                            game.tourRoute[selected] = -1;
                        } else if (game.buttonPressed(20)) {
                            if (selected == 0) {
                                game.triggerEvent(229, null, null);
                            } else {
                                game.triggerEvent(230, null, null);
                            }
                        }
                    }
                } else if (state != 46 && state != 48 && state != 51) {
                    if (state == 45 || state == 42 || state == 47) {
                        if (dialog != null) {
                            if (state == 42 && dialog.hoverCell == 0) {
                                dialog = null;
                                Card card = game.cards[bounds[selected]];
                                // This variable holds the cost charged. Building 0 pays costA and
                                // records the card in values[59]. Any other building pays costB
                                // and records it in values[60].
                                int daysLeft = 0;
                                if (currentProject.id == 0) {
                                    daysLeft = card.industryCost();
                                } else {
                                    daysLeft = card.tourismCost();
                                }
                                game.spendMoney(daysLeft);
                                game.recordStat(1, 4, daysLeft);
                                if (currentProject.id == 0) {
                                    game.vars.ints[59] = card.id;
                                } else {
                                    game.vars.ints[60] = card.id;
                                }
                                card.useCount++;
                                game.invest(currentProject);
                                return close();
                            }
                            if (state == 47) {
                                // The child list reports its chosen card index through delayFrames
                                // when it closes. This list finds that index in its own bounds and
                                // moves the selection there.
                                int chosen = dialog.delayFrames;
                                for (int i = 0; i < bounds.length; i++) {
                                    if (chosen == bounds[i]) {
                                        selected = i;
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
                                panel.cursor = selected;
                                open(panel);
                                return close();
                            } else if (state == 42) {
                                Card card = game.cards[bounds[selected]];
                                int cost = 0;
                                String message = "";
                                if (currentProject.id == 0) {
                                    cost = card.industryCost();
                                    message = formatLabel("\u5411<0>\u7684\u4ea7\u4e1a\n\u8fdb\u884c<1>\u6295\u8d44", card.name + "\t" + formatNumber((long) cost));
                                } else {
                                    cost = card.tourismCost();
                                    message = formatLabel("\u5bf9<0>\u7684\u89c2\u5149\u5730\n\u8fdb\u884c<1>\u6295\u8d44", card.name + "\t" + formatNumber((long) cost));
                                }
                                // The funds check only applies when the cost is positive.
                                if (cost > 0 && cost > game.vars.longs[0]) {
                                    return open(create("\u94b1\u4e0d\u591f"));
                                }
                                dialog = create(message, "\u662f\t\u5426");
                                return open(dialog);
                            } else if (state == 47) {
                                hoverCell = bounds[selected];
                                return close();
                            }
                        } else {
                            if (game.buttonPressed(3)) {
                                if (state == 47) {
                                    // -99 tells the parent this pick was cancelled, which keeps it
                                    // apart from -1, the "none" choice.
                                    hoverCell = -99;
                                }
                                return close();
                            } else if (game.buttonPressed(6)) {
                                dialog = new FacilityPanel(46);
                                Vector list = new Vector();

                                for (int i = 0; i < game.cards.length; i++) {
                                    if (game.cards[i].status == 2) {
                                        if (bounds[selected] == i) {
                                            dialog.cursor = list.size();
                                        }
                                        list.addElement(new Integer(i));
                                    }
                                }

                                dialog.bounds = Game.toIntArray(list);

                                return open(dialog);
                            }

                        }
                    } else if (state == 39) {
                        if (input.isRepeated(131072)) {
                            scrollOffset = Game.clamp(scrollOffset - 1, 0, bounds.length - 4);
                        } else if (input.isRepeated(524288)) {
                            scrollOffset = Game.clamp(scrollOffset + 1, 0, bounds.length - 4);
                        }
                        if (game.buttonPressed(3)) {
                            return close();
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
                                game.playSound(10);
                            } else {
                                game.playSound(11);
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
                            Card card = game.getCard(currentProject);
                            // Building 0 adds the amount to the card's investA, and any other
                            // building adds it to investB.
                            if (currentProject.id == 0) {
                                card.investA += amount;
                            } else {
                                card.investB += amount;
                            }
                            return close();
                        }
                    } else if (state == 44) {
                        tick++;
                        if (counts == null) {
                            for (int i = 0; i < bounds.length; i++) {
                                int oldPosition = bounds[i];
                                bounds[i] -= 2;
                                // Positions drop by 2 each frame, so they may never equal 109
                                // exactly. The test instead catches the single frame where a
                                // position crosses 109. Both 111 to 109 and 110 to 108 trigger it,
                                // and only once per entry.
                                if (bounds[i] <= 109 && 109 < oldPosition) {
                                    Unit target = (Unit) entries.elementAt(i);
                                    // The hit never does less damage than facility 143's upkeep.
                                    int damage = Game.max(target.calcDamage(game.facilities[143], target.attributes[1], target.attributes[2]), game.facilities[143].upkeep);
                                    if (game.maps[0].unitsByType[143].size() > 0) {
                                        ((Unit2) game.maps[0].unitsByType[143].firstElement()).addHit(target, damage, -1);
                                    }
                                    target.height = Game.max(target.height - damage, 0);
                                    // This is a popup record. Slot 7 is its age in frames and slot
                                    // 8 the damage shown. It is removed once the age reaches 18.
                                    costRows.addElement(new int[]{0, 0, 0, 0, 0, 119, -25, 0, damage});
                                    amount += damage;
                                    // A buff whose slot 1 is -1 carries no item and is dropped at
                                    // the hit. Other buffs stay so that the 104 crossing below can
                                    // reveal their item.
                                    if (target.buff[1] == -1) {
                                        target.buff = null;
                                    }
                                }
                                if (bounds[i] <= 104 && 104 < oldPosition) {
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
                                game.playSound(13);
                            }
                            counts[1]++;
                            // && binds tighter than ||. The reveal ends on a press after 30
                            // frames, or by itself at 1200 frames.
                            if (counts[1] >= 30 && input.isPressed(1048576) || counts[1] >= 1200) {
                                Unit target = (Unit) entries.elementAt(counts[0]);
                                BuildingType building = target.getTarget();
                                Clue item = game.clues[target.buff[1]];
                                counters[item.kind]++;
                                altLineGroups.addElement(item);
                                game.vars.ints[8] = building.id;
                                game.startBuild(item.regionId, false, game.vars.strings[0] + "\t" + game.cards[game.vars.ints[42]].name + "\t" + building.name, null, 0);
                                target.buff = null;
                                counts = null;
                            }
                        }
                        // When the last entry's position reaches 49, the run is over. Phase 1 then
                        // waits for a press, and any remaining popups are cleared.
                        if (bounds[bounds.length - 1] <= 49) {
                            phase = 1;
                            costRows.removeAllElements();
                        }
                        for (int i = costRows.size() - 1; i >= 0; i--) {
                            if (++((int[]) costRows.elementAt(i))[7] >= 18) {
                                costRows.removeElementAt(i);
                            }
                        }
                        // Buffs and attributes are cleared on every entry before profit is applied
                        // and the turn ends. The turn-end checks below then see the new turn.
                        if (phase == 1 && input.isPressed(1048576)) {
                            for (int i = 0; i < entries.size(); i++) {
                                Unit target = (Unit) entries.elementAt(i);
                                target.buff = null;
                                target.attributes = null;
                                if (target.mode == 1 && target.height == 0 && !game.hasFlag(126)) {
                                    game.triggerEvent(126, game.vars.strings[0] + "\t" + target.getTarget().name, null);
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
                                        if (building.hasFlag(256) && game.regionIndex == 3 && target.cooldown > 0 && map.mapIndex == 1) {
                                            game.vars.ints[8] = building.id;
                                            game.triggerEvent(194, null, null);
                                            game.vars.ints[72] = game.vars.ints[1] + 1;
                                            target.reset();
                                        }
                                    }
                                }
                            }
                            Card card = game.cards[game.vars.ints[42]];
                            if (!game.hasFlag(231) && card.current >= card.target) {
                                game.triggerEvent(231, card.name, null);
                            }
                            if (!game.hasFlag(224)) {
                                game.triggerEvent(224, formatNumber((long) amount), null);
                                if (altLineGroups.size() > 0) {
                                    Clue item = (Clue) altLineGroups.firstElement();
                                    if (item.kind == 1) {
                                        // Progress is an integer percentage. For example, current
                                        // 45 and target 120 give 4500 / 120 = 37.
                                        game.triggerEvent(225, formatNumber((long) amount) + "\t" + card.name + "\t" + card.current * 100 / card.target + "\t" + localize("\u6295\u8d44\u4e66") + "\t" + game.buildings[item.target].name, null);
                                    } else {
                                        game.triggerEvent(225, formatNumber((long) amount) + "\t" + card.name + "\t" + card.current * 100 / card.target + "\t" + localize("\u7269\u54c1") + "\t" + game.clues[item.target].name, null);
                                    }
                                } else {
                                    game.triggerEvent(226, formatNumber((long) amount) + "\t" + card.name + "\t" + card.current * 100 / card.target, null);
                                }
                            }
                            if (!game.hasFlag(227)) {
                                game.triggerEvent(227, null, null);
                            }
                            return close();
                        }
                    } else if (state == 49) {
                        if (input.isRepeated(65536)) {
                            selected = (selected - 1 + 2) % 2;
                        }
                        if (input.isRepeated(262144)) {
                            selected = (selected + 1) % 2;
                        }
                        if (input.isPressed(1048576)) {
                            if (selected == 0) {
                                open(new FacilityPanel(8));
                                return close();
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

                                    Bitmap bitmap = (Bitmap) image.getNative();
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
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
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
                                    showMessage(localize("\u753b\u9762\u4fdd\u5b58\u4e86\u3002") + "\nappstudio/" + time);
                                    return true;
                                } catch (Exception e) {
                                    open(create("\u622a\u56fe\u5931\u8d25"));
                                    e.printStackTrace();

                                    close();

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
                                return close();
                            } else if (game.buttonPressed(7)) {
                                open(new FacilityPanel(8));
                                return close();
                            }
                        }
                    } else if (state == 50) {
                        if (cursor == 0) {
                            if (4 <= selected) {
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
                                if (counts[selected] < 0) {
                                    counts[selected] += 1;
                                } else if (counts[selected] == 0) {
                                    // Each frame adds 38 to the row's shown count, capped at its
                                    // maximum. With a maximum of 100 the row shows 38, 76, then
                                    // 100. Reaching the cap sets the row's stage to 1.
                                    bounds[selected] = Game.min(bounds[selected] + 38, game.maxCounts[selected]);
                                    if (bounds[selected] == game.maxCounts[selected]) {
                                        counts[selected] = 1;
                                    }
                                } else if (counts[selected] > 0) {
                                    counts[selected] += 1;
                                    if (counts[selected] >= 10) {
                                        selected += 1;
                                        tick = 0;
                                        // Only the next row is checked, so a row whose resultFlags
                                        // entry is 0 gets skipped. A second such row in a row is
                                        // not skipped.
                                        if (selected < 4 && game.maxScores[selected] == 0) {
                                            selected += 1;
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
                                    selected = bounds.length;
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
                                int duration = 60;
                                if (amount < 100) {
                                    duration = 5;
                                } else if (amount < 500) {
                                    duration = 20;
                                } else if (amount < 1000) {
                                    duration = 40;
                                }
                                bounds[c3] = Tween.ease(0, amount, duration, tick, 60);
                                if (tick < duration && bounds[c3] != amount) {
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
                                counters[0] = (counters[0] - 1 + counters[1]) % counters[1];
                            }
                            if (input.isRepeated(262144)) {
                                counters[0] = (counters[0] + 1 + counters[1]) % counters[1];
                            }
                            boolean finished = false;
                            if (input.isPressed(1048576)) {
                                // Pressing on the last page pushes tallies[0] up to tallies[1],
                                // which finishes the result.
                                counters[0] = counters[0] + 1;
                                if (counters[0] >= counters[1]) {
                                    finished = true;
                                }
                            }
                            if (finished) {
                                // Here delayFrames holds the star rank reached. It indexes
                                // starBonus, tierRanges and bestStars.
                                int score = game.getBaseValue() + Game.starBonus[delayFrames];
                                game.triggerEvent(116, formatNumber((long) score), new int[]{score});
                                if (game.bestStars[game.regionIndex] < delayFrames) {
                                    int oldBest = game.bestStars[game.regionIndex];
                                    int newBest = delayFrames;
                                    int fromTier = Game.tierRanges[oldBest][0];
                                    int toTier = Game.tierRanges[newBest][0];
                                    int hasRewards = 0;

                                    // hasRewards records whether any tier from the old best to the new
                                    // rank, both ends included, has rewards. If so, event 211
                                    // fires along with 210.
                                    for (int i = oldBest; i <= newBest; i++) {
                                        if (game.rankings[game.regionIndex].rewards[i].length > 0) {
                                            hasRewards = 1;
                                            break;
                                        }
                                    }
                                    // Reaching the last tier starts the region's clear event in
                                    // place of the tier message.
                                    if (newBest == Game.tierRanges.length - 1) {
                                        game.startBuild(game.rankings[game.regionIndex].clearEventId, true, game.rankings[game.regionIndex].name, null, 0);
                                    } else {
                                        if (fromTier < toTier) {
                                            String text = "";
                                            if (toTier == 1) {
                                                text = "一星";
                                            } else if (toTier == 2) {
                                                text = "二星";
                                            } else if (toTier == 3) {
                                                text = "三星";
                                            } else if (toTier == 4) {
                                                text = "四星";
                                            } else if (toTier == 5) {
                                                text = "五星";
                                            }
                                            text = game.rankings[game.regionIndex].name + "\t" + localize(text) + "\t" + (toTier + game.getTurnBonus() - fromTier);
                                            game.triggerEvent(210, text, null);
                                            if (hasRewards != 0) {
                                                game.triggerEvent(211, text, null);
                                            }
                                        }
                                    }
                                    game.vars.ints[72] = -1;
                                    // The loop starts at the old best rank, so that tier's rewards
                                    // are granted again along with each higher one.
                                    for (int i = oldBest; i <= newBest; i++) {
                                        for (int j = 0; j < game.rankings[game.regionIndex].rewards[i].length; j++) {
                                            int[] reward = game.rankings[game.regionIndex].rewards[i][j];
                                            game.addReward(new int[]{6, reward[0], reward[1]}, 0, formatLabel("获得附加奖励『<co=000080><0></co>』<1>个", game.clues[reward[0]].name + "\t" + reward[1]));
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
                                game.reviewCounts[game.regionIndex]++;
                                for (int i = 0; i < game.prevScores[game.regionIndex].length; i++) {
                                    game.prevScores[game.regionIndex][i] = game.maxCounts[i];
                                }
                                return close();
                            }
                        }
                    } else if (state == 53) {
                        if (input.isRepeated(65536)) {
                            selected = (selected - 1 + bounds.length) % bounds.length;
                        }
                        if (input.isRepeated(262144)) {
                            selected = (selected + 1) % bounds.length;
                        }
                        if (input.isPressed(1048576)) {
                            game.selectType(game.buildingTypes[bounds[selected]]);
                            game.triggerEvent(201, game.buildingTypes[bounds[selected]].name, null);
                            return close();
                        }
                        if (game.buttonPressed(15)) {
                            // A building type index minus the first reviewer's gives the reviewer's ranking.
                            int ranking = bounds[selected] - Game.specialChara;
                            game.startBuild(game.rankings[ranking].infoEventId, false, null, null, 0);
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
                                if (counts[i] > 0 && game.record.blocks[7][i] == 1) {
                                    game.record.blocks[7][i] = 2;
                                }
                            }
                            return close();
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
                            panel.energy = bounds[cursor];
                            open(panel);
                            return close();
                        } else if (state == 51) {
                            hoverCell = bounds[cursor];
                            if (game.vars == null) {
                                game.vars = new SaveData(Game.viewW, Game.viewH, Game.viewX, Game.viewY);
                            }
                            int type = -1;
                            // This finds the first building type with flag 512 that is owned by
                            // the chosen card. Its index goes into values[8] for the event text.
                            for (int i = 0; i < game.buildingTypes.length; i++) {
                                if (game.buildingTypes[i].hasFlag(512) && game.buildingTypes[i].cardIndex == card.id) {
                                    type = i;
                                    break;
                                }
                            }
                            game.vars.ints[8] = type;
                            game.triggerEvent(197, game.cards[hoverCell].name + "\t" + game.buildingTypes[type].name, null);
                            return close();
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
                                panel.bounds = Game.toIntArray(list);
                                return open(panel);
                            }
                        }
                    } else {
                        if (game.buttonPressed(3)) {
                            // On close, the selected card index goes in delayFrames so the parent
                            // can read it.
                            delayFrames = bounds[cursor];
                            return close();
                        }
                    }
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

	// Moves the selection with the keys; returns the chosen command row, or null if none was chosen.
	private int[] pollSelectedFrame() {
		animStep++;
		if (animStep > 3) {
			animStep = 3;
		}
		view.repaint();
		if (input.isRepeated(131072)) {
			// Adding CMD.length before the modulo keeps the index non-negative, so moving up from
			// row 0 of 4 gives row 3; CMD must not be empty.
			selected = (selected + cells.length - 1) % cells.length;
		}
		if (input.isRepeated(524288)) {
			selected = (selected + 1) % cells.length;
		}

		// A confirm returns the row at once, so the cancel and menu checks below are skipped that
		// frame.
		if (input.isPressed(1048576) || (state == 2 || state == 4 || state == 3)
				&& input.isPressed(262144)) {
			animStep = 3;
			view.repaint();
			return cells[selected];
		}

		if (game.buttonPressed(3) || (state == 2 || state == 4 || state == 3)
				&& input.isPressed(65536)) {
			hoverCell = -1;
			close();
		} else if (game.buttonPressed(10)) {
			open(new MenuPanel());
		}
		return null;
	}

	// The upper 16 bits of the key select which value is read.
	@Override
	public final int getValue(int id, int pointerId) {
		// The low 16 bits are cleared, and the default case passes only the masked id to the
		// superclass.
		switch (id & ~0xffff) {
			case 0x020000:
				return selected;
			case 0x040000:
				return scrollOffset;
			case 0x050000:
				return lineCount;
			default:
				return super.getValue(id & ~0xffff, pointerId);
		}
	}

	@Override
	public final void render(Graphics graphics) {
		super.render(graphics);
		int xOrigin = this.baseX, yOrigin = this.baseY;
		if (view.getLayer(0) == game.boardScreen) {
			yOrigin += rowConfig[this.state][2];
		}
		if ((Screen.getWidth() > 240 || Screen.getHeight() > 240 )) {
			int layerType = view.getLayer(0).getType();
			if ((layerType != 2 || !isSpecialScreen() || state == 36)) {
				if (layerType == 1 && state == 14) {
					xOrigin += (Screen.getWidth() - 240) / 2;

					// On taller screens the shift shrinks as height drops: height 300 gives 40 -
					// 10 = 30, and 270 or less gives 0.
					yOrigin += (Screen.getHeight() > 240) ? 40 - Game.clamp(310 - Screen.getHeight(), 0, 40) : 0;
				} else if (layerType == 1 && Screen.getHeight() > 240) {
					yOrigin += 40;
				} else if (state == 6) {
					xOrigin += (Screen.getWidth() - 240) / 2;
					yOrigin += (Screen.getHeight() - 240) / 2;
					// If the panel would run past the bottom edge, it is re-centred instead.
					yOrigin = (yOrigin + 235 < Screen.getHeight()) ? yOrigin : (Screen.getHeight() - 238) / 2;
				} else {
					xOrigin += (Screen.getWidth() - 240) / 2;
					yOrigin += (Screen.getHeight() - 240) / 2;
				}
			}
		}
		
		BasePanel temp = view.top();

		xOrigin = (state == 31 && temp.getType() == 4
				 && ((FacilityPanel) temp).state == 36) ? xOrigin
				+ 25 : xOrigin;
		graphics.setOrigin(xOrigin, yOrigin);
		try {
			drawDialog(graphics);
		} 
		finally {
			graphics.setOrigin(0, 0);
			// Redraws keep being requested for 500 ms after the last move.
			if (lastMoveTime != 0L && System.currentTimeMillis() - lastMoveTime < 500L) {
				Graphics3D.getInstance().requestRedraw();
			}
		}

	}

	public final boolean isSpecialScreen() {
		return state == 2 || state == 4 || state == 14 || state == 3 || state == 36;
	}

	@Override
	public final boolean onTouch(TouchEvent event) {
		Hotspot hotspot = event.hotspot;
		boolean handled;
		if (state == 15) {
			int step;
			switch (hotspot.kind) {
				case 3:
					// 327680 is 0x50000, the same tab id used by findHotspot below.
					if ((hotspot.id & ~0xffff) == 327680) {
						if (event.action != 1 && event.action != 2) {
							step = 0;
						} else {
							step = (hotspot.id & 0xffff) - this.lineCount;
						}
						handled = false;
						break;
					}
					step = 0;
					handled = true;
					break;
				case 18:
					if (event.action == 5) {
						render.Sprite sprite = Screen.spawnEffect(0, hotspot.x, hotspot.y,
								hotspot.id == 16 ? 2 : 3, hotspot);
						if (hotspot.id == 16) {
							sprite.speed = -10.0F;
							step = -1;
						} else {
							sprite.speed = 10.0F;
							step = 1;
						}
						handled = false;
						break;
					}
					step = 0;
					handled = true;
					break;
				default:
					step = 0;
					handled = true;
					break;
			}
			if (step != 0) {
				int oldLineCount = this.lineCount;
				// Adding 3 keeps the result in 0..2, so a step of -1 from tab 0 gives tab 2.
				this.lineCount = (step + this.lineCount + 3) % 3;
				// An example: a layout of length 5 gives 2; an empty one gives -1.
				buildings = (layouts[this.lineCount].length + 1) / 2 - 1;
				scrollOffset = 0;
				selected = 0;

				if (oldLineCount != this.lineCount) {
					// The length check keeps an empty layout from being indexed.
					if (selected < layouts[this.lineCount].length
							&& layouts[this.lineCount][selected][0] != -1
							&& game.facilities[layouts[this.lineCount][selected][1]].hasFlag(16)) {
						setSoftKeys(Game.softKeyLabels[15], Game.softKeyLabels[rowConfig[state][1]]);
					} else {
						setSoftKeys(Game.softKeyLabels[rowConfig[state][0]], Game.softKeyLabels[rowConfig[state][1]]);
					}
				}

				Hotspot tab = Screen.findHotspot(3, 0x50000 | this.lineCount);
				if (tab != null) {
					Screen.spawnEffect(1, tab.x, tab.y, -1, tab);
				}
			}
		} else {
			handled = true;
		}
		return handled;
	}

	@Override
	public final void setValue(int key, int value) {

		switch (key & ~0xffff) {
			case 0x050000:
				lineCount = value;
				break;
			case 0x040000:
				scrollOffset = value;
				break;
			case 0x020000:
				selected = value;
				break;
			default:
				super.setValue(key & ~0xffff, value);
				break;
		}
	}

    /**
     * Panel whose open() builds the lists, totals and animations for the screen selected by state
     * before it is shown.
     */
    @Override
    public final boolean enter() {
        super.enter();
        this.game = Game.getInstance();
        this.input = UiManager.getInstance();
        this.view = Session.getInstance();
        this.input.clear();
        this.lastChoice = -1;
        this.animStep = 0;
        Vector ids = new Vector();
        int rows = rowConfig[this.state][0];
        int hdr = rowConfig[this.state][1];
        setSoftKeys(Game.softKeyLabels[rows], Game.softKeyLabels[hdr]);

        cleanupPending = false;

        // these screens share an overlay animation that is created on first use
        if (state == 7 || state == 41 || state == 37 || state == 38 || state == 46 ||
            state == 48 || state == 51) {
            // The overlay is loaded only when effects are on and none exists yet. cleanupPending
            // marks that this panel created it.
            if (Game.freeImages && game.overlay == null) {
                game.overlay = new SpriteSet();
                game.overlay.load(ResourcePool.load(1, 14));
                cleanupPending = true;
            }
        }

        if (this.state == 2) {
            this.cells = null;
            this.addSegment(9, 1);
            // Segments 14 and 15 appear only when bits 2 and 4 of record 6 are set.
            if (kairo.android.util.Bits.has(this.game.vars.ints[6], 2)) {
                this.addSegment(14, 1);
            }

            if (kairo.android.util.Bits.has(this.game.vars.ints[6], 4)) {
                this.addSegment(15, 1);
            }

            this.addSegment(16, 1);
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
            this.textBox = new kairo.android.ui.TextBox();
            if (this.isWideLayout()) {
                this.textBox.setSize(146.0F, 124.0F);
                this.textBox.setLineGap(6);
            } else {
                this.textBox.setSize(186.0F, 124.0F);
                this.textBox.setLineGap(8);
                this.textBox.setMargin(10);
            }

            this.textBox.setColor(Graphics.rgb(30, 30, 30));
            // cursor must index a message before this state opens.
            this.textBox.setText(this.game.hints[this.cursor]);
            this.textBox.layout();
        } else if (this.state == 8) {
            this.setRoute("游戏保存中", "");
        } else if (this.state != 9) {
            if (this.state == 11) {
                long[] totals = new long[11];
                this.itemTexts = new String[totals.length];
                this.startTimes = new long[totals.length];
                this.endTimes = new long[totals.length];
                totals[0] = this.game.vars.longs[0];

                for (int i = 0; i < this.game.locations.length; ++i) {
                    if (this.game.locations[i].kind == 1 && this.game.locations[i].level == 1) {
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
                    if (buildingType.status != 0 && buildingType.isComplete()) {
                        ++totals[3];
                    }
                }

                totals[4] = this.game.vars.ints[21];
                totals[6] = 0L;

                for (int i = 0; i < this.game.buildingTypes.length; ++i) {
                    if (this.game.buildingTypes[i].status == 1 && !this.game.buildingTypes[i].hasFlag(16)) {
                        totals[6] += (long) this.game.buildingTypes[i].amount;
                    }
                }

                for (int i = 0; i < 4; ++i) {
                    totals[7] += (long) this.game.seasonTotals[i];
                }

                totals[8] = 0L;

                for (int i = 0; i < this.game.cards.length; ++i) {
                    if (this.game.cards[i].status == 2) {
                        ++totals[8];
                    }
                }

                totals[9] = this.game.vars.ints[33];

                for (int i = 0; i < totals.length; ++i) {
                    // startTimes holds each total weighted by multipliers. Entry 0 is then further
                    // divided by 500, so 100000 becomes 200.
                    this.startTimes[i] = totals[i] * (long) resultRates[i];
                }

                this.startTimes[0] /= 500L;

                // entries 5 and 10 hold the sums of the weighted entries before them
                int j;
                // Entry 5 sums weighted entries 0 to 4. For example, 599, 800, 0, 0 and 70 give
                // 1469.
                for (j = 0; j < defaultSlots[0] - 1; ++j) {
                    totals[5] += this.startTimes[j];
                }

                this.startTimes[5] = totals[5];

                // Entry 10 sums entry 5, the subtotal, and the weighted entries 6 to 9 of page B.
                for (j = defaultSlots[0] - 1; j < defaultSlots[1] - 1; ++j) {
                    totals[10] += this.startTimes[j];
                }

                this.startTimes[10] = totals[10];

                // The labels show the totals, not the weighted values. Only entries 5 and 10 show
                // a weighted sum.
                for (j = 0; j < this.startTimes.length; ++j) {
                    if (j == 0) {
                        this.itemTexts[j] = StringUtil.replace(this.localize(resultLines[j]), "<0>", this.formatMoney(totals[j]));
                    } else {
                        this.itemTexts[j] = StringUtil.replace(resultLines[j], "<0>", formatNumber(totals[j]));
                    }
                }
            } else if (this.state == 5) {
                this.animations = new SpriteSet[4];
                this.loadScene(0);
            } else if (this.state == 23) {
                this.animations = new SpriteSet[4];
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

            boolean hasExtra = kairo.android.util.Bits.has(this.game.vars.ints[6], 16);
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
                    this.layouts[i][j + offset] = new int[]{this.game.buildLimits[facilityIndex], facilityIndex};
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
            if (!this.game.hasFlag(101)) {
                this.game.triggerEvent(101, null, null);
            }
        } else if (this.state == 16) {
            if (this.economy != null) {
                this.facility = this.economy.getBuilding();
            }

            // With no economy tile, facility must already be set, or this throws.
            this.bonus = this.facility.grade * 100;
            this.scrollOffset = 0;
            Unit2 occupant = null;
            if (this.economy != null) {
                occupant = this.economy.getUnit();
            }

            if (occupant != null && this.facility.hasFlag(16384)) {
                this.setSoftKeys(Game.softKeyLabels[14], Game.softKeyLabels[rowConfig[this.state][1]]);
                this.entries = new Vector();
                int current = this.game.vars.ints[1];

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
                            if (location.requirements.length + width > 7) {
                                this.costRows.addElement(Game.toIntArray(page));
                                page.removeAllElements();
                                width = 0;
                            }

                            page.addElement(new Integer(i));
                            width += location.requirements.length;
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
                if (!this.game.hasFlag(244)) {
                    this.game.triggerEvent(244, null, null);
                }
            }

            Vector kinds = new Vector();
            kinds.addElement(new Integer(0));
            // Kind 0 is always present. Kind 2 needs facility 138 on an unlocked tile, kinds 3 and
            // 5 need flag 16384, and kind 4 needs a tile.
            if (this.facility.hasFlag(16384)) {
                if (this.facility.typeId == 138 && this.economy != null && !this.economy.isLocked()) {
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
            if (this.economy != null && (this.facility.hasFlag(16384) || this.facility.typeId == 66 || this.facility.typeId == 116 || this.facility.typeId == 117)) {
                if (!this.economy.isLocked()) {
                    this.canAct = false;
                    Tile origin = this.economy;
                    CityMap map = this.game.maps[0];
                    Tile store = null;

                    // the type-110 unit on the current layer is the starting point
                    for (int i = 0; i < map.unitsByType[110].size(); ++i) {
                        Unit2 candidate = (Unit2) map.unitsByType[110].elementAt(i);
                        if (candidate.position.floor == map.currentFloorIndex()) {
                            store = candidate.position;
                            break;
                        }
                    }

                    Tile target;
                    if (this.economy.floor == store.floor) {
                        Cell[][] grid = map.computeReach(store.floor, store.x, store.y);
                        // On the same layer, the nearest reachable tile to the origin is tried
                        // first, falling back to the origin itself. Other layers use the path
                        // search alone.
                        target = Game.findBestTile(map, grid, origin.floor, origin.x, origin.y);
                        if (target == null) {
                            target = origin;
                        }

                        if (this.game.findNearestNode(map, grid, target.floor, target.x, target.y, 0) != null) {
                            this.canAct = true;
                        }
                    } else {
                        target = origin;
                    }

                    // A non-empty path from the store to the target is the fallback test.
                    if (!this.canAct && map.findAttackPairs(store, target).size() > 0) {
                        this.canAct = true;
                    }
                }
            }
        } else if (this.state != 17 && this.state != 41 && this.state != 52) {
            if (this.state == 29) {
                this.animations = new SpriteSet[4];
                this.animIndexes = new int[]{3};
                this.loadScene(0);
            } else if (this.state != 20) {
                if (this.state == 21) {
                    this.entries = new Vector();

                    for (int i = 0; i < this.game.clues.length; ++i) {
                        Clue clue = this.game.clues[i];
                        if (clue != null && clue.matches(1) && clue.status == 1 && clue.remaining != 0) {
                            this.entries.addElement(new Integer(i));
                        }
                    }

                    this.counts = new int[this.game.clues.length];
                    // Event 119 is shown only the first time this list opens.
                    if (!this.game.hasFlag(119)) {
                        this.game.triggerEvent(119, null, null);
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
                    int tableIndex = this.bonusTable.indexOf(this.facility.typeId);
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
                            if (row[0] < 0 || this.facility.itemCounts[this.bonusTable.id] <= 0) {
                                if (!this.bonusTable.hasFlag(4)) {
                                    // Each level cuts the value to 75 percent, truncating every
                                    // time unless the table has flag 4. For example, 1000 at level
                                    // 2 becomes 750, then 562.
                                    for (int j = 0; j < this.facility.itemCounts[this.bonusTable.id]; ++j) {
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
                    this.counters[0] = this.facility.baseX() + occupant.computeX();
                    this.counters[1] = this.facility.baseY() + occupant.computeY();
                    this.facility.bonusCost += this.bounds[0];
                    this.facility.bonusQuality += this.bounds[1];
                    this.counters[2] = this.facility.baseX() + occupant.computeX();
                    this.counters[3] = this.facility.baseY() + occupant.computeY();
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
                        this.facility.itemCounts[this.bonusTable.id] = (byte) Game.min(this.facility.itemCounts[this.bonusTable.id] + 1, 99);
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
                        // Only facilities with a nonzero upkeep and at least one unit on map 0 are
                        // counted.
                        if (this.game.facilities[j] != null && this.game.maps[0].unitsByType[j].size() != 0 && this.game.facilities[j].upkeep != 0) {
                            perType[j] += this.game.maps[0].unitsByType[j].size();
                        }
                    }

                    this.entries = new Vector();

                    for (int j = 0; j < perType.length; ++j) {
                        if (perType[j] != 0) {
                            // amount and index add onto whatever they held on entry. They end as
                            // the unit count and the total upkeep.
                            this.amount += perType[j];
                            this.index += this.game.facilities[j].upkeep * perType[j];
                            // Each entry is {facility index, unit count, count times upkeep}.
                            this.entries.addElement(new int[]{j, perType[j], this.game.facilities[j].upkeep * perType[j]});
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
                        for (int i = 0; i < this.game.maps[0].unitsByType[this.facility.typeId].size(); ++i) {
                            this.entries.addElement(this.game.maps[0].unitsByType[this.facility.typeId].elementAt(i));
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
                        if (units[i].kind == this.building.id) {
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
                            if (this.game.locations[i].level == 1 && this.game.locations[i].kind == 1) {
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
                                if (clue.effects[0][0] != 6 || clue.status == 1) {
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
                                    if (buildingType.hasFlag(1) && buildingType.status == 2) {
                                        ids.addElement(new Integer(i));
                                    }
                                }

                                this.bounds = Game.toIntArray(ids);
                            }
                        } else if (this.state == 43) {
                            this.animations = new SpriteSet[4];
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
                                this.amount = this.amount * (Game.randomBelow(20) + 90) / 100;
                                this.amount = this.amount / 100 * 100;
                            } else {
                                // Points take the smaller of 10 and half of what remains, and are
                                // not rounded.
                                this.amount = Game.min(10, (card.pointsMax - card.pointsUsed) / 2);
                                this.amount = card.pointsRate * this.amount / 100;
                                this.amount = this.amount * (Game.randomBelow(20) + 90) / 100;
                            }

                            this.delayFrames = 36;
                            // The shorter delay is used only when record 59 or 60 is positive and
                            // Game.random(6) returns 0.
                            if ((this.game.vars.ints[59] > 0 || this.game.vars.ints[60] > 0) && Game.randomBelow(6) == 0) {
                                this.delayFrames = 29;
                            }
                        } else if (this.state == 44) {
                            this.animations = new SpriteSet[4];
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

                            for (int i = 0; i < this.game.cards.length; ++i) {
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
                            if (this.game.maxCounts[slot] > 0) {
                                // For example, a rate of 3 gives a gain of 60, clamped between 0
                                // and the slot's limit.
                                int gain = this.game.slotRates[slot] * 20;
                                // The gauge is raised only when it mirrors the active slot's
                                // value. The comparison must run before the slot itself is raised.
                                if (this.game.maxCounts[slot] == this.game.gauges[1].value) {
                                    this.game.gauges[1].value = Game.clamp(this.game.gauges[1].value + gain, 0, this.game.maxScores[slot]);
                                }

                                this.game.maxCounts[slot] = Game.clamp(gain + this.game.maxCounts[slot], 0, this.game.maxScores[this.game.activeSlot]);
                            }

                            this.amount = 0;
                            this.index = 0;

                            for (int i = 0; i < this.game.maxCounts.length; ++i) {
                                this.amount += this.game.maxCounts[i];
                                this.index += this.game.maxScores[i];
                            }

                            this.delayFrames = 0;

                            // delayFrames becomes the first level whose third column is at least
                            // the total. If none is, it stays 0.
                            for (int i = 0; i < Game.tierRanges.length; ++i) {
                                if (this.amount <= Game.tierRanges[i][2]) {
                                    this.delayFrames = i;
                                    break;
                                }
                            }

                            this.selected = 0;
                            // This state returns here, so nothing after the chain runs for it.
                            return true;
                        } else if (this.state == 53) {
                            this.animations = new SpriteSet[1];
                            this.animations[0] = new SpriteSet("img2.inf", "seb2.inf", null, null, null, null, null);
                            this.animations[0].load(ResourcePool.load(1, 3));
                            Vector matches = new Vector();

                            for (int i = 0; i < this.game.buildingTypes.length; ++i) {
                                if (this.game.buildingTypes[i].hasFlag(256)) {
                                    matches.addElement(new Integer(i));
                                }
                            }

                            this.bounds = Game.toIntArray(matches);
                        } else if (this.state == 38) {
                            this.game.vars.ints[48] = 0;
                        }
                    } else if (this.bounds == null) {
                        if (this.state == 51) {
                            // Only characters with a positive entry in progress table 3 are
                            // prepared and listed.
                            for (int i = 0; i < this.game.record.blocks[3].length; ++i) {
                                if (this.game.record.blocks[3][i] > 0) {
                                    this.game.cards[i].prepare();
                                    ids.addElement(new Integer(i));
                                }
                            }
                        } else {
                            for (int i = 0; i < this.game.cards.length; ++i) {
                                if (this.game.cards[i].status == 2) {
                                    // The cursor starts on the character stored in record 42, if
                                    // that character is listed.
                                    if (this.game.vars.ints[42] == i) {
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
                        for (int i = 0; i < this.game.cards.length; ++i) {
                            if (this.game.cards[i].status == 2) {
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
            this.animations = new SpriteSet[4];
            this.animIndexes = new int[]{2};
            this.loadScene(0);
        }

        return true;
    }

    /**
     * A multi-purpose panel whose mode is held in state. Child panels are opened with open() and kept
     * in dialog, and their hoverCell is read as the answer on a later update.
     * Runs one frame for the mode chosen by state. The result comes from the branch taken, and
     * otherwise from handleInput().
     */
    @Override
    public final boolean update() throws IOException, InterruptedException
    {
        super.update();
        Session session = Session.getInstance();
        dirty = false;
        // buildingId counts down frames in which only a repaint happens. Starting from 3, input is
        // handled again on the third update, when it reaches 0.
        if (buildingId > 0)
        {
            view.repaint();
            buildingId--;
            if (buildingId > 0) {
                return true;
            }
        }
        // 同时按下多个方向键时清除输入
        int c = 0;
        // These four codes are the ones annotated below as CONTROL_UP, CONTROL_DOWN, CONTROL_LEFT
        // and CONTROL_RIGHT.
        if (input.isDown(131072)) c++;
        if (input.isDown(524288)) c++;
        if (input.isDown(65536)) c++;
        if (input.isDown(262144)) c++;
        if (c > 1)
        {
            input.clear();
        }

        // The modulo wraps tick to 0 before it can reach Integer.MAX_VALUE, so the increment never
        // overflows.
        tick = (tick + 1) % Integer.MAX_VALUE;

        // A pending choice is delivered to the game exactly once and then reset to -1.
        if (lastChoice != -1)
        {
            game.handleChoice(lastChoice);
        }
        lastChoice = -1;
        game.ui.buttons[0].layout();
        game.ui.buttons[1].layout();

        // ##########################################################################################
        // 选项选择
        // ##########################################################################################
        if (state == 1 || state == 13)
        {
            if (input.isRepeated(262144))
            {
                // Both directions wrap. Adding the length before the modulo keeps the result
                // non-negative, so moving up from 0 with 4 labels gives 3.
                selected = (selected + 1) % itemLabels.length;
            }
            else if (input.isRepeated(65536))
            {
                selected = (selected - 1 + itemLabels.length) % itemLabels.length;
            }
            else if (input.isPressed(1048576))
            {
                // hoverCell is the result a parent reads from its dialog. It stays -1 when the
                // list is dismissed with command 3.
                hoverCell = selected;
                session.dismiss();
            }
            else if (game.buttonPressed(3))
            {
                session.dismiss();
            }
            return this.handleInput();
        }
        // ##########################################################################################
        // 菜单
        // ##########################################################################################
        else if (state == 2)
        {
            if (dialog != null)
            {
                // The child's answer is read once and the reference is dropped. A cancelled child
                // (-1) ends this update through Game.next().
                int item = dialog.hoverCell;
                dialog = null;
                if (item == -1)
                {
                    return Game.next();
                }
            }
            int[] selectedFrame = this.pollSelectedFrame();
            if (selectedFrame != null)
            {
                int code = selectedFrame[0];
                if (code == 0x09)
                {
                    open(new FacilityPanel(15));
                }
                else if (code == 0x1c)
                {
                    open(new FacilityPanel(45));
                }
                else if (code == 0x0e)
                {
                    open(new FacilityPanel(21));
                }
                else if (code == 0x0f)
                {
                    open(new FacilityPanel(26));
                }
                else if (code == 0x10)
                {
                    Vector items = new Vector();
                    for (int i = 0; i < game.clues.length; i++)
                    {
                        if (game.clues[i].stock > 0)
                        {
                            items.addElement(new Integer(i));
                        }
                    }
                    if (items.size() == 0)
                    {
                        return open(create("没有物品"));
                    }
                    int[] itemIds = Game.toIntArray(items);
                    FacilityPanel f = new FacilityPanel(24);
                    f.bounds = itemIds;
                    open(f);
                }
                else if (code == 0x0a)
                {
                    // The submenu opens beside the chosen row, 0x51 (81) pixels to the right and
                    // 0x19 (25) pixels down per row, so row 2 starts at baseY + 51.
                    return open(new FacilityPanel(3, baseX + 0x51, baseY + selected * 0x19 + 0x01));
                }
                else if (code == 0x00)
                {
                    return open(new FacilityPanel(4, baseX + 0x51, baseY + selected * 0x19 + 0x01));
                }
                return Game.next();
            }
            else if (game.buttonPressed(7))
            {
                FacilityPanel f = new FacilityPanel(8);
                return open(f);
            }
        }
        // ##########################################################################################
        // 菜单
        // ##########################################################################################
        else if (state == 3)
        {
            if (dialog != null)
            {
                // Answer 0 is the child's first option and closes this panel. Either way, no menu
                // input is processed on this update.
                if (dialog.hoverCell == 0x00)
                {
                    close();
                }
                dialog = null;
                return false;
            }
            int[] selectedFrame = this.pollSelectedFrame();
            if (selectedFrame != null)
            {
                int code = selectedFrame[0];
                if (code == 0x0b)
                {
                    open(new FacilityPanel(18));
                }
                else if (code == 0x1b)
                {
                    open(new FacilityPanel(37));
                }
                else if (code == 0x1e)
                {
                    // Placement takes over the screen, and this panel closes in the same step.
                    game.boardScreen.setMode(9);
                    view.show(game.boardScreen);
                    return close();
                }
                else if (code == 0x13)
                {
                    FacilityPanel panel = new FacilityPanel(30);
                    open(panel);
                }
                else if (code == 0x14)
                {
                    open(new FacilityPanel(32));
                }
                else if (code == 0x15)
                {
                    FacilityPanel panel = new FacilityPanel(35);
                    open(panel);
                }
                else if (code == 0x1f)
                {
                    FacilityPanel panel = new FacilityPanel(54);
                    open(panel);
                }
                else if (code == 0x1d)
                {
                    Vector items = new Vector();
                    for (int i = 0; i < game.buildingTypes.length; i++)
                    {
                        BuildingType b = game.buildingTypes[i];
                        if (b.hasFlag(1) && b.group == 2)
                        {
                            items.addElement(new Integer(i));
                        }
                    }
                    FacilityPanel panel = new FacilityPanel(39);
                    panel.bounds = Game.toIntArray(items);
                    open(panel);
                }
                return Game.next();
            }
        }
        // ##########################################################################################
        // 菜单
        // ##########################################################################################
        else if (state == 4)
        {
            if (dialog != null)
            {
                if (dialog.hoverCell == 0x00)
                {
                    // A focusIndex of 99 on the dialog suppresses the restart. The input state is
                    // reset instead, and the menu stays open.
                    if (dialog.step != 99)
                    {
                        return view.restart();
                    }
                    dialog = null;
                    UiManager.getInstance().reset();
                }
                dialog = null;
            }
            int[] selectedFrame = this.pollSelectedFrame();
            if (selectedFrame != null)
            {
                int code = selectedFrame[0];
                if (code == 0x01)
                {
                    FacilityPanel panel = new FacilityPanel(49);
                    open(panel);
                }
                else if (code == 0x02)
                {
                    open(new FacilityPanel(6));
                }
                else if (code == 0x03)
                {
                    open(new FacilityPanel(7));
                }
                else if (code == 0x04)
                {
                    BasePanel panel = new EndingForm();
                    open(panel);
                }
                else if (code == 0x05)
                {
                    // The dialog is kept in dialog so that its answer is handled at the top of
                    // this branch on a later update.
                    dialog = createHighlighted("welcome", "是\t否", 1);
                    return open(dialog);
                }
                else if (code == 0x11)
                {
                    return view.show(game.menuForm);
                }
                return Game.next();
            }
            else if (game.buttonPressed(10))
            {
                return view.setScreen(new MenuPanel());
            }
        }
        // ##########################################################################################
        // 存档操作
        // ##########################################################################################
        else if (state == 14)
        {
            if (dialog != null)
            {
                if (dialog.hoverCell == 0x00)
                {
                    return close();
                }
                dialog = null;
            }
            int[] selectedFrame = this.pollSelectedFrame();
            if (selectedFrame != null)
            {
                int code = selectedFrame[0];
                if (code == 0x06)
                {
                    // hoverCell is set before closing or asking, so a parent sees 0, 1 or 2 for
                    // the operation. For 1 and 2, this panel closes only when the confirmation is
                    // answered with its first option.
                    hoverCell = 0;
                    return close();
                }
                else if (code == 0x07)
                {
                    hoverCell = 1;
                    dialog = createHighlighted("覆盖现在的\n保存记录", "是\t否", 1);
                    return open(dialog);
                }
                else if (code == 0x08)
                {
                    hoverCell = 2;
                    dialog = createHighlighted("删除现在的\n保存记录", "是\t否", 1);
                    return open(dialog);
                }
            }
        }
        // ##########################################################################################
        // 对话文本
        // ##########################################################################################
        else if (state == 0)
        {
            textBox.update();
            game.ui.buttons[8].layout();
            if (input.isPressed(1048576 /* CONTROL_OK */))
            {
                // An OK press while the text is still appearing only reveals it in full; the next
                // press advances.
                if (textBox.isComplete())
                {
                    fieldIndex++;
                    if (fieldIndex < fields.length)
                    {
                        textBox.setText(fields[fieldIndex]);
                    }
                    else
                    {
                        // After the last page, highlightRow indexes the next script line, and -1
                        // ends the conversation.
                        if (highlightRow == -1)
                        {
                            return close();
                        }
                        // 读取下一段脚本
                        String line = Game.talks[highlightRow];
                        if (key != null)
                        {
                            line = StringUtil.format(line, key);
                        }
                        // A script line is tab-separated as speaker, next row, then one or more
                        // pages. "2\t5\tA\tB" shows pages A and B for speaker 2 and continues with
                        // row 5. At least three fields are needed for the setText below. The local
                        // fields shadows the member, which is assigned through this.
                        String[] fields = kairo.android.util.StringUtil.split(line, "\t");
                        int player = Integer.parseInt(fields[0]);
                        // A speaker of -1 falls back to status.values[8], and to 0 if that is also
                        // -1.
                        if (player == -1)
                        {
                            player = game.vars.ints[8];
                        }
                        if (player == -1)
                        {
                            player = 0;
                        }
                        this.id = player;
                        this.highlightRow = Integer.parseInt(fields[1]);
                        this.fields = new String[fields.length - 2];
                        System.arraycopy(fields, 2, this.fields, 0, fields.length - 2);
                        this.fieldIndex = 0;
                        textBox.setText(this.fields[this.fieldIndex]);
                    }
                }
                else
                {
                    textBox.skip();
                }
            }
        }
        // ##########################################################################################
        // 分页显示
        // ##########################################################################################
        else if (state == 5)
        {
            // Input is ignored until animStep reaches 17.
            if (animStep >= 17)
            {
                game.ui.buttons[8].layout();
                if (input.isPressed(1048576 /* CONTROL_OK */))
                {
                    cursor++;
                    if (cursor >= animIndexes.length)
                    {
                        return close();
                    }
                    // A page that fails to build closes the panel instead of letting the exception
                    // propagate.
                    try
                    {
                        loadScene(cursor);
                    } catch (Exception e)
                    {
                        return close();
                    }
                }
            }
        }
        // ##########################################################################################
        // 确认后关闭
        // ##########################################################################################
        else if (state == 17 || state == 29 || state == 41 || state == 52)
        {
            if (animStep >= 17)
            {
                game.ui.buttons[8].layout();
                if (input.isPressed(1048576 /* CONTROL_OK */))
                {
                    return close();
                }
            }
        }
        // ##########################################################################################
        // 选项设置
        // ##########################################################################################
        else if (state == 6)
        {
            // animStep cycles from 0 to 19.
            animStep = (animStep + 1) % 20;

            if (input.isRepeated(131072))
            {
                selected = (selected - 1 + menuLabels2.length) % menuLabels2.length;
            }
            if (input.isRepeated(524288))
            {
                selected = (selected + 1 + menuLabels2.length) % menuLabels2.length;
            }

            // value is the on-screen index. It is the stored value for normal entries, inverted
            // for toggles, and 0 or 1 for rotation, where a stored -1 means off.
            int value = getValue(menuActions[selected], 0);
            if (menuToggles[selected])
            {
                value++;
                value = value % 2;
            }
            if (selected == 6)
            {
                if (value == -1)
                    value = 0;
                else
                    value = 1;
            }

            int value2;
            // Game speed cannot be changed while record.values[11] is 0; value2 equals value, so
            // nothing is written.
            if (selected == 2 /*游戏速度*/ && game.record.ints[11] == 0)
            {
                value2 = value;
            }
            else
            {
                if (input.isRepeated(65536 /* CONTROL_LEFT */))
                {
                    // Left wraps downward, so with 6 choices 0 becomes 5. Pressing left and right
                    // together cancels out.
                    value2 = (value - 1 + levelCaps[selected]) % levelCaps[selected];
                }
                else
                {
                    value2 = value;
                }
                if (input.isRepeated(262144 /* CONTROL_RIGHT */))
                {
                    value2++;
                    value2 = value2 % levelCaps[selected];
                }
            }
            // Only a change is written back, after undoing the same mapping that produced value.
            if (value != value2)
            {
                if (menuToggles[selected])
                {
                    value2 = (value2 + 1) % 2;
                }
                if (selected == 6)
                {
                    // Turning rotation on stores the current orientation from ScreenMetrics rather
                    // than 1.
                    if (value2 == 0)
                        value2 = -1;
                    else
                        value2 = Rotation.current();
                }
                setValue(menuActions[selected], value2);
            }

            if (game.buttonPressed(3))
            {
                // A failed settings save is ignored, and the panel closes anyway.
                try
                {
                    game.save();
                } catch (Exception e)
                {
                }

                return close();
            }
        }
        // ##########################################################################################
        // 提示文本
        // ##########################################################################################
        else if (state == 7)
        {
            animStep = (animStep + 1) % 20;

            frame = (frame + 1) % Integer.MAX_VALUE;
            int b = cursor;
            if (input.isPressed(1048576 /* CONTROL_OK */) || input.isRepeated(262144))
            {
                // Hints wrap in both directions. Changing the hint skips the reveal so the new
                // hint shows in full at once.
                cursor = (cursor + 1) % game.hints.length;
            }
            if (input.isRepeated(65536))
            {
                cursor = (cursor - 1 + game.hints.length) % game.hints.length;
            }
            if (b != cursor)
            {
                this.textBox.setText(game.hints[cursor]);
                this.textBox.skip();
            }

            if (Game.hasCommandOrKey(3, 1048576 /* CONTROL_OK */))
            {
                return this.close();
            }
        }
        // ##########################################################################################
        // 游戏保存
        // ##########################################################################################
        else if (state == 8)
        {
            // The save runs on the second update, so at least one update passes in the first phase
            // before saveGame is called. title then holds the result text for the third phase.
            if (buttonCount == 0)
            {
                buttonCount = 1;
            }
            else if (buttonCount == 1)
            {
                try
                {
                    game.saveGame();
                    title = "游戏保存完成";
                } catch (Exception e)
                {
                    title = Lang.localize("保存失败") + "【" + game.saveError + "】" + e;
                }
                buttonCount = 2;
            }
            else if (buttonCount == 2)
            {
                if (Game.hasCommandOrKey(3, 1048576 /* CONTROL_OK */))
                {
                    return close();
                }
            }
        }
        // ##########################################################################################
        // 翻页
        // ##########################################################################################
        else if (state == 9)
        {
            animStep = (animStep + 1) % 20;

            if (input.isRepeated(65536))
            {
                // count must be above 0 for these wraps. Left and right wrap, while OK past the
                // last page closes the panel.
                cursor = (cursor - 1 + count) % count;
            }
            if (input.isRepeated(262144))
            {
                cursor = (cursor + 1 + count) % count;
            }

            if (input.isPressed(1048576 /* CONTROL_OK */))
            {
                cursor++;
                if (cursor >= count)
                {
                    return close();
                }
            }

            if (game.buttonPressed(3))
            {
                return close();
            }
        }
        // ##########################################################################################
        // 计时关闭
        // ##########################################################################################
        else if (state == 10)
        {
            // amount is a frame countdown; a value of 0 or less closes the panel on the first
            // update.
            amount--;
            if (amount <= 0)
            {
                return close();
            }
        }
        // ##########################################################################################
        // 结算画面
        // ##########################################################################################
        else if (state == 11)
        {
            // Rows are revealed one at a time. defaultSlots holds cumulative row counts, so page 0
            // animates rows 0 to 5 and page 1 goes on from row 6 to 10 without resetting selected.
            if (selected < defaultSlots[cursor])
            {
                // The shown value climbs by frameDelays[selected] per update until it reaches
                // startTimes[selected]. With a target of 1000 and a step of 400 it shows 400, 800,
                // then 1000 on the third update; OK jumps straight to the target.
                endTimes[selected] += resultCaps[selected];
                endTimes[selected] = Game.minOf(endTimes[selected], startTimes[selected]);
                if (endTimes[selected] >= startTimes[selected]
                        || input.isPressed(1048576 /* CONTROL_OK */))
                {
                    endTimes[selected] = startTimes[selected];
                    selected++;
                }
            }
            else if (input.isPressed(1048576 /* CONTROL_OK */))
            {
                cursor++;
                if (cursor >= 2)
                {
                    // startTimes[10], the last row, is the final total. A new high score switches
                    // the news item from 104 to 103 and copies status.texts[0] into the record.
                    int homeLocation = 104;
                    if (game.getHighScore() < startTimes[10])
                    {
                        game.setHighScore(startTimes[10]);
                        game.record.strings[0] = game.vars.strings[0];
                        homeLocation = 103;
                    }
                    game.triggerEvent(homeLocation, game.vars.strings[0] + "\t" + formatMoney(startTimes[10]), null);

                    kairo.android.util.SaveData data = game.record;
                    // 记录设施等级
                    if (data.blocks[2].length == 0)
                    {
                        data.blocks[2] = new byte[game.buildingTypes.length];
                    }
                    for (int i = 0; i < game.buildingTypes.length; i++)
                    {
                        BuildingType bt = game.buildingTypes[i];
                        // Stored levels only ever rise. The clamp keeps them within 0 to 100, so
                        // the byte cast keeps the value.
                        if (bt.isUnlocked() && data.blocks[2][i] < bt.level)
                        {
                            data.blocks[2][i] = (byte) Game.clamp(bt.level, 0, 100);
                        }
                    }
                    // 记录物品
                    if (data.blocks[5].length == 0)
                    {
                        data.blocks[5] = new byte[game.clues.length];
                    }
                    for (int i = 0; i < game.clues.length; i++)
                    {
                        if (game.clues[i].status == 1 && game.clues[i].kind == 8)
                        {
                            game.record.blocks[5][i] = 1;
                        }
                    }
                    // 记录建筑
                    if (data.blocks[4].length == 0)
                    {
                        data.blocks[4] = new byte[game.facilities.length];
                    }
                    for (int i = 0; i < game.facilities.length; i++)
                    {
                        if (game.facilities[i] != null && game.facilities[i].status == 1)
                        {
                            if (i == 0x8a)
                            {
                                game.record.blocks[4][i] = 1;
                            }
                            if (i == 0x34 || i == 0x43 || i == 0x44)
                            {
                                game.record.blocks[4][i] = 1;
                            }
                        }
                    }
                    // Facilities named in Game.presets are recorded as well; position 1 of each
                    // preset is the facility index.
                    for (int i = 0; i < Game.presets.length; i++)
                    {
                        if (game.facilities[Game.presets[i][1]].status == 1)
                        {
                            game.record.blocks[4][Game.presets[i][1]] = 1;
                        }
                    }
                    // 记录角色
                    if (data.blocks[3].length == 0)
                    {
                        data.blocks[3] = new byte[game.cards.length];
                    }
                    for (int i = 0; i < game.cards.length; i++)
                    {
                        if (game.cards[i].unlocked)
                        {
                            game.record.blocks[3][i] = 1;
                        }
                    }
                    // 更新纪录
                    if (game.countryScores[game.vars.ints[79]] < startTimes[10])
                    {
                        game.countryScores[game.vars.ints[79]] = startTimes[10];
                    }

                    // Unlike in state 6, a settings save failure here propagates out of update.
                    game.save();
                    return this.close();
                }
            }
        }
        // ##########################################################################################
        // 设施列表画面
        // ##########################################################################################
        else if (state == 15)
        {
            view.repaint();
            if (animStep >= 3)
            {
                // The list has two columns: even indices on the left, odd on the right, and row =
                // selected / 2. MAX is the last selectable index, at least 5 and always odd so
                // that it sits in the right column; both 8 entries and 7 entries give 7.
                int MAX = 5;
                if (layouts[lineCount].length - 1 > MAX)
                {
                    MAX = layouts[lineCount].length - 1;
                }
                if (MAX % 2 == 0)
                {
                    MAX++;
                }
                int lineCount2 = lineCount;
                int selected2 = selected;
                if (input.isRepeated(131072 /* CONTROL_UP */))
                {
                    if (selected - 2 >= 0)
                    {
                        selected = selected - 2;
                    }
                    else
                    {
                        // Wrapping up from the top keeps the column: from 0 it lands on MAX - 1,
                        // and from 1 on MAX.
                        int b = selected % 2;
                        selected = MAX;
                        if (selected % 2 != b)
                        {
                            selected = Game.max(selected - 1, 0);
                        }
                    }
                }
                if (input.isRepeated(524288 /* CONTROL_DOWN */))
                {
                    if (selected + 2 <= MAX)
                    {
                        selected = selected + 2;
                    }
                    else
                    {
                        // Wrapping down past MAX returns to row 0 in the same column.
                        int b = selected % 2;
                        selected = 0;
                        if (selected % 2 != b)
                        {
                            selected = Game.min(selected + 1, MAX);
                        }
                    }
                }
                int inc = 0;
                if (input.isRepeated(65536 /* CONTROL_LEFT */))
                {
                    if (selected % 2 == 1)
                    {
                        selected = selected - 1;
                    }
                    else
                    {
                        // Left from the left column, or right from the right column, moves to the
                        // neighbouring tab instead.
                        inc = -1;
                    }
                }
                if (input.isRepeated(262144 /* CONTROL_RIGHT */))
                {
                    if (selected % 2 == 0)
                    {
                        selected = selected + 1;
                    }
                    else
                    {
                        inc = 1;
                    }
                }
                if (inc != 0)
                {
                    // The three tabs wrap. Moving left lands on index 1 and moving right on index
                    // 0, so the cursor enters on the side it came from.
                    lineCount = (lineCount + inc + 3) % 3;
                    scrollOffset = 0;
                    selected = 0;
                    if (inc == -1)
                    {
                        selected++;
                    }
                }

                if (lineCount2 != lineCount || selected2 != selected)
                {
                    int[] next;
                    // Since MAX is at least 5, selected can point past the end of a short tab, and
                    // such a slot has no entry.
                    if (selected < layouts[lineCount].length)
                    {
                        next = layouts[lineCount][selected];

                    }
                    else
                    {
                        next = null;
                    }
                    // Entries with flag 16 or category 1 show hint text 15, matching the entries
                    // that command 15 opens in detail.
                    if (next != null && next[0] >= 0
                            && (game.facilities[next[1]].hasFlag(16) || game.facilities[next[1]].category == 1))
                    {
                        setSoftKeys(Game.softKeyLabels[15], Game.softKeyLabels[rowConfig[state][1]]);
                    }
                    else
                    {
                        setSoftKeys(Game.softKeyLabels[rowConfig[state][0]], Game.softKeyLabels[rowConfig[state][1]]);
                    }

                }

                int row = selected / 2;
                // Keeps the selected row within the three visible rows; row 5 at offset 0 moves
                // the offset to 3.
                if (row >= scrollOffset + 3)
                {
                    scrollOffset = row - 2;
                }
                if (row < scrollOffset)
                {
                    scrollOffset = row;
                }

                if (input.isPressed(1048576 /* CONTROL_OK */))
                {
                    if (selected < layouts[lineCount].length)
                    {
                        // Entry kind -1 starts removal and -2 starts moving. Other entries carry a
                        // facility index at position 1.
                        if (layouts[lineCount][selected][0] == -1)
                        {
                            game.boardScreen.startDemolish();
                            return view.show(game.boardScreen);
                        }
                        else if (layouts[lineCount][selected][0] == -2)
                        {
                            game.boardScreen.resetPathState((Tile) null);
                            return view.show(game.boardScreen);
                        }

                        Building2 f = game.facilities[layouts[lineCount][selected][1]];
                        int cost = f.price;

                        // Flag 32 facilities are refused when no build allowance remains. A price
                        // of 0 or less skips the money check.
                        if (f.hasFlag(32) && game.buildLimits[f.typeId] <= 0)
                        {
                            return open(create("不能重复建造\n请撤去现有的建筑"));
                        }
                        else if (cost > 0 && cost > game.vars.longs[0])
                        {
                            return open(create("钱不够"));
                        }
                        if (game.boardScreen.startPlacement(layouts[lineCount][selected][1], true))
                        {
                            game.boardScreen.frameCounter = 0;
                            view.show(game.boardScreen);
                            // Each tutorial message appears only once, marked by bit 0x100 or
                            // 0x200 in status.values[6].
                            if (game.boardScreen.mode == 1 && !kairo.android.util.Bits.has(game.vars.ints[6], 0x100))
                            {
                                this.open(createTranslated(0, "拖动画面选择建设场所。点住建筑物拖拽可以做细微的调整。", ""));
                                game.vars.ints[6] |= 0x100;
                            }
                            else if (game.boardScreen.mode == 2 && !kairo.android.util.Bits.has(game.vars.ints[6], 0x200))
                            {
                                this.open(
                                        createTranslated(0, "开始铺设地板!!<br>点击想要开始铺设的地方，然后拖拽就可以延伸了。", ""));
                                game.vars.ints[6] |= 0x200;
                            }
                            return true;
                        }
                    }
                }
                else if (game.buttonPressed(15))
                {
                    int[] next;
                    if (selected < layouts[lineCount].length)
                    {
                        next = layouts[lineCount][selected];
                    }
                    else
                    {
                        next = null;
                    }
                    if (next != null && next[0] != -1 && (game.facilities[next[1]]
                            .hasFlag(16) || game.facilities[next[1]].category == 1))
                    {
                        FacilityPanel panel = new FacilityPanel(16);
                        panel.facility = game.facilities[layouts[lineCount][selected][1]];
                        return open(panel);
                    }

                }
            }
            if (game.buttonPressed(3))
            {
                return close();
            }
        }
        // ##########################################################################################
        // 设施详情
        // ##########################################################################################
        else if (state == 16)
        {
            if (dialog != null)
            {
                try
                {
                    // An answer of 0 while on a program cell reassigns the chosen program to this
                    // unit.
                    if (cellKinds[cursor] == 2 && dialog.hoverCell == 0)
                    {
                        Unit2 data = economy.getUnit();
                        int itemId = bounds[selected];
                        // 先从其他设施上撤下相同的项目
                        if (game.clues[itemId].conditions[0][0] != 0)
                        {
                            Vector found = game.maps[0].unitsByType[138];
                            for (int i = 0; i < found.size(); i++)
                            {
                                Unit2 pl = (Unit2) found.elementAt(i);
                                if (pl.owner == itemId)
                                {
                                    pl.owner = game.nextId(0);
                                    pl.updateStats(false);
                                    pl.computePower(false);
                                }
                            }
                        }

                        data.owner = itemId;
                        data.updateStats(false);
                        data.computePower(false);
                        index = 0;
                    }
                    else if (dialog.hoverCell != -1)
                    {
                        close();
                        return true;
                    }

                } finally
                {
                    dialog = null;
                }
            }
            animStep = (animStep + 1) % 20;

            Unit2 data = null;
            if (economy != null)
            {
                data = economy.getUnit();
            }
            // Flag 16384 enables the tabbed cells. Left and right change the tab, except while a
            // program is being chosen.
            if (facility.hasFlag(16384))
            {
                int lc = cursor;
                if (cellKinds[cursor] != 2 || index == 0)
                {
                    if (input.isRepeated(65536))
                    {
                        cursor = (cursor - 1 + cellKinds.length) % cellKinds.length;
                    }
                    if (input.isRepeated(262144))
                    {
                        cursor = (cursor + 1 + cellKinds.length) % cellKinds.length;
                    }
                    if (lc != cursor)
                    {
                        int kind = cellKinds[cursor];
                        if (kind == 0 && economy != null)
                        {
                            setSoftKeys(Game.softKeyLabels[14], Game.softKeyLabels[rowConfig[state][1]]);
                        }
                        else if (kind == 3)
                        {
                            setSoftKeys(Game.softKeyLabels[16], Game.softKeyLabels[rowConfig[state][1]]);
                        }
                        else if (kind == 2)
                        {
                            setSoftKeys(Game.softKeyLabels[16], Game.softKeyLabels[rowConfig[state][1]]);
                        }
                        else
                        {
                            setSoftKeys(Game.softKeyLabels[0], Game.softKeyLabels[rowConfig[state][1]]);
                        }
                        scrollOffset = 0;
                        selected = 0;
                        // The item tab lists items with flag 16 that this facility allows
                        // (itemLimits above 0).
                        if (cellKinds[cursor] == 5)
                        {
                            Vector items = new Vector();
                            for (int i = 0; i < game.clues.length; i++)
                            {
                                Clue b = game.clues[i];
                                if (b.hasFlag(16) && facility.itemLimits[b.id] > 0)
                                {
                                    items.addElement(new Integer(i));
                                }
                            }
                            bounds = Game.toIntArray(items);
                        }
                    }
                }
                int kind = cellKinds[cursor];
                if (kind == 0)
                {
                    if (input.isRepeated(131072))
                    {
                        // altLineGroups must be non-empty for this wrap.
                        scrollOffset = (scrollOffset - 1 + altLineGroups.size()) % altLineGroups.size();
                    }
                    else if (input.isRepeated(524288))
                    {
                        scrollOffset = (scrollOffset + 1 + altLineGroups.size()) % altLineGroups.size();
                    }
                    if (input.isPressed(1048576) && economy != null)
                    {
                        Vector items = new Vector();
                        for (int i = 0; i < game.clues.length; i++)
                        {
                            if (game.clues[i].stock > 0 && game.clues[i].hasFlag(16))
                            {
                                items.addElement(new Integer(i));
                            }
                        }
                        if (items.size() == 0)
                        {
                            return open(create("没有任何物品"));
                        }
                        int[] itemIds = Game.toIntArray(items);
                        // The picker is kept in dialog so that its answer is handled at the top of
                        // this branch.
                        dialog = new FacilityPanel(25);
                        dialog.bounds = itemIds;
                        dialog.economy = economy;
                        dialog.facility = facility;
                        return open(dialog);
                    }
                }
                else if (kind == 4)
                {
                    if (input.isRepeated(131072))
                    {
                        // Six lines are visible, so with 10 entries the offset stays within 0 to
                        // 4.
                        scrollOffset = Game.clamp(scrollOffset - 1, 0, entries.size() - 6);
                    }
                    else if (input.isRepeated(524288))
                    {
                        scrollOffset = Game.clamp(scrollOffset + 1, 0, entries.size() - 6);
                    }
                }
                else if (kind == 5)
                {
                    if (input.isRepeated(131072))
                    {
                        // Seven lines are visible in the item tab.
                        scrollOffset = Game.clamp(scrollOffset - 1, 0, bounds.length - 7);
                    }
                    else if (input.isRepeated(524288))
                    {
                        scrollOffset = Game.clamp(scrollOffset + 1, 0, bounds.length - 7);
                    }
                }
                else if (kind == 2)
                {
                    if (index == 0)
                    {
                        if (input.isPressed(1048576))
                        {
                            // Only programs with a non-zero status are offered. selected is set to
                            // the current program's position, then moved one ahead so the choice
                            // starts on the next program, stepping once more over a -1 entry.
                            Vector bs = new Vector();
                            for (int i = 0; i < facility.programs.length; i++)
                            {
                                Clue fi = game.clues[facility.programs[i]];
                                if (fi.status == 0)
                                {
                                    continue;
                                }
                                if (data.owner == fi.id)
                                {
                                    selected = bs.size();
                                }
                                bs.addElement(new Integer(fi.id));

                            }
                            bounds = Game.toIntArray(bs);
                            selected = (selected + 1) % bounds.length;
                            if (bounds[selected] == -1)
                            {
                                selected = (selected + 1) % bounds.length;
                            }
                            index = 1;
                        }
                    }
                    else if (index == 1)
                    {
                        if (input.isRepeated(65536 /* CONTROL_LEFT */))
                        {
                            selected = (selected - 1 + bounds.length) % bounds.length;
                        }
                        if (input.isRepeated(262144 /* CONTROL_RIGHT */))
                        {
                            selected = (selected + 1) % bounds.length;
                        }
                        if (game.buttonPressed(3))
                        {
                            index = 0;
                        }
                        else if (input.isPressed(1048576))
                        {
                            int clue;
                            if (bounds[selected] == -1)
                            {
                                clue = -1;
                            }
                            else
                            {
                                clue = bounds[selected];
                            }
                            // Choosing the current program again simply leaves the picker.
                            if (clue == data.owner)
                            {
                                index = 0;
                            }
                            else if (game.clues[clue].conditions[0][0] == 0)
                            {
                                data.owner = clue;
                                data.updateStats(false);
                                data.computePower(false);
                                index = 0;
                            }
                            else
                            {
                                Vector found = game.maps[0].unitsByType[138];
                                boolean f = false;
                                for (int i = 0; i < found.size(); i++)
                                {
                                    Unit2 panel = (Unit2) found.elementAt(i);
                                    // Looks for another unit already running this exclusive
                                    // program. If one exists, confirmation is asked and handled at
                                    // the top of this branch.
                                    f = panel != data && panel.owner == clue ? true : f;
                                }
                                if (f)
                                {
                                    dialog = create("解除其他剧场的节目，\n在该剧场进行设置", "是\t否");
                                    return open(dialog);
                                }
                                data.owner = clue;
                                data.updateStats(false);
                                data.computePower(false);
                                index = 0;
                            }
                        }
                    }
                }
                else if (kind == 3)
                {
                    if (input.isRepeated(131072 /* CONTROL_UP */))
                    {
                        scrollOffset = (scrollOffset - 1 + costRows.size()) % costRows.size();
                    }
                    else if (input.isRepeated(524288 /* CONTROL_DOWN */))
                    {
                        scrollOffset = (scrollOffset + 1) % costRows.size();
                    }
                }
            }

            if (game.buttonPressed(14))
            {
                InputDialog em = new InputDialog("更改设施名称", data.name, 10);
                String s = em.show(input);
                if (s != null && !data.name.equals(s))
                {
                    data.name = s;
                    data.reversed = true;
                    // A rename stores the name in status.texts[5] when the unit's rank is at least
                    // status.values[33], so ties go to the latest rename.
                    if (game.vars.ints[33] <= data.powerValue)
                    {
                        game.vars.ints[33] = data.powerValue;
                        game.vars.strings[5] = data.name;
                    }
                }
                view.repaint();
            }
            else if (game.buttonPressed(3))
            {
                return close();
            }
            else if (game.buttonPressed(16))
            {
                if (cellKinds[cursor] != 2)
                {
                    Vector plans = new Vector();
                    for (int i = 0; i < game.locations.length; i++)
                    {
                        Location fp = game.locations[i];
                        // Only combos of type 1 with a non-zero level are searched. A facility
                        // matches as a member or, for combos with flag 1, through the first column
                        // of options.
                        if (fp.kind != 1 || fp.level == 0)
                        {
                            continue;
                        }
                        boolean r = Game.indexOf(fp.types, facility.typeId) != -1;
                        if (!r && fp.hasFlag(1))
                        {
                            for (int k = 0; k < fp.requirements.length && !r; k++)
                            {
                                if (fp.requirements[k][0] == facility.typeId)
                                {
                                    r = true;
                                }
                            }
                        }
                        if (r)
                        {
                            plans.addElement(new Integer(i));
                        }
                    }
                    if (plans.size() == 0)
                    {
                        return open(create("没有找到\n该设施组合"));
                    }
                    Location fp = game.locations[((Integer) plans.firstElement()).intValue()];
                    // amount carries the facility's position among the first combo's members, or 0
                    // when it matched only through options.
                    int subIdx = 0;
                    for (int k = 0; k < fp.types.length; k++)
                    {
                        if (fp.types[k] == facility.typeId)
                        {
                            subIdx = k;
                            break;
                        }
                    }
                    FacilityPanel panel = new FacilityPanel(35);
                    panel.bounds = Game.toIntArray(plans);
                    panel.amount = subIdx;
                    open(panel);
                }
                else
                {
                    FacilityPanel panel = new FacilityPanel(54);
                    open(panel);
                }
            }
        }

        return this.handleInput();
    }

    @Override
    public final boolean exit()
    {
        super.exit();
        if (animations != null)
        {
            // Sprites are disposed in reverse order and the array is dropped, so a later release
            // skips this loop.
            for (int i = animations.length - 1; i >= 0; i--)
            {
                if (animations[i] != null)
                {
                    animations[i].dispose();
                }
                animations[i] = null;
            }
            animations = null;
        }
        // The shared image is freed only when Game.freeImages is set and this panel has
        // cleanupPending marked.
        if (Game.freeImages && cleanupPending && game.overlay != null)
        {
            game.overlay.dispose();
            game.overlay = null;
        }
        // Closing with an overlay restores the speaker and the map view saved in it.
        if (overlay != null)
        {
            game.vars.ints[8] = overlay.speaker;
            game.restoreView(game.findMap(overlay.mapId), true, overlay.x,
                    overlay.y, overlay.zoom);
        }
        return true;
    }

    @Override
    public final String toString()
    {
        return "SubForm:" + state;
    }
}
