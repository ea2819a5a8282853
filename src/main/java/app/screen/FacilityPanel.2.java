package app.screen;

import game.Game;
import gfx.Gfx;
import kairo.android.input.TouchOption;
import kairo.android.res.LoadOption;
import kairo.android.scene.Scene;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpriteAnimation;
import kairo.android.ui.TextBox;
import model.Building;
import model.Building2;
import model.Card;
import model.Clue;
import model.Location;
import app.game.Unit2;

/**
 * A dialog scene whose drawing depends on state: states 1, 8 and 13 draw a message box, 0 a
 * conversation, 5 an event, 6 settings, 7 help pages, 9 news, 11 scores and 15 the build menu.
 * States 10 and 12 draw nothing here, and any other state draws the detail view.
 */
public final class FacilityPanel extends BasePanel {
   // Index after the last score line of each score page.
   private static final int[] defaultSlots = {6, 11};
   // A value of 2 moves the score line down by an extra row.
   private static final int[] itemKinds = {2, 1, 1, 1, 1, 1, 6, 1, 1, 2, 1};
   private static String[] menuLabels2 = {"画面", "时间效果", "游戏速度", "背景音乐", "音效", "货币单位", "画面旋转"};
   private static int[] menuActions = {393216, 786432, 458752, 524288, 589824, 655360, 720896};
   // Settings whose stored value is shown inverted.
   private static boolean[] menuToggles = {true, true, true, false, false, false, false};
   private Game game;
   private Session view;
   private int variant;
   private int scrollRow;
   private int tick;
   private int animStep;
   private int frame;
   private TextBox textBox;
   private int[][] cells;
   private String[] buttons;
   private int extraIndex;
   private String message;
   private String[] texts;
   private int tabIndex;
   private int[][][] layouts;
   private int count;
   private int cursor;
   private int[] values;
   private int[] animIndexes;
   private int[] animOffsets;
   private String[] rowLabels;
   private int lastChoice;
   private SpriteAnimation[] animations;
   private int buttonMode;
   private String[] itemTexts;
   private long[] endTimes;
   public int id;
   public Location location;
   public Building2 facility;
   public Clue clue;
   public int[] params;
   public int param;
   public int extra;
   public int delay;
   public long timestamp;
   public int choice = -1;
   public int choiceValue = -1;
   private boolean hidden;
   public int state;
   private int selected;
   private int baseX;
   private int baseY;

