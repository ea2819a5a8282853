package app.screen;

import app.core.Game;
import app.game.CityMap;
import app.game.Tile;
import app.game.Unit;
import java.util.Vector;
import kairo.android.anim.Easing;
import kairo.android.ui.Font;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.TextStyle;
import kairo.android.ui.UIManager;
import kairo.android.util.Device;
import kairo.android.util.Flags;
import kairo.android.util.StringUtil;

public final class BoardScreen extends BasePanel {

  private static int viewWidth = 240;
  private static int viewHeight = 216;
  private int[][] cellCounts;
  private int scrollY;
  private int dragStartX;
  private int dragStartY;
  private int previousViewHeight;
  private int hoverIndex;
  private int shownShip;
  private String hotelSlots;
  private Image backImage;
  private Graphics backGraphics;
  private Image bufferImage;
  private Graphics bufferGraphics;
  private int activeSlot;
  private int attackTargetLevel;
  private Vector pendingEvents;
  private int animFrame3;
  private boolean isDragging;
  private boolean isSelecting;
  public int mode;
  public int scrollX;
  public int cameraFocus;
  public Unit hoverUnit;
  public boolean autoMode;
  public int clickCount;
  public int cursorX2;
  public int cursorY2;
  public int timer;
  public long startTime;
  public int score;
  public int zoom;
  private int[] cursorOffset = new int[4];
  private int[] mousePosition = new int[2];
  private Game game = Game.getInstance();
  private UIManager uiManager = UIManager.getInstance();

  private static String buildErrorText(int error) {

    String s = "";
    if (error == 1) {

      s += "不能在此处建造";
    }
    else if (error == 2) {

      s += "那里还不能建造";
    }
    else if (error == 3) {

      s += "上面的楼层空间不足";
    }
    else if (error == 4) {

      s += "必须装饰墙壁";
    }
    else if (error == 5) {

      s += "屋顶不能建造";
    }
    else if (error == 6) {

      s += "室外不能建造";
    }
    else if (error == 7) {

      s += "与设施相重了";
    }
    else if (error == 8) {

      s += "与墙壁相重了";
    }
    else if (error == 9) {

      s += "不能原地迁移";
    }

    return s;
  }

  /**
   * Clamps the view horizontally to the map span and vertically to its bottom edge, then stores
   * the view centre in values[4] and values[5], which getVisibleRange reads as the far corner of
   * the selection.
   */
  private void setViewOffset(int offsetX, int offsetY) {

      CityMap cityMap = game.maps[0];
      int maxX = cityMap.left + cityMap.right;
      int maxY = cityMap.top + cityMap.bottom;
      scrollX = Game.clamp(offsetX, cityMap.left, maxX - getViewWidth());
      scrollY = Game.alignTo(offsetY, cityMap.top);
      scrollY = Game.clampMax(scrollY, maxY - getViewHeight());
      game.state.values[4] = scrollX + getViewWidth() / 2;
      game.state.values[5] = scrollY + getViewHeight() / 2;
  }

  private int countItemOverlap(int userId) {

      int[] visible = getVisibleRange();
      int count = 0;
      if (visible != null) {
        int i = 0;
        while (i < visible[3]) {
          int j = 0;
          while (j < visible[2]) {
            int x = visible[0] + j;
            int y = visible[1] + i;
            // Every reachable cell adds the unit's timer, so the result is timer times the number
            // of reachable cells, e.g. 3 reachable cells with timer 5 give 15.
            if (isReachable(game.units[userId].actionKind, hoverIndex, x,
                    y)) {

              count += game.units[userId].timer;
            }

            ++j;
          }

          ++i;
        }
      }

      return count;
  }

  /**
   * Sums getValue() over tiles of the given type inside the selection rectangle; the grid is
   * indexed [y][x], empty cells are skipped, and no selection gives 0.
   */
  private int sumTilesOfType(int tileType) {

      Tile[][] grid = game.maps[0].getFloorTiles(hoverIndex);
      int[] visible = getVisibleRange();
      int count = 0;
      if (visible != null) {
        int i = 0;
        while (i < visible[3]) {
          int j = 0;
          while (j < visible[2]) {
            int x = visible[0] + j;
            int y = visible[1] + i;
            Tile tile = grid[y][x];
            if (tile != null) {
              if (tile.getType() == tileType) {
                count += tile.getValue();
              }
            }

            ++j;
          }

          ++i;
        }
      }

      return count;
  }

