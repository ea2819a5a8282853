package app.screen;

import data.BuildingType;
import data.Clue;
import data.Location;

import app.game.Unit;
import game.Game;
import gfx.Gfx;

import kairo.android.anim.Motion;
import kairo.android.input.Keys;
import kairo.android.text.Localizer;
import kairo.android.text.TextFormat;
import kairo.android.ui.Animation;
import kairo.android.ui.Graphics;
import kairo.android.ui.TextBox;
import kairo.android.ui.TextCodec;

public final class FacilityPanel extends BasePanel {
	public Unit board;
	public int state;
	private Game game;
	private int selected;

	private TextBox textBox;
	private int cursor;
	public int focusIndex = -1;
	private int frame;
	private int delayFrames;
	private int animStep;
	private int tick;
	public Clue bonusTable;
	private int[] counts;

	private int[] counters;
	private Animation[] animations;

	public int[] bounds;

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

			int rowY = layoutWindow(canvas, 0xda, 0x26, caption, 8, 24, 21, 80, 0)[2] - 17;
			canvas.setColor(Graphics.rgb(0, 0, 0));

			// Two buttons, each registered as a touch area
			int[] besideSave = measureTextAligned(canvas, "游戏保存", 0x46,
					rowY, 2, selected == 0, 6, selected == 0);
			// Touch id 131072 is 0x20000, the same base that state 53 ORs with a slot index, so
			// save is index 0 and capture (131073) is index 1, matching the values of selected.
			Gfx.drawBox(canvas, 2, besideSave[0], besideSave[1], besideSave[2],
					besideSave[3], 131072);
			int[] besideCapture = measureTextAligned(canvas, "画面截取", 0xaa,
					rowY, 2, selected == 1, 12, selected == 1);
			Gfx.drawBox(canvas, 2, besideCapture[0], besideCapture[1],
					besideCapture[2], besideCapture[3], 131073);

		} else if (state == 50) {
			String title = formatText("游轮排行榜 <0>月号", game.calendar.date[1] + 1);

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
			int[] dialogBounds = layoutWindow(canvas, 205, 174,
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
					game.drawPanelRow(canvas, dialogBounds[9], rowY,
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
						int[] regionA = game.sprites.sets[119].frameData(1, 0);
						canvas.drawImage(game.sprites.images[regionA[1]], regionA[6] + barX + 2,
								regionA[7] + barY, regionA[2], regionA[3], barWidth, regionA[5]);
						game.sprites.draw(canvas, barX + 2 + barWidth, barY, 119, 2);
						// A value of -1 in bounds means no score for this row. The fill is then
						// scaled against the row maximum, which the enclosing check keeps above
						// zero.
						if (bounds[row] != -1) {
							int scoreWidth = bounds[row] * barWidth
									/ game.maxScores[row];
							if (scoreWidth > 0) {
								int[] regionB = game.sprites.sets[118].frameData(
										row, 0);
								canvas.drawImage(game.sprites.images[regionB[1]],
										regionB[6] + barX, regionB[7] + barY,
										regionB[2], regionB[3], scoreWidth,
										regionB[5]);
							}
						}
						if (row == selected) {
							int rank = counts[row] + 1;
							game.sprites.draw(canvas, Motion.wave(-2, 0, 1, rank, 0) + (barX - 5),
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
						if (game.reviewCounts[game.selectedSlot] > 0 && counts[row] > 0) {
							if (bounds[row] > game.prevScores[game.selectedSlot][row]) {
								game.sprites.draw(canvas, barX + 2 + 10,
										textY + 7 + Motion.wave(3, 0, 5, counts[row] - 1, 50), 124,
										0);
							} else if (bounds[row] < game.prevScores[game.selectedSlot][row]) {
								game.sprites.draw(canvas, barX + 2 + 10,
										textY + 7 + Motion.wave(-3, 0, 5, counts[row] - 1, 50), 124,
										1);
							}
						}
						canvas.setColor(Graphics.rgb(30, 30, 30));
						canvas.drawString(bounds[row] == -1 ? "" : formatText("<0>点",
										bounds[row]), barX + 60, textY, 4);
						canvas.setColor(Graphics.rgb(60, 100, 200));
						canvas.drawString("上次", dialogBounds[7] - 10 - 42, textY, 4);
						canvas.setColor(Graphics.rgb(60, 60, 60));
						scoreText = game.reviewCounts[game.selectedSlot] > 0 ? formatText(
								"<0>点", game.prevScores[game.selectedSlot][row]) : Localizer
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
				canvas.drawString(game.calendar.labels[0], 120.0F, headY,
						Graphics.rgb(60, 200, 100), 2);
				game.sprites.draw(canvas, dialogBounds[9] + 20,
						headY + 4, 123, frame / 10 % 2 + 0);
				game.sprites.draw(canvas, dialogBounds[7] - 20,
						headY + 4, 123, frame / 10 % 2 + 2);
				int nameY = headY + 20;
				game.sprites.draw(canvas, 80.0F, nameY, 112,
						game.selectedSlot);

				int totalY = nameY + 22;
				game.sprites.draw(canvas, 120.0F, totalY - 6, 114);
				canvas.setColor(Graphics.rgb(60, 100, 200));
				canvas.drawString("合计", 95.0F, totalY, 4);
				if (bounds[bestIndex] >= 0) {
					game.drawValueTag(canvas, 82,
							bounds[bestIndex], 140, totalY - 2, 0, 4);
				}
				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString("点", 146.0F, totalY);

				if (counts[bestIndex] == 1
						&& animStep + 1 < game.sprites.sets[62].count()) {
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
					int[] finalLevel = Game.levelTable[delayFrames];
					int[] startLevel = Game.levelTable[game.levelIndex[game.selectedSlot]];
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
									int[] starRegion = game.sprites.sets[116].frameData(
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
										canvas.drawImage(game.sprites.images[starRegion[1]],
												starRegion[6] + starX + srcX, starRegion[7] + listY,
												srcX + starRegion[2], starRegion[3],
												srcW, starRegion[5]);
										canvas.setBlend(0, 255, 0);
									}

									// Marker 45 blinks every 10 steps on stars above the previous
									// level, and only when the slot was reviewed before.
									if (startLevel[0] <= star
											&& animStep / 10 % 2 == 0
											&& game.reviewCounts[game.selectedSlot] > 0) {
										game.sprites.draw(canvas, starX - 1, listY - 8, 45);
									}
								}

							}

							if (star == finalLevel[0]
									&& finalLevel[1] == 1) {
								game.sprites.draw(canvas, starX, popY,
										110, 0);
								if (diff >= 3) {
									int[] halfRegion = game.sprites.sets[110].frameData(
											0, 0);
									int srcX = animStep % 40 * 2 - 15;
									int srcEnd = Game.clamp(srcX + 2, 0, halfRegion[4] - 1);
									if (srcX < 0) {
										srcX = 0;
									}
									int srcW = srcEnd - srcX;
									if (srcW > 0) {
										canvas.setBlend(1, 255, 255);
										canvas.drawImage(game.sprites.images[halfRegion[1]],
												halfRegion[6] + starX + srcX, halfRegion[7] + listY,
												srcX + halfRegion[2], halfRegion[3],
												srcW, halfRegion[5]);
										canvas.setBlend(0, 255, 0);
									}

									// The half star counts as new if the previous level had fewer
									// full stars, or the same number of full stars with no half.
									if ((startLevel[0] < finalLevel[0] || (startLevel[0] == finalLevel[0] && startLevel[1] == 0))
											&& animStep / 10 % 2 == 0 && game.reviewCounts[game.selectedSlot] > 0) {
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
					canvas.drawString(TextCodec.decode("10,,+1"),
							Game.rankNames[delayFrames], 120.0F, listY, 2);
				}
				int arrowFrame;
				// The frame index is offset by 15 and wraps to the frame count of set 122.
				if (counts[bestIndex] > 0) {
					arrowFrame = (animStep + 15)
							% game.sprites.sets[122].count();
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
					textBox.setLineSpacing(6);
					String summary;
					try {
						summary = game.buildSummary();
					} catch (Exception ex) {
						summary = Localizer
								.localize("　这次玩得很开心。\n　下次还会来的。")
								+ "\n<co=3c64c8>"
								+ TextFormat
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
					counters[1] = ((textBox.getTextHeight() + 6) / 18 + 5) / 6;
				}

				// Each page scrolls by 6 lines of 18 px, which is 108 px.
				textBox.draw(canvas, dialogBounds[9] + 10, listY, counters[0] * 18 * 6);
			}

			// The next indicator shows on page 0 once selected reaches 4, on page 1 once the total
			// counter reaches 2, and always on page 2.
			if ((cursor == 0 && 4 <= selected)
					|| (cursor == 1 && counts[counts.length - 1] == 2)
					|| cursor == 2) {
				game.sprites.sets[8].prepare();
				game.sprites.sets[8].drawSet(canvas, dialogBounds[7] - 10,
						dialogBounds[8] + 2, game.sprites.images);
			}

			// Everything from the dialog top to the bottom of the screen acts as a touch area for
			// key code 2.
			Gfx.drawBox(canvas, 2, 0, dialogBounds[6],
					Screen.getWidth(), Screen.getHeight(), 0, Keys.code(2));

		} else {
			if (state == 53) {
				int[] dialogBounds = layoutWindow(canvas, 0xda, 0xba, "选择审查员",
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
				canvas.clearClip();

				canvas.setColor(Graphics.rgb(0, 0, 0));
				canvas.drawLine(dialogBounds[9] + 12, dialogBounds[6] + 8,
						dialogBounds[9] + 12 + 177, dialogBounds[6] + 8);

				int centerY = banderY + 20;
				for (int i = 0; i < bounds.length; i++) {
					int[] slot = game.slotBounds(
							dialogBounds[9] + 20,
							dialogBounds[7] - 20, 0, i,
							bounds.length);
					BuildingType building = game.buildingTypes[bounds[i]];
					int spriteSet;
					int spriteFrame;
					if (selected == i) {
						spriteFrame = tick / Game.levelEntryFrameDurations[23][1]
								% game.icons.sets[23].count();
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
					Gfx.drawBox(canvas, 22,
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
				int rank = review.id - Game.RANK_COL_OFFSET;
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
				canvas.drawString(game.professions[review.label].name, dialogBounds[7] - 10,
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

				int[] rankLevels = Game.levelTable[game.levelIndex[rank]];
				int maxStars = rankLevels[0];
				int hasHalf = rankLevels[1];

				for (int i = 0; i < 6; i++) {
					int starX = i * 18 + scoreLeft + 2;
					// Filled stars (bright)
					if (i < maxStars) {
						game.sprites.draw(canvas, starX, scoreBaseY, 116, 1);

						// Star shimmer
						int[] sDraw = game.sprites.sets[116].frameData(1, 0);
						int shX = tick % 40 * 2 - 15;
						int shEnd = Game.clamp(shX + 2, 0, sDraw[4] - 1);
						if (shX < 0) {
							shX = 0;
						}
						int shW = shEnd - shX;
						if (shW > 0) {
							canvas.setBlend(1, 255, 255);
							canvas.drawImage(game.sprites.images[sDraw[1]], sDraw[6] + starX + shX,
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
						int[] sDraw = game.sprites.sets[110].frameData(0, 0);
						int shX = tick % 40 * 2 - 15;
						int shEnd = Game.clamp(shX + 2, 0, sDraw[4] - 1);
						if (shX < 0) {
							shX = 0;
						}
						int shW = shEnd - shX;
						if (shW > 0) {
							canvas.setBlend(1, 255, 255);
							canvas.drawImage(game.sprites.images[sDraw[1]], sDraw[6] + starX + shX,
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
					int total = game.reviewTotals[rank];
					canvas.drawString(total + " / " + formatText("<0>点", 2000),
							dialogBounds[7] - 10, ratingY, 4);
				}

				int btnY = dialogBounds[8] + 4;

				canvas.setColor(Graphics.rgb(0, 0, 0));
				int[] btnBox = measureTextAligned(canvas, "开始审查",
						120, btnY, 2, true, 10, true);
				Gfx.drawBox(canvas, 2, btnBox[0], btnBox[1], btnBox[2],
						btnBox[3]);

			} else if (state == 54) {
				int[] labels = layoutWindowTall(canvas, 218, 158, "剧场辞典", 8, 24, 21, 80,
						bounds.length > 1 ? 7 : 4);
				int tableY = labels[6] - 16;

				// In this state bounds holds clue indices and cursor picks the entry. The window
				// flags are 7 only when there is more than one entry.
				Clue item = game.clues[this.bounds[cursor]];
				boolean found;
				// Any nonzero value means the clue was found. A value of exactly 1 also draws
				// marker 45.
				if (game.discovery.discovered[7][item.id] != 0) {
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
				canvas.drawString(Localizer.localize("节目")
						+ (cursor + 1), labels[9] + 5, tableY);

				String numText = item.text;
				if (!found) {
					numText = "--------";
				}

				canvas.setColor(Graphics.rgb(30, 30, 30));
				canvas.drawString(numText, 130.0F, tableY,
						2);
				if (game.discovery.discovered[7][item.id] == 1) {
					game.sprites
							.draw(canvas, labels[9] + 10, labels[6] + 5, 45);
				}

				int lightY = labels[6] + 7;

				canvas.setClip(labels[9] + 10, 0.0F, 87.0F, 240.0F);
				if (!found) {
					game.drawSpotlight(canvas, 56, lightY + 58, true, 0, true,
							-1, tick);
				} else {
					game.drawSpotlight(canvas, 56, lightY + 58, true, 0, true,
							item.id, tick);
				}
				canvas.clearClip();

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
					for (int k = 0; k < clueLocation.entries.length; k++) {
						// Counts are printed only when they are above 1.
						if (clueLocation.entries[k][1] > 1) {
							canvas.drawString(formatText("<0>个",
											clueLocation.entries[k][1]), labels[7] - 10,
									k * 16 + infoY, 4);

						}

						canvas.drawString(game.locationTable[clueLocation.entries[k][0]].label,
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

}