   // Draws this dialog for its type. Nothing is drawn while hidden or delayed, or while
   // another dialog that is not a special screen covers it.
   private void drawDialog(Graphics g) {
      if (!this.hidden && this.delay <= 0) {
         if (!this.isSpecialScreen() && !Game.isFrontPanel(this)) {
            Scene top = this.view.top();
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
               Scene scene = this.view.get(i);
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
               if (Screen.width() > 240) {
                  barX = 85 + 5;
               } else {
                  barX = 85;
               }

               // Capped at 161 px; on a 240 px screen the width is 240 - 85 - 8 = 147.
               int barWidth = Game.min(161, Screen.width() - barX - 8);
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
                     Game.drawBar(g, barX, rowY - 4, this.game.spriteSheet.frames[49], 0, barWidth, -1);
                     this.game.drawIcon(g, barX + 2, rowY - 2, this.game.progressItems[nearest].icon);
                     g.setColor(Graphics.rgb(255, 255, 255));
                     // The percentage truncates, with the multiply before the divide; 7 of 9 done
                     // shows 77%. The text is centred in the bar to the right of the 18 px icon.
                     g.drawString(this.font("10,,+1"), this.game.progressItems[nearest].label + " " + this.game.progressItems[nearest].done * 100 / this.game.progressItems[nearest].total + "%", barX + 18 + (barWidth - 18) / 2, rowY, 2);
                  }
               }

               this.drawFrameSelect(g, 0, this.extraIndex == 0);
               int margin = Screen.margin();
               // Cancels baseX so the bottom bar is placed at the screen's left edge.
               int left = 0 - this.baseX;
               int bottom = Screen.height() - this.baseY - 3;
               // The bar spans at least 240 px between the margins.
               int width = Game.max(Screen.width(), margin * 2 + 240);
               if (DisplayMode.get() == 2) {
                  left += margin;
               }

               Game.drawBar(g, left, bottom - 22, this.game.spriteSheet.frames[104], 0, width - margin * 2, -1);
               // Positions are laid out for a 240 px bar and scaled. With a bar of 320 px, scale
               // is 1.333 and x 60 becomes 80.
               double scale = (width - margin * 2) / 240.0;
               int slots = this.game.getSlotCount();
               int unitCount = 0;

               // Counts only category-0 units in lane 0.
               for(int i = 0; i < this.game.lanes[0].items.size(); ++i) {
                  if (((Unit2)this.game.lanes[0].items.elementAt(i)).type.category == 0) {
                     ++unitCount;
                  }
               }

               int rowY = bottom - 20;
               this.game.spriteSheet.drawIcon(g, (int)(5.0 * scale) + left, rowY + 2, 80);
               this.game.drawNumber(g, 11, "", slots, "", (int)(5.0 * scale) + left + 42, rowY + 4, 0, 4);
               this.game.spriteSheet.drawIcon(g, (int)(5.0 * scale) + left + 42 + 2, rowY + 6, 56);
               this.game.drawIcon(g, (int)(60.0 * scale) + left, rowY + 1, 13);
               this.game.drawNumber(g, 11, "", unitCount, "", (int)(60.0 * scale) + left + 35, rowY + 4, 0, 4);
               this.game.spriteSheet.drawIcon(g, (int)(60.0 * scale) + left + 35 + 2, rowY + 6, 79);
               this.game.spriteSheet.drawIcon(g, (int)(124.0 * scale) + left, rowY + 2, 81);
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
               Building speaker = this.game.buildingTypes[this.id];
               this.game.drawWindow(g, 204, 132, 0, "会话窗口");
               this.game.drawBox(g, 26, 81, 213, 158);
               this.game.spriteSheet.frames[7].draw(g, 166.0F, 156.0F, this.game.spriteSheet.palette);
               this.textBox.draw(g, 36.0F, 90.0F);
               if (this.textBox.hasNext()) {
                  this.game.spriteSheet.frames[8].draw(g, 201.0F, 151.0F, this.game.spriteSheet.palette);
               }

               g.setColor(Graphics.rgb(7, 7, 7));
               g.drawString(speaker.name, 104.0F, 166.0F, 2);
               // An iconIndex of -1 means the speaker has no portrait, so the character sprite is
               // drawn instead.
               if (speaker.iconIndex == -1) {
                  this.game.drawCharacter(g, 186, 179, 7, 0, 1, speaker);
               } else {
                  this.game.drawPortrait(g, 186, 179, 0, this.tick % this.game.portraitSprites.frames[0].getFrameCount(), speaker.iconIndex);
               }

               Gfx.setMode(2);
            } else if (this.state == 5) {
               // The event scene draws and advances its animation only while this panel is in
               // front.
               if (Game.isFrontPanel(this)) {
                  this.game.drawWindow(g, 200, 170, 0, "事件");
                  this.game.drawBox(g, 26, 54, 212, 199);
                  int sceneIndex = this.animIndexes[this.cursor];
                  this.animations[sceneIndex].frames[0].draw(g, 29.0F, 58.0F, this.animations[sceneIndex].palette, this.frame);
                  // The frame wraps at the first sprite's frame count.
                  this.frame = (this.frame + 1) % this.animations[sceneIndex].frames[0].getFrameCount();
                  if (sceneIndex == 3) {
                     SpriteAnimation animation = this.animations[sceneIndex];
                     g.setClip(30.0F, 58.0F, 178.0F, 79.0F);
                     int step = this.animStep % animation.frames[4].getFrameCount();
                     animation.drawPart(g, 52.0F, 113.0F, 4, step);
                     animation.drawPart(g, 128.0F, 90.0F, 5, step);
                     animation.drawPart(g, 144.0F, 90.0F, 6, step);
                     animation.drawPart(g, 119.0F, 137.0F, 2, 0);
                     animation.drawPart(g, 30.0F, 137.0F, 1, 0);
                     Card card = this.game.cards[this.game.calendar.values[42]];
                     Building second = null;
                     Building first = null;

                     // The first building with flag 64 becomes first; every later one overwrites
                     // second, so second ends as the last match.
                     for(int i = 0; i < card.buildingIds.length; ++i) {
                        int buildingId = card.buildingIds[i];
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
                        int walkFrame = this.animStep / Game.frameDelays[21][1] % this.game.characterSprites.frames[21].getFrameCount();
                        this.game.drawCharacter(g, 40, 136, 21, walkFrame, 1, first);
                        this.game.drawCharacter(g, 54, 136, 21, walkFrame, 1, second);
                        this.game.drawCharacter(g, 74, 142, 21, walkFrame, 1, second);
                        this.game.drawCharacter(g, 192, 136, 24, walkFrame, 1, first);
                        this.game.drawCharacter(g, 148, 137, 24, walkFrame, 1, second);
                        this.game.drawCharacter(g, 162, 141, 24, walkFrame, 1, first);
                     }

                     g.clearClip();
                  }

                  ++this.animStep;
                  // The text is revealed 3 px per step, with the clip capped at 49. At step 17 the
                  // reveal is 51 px, so the text is fully shown at the same point the continue
                  // marker appears below.
                  int textHeight = this.animStep * 3;
                  g.setClip(28.0F, 146.0F, 182.0F, textHeight >= 49 ? 49 : textHeight);
                  TextBox.drawText(g, this.rowLabels[this.cursor], 28.0F, 146.0F, 182.0F, 44.0F, Graphics.rgb(37, 35, 54), 4, 34);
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
                        sprite.draw(g, i * 46 + 74, offset, this.animations[sceneIndex].palette, i);
                        this.animOffsets[i]++;
                     }
                  }

