package app.screen;

import core.Game;
import data.Building;
import data.BuildingType;
import data.FacilityType;
import data.Item;
import data.Location;
import entity.Installation;
import app.game.Unit;
import java.util.Vector;
import kairo.android.input.Keys;
import kairo.android.ui.Graphics;
import kairo.android.ui.SpriteSheet;
import kairo.android.ui.TextBox;
import view.Gfx;

/**
 * Panel that draws one of several list or detail pages, chosen by state. In the list pages,
 * scrollOffset is the first row shown and selected is an absolute row index. Rows register touch
 * areas tagged 0x00020000 | row, so a row index must stay below 0x20000 to keep the tag readable.
 */
public final class FacilityPanel extends BasePanel {
    private Game game;
    private int scrollOffset;           // first visible row of the scrolling lists
    private int tick;                   // animation timer of the arrival scene
    private int animStep;               // walk frame counter of the arrival scene
    private int frame;                  // background frame of the arrival scene
    private int maintenanceTotal;
    private int cursor;
    /**
     * Its meaning depends on the page. States 26, 27 and 35 index it by project or combination id
     * and add one on every draw. State 32 indexes it by row.
     */
    private int[] counts;
    /**
     * Its element type depends on the page: int[] rows in state 28, Installation in state 31 and
     * Unit in state 33.
     */
    private Vector entries;
    private int[] animIndexes;
    private SpriteSheet animations[];
    public int amount;
    public Unit board;
    public Item item;
    public BuildingType owner;
    public FacilityType facility;
    public Building currentProject;
    /** Indices of the rows listed on the current page. */
    public int[] bounds;
    public int focusIndex = -1;
    public int hoverCell = -1;
    /**
     * The values handled here are 23 to 35 except 29. Every other value is drawn by drawNextPages.
     */
    public int state;
    private int selected;