  private void setZoom(int zoomLevel) {

    // Zoom is held between the row height and 200; nothing happens if the clamped value equals the
    // current zoom.
    int i = getRowHeight();
    mousePosition[0] = i;
    mousePosition[1] = 200;
      int value = Game.clamp(zoomLevel, mousePosition[0], mousePosition[1]);
      if (value != zoom) {
        int oldViewWidth = getViewWidth();
        int oldViewHeight = getViewHeight();
        zoom = value;
        int width = getViewWidth();
        // Shifts the offset by half the size change so the view centre stays put, e.g. a width
        // growing from 240 to 300 moves scrollX left by 30.
        setViewOffset(scrollX - (width - oldViewWidth) / 2,
                scrollY - (getViewHeight() - oldViewHeight) / 2);
        resetBest();
      }
  }

  // Handles at most one queued event per call; mode switches (type 2) are consumed without stopping.
  private void processPendingEvents() {
    while (pendingEvents.size() > 0) {

      int[] hoverCursor = null;
      if (pendingEvents.size() != 0)
      {
         hoverCursor= (int[]) pendingEvents.firstElement();
      }
      // Each entry is an int[] whose first element is the kind and the second its argument; kind 3
      // also reads a unit index from the third.
      if (hoverCursor[0] == 1) {
        chooseSkin(Camera.findUnit(hoverCursor[1]));
      }
      else if (hoverCursor[0] == 0) {

        this.game.runEvent(hoverCursor[1], this.game.state.params[0], null);
      }
      else if (hoverCursor[0] == 2) {

        autoMode = hoverCursor[1] == 1;
        pendingEvents.removeElementAt(0);
        continue;
      }
      else if (hoverCursor[0] == 3) {

        if (hoverCursor[1] == 0) {
          enterScene(game.unitList[hoverCursor[2]], false);
        }
      }
      else {
        // An unknown kind returns without removing the entry, so it stays at the head and is seen
        // again on the next call.
        return;
      }

      pendingEvents.removeElementAt(0);
      break;
    }
  }

  private boolean refreshAll() {

    return moveView(true);
  }

