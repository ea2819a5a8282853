package app.screen;

import core.Game;
import data.Clue;
import data.Facility;
import data.Location;
import data.Segment;
import fx.Gfx;
import java.util.Vector;
import kairo.android.text.Strings;
import kairo.android.ui.Graphics;
import kairo.android.ui.Input;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.TextBox;
import kairo.android.util.Tween;
import model.Building;
import app.game.Message;
import app.game.Tile;
import app.game.Unit;

/**
 * Draws the facility detail pages while state is 16 and the enhancement result animation while
 * state is 22. Any other state falls back to drawDefault.
 */
public final class FacilityPanel extends Panel {
    private Game game;
    private Input input;
    private int scrollOffset;
    private int tick;
    private int animStep;
    private TextBox textBox;
    private int extraIndex;
    private String[] fields;
    private int[] cellKinds;
    private int fieldIndex;
    private int cursor;
    private String key;
    private int highlightRow;
    private boolean canAct;
    private int[] counters;
    private Vector entries;
    private Vector costRows;
    private Vector altLineGroups;
    public int id;
    public Unit board;
    public Tile economy;
    public Clue bonusTable;
    public Facility facility;
    public int[] bounds;
    public Message overlay;
    public int energy;
    public int focusIndex = -1;
    public int hoverCell = -1;
    public int state;
    private int selected;
    private int monthIndex;
    private int baseY;

