package app.screen;

import core.Game;
import data.BuildingType;
import data.Building2;
import data.Clue;
import data.Location;
import prompt.InputDialog;
import java.io.IOException;
import java.util.Vector;

import kairo.android.ui.InputState;
import kairo.android.ui.Sprite;
import app.game.Message;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;

/**
 * A multi-purpose panel whose mode is held in state. Child panels are opened with open() and kept
 * in dialog, and their hoverCell is read as the answer on a later update.
 */
public final class FacilityPanel extends BasePanel {

    /**
     * Per-row increments for the settlement count-up in state 11, one for each of its 11 rows. The
     * two 1000000 entries let rows 5 and 10 reach any target up to 1000000 in a single update.
     */
    private static final int[] frameDelays = { 400, 400, 400, 400, 400, 1000000,
            400, 400, 400, 400, 1000000 };
    /**
     * Cumulative row limits for the two settlement pages, indexed by cursor.
     */
    private static final int[] defaultSlots = { 6, 11 };

    private static String[] menuLabels2 = { "画面", "时间效果", "游戏速度", "背景音乐", "音效", "货币单位", "画面旋转" };

    /**
     * Setting keys passed to getValue and setValue. This array runs parallel to menuLabels2,
     * menuToggles and levelCaps, and all four must keep the same length.
     */
    private static int[] menuActions = { 0x060000, 0x0C0000, 0x070000, 0x080000, 0x090000, 0x0A0000,
            0x0B0000 };
    /**
     * Entries marked true are stored inverted: a stored 0 is shown and edited as 1, and it is
     * converted back when written.
     */
    private static boolean[] menuToggles = { true, true, true, false, false, false, false };
    /**
     * Number of choices for each setting. Left and right wrap within 0 to levelCaps[selected]
     * minus 1.
     */
    private static int[] levelCaps = { 2, 2, 2, 6, 6, 2, 2 };

    private Game game;
    private String title;
    private String[] fields;
    private int fieldIndex;
    private int[] widths;
    private int[] counts;
    private int index;
    private int cursor;
    /**
     * amount is the frame countdown for state 10 and also the member index handed to state 35
     * panels.
     */
    public int amount;
    private int lineCount;
    private InputState input;
    private Session view;
    private Sprite[] animations;
    private boolean cleanupPending;
    private String[] itemLabels;
    private int[][][] layouts;
    private int[][] grid;

    private int highlightRow;
    private int baseX;
    private int baseY;
    private int spare;
    public Unit board;
    private int buildings;
    private int animStep;
    private int selected;
    private int scrollOffset;
    private int frame;
    public Tile economy;
    private long[] endTimes;
    private long[] startTimes;
    private int[] cellKinds;
    private int delayFrames;
    private int count;

    public Building2 facility;
    private FacilityPanel dialog;
    private String key;
    private Vector entries;
    private Vector costRows;
    private Vector altLineGroups;

    private int tick;
    private int lastChoice;

    public int hoverCell = -1;
    public int focusIndex = -1;
    public int state;
    private int extraIndex;
    private kairo.android.ui.TextBox textBox;
    private boolean dirty;
    public int id;

    public Clue bonusTable;
    private int buttonCount;

    public BuildingType building;
    public int[] bounds;
    public Message overlay;
    public int buildingId;

    public int dataVersion;