  private void drawStatusBar() {

    Graphics g2 = uiManager.begin(game.layerId);
    Font font = g2.getFont();
    Image star2 = game.sprites.images[game.sprites.frames[5].getCell(0, 0)[1]];
    // In the wide layout, when the shown value goes from two digits to three (99 to 100), the
    // whole bar is cleared and every cached value is reset to -1, because the fields after it move
    // right by 10 pixels.
    if (!Device.isCompactLayout()
            && (cursorX2 != game.state.values[0])
            && ((cursorX2 + 1) < 100)
            && (100 <= (game.state.values[0] + 1))
            ) {

      cursorX2 = -1;
      cursorY2 = -1;
      timer = -1;
      startTime = -1L;
      score = -1;
      g2.setColor(Graphics.rgb(0, 0, 0));
      g2.fillRect(0.0F, 0.0F, game.screenSize.getWidth(), game.screenSize.getHeight());
      int[] frame = game.sprites.frames[5].getCell(0, 0);
      g2.drawRegion(star2, 0.0F, 0.0F, 0, 0, 26, frame[5]);
      int w;
      // Tiles the middle of the frame from x=26 onward; the clamp keeps each step at least 1 pixel
      // wide so the loop always advances, and the last 2 pixels of the frame close the right edge.
      for (int i = 26; i < Screen.getWidth(); i += w) {
        w = Game.clamp(frame[4] - 2 - 26, 1,
                Screen.getWidth() - i);
        g2.drawRegion(star2, i, 0.0F, 26, 0, w, frame[5]);
      }

      g2.drawRegion(star2, Screen.getWidth() - 2, 0.0F, frame[4] - 2, 0, 2, frame[5]);
    }
    int ii;
    if (!Device.isCompactLayout() && (100 <= (game.state.values[0] + 1))) {
      ii = 10;
    }
    else {
      ii = 0;
    }
    // The cursorX2, cursorY2, timer, score and startTime fields hold what was last drawn, so each
    // field is repainted only when its source value changes.
    if (cursorX2 != game.state.values[0]) {

      if (!Device.isCompactLayout()) {
        g2.drawRegion(star2, 40.0F + (float) ii, 7.0F, 40 + ii, 7, 26 + 10, 12);
        game.sprites.frames[25].draw(g2, 28.0F, 7.0F,
                game.sprites.images, 0);
        game.drawText(g2, 24, String.valueOf(game.state.values[0] + 1),
                60 + ii, 7, 0, 4);
      }
      else {
        g2.drawRegion(star2, 26.0F, 7.0F, 26, 7, 26 + 10, 12);
        game.sprites.frames[25].draw(g2, 49.0F, 7.0F, game.sprites.images,
                0);
        game.drawLabel(g2, 24, "", game.state.values[0] + 1, "", 20 + 26,
                7, 0, 4);
      }
      cursorX2 = game.state.values[0];
    }
    if (cursorY2 != game.state.values[1]) {

      if (!Device.isCompactLayout()) {
        g2.drawRegion(star2, 80.0F + (float) ii, 7.0F, 80 + ii, 7, 24 + 10, 12);
        game.sprites.frames[25].draw(g2, 66.0F + (float) ii, 7.0F,
                game.sprites.images, 1);
        game.drawText(g2, 24, String.valueOf(game.state.values[1] + 1),
                18 + 80 + ii, 7, 0, 4);
      }
      else {
        g2.drawRegion(star2, 62.0F, 7.0F, 62, 7, 24 + 10, 12);
        game.sprites.frames[25].draw(g2, 62.0F + 21.0F, 7.0F,
                game.sprites.images, 1);
        game.drawLabel(g2, 24, "", game.state.values[1] + 1, "", 18 + 62,
                7, 0, 4);
      }
      cursorY2 = game.state.values[1];
    }
    int i1 = game.getTicks();
    // j is the hour count, 3600 ticks each; 43200 ticks is 12 hours and picks the second icon
    // frame, e.g. 50400 ticks give j=14, shown as 2 with frame 1.
    int j = i1 / 3600;
    if (timer != j) {

      g2.drawRegion(star2, 100.0F + (float) ii, 3.0F, 100 + ii, 3, 25 + 10, 18);
      int frameId = i1 < 43200 ? 0 : 1;
      game.sprites.frames[27].draw(g2, 100.0F + (float) ii, 3.0F,
              game.sprites.images, frameId);
      game.drawLabel(g2, 29, "", j % 12, "", 100 + ii + 15, 12, 0,
              4);
      game.drawTextAt(g2, 29, "00", 100 + ii + 19, 12);
      game.sprites.frames[29].draw(g2, 100.0F + (float) ii + 15.0F, 12.0F,
              game.sprites.images, 10);
        timer = j;
    }
    // Integer.MAX_VALUE means no icon transition is running; otherwise the two icons slide 24
    // pixels over 15 frames, and score is reset so the settled icon is redrawn once afterwards.
    if (animFrame3 == Integer.MAX_VALUE) {

      int frameId = Game.getIconFrame(game.state.values[1]);
      if (game.isNightMode()) {

        frameId = 4;
      }
      if (score != frameId) {
        game.sprites.frames[37].draw(g2, 1.0F, 0.0F, game.sprites.images,
                frameId);
        score = frameId;
      }
    }
    else {

      int[] iconFrame2 = new int[2];
      if (game.isNightMode()) {

        iconFrame2[0] = 4;
        iconFrame2[1] = Game.getIconFrame(game.state.values[1]);
      }
      else {

        iconFrame2[0] = Game.getIconFrame(game.state.values[1]);
        iconFrame2[1] = 4;
      }
      g2.setClip(1.0F, 1.0F, 24.0F, 21.0F);
      ++animFrame3;
      final int maxHeight = 24;
      int k2 = Easing.interpolate(0, maxHeight, 15, animFrame3,
              50);
      game.sprites.frames[37].draw(g2, 1.0F, k2 - maxHeight, game.sprites.images,
              iconFrame2[0]);
      game.sprites.frames[37].draw(g2, 1.0F, k2, game.sprites.images,
              iconFrame2[1]);
      if (animFrame3 >= 15) {
        animFrame3 = Integer.MAX_VALUE;
      }
      g2.restoreClip();
        score = -1;
    }
    if (startTime != game.state.times[0]) {

      g2.drawRegion(star2, Screen.getWidth() - 5 - 100 + ii, 5.0F, 100 + 35, 5, 100 - ii, 14);
      // A negative time is drawn in red.
      if (game.state.times[0] >= 0L) {
        g2.setColor(Graphics.rgb(255, 255, 255));
      } else {
        g2.setColor(Graphics.rgb(255, 0, 0));
      }

      String datetime = formatTime(game.state.times[0]);
      g2.drawString(datetime,
              Screen.getWidth() - 8 - font.stringWidth(datetime), 6.0F);
        startTime = game.state.times[0];
    }
    uiManager.end(g2);

  }