                  g.clearClip();
                  // This matches the full text reveal: 17 * 3 = 51 >= 49.
                  if (this.animStep >= 17) {
                     this.game.spriteSheet.frames[8].draw(g, 203.0F, 201.0F, this.game.spriteSheet.palette);
                  }

                  Gfx.setMode(2);
               }
            } else if (this.state == 6) {
               int[] frameBounds = this.drawPanel(g, 210, 232, "设置", 4, 4, 39, 80, 4);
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
                  int current = this.getOption(menuActions[row], 0);
                  // The stored value of an inverted setting is flipped for display, so a stored 0
                  // highlights option 1.
                  if (menuToggles[row]) {
                     current++;
                     current %= 2;
                  }

                  // Rows 3 and 4 show a number with step and slide areas instead of option
                  // columns.
                  if (row != 3 && row != 4) {
                     for(int i = 0; i < optionValues[row].length; ++i) {
                        int[] bounds = this.game.columnBounds(leftX, rightX, 2, i, 2);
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
                        if (row == 2 && i == 0 && this.game.record.values[11] == 0) {
                           g.setColor(128, 128, 128);
                        }

                        g.drawString(optionValues[row][i], bounds[0] + (bounds[1] - bounds[0]) / 2, rowY, 2);
                        // Same condition as the grey-out above, so a greyed option never gets an
                        // area.
                        if (row != 2 || i != 0 || this.game.record.values[11] != 0) {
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
                     this.game.spriteSheet.drawIcon(g, leftX - 7 - this.tick % 20 / 5, rowY + 4, 9, 3);
                     this.game.spriteSheet.drawIcon(g, rightX + 0 + this.tick % 20 / 5, rowY + 4, 9, 1);
                  } else {
                     g.setColor(Graphics.rgb(30, 30, 30));
                     g.drawNumber((long)current, (float)(leftX - 12), (float)rowY, 4);
                     // The left and right areas step the value, and the span between them carries
                     // the setting's own action.
                     Gfx.addArea(g, 21, areaX, rowY - 6, leftX + 20 - areaX, 24, 0x20000 | row, TouchOption.create().link(65552));
                     Gfx.addArea(g, 20, rightX - 20, rowY - 6, 240, 24, 0x20000 | row, TouchOption.create().link(65554));
                     Gfx.addArea(g, 19, leftX + 25, rowY - 6, rightX - leftX - 50, 24, menuActions[row], TouchOption.of(g.getOriginX() + leftX + 25, g.getOriginY(), rightX - leftX - 50, 0, 6, 0).style(4).link(0x20000 | row));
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

               this.game.drawWindow(g, inset + 180, 180, 0, "游戏方法 " + (this.cursor + 1) + "/" + this.game.pages.length);
               Gfx.addArrow(g, 1, 44 - this.animStep % 20 / 5 - inset / 2, 37, this.game.spriteSheet.frames[9], 3, 16);
               int arrowX = this.animStep % 20 / 5 + 193;
               Gfx.addArrow(g, 1, inset / 2 + arrowX, 37, this.game.spriteSheet.frames[9], 1, 18);
               this.game.drawBox(g, 37 - inset / 2, 55, inset / 2 + 203, 202);
               // The last help page shows the about screen instead of page text.
               if (this.cursor == this.game.pages.length - 1) {
                  g.setColor(Graphics.rgb(30, 30, 30));
                  g.drawString("关于游戏", 120.0F, 70.0F, 2);
                  g.setClip(47.0F, 100.0F, 146.0F, 47.0F);
                  this.game.logo.draw(g, 40.0F, 80.0F, 1);
                  int bob = Game.wave(this.tick * 10, 1);
                  this.game.logo.draw(g, 190.0F, bob + 148, 3);
                  this.game.drawCharacter(g, 60, 140, 18, this.tick / 4 % this.game.characterSprites.frames[19].getFrameCount(), 1, this.game.buildingTypes[15]);
                  this.game.drawCharacter(g, 90, 140, 18, this.tick / 4 % this.game.characterSprites.frames[19].getFrameCount(), 1, this.game.buildingTypes[14]);
                  this.game.drawCharacter(g, 120, 140, 18, this.tick / 4 % this.game.characterSprites.frames[19].getFrameCount(), 1, this.game.buildingTypes[112]);
                  g.clearClip();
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
                  Gfx.addArrow(g, 1, 44 - this.animStep % 20 / 5, 37, this.game.spriteSheet.frames[9], 3, 16);
                  Gfx.addArrow(g, 1, this.animStep % 20 / 5 + 193, 37, this.game.spriteSheet.frames[9], 1, 18);
               }

               g.setColor(Graphics.rgb(30, 30, 30));
               // Calendar values are zero-based and shown plus one. The tab separates the values
               // that fill <0> and <1>.
               String date = this.format("<0>月 <1>周", this.game.calendar.values[1] + 1 + "\t" + (this.game.calendar.values[2] + 1));
               g.drawString(this.font("10,+3,+5"), date, 165.0F, 57.0F, 4);
               this.game.drawBox(g, 37, 73, 203, 202);
               this.game.spriteSheet.frames[17].draw(g, 40.0F, 72.0F, this.game.spriteSheet.palette, 0);
               this.game.spriteSheet.frames[17].draw(g, 200.0F, 72.0F, this.game.spriteSheet.palette, 1);
               // Each news page is 6 lines of 18 px, so page 2 (cursor 1) scrolls the text by 108
               // px.
               this.textBox.draw(g, 47.0F, 85.0F, this.cursor * 18 * 6);
               Gfx.addKeys(2, TouchOption.of(2));
            } else if (this.state != 10) {
               if (this.state == 11) {
                  this.game.drawWindow(g, 228, 166, 11, "得点");
                  this.game.drawBox(g, 13, 85, Screen.width() - 12 - 5, 195);
                  g.setColor(Graphics.rgb(30, 30, 30));
                  // The page letter is cursor 0 = 'A', 1 = 'B'.
                  g.drawString(this.format("得点计算") + " " + (char)(this.cursor + 65), 120.0F, 70.0F, 2);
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
                     if (itemKinds[item] == 2) {
                        ++line;
                     }

                     // Item 9 has kind 2, so the line was already advanced. The name and value
                     // then share the extra row below the item text.
                     if (item == 9) {
                        g.setColor(Graphics.rgb(0, 0, 60));
                        g.drawString(this.game.calendar.names[5], 38.0F, line * 16 + 94);
                     }

                     g.setColor(Graphics.rgb(0, 0, 60));
                     g.drawString(this.format("= + <0>P", Game.formatNumber(this.endTimes[item])), 214.0F, line * 16 + 94, 4);
                     ++line;
                  }

                  // The continue button appears only once every line of the page has been
                  // revealed.
                  if (this.selected == defaultSlots[this.cursor]) {
                     this.drawButton(g, "继续", 223, 198, 4, true, 1, false);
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
                        this.game.drawScaled(g, tabX, 30, this.game.spriteSheet.frames[4], this.game.spriteSheet.palette, 0, tabScale, tabScale);
                        if (i == this.tabIndex) {
                           this.game.drawScaled(g, tabX, 30, this.game.spriteSheet.frames[4], this.game.spriteSheet.palette, 1, tabScale, tabScale);
                        }

                        if (i == this.tabIndex) {
                           g.setColor(Graphics.rgb(0, 0, 0));
                        } else {
                           g.setColor(Graphics.rgb(56, 140, 207));
                        }

                        g.drawString(tabs[i], tabX + 26 + 1, 35.0F, 2);
                        boolean highlighted = false;

                        // A tab shows the highlight icon if any placed building in its zone is
                        // highlighted.
                        for(int j = 0; j < this.game.placedBuildings.length; ++j) {
                           if (this.game.placedBuildings[j] != null && this.game.placedBuildings[j].highlighted && this.game.placedBuildings[j].zone == zones[i]) {
                              highlighted = true;
                              break;
                           }
                        }

                        if (highlighted) {
                           this.game.spriteSheet.drawIcon(g, tabX + 3, 33.0F, 45);
                        }
                     }

                     this.game.spriteSheet.frames[83].draw(g, 48 - this.tick % 20 / 5, 41.0F, this.game.spriteSheet.palette, 0);
                     this.game.spriteSheet.frames[83].draw(g, this.tick % 20 / 5 + 192, 41.0F, this.game.spriteSheet.palette, 1);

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
                        if (this.selected == this.scrollRow * 2 + i) {
                           this.game.spriteSheet.drawIcon(g, col * 78 + 43, rowIndex * 54 + 53, 43);
                        }

                        // The tap area is tagged with the entry index. The left column gets an
                        // extra 10 px margin on its left.
                        Gfx.addArea(g, 11, col * 78 + 40, rowIndex * 54 + 50, (this.animStep + 0) * 79 / 3, (this.animStep + 0) * 56 / 3, this.scrollRow * 2 + i | 0x20000, TouchOption.of(16).margin(col == 0 ? 10 : 0, 0, 0, 0));
                        int entry = this.scrollRow * 2 + i;
                        // Cells past the end of the list draw only their empty frame.
                        if (entry < this.layouts[this.tabIndex].length) {
                           g.setClip((float)(col * 78 + 43), (float)(i / 2 * 54 + 53), (float)((this.animStep + 0) * 73 / 3), (float)((this.animStep + 0) * 50 / 3));
                           int iconX = col * 78 + 43 + 17 - 2;
                           int iconY = rowIndex * 54 + 53 + 44 - 2 - 25;
                           int[] layout = this.layouts[this.tabIndex][entry];
                           // layout[0] of -1 marks the removal entry and -2 the move entry.
                           // Otherwise layout[1] indexes placedBuildings and layout[0] is shown as
                           // a count for buildings with flag 32.
                           if (layout[0] == -1) {
                              this.game.markers.frames[2].draw(g, iconX, iconY, this.game.markers.palette);
                           } else if (layout[0] == -2) {
                              this.game.markers.frames[132].draw(g, iconX - 6, iconY + 10, this.game.markers.palette);
                           } else {
                              Building2 building = this.game.placedBuildings[layout[1]];
                              int sizeX = building.getWidth() - 1;
                              int sizeY = building.getDepth() - 1;
                              // Centres the building's isometric footprint in the cell. For a 2 x
                              // 1 footprint (sizeX 1, sizeY 0), drawX = iconX + 11, and drawY =
                              // iconY + 2 because -11 / 4 truncates to -2.
                              int drawX = iconX - (-sizeX + sizeY) * 22 / 2;
                              int drawY = iconY - (-sizeX - sizeY) * 11 / 4;
                              this.game.drawBuilding(g, building, drawX, drawY, false, true);
                              if (this.game.placedBuildings[building.baseIndex].highlighted) {
                                 this.game.spriteSheet.drawIcon(g, col * 78 + 43 + 2, i / 2 * 54 + 53 + 3, 45);
                              }

                              if (building.hasFlag(32)) {
                                 int countY = i / 2 * 54 + 49 + 4;
                                 this.game.drawNumber(g, 71, ":", layout[0], "", col * 78 + 43 + 73 - 2, countY + 3, 2, 4);
                              }
                           }

                           g.clearClip();
                        }
                     }

                     for(int i = 0; i < 3; ++i) {
                        Gfx.addArea(g, 3, i * 53 + 40, 30, 54, 20, 0x50000 | i, TouchOption.create().margin(0, 0, 30, 0));
                     }

                     g.setColor(Graphics.rgb(224, 251, 252));
                     g.fillRect(197.0F, 50.0F, 4.0F, 163.0F);
                     // The scrollbar counts two entries per row, rounded up; for example, 7
                     // entries give 4 rows, 3 of which are visible.
                     Gfx.addArea(g, 14, 197, 51, 3, 163, 262144, TouchOption.of(new int[]{(this.layouts[this.tabIndex].length + 1) / 2, 3, 131072}));
                     Gfx.addArrow(g, 18, 48 - this.tick % 20 / 5 - 5, 39, this.game.spriteSheet.frames[9], 3, 16, TouchOption.create().margin(20, 5, 20, 5));
                     Gfx.addArrow(g, 18, this.tick % 20 / 5 + 192, 39, this.game.spriteSheet.frames[9], 1, 18, TouchOption.create().margin(5, 20, 20, 5));
                     // The cursor position is relative to the first visible row; selected must lie
                     // within the 6 visible cells.
                     int cursorCol = (this.selected - this.scrollRow * 2) % 2;
                     int cursorRow = (this.selected - this.scrollRow * 2) / 2;
                     this.game.spriteSheet.frames[0].draw(g, cursorCol * 78 + 109, cursorRow * 54 + 80 - 2, this.game.spriteSheet.palette);
                     // The origin is reset so the overlay bar is placed in screen coordinates.
                     g.setOrigin(0, 0);
                     int barLeft = DisplayMode.get() == 2 ? Screen.margin() + 0 : 0;
                     int margin = Screen.margin();
                     int barWidth = Game.max(Screen.width(), margin * 2 + 240);
                     Graphics overlay = this.game.beginOverlay(g);
                     Game.drawBar(overlay, barLeft, Screen.height() - 22 - rowConfig[this.state][2], this.game.spriteSheet.frames[39], 0, barWidth - Screen.margin() * 2, -1);
                     if (this.selected < this.layouts[this.tabIndex].length) {
                        int[] layout = this.layouts[this.tabIndex][this.selected];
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
                           building = this.game.placedBuildings[layout[1]];
                           name = building.name;
                           cost = building.cost;
                        }

                        overlay.setColor(Graphics.rgb(255, 255, 255));
                        overlay.drawString(name, margin + 8, Screen.height() - 17 + 1 - rowConfig[this.state][2]);
                        if (cost != -1) {
                           int textY = Screen.height() - 17 + 1;
                           if (building != null) {
                              int charm = building.getCharm(true);
                              int vitality = building.getVitality(true);
                              // When flag 262144 is set and the value has two digits, the label
                              // uses a full-width space in place of its second character to make
                              // room.
                              String charmLabel = building.hasFlag(262144) && charm >= 10 ? "魅\u3000" : "魅力";
                              overlay.setColor(Graphics.rgb(255, 255, 255));
                              overlay.drawString(this.font("10,,+1"), charmLabel, barWidth - margin - 115 - 20, textY - rowConfig[this.state][2], 4);
                              this.game.drawNumber(overlay, 74, building.hasFlag(262144) ? ":" : "", charm, "", barWidth - margin - 115, textY - rowConfig[this.state][2], 0, 4);
                              if (building.hasFlag(262144) || building.kind == 1) {
                                 String vitalityLabel = building.hasFlag(262144) && vitality >= 10 ? "活\u3000" : "活力";
                                 overlay.setColor(Graphics.rgb(255, 255, 255));
                                 overlay.drawString(this.font("10,,+1"), vitalityLabel, barWidth - margin - 65 - 20, textY - rowConfig[this.state][2], 4);
                                 this.game.drawNumber(overlay, 98, building.kind == 1 ? "" : ":", vitality, "", barWidth - margin - 65, textY - rowConfig[this.state][2], 0, 4);
                              }
                           }

                           overlay.setColor(Graphics.rgb(255, 255, 255));
                           // The price turns red when it exceeds calendar.amounts[0].
                           if (cost > this.game.calendar.amounts[0]) {
                              overlay.setColor(Graphics.rgb(200, 0, 0));
                           }

                           overlay.drawString(this.formatMoney((long)cost), barWidth - margin - 8, textY - rowConfig[this.state][2], 4);
                        }
                     }

                     this.game.endOverlay(overlay, 30);
                  } else {
                     this.drawDetail(g);
                  }
               }
            }
         } else {
            this.game.drawWindow(g, 210, 110, 0, "消息");
            this.game.drawBox(g, 26, 90, 213, 148);
            TextBox.drawText(g, this.message, 26.0F, 105.0F, 187.0F, 32.0F, Graphics.rgb(6, 6, 6), 6, 34);
            // State 8 shows buttons only when buttonMode is 2.
            if (this.state != 8 || this.buttonMode == 2) {
               float maxWidth = 0.0F;

               for(int i = 0; i < this.buttons.length; ++i) {
                  float textWidth = font.stringWidth(this.buttons[i]);
                  if (maxWidth < textWidth) {
                     maxWidth = textWidth;
                  }
               }

               float buttonWidth = maxWidth + 2.0F;

               for(int i = 0; i < this.buttons.length; ++i) {
                  // Buttons are 65 px apart, centred on x 120. With two buttons the centres are
                  // 120 - 32 = 88 and 153.
                  int centerX = 120 - (this.buttons.length - 1) * 65 / 2 + i * 65;
                  if (i == this.selected) {
                     g.setColor(Graphics.rgb(254, 255, 71));
                     g.fillRect(centerX - buttonWidth / 2.0F - 5.0F - 4.0F, 153.0F, 10.0F + buttonWidth + 8.0F, 16.0F);
                  }

                  g.setColor(Graphics.rgb(7, 7, 7));
                  g.drawString(this.buttons[i], centerX, 155.0F, 2);
                  // A lone button gets no tap area; mode 2 is set instead.
                  if (this.buttons.length == 1) {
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
               this.animations[i].release();
            }

            this.animations[i] = null;
         }

         this.animations[sceneIndex] = new SpriteAnimation("img" + sceneIndex + ".inf", "seb" + sceneIndex + ".inf", null, null, null, null, null);
         this.animations[sceneIndex].load(LoadOption.of(1, 3));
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
}