    /**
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
            Building building;
            if (economy != null) {
                building = economy.getBuilding();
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
            int[] frame = layoutBox(g, 218, 186,
                    cellKinds[cursor] == 2 && extraIndex == 1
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
                    g.drawAnchored(shownName, 120.0F, headerY, 2);
                    int labelX = left + 70;
                    int rowY = frame[6] + 7 + 5;
                    int charm;
                    // A placed building's own charm wins. Otherwise the facility's charm depends
                    // on the tile's open state, and with no tile it is treated as open.
                    if (building != null) {
                        charm = building.charm;
                    } else {
                        charm = this.facility.getCharm(economy != null ? economy.isOpen() : true);
                    }
                    int y;
                    // The upkeep row is drawn only for a positive upkeep. y follows the next free
                    // row, so the table below moves down 16 px when upkeep is shown.
                    if (upkeep > 0) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyled(styleFor("10,,+1"), "\u7ef4\u6301/\u6708", labelX, rowY);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawStyledAnchored(styleFor("10,,+1"), format("\\", (long) upkeep), frame[7] - 10, rowY, 4);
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
                        g.drawStyledAnchored(styleFor("10,,+1"), "\u54c1\u8d28", qualityX + 14, tableY, 2);
                        g.drawStyledAnchored(styleFor("10,,+1"), "\u8d39\u7528",
                                qualityX + 28 + (frame[7] - 10 - (qualityX + 28)) / 2 + 2, tableY, 2);
                        int baseRowY = tableY + 16;
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyled(styleFor("10,,+1"), "\u57fa\u672c", labelX, baseRowY);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyledAnchored(styleFor("10,,+1"), String.valueOf(this.facility.getBaseQuality()),
                                qualityX + 28 - 2, baseRowY, 4);
                        g.drawStyledAnchored(styleFor("10,,+1"), format("\\", (long) this.facility.getBaseCost()),
                                frame[7] - 10, baseRowY, 4);
                        int bonusRowY = baseRowY + 16;
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyled(styleFor("10,,+1"), "\u5956\u52b1", labelX, bonusRowY);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyledAnchored(styleFor("10,,+1"),
                                String.valueOf(building != null ? building.getBonusQuality() : this.facility.bonusQuality),
                                qualityX + 28 - 2, bonusRowY, 4);
                        g.drawStyledAnchored(styleFor("10,,+1"),
                                format("\\", building != null ? (long) building.getBonusCost() : this.facility.bonusCost),
                                frame[7] - 10, bonusRowY, 4);
                        int totalRowY = bonusRowY + 20;
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyled(styleFor("10,,+1"), "\u5408\u8ba1", labelX, totalRowY);
                        // Facility totals are the default. Once a tile exists, the building's
                        // totals replace them.
                        int totalQuality = this.facility.getTotalQuality();
                        int totalCost = this.facility.getTotalCost();
                        if (economy != null) {
                            totalQuality = building.getTotalQuality();
                            totalCost = building.getTotalCost();
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawStyledAnchored(styleFor("10,,+1"), String.valueOf(totalQuality), qualityX + 28 - 2,
                                totalRowY, 4);
                        g.drawStyledAnchored(styleFor("10,,+1"), format("\\", (long) totalCost), frame[7] - 10,
                                totalRowY, 4);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyled(styleFor("10,,+1"), "\u9b45\u529b", frame[9] + 10, totalRowY);
                        // Zero charm is written as dashes rather than drawn with the number
                        // sprites.
                        if (charm == 0) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawStyledAnchored(styleFor("10,,+1"), "--", labelX - 13, totalRowY, 4);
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
                    int widthSpan = this.facility.getWidth() - 1;
                    int heightSpan = this.facility.getHeight() - 1;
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
                    if (building != null && building.programId != -1) {
                        program = game.items[building.programId];
                    }
                    // Facility 138 is drawn through drawTheater, with the assigned program id or
                    // -1 when none is assigned.
                    if (this.facility.id == 138) {
                        game.drawTheater(g, drawX, drawY, true, variant, true, program == null ? -1 : program.id, tick);
                    } else {
                        game.drawFacility(g, this.facility, drawX, drawY, true, variant, true);
                        // Only a tile in state 0 shows its first occupant, placed by the
                        // facility's first sprite offset entry.
                        if (economy != null && economy.getState() == 0) {
                            Building occupied = economy.getBuilding();
                            if (occupied.occupants.size() > 0) {
                                Unit unit = (Unit) occupied.occupants.firstElement();
                                int[] offset = this.facility.spriteOffsets[0];
                                game.drawUnitIcon(g, drawX + offset[2] + offset[5], drawY + offset[3] + offset[6],
                                        offset[8], 0, 1, unit.getCharacter());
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
                        g.drawStyled(styleFor("10,,+1"), "\u9b45\u529b", rowLeft + 10, rowTop);
                        game.drawLabeledNumber(g, 74, ":", charm, "", 110, rowTop, 0, 4);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyled(styleFor("10,,+1"), "\u6d3b\u529b", 130.0F, rowTop);
                        // Vitality uses the open value when there is no tile and the tile's own
                        // value for mode 1; otherwise it is taken by the tile's open state. Mode 1
                        // also drops the colon before the number.
                        int vitality = economy == null ? this.facility.getVitality(true)
                                : this.facility.mode == 1 ? economy.vitality : this.facility.getVitality(economy.isOpen());
                        game.drawLabeledNumber(g, 98, this.facility.mode == 1 ? "" : ":", vitality, "", rowRight - 10,
                                rowTop, 0, 4);
                    }
                    int textY = frame[8] - 5 - 28 - 2;
                    if (detailed) {
                        textY += 16;
                    }
                    // When canAct is false, a fixed two-line red notice replaces the description.
                    if (canAct) {
                        int textHeight = detailed ? 12 : 28;
                        TextBox.drawText(g, this.facility.description, frame[9] + 8, textY, frame[7] - frame[9] - 16,
                                textHeight, Graphics.rgb(60, 100, 200), 4);
                    } else {
                        TextBox.drawTextLines(g, "\u4ece\u5916\u9762\u8fdb\u4e0d\u6765", frame[9] + 8, textY,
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
                            Gfx.drawCursor(g, 2, hintRect[0], hintRect[1], hintRect[2], hintRect[3]);
                        }
                    }
                } else {
                    // Each non-zero scroll position holds one int[] of layout ids for this page.
                    int[] layoutIds = (int[]) altLineGroups.elementAt(scrollOffset);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawString("\u5e03\u5c40", left, headerY);
                    g.drawStyled(styleFor(",+20"), "\u7b49\u7ea7", left + 42, headerY);
                    int levelX = left + 24 + 6;
                    // The level sprite moves 20 px further right unless the layout is wide.
                    if (isWideLayout()) {
                        game.sprites.drawFrame(g, levelX, headerY, 108, building.level);
                    } else {
                        SpriteSheet sprites = game.sprites;
                        levelX += 20;
                        sprites.drawFrame(g, levelX, headerY, 108, building.level);
                    }
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawAnchored("\u9b45\u529b", frame[7] - 10, headerY, 4);
                    int rowY = frame[6] + 7;
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // An empty id list shows a single placeholder line instead of rows.
                    if (layoutIds.length == 0) {
                        g.drawString("\u6ca1\u6709\u7279\u522b\u7684\u5e03\u5c40", left, rowY);
                    }
                    for (int index = 0; index < layoutIds.length; index++) {
                        Location layout = game.layouts[layoutIds[index]];
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawStyled(styleFor("10,,+1"), layout.name, left, rowY);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        // A layout without effect text shows its bonus[2] value with a leading
                        // plus.
                        if (layout.effectText.length() == 0) {
                            g.drawStyledEmphasized(styleFor("10,,+1"), "+" + layout.bonus[2], frame[7] - 10, rowY, 4);
                        } else {
                            g.drawStyledEmphasized(styleFor("10,,+1"), layout.effectText, frame[7] - 10, rowY, 4);
                        }
                        rowY += 16;
                        g.setColor(Graphics.rgb(206, 187, 153));
                        g.drawLine(frame[9] + 2, rowY - 3, frame[7] - 3, rowY - 3);
                    }
                    int footerY = paddedValue(frame[8]);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    game.sprites.drawFrame(g, left, footerY + 1, 76, 6);
                    g.drawString("\u6b63\u5728\u751f\u6548\u7684\u5e03\u5c40\u6548\u679c", left + 20, footerY);
                }
            } else if (kind == 2) {
                Clue program = null;
                // extraIndex 0 shows the building's current program and 1 shows the candidate
                // bounds[selected]. An id of -1 means no program, and the name then falls back to
                // a placeholder.
                if (extraIndex == 0 && building.programId != -1) {
                    program = game.items[building.programId];
                }
                if (extraIndex == 1 && bounds[selected] != -1) {
                    program = game.items[bounds[selected]];
                }
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(this.facility.caption, frame[9] + 5, headerY);
                String programName = program == null ? "\u672a\u8bbe\u7f6e" : program.name;
                if (extraIndex == 1) {
                    int pickerX = frame[9] + 5 + 24 + 10;
                    int[] pickerRect = measureText(g, "", pickerX, headerY, frame[7] - 10 - pickerX, 2, true, true);
                    Gfx.drawCursor(g, 2, pickerRect[0], pickerRect[1], pickerRect[2], pickerRect[3]);
                }
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawAnchored(programName, 130.0F, headerY, 2);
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
                    g.setColor(Graphics.rgb(Tween.value(76, 49, span, step, 0),
                            Tween.value(57, 172, span, step, 0), Tween.value(237, 237, span, step, 0)));
                    g.drawLine(stageLeft, lineY, stageRight - 1, lineY);
                }
                g.setClip((float) stageLeft, (float) stageTop, (float) (stageRight - stageLeft),
                        (float) (stageBottom - stageTop));
                int theaterX = stageLeft + (stageRight - stageLeft) / 2 - 22;
                int theaterY = stageBottom - 21 + 5;
                // The theater facility sits 8 px right and 10 px lower than other facilities
                // inside the stage.
                if (this.facility.id == 138) {
                    theaterX += 8;
                    theaterY += 10;
                }
                game.drawTheater(g, theaterX, theaterY, true, building.variant, true, program == null ? -1 : program.id,
                        tick);
                g.resetClip();
                int descriptionY = stageBottom + 8;
                if (program != null) {
                    TextBox.drawTextLines(g, formatDescription(program.description, formatValue((long) program.price)),
                            frame[9] + 10, descriptionY, frame[7] - 10 - (frame[9] + 10), 28.0F,
                            Graphics.rgb(30, 30, 30), 4, 2);
                }
                int statusY = frame[8] - 5 - 12;
                g.setColor(Graphics.rgb(60, 100, 200));
                if (program != null && extraIndex == 1) {
                    boolean usedElsewhere;
                    // Only programs with a non-zero conditions[0][0] are exclusive. For those,
                    // every other building of type 138 on map 0 is checked for the same program.
                    if (program.conditions[0][0] != 0) {
                        Vector theaters = game.maps[0].buildingsByType[138];
                        usedElsewhere = false;
                        for (int index = 0; index < theaters.size(); index++) {
                            Building theater = (Building) theaters.elementAt(index);
                            if (theater != building && theater.programId == program.id) {
                                usedElsewhere = true;
                            }
                        }
                    } else {
                        usedElsewhere = false;
                    }
                    if (!usedElsewhere) {
                        if (building.programId != program.id) {
                            g.drawAnchored("\u53ef\u4ee5\u8fdb\u884c\u8bbe\u7f6e", 120.0F, statusY, 2);
                        } else {
                            g.drawAnchored("\u73b0\u5728\u7684\u8282\u76ee", 120.0F, statusY, 2);
                        }
                    } else {
                        g.drawAnchored("\u5176\u4ed6\u5267\u573a\u8bbe\u7f6e\u8fc7\u4e86", 120.0F, statusY, 2);
                    }
                }
                int footerY = paddedValue(frame[8]);
                // Outside picking mode the footer hint gets a cursor frame. In picking mode it is
                // plain text.
                if (extraIndex == 0) {
                    g.setColor(Graphics.rgb(0, 0, 0));
                    int[] hintRect = measureTextAligned(g, "\u70b9\u51fb\u53d8\u66f4\u8282\u76ee", 120, footerY, 2, true,
                            1, true);
                    Gfx.drawCursor(g, 2, hintRect[0], hintRect[1], hintRect[2], hintRect[3]);
                } else {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawAnchored("\u70b9\u51fb\u8bbe\u7f6e\u8282\u76ee", 120.0F, footerY, 2);
                }
            } else if (kind == 3) {
                drawBar(g, frame, costRows.size(), 1, 0, -1);
                if (scrollOffset == 0) {
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawAnchored("\u6839\u636e\u76f8\u6027\uff0c\u54c1\u8d28\u548c\u8d39\u7528\u4f1a\u589e\u9ad8",
                            120.0F, headerY, 2);
                    // Affinity grid: one row per Segment.grid row, labelled by the row's first
                    // segment's age group, with two columns.
                    int gridTop = frame[6] + 7 + 18;
                    for (int row = 0; row < Segment.grid.length; row++) {
                        Segment rowSegment = game.segments[Segment.grid[row][0]];
                        int rowY = gridTop + 4 + row * 20;
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawStyled(styleFor("10,,+1"), game.ageGroups[rowSegment.ageGroup].name, left, rowY);
                        for (int column = 0; column < Segment.grid[row].length; column++) {
                            Segment segment = game.segments[Segment.grid[row][column]];
                            int[] columnRange = game.columnRange(left + 29, frame[7] - 10, 10, column, 2);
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
                                g.drawAnchored(gender, columnWidth / 2 + columnLeft, rowY - 18, 2);
                            }
                            // Every 5 affinity points is one mark. The bonus is the building's
                            // level minus the base. For example, base 23 and building 31 give 4
                            // base marks and 2 bonus marks.
                            int baseLevel = this.facility.affinity[segment.id] / 5;
                            int bonusLevel = 0;
                            if (building != null) {
                                bonusLevel = building.affinity[segment.id] / 5 - baseLevel;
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
                                    game.sprites.drawFrame(g, markX, barY + 1, 76, 0);
                                }
                                int frameBase = mark >= baseLevel ? 4 : 2;
                                game.sprites.drawFrame(g, markX, barY + 1, 76, mark % 2 + frameBase);
                            }
                        }
                    }
                    int footerY = paddedValue(frame[8]);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    game.sprites.drawFrame(g, left, footerY + 1, 76, 1);
                    g.drawString("\u57fa\u672c\u76f8\u6027", left + 20, footerY);
                    game.sprites.drawFrame(g, 140.0F, footerY + 1, 76, 6);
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
                        Location layout = game.layouts[layoutIds[index]];
                        // effect text is centred against the listed parts
                        int effectY = layout.parts.length > 1
                                ? (Game.max(layout.parts.length - 2, 0) * 16 + 12) / 2 + rowY : rowY;
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawStyledEmphasized(styleFor("10,,+1"), layout.effectText, frame[7] - 10, effectY, 4);
                        g.setColor(Graphics.rgb(60, 100, 200));
                        for (int part = 0; part < layout.parts.length; part++) {
                            int facilityId = layout.parts[part][0];
                            // When this facility is not among the layout's facilityIds, its own id
                            // in a part is shown under the name of facilityIds[0].
                            if (Game.indexOf(layout.facilityIds, this.facility.id) == -1
                                    && facilityId == this.facility.id) {
                                facilityId = layout.facilityIds[0];
                            }
                            // A count above 1 is appended as "x" and the count. Every part except
                            // the last gets a separator.
                            g.drawStyled(styleFor("10,,+1"),
                                    new StringBuilder().append(game.facilities[facilityId].name)
                                    .append(layout.parts[part][1] > 1 ? "x" + layout.parts[part][1] : "")
                                    .append(part < layout.parts.length - 1 ? localize(" \u548c ") : "").toString(),
                                    left, rowY);
                            rowY += 16;
                        }
                        g.setColor(Graphics.rgb(206, 187, 153));
                        g.drawLine(frame[9] + 2, rowY - 3, frame[7] - 3, rowY - 3);
                    }
                    int footerY = paddedValue(frame[8]);
                    g.setColor(Graphics.rgb(60, 100, 200));
                    game.sprites.drawFrame(g, left, footerY + 1, 76, 6);
                    g.drawString("\u8bbe\u65bd\u7684\u5f71\u54cd\u6548\u679c", left + 20, footerY);
                }
            } else if (kind == 4) {
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u4f7f\u7528\u5ba2\u4eba\u7684\u8bb0\u5f55", left, headerY);
                g.drawStyledAnchored(styleFor("-1,+20"), "\u6ee1\u8db3", frame[7] - 80, headerY, 4);
                g.drawAnchored("\u8d39\u7528", frame[7] - 10, headerY, 4);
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
                        g.drawStyled(styleFor("10,,+1"), format("<0>\u6708", entry[0] + 1), left + 6, rowY);
                    } else {
                        game.drawVisitorIcon(g, left + 6, rowY + 12, 0, 0, 1, game.visitors[entry[0]], 0);
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawStyled(styleFor("10,,+1"), game.visitors[entry[0]].name, left + 15, rowY);
                        if (entry[2] != -1) {
                            g.drawStyledAnchored(styleFor("10,,+1"), format("<0>P", entry[2]), frame[7] - 80, rowY, 4);
                        }
                        if (entry[1] != -1) {
                            g.drawStyledAnchored(styleFor("10,,+1"), formatValue((long) entry[1]), frame[7] - 10, rowY,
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
                g.drawAnchored(format("<0>\u4eba", visitorCount), left + 60, totalY, 4);
                g.drawAnchored(format("<0>P", totalPoints), frame[7] - 80, totalY, 4);
                g.drawAnchored(formatValue((long) totalSales), frame[7] - 10, totalY, 4);
                int footerY = paddedValue(frame[8]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString("\u8fc7\u53bb\u6700\u9ad8\u7eaa\u5f55", left, footerY);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawAnchored(format("<0>P", building.recordPoints), frame[7] - 80, footerY, 4);
                g.drawAnchored(formatValue((long) building.recordSales), frame[7] - 10, footerY, 4);
            } else if (kind == 5) {
                g.setColor(Graphics.rgb(0, 0, 0));
                g.drawString("\u4f7f\u7528\u7269\u54c1", left + 20, headerY);
                g.drawAnchored("\u6b21\u6570", frame[7] - 10, headerY, 4);
                // Seven rows per page. bounds holds item ids, and itemUseCounts is indexed by item
                // id.
                drawBar(g, frame, bounds.length, 7, 0, -1);
                int rowY = frame[6] + 7;
                int row = scrollOffset;
                while (row < scrollOffset + 7 && row < bounds.length) {
                    int itemId = bounds[row];
                    Clue item = game.items[itemId];
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawStyled(styleFor("10,,+1"), item.name, left + 20, rowY);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawStyledAnchored(styleFor("10,,+1"), format("<0>\u4e2a", this.facility.itemUseCounts[itemId]),
                            frame[7] - 10, rowY, 4);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    game.drawItemIcon(g, left, rowY - 3, item.icon);
                    row++;
                    rowY += 16;
                }
                int footerY = paddedValue(frame[8]);
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawAnchored("\u8be5\u8bbe\u65bd\u4f7f\u7528\u7269\u54c1\u7684\u8bb0\u5f55", 120.0F, footerY, 2);
            }
        } else if (state == 22) {
            int[] frame = layoutBox(g, 218, 186, "\u8bbe\u65bd\u5f3a\u5316", 8, 24, 21, 80, 4);
            int headerY = indent(frame[6]);
            g.setColor(Graphics.rgb(0, 0, 0));
            g.drawAnchored(bonusTable.name, 120.0F, headerY, 2);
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
                int widthSpan = this.facility.getWidth() - 1;
                int heightSpan = this.facility.getHeight() - 1;
                int variant = Game.max(this.facility.variant, 0);
                if (economy != null) {
                    variant = economy.getVariant();
                }
                int drawX = centerX - (-widthSpan + heightSpan) * 22 / 2;
                int drawY = imageY + 45;
                // Single-tile facilities are raised 10 px and two-tile facilities 5 px so that
                // small images sit in the middle.
                if (this.facility.getWidth() * this.facility.getHeight() == 1) {
                    drawY -= 10;
                }
                if (this.facility.getWidth() * this.facility.getHeight() == 2) {
                    drawY -= 5;
                }
                if (this.facility.id == 138) {
                    game.drawTheater(g, drawX, drawY, true, variant, true,
                            economy != null ? economy.getBuilding().programId : -1, tick);
                } else {
                    game.drawFacility(g, this.facility, drawX, drawY, true, variant, true);
                }
                // the item drops in, then flickers before vanishing
                if (animStep >= 0 && animStep <= 39
                        && (animStep < 29 || (animStep - 29 + 2) % 4 != 0 || animStep >= 38)) {
                    game.drawItemIcon(g, 112, Tween.value(-10, 40, 30, animStep, 50) + imageY - 8, bonusTable.icon);
                }
                // From step 42 the burst sprite plays: animation 63 for no effect, 62 otherwise.
                // The frame is clamped to the last one so it holds.
                if (42 <= animStep) {
                    if (noEffect) {
                        game.sprites.drawFrame(g, 120.0F, imageY + 40 - 4 + 12, 63,
                                Game.min(animStep - 42, game.sprites.animations[63].frameCount() - 1));
                    } else {
                        game.sprites.drawFrame(g, 120.0F, imageY + 40, 62,
                                Game.min(animStep - 42, game.sprites.animations[62].frameCount() - 1));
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
                            g.drawAnchored(index == 0 ? formatValue((long) before[index])
                                    : String.valueOf(before[index]) + "  ", frame[7] - 10 - 36, valueY, 4);
                        } else {
                            // old value scrolls up, new value scrolls in
                            int scroll = phase - 40;
                            g.setClip(0.0F, valueY, 240.0F, 12.0F);
                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawAnchored(index == 0 ? formatValue((long) before[index])
                                    : String.valueOf(before[index]) + "  ", frame[7] - 10 - 36, valueY - scroll, 4);
                            g.setColor(Graphics.rgb(0, 0, 255));
                            if (bounds[index] < 0) {
                                g.setColor(Graphics.rgb(255, 0, 0));
                            }
                            g.drawString(change, frame[7] - 10 - 36 + 10, valueY - scroll);
                            g.setColor(Graphics.rgb(30, 30, 30));
                            g.drawAnchored(index == 0 ? formatValue((long) after[index])
                                    : String.valueOf(after[index]) + "  ", frame[7] - 10 - 36,
                                    Game.max(14 - scroll, 0) + valueY, 4);
                            g.resetClip();
                        }
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawAnchored(index == 0 ? formatValue((long) before[index])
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
                        g.drawAnchored("\u6ca1\u6709\u4ea7\u751f\u6548\u679c...", 120.0F, footerY, 2);
                        game.sprites.animations[8].reset();
                        game.sprites.animations[8].draw(g, frame[7] - 5, frame[2] - 5, game.sprites.tick);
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
                        g.drawAnchored(result, 120.0F, footerY, 2);
                    }
                    if (animStep >= 103) {
                        game.sprites.animations[8].reset();
                        game.sprites.animations[8].draw(g, frame[7] - 5, frame[2] - 5, game.sprites.tick);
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
                        g.drawString(game.ageGroups[rowSegment.ageGroup].name, left, rowY);
                        for (int column = 0; column < Segment.grid[row].length; column++) {
                            Segment segment = game.segments[Segment.grid[row][column]];
                            int[] columnRange = game.columnRange(left + 29, frame[7] - 10, 10, column, 2);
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
                                g.drawAnchored(gender, columnWidth / 2 + columnLeft, rowY - 18, 2);
                            }
                            int level = this.facility.affinity[segment.id] / 5;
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
                                    int gained = (this.facility.affinity[segment.id] + change) / 5 - level;
                                    g.setColor(Graphics.rgb(0, 0, 255));
                                    g.drawAnchored("+" + gained, columnRange[1], rowY + 2 - 1, 4);
                                }
                                if (step >= 40) {
                                    g.setClip(0.0F, barY, 240.0F, 13.0F);
                                    clipped = true;
                                    level = (change + this.facility.affinity[segment.id]) / 5;
                                    barY = Game.max(14 - (step - 40), 0) + barY;
                                } else {
                                    level = 0;
                                }
                            }
                            int marks = Game.min(level + 0, 10);
                            for (int mark = 0; mark < marks; mark++) {
                                int markX = columnRange[0] + mark / 2 * 14;
                                if (mark % 2 == 0) {
                                    game.sprites.drawFrame(g, markX, barY + 1, 76, 0);
                                }
                                // Here marks never exceeds level, so only the base frames 2/3 are
                                // used.
                                int frameBase = mark >= level ? 4 : 2;
                                game.sprites.drawFrame(g, markX, barY + 1, 76, mark % 2 + frameBase);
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
                    int widthSpan = this.facility.getWidth() - 1;
                    int heightSpan = this.facility.getHeight() - 1;
                    int baseVariant = Game.max(this.facility.variant, 0);
                    int variant = economy != null ? economy.getVariant() : baseVariant;
                    int drawX = centerX - (-widthSpan + heightSpan) * 22 / 2;
                    imageY += 35;
                    game.drawFacility(g, this.facility, drawX, imageY, true, variant, true);
                    g.resetClip();
                    int charmY = frame[8] - 5 - 16 - 6;
                    g.setColor(Graphics.rgb(60, 100, 200));
                    g.drawAnchored("\u9b45\u529b", 90.0F, charmY, 4);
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
            Gfx.flush(2);
        } else {
            drawDefault(g);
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
        return createPanel(spec, "");
    }

    /**
     * spec, merged with key when key is not null, is split on tabs: id, highlightRow, then one or
     * more text fields. Fewer than three parts leaves fields empty and fields[0] throws.
     * Non-numeric id or row text throws NumberFormatException.
     */
    public static FacilityPanel create(String spec, String key) {
        Game game = Game.instance();
        String[] parts = Strings.split(key != null ? Strings.merge(spec, key) : spec, "\t");
        int parsedId = Integer.parseInt(parts[0]);
        // An id of -1 falls back to settings.values[8]. If that is also -1 the panel uses 0.
        if (parsedId == -1) {
            parsedId = game.settings.values[8];
        }
        int panelId = parsedId == -1 ? 0 : parsedId;
        FacilityPanel panel = new FacilityPanel();
        panel.key = key;
        panel.state = 0;
        panel.monthIndex = 0;
        panel.baseY = 0;
        panel.selected = 0;
        panel.id = panelId;
        panel.highlightRow = Integer.parseInt(parts[1]);
        panel.fields = new String[parts.length - 2];
        System.arraycopy(parts, 2, panel.fields, 0, parts.length - 2);
        panel.fieldIndex = 0;
        panel.textBox = new TextBox();
        panel.textBox.setSize(172.0F, 60.0F);
        panel.textBox.setDelay(3000);
        panel.textBox.setColor(Graphics.rgb(7, 7, 7));
        panel.textBox.setAlign(4);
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
}