  private void drawTransferBar() {

      Graphics parentGraphic = uiManager.begin(game.layerId);
      int margin = Screen.getMargin();
      int panelWidth = Screen.getMargin() + 240 + Screen.getMargin();
      panelWidth = Game.alignTo(Screen.getWidth(), panelWidth);
      Graphics g2 = game.prepareLayer(parentGraphic);
      int i = game.state.values[45];
      // State 0 never shows the transfer bar, state 1 shows it only while values[43] is below 100,
      // and every other state always shows it.
      boolean transferring = i == 0 ? false
              : (i == 1
                      ? game.state.values[43] < 100
                      : true);
      int ship = game.state.values[42];
      if (i == 0) {
        ship = game.getFirstSlot();
      }
      boolean selecting = ship == game.getPlayerSlot();
      String text = null;
      if (transferring) {
        if (i == 1) {
          text = "入港中";
        }
        if (i == 3) {
          int waitingCount = 0;
          if (game.maps[1].findUnitAt(137, 1) != null) {
            Vector items = game.maps[1].typeBuckets[1];
            int i_ = 0;
            while (i_ < items.size()) {
              Unit unit = (Unit) items.elementAt(i_);
              if ((unit.actionType == 5)
                      && (unit.actionArg1 != -1)) {
                ++waitingCount;
              }
              ++i_;
            }
            // Events 236 and 239 fire when the waiting count reaches 8 or 16 and their other
            // condition holds; the hasEvent checks keep each from starting again while it exists.
            if (waitingCount >= 8) {
              if (
                      (Flags.has(game.state.values[6], 4))
                      && !game.hasEvent(236)
              ) {
                game.runEvent(236, null, null);
              }
            }
            if ((waitingCount >= 16) && (game.state.values[80] == 1)) {
              if (!game.hasEvent(239)) {
                game.runEvent(239, null, null);
              }
            }
          }
          if (waitingCount == 0) {
            text = "办理乘船手续中";
          }
          else {
            text = formatWaiting(" <0>人等待乘船中", StringUtil
                    .pad(String.valueOf(waitingCount), 2));
          }

        }
        if ((i == 5) || (i == 6)) {
          text = "出港中";
        }
      }
      else {
        text = null;
      }
      // text is compared by reference, so the literal labels match their cached copy, while a
      // newly formatted waiting text always counts as a change.
      boolean needsRedraw = selecting != isSelecting
              || transferring != isDragging
              || ship != shownShip
              || text != hotelSlots;
      if (!needsRedraw) {
        return;
      }
      isSelecting = selecting;
      isDragging = transferring;
      shownShip = ship;
      hotelSlots = text;

      // dotSize scales the 240-pixel design width to the panel width without margins, e.g. an
      // inner width of 360 gives 1.5.
      float dotSize = panelWidth - margin * 2;
      dotSize /= 240.0f;
      g2.setColor(Graphics.rgb(0, 4, 43));
      g2.fillArea(0.0F, Screen.getHeight() - 22, 240.0F * dotSize - 1.0F,
              21.0F);
      if (transferring) {
        Game.drawRepeated(g2, (int) (37.0F * dotSize) + margin,
                Screen.getHeight() - 22,
                game.iconSheet.frames[125], selecting ? 0 : 1, panelWidth
                        - margin * 2 - (int) (37.0F * dotSize), -1);
      }
      else {
        Game.drawRepeated(g2, (int) (117.0F * dotSize) + margin,
                Screen.getHeight() - 22,
                game.iconSheet.frames[126], selecting ? 0 : 1, panelWidth
                        - margin * 2 - (int) (117.0F * dotSize), -1);
      }
      float x2 = margin + 1;
      float y2 = Screen.getHeight() - 22 + 1;
      float barWidth = 116.0F * dotSize;
      if (transferring) {
        barWidth = 36.0F * dotSize;
      }
      g2.setClip(x2, y2, barWidth, 20.0F);
      Game.drawRepeated(g2, (int) x2, (int) y2, game.iconSheet.frames[103],
              game.isNightMode() ? 1 : 0, (int) barWidth, -1);
      g2.restoreClip();
      if (transferring) {
        float x3 = x2 + barWidth + 1.0f;
        float y3 = Screen.getHeight() - 22;
        if (text == null) {
          g2.setColor(Graphics.rgb(255, 255, 255));
          if (selecting) {
            game.iconSheet.drawFrame(g2, x3 + 4.0f * dotSize, y3 + 5.0f,
                    128, 0);
          }
          else {
            game.iconSheet.drawFrame(g2, x3 + 4.0f * dotSize, y3 + 5.0f,
                    128, 1);
          }
          x3 += 36.0f * dotSize;
          if (ship != -1) {
            g2.setColor(Graphics.rgb(255, 255, 255));
            g2.drawStyledString(TextStyle.of("10,,+1"),
                    game.shipTypes[ship].name, x3 + 25.0f * dotSize,
                    y3 + 6, Graphics.rgb(60, 100, 200), 2);
          }
        }
        else {
          x3 += 36.0f * dotSize;
          g2.setColor(Graphics.rgb(30, 30, 30));
          g2.drawStyledString(TextStyle.of("10,,+1"), text, x3 + 11.0f * dotSize,
                  y3 + 6, Graphics.rgb(200, 200, 200), 2);
        }

        if (selecting) {
          int numberOfPassengers = 0;
          int o = 0;
          // Passengers are counted first because with three or more the separators switch frame
          // and the spacing gets tighter.
          while (o < game.passengerSlots.length) {

            if (game.passengerSlots[o] != -1) {
              ++numberOfPassengers;
            }
            ++o;
          }
          x3 += (float) 64.0f * dotSize;
          o = 0;
          while (o < game.passengerSlots.length) {
            if (game.passengerSlots[o] != -1) {
              // A separator goes before every filled slot except index 0.
              if (o != 0) {
                game.iconSheet.drawFrame(g2, x3, y3 + 8,
                        130 + 1,
                        numberOfPassengers >= 3 ? 1 : 0);
                x3 += (float) 11 * dotSize;
                if (numberOfPassengers < 3) {
                  x3 += 4.0f * dotSize;
                }
              }
              game.sprites.drawFrame(g2, x3, y3 + 2, 100 + 1,
                      game.shipTypes[game.passengerSlots[o]].iconId);
              x3 += (float) 13 * 2 * dotSize;
              if (
                      (numberOfPassengers < 3)
              ) {
                x3 += 1.0f * 2 * dotSize;
              }
            }
            ++o;
          }
        }
        else {
          float f4 = (float) game.iconSheet.frames[130].getCell(
                  0, 0)[4] * dotSize;
          Game.drawRepeated(g2, (int) (margin + 170.0f * dotSize - 3.0f
                          * dotSize),
                  (int) (15.0f + y3 - 2.0f),
                  game.iconSheet.frames[130], 0, (int) f4,
                  -1);
        }
      }
      else {
        float x3 = x2 + barWidth + 1.0f * dotSize;
        float y3 = Screen.getHeight() - 22;
        g2.setColor(Graphics.rgb(255, 255, 255));
        if (ship == game.getPlayerSlot()) {
          game.iconSheet.drawFrame(g2, x3 + 4.0f * dotSize, y3 + 6, 127 + 1, 0);
        }
        else {
          game.iconSheet.drawFrame(g2, x3 + 4.0f * dotSize, y3 + 6, 127 + 1, 1);
        }
        game.iconSheet.drawFrame(g2, x3, y3 + 1, 128 + 1, 0);
        x3 += 36.0f * dotSize;
        if (ship != -1) {
          g2.setColor(Graphics.rgb(255, 255, 255));
          g2.drawStyledString(TextStyle.of("10,,+1"), game.shipTypes[ship].name,
                  x3 + 33.0f * dotSize, y3 + 6, Graphics.rgb(60, 100, 200), 2);
          game.sprites.drawFrame(g2, panelWidth - margin - 26.0f * dotSize - 2.0f
                  * dotSize, y3 + 2, 100 + 1, game.shipTypes[ship].iconId);
        }
      }
      Graphics parentGraphic2 = game.finishLayer(g2, 30);
      uiManager.end(parentGraphic2);

  }

