package app.screen;

import data.BuildingType;
import data.CharacterType;
import data.Guest;
import data.Port;
import data.Reward;
import game.Game;
import java.util.Vector;
import kairo.android.common.Bits;
import kairo.android.ui.Input;
import kairo.android.ui.TextBox;
import kairo.android.util.Tween;
import app.game.CityMap;
import world.Room;
import world.ScheduledEvent;
import app.game.Tile;
import app.game.Unit;

/**
 * Board panel that runs the simulation each frame and handles the edit modes. Modes: 0 browse, 1
 * single build, 2 area build, 3 remove, 4 move, 5 glide, 6 floor choice, 7 cabin choice, 8 stair
 * confirm.
 */
public final class BoardScreen extends BasePanel {
   private static final int[][] ROOM_LAYOUT = new int[][]{{19, 8}, {19, 3}, {0, 3}, {19, 3}, {19, 3}, {0, 0}, {3, 3}, {19, 0}, {0, 3}, {0, 3}};
   private static int viewWidth = 240;
   private static int viewHeight = 216;
   private static final String[] messages = new String[]{"\u8bf7\u9009\u62e9\u623f\u95f4", "\u9009\u62e9\u5ba1\u67e5\u5458\u4f4f\u5bbf\u7684\u623f\u95f4\u5427"};
   private int selectedIndex;
   /**
    * lastVisibleLevel, reachable and cellCounts are indexed [row][col].
    */
   private int[][] lastVisibleLevel;
   private boolean[][] reachable;
   private int[][] cellCounts;
   private int animFrame;
   private boolean[][] occupiedSlots;
   private int lastCol;
   private int lastRow;
   private Camera pendingCamera;
   private Camera returnCamera;
   private int tickCount;
   private int dragStartX;
   private int dragStartY;
   private int dragEndX;
   private int areaType;
   private int areaLayer;
   private String hotelSlots;
   private boolean busy;
   private int anchorIndex;
   private int messageIndex;
   private String currentMessage;
   private int infoCooldown;
   /**
    * areaCol is -1 while no area anchor is set.
    */
   private int areaCol;
   private int areaRow;
   /**
    * moveLayer is -1 while no room is being moved.
    */
   private int moveLayer;
   private int moveCol;
   private int moveRow;
   private int panCooldown;
   private int focusTimer;
   private Tile panTile;
   private int animStep;
   private int animStartX;
   private int animStartY;
   private Vector pendingEvents;
   private int debugStep;
   private int cancelDelay;
   private Guest guest;
   private Unit guestUnit;
   private int roomResult;
   private int stairCol;
   private int stairRow;
   private int stairError;
   private int stairType;
   public int mode;
   public int buildTimer;
   public int nextMode;
   public int frameCounter;
   public Unit focus;
   public boolean hasFocus;
   public Unit hoverUnit;
   public boolean autoMode;
   public int clickCount;
   public int cursorX2;
   public int cursorY2;
   public int timer;
   public long startTime;
   public int score;
   public int zoom;
   private Game game = Game.getInstance();
   private Input uiManager = Input.getInstance();
   private Session sceneManager = Session.getInstance();

