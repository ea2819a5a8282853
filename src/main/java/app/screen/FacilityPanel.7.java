package app.screen;

import app.game.Unit;
import data.BuildingType;
import data.Card;
import data.Item;
import data.Project;
import game.Game;
import gfx.Gfx;
import java.util.Vector;

import kairo.android.anim.Easing;
import kairo.android.ui.Graphics;
import kairo.android.ui.SpriteSet;
import kairo.android.ui.TextBox;
import kairo.android.ui.TextStyle;

/**
 * Draws the facility screens selected by state. The same fields mean different things per state,
 * so check the state branch before reusing bounds, cursor, amount, index or animStep.
 */
public final class FacilityPanel extends BasePanel
{
    public Project currentProject;

    /**
     * Card indexes in the country states, with -1 for the cancel row. Building type ids in state
     * 39. Per-tourist x offsets in state 44.
     */
    public int[] bounds;

    public int state;
    public int focusIndex = -1;
    public int hoverCell = -1;

    private Game game;

    private int tick;
    private int frame;

    /**
     * In state 44, [0] is the entry index of the featured tourist and [1] is its step counter.
     * Null means no tourist is featured.
     */
    private int[] counts;
    private int[] counters;

    private Vector entries;
    /**
     * Each element is an int[] where [5] is x, [6] is the y offset, [7] is the age in steps and
     * [8] is the value shown.
     */
    private Vector costRows;

    private int[] animIndexes;
    private SpriteSet[] animations;

    private int scrollOffset;
    private int selected;
    private int index;
    private int animStep;
    private int effectType;
    private int cursor;

    /**
     * In state 47 a nonzero value swaps the two column pairs. In state 43 it is the effect delta,
     * with 0 meaning no effect. In state 44 it is the tip total.
     */
    public int amount;