    /**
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
        game.hud.buttons[0].update();
        game.hud.buttons[1].update();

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
            else if (game.hasCommand(3))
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
                    for (int i = 0; i < game.items.length; i++)
                    {
                        if (game.items[i].stock > 0)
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
            else if (game.hasCommand(7))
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
                    game.placement.start(9);
                    view.show(game.placement);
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
                    if (dialog.focusIndex != 99)
                    {
                        return view.restart();
                    }
                    dialog = null;
                    InputState.reset(Game.context);
                }
                dialog = null;
            }
            int[] selectedFrame = this.pollSelectedFrame();
            if (selectedFrame != null)
            {
                int code = selectedFrame[0];
                if (code == 0x01)
                {
                    FacilityPanel panel = new FacilityPanel(8);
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
            else if (game.hasCommand(10))
            {
                return view.switchTo(null, new ShopForm());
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
            game.hud.buttons[8].update();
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
                        String line = Game.scripts[highlightRow];
                        if (key != null)
                        {
                            line = kairo.android.util.Strings.fill(line, key);
                        }
                        // A script line is tab-separated as speaker, next row, then one or more
                        // pages. "2\t5\tA\tB" shows pages A and B for speaker 2 and continues with
                        // row 5. At least three fields are needed for the setText below. The local
                        // fields shadows the member, which is assigned through this.
                        String[] fields = kairo.android.util.Strings.split(line, "\t");
                        int player = Integer.parseInt(fields[0]);
                        // A speaker of -1 falls back to status.values[8], and to 0 if that is also
                        // -1.
                        if (player == -1)
                        {
                            player = game.status.values[8];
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
                game.hud.buttons[8].update();
                if (input.isPressed(1048576 /* CONTROL_OK */))
                {
                    cursor++;
                    if (cursor >= counts.length)
                    {
                        return close();
                    }
                    // A page that fails to build closes the panel instead of letting the exception
                    // propagate.
                    try
                    {
                        showPage(cursor);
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
                game.hud.buttons[8].update();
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
            if (selected == 2 /*游戏速度*/ && game.record.values[11] == 0)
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
                        value2 = ScreenMetrics.orientation();
                }
                setValue(menuActions[selected], value2);
            }

            if (game.hasCommand(3))
            {
                // A failed settings save is ignored, and the panel closes anyway.
                try
                {
                    game.saveSettings();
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
                    title = kairo.android.util.Texts.get("保存失败") + "【" + game.saveError + "】" + e;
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

            if (game.hasCommand(3))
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
                endTimes[selected] += frameDelays[selected];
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
                        game.record.texts[0] = game.status.texts[0];
                        homeLocation = 103;
                    }
                    game.postNews(homeLocation, game.status.texts[0] + "\t" + Game.formatMoney(startTimes[10]), null);

                    kairo.android.util.SaveData data = game.record;
                    // 记录设施等级
                    if (data.flags[2].length == 0)
                    {
                        data.flags[2] = new byte[game.buildingTypes.length];
                    }
                    for (int i = 0; i < game.buildingTypes.length; i++)
                    {
                        BuildingType bt = game.buildingTypes[i];
                        // Stored levels only ever rise. The clamp keeps them within 0 to 100, so
                        // the byte cast keeps the value.
                        if (bt.isUnlocked() && data.flags[2][i] < bt.level)
                        {
                            data.flags[2][i] = (byte) Game.clamp(bt.level, 0, 100);
                        }
                    }
                    // 记录物品
                    if (data.flags[5].length == 0)
                    {
                        data.flags[5] = new byte[game.items.length];
                    }
                    for (int i = 0; i < game.items.length; i++)
                    {
                        if (game.items[i].status == 1 && game.items[i].type == 8)
                        {
                            game.record.flags[5][i] = 1;
                        }
                    }
                    // 记录建筑
                    if (data.flags[4].length == 0)
                    {
                        data.flags[4] = new byte[game.facilities.length];
                    }
                    for (int i = 0; i < game.facilities.length; i++)
                    {
                        if (game.facilities[i] != null && game.facilities[i].status == 1)
                        {
                            if (i == 0x8a)
                            {
                                game.record.flags[4][i] = 1;
                            }
                            if (i == 0x34 || i == 0x43 || i == 0x44)
                            {
                                game.record.flags[4][i] = 1;
                            }
                        }
                    }
                    // Facilities named in Game.presets are recorded as well; position 1 of each
                    // preset is the facility index.
                    for (int i = 0; i < Game.presets.length; i++)
                    {
                        if (game.facilities[Game.presets[i][1]].status == 1)
                        {
                            game.record.flags[4][Game.presets[i][1]] = 1;
                        }
                    }
                    // 记录角色
                    if (data.flags[3].length == 0)
                    {
                        data.flags[3] = new byte[game.characters.length];
                    }
                    for (int i = 0; i < game.characters.length; i++)
                    {
                        if (game.characters[i].unlocked)
                        {
                            game.record.flags[3][i] = 1;
                        }
                    }
                    // 更新纪录
                    if (game.records[game.status.values[79]] < startTimes[10])
                    {
                        game.records[game.status.values[79]] = startTimes[10];
                    }

                    // Unlike in state 6, a settings save failure here propagates out of update.
                    game.saveSettings();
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
                        addSegment(Game.textIds[15], Game.textIds[rowConfig[state][1]]);
                    }
                    else
                    {
                        addSegment(Game.textIds[rowConfig[state][0]], Game.textIds[rowConfig[state][1]]);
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
                            game.placement.beginRemove();
                            return view.show(game.placement);
                        }
                        else if (layouts[lineCount][selected][0] == -2)
                        {
                            game.placement.beginMove((Tile) null);
                            return view.show(game.placement);
                        }

                        Building2 f = game.facilities[layouts[lineCount][selected][1]];
                        int cost = f.price;

                        // Flag 32 facilities are refused when no build allowance remains. A price
                        // of 0 or less skips the money check.
                        if (f.hasFlag(32) && game.buildLimits[f.typeId] <= 0)
                        {
                            return open(create("不能重复建造\n请撤去现有的建筑"));
                        }
                        else if (cost > 0 && cost > game.status.amounts[0])
                        {
                            return open(create("钱不够"));
                        }
                        if (game.placement.select(layouts[lineCount][selected][1], true))
                        {
                            game.placement.counter = 0;
                            view.show(game.placement);
                            // Each tutorial message appears only once, marked by bit 0x100 or
                            // 0x200 in status.values[6].
                            if (game.placement.kind == 1 && !kairo.android.util.Bits.has(game.status.values[6], 0x100))
                            {
                                this.open(createTranslated(0, "拖动画面选择建设场所。点住建筑物拖拽可以做细微的调整。", ""));
                                game.status.values[6] |= 0x100;
                            }
                            else if (game.placement.kind == 2 && !kairo.android.util.Bits.has(game.status.values[6], 0x200))
                            {
                                this.open(
                                        createTranslated(0, "开始铺设地板!!<br>点击想要开始铺设的地方，然后拖拽就可以延伸了。", ""));
                                game.status.values[6] |= 0x200;
                            }
                            return true;
                        }
                    }
                }
                else if (game.hasCommand(15))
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
            if (game.hasCommand(3))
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
                        if (game.items[itemId].requirements[0][0] != 0)
                        {
                            Vector found = game.floors[0].unitLists[138];
                            for (int i = 0; i < found.size(); i++)
                            {
                                Unit2 pl = (Unit2) found.elementAt(i);
                                if (pl.program == itemId)
                                {
                                    pl.program = game.defaultProgram(0);
                                    pl.updateImage(false);
                                    pl.updateState(false);
                                }
                            }
                        }

                        data.program = itemId;
                        data.updateImage(false);
                        data.updateState(false);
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
                            addSegment(Game.textIds[14], Game.textIds[rowConfig[state][1]]);
                        }
                        else if (kind == 3)
                        {
                            addSegment(Game.textIds[16], Game.textIds[rowConfig[state][1]]);
                        }
                        else if (kind == 2)
                        {
                            addSegment(Game.textIds[16], Game.textIds[rowConfig[state][1]]);
                        }
                        else
                        {
                            addSegment(Game.textIds[0], Game.textIds[rowConfig[state][1]]);
                        }
                        scrollOffset = 0;
                        selected = 0;
                        // The item tab lists items with flag 16 that this facility allows
                        // (itemLimits above 0).
                        if (cellKinds[cursor] == 5)
                        {
                            Vector items = new Vector();
                            for (int i = 0; i < game.items.length; i++)
                            {
                                Clue b = game.items[i];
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
                        for (int i = 0; i < game.items.length; i++)
                        {
                            if (game.items[i].stock > 0 && game.items[i].hasFlag(16))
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
                                Clue fi = game.items[facility.programs[i]];
                                if (fi.status == 0)
                                {
                                    continue;
                                }
                                if (data.program == fi.id)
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
                        if (game.hasCommand(3))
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
                            if (clue == data.program)
                            {
                                index = 0;
                            }
                            else if (game.items[clue].requirements[0][0] == 0)
                            {
                                data.program = clue;
                                data.updateImage(false);
                                data.updateState(false);
                                index = 0;
                            }
                            else
                            {
                                Vector found = game.floors[0].unitLists[138];
                                boolean f = false;
                                for (int i = 0; i < found.size(); i++)
                                {
                                    Unit2 panel = (Unit2) found.elementAt(i);
                                    // Looks for another unit already running this exclusive
                                    // program. If one exists, confirmation is asked and handled at
                                    // the top of this branch.
                                    f = panel != data && panel.program == clue ? true : f;
                                }
                                if (f)
                                {
                                    dialog = createConfirm("解除其他剧场的节目，\n在该剧场进行设置", "是\t否");
                                    return open(dialog);
                                }
                                data.program = clue;
                                data.updateImage(false);
                                data.updateState(false);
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

            if (game.hasCommand(14))
            {
                InputDialog em = new InputDialog("更改设施名称", data.name, 10);
                String s = em.show(input);
                if (s != null && !data.name.equals(s))
                {
                    data.name = s;
                    data.renamed = true;
                    // A rename stores the name in status.texts[5] when the unit's rank is at least
                    // status.values[33], so ties go to the latest rename.
                    if (game.status.values[33] <= data.rank)
                    {
                        game.status.values[33] = data.rank;
                        game.status.texts[5] = data.name;
                    }
                }
                view.repaint();
            }
            else if (game.hasCommand(3))
            {
                return close();
            }
            else if (game.hasCommand(16))
            {
                if (cellKinds[cursor] != 2)
                {
                    Vector plans = new Vector();
                    for (int i = 0; i < game.combos.length; i++)
                    {
                        Location fp = game.combos[i];
                        // Only combos of type 1 with a non-zero level are searched. A facility
                        // matches as a member or, for combos with flag 1, through the first column
                        // of options.
                        if (fp.type != 1 || fp.level == 0)
                        {
                            continue;
                        }
                        boolean r = Game.indexOf(fp.members, facility.typeId) != -1;
                        if (!r && fp.hasFlag(1))
                        {
                            for (int k = 0; k < fp.options.length && !r; k++)
                            {
                                if (fp.options[k][0] == facility.typeId)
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
                    Location fp = game.combos[((Integer) plans.firstElement()).intValue()];
                    // amount carries the facility's position among the first combo's members, or 0
                    // when it matched only through options.
                    int subIdx = 0;
                    for (int k = 0; k < fp.members.length; k++)
                    {
                        if (fp.members[k] == facility.typeId)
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
    public final boolean release()
    {
        super.release();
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
        if (Game.freeImages && cleanupPending && game.sharedImage != null)
        {
            game.sharedImage.dispose();
            game.sharedImage = null;
        }
        // Closing with an overlay restores the speaker and the map view saved in it.
        if (overlay != null)
        {
            game.status.values[8] = overlay.speaker;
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