   /**
    * Advances the board by one frame. Only step 0 reads input; any other step just simulates, and
    * returns false at once if another scene is current. true means the frame finished, or that it
    * is waiting on a pending camera. false means an event fired and the rest of the frame was
    * skipped. Where openCamera is returned, its result is passed on.
    */
   private boolean tick(int step) {
      // 24 pixels of display height are kept out of the board view.
      viewWidth = Display.width() - 0;
      viewHeight = Display.height() - 24;
      // debugStep records how far the last tick got
      this.debugStep = 1;
      // Selection and hover are cleared each frame so only what this frame sets survives. The
      // current phase is also passed back to setPhase.
      this.game.selectedUnitId = -1;
      this.game.selectedObject = null;
      this.game.hoverRow = -1;
      this.game.hoverCol = -1;
      this.game.setPhase(this.game.getPhase());
      this.debugStep = 2;
      // While a camera is pending, extra steps return true with nothing done. The step 0 frame
      // drops it and carries on.
      if (this.pendingCamera != null) {
         if (step > 0) {
            return true;
         }

         this.pendingCamera = null;
      }

      this.debugStep = 3;
      // The modulo wraps the counter to 0 on reaching Integer.MAX_VALUE instead of letting it
      // overflow.
      this.tickCount = (this.tickCount + 1) % Integer.MAX_VALUE;
      // Cycles 0, 10, ... 290, so it repeats every 30 frames.
      this.game.vars.ints[38] = (this.game.vars.ints[38] + 10) % 300;
      // Taken before time advances, so scheduled events compare against the hour at the start of
      // the frame.
      int hourBefore = this.game.getGameSeconds() / 3600;
      this.debugStep = 4;
      // -1 means stopped. Otherwise it counts up each frame and returns to -1 on reaching 80.
      if (this.game.vars.ints[53] != -1) {
         this.game.vars.ints[53]++;
         if (this.game.vars.ints[53] >= 80) {
            this.game.vars.ints[53] = -1;
         }
      }

      this.debugStep = 5;
      boolean result;
      if (step > 0 && this.sceneManager.getCurrent() != this) {
         result = false;
      } else if (!this.game.checkFlag(100)) {
         // The event arguments are vars.strings[0] and the names of the first two route ports,
         // separated by tabs. The frame ends here with false.
         this.game.showEvent(100, this.game.vars.strings[0] + "\t" + this.game.ports[this.game.routePorts[0]].name + "\t" + this.game.ports[this.game.routePorts[1]].name, null);
         result = false;
      } else {
         // Exceptions from the state update and map updates are discarded and the frame continues.
         try {
            this.game.updateState();
         } catch (Exception e) {
         }

         try {
            for(int i = 0; i < this.game.maps.length; ++i) {
               CityMap map = this.game.maps[i];
               if (map != null) {
                  map.update();
               }
            }
         } catch (Exception e) {
         }

         // Camera glide towards the hovered unit or tile
         if (this.mode == 5 || this.busy) {
            int targetX;
            int targetY;
            if (this.hoverUnit != null) {
               int baseX = this.hoverUnit.x;
               // Aims 10 pixels above the unit's top, plus its sprite offset. With no unit,
               // panTile must be set; its screen position plus 22 and 11 is used.
               int baseY = this.hoverUnit.y - this.hoverUnit.getHeight() - 10;
               int[] offset = this.hoverUnit.sprite.getOffset();
               targetX = baseX + offset[0];
               targetY = baseY + offset[1];
            } else {
               targetX = this.panTile.screenX + 22;
               targetY = this.panTile.screenY + 11;
            }

            // The ease runs from the start point to the target over 5 steps. animStep 0 to 5 moves
            // the view, and reaching 6 ends the glide. In mode 5 that returns to mode 0; otherwise
            // busy is cleared.
            this.scrollTo(Tween.ease(this.animStartX, targetX, 5, this.animStep, 0), Tween.ease(this.animStartY, targetY, 5, this.animStep, 0));
            // Held at 40 during the glide; mode 0 reads it as positive to pick the unit under the
            // cursor.
            this.panCooldown = 40;
            if (++this.animStep >= 6) {
               if (this.mode == 5) {
                  this.setMode(0);
               } else {
                  this.busy = false;
               }
            }
         }

         // While busy the glide is all this frame does.
         if (this.busy) {
            result = true;
         } else {
            // Floor selection
            if (this.mode == 6 && step == 0) {
               this.updateFloorCursor(false);
               int floorBefore = this.game.vars.ints[37];
               // Only floors from baseFloor up can be chosen. Example: 6 floors with baseFloor 2
               // gives 4 choices, indices 2 to 5.
               int floorCount = this.game.maps[0].floors.length - this.game.maps[0].baseFloor();
               if (this.uiManager.isHeld(131072)) {
                  int base = this.game.maps[0].baseFloor();
                  // Wraps upward: (5 - 2 + 1) % 4 + 2 gives 2 from the top floor.
                  this.game.vars.ints[37] = (this.game.vars.ints[37] - this.game.maps[0].baseFloor() + 1) % floorCount + base;
               } else if (this.uiManager.isHeld(524288)) {
                  int base = this.game.maps[0].baseFloor();
                  // Adding floorCount keeps the operand non-negative when wrapping down: (2 - 2 -
                  // 1 + 4) % 4 + 2 gives 5.
                  this.game.vars.ints[37] = (this.game.vars.ints[37] - this.game.maps[0].baseFloor() - 1 + floorCount) % floorCount + base;
               } else if (this.uiManager.isPressed(1048576) || this.uiManager.isHeld(65536) || this.uiManager.isHeld(262144) || this.game.keyPressed(3)) {
                  if (this.nextMode == 1) {
                     this.startBuild(this.selectedIndex);
                  } else if (this.nextMode == 3) {
                     this.startDemolish();
                  } else if (this.nextMode == 4) {
                     if (this.moveLayer != -1) {
                        this.resetPathState(this.game.maps[0].floors[this.moveLayer].grid[this.moveRow][this.moveCol]);
                     } else {
                        this.resetPathState((Tile)null);
                     }
                  } else if (this.nextMode == 7) {
                     // mode is set directly here rather than through setMode before the room
                     // picker opens.
                     this.mode = 7;
                     this.game.closeWindow(100);
                     if (this.guestUnit == null) {
                        this.selectRoomForGuest(this.guest, true);
                     } else {
                        this.selectRoomForUnit(this.guestUnit, true);
                     }
                  } else {
                     this.setMode(this.nextMode);
                  }
               }

               if (this.game.vars.ints[37] != floorBefore) {
                  this.setFloor(this.game.vars.ints[37]);
                  int delta = this.game.vars.ints[37] - floorBefore;
                  // The view moves 30 pixels per floor against the change, except when returning
                  // to mode 0.
                  if (this.nextMode != 0) {
                     this.scrollTo(this.game.vars.ints[4], this.game.vars.ints[5] - delta * 30);
                  }
               }
            }

            if (this.mode == 0) {
               this.debugStep = 10;
               if (!this.game.checkFlag(142)) {
                  for(int i = 0; i < this.game.equipment.length; ++i) {
                     // Event 142 fires at most once per frame, on the first owned equipment with
                     // flag 16.
                     if (this.game.equipment[i].count > 0 && this.game.equipment[i].hasFlag(16)) {
                        this.game.showEvent(142, null, null);
                        break;
                     }
                  }
               }

               if (!this.game.checkFlag(113)) {
                  // Counts frames spent below 50000 in longs[0], capped at 100. At 100, event 113
                  // and a message showing 150000 appear. This code only shows the amount and does
                  // not add it. Reaching 50000 resets the count, so the 100 frames must be
                  // consecutive.
                  if (this.game.vars.longs[0] < 50000L) {
                     this.game.vars.ints[20] = Game.min(this.game.vars.ints[20] + 1, 100);
                     if (this.game.vars.ints[20] >= 100) {
                        this.game.showEvent(113, null, null);
                        this.game.showMessage(0, this.format("\u5f97\u5230\u4e86\u4e34\u65f6\u6536\u5165 <co=000080><0></co>", this.formatMoney(150000L)));
                     }
                  } else {
                     this.game.vars.ints[20] = 0;
                  }
               }

               // Only the first unmet milestone whose conditions hold fires, and the frame ends
               // there with false.
               for(int i = 0; i < this.game.milestones.length; ++i) {
                  if (!this.game.checkFlag(this.game.milestones[i].id) && this.game.conditionsMet(this.game.milestones[i].conditions)) {
                     this.game.showEvent(this.game.milestones[i].id, null, null);
                     return false;
                  }
               }

               this.updateEvents();
               this.debugStep = 11;
               // updateEvents may queue events or change mode. Either stops the frame here, except
               // that mode 6 lets it continue.
               if (this.pendingEvents.size() > 0 || this.mode != 0 && this.mode != 6) {
                  return true;
               }

               this.debugStep = 12;
               // A pending message only starts with the queue empty. Its entry is {int[] sequence,
               // Integer, String}. With empty text the sequence plays with its flag set and no
               // message is shown.
               if (this.game.messageQueue.size() == 0 && this.game.pendingMessages.size() > 0) {
                  Object[] entry = (Object[])this.game.pendingMessages.firstElement();
                  this.game.pendingMessages.removeElementAt(0);
                  String text = (String)entry[2];
                  this.game.playSequence((int[])entry[0], text.length() == 0, null, null);
                  if (text.length() > 0) {
                     this.game.showMessage(((Integer)entry[1]).intValue(), (String)entry[2]);
                  }
               }

               // eventCount is taken once. Events appended during the loop sit beyond it and wait
               // for the next frame. Removing at i and then stepping i and eventCount back keeps
               // the next event from being skipped.
               int eventCount = this.game.scheduledEvents.size();
               for(int i = 0; i < eventCount; ++i) {
                  ScheduledEvent event = (ScheduledEvent)this.game.scheduledEvents.elementAt(i);
                  // An hour of -1 means no hour gate. Otherwise the event waits until the hour at
                  // the start of this frame equals it. The hour is then cleared, and only from
                  // then does delay count down one per frame.
                  if (event.hour != -1) {
                     if (hourBefore != event.hour) {
                        continue;
                     }

                     event.hour = -1;
                  }

                  --event.delay;
                  if (event.delay <= 0) {
                     this.game.scheduledEvents.removeElementAt(i);
                     // The event's subject is placed in ints[8] before its script runs.
                     this.game.vars.ints[8] = event.subject;
                     this.game.runEvent(this.game.getEventScript(event.eventId), true, event.text, event.data, event.flags);
                     --i;
                     --eventCount;
                  }
               }

               this.debugStep = 13;
               // A countdown that stops at 0.
               if (this.game.vars.ints[76] > 0) {
                  this.game.vars.ints[76]--;
               }

               if (step == 0) {
                  this.game.hud.gauges[0].update();
                  this.game.hud.gauges[1].update();
               }

               int phase = this.game.vars.ints[45];
               int timeStep;
               // Game time advances 100 seconds per frame. It is frozen (0) in phases 7 and 8, and
               // in phases 2 to 5 while ints[55] is not -1, the ship is at the home port and the
               // clock is past 28800 (08:00). Example: phase 3 at home with ints[55] set, at 30000
               // s, gives 0.
               if ((phase != 3 && phase != 4 && phase != 5 && phase != 2 || this.game.vars.ints[55] == -1 || this.game.homePortId() != this.game.vars.ints[42] || 28800 >= this.game.getGameSeconds()) && phase != 7 && phase != 8) {
                  timeStep = 100;
               } else {
                  // Runs on every frozen frame except in phase 8. Ship units in list 1 are all
                  // flagged 0x80, and those with behavior 5 get the current time as arrivalTime.
                  // The port's list 0 is emptied. Port units in list 1 that are not already on
                  // behavior 14 and lack flag 4 are sent off at speed 3. The behavior-14 check
                  // keeps repeated frames from restarting them.
                  if (phase != 8) {
                     for(int i = 0; i < this.game.maps[0].unitLists[1].size(); ++i) {
                        Unit unit = (Unit)this.game.maps[0].unitLists[1].elementAt(i);
                        if (unit.behavior == 5) {
                           unit.arrivalTime = this.game.getGameSeconds();
                        }

                        unit.flags |= 0x80;
                     }

                     // Iterating a copy keeps this loop independent of whatever removeUnit does to
                     // the port's list 0.
                     Vector leaving = new Vector();
                     for(int i = 0; i < this.game.maps[1].unitLists[0].size(); ++i) {
                        leaving.addElement((Unit)this.game.maps[1].unitLists[0].elementAt(i));
                     }

                     for(int i = 0; i < leaving.size(); ++i) {
                        this.game.removeUnit((Unit)leaving.elementAt(i));
                     }

                     for(int i = 0; i < this.game.maps[1].unitLists[1].size(); ++i) {
                        Unit unit = (Unit)this.game.maps[1].unitLists[1].elementAt(i);
                        if (unit.behavior != 14 && !unit.hasFlag(4)) {
                           unit.clearPath();
                           unit.clearTarget();
                           unit.clearActions();
                           unit.speed = 3;
                           unit.setBehavior(14);
                        }
                     }
                  }

                  timeStep = 0;
               }

               // At midnight in port, everyone not aboard is removed
               if ((phase == 3 || phase == 4) && this.game.getGameSeconds() < 86400 && 86400 <= this.game.getGameSeconds() + timeStep) {
                  CityMap ship = this.game.maps[0];
                  CityMap port = this.game.maps[1];
                  Vector removed = new Vector();

                  for(int i = 0; i < port.unitLists[1].size(); ++i) {
                     Unit unit = (Unit)port.unitLists[1].elementAt(i);
                     if (unit.room != null || unit.isBusy()) {
                        removed.addElement(unit);
                     }
                  }

                  for(int i = 0; i < ship.unitLists[1].size(); ++i) {
                     Unit unit = (Unit)ship.unitLists[1].elementAt(i);
                     if (unit.hasFlag(128) || unit.isBusy()) {
                        removed.addElement(unit);
                     }
                  }

                  for(int i = 0; i < port.unitLists[0].size(); ++i) {
                     removed.addElement((Unit)port.unitLists[0].elementAt(i));
                  }

                  for(int i = 0; i < ship.unitLists[0].size(); ++i) {
                     Unit unit = (Unit)ship.unitLists[0].elementAt(i);
                     if (unit.isBusy()) {
                        removed.addElement(unit);
                     }
                  }

                  for(int i = 0; i < port.unitLists[2].size(); ++i) {
                     removed.addElement((Unit)port.unitLists[2].elementAt(i));
                  }

                  for(int i = 0; i < removed.size(); ++i) {
                     try {
                        this.game.removeUnit((Unit)removed.elementAt(i));
                     } catch (Exception e) {
                     }
                  }
               }

               // clockBefore reads ints[3], which is kept apart from getGameSeconds; the noon
               // spawn check compares ints[3] against it.
               int clockBefore = this.game.vars.ints[3];
               int timeBefore = this.game.getGameSeconds();
               int startHour = timeBefore / 3600;
               int startMinute = timeBefore / 60;
               this.advanceTime(timeStep);
               int timeAfter = this.game.getGameSeconds();
               int endMinute = timeAfter / 60;
               int endHour = timeAfter / 3600;
               // Timers lose the whole minutes crossed this frame. Example: 50 s to 150 s crosses
               // from minute 0 to minute 2, so 2 is taken off. Nothing here stops them going below
               // zero.
               if (startMinute < endMinute) {
                  int minutes = endMinute - startMinute;
                  for(int i = 0; i < this.game.maps.length; ++i) {
                     if (this.game.maps[i] != null) {
                        Vector units = this.game.maps[i].unitLists[1];
                        for(int j = 0; j < units.size(); ++j) {
                           Unit unit = (Unit)units.elementAt(j);
                           for(int n = 0; n < unit.timers.length; ++n) {
                              unit.timers[n] -= minutes;
                           }
                        }
                     }
                  }
               }

               int phaseNow = this.game.vars.ints[45];
               if (this.game.maps[1] != null && (phaseNow == 2 || phaseNow == 3)) {
                  CityMap port = this.game.maps[1];
                  // Walked backwards so removeElementAt(i) does not skip the next arrival. Each
                  // entry is {characterType index, category, countdown}, and the unit spawns when
                  // the countdown reaches 0.
                  for(int i = this.game.arrivalQueue.size() - 1; i >= 0; --i) {
                     int[] arrival = (int[])this.game.arrivalQueue.elementAt(i);
                     if (--arrival[2] <= 0) {
                        // Needs at least one room of type 139 and a room from findRoom(137, 1).
                        // The unit walks to one column right and one row up of that gate.
                        Vector spawnRooms = port.roomsByType[139];
                        Room spawnRoom = (Room)spawnRooms.elementAt(Game.randomInt(spawnRooms.size()));
                        CharacterType character = this.game.characterTypes[arrival[0]];
                        Unit unit = this.game.createUnit(port, 1, character.id);
                        unit.category = arrival[1];
                        Tile spawnTile = spawnRoom.tile;
                        Tile gate = port.findRoom(137, 1).tile;
                        unit.setPosition((float)spawnTile.getPosition()[0], (float)spawnTile.getPosition()[1], 3);
                        unit.floor = spawnTile.layer;
                        unit.flags |= 0x100;
                        unit.speed = 3;
                        unit.setBehavior(0);
                        unit.walkTo(5, gate.col + 1, gate.row - 1);
                        this.game.arrivalQueue.removeElementAt(i);
                     }
                  }
               }

               // At ten o'clock, booked guests arrive by car
               if (startHour < 10 && 10 <= endHour) {
                  for(int i = 0; i < this.game.guests.length; ++i) {
                     Guest visitor = this.game.guests[i];
                     // Only booked guests (bookingType 1) with status 2 and at most one day left
                     // arrive. Status 4 afterwards keeps the same guest from getting a second car.
                     if (visitor.status == 2 && visitor.days - 1 <= visitor.stayed && visitor.bookingType == 1) {
                        CityMap port = this.game.maps[1];
                        // Needs a room of each of types 144, 145 and 146 in the port map.
                        Room pier = (Room)port.roomsByType[144].firstElement();
                        Room dock = (Room)port.roomsByType[145].firstElement();
                        Room gangway = (Room)port.roomsByType[146].firstElement();
                        // The car is scripted step by step: drive in, pause, pose, climb, turn,
                        // pause, turn back, drive off. startScript runs the queued steps. The
                        // steps run in the order they are queued here.
                        int[] start = this.game.toScreen(gangway.tile.col - 5, pier.tile.row);
                        Unit car = this.game.createUnit(port, 2, 9);
                        car.flags |= 0x200;
                        car.floor = 7;
                        car.setPosition((float)start[0], (float)start[1], 2);
                        car.setBehavior(0);
                        car.guestId = visitor.id;
                        int[] stop = this.game.toScreen(gangway.tile.col - 3, gangway.tile.row + 8);
                        car.moveTo(stop[0], stop[1], 0);
                        car.pause(5, false);
                        car.setPose(15);
                        car.pause(15, false);
                        car.climbTo(pier.tile.layer + 3);
                        car.pause(20, false);
                        car.turnTo(90, 9);
                        car.pause(20, false);
                        car.setFrame(0);
                        car.pause(40, false);
                        car.turnTo(0, 9);
                        car.pause(20, false);
                        int[] end = this.game.toScreen(gangway.tile.col - 5, dock.tile.row + 10);
                        car.moveTo(end[0], end[1], 0);
                        car.startScript();
                        CharacterType character = this.game.characterTypes[visitor.characterType];
                        if (character.unlocked == 0) {
                           character.setUnlocked(1);
                        }

                        // The passenger rides inside the car as its carrier, on behavior 10, on
                        // the car's floor.
                        Unit passenger = this.game.createUnit(port, 1, character.id);
                        passenger.category = 0;
                        passenger.guestId = visitor.id;
                        passenger.carrier = car;
                        passenger.floor = car.floor;
                        passenger.flags |= 0x100;
                        passenger.setBehavior(10);
                        car.passengers = new Vector();
                        car.passengers.addElement(passenger);
                        this.game.showMessage(0, this.format("\u9002\u5408<co=000080><0></co> ", character.name));
                        visitor.setStatus(4);
                     }
                  }
               }

               this.debugStep = 14;
               // Fires once: ints[13] guards it and is set to 1. It also needs ints[0..2] equal to
               // 15, 2 and 3, and ints[3] plus this frame's step reaching 86400. The flag is
               // stored in records, which are saved before the event and camera 11 open and the
               // frame ends.
               if (this.game.vars.ints[13] == 0 && this.game.vars.ints[0] == 15 && this.game.vars.ints[1] == 2 && this.game.vars.ints[2] == 3 && this.game.vars.ints[3] + timeStep >= 86400) {
                  this.game.vars.ints[13] = 1;
                  this.game.records.ints[11] = 1;
                  this.game.saveRecords();
                  this.game.showEvent(102, this.game.vars.strings[0] + "\t15", null);
                  return this.openCamera(new Camera(11));
               }

               // ints[62] holds pending development gain and ints[63] keeps the remainder below
               // 100. Every 100 becomes one development point, capped at maxDevelopment. Example:
               // remainder 70 plus gain 250 gives 320, so 3 points with 20 left.
               if (this.game.vars.ints[62] > 0) {
                  Port port = this.game.ports[this.game.vars.ints[42]];
                  int gain = this.game.vars.ints[62];
                  this.game.vars.ints[63] += gain;
                  int points = this.game.vars.ints[63] / 100;
                  this.game.vars.ints[63] = this.game.vars.ints[63] % 100;
                  port.development = Game.min(points + port.development, port.maxDevelopment);
                  this.game.vars.ints[62] -= gain;
                  // Integer percentage, so maxDevelopment must be nonzero. At most one reward is
                  // counted per frame, and nextReward becomes -1 after the last reward id.
                  int percent = port.development * 100 / port.maxDevelopment;
                  if (port.nextReward != -1) {
                     Reward reward = this.game.rewards[port.rewardIds[port.nextReward]];
                     if (reward.threshold <= percent) {
                        reward.count++;
                        port.nextReward++;
                        if (port.nextReward >= port.rewardIds.length) {
                           port.nextReward = -1;
                        }
                     }
                  }
               }

               this.debugStep = 15;
               boolean spawned = false;
               // 47700 s is 13:15. A type 2 spawn is tried once as the clock crosses it.
               if (timeBefore < 47700 && 47700 <= timeAfter) {
                  spawned = this.game.trySpawnVisitors(2, true, true);
               }

               // If nothing spawned at 13:15, no event is running and ints[3] crossed 43200
               // (12:00), a type 1 spawn is tried. The countdown below then only runs if that
               // attempt failed. Otherwise the countdown runs only when nothing spawned this
               // frame. In both cases it also needs no running event.
               if ((!spawned && !this.game.isEventRunning() && clockBefore < 43200 && 43200 <= this.game.vars.ints[3] ? !this.game.trySpawnVisitors(1, true, true) : !spawned) && !this.game.isEventRunning()) {
                  // ints[7] counts frames down to the next type 0 spawn attempt. It only fires
                  // with an empty message queue. Success rearms it at 60 frames, failure at 20.
                  this.game.vars.ints[7]--;
                  if (this.game.vars.ints[7] <= 0 && this.game.messageQueue.size() == 0) {
                     if (this.game.trySpawnVisitors(0, true, true)) {
                        this.game.vars.ints[7] = 60;
                     } else {
                        this.game.vars.ints[7] = 20;
                     }
                  }
               }

               this.debugStep = 16;
               this.debugStep = 17;
               this.debugStep = 18;
               int phaseAfter = this.game.vars.ints[45];
               this.debugStep = 100;
               // At 08:00 ints[75] is recounted. It covers ship units with stay days left, no
               // guest id and a type without flag 256. Category 1 is always flagged 0x80, category
               // 0 only in travel mode. Units flagged 128 before also count.
               if (startHour < 8 && 8 <= endHour) {
                  CityMap ship = this.game.maps[0];
                  this.game.vars.ints[75] = 0;
                  for(int i = 0; i < ship.unitLists[1].size(); ++i) {
                     Unit unit = (Unit)ship.unitLists[1].elementAt(i);
                     if (unit.stayDays > 0 && unit.guestId == -1 && !unit.getType().hasFlag(256)) {
                        if (unit.category == 1) {
                           unit.flags |= 0x80;
                        } else if (unit.category == 0 && this.game.isTravelMode()) {
                           unit.flags |= 0x80;
                        }

                        if (unit.hasFlag(128)) {
                           this.game.vars.ints[75]++;
                        }
                     }
                  }
               }

               // At noon, or at 08:00 in travel mode with ints[55] set, units with stay days left
               // are flagged 0x80 if they have a guest id or a type with flag 256. In game mode 3
               // a flag-256 unit is spared only while it still holds a reservation, a task or a
               // type-143 location, and has fewer than 2 stay days.
               if (startHour < 12 && 12 <= endHour || startHour < 8 && 8 <= endHour && this.game.vars.ints[55] != -1 && this.game.isTravelMode()) {
                  CityMap ship = this.game.maps[0];
                  for(int i = 0; i < ship.unitLists[1].size(); ++i) {
                     Unit unit = (Unit)ship.unitLists[1].elementAt(i);
                     if (unit.stayDays > 0) {
                        if (unit.getType().hasFlag(256)) {
                           if (this.game.gameMode == 3) {
                              if (unit.reservedRoom == null && unit.task == null && (unit.location == null || unit.location.type.id != 143)) {
                                 unit.flags |= 0x80;
                              } else if (unit.stayDays >= 2) {
                                 unit.flags |= 0x80;
                              }
                           } else {
                              unit.flags |= 0x80;
                           }
                        } else if (unit.guestId != -1) {
                           unit.flags |= 0x80;
                        }
                     }
                  }
               }

               this.debugStep = 101;
               // Away from home at 07:00, every ship reservation is dropped and all type 143
               // cabins are reset.
               if (this.game.vars.ints[42] != this.game.homePortId() && startHour < 7 && 7 <= endHour) {
                  for(int i = 0; i < this.game.maps[0].unitLists[1].size(); ++i) {
                     ((Unit)this.game.maps[0].unitLists[1].elementAt(i)).reservedRoom = null;
                  }

                  Vector cabins = this.game.maps[0].roomsByType[143];
                  for(int i = 0; i < cabins.size(); ++i) {
                     Room cabin = (Room)cabins.elementAt(i);
                     this.game.resetRoom(cabin);
                  }
               }

               this.debugStep = 102;
               // Voyage phase kept in vars.ints[45]
               int speed;
               // Phase 1: ints[43] is the remaining distance. It drops 1 per frame below 22 and 2
               // from 22 up. At 0, ints[46] counts frames. After more than 10, ints[44] drops one
               // per frame, and at 0 the phase becomes 2.
               if (phaseAfter == 1) {
                  this.debugStep = 103;
                  if (this.game.vars.ints[43] < 22) {
                     speed = 1;
                  } else {
                     speed = 2;
                  }

                  this.game.vars.ints[43] -= speed;
                  if (this.game.vars.ints[43] <= 0) {
                     speed = 0;
                     this.game.vars.ints[43] = 0;
                     this.game.vars.ints[46]++;
                     if (this.game.vars.ints[46] > 10) {
                        this.game.vars.ints[44]--;
                        if (this.game.vars.ints[44] <= 0) {
                           this.game.vars.ints[45] = 2;
                           this.game.vars.ints[46] = 0;
                        }
                     }
                  }

                  this.debugStep = 104;
               } else if (phaseAfter == 2) {
                  this.debugStep = 105;
                  boolean finished = true;
                  for(int m = 0; m < this.game.maps.length; ++m) {
                     CityMap map = this.game.maps[m];
                     if (map != null) {
                        boolean[] changedFloors = new boolean[map.floors.length];
                        // Refresh is suspended during the batch. Afterwards only the floors that
                        // changed are refreshed, once each.
                        map.autoRefresh = false;
                        // done starts from the result of earlier maps, so finished stays false if
                        // any map still has a live entry.
                        boolean done = finished;
                        boolean changed = false;
                        for(int i = 0; i < map.scheduledTiles.length; ++i) {
                           int[] entry = map.scheduledTiles[i];
                           if (entry[0] >= 0) {
                              if (entry[0] == 0) {
                                 Tile tile = map.floors[entry[1]].grid[entry[3]][entry[2]];
                                 Tile placed;
                                 if (tile == null) {
                                    placed = map.placeBuildingTimed(entry[4], entry[1], entry[2], entry[3], true, entry[5]);
                                 } else {
                                    int oldId = tile.getBuildingId();
                                    int oldSubtype = tile.getSubtype();
                                    // The same building already there only gets its timer
                                    // restarted. A different one is cleared and rebuilt, and the
                                    // old building is put back as an overlay if the new tile lacks
                                    // it.
                                    if (oldId == entry[4]) {
                                       tile.setTimer(entry[5]);
                                       placed = tile;
                                    } else {
                                       map.clearTile(tile);
                                       placed = map.placeBuildingTimed(entry[4], tile.layer, tile.col, tile.row, true, entry[5]);
                                       if (!placed.hasBuilding(oldId)) {
                                          placed.setBuilding(oldId, oldSubtype, 0);
                                       }
                                    }
                                 }

                                 if (placed.getType().category == 4) {
                                    // Category 4 rooms take their grade from the last element of
                                    // the entry.
                                    placed.getRoom().grade = entry[entry.length - 1];
                                 }

                                 changedFloors[placed.layer] = true;
                                 changed = true;
                              }

                              entry[0]--;
                              done = false;
                           }
                        }

                        map.autoRefresh = true;
                        if (changed) {
                           for(int i = 0; i < changedFloors.length; ++i) {
                              if (changedFloors[i]) {
                                 map.refreshFloor(i);
                              }
                           }

                           map.dirty = true;
                        }

                        finished = done;
                     }
                  }

                  this.debugStep = 106;
                  // All entries spent: the phase becomes 3 and the ship layout resets. A rank 1
                  // port runs its visit event on the first visit only. At the home port one of
                  // events 176 or 209 fires once, chosen by whether ints[71] is positive.
                  if (finished) {
                     this.game.vars.ints[45] = 3;
                     this.game.maps[0].resetLayout();
                     this.game.maps[1].dirty = true;
                     this.refresh();
                     Port port = this.game.ports[this.game.vars.ints[42]];
                     if (this.game.ports[this.game.vars.ints[42]].rank == 1 && !port.visited) {
                        port.visited = true;
                        this.game.runEvent(port.visitEvent, true, this.game.vars.strings[0] + "\t" + port.name, null, 0);
                     }

                     if (!this.game.checkFlag(176) && !this.game.checkFlag(209) && this.game.vars.ints[42] == this.game.homePortId()) {
                        int eventId = this.game.vars.ints[71] <= 0 ? 209 : 176;
                        this.game.showEvent(eventId, this.game.vars.strings[0] + "\t" + port.name + "\t" + this.formatMoney((long)this.game.vars.ints[70]) + "\t" + this.game.vars.ints[71], null);
                     }
                  }

                  this.debugStep = 107;
                  speed = 0;
               } else if (phaseAfter == 4) {
                  // Phase 4: ints[46] counts down first. From then on, every frame checks the
                  // port's list 0 is empty, no port unit in list 1 is in a room or busy, and no
                  // ship crew unit is busy. Only then does phase 5 begin.
                  this.debugStep = 108;
                  if (--this.game.vars.ints[46] <= 0) {
                     this.debugStep = 109;
                     boolean allGone = true;
                     if (this.game.maps[1].unitLists[0].size() <= 0) {
                        Vector units = this.game.maps[1].unitLists[1];
                        for(int i = 0; i < units.size(); ++i) {
                           Unit unit = (Unit)units.elementAt(i);
                           if (unit.room != null || unit.isBusy()) {
                              allGone = false;
                              break;
                           }
                        }
                     } else {
                        allGone = false;
                     }

                     if (allGone) {
                        Vector crew = this.game.maps[0].unitLists[0];
                        for(int i = 0; i < crew.size(); ++i) {
                           if (((Unit)crew.elementAt(i)).isBusy()) {
                              allGone = false;
                              break;
                           }
                        }
                     }

                     if (allGone) {
                        this.game.vars.ints[45] = 5;
                     }

                     this.debugStep = 110;
                  }

                  this.debugStep = 111;
                  speed = 0;
               } else if (phaseAfter == 5) {
                  // Phase 5 uses the same scheduledTiles countdown as phase 2 but clears tiles
                  // instead of building them.
                  this.debugStep = 112;
                  boolean finished = true;
                  for(int m = 0; m < this.game.maps.length; ++m) {
                     CityMap map = this.game.maps[m];
                     if (map != null) {
                        boolean changed = false;
                        map.autoRefresh = false;
                        boolean done = finished;
                        for(int i = 0; i < map.scheduledTiles.length; ++i) {
                           int[] entry = map.scheduledTiles[i];
                           if (entry[0] >= 0) {
                              if (entry[0] == 0) {
                                 Tile tile = map.floors[entry[1]].grid[entry[3]][entry[2]];
                                 if (tile != null) {
                                    map.clearTile(tile);
                                 }

                                 changed = true;
                              }

                              entry[0]--;
                              done = false;
                           }
                        }

                        map.autoRefresh = true;
                        if (changed) {
                           map.dirty = true;
                        }

                        finished = done;
                     }
                  }

                  this.debugStep = 113;
                  if (finished) {
                     // With ints[55] set at the home port the ship goes to phase 7 with ints[57]
                     // restarted. Otherwise it goes to phase 6, and the boarding count in ints[69]
                     // is announced if positive.
                     if (this.game.vars.ints[55] != -1 && this.game.homePortId() == this.game.vars.ints[42]) {
                        this.game.vars.ints[45] = 7;
                        this.game.vars.ints[57] = 0;
                     } else {
                        this.game.vars.ints[45] = 6;
                        Vector units = this.game.maps[1].unitLists[1];
                        for(int i = 0; i < units.size(); ++i) {
                           Unit unit = (Unit)units.elementAt(i);
                           if (unit.behavior == 14) {
                              // Only values 0 to 2 of 6 emote, so about half the departing units
                              // show an emote after a random 20 to 99 delay.
                              int mood = Game.randomInt(6);
                              if (mood == 0) {
                                 unit.emote(26, 20, Game.randomInt(80) + 20);
                              }

                              if (mood == 1) {
                                 unit.emote(27, 20, Game.randomInt(80) + 20);
                              }

                              if (mood == 2) {
                                 unit.emote(28, 20, Game.randomInt(80) + 20);
                              }
                           }
                        }

                        if (this.game.vars.ints[69] > 0) {
                           String text = this.game.isTravelMode() ? this.formatCount("\u65b0<co=000080>\u65c5\u884c\u5ba2</co> <0>\u4eba\u4e58\u8239\u4e86", this.game.vars.ints[69]) : this.formatCount("\u65b0<co=000080>\u79fb\u52a8\u5ba2</co> <0>\u4eba\u4e58\u8239\u4e86", this.game.vars.ints[69]);
                           this.game.showMessage(0, text);
                        }
                     }

                     this.game.maps[0].resetLayout();
                  }

                  this.debugStep = 114;
                  speed = 0;
               } else if (phaseAfter == 6) {
                  // Phase 6: ints[44] climbs back to 44, one step per frame. Then ints[46] counts
                  // frames, and after 20 ints[43] runs negative at a speed chosen by its
                  // magnitude. At -770 the port map is disposed and set to null, and the phase
                  // returns to 0.
                  this.debugStep = 115;
                  if (this.game.vars.ints[44] < 44) {
                     this.game.vars.ints[44]++;
                     speed = 0;
                  } else {
                     this.debugStep = 116;
                     this.game.vars.ints[46]++;
                     if (this.game.vars.ints[46] > 20) {
                        if (-this.game.vars.ints[43] < 22) {
                           speed = 1;
                        } else {
                           speed = 2;
                        }

                        this.game.vars.ints[43] -= speed;
                        if (this.game.vars.ints[43] <= -770) {
                           speed = 0;
                           this.game.vars.ints[42] = -1;
                           this.game.vars.ints[43] = 0;
                           this.game.vars.ints[45] = 0;
                           this.game.vars.ints[46] = 0;
                           this.game.maps[1].dispose();
                           this.game.maps[1] = null;
                           this.game.vars.ints[52] = this.game.getGameSeconds();
                           this.game.refreshSchedule();
                        }
                     } else {
                        speed = 0;
                     }

                     this.debugStep = 117;
                     // ints[46] only climbs once ints[44] has reached 44, so the sound plays on
                     // the 10th frame after that.
                     if (this.game.vars.ints[46] == 10) {
                        this.game.playSound(12);
                     }
                  }

                  this.debugStep = 118;
               } else if (phaseAfter == 0) {
                  // Phase 0: cruising at speed 2. At 05:00 the destination is taken from
                  // routePorts[ints[48] / 2]. Example: ints[48] of 3 picks route entry 1. It
                  // counts as home only when ints[55] is set.
                  this.debugStep = 119;
                  speed = 2;
                  if (startHour < 5 && 5 <= endHour) {
                     this.game.refreshSchedule();
                     int leg = this.game.vars.ints[48] / 2;
                     int portId = this.game.routePorts[leg];
                     boolean home = this.game.vars.ints[55] != -1 && portId == this.game.homePortId();
                     this.game.setDestination(portId, home);
                  }

                  // 15600 s is 04:20 and 17400 s is 04:50. Each check is a crossing test, so it
                  // fires on one frame only.
                  if (timeBefore < 15600 && 15600 <= timeAfter) {
                     this.game.showMessage(0, "\u5373\u5c06\u5230\u8fbe\u6e2f\u53e3");
                  }

                  this.debugStep = 120;
                  if (timeBefore < 17400 && 17400 <= timeAfter) {
                     int month = this.game.vars.ints[1];
                     // Only when ints[1] is 3 or 9. The event gets ints[1] + 1. The camera's
                     // result is ignored, so the frame carries on.
                     if (month == 3 || month == 9) {
                        if (!this.game.checkFlag(228)) {
                           this.game.showEvent(228, String.valueOf(month + 1), null);
                        } else {
                           this.game.showEvent(186, String.valueOf(month + 1), null);
                        }

                        this.openCamera(new Camera(38));
                     }
                  }

                  this.debugStep = 121;
               } else if (phaseAfter == 3) {
                  this.debugStep = 122;
                  boolean anyLeaving = false;
                  for(int i = 0; i < this.game.maps[0].unitLists[1].size(); ++i) {
                     if (Bits.has(((Unit)this.game.maps[0].unitLists[1].elementAt(i)).flags, 128)) {
                        anyLeaving = true;
                        break;
                     }
                  }

                  this.debugStep = 123;
                  boolean waiting = anyLeaving;
                  if (!anyLeaving) {
                     for(int i = 0; i < this.game.maps[1].unitLists[1].size(); ++i) {
                        if (((Unit)this.game.maps[1].unitLists[1].elementAt(i)).room != null) {
                           waiting = true;
                           break;
                        }
                     }
                  }

                  this.debugStep = 124;
                  // The departure branch runs outside modes 0 and 6, or when ints[55] is -1, or
                  // away from home. From 16:00 with nobody waiting, visitors depart and idle port
                  // units are sent off on behavior 14. Otherwise the ship leaves port once nobody
                  // waits and its list 1 is empty.
                  if (this.mode != 0 && this.mode != 6 || this.game.vars.ints[55] == -1 || this.game.vars.ints[42] != this.game.homePortId()) {
                     if (!waiting && 16 <= endHour) {
                        this.game.departVisitors();
                        for(int i = 0; i < this.game.maps[1].unitLists[1].size(); ++i) {
                           Unit unit = (Unit)this.game.maps[1].unitLists[1].elementAt(i);
                           if (unit.room == null && !unit.isBusy()) {
                              unit.clearPath();
                              unit.clearTarget();
                              unit.clearActions();
                              unit.speed = 3;
                              unit.setBehavior(14);
                           }
                        }
                     }
                  } else if (!waiting && this.game.maps[0].unitLists[1].size() == 0) {
                     this.game.leavePort(true);
                  }

                  this.debugStep = 125;
                  speed = 0;
               } else if (phaseAfter == 7) {
                  this.debugStep = 126;
                  if (this.game.vars.ints[57] == 5) {
                     this.game.showEvent(170, null, null);
                  }

                  int sinkBefore = this.game.vars.ints[56];
                  this.game.vars.ints[57]++;
                  if (this.game.vars.ints[57] > 10) {
                     this.game.vars.ints[56]++;
                  }

                  if (this.game.vars.ints[57] >= 50) {
                     if (this.game.vars.ints[74] == 0) {
                        this.game.maps[0].restoreDefault();
                     } else {
                        for(int i = 0; i < this.game.maps[0].floors.length; ++i) {
                           this.game.maps[0].floors[i].setStyle(this.game.vars.ints[74], true);
                        }
                     }

                     this.game.maps[0].refreshRooms();
                     this.game.vars.ints[54]++;
                     this.game.vars.ints[45] = 8;
                     this.game.vars.ints[57] = 0;
                     this.game.vars.ints[37] = this.game.maps[0].floors.length - 1;
                     this.game.setDestination(this.game.vars.ints[42], false);
                     for(int i = 0; i < this.game.maps[1].unitLists[1].size(); ++i) {
                        Unit unit = (Unit)this.game.maps[1].unitLists[1].elementAt(i);
                        int[] action = unit.currentAction();
                        // Port units whose current action has kind 7 lose that action as phase 8
                        // begins.
                        if (action != null && action[0] == 7) {
                           unit.actions.removeElementAt(0);
                        }
                     }
                  }

                  this.debugStep = 127;
                  // Marks the ship map and renderer stale only on the frame ints[56] first leaves
                  // 0.
                  if (sinkBefore != this.game.vars.ints[56] && sinkBefore == 0) {
                     this.game.maps[0].dirty = true;
                     this.game.renderer.invalidate();
                  }

                  this.debugStep = 128;
                  speed = 0;
               } else {
                  // Phase 8 lowers ints[56] by one per frame, so the 40 steps of phase 7 unwind in
                  // 40 frames. At 0, event ints[55] fires with the floor count above the lowest
                  // floor, ints[55] returns to -1, and the phase becomes 2.
                  if (phaseAfter == 8) {
                     this.debugStep = 129;
                     this.game.vars.ints[57]++;
                     this.game.vars.ints[56]--;
                     this.debugStep = 130;
                     CityMap ship = this.game.maps[0];
                     if (this.game.vars.ints[56] <= 0) {
                        this.game.vars.ints[56] = 0;
                        this.game.showEvent(this.game.vars.ints[55], String.valueOf(ship.floors.length - ship.lowestFloor() - 1), null);
                        this.game.vars.ints[55] = -1;
                        this.game.vars.ints[45] = 2;
                        this.game.vars.ints[46] = 0;
                        ship.dirty = true;
                        this.game.renderer.invalidate();
                     }

                     this.debugStep = 131;
                  }

                  speed = 0;
               }

               this.debugStep = 132;
               // ints[39] cycles 0 to 21 by speed. ints[40] is -1 while stopped; moving restarts
               // it at 0 and it then advances 5 per speed unit modulo 1000.
               this.game.vars.ints[39] = (this.game.vars.ints[39] + speed) % 22;
               if (speed == 0) {
                  this.game.vars.ints[40] = -1;
               } else {
                  if (this.game.vars.ints[40] == -1) {
                     this.game.vars.ints[40] = 0;
                  }

                  this.game.vars.ints[40] = (speed * 5 + this.game.vars.ints[40]) % 1000;
               }

               this.debugStep = 133;
               try {
                  // Walked from the end of activeUnits.
                  for(int i = this.game.activeUnits.size() - 1; i >= 0; --i) {
                     ((Unit)this.game.activeUnits.elementAt(i)).update();
                  }
               } catch (Exception e) {
                  throw e;
               }

               this.debugStep = 134;
               // Units that stop or fail are collected and removed afterwards
               Vector expired = null;
               // Inactive units and units that throw from step are only collected here. They are
               // removed after the loop so activeUnits is unchanged while it is walked. The list
               // is only allocated when needed.
               for(int i = this.game.activeUnits.size() - 1; i >= 0; --i) {
                  Unit unit = (Unit)this.game.activeUnits.elementAt(i);
                  try {
                     if (!unit.isActive()) {
                        if (expired == null) {
                           expired = new Vector();
                        }

                        expired.addElement(unit);
                     } else {
                        unit.step();
                     }
                  } catch (Exception e) {
                     if (expired == null) {
                        expired = new Vector();
                     }

                     expired.addElement(unit);
                  }
               }

               this.debugStep = 135;
               if (expired != null) {
                  for(int i = 0; i < expired.size(); ++i) {
                     try {
                        this.game.removeUnit((Unit)expired.elementAt(i));
                     } catch (Exception e) {
                     }
                  }
               }

               this.debugStep = 136;
               // Focus drops when the unit leaves the ship map, or carries flag 512 (the 0x200 set
               // on arriving cars).
               if (this.focus != null && this.game.maps[0].units.indexOf(this.focus) == -1) {
                  this.focus = null;
               }

               if (this.focus != null && this.focus.hasFlag(512)) {
                  this.focus = null;
               }

               // On a floor change the view follows a focused unit whose sprite state is 0 while
               // following; any other focus is dropped.
               if (this.focus != null && this.game.vars.ints[37] != this.focus.floor) {
                  if (this.focus.sprite.state == 0 && this.hasFocus) {
                     this.setFloor(this.focus.floor);
                  } else {
                     this.focus = null;
                  }
               }

               this.debugStep = 137;
               this.debugStep = 20;
               // Room updates run with refresh suspended. A room that throws is removed and the
               // index stepped back so the next room is not skipped.
               this.game.maps[0].autoRefresh = false;
               boolean roomChanged = false;
               for(int i = 0; i < this.game.maps[0].rooms.size(); ++i) {
                  try {
                     if (((Room)this.game.maps[0].rooms.elementAt(i)).update()) {
                        roomChanged = true;
                     }
                  } catch (Exception e) {
                     this.game.maps[0].rooms.removeElementAt(i);
                     --i;
                  }
               }

               this.game.maps[0].autoRefresh = true;
               if (roomChanged) {
                  this.game.maps[0].dirty = true;
                  this.game.renderer.invalidate();
               }

               this.debugStep = 21;
               this.debugStep = 22;
               if (step == 0 && this.mode == 0) {
                  // focus survives 6 frames after the cursor leaves its unit, unless the cursor
                  // rests on a tile with flag 16.
                  --this.focusTimer;
                  if (this.updateCursor()) {
                     Unit picked = this.unitAtCursor();
                     if (this.focus != null && this.game.maps[0].units.indexOf(this.focus) == -1) {
                        this.focus = null;
                     }

                     if (picked == null) {
                        if (this.focus != null) {
                           Tile tile = this.tileAtCursor();
                           if (tile != null && tile.hasTileFlag(16)) {
                              this.focus = null;
                           }

                           if (this.focusTimer <= 0) {
                              this.focus = null;
                           }
                        }
                     } else {
                        this.focus = picked;
                        this.focusTimer = 6;
                     }

                     this.hasFocus = false;
                  } else if (!this.hasFocus && this.panCooldown > 0) {
                     Unit picked = this.unitAtCursor();
                     if (picked != null) {
                        this.focus = picked;
                        this.focusTimer = 6;
                     }
                  }

                  if (this.hasFocus) {
                     if (this.focus == null) {
                        this.hasFocus = false;
                     } else {
                        this.scrollTo(this.focus.x, this.focus.y - this.focus.getHeight() - 10);
                     }
                  }

                  // A press on a focused unit opens camera 20 while following, or the unit view
                  // otherwise. Otherwise a tile with flag 16 or kind 1 opens camera 16.
                  if (this.uiManager.isPressed(1048576)) {
                     if (this.focus != null) {
                        if (this.hasFocus) {
                           Camera camera = new Camera(20);
                           camera.unit = this.focus;
                           camera.unitType = this.focus.getType();
                           this.openCamera(camera);
                        } else {
                           this.openUnit(this.focus);
                        }

                        return false;
                     }

                     Tile tile = this.tileAtCursor();
                     if (tile != null && (tile.hasTileFlag(16) || tile.getKind() == 1)) {
                        Camera camera = new Camera(16);
                        camera.tile = tile;
                        return this.openCamera(camera);
                     }
                  }
               }
            } else if (this.mode == 1) {
               // Placing a single building
               if (this.buildTimer > 0) {
                  --this.buildTimer;
               }

               if (step == 0) {
                  this.updateCursor();
                  Tile tile = this.tileAtCursor();
                  // The placement timer is cleared when the cursor is off the board or off the
                  // last placed cell.
                  if (tile == null || this.buildTimer > 0 && (tile.col != this.lastCol || tile.row != this.lastRow)) {
                     this.buildTimer = 0;
                  }

                  if (this.uiManager.isPressed(1048576) && tile != null) {
                     BuildingType type = this.game.buildingTypes[this.selectedIndex];
                     if (type.id != 116 && type.id != 117) {
                        // reachable and cellCounts are indexed [row][col]. The count is passed to
                        // placementError to choose the message.
                        if (!this.reachable[tile.row][tile.col]) {
                           return this.openCamera(Camera.message(this.placementError(this.cellCounts[tile.row][tile.col])));
                        }

                        if (type.price > this.game.vars.longs[0]) {
                           return this.openCamera(Camera.message("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        this.game.closeWindow(100);
                        // Money is spent before the building is placed.
                        this.game.spendMoney(type.price);
                        this.game.recordStat(1, 2, type.price);
                        this.game.playSound(8);
                        // The footprint covers the clicked cell and cells up and left of it.
                        // Covered tiles with flag 1024 or kind 1 keep their building as an
                        // overlay.
                        for(int dy = 0; dy < type.height; ++dy) {
                           for(int dx = 0; dx < type.height; ++dx) {
                              int col = tile.col - dx;
                              int row = tile.row - dy;
                              Tile covered = tile.map.floors[tile.layer].grid[row][col];
                              if ((covered.hasTileFlag(1024) || covered.getKind() == 1) && !covered.hasBuilding(covered.getBuildingId())) {
                                 covered.setBuilding(covered.getBuildingId(), covered.getSubtype(), 0);
                              }
                           }
                        }

                        // Flag 32 types use limited stock, which never goes below 0. With stock
                        // gone the mode ends; otherwise build restarts for the next piece.
                        if (type.hasFlag(32)) {
                           this.game.buildingStock[this.selectedIndex] = Game.max(this.game.buildingStock[this.selectedIndex] - 1, 0);
                        }

                        this.game.maps[0].placeBuilding(this.selectedIndex, tile.layer, tile.col, tile.row, false);
                        if (this.game.buildingTypes[this.selectedIndex].hasFlag(32) && this.game.buildingStock[this.selectedIndex] <= 0) {
                           this.game.closeWindow(100);
                           this.setMode(0);
                        } else {
                           this.startBuild(this.selectedIndex);
                        }

                        this.lastCol = tile.col;
                        this.lastRow = tile.row;
                        // Set to 40 after placing.
                        this.buildTimer = 40;
                        this.afterEdit();
                     } else {
                        // Stairs reach into the floor above
                        if (type.price > this.game.vars.longs[0]) {
                           return this.openCamera(Camera.message("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        // The top floor has nothing above it for stairs.
                        if (this.game.vars.ints[37] == this.game.maps[0].floors.length - 1) {
                           return this.openCamera(Camera.message(this.placementError(this.cellCounts[tile.row][tile.col])));
                        }

                        this.stairCol = tile.col;
                        this.stairRow = tile.row;
                        // The error code is taken on the lower floor at click time and reported on
                        // confirm.
                        this.stairError = this.cellCounts[tile.row][tile.col];
                        this.stairType = type.id;
                        // A stair cell that is already upgraded switches the type to 117.
                        if (tile.map.floors[tile.layer].grid[this.stairRow][this.stairCol] != null && tile.map.floors[tile.layer].grid[this.stairRow][this.stairCol].isUpgraded()) {
                           this.stairType = 117;
                        }

                        // Moves up one floor with the view shifted 30 pixels, to match floor
                        // selection.
                        this.scrollTo(this.game.vars.ints[4], this.game.vars.ints[5] - 30);
                        this.setFloor(this.game.vars.ints[37] + 1);
                        this.game.closeWindow(100);
                        this.game.showHint(0, "<co=c80000>\u7ea2\u6846</co>\u7684\u8303\u56f4\u4f1a\u88ab\u62c6\u9664", 100, 10, 88, 0);
                        this.setMode(8);
                     }
                  } else if (this.game.keyPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  } else {
                     this.game.keyPressed(17);
                  }
               }
            } else if (this.mode == 8) {
               // Confirming stairs on the floor above
               if (step == 0) {
                  this.updateFloorCursor(false);
                  if (this.uiManager.isPressed(1048576)) {
                     BuildingType type = this.game.buildingTypes[this.selectedIndex];
                     if (this.stairError != 0) {
                        return this.openCamera(Camera.message(this.placementError(this.stairError)));
                     }

                     // Below the stair footprint, flag-8 tiles of kind 1 keep their building as an
                     // overlay. Others are demolished, and a flag-32 tile returns one to stock.
                     if (this.selectedIndex == 116) {
                        for(int dy = 0; dy < type.height; ++dy) {
                           for(int dx = 0; dx < type.width; ++dx) {
                              int col = this.stairCol - dx;
                              int row = this.stairRow - dy;
                              Tile below = this.game.maps[0].floors[this.game.vars.ints[37] - 1].grid[row][col];
                              if (below.hasTileFlag(8)) {
                                 if (below.getKind() == 1) {
                                    if (!below.hasBuilding(below.getBuildingId())) {
                                       below.setBuilding(below.getBuildingId(), below.getSubtype(), 0);
                                    }
                                 } else {
                                    if (below.hasTileFlag(32)) {
                                       this.game.buildingStock[below.getBuildingId()]++;
                                    }

                                    this.game.maps[0].demolish(below, true);
                                 }
                              }
                           }
                        }
                     }

                     this.game.playSound(9);
                     this.game.spendMoney(type.price);
                     this.game.recordStat(1, 2, type.price);
                     if (this.game.buildingTypes[this.stairType].hasFlag(32)) {
                        this.game.buildingStock[this.selectedIndex] = Game.max(this.game.buildingStock[this.selectedIndex] - 1, 0);
                     }

                     // The view is one floor up, so the stairs are placed on the floor below.
                     this.game.maps[0].placeBuilding(this.stairType, this.game.vars.ints[37] - 1, this.stairCol, this.stairRow, true);
                     this.game.closeWindow(100);
                     this.setMode(0);
                     this.buildTimer = 40;
                     this.afterEdit();
                  } else if (this.game.keyPressed(3)) {
                     this.game.closeWindow(100);
                     // Cancel goes back down a floor and returns to single placement.
                     this.scrollTo(this.game.vars.ints[4], this.game.vars.ints[5] + 30);
                     this.setFloor(this.game.vars.ints[37] - 1);
                     this.setMode(1);
                  }
               }
            } else if (this.mode == 3) {
               // Removing buildings
               if (step == 0) {
                  this.updateCursor();
                  if (this.uiManager.isPressed(1048576)) {
                     boolean noMoney = false;
                     // areaCol is not -1 once an area anchor is set. Only tiles of the anchor's
                     // type inside the rectangle are removed. A cost of zero or less never blocks.
                     if (this.areaCol != -1) {
                        int cost = this.areaRemovalCost(this.areaType);
                        if (cost > 0 && cost > this.game.vars.longs[0]) {
                           noMoney = true;
                        } else {
                           this.game.playSound(9);
                           this.game.maps[0].autoRefresh = false;
                           int[] rect = this.selectionRect();
                           if (rect != null) {
                              for(int dy = 0; dy < rect[3]; ++dy) {
                                 for(int dx = 0; dx < rect[2]; ++dx) {
                                    int col = rect[0] + dx;
                                    int row = rect[1] + dy;
                                    Tile tile = this.game.maps[0].floors[this.areaLayer].grid[row][col];
                                    if (tile != null) {
                                       BuildingType type = tile.getType();
                                       if (type != null && type.id == this.areaType) {
                                          this.game.maps[0].demolish(tile, true);
                                       }
                                    }
                                 }
                              }
                           }

                           this.game.maps[0].autoRefresh = true;
                           this.game.maps[0].recalc();
                           this.refresh();
                           this.startDemolish();
                           this.afterEdit();
                        }
                     } else {
                        Tile tile = this.tileAtCursor();
                        // Only the topmost visible layer of a reachable cell can be picked. Flag
                        // 128 tiles anchor an area instead of being removed at once.
                        if (tile != null && tile.layer == this.lastVisibleLevel[tile.row][tile.col] && this.reachable[tile.row][tile.col]) {
                           if (tile.hasTileFlag(128)) {
                              this.areaType = tile.getBuildingId();
                              this.areaLayer = tile.layer;
                              this.areaCol = tile.col;
                              this.areaRow = tile.row;
                           } else {
                              int cost = tile.getRemovalCost();
                              if (cost > 0 && cost > this.game.vars.longs[0]) {
                                 noMoney = true;
                              } else {
                                 this.game.playSound(9);
                                 this.game.spendMoney(cost);
                                 this.game.recordStat(1, 2, cost);
                                 if (tile.hasTileFlag(32)) {
                                    int id = tile.getBuildingId();
                                    // Type 117 counts toward type 116's stock.
                                    if (id == 117) {
                                       id = 116;
                                    }

                                    this.game.buildingStock[id]++;
                                 }

                                 this.game.maps[0].demolish(tile, true);
                                 this.startDemolish();
                                 this.afterEdit();
                              }
                           }
                        }
                     }

                     if (noMoney) {
                        return this.openCamera(Camera.message("\u8d44\u91d1\u4e0d\u8db3"));
                     }
                  } else if (this.game.keyPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  }
               }
            } else if (this.mode == 2) {
               // Building over a rectangle
               if (step == 0) {
                  this.updateCursor();
                  Tile tile = this.tileAtCursor();
                  if (this.uiManager.isPressed(1048576)) {
                     // The first press anchors the rectangle and the second builds it. Key 18
                     // clears the anchor.
                     if (this.areaCol == -1) {
                        if (tile != null) {
                           this.areaLayer = tile.layer;
                           this.areaCol = tile.col;
                           this.areaRow = tile.row;
                           this.setSoftKeys(Game.softKeyLabels[0], Game.softKeyLabels[18]);
                        }
                     } else {
                        int cost = this.buildCost(this.selectedIndex);
                        BuildingType type = this.game.buildingTypes[this.selectedIndex];
                        if (cost > this.game.vars.longs[0]) {
                           return this.openCamera(Camera.message("\u8d44\u91d1\u4e0d\u8db3"));
                        }

                        this.game.playSound(8);
                        this.game.spendMoney(cost);
                        this.game.recordStat(1, 2, cost);
                        this.game.maps[0].autoRefresh = false;
                        int[] rect = this.selectionRect();
                        if (rect != null) {
                           for(int dy = 0; dy < rect[3]; ++dy) {
                              for(int dx = 0; dx < rect[2]; ++dx) {
                                 int col = rect[0] + dx;
                                 int row = rect[1] + dy;
                                 // Each cell is checked on its own; cells that fail are skipped,
                                 // and the full cost is still charged.
                                 if (this.canPlaceAt(this.game.buildingTypes[this.selectedIndex].id, this.areaLayer, col, row)) {
                                    Tile target = this.game.maps[0].floors[this.areaLayer].grid[row][col];
                                    BuildingType oldType = target.getType();
                                    if (target.hasOverlays()) {
                                       boolean replaced = false;
                                       int variant = Game.max(this.game.buildingTypes[this.selectedIndex].defaultVariant, 0);
                                       // Type 27 on a floor edge uses variant 1.
                                       if (this.selectedIndex == 27 && target.map.floors[target.layer].isEdge(target.col, target.row)) {
                                          variant = 1;
                                       }

                                       for(int i = 0; i < target.overlayCount(); ++i) {
                                          short[] overlay = target.getOverlay(i);
                                          // The first overlay of the base type, or of the same
                                          // non-negative group, is replaced in place. Otherwise
                                          // the new building is added if absent.
                                          if (overlay[0] == target.baseType || this.game.buildingTypes[overlay[0]].group != -1 && this.game.buildingTypes[overlay[0]].group == this.game.buildingTypes[target.baseType].group) {
                                             overlay[0] = (short)this.selectedIndex;
                                             overlay[1] = (short)variant;
                                             replaced = true;
                                             break;
                                          }
                                       }

                                       if (replaced) {
                                          target.refreshOverlays();
                                       } else if (!target.hasBuilding(this.selectedIndex)) {
                                          target.setBuilding(this.selectedIndex, variant, 0);
                                       }

                                       // Flag-64 base types are re-linked. With no connection the
                                       // variant is 0; otherwise the base becomes the group and
                                       // the variant the link index.
                                       if (target.baseType != -1 && this.game.buildingTypes[target.baseType].hasFlag(64)) {
                                          int link = target.map.connectionIndex(target.layer, target.col, target.row, target.baseType);
                                          if (link == -1) {
                                             target.variant = 0;
                                          } else {
                                             target.baseType = (short)this.game.buildingTypes[target.baseType].group;
                                             target.variant = (short)link;
                                          }
                                       }

                                       target.updateNeighbors();
                                       target.invalidate();
                                       continue;
                                    }

                                    if ((target.hasTileFlag(1024) || type.hasVariant(Game.max(type.defaultVariant, 0)) && oldType.category == 1) && !target.hasBuilding(target.getBuildingId())) {
                                       target.setBuilding(target.getBuildingId(), target.getSubtype(), 0);
                                    }

                                    Tile placed = this.game.maps[0].placeBuilding(this.selectedIndex, target.layer, col, row, false);
                                    BuildingType placedType = this.game.buildingTypes[this.selectedIndex];
                                    // One-time hint when an outdoor category-1 building rates
                                    // differently outside. Event 242 is for worse, 241 for better.
                                    // Charm is checked before vitality, and either flag blocks
                                    // both hints.
                                    if (placedType.category == 1 && !this.game.checkFlag(241) && !this.game.checkFlag(242) && placed.isOutdoor()) {
                                       int charmOn = placedType.getCharm(true);
                                       int vitalityOn = placedType.getVitality(true);
                                       int charmOff = placedType.getCharm(false);
                                       int vitalityOff = placedType.getVitality(false);
                                       if (charmOn < charmOff) {
                                          this.game.showEvent(242, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u9b45\u529b"), null);
                                       } else if (vitalityOn < vitalityOff) {
                                          this.game.showEvent(242, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u6d3b\u529b"), null);
                                       } else if (charmOff < charmOn) {
                                          this.game.showEvent(241, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u9b45\u529b"), null);
                                       } else if (vitalityOff < vitalityOn) {
                                          this.game.showEvent(241, placedType.name + "\t" + this.highlight("\u5ba4\u5916") + "\t" + this.highlight("\u6d3b\u529b"), null);
                                       }
                                    }
                                 }
                              }
                           }
                        }

                        this.game.maps[0].autoRefresh = true;
                        this.game.maps[0].recalc();
                        this.refresh();
                        this.startBuild(this.selectedIndex);
                        this.afterEdit();
                     }
                  } else if (this.game.keyPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  } else if (this.game.keyPressed(18)) {
                     this.game.closeWindow(100);
                     this.areaCol = -1;
                     this.areaRow = -1;
                     this.setSoftKeys(Game.softKeyLabels[0], Game.softKeyLabels[3]);
                  }
               }
            } else if (this.mode == 4) {
               // Moving a room, keeping its stats
               if (step == 0) {
                  this.updateCursor();
                  if (this.uiManager.isPressed(1048576)) {
                     // moveLayer is -1 until a source room is picked. Clicking the source again
                     // cancels.
                     if (this.moveLayer != -1) {
                        Tile tile = this.tileAtCursor();
                        if (tile != null && this.reachable[tile.row][tile.col]) {
                           if (tile.layer == this.moveLayer && tile.col == this.moveCol && tile.row == this.moveRow) {
                              this.resetPathState((Tile)null);
                           } else {
                              BuildingType type = this.game.buildingTypes[this.selectedIndex];
                              Tile source = this.game.maps[0].floors[this.moveLayer].grid[this.moveRow][this.moveCol];
                              Room room = source.getRoom();
                              String name = room.name;
                              // Stats are copied before demolition. The history array is swapped
                              // for an empty one, and the saved one goes to the new room.
                              Vector[] history = room.history;
                              int level = room.level;
                              int experience = room.experience;
                              boolean renamed = room.renamed;
                              int income = room.income;
                              int visits = room.visits;
                              int rating = room.rating;
                              int upkeep = room.upkeep;
                              int cleanliness = room.cleanliness;
                              int bonus = room.bonus;
                              int age = room.age;
                              room.history = new Vector[0];
                              this.game.maps[0].demolish(source, true);
                              this.game.playSound(8);
                              // The fee of 20000 is checked when the source is picked but charged
                              // only when it is dropped.
                              this.game.spendMoney(20000);
                              this.game.recordStat(1, 2, 20000);
                              for(int dy = 0; dy < type.height; ++dy) {
                                 for(int dx = 0; dx < type.height; ++dx) {
                                    int col = tile.col - dx;
                                    int row = tile.row - dy;
                                    Tile covered = tile.map.floors[tile.layer].grid[row][col];
                                    if ((covered.hasTileFlag(1024) || covered.getKind() == 1) && !covered.hasBuilding(covered.getBuildingId())) {
                                       covered.setBuilding(covered.getBuildingId(), covered.getSubtype(), 0);
                                    }
                                 }
                              }

                              Room moved = this.game.maps[0].placeBuilding(type.id, tile.layer, tile.col, tile.row, false).getRoom();
                              moved.name = name;
                              moved.history = history;
                              moved.level = level;
                              moved.experience = experience;
                              moved.renamed = renamed;
                              moved.income = income;
                              moved.visits = visits;
                              moved.rating = rating;
                              moved.upkeep = upkeep;
                              moved.cleanliness = cleanliness;
                              moved.bonus = bonus;
                              moved.age = age;
                              moved.type.count--;
                              this.resetPathState((Tile)null);
                              this.buildTimer = 40;
                              this.afterEdit();
                           }
                        }
                     } else {
                        Tile tile = this.tileAtCursor();
                        if (tile != null && tile.layer == this.lastVisibleLevel[tile.row][tile.col] && this.reachable[tile.row][tile.col]) {
                           // A move needs 20000 in longs[0] to start.
                           if (20000L > this.game.vars.longs[0]) {
                              return this.openCamera(Camera.message("\u8d44\u91d1\u4e0d\u8db3"));
                           }

                           this.resetPathState(tile);
                        }
                     }
                  } else if (this.game.keyPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                  }
               }
            } else if (this.mode == 7 && step == 0) {
               // Choosing a cabin for a guest
               boolean moved = this.updateCursor();
               Tile tile = this.tileAtCursor();
               TextBox box = (TextBox)this.game.getWidgets(100)[0];
               --this.infoCooldown;
               // Moving the cursor zeroes the cooldown so room info shows at once.
               if (moved) {
                  this.infoCooldown = 0;
               }

               if (tile != null && tile.getKind() == 0 && this.infoCooldown <= 0) {
                  Room room = tile.getRoom();
                  int quality = room.getQuality();
                  this.currentMessage = this.format("<0> <1>  <co=3c64c8>\u54c1\u8d28</co> <2>", room.type.name + "\t" + room.name + "\t" + quality);
               } else {
                  this.currentMessage = messages[this.messageIndex];
               }

               // The box is only refreshed when its text changes.
               if (!this.currentMessage.equals(box.getText())) {
                  box.setText(this.currentMessage);
                  box.refresh();
               }

               if (this.uiManager.isPressed(1048576) && tile != null) {
                  if (tile.getType().category == 0) {
                     Room room = tile.getRoom();
                     // With a guest unit, the room is taken over: its reservation and occupied
                     // state are cleared, and occupants on behavior 4 or 5 are sent out. A booked
                     // guest instead needs a room with no reservation.
                     if (this.guestUnit != null) {
                        if (room.isUnderConstruction()) {
                           return this.openCamera(Camera.message("\u8be5\u8239\u5ba4\u8fd8\u5728\u5efa\u8bbe\u4e2d"));
                        }

                        room.reservedGuest = -1;
                        room.occupied = false;
                        for(int i = 0; i < room.occupants.size(); ++i) {
                           Unit occupant = (Unit)room.occupants.elementAt(i);
                           occupant.room = null;
                           if (occupant.behavior == 4 || occupant.behavior == 5) {
                              occupant.leaveRoom();
                           }
                        }

                        this.guestUnit.room = room;
                        this.game.vars.ints[8] = this.guestUnit.id;
                        this.game.showEvent(193, null, null);
                        room.map.refreshRoom(room);
                     } else {
                        if (room.reservedGuest != -1) {
                           return this.openCamera(Camera.message("\u5df2\u7ecf\u9884\u7ea6\u4e86\u62db\u5f85\u8d35\u5bbe"));
                        }

                        room.reservedGuest = this.guest.id;
                        this.game.reserveGuest(this.guest);
                        room.map.refreshRoom(room);
                     }

                     this.game.closeWindow(100);
                     this.setMode(0);
                     this.sceneManager.finish(this);
                     // roomResult is 1 when a room was assigned, 0 on cancel.
                     this.roomResult = 1;
                     return true;
                  }
               } else {
                  if (this.game.keyPressed(3)) {
                     this.game.closeWindow(100);
                     this.setMode(0);
                     this.sceneManager.finish(this);
                     this.roomResult = 0;
                     return true;
                  }

                  // Auto pick for guestUnit: the best room not under construction that is empty or
                  // whose first occupant has no guest id. Failing that, the first room not under
                  // construction. Finding none leaves the picker open.
                  if (this.game.keyPressed(21)) {
                     Room[] rooms = this.game.maps[0].roomsOfKind(0);
                     if (rooms.length > 0) {
                        // Best quality first
                        for(int i = 0; i < rooms.length - 1; ++i) {
                           for(int j = rooms.length - 1; j > i; --j) {
                              if (rooms[j - 1].getQuality() <= rooms[j].getQuality()) {
                                 Room swap = rooms[j];
                                 rooms[j] = rooms[j - 1];
                                 rooms[j - 1] = swap;
                              }
                           }
                        }

                        Room chosen = null;
                        for(int i = 0; i < rooms.length; ++i) {
                           if (!rooms[i].isUnderConstruction()) {
                              if (rooms[i].occupants.size() == 0) {
                                 chosen = rooms[i];
                              } else if (((Unit)rooms[i].occupants.firstElement()).guestId == -1) {
                                 chosen = rooms[i];
                              }

                              if (chosen != null) {
                                 break;
                              }
                           }
                        }

                        if (chosen == null) {
                           for(int i = 0; i < rooms.length; ++i) {
                              if (!rooms[i].isUnderConstruction()) {
                                 chosen = rooms[i];
                                 break;
                              }
                           }
                        }

                        if (chosen != null) {
                           chosen.reservedGuest = -1;
                           chosen.occupied = false;
                           for(int i = 0; i < chosen.occupants.size(); ++i) {
                              Unit occupant = (Unit)chosen.occupants.elementAt(i);
                              occupant.room = null;
                              if (occupant.behavior == 4 || occupant.behavior == 5) {
                                 occupant.leaveRoom();
                              }
                           }

                           this.guestUnit.room = chosen;
                           this.game.vars.ints[8] = this.guestUnit.id;
                           this.game.showEvent(193, null, null);
                           this.game.closeWindow(100);
                           this.setMode(0);
                           this.sceneManager.finish(this);
                           this.roomResult = 1;
                           chosen.map.refreshRoom(chosen);
                           return true;
                        }
                     }
                  }
               }
            }

            if (step == 0) {
               // Global keys, checked on the input frame in every mode: 8 returns to returnCamera,
               // 7 opens camera 8, 11 toggles ints[12] between 0 and 1 with a hint.
               if (this.game.keyPressed(8)) {
                  return this.openCamera(this.returnCamera);
               }

               if (this.game.keyPressed(7)) {
                  return this.openCamera(new Camera(8));
               }

               if (this.game.keyPressed(11)) {
                  this.game.vars.ints[12] = (this.game.vars.ints[12] + 1) % 2;
                  if (this.game.vars.ints[12] == 1) {
                     if (this.mode != 1 && this.mode != 2) {
                        this.game.showHint(0, "\u53ef\u4ee5\u64a4\u53bb\u7684\u573a\u5730\u7528\u9ec4\u6846\u8868\u793a", 100, 10, 44, 0);
                     } else {
                        this.game.showHint(0, "\u53ef\u4ee5\u5efa\u9020\u7684\u573a\u5730\u7528\u9ec4\u6846\u8868\u793a", 100, 10, 44, 0);
                     }
                  } else {
                     this.game.closeWindow(100);
                  }
               }
            }

            this.debugStep = 23;
            this.game.updateEffects();
            this.debugStep = 24;
            try {
               // Pending rooms flagged for rebuild are rebuilt from the end. The list is then
               // cleared even if a rebuild threw.
               for(int i = this.game.maps[0].pendingRooms.size() - 1; i >= 0; --i) {
                  Room room = (Room)this.game.maps[0].pendingRooms.elementAt(i);
                  if (room.needsRebuild) {
                     room.rebuild(true);
                  }
               }
            } catch (Exception e) {
            }

            if (this.game.maps[0].pendingRooms.size() > 0) {
               this.game.maps[0].pendingRooms.removeAllElements();
            }

            result = true;
         }
      }

      return result;
   }
}