    /**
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

            int[] areas = drawPanelHeader(canvas, 218, 186, title, 8, 24, 21, 80, 4);

            // cursor must index bounds, and bounds must hold a valid card index here.
            Card card = game.cards[bounds[cursor]];

            int tx = areas[9] + 10;
            int ty = areas[6] - 16;

            game.uiSheet.draw(canvas, tx, ty - 4, 101, card.flagIndex);

            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(card.name, 120.0F, ty, 2);

            int ix = areas[9] + 10;
            int iy = areas[6] + 10;

            // The 60x60 window clips the animated scene. clearClip must follow before the frame is
            // drawn around it.
            canvas.setClip(ix, iy, 60f, 60f);

            game.globe.draw(canvas, ix, iy, 1, 0);
            game.globe.draw(canvas, ix + 10, iy + 8, 6, 0);
            game.globe.draw(canvas, ix + 58, iy + 1, 6, 1);

            // The phase wraps at 360, so at 12 per tick the bob repeats every 30 ticks.
            int waveY = Game.wave(12 * tick % 360, 2);
            game.globe.draw(canvas, ix + 30, waveY + (iy + 60 - 6) - 3, 4, card.flagIndex);

            // tick % 11 runs 0..10, so this strip scrolls right and jumps back every 11 ticks. The
            // next strip does the same leftwards.
            int shift = tick % 11;
            game.globe.draw(canvas, shift + (ix - 11), iy - 1 + 60, 2, 0);

            shift = -(tick % 11);
            game.globe.draw(canvas, shift + ix, iy - 1 + 60 + 7, 2, 1);

            canvas.clearClip();

            // Two outlines, 63 and 61 px, sit 2 and 1 px outside the 60 px window, with corner
            // sprites drawn on top.
            canvas.setColor(Graphics.rgb(153, 217, 249));
            canvas.drawRect(ix - 2, iy - 2, 63f, 63f);

            canvas.setColor(Graphics.rgb(133, 207, 242));
            canvas.drawRect(ix - 1, iy - 1, 61f, 61f);

            game.uiSheet.draw(canvas, ix - 2, iy - 2, 3, 12);
            game.uiSheet.draw(canvas, ix + 2 + 60, iy - 2, 3, 13);
            game.uiSheet.draw(canvas, ix + 2 + 60, iy + 2 + 60, 3, 14);
            game.uiSheet.draw(canvas, ix - 2, iy + 2 + 60, 3, 15);

            canvas.setColor(Graphics.rgb(60, 100, 200));
            int mx = ix + 60 + 10;
            int my = iy;
            canvas.drawString("海域", mx, my);

            game.drawIcon(canvas, areas[7] - 10 - 16, my - 2, game.regions[card.region].icon);

            canvas.setColor(Graphics.rgb(30, 30, 30));
            canvas.drawString(game.regions[card.region].name, areas[7] - 10 - 16 - 5, my, 4);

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
                if (game.scores[card.scoreIndex] == 0L) {
                    canvas.setColor(Graphics.rgb(255, 0, 0));
                    canvas.drawString("未通关", areas[7] - 10, my, 4);
                }
                else {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(Game.formatComma(game.scores[card.scoreIndex]), areas[7] - 10, my, 4);
                }
            }

            if (state == 46) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("观光地开拓率", mx, my);

                // Integer percentage, truncated: 7 of 9 gives 77%. developTotal must be nonzero.
                String str = card.developed * 100 / card.developTotal + "%";

                canvas.setColor(Graphics.rgb(30, 30, 30));
                canvas.drawString(str, areas[7] - 10, my, 4);

                int rowY = areas[8] - 42;
                int cellX = areas[9] + 10 + 2;

                for (int i = 0; i < card.residents.length; i++) {
                    BuildingType building = game.buildingTypes[card.residents[i]];

                    int iconY = rowY + 20;

                    // Only residents with status 1 or flag 64 get an animated sprite. The rest
                    // show placeholder sprite 125.
                    if ((building.status == 1) || (building.hasFlag(64))) {
                        // Sprite variant by fans: 80 or more gives 22, 10 to 79 gives 2, below 10
                        // gives 10.
                        int type = building.fans >= 80 ? 22 : (building.fans >= 10 ? 2 : 10);

                        // The frame advances once every frameDelays[type][1] ticks and wraps at
                        // the sprite's frame count.
                        game.drawBuildingVariant(canvas, cellX + 11, iconY, type, tick / Game.frameDelays[type][1] % game.spriteSheet.frames[type].count(), 1, building, 0);
                    }
                    else {
                        game.uiSheet.draw(canvas, cellX + 11, iconY, 125);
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
                Gfx.addButton(canvas, weight, textArea[0], textArea[1], textArea[2], textArea[3]);
            }
            else if (state == 51) {
                canvas.setColor(Graphics.rgb(0, 0, 0));

                int weight = 2;

                int[] textArea = measureTextAligned(canvas, "从该国出发", 120, sy, 2, true, 10, true);
                Gfx.addButton(canvas, weight, textArea[0], textArea[1], textArea[2], textArea[3]);
            }
            else {
                // The resident details button is greyed and disabled when the country has no
                // residents.
                boolean b = card.residents.length > 0;

                canvas.setColor(b ? Graphics.rgb(0, 0, 0) : Graphics.rgb(128, 128, 128));

                int weight = 2;

                int[] textArea = measureTextAligned(canvas, "住民详细情况情况", 120, sy, 2, b, 10, b);
                Gfx.addButton(canvas, weight, textArea[0], textArea[1], textArea[2], textArea[3]);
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

            int[] r = drawPanelHeader(canvas, 205, 187, title, 8, 24, 21, 80, 4);

            int rows = 6;
            int ix = r[9] + 10;
            int iy = r[6] - 16;

            // 131072 is 1 << 17, the same tag that the row tap areas below carry.
            drawBar(canvas, r, bounds.length, rows, 0, 131072);

            if (state != 42) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("计", ix, iy);

                canvas.drawRichString(formatCount("<co=1e1e1e><0></co>国", bounds.length), ix + 50, iy, 4);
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

                if (currentProject.category == 0) {
                    categoryName = "产业";
                }
                else if (currentProject.category == 1) {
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
                if ((cardIndex != -1) && (this.state == 47) && ((Game.indexOf(game.slots, cardIndex) != -1) == true) == true) {
                    if (cardIndex == game.slots[0]) {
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
                    canvas.setColor(Game.highlightColor);
                    canvas.fillRect(ix, iy - 3, r[7] - 10 - ix + 1, 18f);
                }

                // The area id packs the row index under the 1 << 17 tag, so a row index must stay
                // below 131072.
                Gfx.addArea(canvas, 11, ix, iy - 3, r[7] - 10 - ix + 1, 18, 1 << 17 | j);

                // A -1 entry is the cancel row and has no card.
                if (card == null) {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(TextStyle.get("10,,+1"), "[取消设置]", ix + 12, iy);
                }
                else {
                    game.uiSheet.draw(canvas, ix, iy - 3, 101, card.flagIndex);

                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(TextStyle.get("10,,+1"), card.name, ix + 32, iy);

                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    if (this.cursor == col3) {
                        int v = 0;

                        if (currentProject.category == 0) {
                            v = card.industryCost();
                        }
                        else if (currentProject.category == 1) {
                            v = card.tourismCost();
                        }

                        canvas.setColor(Graphics.rgb(30, 30, 30));

                        // A positive cost above the player's resources[0] is drawn in red.
                        if ((v > 0) && (game.player.resources[0] < v)) {
                            canvas.setColor(Graphics.rgb(200, 0, 0));
                        }

                        canvas.drawString(TextStyle.get("10,,+1"), formatMoney((long)v), r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == -1) {
                        canvas.drawString(TextStyle.get("10,,+1"), String.valueOf(card.attraction), r[7] - 70, iy, 4);
                        canvas.drawString(TextStyle.get("10,,+1"), formatMoney((long)card.income), r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == -1) {
                        canvas.drawString(TextStyle.get("10,,+1"), String.valueOf(card.fanCount()), r[7] - 70, iy, 4);
                        canvas.drawString(TextStyle.get("10,,+1"), card.developed * 100 / card.developTotal + "%", r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == col2) {
                        canvas.drawString(TextStyle.get("10,,+1"), String.valueOf(card.attraction), r[7] - 70, iy, 4);
                        canvas.drawString(TextStyle.get("10,,+1"), card.developed * 100 / card.developTotal + "%", r[7] - 10, iy, 4);
                    }
                    else if (this.cursor == col1) {
                        canvas.drawString(TextStyle.get("10,,+1"), String.valueOf(card.fanCount()), r[7] - 70, iy, 4);
                        canvas.drawString(TextStyle.get("10,,+1"), formatMoney((long)card.income), r[7] - 10, iy, 4);
                    }
                }

                if (selected == j) {
                    game.uiSheet.frames[1].draw(canvas, ix - 6, iy + 3, game.uiSheet.image);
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

                if (currentProject.category == 0) {
                    canvas.drawString("点击投资产业", 120.0F, ix, 2);
                }
                else if (currentProject.category == 1) {
                    canvas.drawString("点击投资观光", 120.0F, ix, 2);
                }
            }
            else if (state == 47) {
                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString("点击变更", 120.0F, ix, 2);
            }
        }
        else if (state == 39) {
            int[] r = drawPanelFrame(canvas, 218, 186, "住民一览", 8, 8, 8, 80, 4);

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
                    game.drawBuilding(canvas, ix + 10, iy + 24, 7, tick / 5 * 3 % game.spriteSheet.frames[7].count(), 1, resident);

                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(TextStyle.get("10,,+1"), resident.name, ix + 30, iy);
                    canvas.drawString(TextStyle.get("10,,+1"), formatMoney((long)resident.income()), r[7] - 10, iy, 4);

                    iy += 16;

                    canvas.setColor(Graphics.rgb(60, 100, 200));
                    canvas.drawString(TextStyle.get("10,,+1"), "粉丝数", ix + 30, iy);

                    int gaugeX = r[7] - 10 - 24;

                    Game.drawStretched(canvas, gaugeX - 60, iy, game.uiSheet.frames[66], game.uiSheet.image, 0, 1000, 1000, 60, -1);
                    game.uiSheet.draw(canvas, gaugeX, iy, 66, 1);

                    if (resident != null) {
                        // gauge fill, 54 px wide at full scale
                        int fill = Game.min(resident.fans * 54 / 98, 54);

                        // 0 or 1 fans give 0 px, so nothing is drawn. 49 fans give 27 px, and 98
                        // or more give the full 54.
                        if (fill > 0) {
                            Game.drawStretched(canvas, gaugeX - 60 + 3, iy + 3, game.uiSheet.frames[67], game.uiSheet.image, 0, 1000, 1000, fill, -1);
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
            if (Game.canShow(this)) {
                int step = animStep;

                Card card = game.getCard(currentProject);

                int[] r = drawPanelFrame(canvas, 205, 174, currentProject.name, 8, 24, 21, 80, 4);

                int y = r[6] - 16;

                canvas.setColor(Graphics.rgb(60, 100, 200));
                canvas.drawString(card.name, 120.0F, y, 2);

                int anime = animIndexes[cursor];

                SpriteSet frame = animations[anime];

                int iBgY = r[6] + 1 + 4;

                frame.frames[0].draw(canvas, 31.0F, iBgY, frame.image, 0);

                canvas.setClip(32.0F, iBgY + 1, 177.0F, 78.0F);

                int groundY = iBgY;
                int buildingY = iBgY;

                // index 0 holds the scene at its lowered offsets, index 1 eases it up into place,
                // and index 2 draws it at rest.
                if (index == 0) {
                    groundY += 36;
                    buildingY += 18;
                }
                else if (index == 1) {
                    buildingY += Easing.ease(18, 0, 5, animStep - 10, 50);
                    groundY += Easing.ease(36, 0, 5, animStep - 10, 50);
                }

                int facadeY = buildingY + 79 - 47;

                if (index == 0) {
                    int roofY = buildingY + 79 - 24;

                    frame.draw(canvas, 53.0F, roofY, 4, 0);
                    frame.draw(canvas, 145.0F, buildingY + 79 - 47, 6, 0);

                    // The mark plays for steps 20 through 40, with its own frame counted from 0.
                    if ((20 <= animStep) && (animStep <= 40)) {
                        game.drawMark(canvas, 129, facadeY - 30, effectType, animStep - 20);
                    }

                    // Before step 20 sprite 5 frame 0 is used. From step 20 sprite 7 advances one
                    // frame per step and holds on its last frame.
                    int facadeFrame = animStep < 20 ? 0 : Game.min(animStep - 20, frame.frames[7].count() - 1);

                    frame.draw(canvas, 129.0F, facadeY, animStep < 20 ? 5 : 7, facadeFrame);

                    if (22 <= animStep) {
                        int rise = animStep - 22;

                        int iconY = facadeY - 20 - Easing.ease(0, 50, 20, rise, 100) - 8;

                        game.drawIcon(canvas, 121, iconY, 32);
                    }
                }
                else if (index == 1) {
                    frame.draw(canvas, 53.0F, buildingY + 79 - 24, 4, 0);
                    frame.draw(canvas, 129.0F, facadeY, 5, 0);

                    frame.draw(canvas, 145.0F, buildingY + 79 - 47, 6, 0);
                }
                else if (index == 2) {
                    int roofY = buildingY + 79 - 24;

                    int partFrame = 0;
                    // The parts only animate when the effect was positive.
                    if (index == 2 && amount > 0) {
                        partFrame = step % frame.frames[4].count();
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
                for (int i = 0; i < card.residents.length; i++) {
                    int residentId = card.residents[i];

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
                int rightType = index == 2 ? (amount <= 0 ? 12 : 24) : 4;
                int leftType = index == 2 ? (amount <= 0 ? 9 : 21) : 1;

                if (first != null) {
                    int walkFrame = step / Game.frameDelays[leftType][1] % game.spriteSheet.frames[leftType].count();

                    game.drawBuilding(canvas, 41, groundY + 79 - 1, leftType, walkFrame, 1, first);

                    game.drawBuilding(canvas, 55, groundY + 79 - 1, leftType, walkFrame, 1, second);
                    game.drawBuilding(canvas, 75, groundY + 79 + 5, leftType, walkFrame, 1, second);

                    game.drawBuilding(canvas, 193, groundY + 79 - 1, rightType, walkFrame, 1, first);

                    game.drawBuilding(canvas, 149, groundY + 79 - 0, rightType, walkFrame, 1, second);
                    game.drawBuilding(canvas, 163, groundY + 79 + 4, rightType, walkFrame, 1, first);

                    if (index == 2) {
                        if (amount > 0) {
                            game.drawMark(canvas, 169, groundY + 79 - 1 - 25, 30, 0);
                        }
                        else {
                            game.drawMark(canvas, 169, groundY + 79 - 1 - 25, 31, 0);
                        }
                    }
                }

                if (index == 1) {
                    int drop = Easing.ease(-20, 80, 25, animStep, -100);

                    game.effectSheet.draw(canvas, 129.0F, drop + iBgY, 105, 0);
                }

                // The result sprite runs one frame per step from step 0 and holds on its last
                // frame. Sprite 63 is used for no effect and 62 otherwise.
                if (index == 2 && animStep >= 0) {
                    if (amount == 0) {
                        game.uiSheet.draw(canvas, 129.0F, y + 76 - 4 + 12, 63, Game.min(animStep - 0, game.uiSheet.frames[63].count() - 1));
                    }
                    else {
                        game.uiSheet.draw(canvas, 129.0F, y + 76 + 10, 62, Game.min(animStep - 0, game.uiSheet.frames[62].count() - 1));
                    }
                }

                canvas.clearClip();

                y = r[8] - 18;

                String text = null;
                int value;
                String str;

                if (currentProject.category == 0) {
                    value = card.income;
                    str = formatMoney((long)card.income);
                    text = "人均收入";
                }
                else if (currentProject.category == 1) {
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

                if (currentProject.category == 0) {
                    x2 = 160;
                }

                if ((index == 2) && (animStep > 0) && (amount != 0)) {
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

                        canvas.setClip(0.0F, y, Display.getWidth(), 12.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawString(str, x2, y - scroll, 4);

                        String str2 = currentProject.category == 0 ? formatMoney((long)(value + amount)) : String.valueOf(value + amount);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawString(str2, x2, y + Game.max(14 - scroll, 0), 4);

                        canvas.clearClip();
                    }
                }
                else {
                    canvas.setColor(Graphics.rgb(30, 30, 30));
                    canvas.drawString(str, x2, y, 4);
                }

                y = r[8] + 4;

                if (index == 2) {
                    if (amount == 0) {
                        // For no effect, the message and the continue mark appear from step 8.
                        if (animStep >= 8) {
                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            canvas.drawString("没有产生效果...", 120.0F, y, 2);

                            game.uiSheet.frames[8].reset();
                            game.uiSheet.frames[8].draw(canvas, r[7] - 5, r[2] - 5, game.uiSheet.image);
                        }
                    }
                    else {
                        // For a positive effect, the message appears from step 55 and the continue
                        // mark from step 61.
                        if (animStep >= 55) {
                            String comentStr = "";

                            if (currentProject.category == 0) {
                                comentStr = "人均收入提高了!!";
                            }
                            else if (currentProject.category == 1) {
                                comentStr = "想来观光的人增多了!!";
                            }

                            canvas.setColor(Graphics.rgb(30, 30, 30));
                            canvas.drawString(comentStr, 120.0F, y, 2);
                        }

                        if (animStep >= 61) {
                            game.uiSheet.frames[8].reset();
                            game.uiSheet.frames[8].draw(canvas, r[7] - 5, r[2] - 5, game.uiSheet.image);
                        }
                    }
                }

                Gfx.setMode(2);
            }
        }
        else if (state == 44) {
            if (Game.canShow(this) == true) {
                game.drawTitle(canvas, 200, 170, 0, "观光结果");
                game.drawPanel(canvas, 26, 54, 212, 199);

                int id = animIndexes[cursor];

                animations[id].frames[0].draw(canvas, 29.0F, 58.0F, animations[id].image, frame);

                // frame advances once per draw and wraps at the frame count of sprite 0.
                frame = (frame + 1) % animations[id].frames[0].count();

                SpriteSet anim = animations[id];

                canvas.setClip(30.0F, 58.0F, 178.0F, 79.0F);

                int partFrame = animStep % anim.frames[4].count();

                anim.draw(canvas, 52.0F, 113.0F, 4, partFrame);
                anim.draw(canvas, 128.0F, 90.0F, 5, partFrame);
                anim.draw(canvas, 144.0F, 90.0F, 6, partFrame);
                anim.draw(canvas, 119.0F, 137.0F, 2, 0);
                anim.draw(canvas, 30.0F, 137.0F, 1, 0);

                for (int i = 0; i < entries.size(); i++) {
                    Unit tourist = (Unit)entries.elementAt(i);

                    // The featured tourist is held at pose 0 and then re-posed below by its
                    // counter.
                    int pose = animStep % game.spriteSheet.frames[7].count();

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

                        game.drawBuilding(canvas, tx, 136, type, pose, 1, tourist.resident());
                    }
                    else {
                        game.drawBuilding(canvas, tx, 136, 7, pose, 1, tourist.resident());
                    }

                    if (tourist.carried != null && tourist.carried[1] != -1) {
                        if (counts != null && counts[0] == i) {
                            Item item = game.items[tourist.carried[1]];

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

                            game.uiSheet.draw(canvas, tx, ty, 102, count >= openAt ? 1 : 0);

                            if (count >= openAt) {
                                // The item icon rises from under the box. The clip stops at 7 px
                                // above the box so the icon appears only above it.
                                int clipBottom = ty - 7;

                                canvas.pushClip(0.0F, 0.0F, 240.0F, clipBottom);

                                int rise = Easing.ease(0, -30, 5, count - openAt, 90);

                                game.drawIcon(canvas, tx - 8, clipBottom + rise, item.icon);

                                canvas.popClip();
                            }
                        }
                        else {
                            game.uiSheet.draw(canvas, tx, ty, 102, 0);
                        }

                        game.effectSheet.draw(canvas, tx, ty, 106, animStep % game.effectSheet.frames[106].count());
                    }
                }

                // ｽｺｱ飛び出す
                for (int i = 0; i < costRows.size(); i++) {
                    int costs[] = (int[])costRows.elementAt(i);

                    int value = costs[8];

                    // When setting 13 is 1, the popup shows the value divided by 100.
                    if (game.settings.values[13] == 1) {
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
                    int yy = costs[6] + 136 - Easing.ease(2, 30, 4, costs[7], 100) - 2;

                    // After age 20 the popup climbs 2 px more per step.
                    if (costs[7] > 20) {
                        yy -= (costs[7] - 20) * 2;
                    }

                    String str2 = Game.formatComma((long)value);

                    str2 = str2.substring(0, str2.length() - cut);

                    game.uiSheet.frames[59].draw(canvas, xx, yy, game.uiSheet.image, 11);

                    boolean afterComma = false;
                    int ix = xx + 9;

                    for (int k = 0; k < str2.length(); k++) {
                        char ch = str2.charAt(k);

                        if (ch == ',') {
                            afterComma = true;
                        }
                        else {
                            // Digits map to frames 0 to 9 by subtracting '0'. A comma only sets a
                            // flag, and frame 10 is drawn 2 px left of the digit that follows it.
                            game.uiSheet.frames[59].draw(canvas, ix, yy, game.uiSheet.image, ch - 48);

                            if (afterComma) {
                                game.uiSheet.frames[59].draw(canvas, ix - 2, yy, game.uiSheet.image, 10);
                                afterComma = false;
                            }

                            ix += 8;
                        }
                    }

                    // The suffix frame n stands for the dropped zeros.
                    if (n != -1) {
                        game.uiSheet.frames[60].draw(canvas, ix, yy, game.uiSheet.image, n);
                    }
                }

                canvas.clearClip();

                // From counter 30 the found-item panel replaces the summary. The featured tourist
                // must carry an item then.
                if (counts != null && counts[1] >= 30) {
                    Unit tourist = (Unit)entries.elementAt(counts[0]);

                    Item item = game.items[tourist.carried[1]];
                    BuildingType building = tourist.resident();

                    game.drawPanelFramed(canvas, 36, 140, 203, 180, 8);

                    game.uiSheet.frames[7].draw(canvas, 166.0F, 178.0F, game.uiSheet.image);

                    int y = 147;

                    String text = "";

                    if (item.kind == 1) {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        text = formatLabel("投资『<co=008000><0></co>』", game.investBooks[item.target].name);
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
                        text = formatLabel("物品『<co=008000><0></co>』", game.goods[item.target].name);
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
                        game.drawMarkFrame(canvas, 186, 195, 0, tick % game.sheet2.frames[0].count(), building.markType);
                    }

                    game.uiSheet.frames[8].reset();
                    game.uiSheet.frames[8].draw(canvas, 191.0F, 173.0F, game.uiSheet.image);
                }
                else {
                    // index 0 shows only the tip total. index 1 shows the full tally, with
                    // counters[0] items and counters[1] books.
                    if (index == 0) {
                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawString("游客回来了", 120.0F, 152.0F, 2);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("小费合计", 50.0F, 172.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawRichString(formatMoney((long)amount), 190.0F, 172.0F, 4);
                    }
                    else if (index == 1) {
                        String text;

                        canvas.setColor(Graphics.rgb(30, 30, 30));

                        text = "本次观光结果";
                        canvas.drawString(text, 120.0F, 145.0F, 2);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("物品", 36.0F, 165.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        text = formatCount("<0>个", counters[0]);
                        canvas.drawString(text, 115.0F, 165.0F, 4);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("投资书", 125.0F, 165.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        text = formatCount("", counters[1]);
                        canvas.drawString(text, 202.0F, 165.0F, 4);

                        canvas.setColor(Graphics.rgb(60, 100, 200));
                        canvas.drawString("小费合计", 36.0F, 181.0F);

                        canvas.setColor(Graphics.rgb(30, 30, 30));
                        canvas.drawRichString(formatMoney((long)amount), 202.0F, 181.0F, 4);

                        game.uiSheet.frames[8].reset();
                        game.uiSheet.frames[8].draw(canvas, 203.0F, 201.0F, game.uiSheet.image);
                    }
                }

                Gfx.setMode(2);
            }
        }
        else {
            drawStage(canvas);
        }
    }
}