  // Returns the screen areas that must be redrawn after scrolling, or null when nothing moved.
  private int[][] computeDirtyRects() {

      Graphics g2 = uiManager.begin(backGraphics);
      boolean smoothScrolling = game.state.values[10] == 1;
      // Integer.MAX_VALUE in dragStartX marks the whole view as dirty; it is set when the height
      // changes and the view plus the 24-pixel top bar reaches 240.
      if ((previousViewHeight != viewHeight)
              && ((viewHeight + 24) >= 240))
      {
        dragStartX = Integer.MAX_VALUE;
      }

      previousViewHeight = viewHeight;
      // viewWidth and viewHeight are static and overwritten only for the length of this call; the
      // finally block puts the old values back.
      int lastViewWidth = viewWidth;
      int lastViewHeight = viewHeight;
      int rects[][];
      try {
        viewWidth = getViewWidth();
        viewHeight = getViewHeight();
        if (smoothScrolling) {
          // Picks the cloud sprite index from values[38], e.g. 250 gives 2 and 350 gives 4-3=1.
          int rainRate = game.state.values[38] / 100;
          if (rainRate >= 3) {
            rainRate = 4 - rainRate;
          }
          if (game.state.values[10] == 0) {
            rainRate = 0;
          }
          int cloudTime = game.state.values[39];
          int offsetTime = game.state.values[44] + game.state.values[56];
          Image cloudImg = game.tileSprites[rainRate];
          // The 40000 bias keeps the numerator positive so that % returns an offset from 0 to 43
          // instead of a negative one, e.g. cloudTime 10, offsetTime 0, scrollX 30 give 19980 % 44
          // = 4 and firstX = -40.
          int startX = (40000 + cloudTime * 2 + offsetTime * 2 - scrollX * 2) / 2 % 44;
          int startY = (cloudTime + 40000 - offsetTime + scrollY * 2) / 2 % 22;
          int firstX = startX - 44;
          // Cloud rows start 24 pixels down, below the status bar, and clipTile cuts each piece to
          // the view.
          for (
                  int y = 24 - startY; y < getViewHeight();
                  y = cloudImg.getHeight() + y
          ) {
            for (int x = firstX; x < getViewWidth(); x = cloudImg.getWidth() + x) {
              int[] rect = game.clipTile(0, 24, viewWidth,
                      viewHeight, x, y, cloudImg.getWidth(), cloudImg.getHeight());
              if ((rect[2] > 0) && (rect[3] > 0)) {
                g2.drawRegion(cloudImg, rect[0], rect[1], rect[0] - x,
                        rect[1] - y, rect[2], rect[3]);
              }
            }
          }
          // The cloud layer is already drawn at this point; null only says the scroll position has
          // not changed since the last call.
          if ((dragStartX == scrollX) && (dragStartY == scrollY)) {
            return null;
          }
          g2 = game.backGraphics;
          if (dragStartX == Integer.MAX_VALUE) {
            rects = new int[][]{{0, 24, viewWidth, viewHeight}};
            game.backImage.fill(0, 0, 0, 0);
          }
          else {
            // x and y are the scroll change since the last call; e.g. dragStartX 100 and scrollX
            // 90 give x=10, so the content moves 10 pixels right and a 10-pixel strip on the left
            // is exposed.
            int x = dragStartX - scrollX;
            int y = dragStartY - scrollY;
            int w = Math.abs(x);
            int h = Math.abs(y);
            int ww = viewWidth - w;
            int currentPanelY = 0;
            if (x < 0) {
              currentPanelY = w + 0;
            }
            int hh = viewHeight - h;
            int bottom = 24;
            if (y < 0) {
              bottom = h + 24;
            }
            // A change larger than the view leaves nothing to reuse, so the whole view is returned
            // as dirty.
            if ((ww >= 0) && (hh >= 0)) {
              // Copy the still visible part into the spare buffer, then swap the two buffers.
              Image spareImage = game.bufferImage;
              Graphics spareGraphics = game.bufferGraphics;
              Image oldImage = game.backImage;
              Graphics oldGraphics = game.backGraphics;
              spareImage.fill(0, 0, 0, 0);
              spareGraphics.drawRegion(
                      oldImage, currentPanelY + x,
                      bottom + y,
                      currentPanelY, bottom,
                      ww, hh
              );
              game.backImage = spareImage;
              game.backGraphics = spareGraphics;
              game.bufferImage = oldImage;
              game.bufferGraphics = oldGraphics;
              g2 = game.backGraphics;
              Vector v = new Vector();
              // The horizontal and vertical strips may overlap at a corner; both are returned and
              // the shared corner is drawn twice.
              if (x < 0) {
                v.addElement(new int[]{viewWidth - w, 24, w, viewHeight});
              }
              else if (x > 0) {
                v.addElement(new int[]{0, 24, w, viewHeight});
              }
              if (y < 0) {
                v.addElement(new int[]{0, viewHeight + 24 - h, viewWidth, h});
              }
              else if (y > 0) {
                v.addElement(new int[]{0, 24, viewWidth, h});
              }
              rects = new int[v.size()][];
              for (int k = 0; k < v.size(); ++k) {
                rects[k] = (int[]) v.elementAt(k);
              }
            }
            else {
              rects = new int[][]{{0, 24, viewWidth, viewHeight}};
            }
          }
        }
        else {
          if (dragStartX == Integer.MAX_VALUE) {
            rects = new int[][]{{0, 24, viewWidth, viewHeight}};
          }
          else {
            int x = dragStartX - scrollX;
            int y = dragStartY - scrollY;
            int w = Math.abs(x);
            int h = Math.abs(y);
            int currentPanelY = 0;
            int bottom = 24;
            int ww = viewWidth - w;
            if (x < 0) {
              currentPanelY = w + 0;
            }
            int hh = viewHeight - h;
            if (y < 0) {
              bottom = h + 24;
            }
            if ((ww >= 0) && (hh >= 0)) {
              // With no change nothing is copied and the dirty list stays empty.
              if ((x != 0) || (y != 0)) {
                g2.copyArea(currentPanelY, bottom, ww, hh, x, y);
              }
              Vector v = new Vector();
              if (x < 0) {
                v.addElement(new int[]{viewWidth - w, 24, w, viewHeight});
              }
              else if (x > 0) {
                v.addElement(new int[]{0, 24, w, viewHeight});
              }
              if (y < 0) {
                v.addElement(new int[]{0, viewHeight + 24 - h, viewWidth, h});
              }
              else if (y > 0) {
                v.addElement(new int[]{0, 24, viewWidth, h});
              }
              rects = new int[v.size()][];
              for (int k = 0; k < v.size(); ++k) {
                rects[k] = (int[]) v.elementAt(k);
              }
            }
            else {
              rects = new int[][]{{0, 24, viewWidth, viewHeight}};
            }
          }
          // Only this path fills the exposed areas with the background colour; the smooth path
          // leaves them to be drawn by the caller.
          g2.setColor(game.getBackgroundColor());
          for (int k = 0; k < rects.length; ++k) {
            g2.fillRect(rects[k][0], rects[k][1], rects[k][2], rects[k][3]);
          }
        }
        // Remembers the position so the next call reports only the change from here.
        dragStartX = scrollX;
        dragStartY = scrollY;
      }
      finally
      {
        uiManager.end(g2);
        viewWidth = lastViewWidth;
        viewHeight = lastViewHeight;
      }
      return rects;
  }

