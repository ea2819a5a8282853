package app.screen;

import core.Game;
import data.Cabin;
import data.Deck;
import data.Guest;
import data.Plan;
import graphics.Gfx;
import java.util.Vector;
import kairo.android.text.Strings;
import kairo.android.ui.Animation;
import kairo.android.ui.Graphics;
import kairo.android.ui.Layer;
import kairo.android.ui.TextBox;
import kairo.android.util.IntArrays;
import model.Entry;
import model.Item;
import model.Record;

/**
 * Popup panel drawing menus and message boxes.
 */
public final class FacilityPanel
extends BasePanel {
    /**
     * Each layout row holds three ints, and the rows are kept in a fixed order, so entries must
     * not be reordered or removed.
     */
    private static final int[][] layouts = {{0, 0, 13}, {0, 3, 13}, {7, 3, 3}, {0, 3, 3}, {10, 3, 3}, {0, 0, 13}, {0, 3, 13},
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
    private static final int[] resultBreaks = {6, 11};
    private static final int[] resultSpans = {2, 1, 1, 1, 1, 1, 6, 1, 1, 2, 1};
    /**
     * settingNames, settingOptions, settingKeys, settingToggles and settingOptionCounts are
     * parallel arrays with 7 entries each, indexed by setting.
     */
    private static String[] settingNames = {"\u753b\u9762", "\u65f6\u95f4\u6548\u679c", "\u6e38\u620f\u901f\u5ea6",
            "\u80cc\u666f\u97f3\u4e50", "\u97f3\u6548", "\u8d27\u5e01\u5355\u4f4d", "\u753b\u9762\u65cb\u8f6c"};
    private static String[][] settingOptions = {{"\u753b\u9762\u4f18\u5148", "\u901f\u5ea6\u4f18\u5148"},
            {"\u5f00\u542f", "\u5173\u95ed"}, {"\u9ad8\u901f", "\u666e\u901a"}, new String[0], new String[0],
            {"\u5143", "\u7f8e\u5143"}, {"\u81ea\u52a8", "\u56fa\u5b9a"}};
    /**
     * Each key is a small number shifted left 16 bits, from 6 << 16 = 393216 up to 12 << 16 =
     * 786432.
     */
    private static int[] settingKeys = {393216, 786432, 458752, 524288, 589824, 655360, 720896};
    private static boolean[] settingToggles = {true, true, true, false, false, false, false};
    private static int[] settingOptionCounts = {2, 2, 2, 6, 6, 2, 2};
    private Game game;
    private Layer layer;
    private PanelController controller;
    private int posX;
    private int posY;
    private int tick;
    private int animStep;
    private int targetX;
    private int targetY;
    private TextBox textBox;
    private int[][] cells;
    private String[] items;
    private int listTop;
    private int listSize;
    private int listCursor;
    private String title;
    private String[] fields;
    private int resultIndex;
    private int[][][] resultTable;
    private int[] resultValues;
    private boolean resultShown;
    private int fieldIndex;
    private int pageCount;
    private int page;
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
    private Animation[] animations;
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
    public Item item;
    public int amount;
    public int maxAmount;
    public int count2;
    public long total;
    private int bonus = 0;
    private int penalty = 0;
    public int focusIndex = -1;
    public int hoverCell = -1;
    private boolean dirty;
    public int state;
    private int selected;
    private int baseX;
    private int baseY;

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

    public FacilityPanel(int n, int n2, int n3) {
        super(4);
        this.state = n;
        this.baseX = n2;
        this.baseY = n3;
        this.selected = 0;
        this.dirty = true;
    }

    public static FacilityPanel createSized(int n) {
        FacilityPanel result = new FacilityPanel(10);
        result.count2 = n;
        return result;
    }

    public static FacilityPanel createFromTable(int i, String suffix) {
        return FacilityPanel.parse(Game.texts[i], suffix);
    }

    /**
     * If suffix is null, the text is used unformatted; the id argument is not stored.
     */
    public static FacilityPanel createTranslated(int id, String text, String suffix) {
        String translated = text;
        if (suffix != null) {
            translated = Strings.format(text, suffix);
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
        result.fields = Strings.split(translated, "\t");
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
            game.drawSpriteScaled(canvas, offsetX + 0 + 1, i * 25 + (offsetY + 0 + 1), game.assets.sprites[26], game.assets.palette, (iconId = 2 * ox + (i == this.selected ? 1 : 0)), this.animStep * 1000 / 3, this.animStep * 1000 / 3);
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
                Game.drawSpriteFrame(canvas, textX - 16, rowY - (i == this.selected ? 1 : 0), game.assets.sprites[15], type, 19, 19);
                // Text is centered in the frame here because state 2 draws it with anchor 2.
                textX = frameW[ox] / 2 + offsetX + 1 + 8;
                // The row index is packed into the low bits of the box flags.
                Gfx.drawBox(canvas, 8, offsetX + 0, offsetY + 0 + i * 25, frameW[ox] - 0, 25, 131072 | i);
            } else {
                if (this.state == 14) {
                    textX -= 4;
                }
                if (this.state == 36) {
                    textX -= 6;
                }
                Gfx.drawBox(canvas, 9, offsetX + 0, offsetY + 0 + i * 25, frameW[ox] - 0, 25, 131072 | i);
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
                canvas.drawStringAnchored(menuLabels[cell[0]], textX, itemY, 2);
            } else {
                canvas.drawString(menuLabels[cell[0]], textX, itemY);
            }
            // a badge marks menu entries that lead to flagged content
            int n5 = cell[0];
            boolean bl = false;
            if (n5 == 9) {
                // Each badge loop stops at the first entry that sets bl.
                for (int j = 0; j < game.slots.length && !bl; ++j) {
                    if (game.slots[j] == null) continue;
                    bl = game.slots[j].isNew;
                }
            }
            if (n5 == 13) {
                for (int j = 0; j < game.tools.length && !bl; ++j) {
                    if (game.tools[j] == null || !game.tools[j].isReady()) continue;
                    bl = game.tools[j].isNew;
                }
            }
            if (n5 == 14) {
                // Because the loop exits as soon as bl is true, the reset to false only runs while
                // nothing has matched yet. The result is true if any staff member is active with a
                // positive count.
                for (int j = 0; j < game.staff.length && !bl; ++j) {
                    if (game.staff[j] == null) continue;
                    if (game.staff[j].active && game.staff[j].count > 0) {
                        bl = true;
                        continue;
                    }
                    bl = false;
                }
            }
            if (n5 == 15) {
                for (int j = 0; j < game.clients.length && !bl; ++j) {
                    if (game.clients[j] == null) continue;
                    bl = game.clients[j].isNew;
                }
            }
            if (n5 == 10 || n5 == 21) {
                for (int j = 0; j < game.ratings.length && !bl; ++j) {
                    if (game.ratings[j] == null || game.ratings[j].kind != 1) continue;
                    bl = game.ratings[j].enabled;
                }
            }
            // slots[138] is read for every row regardless of its type, so slots needs a non-null
            // entry at that index.
            if (game.slots[138].level == 1 && (n5 == 10 || n5 == 31)) {
                for (int j = 0; j < game.staff.length && !bl; ++j) {
                    if (game.staff[j] == null || game.staff[j].kind != 8) continue;
                    // levels[7] is indexed with the staff index, so it must be at least as long as
                    // the staff positions reached.
                    bl = game.grid.levels[7][j] == 1;
                }
            }
            if (bl) {
                game.assets.drawIcon(canvas, textOffsetX - 18, rowY - 1, 45);
            }
            // The cursor appears only on the selected row, only with hover enabled, and only while
            // this panel is the selected one.
            if (i == this.selected && enableHover && Game.isSelected(this)) {
                int ax = 0;
                // The narrow frame, ox 2, moves the cursor 3 px further right.
                if (ox == 2) {
                    ax = 3;
                }
                // Frames starting left of x = 120 get the cursor just past their right edge; the
                // others get it 2 px left of the frame.
                if (offsetX < 120) {
                    game.assets.sprites[0].draw(canvas, ax + (offsetX + 0 + 1 + adjustedW + 1), offsetY + 5 + i * 25 + 8, game.assets.palette);
                } else {
                    game.assets.sprites[1].draw(canvas, offsetX + 0 - 2, offsetY + 5 + i * 25 + 8, game.assets.palette);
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
        Gfx.drawBoxValue(canvas, 12, x, y, width, height, 262144, IntArrays.wrap(new int[]{e, px, maxHeight}));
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
     * Creates a paged text panel from a formatted label.
     */
    public static FacilityPanel createHeaderPanel(int id, String suffix) {
        String text = Strings.format(Game.getInstance().labels[id], suffix);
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
        result.page = 0;
        // Rows of 18 px are counted, then divided by six rounded up. For example, height 210 gives
        // 216 / 18 = 12 rows and (12 + 5) / 6 = 2 pages.
        result.pageCount = ((result.textBox.getHeight() + 6) / 18 + 5) / 6;
        return result;
    }

}
