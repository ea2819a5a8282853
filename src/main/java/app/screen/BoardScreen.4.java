package app.screen;

import core.Game;
import data.Building2;
import data.Card;
import app.game.Tile;
import app.game.Unit;
import gfx.Gfx;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.SpriteSheet;
import kairo.android.util.Tween;

/**
 * Draws the board overlays. The pan arrows, the bottom info strip for the current mode, the floor
 * buttons, the floor banner and the full-screen fades all read and update per-frame counters held
 * in this panel.
 */
public final class BoardScreen extends BasePanel {
    private static int viewWidth = 240;
    private static int viewHeight = 216;
    private int selectedIndex;
    private int[][] lastVisibleLevel;
    private boolean[][] reachable;
    private int[][] cellCounts;
    private int scrollY;
    private int dragEndX;
    private int dragEndY;
    private int dragState;
    private boolean scrollLocked;
    private int pressTimer;
    private int dragCounter;
    private int dragStart;
    private int migratePending;
    private int touchState;
    private int debugStep;
    private int buildChoice;
    private int floorBannerTimer;
    private boolean active;
    public int mode;
    public int buildTimer;
    public int scrollX;
    public int timer;
    public Unit targetUnit;
    public Unit previousUnit;
    public boolean keyMode;
    public int clickCount;
    public int cursorCellX;
    public int cursorCellY;
    public int frameCount;
    public int zoom;
    private Game game = Game.getInstance();

    /**
     * A typeId below 1000 indexes the building sprites. From 1000 up it indexes the unit sprites
     * by the remainder, so 1007 picks unit sprite 7. The resulting index must be within the chosen
     * sheet.
     */
    private Image getBuildingSprite(Building2 b) {
        if (b.typeId < 1000) {
            return game.buildingSprites.images[b.typeId];
        }
        return game.unitSprites.images[b.typeId % 1000];
    }