    private int[] getVisibleRange() {

        int[] results = null;
        // attackTargetLevel -1 means no selection anchor; callers count nothing in that case.
        if (attackTargetLevel == -1) {
            results = null;
        } else {
            Tile[][] grid = game.maps[0].getFloorTiles(hoverIndex);
            int centerCellX = activeSlot;
            int centerCellY = attackTargetLevel;
            int x = game.state.values[4];
            int y = game.state.values[5] + CityMap.cellToPixel(hoverIndex);
            int[] cell = game.maps[0].pixelToCell(x, y);
            // The centre cell is clamped into the grid so the rectangle never leaves the floor.
            int cellX = Game.clamp(cell[0], 0, grid[0].length - 1);
            int cellY = Game.clamp(cell[1], 0, grid.length - 1);
            int left = centerCellX < cellX ? centerCellX : cellX;
            int top = centerCellY < cellY ? centerCellY : cellY;
            int right = centerCellX < cellX ? cellX : centerCellX;
            int bottom = centerCellY < cellY ? cellY : centerCellY;
            // Result is {left, top, width, height} in cells, each size at least 1, e.g. anchor
            // (2,5) and centre cell (4,3) give {2,3,3,3}; the shared array is overwritten on the
            // next call.
            cursorOffset[0] = left;
            cursorOffset[1] = top;
            cursorOffset[2] = right - left + 1;
            cursorOffset[3] = bottom - top + 1;
            results = cursorOffset;
        }
        return results;

    }
}
