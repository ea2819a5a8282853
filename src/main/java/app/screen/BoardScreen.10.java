package app.screen;

import core.Game;

import data.Building2;

import app.game.CityMap;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import kairo.android.geom.Bounds;
import kairo.android.input.TouchEvent;
import kairo.android.math.vector.Vector3f;
import kairo.android.ui.Device;
import kairo.android.ui.Graphics;
import kairo.android.ui.IApplication;
import kairo.android.ui.Image;
import kairo.android.util.Bits;
import kairo.android.util.ObjectList;
import kairo.base.debug.DebugFlags;

public final class BoardScreen extends BasePanel {
   private int placingType;
   private int[][] topFloor;
   private boolean[][] placeable;
   private int[][] cellMarks;
   private boolean[][] placeableInitial;
   private int pendingCount;
   private int placeStep;
   private FacilityPanel ratingPanel;
   private FacilityPanel menuPanel;
   private int tickCount;
   private int scrollY;
   private int selectedFloor;
   private int lastFrame;
   private long frameTime;
   private int pinchScale;
   private boolean busy;
   private int touchStartX;
   private int touchStartY;
   private boolean touchStill;
   private int touchMoveCount;
   private boolean flingMoved;
   private boolean saveRequested;
   private int viewFloor;
   private int selectedIndex;
   private int selectedSubIndex;
   private int moveFromFloor;
   private int moveFromX;
   private int moveFromY;
   private int scrollDelay;
   private int hoverTile;
   private Tile targetTile;
   private int targetStep;
   private int targetStartX;
   private int targetStartY;
   private Vector commandQueue;
   private int updateState;
   private int updateStep;
   private int animFrame3;
   private int placeX;
   private int placeY;
   private int placeBuilding;
   private int floorFade;
   private boolean dragging;
   private boolean cursorGrabbed;
   public int mode;
   public int scrollX;
   public int cameraFocus;
   public int frameCount;
   public Unit trackedUnit;
   public boolean hasFocus;
   public Unit hoverUnit;
   public int lastScrollX;
   public int lastScrollY;
   public int lastFloor;
   public long lastDrawTime;
   public int lastZoom;
   public int zoom;
   private Vector3f scrollVelocity = new Vector3f();
   private Vector3f scrollAccel = new Vector3f();
   private ObjectList touchHistory = new ObjectList();
   // x, y and floor of the cell under the cursor
   private int[] cursorCell = new int[3];
   private Game game = Game.getInstance();
   private Device input = Device.getInstance();
   private Session session = Session.getInstance();

   /**
    * The queued command is the args prefixed with 3. A null or empty args queues just {3}.
    */
   public final void addCommand(int[] args) {
      int count = args == null ? 0 : args.length;
      int[] command = new int[count + 1];
      command[0] = 3;
      if (count > 0) {
         System.arraycopy(args, 0, command, 1, count);
      }

      this.commandQueue.addElement(command);
   }

   /**
    * The flag argument is ignored. Placement always starts with a fresh grid and no source tile.
    */
   public final boolean startPlacement(int type, boolean flag) {
      return this.preparePlacement(type, true, (Tile)null);
   }

