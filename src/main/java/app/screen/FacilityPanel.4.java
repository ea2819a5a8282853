package app.screen;

import core.Game;
import data.Building2;
import data.BuildingType;
import data.Clue;
import data.Port;
import java.util.Vector;
import app.game.Unit;
import app.game.Unit2;
import view.Gfx;

import kairo.android.res.Resource;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.TextBox;
import kairo.android.ui.TextMeasurer;
import kairo.android.util.Bits;
import kairo.android.util.Lang;
import kairo.android.util.TextUtil;

/**
 * Panel that draws one of several dialogs chosen by state; parseTable builds it from a delimited
 * table and starts it in state 5.
 */
public final class FacilityPanel extends Panel {
    public int state;
    private SpriteSheet[] animations;
    private int[] animIndexes;
    private int[] animOffsets;

    private String[] rowLabels;
    public BuildingType building;
    private int baseX;
    private int baseY;
    private int tick;
    private int animStep;
    private int frame;
    public Building2 facility;
    public int energy;
    public int dataVersion;
    private int selected;
    private int cursor;
    public Unit board;
    private int scrollOffset;
    public int count2;
    public Clue bonusTable;
    public int[] bounds;
    private Game game;
    private int[] counts;
    private Vector entries;

    public int focusIndex = -1;
    public int hoverCell = -1;