    /**
     * Order matters. The map area is drawn clipped, then the strip and text go on the layer from
     * beginLayer, then everything after goes on layer 30.
     */
    private void drawPanel(Graphics g) {
        boolean touch = !keyMode;
        // Keeps the arrows and edge bars inside the map area, which starts below the 24-pixel top
        // bar.
        g.clipRect(0.0F, 24.0F, viewWidth, viewHeight);

        // Pan indicators while the map is being dragged
        if ((mode == 1 || mode == 4 || mode == 2 || mode == 3 || mode == 7)
                && Screen.isHeld(17) && !scrollLocked && active) {
            // Counts frames while the drag is held, which drives the fade below.
            dragCounter++;
            int alpha = 255;
            // The arrows stay opaque for 20 frames, then ease from 255 to 0 over the next 20.
            if (dragCounter > 20) {
                alpha = Tween.ease(255, 0, 20, dragCounter - 20, 0);
            }
            if (alpha > 0) {
                Tile t = findCellAtCursor();
                if (t != null) {
                    g.setAlpha(1, alpha);
                    // Cell to screen: tile pixel position plus a (22, 11) offset, minus the
                    // scroll, scaled by zoom as a percentage. At zoom 200 a 50-pixel distance
                    // becomes 100. The y value gets the 24-pixel top bar added.
                    int ax = (t.pixelX + 22 - scrollX) * zoom / 100 + 0;
                    int ay = (t.pixelY + 11 - scrollY) * zoom / 100 + 24;
                    // Four arrows 60 pixels to each side and 30 up or down, one frame each. The
                    // fourth is nudged by (-2, -7).
                    game.uiSheet.draw(g, ax + 60, ay - 30, 135, 0);
                    game.uiSheet.draw(g, ax + 60, ay + 30, 135, 1);
                    game.uiSheet.draw(g, ax - 60, ay + 30, 135, 2);
                    game.uiSheet.draw(g, ax - 60 - 2, ay - 30 - 7, 135, 3);
                    g.restore();
                }
            }
            int cx = Screen.cursorX;
            int cy = Screen.cursorY;
            int w = viewWidth;
            // The map height without the 22-pixel bottom strip. With viewHeight 216 this is 194.
            int h = viewHeight - 22;
            // Each edge bar shows when the cursor is within 24 pixels of that side. The top test
            // is 48 because the map starts at y 24.
            if (cy < 48) {
                Game.drawTiled(g, 0, 24, game.uiSheet.images[133], 0, w, -1);
                game.uiSheet.draw(g, w / 2 + 0, 24.0F, 134, 0);
            }
            if (cx > w + 0 - 24) {
                Game.drawTiled(g, w + 0, 24, game.uiSheet.images[133], 1, -1, h);
                game.uiSheet.draw(g, w + 0, h / 2 + 24, 134, 1);
            }
            if (cy > h + 24 - 24) {
                Game.drawTiled(g, 0, h + 24, game.uiSheet.images[133], 2, w, -1);
                game.uiSheet.draw(g, w / 2 + 0, h + 24, 134, 2);
            }
            if (cx < 24) {
                Game.drawTiled(g, 0, 24, game.uiSheet.images[133], 3, -1, h);
                game.uiSheet.draw(g, 0.0F, h / 2 + 24, 134, 3);
            }
        }

        // The clip is cleared so the bottom strip and the layers below can draw outside the map
        // area.
        g.resetClip();

        debugStep = 33;
        int pad = Screen.margin();
        // The scale is the inner panel width over the 240-pixel design width. With pad 10 and pw
        // 500 it is 480 / 240 = 2.0.
        int pw = Game.clampWidth(Screen.width(), pad * 2 + 240);
        float sc = (pw - pad * 2) / 240.0F;
        Graphics gb = game.beginLayer(g);

        // Modes 0 and 5 show the queue strip in the else branch, but only when a command is
        // queued.
        if (mode != 0 && mode != 5) {
            if (mode == 6) {
                // Floor selector strip
                Game.drawTiled(gb, pad, viewHeight + 24 - 22, game.uiSheet.images[65], 0, pw - pad * 2, -1);
                float tbx = 10.0F * sc + pad;
                float baseY = viewHeight + 24 - 1;
                // The visible floor count minus 2 picks the strip sprite and shifts it down 2
                // pixels per floor. With 4 visible floors this gives frame set 100 and y offset 5.
                int baseLevel = game.players[0].items.length - game.players[0].getHiddenCount() - 2;
                float tby2 = baseLevel * 2 + 1 + baseY;
                int frameOffset = baseLevel + 98;
                // One rounded backing per visible floor. Frame info entries 4 to 7 are used here
                // as width, height, x and y, widened by 5 pixels on each side.
                for (int i = 0; i < game.players[0].items.length - game.players[0].getHiddenCount(); i++) {
                    int[] frame = game.uiSheet.images[frameOffset].getFrameInfo(i, 0);
                    gb.setColor(Graphics.rgb(150, 180, 208));
                    gb.fillRoundRect((frame[6] - 5) * sc + tbx, frame[7] + tby2, (frame[4] + 10) * sc, frame[5]);
                }
                gb.clipRect(0.0F, viewHeight + 24 - 20, 240.0F * sc, 18.0F);
                // flags[37] minus the hidden count is the index among visible floors. The same
                // index drives the highlight, the arrow and the 1-based label.
                game.uiSheet.draw(gb, tbx, tby2, frameOffset, game.vars.flags[37] - game.players[0].getHiddenCount());
                gb.resetClip();
                int[] active = game.uiSheet.images[frameOffset].getFrameInfo(game.vars.flags[37] - game.players[0].getHiddenCount(), 0);
                // Half-blended blue over the selected floor. setBlend(0, 255, 0) restores normal
                // drawing.
                gb.setBlend(1, 128, 128);
                gb.setColor(Graphics.rgb(0, 0, 255));
                gb.fillRect((active[6] - 5 + 1) * sc + tbx, active[7] + tby2 + 1.0F, (active[4] + 10 - 1) * sc, active[5] - 1);
                gb.setBlend(0, 255, 0);
                SpriteSheet icons = game.iconSheet;
                float arrowX = tbx + (active[4] + 10) * sc;
                float arrowY = active[7] + tby2;
                icons.draw(gb, arrowX, active[5] / 2 + arrowY - 1.0F, 22, 0);
                String hkLabel = String.valueOf(game.vars.flags[37] - game.players[0].getHiddenCount() + 1);
                gb.setColor(Graphics.rgb(30, 30, 30));
                gb.drawString(hkLabel + "F", 94.0F * sc, Game.calcY(tby2 - 15.0F, Screen.height() - 14), 4);
            } else if (mode == 1 || mode == 8) {
                Building2 bb = game.buildings[selectedIndex];
                String bName = bb.name;
                int cost = bb.cost;
                Game.drawTiled(gb, pad, viewHeight + 24 - 22, game.iconSheet.images[39], 0, pw - pad * 2, -1);
                // While a build is running, only the progress message is shown.
                if (buildTimer > 0) {
                    String bmsg = formatLabel("\u6b63\u5728\u5efa\u9020<0>", bName);
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString(bmsg, pad + 8, viewHeight + 24 - 17 + 1);
                } else {
                    int r = -1;
                    if (mode == 8) {
                        // In mode 8 a buildChoice of 0 is the prompt. Any other value is shown as
                        // the error code.
                        if (buildChoice == 0) {
                            gb.setColor(Graphics.rgb(0, 255, 255));
                            gb.drawString("\u70b9\u51fb\u5efa\u9020", pad + 8, viewHeight + 24 - 17 + 1);
                        } else {
                            r = buildChoice;
                            cost = -1;
                        }
                    } else {
                        Tile tt = findCellAtCursor();
                        if (tt != null) {
                            // Only a tile that is the top visible level of its cell and is
                            // reachable shows its address. The floor is 1-based from the map's
                            // base level, and the three values are tab-joined for placeholders
                            // <0>, <1> and <2>.
                            if (tt.level == lastVisibleLevel[tt.cellY][tt.cellX] && reachable[tt.cellY][tt.cellX]) {
                                gb.setColor(Graphics.rgb(255, 255, 255));
                                gb.drawString(formatLabel("\u4f4f\u6240(<0>F <1>,<2>)",
                                        tt.level - tt.map.getBaseLevel() + 1 + "\t" + (int) tt.cellX + "\t" + (int) tt.cellY), pad + 8,
                                        viewHeight + 24 - 17 + 1);
                            } else {
                                r = cellCounts[tt.cellY][tt.cellX];
                                cost = -1;
                            }
                        } else {
                            // With no tile under the cursor, error code 1 is shown.
                            r = 1;
                            cost = -1;
                        }
                    }
                    if (cost != -1) {
                        String costMsg = formatCost((long) cost);
                        // The price turns red when it exceeds totals[0], otherwise it is cyan. The
                        // same rule is used in modes 2, 3 and 4.
                        if (cost > game.vars.totals[0]) {
                            gb.setColor(Graphics.rgb(200, 0, 0));
                        } else {
                            gb.setColor(Graphics.rgb(0, 200, 200));
                        }
                        gb.drawString(costMsg, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
                    }
                    if (r != -1) {
                        String errMsg = buildErrorText(r);
                        gb.setColor(Graphics.rgb(255, 255, 255));
                        gb.drawString(errMsg, pad + 8, viewHeight + 24 - 17 + 1);
                    }
                }
            }
        } else if (hasCommandQueued()) {
            int raceIdx = game.vars.flags[45];
            boolean showDetails;
            // Details are hidden for raceIdx 0, and for raceIdx 1 once flags[43] reaches 100.
            if (raceIdx != 0 && (raceIdx != 1 || game.vars.flags[43] < 100)) {
                showDetails = true;
            } else {
                showDetails = false;
            }
            int curSlot = game.vars.flags[42];
            // With raceIdx 0 the slot comes from currentIndex(). Otherwise it comes from
            // flags[42].
            if (raceIdx == 0) {
                curSlot = game.currentIndex();
            }
            boolean isPlayerSlot = curSlot == game.currentSlot();
            float fx = pad + 1.0F * sc;
            float fy = viewHeight + 24 - 22 + 1;
            float fw = 116.0F * sc;
            // With details shown, the card area narrows to leave room for the progress bar at 170
            // * sc.
            if (showDetails) {
                fw = 36.0F * sc;
            }
            gb.clipRect(fx, fy, fw, 20.0F);
            float slide = 20.0F * sc;
            float px2 = fx + slide * sc;
            float travel = fw - slide + 15.0F * sc;
            float cardY = 20.0F + fy + 4.0F;
            int cardIcon;
            if (raceIdx == 0) {
                // raceIdx 0 eases the card by slideTime over 1000 steps. Race 6 slides it left
                // over 770 steps and race 1 slides it right by 30 over 880, both driven by
                // |flags[43]|.
                px2 = Tween.ease(travel, 30.0F, 1000.0F, game.slideTime(), 0.0F) * sc + px2;
                cardIcon = curSlot;
            } else {
                if (raceIdx == 6) {
                    int r = Math.abs(game.vars.flags[43]);
                    px2 -= Tween.ease(0.0F, slide + 15.0F, Math.abs(770), r, 0.0F) * sc;
                } else if (raceIdx == 1) {
                    int r = Math.abs(game.vars.flags[43]);
                    px2 = Tween.ease(0, 30, Math.abs(880), r, 0) * sc + px2;
                }
                cardIcon = game.vars.flags[42];
            }
            // A card index of -1 draws no card.
            if (cardIcon != -1) {
                game.uiSheet.draw(gb, px2, cardY, 102, game.cards[cardIcon].spriteIndex);
            }
            int floorFrame = game.players[0].items.length - game.players[0].getHiddenCount() - 2;
            int wave = Game.bounce(timer * 8, 2);
            // Positive halves of the bounce are halved, so the bob dips less in one direction than
            // the other.
            int lt = wave > 0 ? wave / 2 : wave;
            // The floor marker only bobs while something is in progress
            int waBits = game.vars.flags[56] == 0 && game.vars.flags[44] == 0 && game.vars.flags[43] == 0 ? 0 : lt;
            game.uiSheet.draw(gb, 20.0F * sc + fx, waBits + (20.0F + fy + 6.0F), 104, floorFrame);
            gb.resetClip();
            if (showDetails) {
                float barTop = viewHeight + 24 - 22;
                // The progress bar appears only when the shown slot is not the player's own.
                if (!isPlayerSlot) {
                    Card cc = game.cards[curSlot];
                    float barX = pad + 170.0F * sc;
                    float barY = barTop + 15.0F;
                    float pw2 = game.uiSheet.images[130].getFrameInfo(1, 0)[4] * sc;
                    gb.clipRect(barX - 1.0F, barY, 1.0F + pw2, 4.0F);
                    // The fill is proportional to progress over maxProgress, rounded by +0.5. With
                    // progress 50 of 100 and pw2 40 at sc 1, the width is 21.
                    Game.drawTiled(gb, (int) (barX - 1.0F * sc), (int) barY, game.uiSheet.images[130], 1,
                            (int) (cc.progress * (1.0F * sc + pw2) / cc.maxProgress + 0.5F), -1);
                    // One tick per queued upgrade at its percent position, clamped to [-1, pw2].
                    for (int i = 0; i < cc.queue.length; i++) {
                        float qx = Game.clamp(game.upgrades[cc.queue[i]].percent * pw2 / 100.0F - 1.0F, -1.0F, pw2) + barX;
                        gb.setColor(Graphics.rgb(255, 255, 255));
                        // A limit of -1 marks every tick gold. Otherwise only the first limit
                        // ticks are gold and the rest stay white.
                        if (cc.limit == -1 || i < cc.limit) {
                            gb.setColor(Graphics.rgb(255, 205, 79));
                        }
                        gb.fillRect(qx, barY, 1.0F, 4.0F);
                    }
                    gb.resetClip();
                    Unit su = game.selectedUnit();
                    if (su != null) {
                        game.uiSheet.draw(gb, barX - 29.0F * sc, 19.0F + fy, 127, 1);
                        // Children from index 1 up to flags[61] get slots 14 pixels apart. Index 0
                        // is skipped.
                        for (int j2 = 1; j2 < su.children.size(); j2++) {
                            Unit ui = (Unit) su.children.elementAt(j2);
                            if (j2 <= game.vars.flags[61]) {
                                int ftype;
                                // State 2 (buff[1] set) wins over state 1 (buff[0] == 1). A null
                                // buff counts as 0.
                                if (ui.buff != null) {
                                    if (ui.buff[1] != -1) {
                                        ftype = 2;
                                    } else if (ui.buff[0] == 1) {
                                        ftype = 1;
                                    } else {
                                        ftype = 0;
                                    }
                                } else {
                                    ftype = 0;
                                }
                                float btx = barX + ((j2 - 1) * 14 + 3) * sc;
                                float bty = barY - 1.0F;
                                game.drawUnitSlot(gb, (int) btx, (int) bty, 65, ftype, 1, ui.getTarget());
                                // Only the newest slot gets a notice: 16 frames for state 1, 30
                                // frames for state 2, bobbing 1 pixel every 6 frames.
                                if (ftype != 0 && j2 == game.vars.flags[61]) {
                                    if (ftype == 1 && clickCount < 16) {
                                        game.uiSheet.draw(gb, btx + 2.0F * sc, bty - 15.0F, 110, 3);
                                    }
                                    if (ftype == 2 && clickCount < 30) {
                                        game.iconSheet.draw(gb, 2.0F * sc + btx, bty - 15.0F - clickCount / 6 % 2, 97);
                                    }
                                }
                            }
                        }
                        clickCount++;
                    } else {
                        game.uiSheet.draw(gb, barX - 29.0F * sc, 19.0F + fy, 127, 0);
                    }
                }
            }
        }

        // Removal strip. Before a drag, the hovered building must be the top visible level and
        // reachable to show its name and refund.
        if (mode == 3) {
            Game.drawTiled(gb, pad, viewHeight + 24 - 22, game.iconSheet.images[39], 0, pw - pad * 2, -1);
            Tile t2t = findCellAtCursor();
            int bPrice2;
            if (dragStart == -1) {
                String bName2;
                if (t2t != null && t2t.getBuilding() != null
                        && lastVisibleLevel[t2t.cellY][t2t.cellX] == t2t.level && reachable[t2t.cellY][t2t.cellX]) {
                    Building2 db = t2t.getBuilding();
                    bName2 = db.name;
                    bPrice2 = db.refund;
                } else {
                    bPrice2 = -1;
                    bName2 = null;
                }
                if (bName2 != null) {
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString(formatLabel("\u64a4\u53bb\u300e<0>\u300f", bName2), pad + 8, viewHeight + 24 - 17 + 1);
                }
            } else {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString("\u64a4\u5230\u54ea\u91cc\uff1f", pad + 8, viewHeight + 24 - 17 + 1);
                // During a drag the price is a sum over the dragged range. Only positive prices
                // are drawn.
                bPrice2 = sumTilesOfType(dragEndY);
            }
            if (bPrice2 > 0) {
                String costMsg2 = formatCost((long) bPrice2);
                if (bPrice2 > game.vars.totals[0]) {
                    gb.setColor(Graphics.rgb(200, 0, 0));
                } else {
                    gb.setColor(Graphics.rgb(0, 200, 200));
                }
                gb.drawString(costMsg2, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        // Laying strip. A price of -1 from countItemOverlap hides the cost.
        if (mode == 2) {
            String fName = game.buildings[selectedIndex].name;
            int fPrice = countItemOverlap(selectedIndex);
            Game.drawTiled(gb, pad, viewHeight + 24 - 22, game.iconSheet.images[39], 0, pw - pad * 2, -1);
            if (dragStart == -1) {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString(formatLabel("\u4ece\u54ea\u91cc\u5f00\u59cb\u94fa\u8bbe<0>\uff1f", fName), pad + 8, viewHeight + 24 - 17 + 1);
            } else {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString("\u94fa\u8bbe\u5230\u54ea\u91cc\uff1f", pad + 8, viewHeight + 24 - 17 + 1);
                if (fPrice != -1) {
                    String fCost = formatCost((long) fPrice);
                    if (fPrice > game.vars.totals[0]) {
                        gb.setColor(Graphics.rgb(200, 0, 0));
                    } else {
                        gb.setColor(Graphics.rgb(0, 200, 200));
                    }
                    gb.drawString(fCost, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
                }
            }
        }

        // Moving always shows the fixed price of 20000, both for a hovered building and when
        // picking the destination.
        if (mode == 4) {
            int dPrice = -1;
            Game.drawTiled(gb, pad, viewHeight + 24 - 22, game.iconSheet.images[39], 0, pw - pad * 2, -1);
            Tile t3t = findCellAtCursor();
            if (migratePending == -1) {
                String msg = null;
                if (t3t != null && t3t.getBuilding() != null && reachable[t3t.cellY][t3t.cellX]) {
                    msg = t3t.getBuilding().name;
                }
                if (msg != null) {
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString(formatLabel("\u8fc1\u79fb\u300e<0>\u300f", msg), pad + 8, viewHeight + 24 - 17 + 1);
                    dPrice = 20000;
                } else if (t3t != null && t3t.getTerrain() == 16) {
                    gb.setColor(Graphics.rgb(255, 255, 255));
                    gb.drawString("\u697c\u68af\u4e0d\u53ef\u8fc1\u79fb", pad + 8, viewHeight + 24 - 17 + 1);
                }
            } else {
                gb.setColor(Graphics.rgb(255, 255, 255));
                gb.drawString("\u8fc1\u79fb\u5230\u54ea\u91cc\uff1f", pad + 8, viewHeight + 24 - 17 + 1);
                dPrice = 20000;
            }
            if (dPrice > 0) {
                String costMsg3 = formatCost((long) dPrice);
                if (dPrice > game.vars.totals[0]) {
                    gb.setColor(Graphics.rgb(200, 0, 0));
                } else {
                    gb.setColor(Graphics.rgb(0, 200, 200));
                }
                gb.drawString(costMsg3, pw - pad - 8, viewHeight + 24 - 17 + 1, 4);
            }
        }

        // Everything below is drawn on layer 30.
        g = game.beginLayer(gb, 30);

        debugStep = 34;

        debugStep = 35;
        if (Game.isOverlayOn(this) && touch) {
            int sh = viewHeight + 24;
            // Mode 0 and the strip modes 1, 2, 3, 4, 6 and 8 shrink the overlay clip by the
            // 22-pixel strip. Other modes use the full height.
            if (mode != 1 && mode != 2 && mode != 3 && mode != 6 && mode != 8 && mode != 4) {
                if (mode == 0) {
                    sh -= 22;
                }
            } else {
                sh -= 22;
            }
            g.clipRect(0.0F, 24.0F, viewWidth, sh - 24);
            game.drawBar(g, sh);
            game.drawBar(g, sh, true);
            g.resetClip();
        }

        if (touch) {
            game.drawFrame(g);
        }

        // Floor buttons
        if (mode == 6) {
            int floorCount = game.players[0].items.length - game.players[0].getHiddenCount();
            int sbx2 = viewWidth / 2 + 0 - 30;
            // Buttons are 25 pixels high, 26 apart and centred vertically. With 4 floors the first
            // starts at 108 + 24 - 50 = 82.
            int sly = viewHeight / 2 + 24 - floorCount * 25 / 2;
            int baseLevel = game.players[0].getBaseLevel();
            for (int i = 0; i < floorCount; i++) {
                // Rows run top down from the highest floor, so i = 0 is baseLevel + floorCount -
                // 1.
                int frid = baseLevel + floorCount - i - 1;
                g.setBlend(1, 128, 128);
                g.setColor(0, 0, 0);
                g.drawRect(sbx2 - 1, sly - 1, 62.0F, 27.0F);
                if (frid == game.vars.flags[37]) {
                    g.setColor(Game.highlightColor);
                    g.fillRect(sbx2, sly, 60.0F, 25.0F);
                } else {
                    g.setColor(255, 255, 255);
                    g.fillRect(sbx2, sly, 60.0F, 25.0F);
                }
                // frid is ORed into the low bits of 0xd0000, so it must stay below 0x10000 to
                // leave the high part intact.
                Gfx.draw(g, 3, sbx2, sly, 60, 25, 0xd0000 | frid);
                game.drawLabel(g, 90, "", frid - baseLevel + 1, ":", sbx2 + 30 - 10, sly + 12 - 6);
                g.restore();
                sly += 26;
            }
        }

        // Floor banner sliding in and out at the top right
        if (floorBannerTimer != -1) {
            // The banner lasts 45 frames. It eases in from an offset of 40 over 5 frames, holds,
            // eases out from frame 40, and is switched off with -1 at frame 45.
            int offset = Tween.ease(40, 0, 5, floorBannerTimer, 100);
            if (floorBannerTimer >= 40) {
                offset = Tween.ease(0, 40, 5, floorBannerTimer - 40, -100);
            }
            g.pushClip(0.0F, 24.0F, Screen.width(), viewHeight);
            game.uiSheet.draw(g, Screen.width() - 39 + offset, 26.0F, 66);
            game.drawLabel(g, 90, "", game.vars.flags[37] - game.players[0].getHiddenCount() + 1, ":",
                    Screen.width() - 9 + offset, 32, 2, 4);
            g.popClip();
            // The timer advances per drawn frame, so the banner timing follows the draw rate.
            floorBannerTimer++;
            if (floorBannerTimer >= 45) {
                floorBannerTimer = -1;
            }
        }

        debugStep = 36;
        // Mode 7 fades to black over 20 steps once flags[57] passes 30.
        if (game.vars.flags[45] == 7) {
            int feedAlpha = Tween.ease(0, 255, 20, game.vars.flags[57] - 30, 0);
            if (feedAlpha > 0) {
                g.setBlend(1, feedAlpha, 255 - feedAlpha);
                g.setColor(0, 0, 0);
                g.fillRect(0.0F, 0.0F, Screen.width(), Screen.height());
                g.setBlend(0, 255, 0);
            }
        }
        // Mode 8 fades in from black over the first 20 steps of flags[57].
        if (game.vars.flags[45] == 8) {
            int feedAlpha = Tween.ease(255, 0, 20, game.vars.flags[57], 0);
            if (feedAlpha > 0) {
                g.setBlend(1, feedAlpha, 255 - feedAlpha);
                g.setColor(0, 0, 0);
                g.fillRect(0.0F, 0.0F, Screen.width(), Screen.height());
                g.setBlend(0, 255, 0);
            }
        }
    }
}