   public final boolean startMove(Tile tile) {
      CityMap map = this.game.maps[0];
      int columns = map.columns();
      int rows = map.rows();
      // The grids are reallocated only when the map size differs from the last call. Otherwise
      // their contents are overwritten below.
      if (this.placeable == null || this.placeable.length != rows || this.placeable[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.placeable = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
      }

      if (this.cellMarks == null || this.cellMarks.length != rows || this.cellMarks[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.cellMarks = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      if (this.topFloor == null || this.topFloor.length != rows || this.topFloor[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.topFloor = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      if (tile == null) {
         int lowest = map.lowestFloor();

         for (int row = 0; row < this.placeable.length; ++row) {
            for (int col = 0; col < this.placeable[row].length; ++col) {
               this.placeable[row][col] = false;
               this.topFloor[row][col] = this.game.save.values[37];

               // Each column is scanned from the shown floor downward. topFloor keeps the shown
               // floor when the column holds no cell other than type 109.
               for (int floor = this.game.save.values[37]; floor >= lowest; --floor) {
                  Tile cell = map.floors[floor].cells[row][col];
                  if (cell != null && cell.type() != 109) {
                     this.topFloor[row][col] = floor;
                     this.placeable[row][col] = false;
                     // In a move with no tile, a cell is a target only if its top cell has flag
                     // 65536 and is neither category 16 nor 1.
                     if (cell.hasFlag(65536) && cell.category() != 16 && cell.category() != 1) {
                        this.placeable[row][col] = true;
                     }
                     break;
                  }
               }
            }
         }

         if (this.placeableInitial == null || this.placeableInitial.length != rows || this.placeableInitial[0].length != columns) {
            int[] dims = new int[]{rows, columns};
            this.placeableInitial = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
         }

         // placeableInitial keeps a copy of the grid as first computed.
         for (int row = 0; row < this.placeableInitial.length; ++row) {
            for (int col = 0; col < this.placeableInitial[row].length; ++col) {
               this.placeableInitial[row][col] = this.placeable[row][col];
            }
         }

         // -1 in the origin fields means nothing is being moved. The tap handler then posts
         // nothing in mode 4.
         this.moveFromFloor = -1;
         this.moveFromX = -1;
         this.moveFromY = -1;
         this.placingType = -1;
      } else {
         // The move origin is the tile's base, not the tile that was touched.
         Tile base = tile.base();
         this.moveFromFloor = base.floor;
         this.moveFromX = base.x;
         this.moveFromY = base.y;
         this.placingType = base.type();
         this.preparePlacement(this.placingType, false, base);
      }

      this.setMode(4);
      this.placeStep = 0;
      this.trackedUnit = null;
      this.hasFocus = false;
      this.hoverUnit = null;
      this.busy = false;
      return true;
   }

   @Override
   public final boolean onTouch(TouchEvent event) {
      // Events from any device type other than 17 return true here without being handled.
      if (event.device.type != 17) {
         return true;
      } else {
         int action = event.action;
         // Screen to world: zoom is a percentage and the top 24 pixels are the strip drawn in
         // initMap. At zoom 200, event.x 50 maps to scrollX + 25.
         int touchX = this.scrollX + event.x * 100 / this.zoom;
         int touchY = this.scrollY + (event.y - 24) * 100 / this.zoom;
         float moveX = (float)(event.dx * 100 / this.zoom);
         float moveY = (float)(event.dy * 100 / this.zoom);
         touchSwitch:
         switch(action) {
         case 0:
            this.touchHistory.clear();
            this.scrollVelocity.set(0.0F, 0.0F, 0.0F);
            this.dragging = true;
            this.cursorGrabbed = false;
            this.scrollDelay = 40;
            this.touchStartX = event.x;
            this.touchStartY = event.y;
            this.busy = false;
            this.touchStill = true;
            this.touchMoveCount = 0;
            if (this.mode == 0) {
               this.game.save.values[4] = touchX;
               this.game.save.values[5] = touchY;
               Tile cursor = this.findCellAtCursor();
               Unit nearest = this.findNearestPiece();
               if (nearest == null) {
                  if (this.trackedUnit != null) {
                     if (cursor != null && cursor.hasFlag(16)) {
                        this.trackedUnit = null;
                     }

                     // A tracked unit is dropped when the press lands on a flag-16 cell or
                     // hoverTile has run out.
                     if (this.hoverTile <= 0) {
                        this.trackedUnit = null;
                     }
                  }
                  break;
               }

               if (this.trackedUnit != nearest) {
                  // A newly picked unit gets hoverTile 6 and is announced to the stage with event
                  // 2.
                  this.trackedUnit = nearest;
                  this.hoverTile = 6;
                  this.hasFocus = false;
                  Stage.post(2, 0, 0, -1, null).data = this.trackedUnit;
               }
               break;
            } else if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 4) {
               if (this.mode == 7) {
                  this.cursorGrabbed = false;
                  Tile touched = this.findCellAt(touchX, touchY);
                  Tile cursor = this.findCellAtCursor();
                  if (touched != null && cursor != null) {
                     byte cellX = touched.x;
                     byte cellY = touched.y;
                     // The cursor is grabbed by touching its own cell or a point near it. Grabbing
                     // clears dragging, so later moves go to the cursor instead of the view.
                     if (cellX == cursor.x && cellY == cursor.y || this.isNearCell(cursor.floor, cursor.x, cursor.y, touchX, touchY)) {
                        this.cursorGrabbed = true;
                        this.dragging = false;
                     }
                  }
               } else if (this.mode == 6) {
                  this.cursorGrabbed = false;
               }
               break;
            } else {
               this.cursorGrabbed = false;
               Tile touched = this.findCellAt(touchX, touchY);
               if (touched != null) {
                  byte cellX = touched.x;
                  byte cellY = touched.y;
                  Tile cursor = this.findCellAtCursor();
                  int[] cell;
                  if (cursor != null) {
                     cell = this.cursorCell;
                     cell[0] = cursor.x;
                     cell[1] = cursor.y;
                     cell[2] = cursor.floor;
                  } else {
                     cell = null;
                  }

                  if (cell != null && (cellX == cell[0] && cellY == cell[1] || this.isNearCell(cell[2], cell[0], cell[1], touchX, touchY))) {
                     this.cursorGrabbed = true;
                     this.dragging = false;
                     if (this.mode == 2 && this.selectedIndex == -1) {
                        // The dummy entry makes touchHistory non-empty, so the tap that ends this
                        // press skips the tap handling under case 5.
                        this.touchHistory.add(new int[]{0, 0});
                        this.input.clear(1048576);
                     }
                  }
               }
               break;
            }
         case 1:
            // The release velocity is the difference between this move and the newest sample. It
            // is set only while the view itself is being dragged.
            if (this.touchHistory.size > 0 && this.dragging) {
               int[] first = (int[])this.touchHistory.items[0];
               this.scrollVelocity.set((float)((int)moveX - first[0]), 0.0F, (float)((int)moveY - first[1]));
               this.scrollAccel.set(0.0F, 0.0F, 0.0F);
            }

            this.dragging = false;
            break;
         case 4:
         case 6:
         case 9:
         case 10:
         case 11:
         default:
            break;
         case 5:
            // A tap counts only when no move was recorded since the press.
            if (this.touchHistory.size == 0) {
               if (this.mode == 0) {
                  if (this.trackedUnit != null) {
                     if (this.hasFocus) {
                        int tapX = this.scrollX + event.x * 100 / this.zoom;
                        int tapY = this.scrollY + (event.y - 24) * 100 / this.zoom;
                        // Hit box 26 wide and 38 tall, centred on posX and standing on posY,
                        // raised by the jump height.
                        if (this.trackedUnit.isVisible() && Bounds.contains(tapX, tapY, (int)this.trackedUnit.posX - 13, (int)(this.trackedUnit.posY - 38.0F - this.trackedUnit.jumpHeight()), 26, 38)) {
                           this.input.clear(1048576);
                        }
                     } else {
                        this.game.save.values[4] = this.scrollX + this.getViewWidth() / 2;
                        this.game.save.values[5] = this.scrollY + this.getViewHeight() / 2;
                        this.trackUnit(this.trackedUnit);
                        // Bit 1024 of save slot 6 records that this hint was shown, so it appears
                        // only once.
                        if (!Bits.has(this.game.save.values[6], 1024)) {
                           this.openPanel(FacilityPanel.createTranslated(0, "\u5f00\u59cb\u8ffd\u8e2a\u884c\u4eba\u3002<br>\u518d\u6b21\u70b9\u51fb\u8be5\u4eba\u53ef\u4ee5\u67e5\u770b\u8be6\u7ec6\u4fe1\u606f\u3002", ""));
                           this.game.save.values[6] |= 1024;
                        }
                     }
                  } else {
                     this.input.clear(1048576);
                  }
               }

               if (this.cursorGrabbed) {
                  this.input.clear(1048576);
                  Tile cursor = this.findCellAtCursor();
                  // In move mode a placement is posted only when the target cell is placeable and
                  // differs from the origin in floor, x or y. Dropping a piece back where it was
                  // posts nothing.
                  boolean movedElsewhere = this.mode == 4 && this.placingType != -1 && this.moveFromFloor != -1 && cursor != null && this.placeable[cursor.y][cursor.x] && (cursor.floor != this.moveFromFloor || cursor.x != this.moveFromX || cursor.y != this.moveFromY);
                  // placeable is indexed [y][x], that is row first.
                  if (this.mode == 1 && cursor != null && this.placeable[cursor.y][cursor.x] || this.mode == 4 && movedElsewhere) {
                     Building2 building = this.game.buildings[this.placingType];
                     // Kinds 116 and 117 never post a placement from a tap.
                     if (building.kind != 116 && building.kind != 117) {
                        Stage.post(3, 0, 0, -1, null).data = new int[]{cursor.x, cursor.y, this.placingType, cursor.floor};
                     }
                  }
                  break;
               }

               if (this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 7 && this.mode != 4) {
                  if (this.mode == 8) {
                     Tile touched = this.findCellAt(this.scrollX + event.x * 100 / this.zoom, this.scrollY + (event.y - 24) * 100 / this.zoom);
                     // Only taps on the floor currently shown are tested against the pattern.
                     if (touched != null && touched.floor == this.game.save.values[37]) {
                        byte cellX = touched.x;
                        byte cellY = touched.y;
                        Building2 building = this.game.buildings[this.placeBuilding];
                        // This is placeX - width: with width 3 and placeX 10 the pattern starts at
                        // 7.
                        int originX = this.placeX - (building.width - 1) - 1;
                        int originY = this.placeY - (building.height - 1) - 1;
                        int[][][] pattern = Unit2.Lib;

                        for (int row = 0; row < pattern.length; ++row) {
                           for (int col = 0; col < pattern.length; ++col) {
                              if (pattern[row][col] != null && originX + col == cellX && originY + row == cellY) {
                                 this.input.clear(1048576);
                                 break touchSwitch;
                              }
                           }
                        }
                     }
                  }
                  break;
               }

               Tile touched = this.findCellAt(this.scrollX + event.x * 100 / this.zoom, this.scrollY + (event.y - 24) * 100 / this.zoom);
               // While a selection is active in mode 2, taps on any other floor are ignored.
               if (touched != null && this.mode == 2 && this.selectedIndex != -1 && this.selectedFloor != touched.floor) {
                  touched = null;
               }

               if (touched != null) {
                  this.game.save.values[4] = this.scrollX + this.getViewWidth() / 2;
                  this.game.save.values[5] = this.scrollY + this.getViewHeight() / 2;
                  if (touched != null) {
                     if (this.game.save.values[37] != touched.floor) {
                        this.setFacing(touched.floor);
                     }

                     this.trackedUnit = null;
                     this.hoverUnit = null;
                     this.targetTile = touched;
                     this.targetStep = 0;
                     this.targetStartX = this.game.save.values[4];
                     this.targetStartY = this.game.save.values[5];
                     this.hasFocus = false;
                     this.busy = true;
                  }
               }
            }
            break;
         case 8:
            // The press stops counting as still once it strays 4 pixels from its start on either
            // axis. It stays that way until the next press.
            if (!this.touchStill || Math.abs(this.touchStartX - event.x) >= 4 || Math.abs(this.touchStartY - event.y) >= 4) {
               this.touchStill = false;
               if (this.dragging) {
                  // 625 is 25 squared, so a single move longer than 25 world units counts as a
                  // fling. onUpdate then runs one step for that frame.
                  if (moveX * moveX + moveY * moveY > 625.0F) {
                     this.flingMoved = true;
                  }

                  this.scrollDelay = 0;
                  // In the cursor modes a drag moves the cursor point, and centerView keeps the
                  // view around it. In the other modes it scrolls the view directly.
                  if (this.mode != 6 && this.mode != 1 && this.mode != 2 && this.mode != 3 && this.mode != 7 && this.mode != 4) {
                     this.setViewOffset(this.scrollX - (int)moveX, this.scrollY - (int)moveY);
                  } else {
                     this.centerView(this.game.save.values[4] - (int)moveX, this.game.save.values[5] - (int)moveY);
                  }
               }

               if (this.cursorGrabbed) {
                  this.game.save.values[4] = touchX;
                  this.game.save.values[5] = touchY;
               }

               if (this.mode == 1 || this.mode == 2 || this.mode == 3 || this.mode == 7 || this.mode == 4) {
                  this.scrollDelay = 40;
               }

               // keeps the last five moves, newest first, reusing the oldest array
               int[] sample;
               // The history is capped at five samples. Once full, the oldest array is taken off
               // the end and reused as the newest.
               if (this.touchHistory.size < 5) {
                  sample = new int[]{(int)moveX, (int)moveY};
               } else {
                  sample = (int[])this.touchHistory.last();
                  sample[0] = (int)moveX;
                  sample[1] = (int)moveY;
                  this.touchHistory.setSize(this.touchHistory.size - 1);
               }

               this.touchHistory.insert(sample, 0);
            }
            break;
         case 12:
            this.cursorGrabbed = false;
            // pinchScale runs from getRowHeight() to 240. It starts at 120 in onEnter, so zoom
            // does not change until the pinch moves it 20 either way.
            this.pinchScale = Game.clamp(this.pinchScale + event.scale, this.getRowHeight(), 240);
            int scale = this.pinchScale;
            // A dead zone above 100: pinchScale 120 gives zoom 100, 180 gives 140 and 240 gives
            // 200. Below 100 zoom equals pinchScale.
            this.setZoom(scale > 100 ? Game.max(scale - 40, 100) : scale);
            this.dragging = false;
         }

         return false;
      }
   }

   public final void setFacing(int floor) {
      this.game.save.values[37] = floor;
      // A floor change restarts floorFade. -1 becomes 0, and values of 45 or more are mirrored, so
      // 48 becomes -3. Below 5 it becomes 0, otherwise 5.
      if (this.floorFade == -1) {
         this.floorFade = 0;
      } else if (this.floorFade >= 45) {
         this.floorFade = 45 - this.floorFade;
      } else if (this.floorFade < 5) {
         this.floorFade = 0;
      } else {
         this.floorFade = 5;
      }

      this.game.maps[0].dirty = true;
      this.resetBest();
   }

   @Override
   public final void onViewSize(int width, int height) {
      super.onViewSize(width, height);
   }

   public final void getBuildingSprite(Unit unit) {
      this.enterScene(unit, false);
   }

   public final void followTarget(Tile tile) {
      if (tile != null) {
         if (this.game.save.values[37] != tile.floor) {
            this.setFacing(tile.floor);
         }

         this.trackedUnit = null;
         this.hoverUnit = null;
         this.targetTile = tile;
         this.targetStep = 0;
         this.targetStartX = this.game.save.values[4];
         this.targetStartY = this.game.save.values[5];
         this.setMode(5);
         this.hasFocus = false;
      }

   }

   @Override
   public final boolean onEnter() {
      super.onEnter();
      this.input.clear();
      this.zoom = 100;
      this.pinchScale = 120;
      this.initMap();
      this.menuPanel = new FacilityPanel(2, 5, 25);
      this.centerView(this.game.save.values[4], this.game.save.values[5]);
      this.setMode(0);
      this.commandQueue = new Vector<>();
      this.animFrame3 = Integer.MAX_VALUE;
      this.cameraFocus = -1;
      if (this.game.save.values[18] == 0) {
         this.game.save.values[18] = 1;
      }

      this.floorFade = -1;
      if (this.game.pendingEvent != null) {
         this.game.resolvePending();
      }

      Music.play(this.game.config.values[12]);
      super.onViewSize(393216, super.getParam(393216, 0));
      return true;
   }

   @Override
   public final boolean onUpdate() throws IOException, InterruptedException {
      super.onUpdate();
      boolean handled;
      // A status of 100 on the rating panel suspends the session and opens the store page.
      if (this.ratingPanel != null && this.ratingPanel.status == 100) {
         this.session.suspend();
         String packageName = IApplication.getActivity().getPackageName();
         // store link uses the package name without its last character
         Device.openUrl("market://details?id=" + packageName.substring(0, packageName.length() - 1));
         handled = true;
      } else {
         if (this.input.isPressed(4) && this.game.config.values[11] == 1) {
            this.game.save.values[11] = (this.game.save.values[11] + 1) % 2;
         }

         // Two steps per frame only when the toggle in save slot 11 is on. Modes other than 0 and
         // 6, or a fling this frame, force one step.
         int steps = this.game.save.values[11] == 1 ? 2 : 1;
         if (this.mode != 0 && this.mode != 6) {
            steps = 1;
         }

         this.updateState = 1;
         this.updateStep = 0;
         boolean moved = this.flingMoved;
         this.flingMoved = false;
         if (moved) {
            steps = 1;
         }

         if (this.game.checkFlag(8)) {
            handled = this.openPanel(this.menuPanel);
         } else if (this.game.checkFlag(7)) {
            handled = this.openPanel(new FacilityPanel(8));
         } else {
            if (this.game.checkFlag(19)) {
               this.setMode(6);
            }

            if (this.mode == 9) {
               int lowest = this.game.maps[0].lowestFloor();
               if (this.input.isRepeated(131072)) {
                  ++this.viewFloor;
               }

               if (this.input.isRepeated(524288)) {
                  --this.viewFloor;
               }

               // The floor choice wraps. Going below the lowest floor goes to the top, and going
               // past the top goes back to the lowest.
               if (this.viewFloor < lowest) {
                  this.viewFloor = this.game.maps[0].floors.length - 1;
               }

               if (this.viewFloor >= this.game.maps[0].floors.length) {
                  this.viewFloor = lowest;
               }

               // Mode 9 ends the update here each frame until flag 3 is set.
               if (!this.game.checkFlag(3)) {
                  return true;
               }

               this.setMode(0);
            }

            if (this.input.isPressed(8388608)) {
               DebugFlags.enabled = !DebugFlags.enabled;
            }

            // Event 222 fires once building 143 is owned, and only if it has not happened yet.
            if (!this.game.hasEvent(222) && this.game.buildings[143].owned == 1) {
               this.game.triggerEvent(222, null, null);
            }

            long start = System.currentTimeMillis();

            // Game.canStep may stop the loop before all steps run.
            for (int step = 0; step < steps && Game.canStep(this); ++step) {
               this.processFrame(step);
            }

            // A save asked for during the steps is written once, after all of them.
            if (this.saveRequested) {
               this.game.saveGame(true);
               this.saveRequested = false;
            }

            this.frameTime = System.currentTimeMillis() - start;
            this.updateState = -1;
            // The modulus keeps the counter non-negative: at 2147483646 the next value is 0.
            this.frameCount = (this.frameCount + 1) % 2147483647;
            handled = true;
         }
      }

      return handled;
   }

   public final void centerView(int x, int y) {
      CityMap map = this.game.maps[0];
      int right = map.left + map.pixelWidth;
      int bottom = map.top + map.pixelHeight;
      // The cursor point stays 6 pixels inside the map edge, and a further 22 at the bottom.
      this.game.save.values[4] = Game.clamp(x, map.left, right - 6);
      this.game.save.values[5] = Game.clamp(y, map.top, bottom - 6 - 22);
      this.scrollX = Game.clamp(this.game.save.values[4] - this.getViewWidth() / 2, map.left, right - this.getViewWidth());
      // The lower bound is applied first and the upper second. When the map is shorter than the
      // view, the bottom edge wins.
      this.scrollY = Game.max(this.game.save.values[5] - this.getViewHeight() / 2, map.top);
      this.scrollY = Game.min(this.scrollY, bottom - this.getViewHeight());
   }

   @Override
   public final boolean onExit() {
      super.onExit();
      if (this.game.mapGraphics != null) {
         this.game.mapGraphics.dispose();
      }

      this.game.mapGraphics = null;
      if (this.game.mapImage != null) {
         this.game.mapImage.dispose();
      }

      this.game.mapImage = null;
      Music.stop();
      return true;
   }

   public final void initMap() {
      // The graphics is disposed along with the image, so both must be set together.
      if (this.game.mapImage != null) {
         this.game.mapGraphics.dispose();
         this.game.mapImage.dispose();
      }

      this.game.mapImage = Image.create(Stage.width(), Stage.height());
      this.game.mapGraphics = this.game.mapImage.getGraphics();
      // -1 in these fields matches no real scroll position, floor or zoom.
      this.lastScrollX = -1;
      this.lastScrollY = -1;
      this.lastFloor = -1;
      this.lastDrawTime = -1L;
      this.lastZoom = -1;
      this.lastFrame = -1;
      Graphics graphics = this.game.mapGraphics;
      graphics.setColor(this.game.backgroundColor());
      graphics.fillRect(0.0F, 0.0F, this.game.mapImage.getWidth(), this.game.mapImage.getHeight());
      int[] frame = this.game.sprites.frames[5].get(0, 0);
      Image sheet = this.game.sprites.images[frame[1]];
      // top strip: left piece, middle piece repeated across the width, right edge
      graphics.drawRegion(sheet, 0.0F, 0.0F, 0, 0, 26, frame[5]);
      int width;
      // The middle piece runs from x 26 to frame[4] - 2, so a 64-wide frame repeats 36-pixel
      // pieces. Clamping the width to at least 1 keeps the loop advancing.
      for (int left = 26; left < Stage.width(); left += width) {
         width = Game.clamp(frame[4] - 2 - 26, 1, Stage.width() - left);
         graphics.drawRegion(sheet, left, 0.0F, 26, 0, width, frame[5]);
      }

      // The last 2 pixels of the frame close the strip at the right edge of the stage.
      graphics.drawRegion(sheet, Stage.width() - 2, 0.0F, frame[4] - 2, 0, 2, frame[5]);
      this.resetBest();
   }

   public final boolean refreshMap() {
      CityMap map = this.game.maps[0];
      this.setMode(3);
      this.selectedIndex = -1;
      this.selectedSubIndex = -1;
      int columns = map.columns();
      int rows = map.rows();
      if (this.placeable == null || this.placeable.length != rows || this.placeable[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.placeable = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
      }

      if (this.cellMarks == null || this.cellMarks.length != rows || this.cellMarks[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.cellMarks = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      if (this.topFloor == null || this.topFloor.length != rows || this.topFloor[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.topFloor = (int[][])Array.newInstance(Integer.TYPE, dims);
      }

      int lowest = map.lowestFloor();

      for (int row = 0; row < this.placeable.length; ++row) {
         for (int col = 0; col < this.placeable[row].length; ++col) {
            this.placeable[row][col] = false;
            this.topFloor[row][col] = this.game.save.values[37];

            for (int floor = this.game.save.values[37]; floor >= lowest; --floor) {
               Tile cell = map.floors[floor].cells[row][col];
               if (cell != null && cell.type() != 109) {
                  this.topFloor[row][col] = floor;
                  // In refresh mode a cell is a target when its top cell has flag 8 and any
                  // requirements of its kind are met.
                  this.placeable[row][col] = cell.hasFlag(8);
                  if (this.placeable[row][col] && cell.info().requirements.length > 0) {
                     this.placeable[row][col] = this.game.meetsRequirements(cell.info().requirements);
                  }
                  break;
               }
            }
         }
      }

      if (this.placeableInitial == null || this.placeableInitial.length != rows || this.placeableInitial[0].length != columns) {
         int[] dims = new int[]{rows, columns};
         this.placeableInitial = (boolean[][])Array.newInstance(Boolean.TYPE, dims);
      }

      for (int row = 0; row < this.placeableInitial.length; ++row) {
         for (int col = 0; col < this.placeableInitial[row].length; ++col) {
            this.placeableInitial[row][col] = this.placeable[row][col];
         }
      }

      this.trackedUnit = null;
      this.hasFocus = false;
      this.hoverUnit = null;
      this.busy = false;
      return true;
   }

   /**
    * Width in world units. At a stage width of 480 and zoom 200 this is 240.
    */
   public final int getViewWidth() {
      return (Stage.width() - 0) * 100 / this.zoom;
   }

   public final int getViewHeight() {
      // The 24-pixel top strip is not part of the map view.
      return (Stage.height() - 24) * 100 / this.zoom;
   }

   public final int getOffsetX() {
      return 0 - this.scrollX;
   }

   public final int getOffsetY() {
      return 24 - this.scrollY;
   }

   @Override
   public final String toString() {
      return "GameForm:" + this.mode + "," + this.updateState + "," + this.updateStep;
   }
}