    /**
     * Draws the dialog for the current state and falls back to drawPage for any other state. It
     * also advances frame, animStep and the sprite frame index, so each extra call per screen
     * refresh speeds those animations up.
     */
    private void drawPanel(Graphics rc) {
        if (this.state == 17 || this.state == 41 || this.state == 52) {
            // Returns before any counter moves, so the announcement animation pauses while the
            // panel is hidden.
            if (!Game.isVisibleIn(this)) {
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
            this.game.drawPanelTitle(rc, 200, 170, 0, title);
            this.game.drawFrameBox(rc, 26, 54, 212, 199);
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
                this.animations[aIndex].drawFrame(rc, 120.0f, 98.0f, 1);
                rc.clipRect(84.0f, 66.0f, 72.0f, 64.0f);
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
                this.game.drawBuilding(rc, this.facility, bx, dx, false, Game.styleFor(this.facility.level, 0), true);
                rc.resetClip();
            } else if (this.state == 41) {
                this.animations[aIndex].drawFrame(rc, 120.0f, 98.0f, 1);
                rc.clipRect(84.0f, 66.0f, 72.0f, 64.0f);
                this.game.effects.drawFrame(rc, 84.0f, 66.0f, 1, 0);
                this.game.effects.drawFrame(rc, 122.0f, 74.0f, 6, 0);
                this.game.effects.drawFrame(rc, 204.0f, 70.0f, 6, 1);
                this.game.effects.drawFrame(rc, 254.0f, 76.0f, 6, 2);
                // The phase steps 12 degrees per tick, so the bob repeats every 30 ticks.
                int bob = Game.wobble(this.tick * 12 % 360, 2);
                this.game.effects.drawFrame(rc, 120.0f, 124 + bob, 4, this.game.skins[this.energy].spriteIndex);
                // These two sprites drift in opposite directions over the same 11-tick cycle.
                this.game.effects.drawFrame(rc, (this.tick % 11) + 73, 129.0f, 2, 0);
                this.game.effects.drawFrame(rc, (-(this.tick % 11)) + 84, 136.0f, 2, 1);
                rc.resetClip();
            } else if (this.state == 52) {
                this.animations[aIndex].drawFrame(rc, 120.0f, 98.0f, 1);
                rc.clipRect(84.0f, 66.0f, 72.0f, 64.0f);
                this.game.drawMapPreview(rc, 108, 120, false, 0, true, this.bonusTable.category, this.tick);
                rc.resetClip();
            }
            rc.clipRect(28.0f, 146.0f, 182.0f, textBottom - 146);
            // Only state 17 sets text here; the two blocks below replace it for states 41 and 52.
            String text = this.state == 17 ? this.energy == 0 ? (!this.facility.hasFlag(32) ? Lang.localize(" ") : "") + formatText("<co=3c64c8><0></co><br>\u53ef\u4ee5\u5efa\u4e86!!", this.facility.name) : formatText("\u5f97\u5230\u4e86<co=3c64c8><0></co>!!\n", this.facility.name) : null;
            if (this.state == 41) {
                text = this.dataVersion == 1 ? formatText("\u53bb\u5f80\n<co=3c64c8><0></co>\n\u7684\u822a\u8def\u5f00\u901a\u4e86!!", this.game.skins[this.energy].title) : formatText("\u5f97\u5230\u4e86\u65b0\u56fd\u5bb6\n<co=3c64c8><0></co>\n\u7684\u4ecb\u7ecd!!", this.game.skins[this.energy].title);
            }
            if (this.state == 52) {
                text = formatText("<co=3c64c8><0></co>\n\u53ef\u4ee5\u8bbe\u7f6e\u5728\u5267\u573a\u91cc\u4e86\n!!", this.bonusTable.name);
            }
            TextBox.draw(rc, text, 28.0f, 146.0f, 182.0f, 44.0f, Graphics.rgb(37, 35, 54), 4, 34);
            rc.resetClip();
            // The threshold matches the moment the text clip reaches its full height (17 * 3 = 51,
            // above the 49 cap). After that the continue marker shows and the sound plays on every
            // call.
            if (this.animStep >= 17) {
                this.game.sprites.frames[8].draw(rc, 203.0f, 201.0f, this.game.sprites.images);
                Gfx.playSound(2);
            }
        } else if (this.state == 29) {
            if (Game.isVisibleIn(this)) {
                // bounds must hold at least one index. One entry names that customer; more entries
                // show only how many were added.
                BuildingType customer = this.game.customerTypes[this.bounds[0]];
                int[] box = drawTitledPanel(rc, 203, 154, " ", 8, 8, 8, 80, 4);
                int top = box[6] + 1;
                int aIndex = this.animIndexes[this.cursor];
                SpriteSheet anim = this.animations[aIndex];
                int animY = top + 4;
                anim.frames[0].draw(rc, 31.0f, animY, anim.images, this.frame);
                this.frame = (this.frame + 1) % anim.frames[0].getFrameCount();
                rc.clipRect(32.0f, animY + 1, 177.0f, 78.0f);
                int animFrame = this.animStep % anim.frames[4].getFrameCount();
                anim.drawFrame(rc, 53.0f, animY + 79 - 24, 4, animFrame);
                anim.drawFrame(rc, 129.0f, animY + 79 - 47, 5, animFrame);
                anim.drawFrame(rc, 145.0f, animY + 79 - 47, 6, animFrame);
                anim.drawFrame(rc, 120.0f, animY + 79, 2, 0);
                anim.drawFrame(rc, 31.0f, animY + 79, 1, 0);
                int groundY = animY + 79 - 1;
                // The tile frame advances once every animSpeeds[22][1] ticks and wraps at the tile
                // set's frame count.
                this.game.drawBuildingSprite(rc, 100, groundY, 22, this.tick / Game.animSpeeds[22][1] % this.game.tileSets.frames[22].getFrameCount(), 1, customer);
                this.game.drawEffect(rc, 100, groundY - 30, 0, this.tick);
                rc.resetClip();
                int textY = box[8] - 32;
                TextBox.draw(rc,
                        this.bounds.length == 1
                        ? formatText("<co=3c64c8><0></co>\n\u6210\u4e3a\u4e86\u6211\u4eec\u7684\u5ba2\u4eba!!", this.game.customerTypes[this.bounds[0]].name)
                        : formatCount(" <0>\u4f4d\u5ba2\u4eba\u8ffd\u52a0\u5230\n\u987e\u5ba2\u5c42\u4e2d\u4e86!!", this.bounds.length),
                        28.0f, textY, 182.0f, 28.0f, Graphics.rgb(37, 35, 54), 4, 34);
                this.game.sprites.frames[8].draw(rc, box[7] - 5, box[8] + 4, this.game.sprites.images);
                Gfx.playSound(2);
                // animStep only moves while visible, so the animation pauses while hidden, as in
                // the announcement states.
                this.animStep++;
            }
        } else if (this.state == 18) {
            int[] box = drawTitledPanelWide(rc, 218, 202, "\u6e38\u8f6e\u4fe1\u606f ", 8, 24, 21, 80, 7);
            int tx = box[9] + 10;
            int py = box[6] - 16;
            // cursor picks the page: 0 is the summary with three selectable rows, 1 is the ledger.
            if (this.cursor == 0) {
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(this.game.stats.names[0], 120.0f, py, 2);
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
                Gfx.drawBox(rc, 3, ox, charmY - 1, ow, 14, 131072);
                int bestCharm = 0;
                // Finds the highest powerValue among units that have both flags 65536 and 16384.
                // If none qualify, it stays 0 and the row shows "--".
                for (int i = 0; i < this.game.routes[0].units.size(); i++) {
                    Unit2 unit = (Unit2) this.game.routes[0].units.elementAt(i);
                    if (unit.hasFlag(65536) && unit.hasFlag(16384) && bestCharm < unit.powerValue) {
                        bestCharm = unit.powerValue;
                    }
                }
                if (bestCharm == 0) {
                    rc.setColor(Graphics.rgb(30, 30, 30));
                    rc.drawString("--", 150.0f, charmY, 2);
                } else {
                    this.game.drawValueRow(rc, 74, "", bestCharm, "", 150, charmY, 0, 2);
                }
                if (this.selected == 0) {
                    this.game.sprites.frames[0].draw(rc, 220.0f, charmY + 6, this.game.sprites.images);
                }
                int passengerY = charmY + 16;
                int passengerCount = 0;
                // Only passengers in mode 1 that have a target are counted.
                for (int i2 = 0; i2 < this.game.routes[0].passengers.size(); i2++) {
                    Unit passenger = (Unit) this.game.routes[0].passengers.elementAt(i2);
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
                Gfx.drawBox(rc, 3, ox, passengerY - 1, ow, 14, 131073);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatCount("<0>\u4eba", passengerCount), 150.0f, passengerY, 2);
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
                Gfx.drawBox(rc, 3, ox, upkeepY - 1, ow, 14, 131074);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatText("<0>/\u6708", formatMoney((long) this.game.getMonth())), 150.0f, upkeepY, 2);
                if (this.selected == 2) {
                    this.game.sprites.frames[0].draw(rc, 220.0f, upkeepY + 6, this.game.sprites.images);
                }
                int visitorY = upkeepY + 16;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u6765\u5ba2", tx, visitorY);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatText("<0>\u4eba", String.valueOf(this.game.stats.values[21])), 115.0f, visitorY, 4);
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString("\u9002\u7528\u76f8\u6027", 125.0f, visitorY);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(formatCount("<0>\u4e2a", this.game.routes[0].getSlots()), box[7] - 10, visitorY, 4);
                py = visitorY + 16 + 2;
                int card = 0;
                // Draws four rows, 16 px apart. Each row has five background cells; filled cells
                // and an optional extra marker are drawn over them.
                while (card < 4) {
                    int cellW = 18;
                    this.game.sprites.drawFrame(rc, tx + 80 - 2, py, 112, card + 4);
                    int artX = tx + 85;
                    int cellY = py - 1;
                    int cell = 0;
                    // The background has five cells, but the slot loop below runs to six so the
                    // extra marker can sit past a full row.
                    while (cell < 5) {
                        this.game.sprites.drawFrame(rc, artX + (cell * cellW) + 2, cellY, 116, 0);
                        cell++;
                    }
                    // limits[0] is the number of filled cells; limits[1] == 1 adds the marker
                    // right after the last filled cell.
                    int[] limits = Game.slotLimits[this.game.phases[card]];
                    int filledSlots = limits[0];
                    int overflowKind = limits[1];
                    for (int s = 0; s < 6; s++) {
                        int cellX = artX + (cellW * s) + 2;
                        if (s < filledSlots) {
                            this.game.sprites.drawFrame(rc, cellX, cellY, 116, 1);
                            int[] sr = this.game.sprites.frames[116].getRect(1, 0);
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
                            this.game.sprites.drawFrame(rc, cellX, cellY, 110, 0);
                            int[] sr2 = this.game.sprites.frames[110].getRect(0, 0);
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
                // The book is swapped against the label: selected 0 reads ledger[1] and selected 1
                // reads ledger[0]. book[0] holds incomes and book[1] expenses.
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
                    int[] incomeCols = this.game.drawBarLayout(tx + 36 + 5 + px, box[7] - 10, 5, 0, 2);
                    // Bit 1 of a row's flags shows its income column and bit 2 shows its expense
                    // column. Sums still include rows whose column is hidden.
                    if (Bits.has(Game.ledgerFlags[row], 1)) {
                        rc.setColor(Graphics.rgb(30, 30, 230));
                        rc.drawString(Font.get("10,,+1"), formatAmount("\\", income), incomeCols[1], rowY, 4);
                    }
                    int[] expenseCols = this.game.drawBarLayout(tx + 43, box[7] - 10, 5, 1, 2);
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
            int[] box = drawTitledPanelWide(rc, 218, 186, "\u4e58\u5ba2\u4fe1\u606f", 8, 24, 21, 80, this.board != null ? 7 : 4);
            this.game.drawFrameBox(rc, box[9], box[6], box[7], box[8]);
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
                this.game.sprites.drawFrame(rc, textX, headY - 4, 101, this.game.skins[type.skinIndex].spriteIndex);
                int spriteY = box[6] + 7 + 4;
                this.game.drawBuildingSprite(rc, textX + 30, spriteY + 32 + 12, 7, (this.tick / 5) * 3 % this.game.tileSets.frames[7].getFrameCount(), 1, type);
                int originY = spriteY + 2;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(Font.get("10,,+1"), "\u51fa\u8eab\u5730", 100.0f, originY);
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(Font.get("10,,+1"), this.game.skins[type.skinIndex].title, box[7] - 10, originY, 4);
                int seaY = originY + 16;
                rc.setColor(Graphics.rgb(60, 100, 200));
                rc.drawString(Font.get("10,,+1"), "\u6d77\u57df", 112.0f, seaY);
                Port port = this.game.ports[this.game.skins[type.skinIndex].areaIndex];
                this.game.drawPortIcon(rc, (box[7] - 5) - 16, seaY - 2, port.icon);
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
                    this.game.drawValueRow(rc, 71, "", type.fans, "", 95, fanY + 1, 0, 4);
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
                        this.game.sprites.drawFrame(rc, (box[7] - 10) - ((5 - star) * 13), fanY - 1, 32, sprite);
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
                    this.game.sprites.drawFrame(rc, iconX, energyY - 1, 92, sprite2);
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
                    this.game.sprites.drawFrame(rc, ratingX + bw, ratingY, 66, 1);
                    if (type != null) {
                        // Maps rating from 0 to maxRating - 1 onto bw - 6 px. With a rating of 50,
                        // bw of 106 and maxRating of 101, this is 50 * 100 / 100 = 50 px.
                        int fillW = (type.rating * (bw - 6)) / (maxRating - 1);
                        int fillW2 = Game.fit(fillW, bw - 6);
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
                        satText = formatCount("<0>P", sat);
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
                            satText = formatCount("<0>P", stat2[2]);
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
            int[] box = drawTitledPanel(rc, 218, 186, "\u7269\u54c1\u8d2d\u5165", 8, 24, 21, 80, 4);
            int textX = box[9] + 10;
            int headY = box[6] - 16;
            drawBar(rc, box, this.entries.size(), 5, 0, 131072);
            rc.setColor(Graphics.rgb(60, 100, 200));
            rc.drawString("\u4ef7\u683c", box[7] - 10, headY, 4);
            rc.drawString("\u5e93\u5b58", (box[7] - 80) + 9, headY, 4);
            rc.drawString("\u5408\u8ba1", textX, headY);
            rc.setColor(Graphics.rgb(30, 30, 30));
            rc.drawString(formatCount("<0>\u79cd\u7c7b", this.entries.size()), textX + 65, headY, 4);
            int lineY = box[6] + 7;
            // Shows 5 entries from scrollOffset. Each entry is an Integer index into game.clues.
            for (int i6 = this.scrollOffset; i6 < this.scrollOffset + 5 && i6 < this.entries.size(); i6++) {
                int idx = ((Integer) this.entries.elementAt(i6)).intValue();
                Clue clue = this.game.clues[idx];
                // The selected row is filled before its box and text so it sits behind them.
                if (this.selected == i6) {
                    rc.setColor(Game.selectColor);
                    rc.fillRect(textX - 1, lineY - 1, (box[7] - 10) - textX + 1, 14.0f);
                }
                // The id passed per row is 131072 combined with the entry index.
                Gfx.drawBox(rc, 11, textX - 1, lineY - 1, ((box[7] - 10) - textX) + 2, 14, 131072 | i6, Resource.get(16));
                rc.setColor(Graphics.rgb(30, 30, 30));
                rc.drawString(Font.get("10,,+1"), clue.name, textX + 20, lineY);
                int price = clue.getCost();
                rc.setColor(Graphics.rgb(30, 30, 30));
                // The price turns red when it exceeds limits[0].
                if (this.game.stats.limits[0] < price) {
                    rc.setColor(Graphics.rgb(200, 0, 0));
                }
                rc.drawString(Font.get("10,,+1"), formatMoney((long) price), box[7] - 10, lineY, 4);
                this.game.drawClueIcon(rc, textX, lineY - 3, clue.kind);
                if (clue.locked) {
                    this.game.sprites.drawFrame(rc, textX - 6, lineY - 2, 45);
                }
                if (clue.amount != -1 && !clue.hasFlag(2)) {
                    this.game.drawValueRow(rc, 31, "", clue.amount, "", box[7] - 80, lineY + 2, 0, 4);
                }
                if (this.selected == i6) {
                    this.game.sprites.frames[1].draw(rc, textX - 10, lineY + 6, this.game.sprites.images);
                }
                lineY += 16;
                if (clue.locked) {
                    int[] perCategory = this.counts;
                    perCategory[clue.category] = perCategory[clue.category] + 1;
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
                    int have = current.count;
                    // Clues with source 2 show a stock total looked up through their first input
                    // instead of their own count.
                    if (current.source == 2) {
                        have = this.game.itemTotals[current.inputs[0][1]];
                    }
                    rc.setColor(Graphics.rgb(30, 30, 30));
                    rc.drawString(formatCount("<0>\u4e2a", have), box[7] - 10, descY + 16, 4);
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
        String cont = TextUtil.resolve(s, delim);
        String[] lines = TextUtil.split(cont, "\t");
        FacilityPanel panel = new FacilityPanel();
        panel.animIndexes = new int[lines.length];
        panel.rowLabels = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] row = TextUtil.splitFields(lines[i], "&", false, false, false);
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
}