    /**
     * Draws the list and detail page chosen by {@code state}; any other state is
     * passed on to {@link #drawNextPages}.
     */
    private void drawPlan(Graphics g) {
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
            for (int i_X = scrollOffset, offY = itemOffsetY;
                 i_X < scrollOffset + 6 && i_X < bounds.length; i_X++) {

                int index = bounds[i_X];
                Building b = game.projects[index];
                if (selected == i_X) {
                    g.setColor(Game.selectColor);
                    g.fillRect(offsetX - 1, offY - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                }
                Gfx.addTouchArea(g, 11,
                        offsetX - 1, offY - 1,
                        boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | i_X, Keys.code(16));
                game.drawIcon(g, offsetX, offY - 3, b.icon);
                if (b.isNew) {
                    game.uiSprites.drawPart(g, offsetX - 6, offY - 2, 45);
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
                    int per_w = (progressLineW - 2) * b.progress / b.duration;
                    if (per_w > 0) {
                        g.setColor(Graphics.rgb(100, 255, 100));
                        g.fillRect(offsetX + 20 + 1, offY + 13 + 1, per_w, 1.0F);
                    }
                } else if (b.status == 1) {
                    if (b.kind == 3) {
                        // lowest price among the open markets
                        int deposit = Integer.MAX_VALUE;
                        for (int i = 0; i < game.markets.length; i++) {
                            if (game.markets[i].state == 2) {
                                // Ids other than 0 and 1 keep price 0, which makes the minimum 0
                                // as soon as one market is open.
                                int price = 0;
                                if (b.id == 0) {
                                    price = game.markets[i].buyPrice();
                                } else if (b.id == 1) {
                                    price = game.markets[i].sellPrice();
                                }
                                if (price < deposit) {
                                    deposit = price;
                                }
                            }
                        }
                        if (game.bank.funds[0] >= deposit) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                        } else {
                            g.setColor(Graphics.rgb(200, 0, 0));
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"),
                                formatAmount((long) deposit) + "\u301c",
                                boxPanel[7] - 10,
                                offY,
                                4);
                    } else {
                        int deposit = b.cost();
                        if (game.bank.funds[0] >= deposit) {
                            g.setColor(Graphics.rgb(30, 30, 30));
                        } else {
                            g.setColor(Graphics.rgb(200, 0, 0));
                        }
                        g.drawString(fontSpec("10,,+1"),
                                formatAmount((long) deposit),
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
                if (selected == i_X) {
                    game.uiSprites.parts[1].draw(g, offsetX - 10, offY + 1, game.uiSprites.image);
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
                Building b = game.projects[bounds[selected]];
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
                        g.drawString(game.currentTarget(b).name, boxPanel[9] + 10 + 42, footerY);
                    } else if (b.status == 2 || b.status == 4) {
                        g.setColor(Graphics.rgb(60, 100, 200));
                        g.drawString("\u5b9e\u884c\u4e2d", boxPanel[9] + 10, footerY);
                    }
                    // number of completed projects
                    int finish = 0;
                    // Counting starts at index 1, so game.projects[0] is never counted.
                    for (int i = 1; i < game.projects.length; i++) {
                        if (game.projects[i].status == 3) {
                            finish++;
                        }
                    }
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawMarkup(formatText("<0>\u4e2a \u5b8c\u6210", finish), boxPanel[7], footerY, 4);
                }
            }
        } else if (state == 23) {
            // arrival scene
            if (Game.isActive(this)) {
                // The scene is drawn, and its counters advanced, only while this panel is active.
                BuildingType b = game.visitorTypes[currentProject.targetVisitor];
                int boxPanel[] = measurePanel(g, 203, 154, currentProject.name, 8, 8, 8, 80, 4);
                int top = boxPanel[6] + 1;
                int v = animIndexes[cursor];
                SpriteSheet ma = animations[v];
                int offY = top + 4;
                ma.parts[0].draw(g, 31.0F, offY, ma.image, frame);
                // Advances one background frame per draw and wraps at the frame count of part 0.
                frame = (frame + 1) % ma.parts[0].frameCount();
                // Everything up to resetClip is clipped to the 177 x 78 scene box. offY + 79 is
                // the scene's bottom edge and the base for the sprites below.
                g.setClip(32.0F, offY + 1, 177.0F, 78.0F);
                // Parts 5 and 6 reuse the frame index computed from part 4's frame count, so they
                // need at least that many frames.
                int bd = animStep % ma.parts[4].frameCount();
                ma.drawPart(g, 53.0F, offY + 79 - 24, 4, bd);
                ma.drawPart(g, 129.0F, offY + 79 - 47, 5, bd);
                ma.drawPart(g, 145.0F, offY + 79 - 47, 6, bd);
                ma.drawPart(g, 120.0F, offY + 79, 2, 0);
                ma.drawPart(g, 31.0F, offY + 79, 1, 0);
                int groundY = offY + 79 - 1;
                // Alternates between 0 and 1 every four ticks: ticks 0 to 3 give 0 and ticks 4 to
                // 7 give 1. This bobs the column and the sprite above it by one pixel.
                int d1 = tick / 4 % 2;
                // Five copies of part 107, 9 px apart, at offsets 0, 9, 18, 27 and 36.
                for (int i = 0; i < 45; i += 9) {
                    game.objSprites.drawPart(g, 170.0F, offY + 35 + i + d1, 107, 0);
                }
                game.uiSprites.drawPart(g, 170.0F, offY + 30 + d1, 99, tick % game.objSprites.parts[99].frameCount());
                game.drawVisitor(g, 100, groundY, 21,
                        tick / Game.animTable[21][1] % game.charSprites.parts[21].frameCount(), 1, b);
                game.drawEffect(g, 100, groundY - 30, 0, tick);
                // Drops the scene clip so the caption and icon below are not cut off.
                g.resetClip();

                offY = boxPanel[8] - 32;
                g.setColor(Graphics.rgb(60, 100, 200));
                g.drawString(localize("<0>", b.name), 120.0F, offY, 2);
                g.drawString("\u5230\u4e86", 120.0F, offY + 16, 2);
                game.uiSprites.parts[8].draw(g, boxPanel[7] - 5, boxPanel[8] + 4, game.uiSprites.image);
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

            for (int i_X = scrollOffset, off_Y = offsetY;
                 i_X < scrollOffset + 5 && i_X < bounds.length; i_X++) {

                int index = bounds[i_X];
                Item b = game.items[index];
                if (selected == i_X) {
                    g.setColor(Game.selectColor);
                    g.fillRect(offsetX - 1, off_Y - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                }
                Gfx.addTouchArea(g, 11,
                        offsetX - 1, off_Y - 1,
                        boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | i_X, Keys.code(16));
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(fontSpec("10,,+1"), b.name, offsetX + 20, off_Y);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(fontSpec("10,,+1"), formatText("<0>\u4e2a", b.count),
                        boxPanel[7] - 10 - 3, off_Y, 4);
                g.setColor(Graphics.rgb(30, 30, 30));
                game.drawIcon(g, offsetX, off_Y - 3, b.icon);

                if (selected == i_X) {
                    game.uiSprites.parts[1].draw(g, offsetX - 10, off_Y + 6, game.uiSprites.image);
                }
                off_Y += 16;
            }

            // The separator sits 37 px above the bottom edge. The 32 px description box is drawn
            // just under it.
            offsetY = boxPanel[8] - 21 - 16;
            g.setColor(Graphics.rgb(133, 207, 242));
            g.drawLine(boxPanel[9] + 2, offsetY, boxPanel[7] - 3, offsetY);
            offsetY += 4;

            Item use = null;
            // The guard keeps an empty or shorter list from indexing past bounds. In that case no
            // description is drawn.
            if (selected < bounds.length) {
                use = game.items[bounds[selected]];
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

            for (int i_X = scrollOffset, off_Y = offsetY;
                 i_X < scrollOffset + 5 && i_X < bounds.length; i_X++) {

                int index = bounds[i_X];
                Item b = game.items[index];

                if (selected == i_X) {
                    g.setColor(Game.selectColor);
                    g.fillRect(offsetX - 1, off_Y - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                }

                Gfx.addTouchArea(g, 11,
                        offsetX - 1, off_Y - 1,
                        boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | i_X, Keys.code(16));
                g.setColor(Graphics.rgb(30, 30, 30));
                // items that are used up are greyed out
                if (b.count <= 0) {
                    g.setColor(Graphics.rgb(128, 128, 128));
                }
                g.drawString(fontSpec("10,,+1"), b.name, offsetX + 20, off_Y);
                g.drawString(fontSpec("10,,+1"), formatText("<0>\u4e2a", b.count),
                        boxPanel[7] - 10, off_Y, 4);
                game.drawIcon(g, offsetX, off_Y - 3, b.icon);
                if (selected == i_X) {
                    game.uiSprites.parts[1].draw(g, offsetX - 10, off_Y + 6, game.uiSprites.image);
                }
                off_Y += 16;
            }

            offsetY = boxPanel[8] - 21 - 16;
            g.setColor(Graphics.rgb(133, 207, 242));
            g.drawLine(boxPanel[9] + 2, offsetY, boxPanel[7] - 3, offsetY);
            offsetY += 4;

            Item use;
            if (selected < bounds.length) {
                use = game.items[bounds[selected]];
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
                // facility.useCounts is indexed by item id, not by row.
                String s = formatText("<0> \u6b21", facility.useCounts[use.id]);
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
            Building b = game.projects[bounds[cursor]];
            int offsetX = boxPanel[9] + 10;
            int offY = boxPanel[6] + 7 + 6;
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u300e " + b.name + " \u300f", 120.0F, offY, 2);
            // The plan is counted on every draw while it is flagged new.
            if (b.isNew) {
                game.uiSprites.drawPart(g, offsetX - 5, offY + 2 - 10, 45);
                counts[b.id]++;
            }
            offY += 22;
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u6982\u8981", offsetX, offY);
            int textY = offY + 16;
            TextBox.draw(g, b.description, offsetX, textY, boxPanel[7] - 10 - offsetX, 48.0F,
                    Graphics.rgb(30, 30, 30), 4);
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(game.visitorTypes[b.visitorType].name, boxPanel[7] - 50, textY + 48 + 2, 4);
            int spriteX = boxPanel[7] - 10 - 20;
            int spriteY = textY + 48 + 12 + 2;
            // A visitor type with a sprite of -1 is drawn with drawVisitor instead of drawSprite.
            if (game.visitorTypes[b.visitorType].sprite != -1) {
                game.drawSprite(g, spriteX, spriteY, 1, 0, game.visitorTypes[b.visitorType].sprite);
            } else {
                game.drawVisitor(g, spriteX, spriteY, 0, 0, 1, game.visitorTypes[b.visitorType]);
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
                    s = localize("\u7ea6 <0>\u4e2a\u6708 <1>\u5468", weeks / 4 + "\t" + weeks % 4);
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
                    if (game.bank.funds[0] < deposit) {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    }
                    g.drawString(formatAmount((long) deposit), boxPanel[7] - 10, infoY, 4);
                }
            } else {
                // Nudges the sprite one pixel lower than the text rows.
                infoY++;
                game.uiSprites.drawPart(g, 120.0F, infoY + 2, 73);
            }
            int footerY = paddedValue(boxPanel[8]);
            // Uses b.cost() for every kind, including kind 3 whose row shows no fixed price.
            int cost = b.cost();
            g.setColor(Graphics.rgb(0, 0, 0));
            // the button is greyed out when it cannot be used
            if (game.bank.funds[0] < cost || b.status == 2 || b.status == 4) {
                g.setColor(Graphics.rgb(128, 128, 128));
            }
            int button[] = drawButton(g, "\u6295\u8d44", 120, footerY, 2, true, 10, true);
            // The touch area is registered whether or not the button is greyed. Only the colour
            // differs here.
            Gfx.addTouchArea(g, 2, button[0], button[1], button[2], button[3]);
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
            int off_Y = boxPanel[6] + 7;
            // Seven fixed slots. Slots past the end of entries are left empty and advance nothing.
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    // {facility type, buildings, cost}
                    int[] entry = (int[]) entries.elementAt(index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), game.facilityTypes[entry[0]].name, offsetX, off_Y);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), String.valueOf(entry[1]), boxPanel[7] - 86, off_Y, 4);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), formatAmount((long) entry[2]), boxPanel[7] - 10, off_Y, 4);
                    off_Y += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5408\u8ba1", boxPanel[9] + 10, footerY);
            g.setColor(Graphics.rgb(0, 0, 0));
            // amount is printed as the total in the middle column. amount also serves as the
            // result index in state 35.
            g.drawString(String.valueOf(amount), boxPanel[7] - 86, footerY, 4);
            g.drawString(formatAmount((long) maintenanceTotal), boxPanel[7] - 10, footerY, 4);
        } else if (state == 28) {
            int boxPanel[] = measurePanel(g, 218, 186, "\u7ef4\u6301\u8d39\u8be6\u7ec6", 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, entries.size(), 7, 0, -1);

            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u540d\u79f0", boxPanel[9] + 10, offsetY);
            g.drawString("\u5efa\u7b51\u6570", boxPanel[7] - 80, offsetY, 4);
            g.drawString("\u7ef4\u6301\u8d39", boxPanel[7] - 10, offsetY, 4);
            int off_Y = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    int[] entry = (int[]) entries.elementAt(index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), game.facilityTypes[entry[0]].name, offsetX, off_Y);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), String.valueOf(entry[1]), boxPanel[7] - 86, off_Y, 4);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), formatAmount((long) entry[2]), boxPanel[7] - 10, off_Y, 4);
                    off_Y += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5408\u8ba1", boxPanel[9] + 10, footerY);
            g.setColor(Graphics.rgb(0, 0, 0));
            g.drawString(String.valueOf(amount), boxPanel[7] - 86, footerY, 4);
            g.drawString(formatAmount((long) maintenanceTotal), boxPanel[7] - 10, footerY, 4);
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
            int off_Y = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < bounds.length) {
                    // -1 stands for the "all" row
                    FacilityType type;
                    if (bounds[index] != -1) {
                        type = game.facilityTypes[bounds[index]];
                    } else {
                        type = null;
                    }
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, off_Y - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addTouchArea(g, 11, offsetX - 1, off_Y - 1,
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
                    g.drawString(fontSpec("10,,+1"), name, offsetX, off_Y);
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
                                built += game.ships[0].facilitiesByType[id].size();
                                revenue += game.facilityTypes[id].revenue;
                            }
                        }
                    } else {
                        built = game.ships[0].facilitiesByType[type.id].size();
                        revenue = type.revenue;
                    }
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), formatText("<0>\u4e2a", built), boxPanel[7] - 90, off_Y, 4);
                    if (revenue < 0) {
                        g.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                    }
                    g.drawString(fontSpec("10,,+1"), formatAmount((long) revenue), boxPanel[7] - 10, off_Y, 4);
                    if (selected == index) {
                        game.uiSprites.parts[1].draw(g, offsetX - 10, off_Y + 6, game.uiSprites.image);
                    }
                    off_Y += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u5408\u8ba1", offsetX, footerY);
            int sum = 0;
            for (int i = 0; i < bounds.length; i++) {
                if (bounds[i] != -1) {
                    FacilityType type = game.facilityTypes[bounds[i]];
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
            g.drawString(formatAmount((long) sum), boxPanel[7] - 10, footerY, 4);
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
            int off_Y = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    Installation b = (Installation) entries.elementAt(index);
                    String name = b.name;
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, off_Y - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addTouchArea(g, 11, offsetX - 1, off_Y - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), name, offsetX, off_Y);
                    if (cursor == 0) {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), String.valueOf(b.quality()), boxPanel[7] - 100, off_Y, 4);
                        // A charm of 0 shows as "--" instead of a value.
                        if (b.charm == 0) {
                            g.drawString(fontSpec("10,,+1"), "--", boxPanel[7] - 65, off_Y, 4);
                        } else {
                            game.drawValue(g, 74, "", b.charm, "", boxPanel[7] - 65, off_Y, 0, 4);
                        }
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), formatAmount((long) b.cost()), boxPanel[7] - 10, off_Y, 4);
                    } else {
                        g.setColor(Graphics.rgb(30, 30, 30));
                        g.drawString(fontSpec("10,,+1"), formatText("<0>\u4eba", b.users()), boxPanel[7] - 90, off_Y, 4);
                        if (b.revenue < 0) {
                            g.setColor(Graphics.rgb(200, 0, 0));
                        }
                        g.drawString(fontSpec("10,,+1"), formatAmount((long) b.revenue), boxPanel[7] - 10, off_Y, 4);
                    }

                    // The row marker appears only while the panel is active, though the highlight
                    // is always drawn.
                    if (selected == index && Game.isActive(this)) {
                        game.uiSprites.parts[1].draw(g, offsetX - 10, off_Y + 6, game.uiSprites.image);
                    }
                    off_Y += 16;
                }
            }
            int footerY = paddedValue(boxPanel[8]);

            g.setColor(Graphics.rgb(60, 100, 200));
            if (facility != null) {
                g.drawString("\u70b9\u51fb\u79fb\u52a8\u81f3\u8be5\u8bbe\u65bd", 120.0F, footerY, 2);
            } else {
                // No bounds check: when facility is null, entries must be non-empty and selected
                // must be within range.
                Installation fac = (Installation) entries.elementAt(selected);
                g.drawString(fac.parent.name, offsetX, footerY);
                g.setColor(Graphics.rgb(30, 30, 30));
                g.drawString(localize("\u4f4f\u6240(<0>F <1>,<2>)",
                                fac.position.floor - fac.area.baseFloor() + 1 + "\t"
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

            int off_Y = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < bounds.length) {
                    BuildingType b = game.visitorTypes[bounds[index]];
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, off_Y - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addTouchArea(g, 11, offsetX - 1, off_Y - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);
                    game.drawVisitor(g, offsetX + 8, off_Y + 12, 0, 0, 1, b, 0);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), b.name, offsetX + 30, off_Y);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // counts is indexed by row on this page. The footer sums its first
                    // bounds.length entries.
                    g.drawString(fontSpec("10,,+1"), formatText("<0>\u4eba", counts[index]),
                            boxPanel[7] - 10, off_Y, 4);
                    game.drawValue(g, 29, "", b.fans, "", boxPanel[7] - 50, off_Y, 0, 4);
                    if (selected == index) {
                        game.uiSprites.parts[1].draw(g, offsetX - 10, off_Y + 6, game.uiSprites.image);
                    }
                    off_Y += 16;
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
            int boxPanel[] = measurePanel(g, 218, 186, owner.name + localize("\u4e00\u89c8"), 8, 24, 21, 80, 4);
            int offsetX = boxPanel[9] + 10;
            int offsetY = indent(boxPanel[6]);

            drawBar(g, boxPanel, entries.size(), 7, 0, 0x00020000);

            game.drawVisitor(g, boxPanel[9] + 15, offsetY + 14, 0, 0, 1, owner);
            g.setColor(Graphics.rgb(60, 100, 200));
            g.drawString("\u623f\u95f4", boxPanel[9] + 30, offsetY);
            g.drawString("\u5ba2\u79cd", boxPanel[7] - 75, offsetY, 4);
            g.drawString("\u6240\u6301\u91d1", boxPanel[7] - 10, offsetY, 4);
            int off_Y = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < entries.size()) {
                    Unit ppl = (Unit) entries.elementAt(index);
                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, off_Y - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addTouchArea(g, 11, offsetX - 1, off_Y - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);
                    g.setColor(Graphics.rgb(30, 30, 30));
                    // Units without a room leave the name column blank.
                    if (ppl.room != null) {
                        String name = ppl.room.name;
                        // A room that is not standalone is listed under its parent's name.
                        if (!ppl.room.standalone) {
                            name = ppl.room.parent.name;
                        }
                        g.drawString(fontSpec("10,,+1"), name, offsetX, off_Y);
                    }
                    // A unit is special when specialId is not -1 or the owner type has flag 256.
                    // Otherwise travelType 0 picks the first label and any other value the second.
                    String category = ppl.specialId == -1 && !owner.hasFlag(256)
                            ? ppl.travelType == 0 ? "\u65c5\u884c\u5ba2" : "\u79fb\u52a8\u5ba2"
                            : "\u7279\u5225\u5ba2";
                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), category, boxPanel[7] - 75, off_Y, 4);
                    g.drawString(fontSpec("10,,+1"), formatAmount((long) ppl.money), boxPanel[7] - 10, off_Y, 4);
                    if (selected == index) {
                        game.uiSprites.parts[1].draw(g, offsetX - 10, off_Y + 6, game.uiSprites.image);
                    }
                    off_Y += 16;
                }
            }

            int footerY = paddedValue(boxPanel[8]);
            // No footer text when the list is empty or selected is past its end.
            if (selected < entries.size()) {
                // A unit whose location type is 1 gets the first message instead of the tracking
                // hint.
                if (((Unit) entries.elementAt(selected)).location.type == 1) {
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

            int off_Y = boxPanel[6] + 7;
            for (int row = 0; row < 7; row++) {
                int index = scrollOffset + row;
                if (index < bounds.length) {
                    // bounds holds indexes into game.ships[0].facilities here, not type ids.
                    Installation b = (Installation) game.ships[0].facilities.elementAt(bounds[index]);
                    String name = b.name;
                    // Facilities that are not standalone are prefixed with their parent's name.
                    String label = !b.standalone ? b.parent.name + " " + name : name;

                    if (selected == index) {
                        g.setColor(Game.selectColor);
                        g.fillRect(offsetX - 1, off_Y - 1, boxPanel[7] - 10 - offsetX + 1, 14.0F);
                    }
                    Gfx.addTouchArea(g, 11, offsetX - 1, off_Y - 1,
                            boxPanel[7] - 10 - offsetX + 1, 14, 0x00020000 | index);

                    g.setColor(Graphics.rgb(60, 100, 200));
                    // Rank is 1-based: row 0 shows as rank 1.
                    g.drawString(fontSpec("10,,+1"), formatText("<0>\u4f4d", index + 1), offsetX, off_Y);

                    g.setColor(Graphics.rgb(30, 30, 30));
                    g.drawString(fontSpec("10,,+1"), label, offsetX + 24, off_Y);

                    if (b.charm == 0) {
                        g.drawString(fontSpec("10,,+1"), "--", boxPanel[7] - 10, off_Y, 4);
                    } else {
                        game.drawValue(g, 74, "", b.charm, "", boxPanel[7] - 10, off_Y, 0, 4);
                    }

                    if (selected == index) {
                        game.uiSprites.parts[1].draw(g, offsetX - 10, off_Y + 6, game.uiSprites.image);
                    }
                    off_Y += 16;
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
            Location r = game.combos[bounds[cursor]];
            String name = r.name();
            // Each ingredient's type name is appended. A required count above one adds "x" and the
            // count, for example x2.
            for (int i = 0; i < r.ingredients.length; i++) {
                name = name + localize(" \u548c ") + game.facilityTypes[r.ingredients[i][0]].name;
                if (r.ingredients[i][1] > 1) {
                    name = name + "x" + r.ingredients[i][1];
                }
            }
            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawString(name, 120.0F, offsetY, 2);

            if (r.isNew) {
                game.uiSprites.drawPart(g, boxPanel[9] + 10, boxPanel[6] + 5, 45);
            }
            int offY = boxPanel[6] + 7;

            // one column for the result followed by one per ingredient
            int len = r.ingredients.length + 1;
            for (int cr = 0; cr < len; cr++) {
                int size[] = game.splitColumns(boxPanel[9] + 10, boxPanel[7] - 10, 10, cr, len);
                int index = -1;
                // An amount of -1 means no result is picked. The result column then shows a text
                // placeholder in place of a facility.
                if (amount != -1) {
                    index = r.results[amount];
                }
                // Columns after the first always show their ingredient type, whatever amount
                // holds.
                if (cr > 0) {
                    index = r.ingredients[cr - 1][0];
                }
                g.setClip(size[0], offY, size[1] - size[0], 60.0F);

                if (index == -1) {
                    g.setColor(Graphics.rgb(60, 100, 200));
                    int left = size[0];
                    g.drawString("\u8fd8\u6709", (size[1] - size[0]) / 2 + left, offY + 60 - 21, 2);
                } else {
                    int centerX = size[0] + (size[1] - size[0]) / 2;
                    int bottom = offY + 60;
                    game.drawFacility(g, game.facilityTypes[index], centerX - 22, bottom - 21, false, true);
                    if (cr > 0 && r.ingredients[cr - 1][1] > 1) {
                        // The count badge is drawn only for ingredients needed more than once,
                        // aligned to the column's right edge.
                        game.drawValue(g, 44, "<", r.ingredients[cr - 1][1], "", size[1], bottom - 10, 0, 4);
                    }
                }
                g.resetClip();
            }
            offsetY = boxPanel[8] - 20;

            String text = "<co=3c64c8>" + r.title() + "</co> " + r.effect;

            g.setColor(Graphics.rgb(30, 30, 30));
            g.drawMarkup(text, 120.0F, offsetY, 2);

            int footerY = paddedValue(boxPanel[8]);

            // buildable once a result type and every ingredient type are available
            boolean can = false;
            // Any result type with status 1 is enough to start as buildable. An empty results
            // array leaves can false.
            for (int i = 0; i < r.results.length; i++) {
                if (game.facilityTypes[r.results[i]].status == 1) {
                    can = true;
                }
            }
            // Every ingredient type must then have status 1. The loop stops at the first one that
            // does not.
            for (int i = 0; i < r.ingredients.length && can; i++) {
                if (game.facilityTypes[r.ingredients[i][0]].status == 1) {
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
                int comboCount = game.ships[0].countCombo(bounds[cursor]);
                g.setColor(Graphics.rgb(60, 100, 200));
                if (comboCount <= 0) {
                    g.drawString("\u8239\u5185\u4e0d\u5b58\u5728", 120.0F, footerY, 2);
                } else {
                    g.drawString(formatText("\u8239\u5185\u6709 <0>\u4e2a\u5b58\u5728", comboCount), 120.0F, footerY, 2);
                }
            }

            // Counted on every draw of this page, for the id of the shown combination.
            counts[r.id]++;
        } else {
            drawNextPages(g);
        }
    }
}
