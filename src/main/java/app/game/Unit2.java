/*
 * Models one object placed on a CityMap floor: its Building2 type, its footprint tiles, a build
 * countdown, a task queue that drives per-type animations, and per-location buff flags. A unit is
 * constructed on a map and given a type by setState. It is then filled either by load, with
 * loadQueue called later to resolve its children, or by activate when building ends. tick runs
 * once per frame, and refreshBuffs recomputes buffActive before calling computePower and
 * updateStats; remove, reached through die, releases every reference other objects hold to the
 * unit and undoes its tile changes before clearAll. The Game instance and several work arrays are
 * static and shared, so the arrays returned by rangeRect, getSlotPos and countThreats are
 * overwritten by the next call.
 */
package app.game;

import app.core.Game;
import app.data.Building;
import app.data.Building2;
import app.data.BuildingType;
import app.data.Card;
import app.data.Clue;
import app.data.Location;
import app.data.TypeLookup;
import app.screen.BasePanel;
import kairo.android.util.Tween;
import kairo.android.util.Lang;
import kairo.android.util.StreamIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The anchor tile position is the bottom-right cell of the footprint and tiles[0][0] is its
 * top-left; rangeRect, activate and the upper-floor pattern all depend on that layout.
 */
public final class Unit2 {
   /**
    * Shared Game instance, filled lazily by initAt or rangeRect on first use; levelValue reads
    * game.facilities and so needs one of those to have run first.
    */
   private static Game game;
   /**
    * Taken from game.facilities at the same moment game is set.
    */
   private static Building2[] unitTypes;
   public CityMap map;
   /**
    * Anchor tile. load sets it to the bottom-right tile of the footprint, and rangeRect and
    * activate count the footprint leftwards and upwards from it.
    */
   public Tile position;
   /**
    * Footprint tiles indexed [row][col], with tiles[0][0] the top-left; save writes the floor and
    * coordinates of that tile, and remove nulls every entry.
    */
   public Tile[][] tiles;
   public Building2 type;
   /**
    * updateTarget drops targetId to -1 once shotCount reaches shotLimit, and resets shotCount to 0
    * whenever it adopts a new target id.
    */
   public int shotLimit;
   public int shotCount;
   /**
    * While cooldown is not -1, tick advances stepCounter and clears cooldown once the counter has
    * reached stepLimit.
    */
   public int stepLimit;
   public int stepCounter;
   /**
    * Remaining build ticks. While this is above zero, isBusy is true, power and stats stay zero,
    * and tick counts it down and calls activate when it reaches zero.
    */
   public int buildTicks;
   /**
    * Length the countdown started from; it is used as the denominator of getHealthLevel.
    */
   public int buildTotal;
   /**
    * -1 when no cooldown is running; setState and updateTarget both reset it to -1.
    */
   public int cooldown;
   public int targetId;
   /**
    * Unit objects attached to this one. setState allocates the Vector only for type 143 or
    * category-0 types, and save stores each child as its index in game.activeUnits.
    */
   public Vector children;
   /**
    * One int array per entry of type.rectParts, allocated in activate. An empty array marks an
    * idle slot; tick's per-type task code fills the slots and reads them.
    */
   public int[][] queueData;
   /**
    * Pending tasks as int arrays, head first. In tick, task[0] is the elapsed counter, task[1] its
    * limit, task[2] a queueData slot and task[3] a payload. The field is null until something is
    * queued.
    */
   public Vector taskQueue;
   /**
    * Frame index drawn for this unit; it is changed through setDir so that the UI refresh check
    * runs.
    */
   public int dir;
   public String name;
   /**
    * Result of the last computePower call; it is 0 while the unit is busy.
    */
   public int powerValue;
   /**
    * Added on top of type.offsetX in computeX, while extraY plays the same role in computeY. Both
    * are saved only for types carrying flags 16384 and 65536.
    */
   public int extraX;
   public int extraY;
   /**
    * Added to power in both branches of computePower.
    */
   public int bonusPower;
   public int supplyBonus;
   public int upkeepBonus;
   /**
    * Twelve Vectors of hit records, created in setState for flag-16384 types and indexed by the
    * value of game.vars.ints[1]. Each record is {attacker kind, damage, amount}, with the newest
    * at index 0.
    */
   public Vector[] layers;
   /**
    * One byte per game.locations entry, set to 1 while that location applies to this unit.
    * refreshBuffs rebuilds it, and computePower and updateStats read it.
    */
   public byte[] buffActive;
   /**
    * When true, the unit's own name is shown alone; otherwise the type name and the unit name are
    * joined.
    */
   public boolean reversed;
   /**
    * Largest amount ever passed to addHit; yOffset keeps the largest damage in the same way.
    */
   public int xOffset;
   public int yOffset;
   /**
    * Caches built by ensureTargets. rangeData[t][i] holds the reach distance of threatUnits[t][i],
    * and threatScores[i] holds the score paired with targetUnits[i].
    */
   private int[][] rangeData;
   private Unit2[][] threatUnits;
   private int[] threatScores;
   private Unit2[] targetUnits;
   // Per cell around a staircase: the building to place on the floor above and its variant; null cells are left alone.
   public static final int[][][] SPLASH_PATTERN = new int[][][]{{null, {0, 0}, {0, 0}, {0, 0}, null}, {{1, 0}, {0, 0}, {0, 0}, {0, 0}, {1, 1}}, {{6, 2}, {0, 0}, {0, 0}, {0, 0}, {6, 3}}, {null, {0, 0}, {0, 0}, {0, 0}, null}, {null, {0, 0}, {0, 0}, {0, 0}, null}};
   /**
    * Static work arrays shared by all instances. scratch and typeCounts are sized to
    * game.facilities on first use and overwritten by every refreshBuffs and countThreats call.
    */
   private static int[] scratch;
   private static int[] typeCounts;
   /**
    * Fixed at 100 by 100, so countThreats requires floors with at most 100 rows and 100 columns.
    */
   private static boolean[][] visited;
   /**
    * Index into game.buildings, or -1; tick drops the link once that building's status becomes 0,
    * 1 or 3.
    */
   public int linkId;
   public boolean flagX;
   public boolean flagY;
   /**
    * Saved and loaded only for category-0 types, next to linkId.
    */
   public boolean flagQ;
   /**
    * Whether this unit is already in map.layerTiles. activate and updateType add it only when this
    * is false, and refreshBuffs removes it and clears the flag.
    */
   public boolean queued;
   /**
    * Derived in refreshBuffs from the active linked locations, or -1 when none is active; it is
    * saved as one byte.
    */
   public int slotIndex;
   /**
    * Index into game.clues, or -1. When set, it adds that clue's power and X/Y bonuses; type 138
    * takes a fresh id from game.nextId(0) in activate.
    */
   public int owner;
   /**
    * Shared result buffers: rangeRect returns RECT_OUT and getSlotPos returns POS_BUF, so callers
    * must read or copy them before the next call.
    */
   private static int[] RECT_OUT = new int[4];
   private static int[] POS_BUF = new int[2];
   /**
    * Saved and loaded only for category-4 types.
    */
   public int facing;
   /**
    * bonus2 of the last attacker passed to addHit, or -1 before any hit; a matching value lets the
    * next hit merge into the latest record.
    */
   public int bonus2;
   /**
    * True until ensureTargets rebuilds the target caches; ensureTargets does nothing while it is
    * false.
    */
   public boolean suspended;
   /**
    * Index of the layers slot that addHit last wrote to.
    */
   public int layer;
   /**
    * One value per game.affinities entry, rebuilt by updateStats and capped there at 50.
    */
   public short[] statValues;
   private static final int[] LEVEL_STEPS;
   /**
    * Integer.MAX_VALUE means no ageing is counted; tick advances any smaller value until it
    * reaches game.gameData.values[40].
    */
   public int ageTicks;

   /**
    * Places the unit on floor 0 at column 0, row 0 of the given map; with a null map, nothing
    * beyond the shared Game lookup is set.
    */
   public Unit2(CityMap map) {
      this.initAt(map, 0, 0, 0);
   }

   /**
    * Starts with a one-tile footprint on the given floor at column x, row y.
    */
   public Unit2(CityMap map, int floor, int x, int y) {
      this.initAt(map, floor, x, y);
   }

   // Classifies a cell of the range rectangle by how close it lies to the rectangle's border.
   public static int edgeClass(int col, int row, int cols, int rows) {
      int result;
      // Rings are measured from the rectangle's border. In a 5 by 5 rectangle, the corner (0,0)
      // gives 4, (0,1) gives 3, (0,2) and (2,0) give 2, (1,1) gives 1 and (1,2) gives 0;
      // computePower turns these classes into divisors 10, 8, 4, 2 and 1.
      if (row != 0 && row != rows - 1) {
         if (col != 0 && col != cols - 1) {
            if (row != 1 && row != rows - 2) {
               result = col != 1 && col != cols - 2?0:0;
            } else {
               result = col != 1 && col != cols - 2?0:1;
            }
         } else {
            result = row != 1 && row != rows - 2?2:3;
         }
      } else {
         result = col != 0 && col != cols - 1?(col != 1 && col != cols - 2?2:3):4;
      }

      return result;
   }

   public static int levelValue(BuildingType buildingType, int typeIndex) {
      // Uses the type's base stats rather than a unit's boosted statValues. Example: a stat of 40
      // and stats[level + 8] of 60 give 40*60/100/5 = 4, and LEVEL_STEPS[4] is 106.
      Building2 unitType = game.facilities[typeIndex];
      int statIndex = TypeLookup.indexOf(buildingType.name, buildingType.variant);
      int stat = Game.min(unitType.stats[statIndex], 50);
      int level = unitType.stats[buildingType.level + 8] * stat / 100 / 5;
      // The raw level is clamped to the last table index, 14, so any level above that maps to 136.
      level = LEVEL_STEPS[Game.min(level, LEVEL_STEPS.length - 1)];
      // Flag 512 doubles the distance from 100: 106 becomes 112, and 50 becomes 0 and is then
      // raised to 1. A level of 0 stays 0.
      if(buildingType.hasFlag(512) && level > 0) {
         level = Game.max(level + (level - 100), 1);
      }

      return level;
   }

   /**
    * Expires a spent target and a finished cooldown before comparing, so a new id only has to beat
    * whatever is still live. game.compareLevels decides whether id replaces targetId, and the map
    * index is refreshed in every case. Callers pass 1 on completion, 10/11 and 12/13 for power and
    * stat changes, and slotIndex + 32.
    */
   private void updateTarget(int id, int limit, boolean flag) {
      if(this.shotCount >= this.shotLimit) {
         this.targetId = -1;
      }

      if(this.stepCounter >= this.stepLimit) {
         this.cooldown = -1;
      }

      if(game.compareLevels(id, this.targetId)) {
         this.targetId = id;
         this.shotLimit = limit;
         this.shotCount = 0;
      }

      this.map.updateUnitIndex(this);
   }

   /**
    * Resets the placement fields to their empty values: -1 for links, slots, owner, facing and
    * bonus2, and Integer.MAX_VALUE for ageTicks. suspended starts true so that the first target
    * query builds the caches.
    */
   private void initAt(CityMap map, int floor, int x, int y) {
      if(game == null) {
         game = Game.getInstance();
         unitTypes = game.facilities;
      }

      if(map != null) {
         this.map = map;
         this.position = map.floors[floor].tiles[y][x];
         this.tiles = new Tile[][]{{this.position}};
         this.name = "";
         this.bonus2 = -1;
         this.layer = 0;
         this.ageTicks = Integer.MAX_VALUE;
         this.linkId = -1;
         this.slotIndex = -1;
         this.extraX = 0;
         this.extraY = 0;
         this.bonusPower = 0;
         this.facing = -1;
         this.owner = -1;
         this.suspended = true;
         this.queueData = new int[0][];
      }

   }

   /**
    * Tallies, by type id, every occupied cell in the ring of the range rectangle. Each cell counts
    * the tile's building, a unit standing there whose type differs from that building, and any
    * overlay id. Returns the shared typeCounts array, which the next call zeroes and refills.
    */
   private int[] countThreats(int range, boolean flag) {
      Tile[][] floorTiles = this.map.getTiles(this.position.floor);
      if(typeCounts == null) {
         typeCounts = new int[game.facilities.length];
      }

      for(int i = 0; i < typeCounts.length; ++i) {
         typeCounts[i] = 0;
      }

      if(visited == null) {
         visited = new boolean[100][100];
      }

      for(int row = 0; row < floorTiles.length; ++row) {
         for(int col = 0; col < floorTiles[row].length; ++col) {
            visited[row][col] = false;
         }
      }

      // For range 2 on a 1 by 1 type at (10,10), rangeRect gives x 8, y 8, 5 wide and 5 high. The
      // ring test below then keeps rows and columns 0, 1, 3 and 4 and drops only the centre, which
      // is the unit's own cell.
      int[] rect = this.getRectFor(range);

      for(int row = 0; row < rect[3]; ++row) {
         for(int col = 0; col < rect[2]; ++col) {
            // only cells outside the inner core of the rectangle are counted
            if((range / 2 >= row || row >= rect[3] - range || range / 2 >= col || col >= rect[2] - range) && this.map.isInside(this.position.floor, rect[0] + col, rect[1] + row) && floorTiles[rect[1] + row][rect[0] + col] != null && !floorTiles[rect[1] + row][rect[0] + col].isVacant() && !visited[rect[1] + row][rect[0] + col]) {
               visited[rect[1] + row][rect[0] + col] = true;
               Tile tile = floorTiles[rect[1] + row][rect[0] + col];
               Building2 building = tile.getBuilding();
               if(building != null) {
                  ++typeCounts[building.typeId];
               }

               Unit2 occupant = tile.getUnit();
               // A unit whose type equals the tile's building is not counted a second time.
               if(occupant != null && occupant.type != building) {
                  ++typeCounts[occupant.type.typeId];
               }

               // An overlay adds a count for its own type id on top of the building's.
               if(tile.hasOverlay() & tile.overlayId != -1) {
                  ++typeCounts[tile.overlayId];
               }
            }
         }
      }

      return typeCounts;
   }

   /**
    * Builds the rectangle x, y, width, height around a footprint whose bottom-right corner is (x,
    * y). The footprint is widened by one cell on each side unless its left column is -1, then by
    * range - 1 more. Example: a 2 by 2 type at (10,10) with range 2 starts at (9,9), pads to (8,8)
    * 4 by 4, and returns (7,7,6,6).
    */
   public static int[] rangeRect(CityMap map, Building2 type, int floor, int x, int y, int range) {
      if(game == null) {
         game = Game.getInstance();
         unitTypes = game.facilities;
      }

      int width = type.width;
      int height = type.height;
      int left = x - (width - 1);
      int top = y - (height - 1);
      if(left != -1) {
         --left;
         --top;
         width += 2;
         height += 2;
      }

      // A range of 1 adds nothing beyond the padding, and a range of 0 shrinks the rectangle by
      // one cell on each side.
      --range;
      RECT_OUT[0] = left - range;
      RECT_OUT[1] = top - range;
      RECT_OUT[2] = width + range * 2;
      RECT_OUT[3] = height + range * 2;
      return RECT_OUT;
   }

   /**
    * Detaches every reference to this unit before clearing its tiles. Children and map objects
    * aiming at it are released, category-0 types also drop the type-115 tiles beside them, and
    * types 116 and 117 undo their upper-floor changes. With nested true the upper-floor step is
    * skipped, which keeps the recursive call on upperStairs from repeating it on the next floor
    * up. The method ends with clearAll, so the instance cannot be used afterwards.
    */
   private void remove(boolean nested) {
      Tile[][] floorTiles = this.map.getTiles(this.position.floor);
      Building2 type = this.type;
      Unit unit;
      if(type.category == 0) {
         // Released children on map 0 are sent idle; those in state 5 first ask for target 37.
         for(int i = 0; i < this.children.size(); ++i) {
            unit = (Unit)this.children.elementAt(i);
            unit.target = null;
            if(unit.map.mapIndex == 0) {
               if(unit.state == 5) {
                  unit.requestTarget(37, 20, true);
               }

               unit.requestIdle();
            }
         }

         this.children.removeAllElements();

         // Any map object still targeting this unit, or holding it as its alternate, is released.
         for(int i = 0; i < this.map.mapObjects.size(); ++i) {
            unit = (Unit)this.map.mapObjects.elementAt(i);
            if(unit.target == this) {
               unit.target = null;
               if(unit.map.mapIndex == 0) {
                  unit.requestIdle();
               }
            }

            if(unit.alternate == this) {
               unit.alternate = null;
            }
         }

         // Clears the right-hand and left-hand neighbour only when both it and the cell above it
         // are type 115, the same pair that activate places for tall category-0 types.
         if(floorTiles[this.position.y][this.position.x + 1].getType() == 115 && floorTiles[this.position.y - 1][this.position.x + 1].getType() == 115) {
            this.map.clearTile(floorTiles[this.position.y][this.position.x + 1]);
         }

         if(floorTiles[this.position.y][this.position.x - type.width].getType() == 115 && floorTiles[this.position.y - 1][this.position.x - type.width].getType() == 115) {
            this.map.clearTile(floorTiles[this.position.y][this.position.x - type.width]);
         }
      }

      // Map objects in a non-zero mode lose this unit as their owner or home.
      for(int i = 0; i < this.map.mapObjects.size(); ++i) {
         unit = (Unit)this.map.mapObjects.elementAt(i);
         if(unit.mode != 0) {
            if(unit.owner == this) {
               unit.owner = null;
               if(unit.map.mapIndex == 0) {
                  unit.requestIdle();
               }
            }

            if(unit.home == this) {
               unit.home = null;
            }
         }
      }

      // For type 143, children that belong to map 1 or have children of their own are only
      // detached; all other children are removed from the game.
      if(type.typeId == 143) {
         for(int i = 0; i < this.children.size(); ++i) {
            unit = (Unit)this.children.elementAt(i);
            if(unit.map.mapIndex == 1 || unit.children != null && unit.children.size() != 0) {
               unit.attackState = null;
               if(unit.target == this) {
                  unit.target = null;
               }

               if(unit.owner == this) {
                  unit.owner = null;
               }
            } else {
               game.removeUnit(unit);
            }
         }
      }

      if(this.children != null) {
         this.children.removeAllElements();
      }

      // Skipped during load and for nested calls; this block restores the upper-floor cells that
      // activate overwrote.
      if(!this.map.loading && (type.typeId == 116 || type.typeId == 117) && !nested) {
         Floor upperFloor = this.map.floors[this.position.floor + 1];
         Vector sameFloor = new Vector();
         Vector upperUnits = new Vector();
         // sameFloor collects the other category-16 units on this floor.
         Unit2[] stairs = this.map.unitsInCategory(16);

         for(int i = 0; i < stairs.length; ++i) {
            if(stairs[i] != this) {
               byte unitFloor = stairs[i].position.floor;
               if(unitFloor == this.position.floor) {
                  sameFloor.addElement(stairs[i]);
               }

               if(unitFloor == this.position.floor + 1) {
                  upperUnits.addElement(stairs[i]);
               }
            }
         }

         Unit2 upperStairs = null;
         int[][][] pattern = SPLASH_PATTERN;

         // Walks the 5 by 5 pattern anchored one cell up and to the left of the footprint's
         // top-left tile.
         for(int row = 0; row < pattern.length; ++row) {
            for(int col = 0; col < pattern[row].length; ++col) {
               int x = this.tiles[0][0].x - 1 + col;
               int y = this.tiles[0][0].y - 1 + row;
               int[] cell = pattern[row][col];
               if(cell != null) {
                  boolean free = true;

                  // a cell still covered by another staircase on this floor is kept
                  for(int i = 0; i < sameFloor.size(); ++i) {
                     Unit2 other = (Unit2)sameFloor.elementAt(i);

                     for(int otherRow = 0; otherRow < pattern.length; ++otherRow) {
                        for(int otherCol = 0; otherCol < pattern[otherRow].length; ++otherCol) {
                           if(pattern[otherRow][otherCol] != null) {
                              int otherX = other.tiles[0][0].x - 1 + otherCol;
                              int otherY = other.tiles[0][0].y - 1 + otherRow;
                              if(otherX == x && otherY == y) {
                                 free = false;
                                 break;
                              }
                           }
                        }
                     }
                  }

                  // A free cell goes back to type 26 with the pattern's variant, except that a
                  // type-117 tile is kept and its unit remembered.
                  if(free) {
                     Tile tile = upperFloor.tiles[y][x];
                     if(tile.getType() == 117) {
                        upperStairs = tile.getUnit();
                     } else {
                        upperFloor.tiles[y][x].clearState();
                        this.map.clearTile(upperFloor.tiles[y][x]);
                        this.map.placeTile(26, upperFloor.index, x, y, true, cell[1]);
                     }
                  }
               }
            }
         }

         // Reverses activate's conversion: the remembered unit is removed with nested true, and
         // type 116 is placed one row below its anchor.
         if(upperStairs != null) {
            byte stairsX = upperStairs.position.x;
            byte stairsY = upperStairs.position.y;
            upperStairs.remove(true);
            this.map.placeTile(116, upperFloor.index, stairsX, stairsY + 1, true, 0, true);
         }
      }

      // Counts the removal against the owning clue's ticks.
      if(this.owner != -1) {
         ++game.clues[this.owner].ticks;
      }

      // Type-117 tiles also lose their state and get layer 26 back; other types only release the
      // tile.
      for(int row = 0; row < this.tiles.length; ++row) {
         for(int col = 0; col < this.tiles[row].length; ++col) {
            if(type.typeId == 117) {
               this.tiles[row][col].clearState();
               this.tiles[row][col].clearUnit();
               this.tiles[row][col].setLayer(26, 0);
            } else {
               this.tiles[row][col].clearUnit();
            }
         }
      }

      // Tile references are nulled after release, so clearAll finds nothing left to walk.
      for(int row = 0; row < this.tiles.length; ++row) {
         for(int col = 0; col < this.tiles[row].length; ++col) {
            this.tiles[row][col] = null;
         }
      }

      this.tiles = null;
      this.position = null;
      this.map.units.removeElement(this);
      this.map.visibleUnits.removeElement(this);
      // While loading, only units and visibleUnits are updated; the type and category indexes and
      // the unit cache are left as they are.
      if(!this.map.loading) {
         this.map.unitsByType[type.typeId].removeElement(this);
         if(type.category != -1) {
            this.map.unitsByCategory[type.category].removeElement(this);
         }

         this.map.clearUnitCache();
      }

      if(!this.map.loading && this.map.autoRefresh) {
         this.map.finishEdit();
      }

      this.clearAll();
   }

   /**
    * Uses the unit's own type and anchor tile, so the result shares RECT_OUT with every other
    * rangeRect call.
    */
   private int[] getRectFor(int range) {
      return rangeRect(this.map, this.type, this.position.floor, this.position.x, this.position.y, range);
   }

   /**
    * Rebuilds the three target caches only when suspended is true and building has finished, and
    * returns whether it did. For every reachable cell of this floor, it keeps, per unit type, the
    * shortest reach distance to each unit anchored on that cell; the distance is the node cost
    * divided by 10, so 47 becomes 4. Types flagged 8388608 then supply targetUnits with those
    * distances, and neighbours on adjacent floors are added with score 0.
    */
   private boolean ensureTargets() {
      if(!this.suspended) {
         return false;
      } else if(this.isBusy()) {
         return false;
      } else {
         Vector[] byType = new Vector[game.facilities.length];
         byte floor = this.position.floor;
         Tile[][] floorTiles = this.map.floors[this.position.floor].tiles;
         Cell[][] cells = this.map.computeReach(this.position.floor, this.position.x, this.position.y);

         for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[row].length; ++col) {
               Cell cell = game.findNearestNode(this.map, cells, floor, col, row, 0);
               if(cell != null && floorTiles[row][col] != null) {
                  Unit2 unit = floorTiles[row][col].getUnit();
                  // Only a unit's anchor tile matches, so each unit is found at a single cell.
                  if(unit != null && unit.position == floorTiles[row][col]) {
                     int typeId = unit.type.typeId;
                     if(byType[typeId] == null) {
                        byType[typeId] = new Vector();
                     }

                     int distance = cell.cost / 10;
                     int index;
                     // keep only the shortest distance per unit
                     for(index = 0; index < byType[typeId].size(); ++index) {
                        Object[] entry = (Object[])byType[typeId].elementAt(index);
                        if(entry[0] == unit) {
                           if(distance < ((Integer)entry[1]).intValue()) {
                              entry[1] = new Integer(distance);
                           }
                           break;
                        }
                     }

                     if(index == byType[typeId].size()) {
                        byType[typeId].addElement(new Object[]{unit, new Integer(distance)});
                     }
                  }
               }
            }
         }

         // Types with no units keep a zero-length array rather than null.
         this.threatUnits = new Unit2[byType.length][0];
         this.rangeData = new int[byType.length][0];

         for(int typeId = 0; typeId < byType.length; ++typeId) {
            if(byType[typeId] != null) {
               Vector entries = byType[typeId];
               this.threatUnits[typeId] = new Unit2[entries.size()];
               this.rangeData[typeId] = new int[entries.size()];

               for(int i = 0; i < entries.size(); ++i) {
                  Object[] entry = (Object[])entries.elementAt(i);
                  this.threatUnits[typeId][i] = (Unit2)entry[0];
                  this.rangeData[typeId][i] = ((Integer)entry[1]).intValue();
               }
            }
         }

         Vector targets = new Vector();

         for(int typeId = 0; typeId < this.threatUnits.length; ++typeId) {
            if(this.threatUnits[typeId] != null && game.facilities[typeId] != null && game.facilities[typeId].hasFlag(8388608)) {
               for(int i = 0; i < this.threatUnits[typeId].length; ++i) {
                  if(this.threatUnits[typeId][i] != null) {
                     targets.addElement(new Object[]{this.threatUnits[typeId][i], new Integer(this.rangeData[typeId][i])});
                  }
               }
            }
         }

         int ownType = this.type.typeId;
         byte left = this.tiles[0][0].x;
         byte top = this.tiles[0][0].y;
         int width = this.tiles[0].length;
         // For types 116 and 117, the neighbours are read on the floor above, on the footprint's
         // top row, one cell left of it and one cell right of it.
         if(ownType == 116 || ownType == 117) {
            Tile[][] upperTiles = this.map.floors[this.position.floor + 1].tiles;
            Unit2 leftUnit = upperTiles[top][left - 1].getUnit();
            if(leftUnit != null) {
               targets.addElement(new Object[]{leftUnit, new Integer(0)});
            }

            Unit2 rightUnit = upperTiles[top][width + left].getUnit();
            if(rightUnit != null) {
               targets.addElement(new Object[]{rightUnit, new Integer(0)});
            }
         }

         // Type 1 looks one floor down at the cells on either side of its top-left tile and
         // accepts only types 116 and 117.
         if(ownType == 1) {
            Tile[][] lowerTiles = this.map.floors[this.position.floor - 1].tiles;
            int[] offsets = new int[]{-1, 1};

            for(int i = 0; i < offsets.length; ++i) {
               Unit2 neighbour = lowerTiles[top][left + offsets[i]].getUnit();
               if(neighbour != null) {
                  if(neighbour.type.typeId == 116) {
                     targets.addElement(new Object[]{neighbour, new Integer(0)});
                  } else if(neighbour.type.typeId == 117) {
                     targets.addElement(new Object[]{neighbour, new Integer(0)});
                  }
               }
            }
         }

         this.targetUnits = new Unit2[targets.size()];
         this.threatScores = new int[targets.size()];

         for(int i = 0; i < this.targetUnits.length; ++i) {
            Object[] entry = (Object[])targets.elementAt(i);
            this.targetUnits[i] = (Unit2)entry[0];
            this.threatScores[i] = ((Integer)entry[1]).intValue();
         }

         // Cleared so that later getters reuse the caches instead of rebuilding them.
         this.suspended = false;
         return true;
      }
   }

   /**
    * Converts build progress into 0, 1 or 2 in steps of 34 percent. Example: buildTotal 90 with 30
    * ticks left gives 60*100/90 = 66, then 66/34 = 1. buildTotal must be non-zero; tick calls this
    * only while building.
    */
   public final int getHealthLevel() {
      int level = (this.buildTotal - this.buildTicks) * 100 / this.buildTotal / 34;
      if(level > 2) {
         level = 2;
      }

      return level;
   }

   /**
    * Follows the same steps as levelValue but starts from this unit's statValues through baseCost,
    * so location growth counts. statValues exists only for flag-16384 types.
    */
   public final int buildCost(BuildingType buildingType) {
      int cost = this.baseCost(buildingType);
      cost = LEVEL_STEPS[Game.min(cost, LEVEL_STEPS.length - 1)];
      if(buildingType.hasFlag(512) && cost > 0) {
         cost = Game.max(cost + (cost - 100), 1);
      }

      return cost;
   }

   /**
    * Recomputes powerValue from zero and returns it; a busy unit yields 0. Flag-16384 types add
    * their own power, bonusPower, the owner clue's powerBonus, the scaled power of neighbouring
    * cells and values[2] of every active location. Other types add only their own power and
    * bonusPower. With announce true, a rise or fall is reported through updateTarget.
    */
   public final int computePower(boolean announce) {
      int previous = this.powerValue;
      this.powerValue = 0;
      if(this.isBusy()) {
         return this.powerValue;
      } else {
         Tile[][] floorTiles = this.map.getTiles(this.position.floor);
         Building2 type = this.type;
         if(this.hasFlag(16384)) {
            // The ring is the outer two rows and columns of the range-2 rectangle, which matches
            // the area around the footprint with the footprint itself left out.
            int[] rect = this.getRectFor(2);
            this.powerValue += type.powerFor(this.position.isOnBorder());
            this.powerValue += this.bonusPower;
            if(this.owner != -1) {
               this.powerValue += game.clues[this.owner].powerBonus;
            }

            for(int row = 0; row < rect[3]; ++row) {
               for(int col = 0; col < rect[2]; ++col) {
                  if((1 >= row || row >= rect[3] - 2 || 1 >= col || col >= rect[2] - 2) && this.map.isInside(this.position.floor, rect[0] + col, rect[1] + row) && floorTiles[rect[1] + row][rect[0] + col] != null && !floorTiles[rect[1] + row][rect[0] + col].isVacant()) {
                     Tile tile = floorTiles[rect[1] + row][rect[0] + col];
                     Building2 building = tile.getBuilding();
                     int part;
                     int edge;
                     // A neighbour counts only if it is flagged 262144 or in category 1, and its
                     // divisor grows toward the rectangle's border. In a 5 by 5 rectangle, a part
                     // of 40 adds 40 beside the footprint, 20 diagonally next to it, 10 two cells
                     // out in line, 5 on the next outer cell and 4 at the far corner.
                     if(building != null && (building.hasFlag(262144) || building.category == 1)) {
                        part = building.powerFor(tile.isOnBorder());
                        edge = edgeClass(col, row, rect[2], rect[3]);
                        if(edge == 0) {
                           part /= 1;
                        } else if(edge == 1) {
                           part /= 2;
                        } else if(edge == 2) {
                           part /= 4;
                        } else if(edge == 3) {
                           part /= 8;
                        } else if(edge == 4) {
                           part /= 10;
                        }

                        this.powerValue = part + this.powerValue;
                     }

                     // Overlays are scored with the same divisors, using the power of their own
                     // type.
                     if(tile.hasOverlay() && tile.overlayId != -1) {
                        part = game.facilities[tile.overlayId].powerFor(tile.isOnBorder());
                        edge = edgeClass(col, row, rect[2], rect[3]);
                        if(edge == 0) {
                           part /= 1;
                        } else if(edge == 1) {
                           part /= 2;
                        } else if(edge == 2) {
                           part /= 4;
                        } else if(edge == 3) {
                           part /= 8;
                        } else if(edge == 4) {
                           part /= 10;
                        }

                        this.powerValue = part + this.powerValue;
                     }
                  }
               }
            }

            for(int i = 0; i < this.buffActive.length; ++i) {
               if(this.buffActive[i] != 0) {
                  Location location = game.locations[i];
                  this.powerValue += location.values[2];
               }
            }

            // Game event 188 fires while its flag is unset and power has reached 20; it is
            // labelled with the unit's name or with its type name, depending on reversed.
            if(!game.hasFlag(188) && this.powerValue >= 20) {
               Game current = game;
               String label = this.reversed?this.name:this.type.name;
               current.triggerEvent(188, label, null);
            }
         } else {
            this.powerValue += type.powerFor(this.position.isOnBorder());
            this.powerValue += this.bonusPower;
         }

         // Nothing is announced when the previous value was 0, as it is at first and after any
         // call made while busy.
         if(announce && previous > 0) {
            if(previous < this.powerValue) {
               this.updateTarget(10, 20, true);
            } else if(previous > this.powerValue) {
               this.updateTarget(11, 20, true);
            }
         }

         // Tracks the strongest unit with flags 16384 and 65536 in game.vars.ints[33] and its
         // display name in strings[5]; the <= comparison lets a unit that ties the record take it
         // over.
         if(this.hasFlag(16384) && this.hasFlag(65536) && game.vars.ints[33] <= this.powerValue) {
            game.vars.ints[33] = this.powerValue;
            if(this.reversed) {
               game.vars.strings[5] = this.name;
            } else {
               game.vars.strings[5] = this.type.name + " " + this.name;
            }
         }

         return this.powerValue;
      }
   }

   /**
    * Asks for a UI refresh only when the frame actually changes on a tile whose drawFlags include
    * bit 4.
    */
   public final void setDir(int newDir) {
      if(this.dir != newDir && (this.position.drawFlags & 4) != 0) {
         game.ui.refresh();
      }

      this.dir = newDir;
   }

   /**
    * Does nothing if neither the type nor the frame changes. Otherwise it clears cooldown and
    * target, and it reallocates layers, statValues and buffActive for flag-16384 types, which
    * discards their previous contents. It also allocates children for type 143 or category 0.
    */
   public final void setState(int typeIndex, int newDir) {
      Building2 newType;
      if(typeIndex == -1) {
         newType = null;
      } else {
         newType = game.facilities[typeIndex];
      }

      if(newType != this.type || newDir != this.dir) {
         this.type = newType;
         this.dir = newDir;
         this.cooldown = -1;
         this.targetId = -1;
         if(this.hasFlag(16384)) {
            this.layers = new Vector[12];

            for(int i = 0; i < this.layers.length; ++i) {
               this.layers[i] = new Vector();
            }

            this.statValues = new short[game.affinities.length];
            this.buffActive = new byte[game.locations.length];
         }

         if(this.type.typeId == 143 || this.type.category == 0) {
            this.children = new Vector();
         }

         // On map 0, the name counter of the resolved type rises by one when its pairId is -1. A
         // counter going from 4 to 5 gives namePrefix + 5 + nameSuffix in the default language, or
         // "# 5" otherwise. Names on other maps are blank.
         Building2 nameSource = Game.resolveType(newType);
         if(this.map.mapIndex == 0) {
            if(nameSource.pairId == -1) {
               ++nameSource.nameCounter;
            }

            if(this.hasFlag(16384)) {
               if(Lang.isDefault()) {
                  this.name = nameSource.namePrefix + nameSource.nameCounter + nameSource.nameSuffix;
               } else {
                  this.name = "# " + nameSource.nameCounter;
               }
            }
         } else {
            this.name = "";
         }

         this.map.updateUnitIndex(this);
         if(!this.map.loading && this.map.autoRefresh) {
            game.ui.refresh();
         }

      }
   }

   /**
    * Records a hit for flag-16384 units in the layers slot picked by game.vars.ints[1], which must
    * lie in 0 to 11. Example: two hits in one slot from attackers sharing bonus2, with damage 5
    * then 8, leave one record with damage 8, while totalDamage and upkeepBonus still grow by 13.
    */
   public final void addHit(Unit attacker, int damage, int amount) {
      if(this.type.hasFlag(16384) && this.layers != null) {
         int month = game.vars.ints[1];
         int[] entry;
         // repeated hits by the same attacker merge into the latest entry
         if(this.bonus2 != -1 && this.bonus2 == attacker.bonus2 && this.layer == month && this.layers[this.layer].size() != 0) {
            entry = (int[])this.layers[this.layer].firstElement();
            if(entry[1] < damage) {
               entry[1] = damage;
            }

            if(entry[2] < amount) {
               entry[2] = amount;
            }
         } else {
            entry = new int[]{attacker.kind, damage, amount};
            this.layers[month].insertElementAt(entry, 0);
         }

         this.bonus2 = attacker.bonus2;
         this.layer = month;
         if(this.yOffset < damage) {
            this.yOffset = damage;
         }

         if(this.xOffset < amount) {
            this.xOffset = amount;
         }

         // A damage of -1 can still reach a record but adds nothing to the running totals.
         if(damage != -1) {
            this.type.totalDamage += damage;
            this.upkeepBonus += damage;
         }
      }

   }

   /**
    * Reads fields in exactly the order save writes them, so the two must change together. setState
    * runs first so that the arrays sized by type exist before they are filled. Child ids are not
    * resolved here: one array is appended to pending per unit, and loadQueue must later be called
    * on the units in the same order once game.activeUnits is complete.
    */
   public final void load(InputStream in, Vector pending) {
      short typeIndex = StreamIO.readShort(in);
      this.dir = StreamIO.readByte(in);
      this.setState(typeIndex, this.dir);
      this.name = StreamIO.readString(in);
      if(!this.hasFlag(16384)) {
         this.name = "";
      }

      this.buildTicks = StreamIO.readShort(in);
      this.buildTotal = StreamIO.readShort(in);
      short floor = StreamIO.readShort(in);
      short left = StreamIO.readShort(in);
      short top = StreamIO.readShort(in);
      // The saved coordinates are the footprint's top-left; each covered tile is pointed back at
      // this unit.
      this.tiles = new Tile[this.type.height][this.type.width];

      for(int row = 0; row < this.type.height; ++row) {
         for(int col = 0; col < this.type.width; ++col) {
            this.tiles[row][col] = this.map.floors[floor].tiles[top + row][left + col];
            this.tiles[row][col].unit = this;
         }
      }

      // position becomes the bottom-right tile, which is the anchor that rangeRect and activate
      // expect.
      this.position = this.tiles[this.tiles.length - 1][this.tiles[0].length - 1];
      this.reversed = false;
      this.extraX = 0;
      this.extraY = 0;
      this.bonusPower = 0;
      // Reads the optional block that save writes for types with both flags; other types keep the
      // zero bonuses set above.
      if(this.type.hasFlag(16384) && this.type.hasFlag(65536)) {
         this.bonus2 = StreamIO.readInt(in);
         this.layer = StreamIO.readByte(in);
         this.reversed = StreamIO.readBoolean(in);
         this.xOffset = StreamIO.readByte(in);
         this.yOffset = StreamIO.readInt(in);
         this.extraX = StreamIO.readShort(in);
         this.extraY = StreamIO.readShort(in);
         this.bonusPower = StreamIO.readShort(in);
      }

      this.slotIndex = StreamIO.readByte(in);
      this.linkId = -1;
      if(this.type.category == 0) {
         this.linkId = StreamIO.readByte(in);
         this.flagQ = StreamIO.readBoolean(in);
      }

      int[] childIds = new int[StreamIO.readByte(in)];

      for(int i = 0; i < childIds.length; ++i) {
         childIds[i] = StreamIO.readShort(in);
      }

      pending.addElement(childIds);
      if(this.type.hasFlag(16384)) {
         for(int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new Vector();
            byte count = StreamIO.readByte(in);

            for(int j = 0; j < count; ++j) {
               // Records are stored as kind, amount, damage, so entry[2] is read before entry[1].
               int[] entry = new int[3];
               entry[0] = StreamIO.readByte(in);
               entry[2] = StreamIO.readByte(in);
               entry[1] = StreamIO.readInt(in);
               this.layers[i].addElement(entry);
            }
         }

         this.supplyBonus = StreamIO.readInt(in);
         this.upkeepBonus = StreamIO.readInt(in);
         this.queueData = new int[StreamIO.readByte(in)][];

         for(int i = 0; i < this.queueData.length; ++i) {
            byte length = StreamIO.readByte(in);
            this.queueData[i] = new int[length];

            for(int j = 0; j < length; ++j) {
               this.queueData[i][j] = StreamIO.readShort(in);
            }
         }
      }

      if(this.type.category == 4) {
         this.facing = StreamIO.readInt(in);
      }

      if(this.type.subTypes.length > 0) {
         this.owner = StreamIO.readInt(in);
      }

      // A stored count of 0 leaves taskQueue null.
      this.taskQueue = null;
      int taskCount = StreamIO.readInt(in);
      if(taskCount > 0) {
         this.taskQueue = new Vector();

         for(int i = 0; i < taskCount; ++i) {
            int[] task = new int[StreamIO.readInt(in)];

            for(int j = 0; j < task.length; ++j) {
               task[j] = StreamIO.readInt(in);
            }

            this.taskQueue.addElement(task);
         }
      }

      for(int row = 0; row < this.tiles.length; ++row) {
         for(int col = 0; col < this.tiles[row].length; ++col) {
            this.tiles[row][col].refreshState();
         }
      }

   }

   /**
    * Narrows several fields when writing: buildTicks, buildTotal and the coordinates go to short,
    * and dir, layer, xOffset, slotIndex and linkId go to byte. Values outside those ranges
    * therefore come back changed after a save and load.
    */
   public final void save(OutputStream out) throws IOException {
      StreamIO.writeShort(out, (short)(this.type != null?this.type.typeId:-1));
      StreamIO.writeByte(out, (byte)this.dir);
      StreamIO.writeString(out, this.name);
      StreamIO.writeShort(out, (short)this.buildTicks);
      StreamIO.writeShort(out, (short)this.buildTotal);
      StreamIO.writeShort(out, (short)this.tiles[0][0].floor);
      StreamIO.writeShort(out, (short)this.tiles[0][0].x);
      StreamIO.writeShort(out, (short)this.tiles[0][0].y);
      if(this.type.hasFlag(16384) && this.type.hasFlag(65536)) {
         StreamIO.writeInt(out, this.bonus2);
         StreamIO.writeByte(out, (byte)this.layer);
         StreamIO.writeBoolean(out, this.reversed);
         StreamIO.writeByte(out, (byte)this.xOffset);
         StreamIO.writeInt(out, this.yOffset);
         StreamIO.writeShort(out, (short)this.extraX);
         StreamIO.writeShort(out, (short)this.extraY);
         StreamIO.writeShort(out, (short)this.bonusPower);
      }

      StreamIO.writeByte(out, (byte)this.slotIndex);
      if(this.type.category == 0) {
         StreamIO.writeByte(out, (byte)this.linkId);
         StreamIO.writeBoolean(out, this.flagQ);
      }

      // Each child is written as its index in game.activeUnits; a child missing from that list
      // writes -1, which loadQueue skips.
      StreamIO.writeByte(out, (byte)(this.children == null?0:this.children.size()));
      if(this.children != null) {
         for(int i = 0; i < this.children.size(); ++i) {
            StreamIO.writeShort(out, (short)game.activeUnits.indexOf(this.children.elementAt(i)));
         }
      }

      if(this.type.hasFlag(16384)) {
         for(int i = 0; i < this.layers.length; ++i) {
            StreamIO.writeByte(out, (byte)this.layers[i].size());

            for(int j = 0; j < this.layers[i].size(); ++j) {
               int[] entry = (int[])this.layers[i].elementAt(j);
               StreamIO.writeByte(out, (byte)entry[0]);
               StreamIO.writeByte(out, (byte)entry[2]);
               StreamIO.writeInt(out, entry[1]);
            }
         }

         StreamIO.writeInt(out, this.supplyBonus);
         StreamIO.writeInt(out, this.upkeepBonus);
         StreamIO.writeByte(out, (byte)this.queueData.length);

         for(int i = 0; i < this.queueData.length; ++i) {
            StreamIO.writeByte(out, (byte)this.queueData[i].length);

            for(int j = 0; j < this.queueData[i].length; ++j) {
               StreamIO.writeShort(out, (short)this.queueData[i][j]);
            }
         }
      }

      if(this.type.category == 4) {
         StreamIO.writeInt(out, this.facing);
      }

      if(this.type.subTypes.length > 0) {
         StreamIO.writeInt(out, this.owner);
      }

      // A null queue is written as count 0.
      if(this.taskQueue == null) {
         StreamIO.writeInt(out, 0);
      } else {
         StreamIO.writeInt(out, this.taskQueue.size());

         for(int i = 0; i < this.taskQueue.size(); ++i) {
            int[] task = (int[])this.taskQueue.elementAt(i);
            StreamIO.writeInt(out, task.length);

            for(int j = 0; j < task.length; ++j) {
               StreamIO.writeInt(out, task[j]);
            }
         }
      }

   }

   /**
    * Consumes the head of pending, which is the array load appended for this unit. Only type 143
    * and category-0 units rebuild children from it, by index into game.activeUnits; all other
    * units just discard it.
    */
   public final void loadQueue(Vector pending) {
      int[] childIds = (int[])pending.firstElement();
      if(this.type.typeId != 143 && this.type.category != 0) {
         pending.removeElementAt(0);
      } else {
         this.children = new Vector();

         for(int i = 0; i < childIds.length; ++i) {
            int childId = childIds[i];
            if(childId != -1) {
               Unit child = (Unit)game.activeUnits.elementAt(childId);
               this.children.addElement(child);
            }
         }

         pending.removeElementAt(0);
      }

   }

   /**
    * Finishes placement. It clears the build countdown, sets the frame, attaches or creates a
    * child for type 143, prepares caches and footprint tiles, and places the side tiles and the
    * upper-floor pattern. It then queues the unit for relayering and refreshes the map index. tick
    * calls it with false, false when building ends, and nested true suppresses the upper-floor
    * step.
    */
   public final void activate(boolean flag, boolean nested) {
      Tile[][] floorTiles = this.map.getTiles(this.position.floor);
      Building2 type = this.type;
      this.buildTicks = 0;
      if(type != null) {
         this.updateType();
         int count;
         int limit;
         if(type.typeId == 143) {
            Vector idle = new Vector();
            if(!this.map.loading) {
               // limit is the number of type-143 units on this map plus game.typeLimits for the
               // type. count then tallies free frameIndex-1 units, where free means no pending
               // task whose first value is 6.
               count = this.map.unitsByType[type.typeId].size();
               limit = count + game.typeLimits[type.typeId];
               count = 0;

               for(int m = 0; m < game.maps.length; ++m) {
                  if(game.maps[m] != null) {
                     // Candidates come from typeBuckets[0] of every loaded map, not only this one.
                     for(int i = 0; i < game.maps[m].typeBuckets[0].size(); ++i) {
                        Unit unit = (Unit)game.maps[m].typeBuckets[0].elementAt(i);
                        if(unit.frameIndex == 1) {
                           boolean free = true;

                           for(int j = 0; j < unit.pending.size(); ++j) {
                              if(((int[])unit.pending.elementAt(j))[0] == 6) {
                                 free = false;
                              }
                           }

                           if(free) {
                              if(unit.attackState == null) {
                                 idle.addElement(unit);
                              }

                              ++count;
                           }
                        }
                     }
                  }
               }
            } else {
               // While loading, both values are 0 and idle stays empty, so a new child is always
               // created.
               limit = count = 0;
            }

            // Example: 2 units of this type on the map and a limit of 1 give 3. If 3 free units
            // are found and at least one lacks attackState, the first such unit is reused instead
            // of a fourth being created.
            if(count < limit || idle.size() == 0) {
               Unit created = game.createUnit(this.map, 0, 2);
               created.layer2 = this.position.floor;
               created.owner = this;
               created.setPose(type.table[1][0][0]);
               created.baseOffset = type.offset;
               created.frameIndex = 1;
               created.attackState = this;
               created.setState(2);
               this.children.addElement(created);
            } else {
               Unit reused = (Unit)idle.firstElement();
               reused.attackState = this;
               this.children.addElement(reused);
            }
         }

         if(type.typeId == 134 && this.map.mapIndex == 1) {
            Card card = game.cards[game.vars.ints[42]];
            Vector matching = new Vector();

            for(int i = 0; i < card.unitIds.length; ++i) {
               if(game.buildingTypes[card.unitIds[i]].mode == 1) {
                  matching.addElement(new Integer(i));
               }
            }
         }

         if(type.category == 0) {
            this.ageTicks = Integer.MAX_VALUE;
         }

         // Target caches start empty for flag-8388608 types until ensureTargets fills them.
         if(type.hasFlag(8388608)) {
            this.threatUnits = new Unit2[game.facilities.length][0];
            this.rangeData = new int[game.facilities.length][0];
            this.targetUnits = new Unit2[0];
            this.threatScores = new int[0];
         }

         // Walks the footprint back from the bottom-right anchor, creating type-0 tiles where a
         // cell is null and refreshing existing ones.
         for(int row = 0; row < this.type.height; ++row) {
            for(int col = 0; col < this.type.width; ++col) {
               int x = this.position.x - col;
               int y = this.position.y - row;
               if(floorTiles[y][x] == null) {
                  this.map.placeTile(0, this.position.floor, x, y, true);
               } else {
                  floorTiles[y][x].refreshState();
               }
            }
         }

         this.queueData = new int[type.rectParts.length][0];
         // Tall category-0 types above the map's floor count get type-115 tiles on the right
         // (variant 0) and on the left (variant 1). Each is placed where that cell and the one
         // above it both carry flag 1048576, and remove takes them away again.
         if(this.position.floor > this.map.getFloorCount() && type.category == 0 && type.height >= 2) {
            if(floorTiles[this.position.y][this.position.x + 1].hasFlag(1048576) && floorTiles[this.position.y - 1][this.position.x + 1].hasFlag(1048576)) {
               this.map.placeTile(115, this.position.floor, this.position.x + 1, this.position.y, true, 0);
            }

            if(floorTiles[this.position.y][this.position.x - type.width].hasFlag(1048576) && floorTiles[this.position.y - 1][this.position.x - type.width].hasFlag(1048576)) {
               this.map.placeTile(115, this.position.floor, this.position.x - type.width, this.position.y, true, 1);
            }
         }

         // Overwrites the upper floor with SPLASH_PATTERN. Type-117 cells are left alone and a
         // type-116 unit is remembered. Every other cell is cleared, returns one to typeLimits if
         // flagged 32, and adds an entry to game.lootQueue at its screen position unless flagged
         // 2048 or locked. It then takes the pattern's type when that is non-zero, plus layer 26.
         if(!this.map.loading && (type.typeId == 116 || type.typeId == 117) && !nested) {
            Floor upperFloor = this.map.floors[this.position.floor + 1];
            Unit2 upperStairs = null;
            int[][][] pattern = SPLASH_PATTERN;

            for(int row = 0; row < pattern.length; ++row) {
               for(int col = 0; col < pattern[row].length; ++col) {
                  int x = this.tiles[0][0].x - 1 + col;
                  int y = this.tiles[0][0].y - 1 + row;
                  int[] cell = pattern[row][col];
                  if(cell != null) {
                     Tile tile = upperFloor.tiles[y][x];
                     if(tile.getType() == 117) {
                        continue;
                     }

                     if(tile.getType() == 116) {
                        upperStairs = tile.getUnit();
                        continue;
                     }

                     if(!upperFloor.tiles[y][x].hasFlag(2048) && !upperFloor.tiles[y][x].isLocked()) {
                        game.lootQueue.addElement(new int[]{upperFloor.tiles[y][x].screenX, upperFloor.tiles[y][x].screenY, 0});
                     }

                     upperFloor.tiles[y][x].clearState();
                     if(tile.hasFlag(32)) {
                        ++game.typeLimits[tile.getType()];
                     }

                     this.map.clearTile(upperFloor.tiles[y][x]);
                     if(cell[0] != 0) {
                        this.map.placeTile(cell[0], upperFloor.index, x, y, true, cell[1]);
                     }

                     upperFloor.tiles[y][x].setLayer(26, 0);
                  }
               }
            }

            // The remembered type-116 unit is replaced by type 117 one row higher, and the cells
            // along its width on its old row are reset to layer 26.
            if(upperStairs != null) {
               byte stairsX = upperStairs.position.x;
               byte stairsY = upperStairs.position.y;
               upperStairs.remove(true);
               this.map.placeTile(117, upperFloor.index, stairsX, stairsY - 1, true, 0, true);

               for(int i = 0; i < game.facilities[116].width; ++i) {
                  upperFloor.tiles[stairsY][stairsX - i].clearState();
                  this.map.clearTile(upperFloor.tiles[stairsY][stairsX - i]);
                  upperFloor.tiles[stairsY][stairsX - i].setLayer(26, 0);
               }
            }
         }

         if(this.type.typeId == 138) {
            this.owner = game.nextId(0);
         }

         // queued guards against adding the unit to layerTiles twice before refreshBuffs takes it
         // out.
         if(!this.map.loading) {
            if(!this.queued) {
               this.map.layerTiles.addElement(this);
            }

            this.queued = true;
         }

         if(!this.map.loading && this.map.autoRefresh) {
            this.map.finishEdit();
         }

         this.map.updateUnitIndex(this);
      }
   }

   /**
    * Creates the queue on first use and refreshes the map index, so that isActive sees the new
    * work.
    */
   public final void addTask(int[] task) {
      if(this.taskQueue == null) {
         this.taskQueue = new Vector();
      }

      this.taskQueue.addElement(task);
      this.map.updateUnitIndex(this);
   }

   /**
    * Example: statValues of 30 at the looked-up index and 80 at level + 8 give 30*80/100/5 = 4.
    * The first factor is capped at 50.
    */
   public final int baseCost(BuildingType buildingType) {
      int statIndex = TypeLookup.indexOf(buildingType.name, buildingType.variant);
      return Game.min(this.statValues[statIndex], 50) * this.statValues[buildingType.level + 8] / 100 / 5;
   }

   /**
    * Rebuilds statValues for flag-16384 units from the base type stats plus the growth of each
    * active location, capped at 50. Type 138 whose owner clue has table[0][0] == 1 also gets 20 on
    * stats 0, 2, 4 and 6. A busy unit is left with all zeros. The sums compared for announce skip
    * the last stat.
    */
   public final void updateStats(boolean announce) {
      if(this.hasFlag(16384)) {
         int before = 0;

         int i;
         for(i = 0; i < this.statValues.length - 1; ++i) {
            before += this.statValues[i];
         }

         for(i = 0; i < this.statValues.length; ++i) {
            this.statValues[i] = 0;
         }

         if(!this.isBusy()) {
            Building2 type = this.type;

            for(i = 0; i < this.statValues.length; ++i) {
               this.statValues[i] = type.stats[i];
            }

            for(i = 0; i < this.buffActive.length; ++i) {
               if(this.buffActive[i] != 0) {
                  Location location = game.locations[i];

                  for(int stat = 0; stat < location.growth.length; ++stat) {
                     // Example: a base of 30 and growth of 25 give min(55, 50) = 50.
                     this.statValues[stat] = (short)Game.min(this.statValues[stat] + location.growth[stat], 50);
                  }
               }
            }

            if(this.type.typeId == 138 && this.owner != -1 && game.clues[this.owner].table[0][0] == 1) {
               this.statValues[0] = (short)Game.min(this.statValues[0] + 20, 50);
               this.statValues[2] = (short)Game.min(this.statValues[2] + 20, 50);
               this.statValues[4] = (short)Game.min(this.statValues[4] + 20, 50);
               this.statValues[6] = (short)Game.min(this.statValues[6] + 20, 50);
            }

            // Raises each value except the last back to at least its base, which matters when
            // growth is negative or the base exceeds 50.
            for(i = 0; i < this.statValues.length - 1; ++i) {
               this.statValues[i] = (short)Game.max(this.statValues[i], type.stats[i]);
            }

            int after = 0;

            for(int stat = 0; stat < this.statValues.length - 1; ++stat) {
               after += this.statValues[stat];
            }

            if(announce && before > 0) {
               if(before < after) {
                  this.updateTarget(12, 20, true);
               } else if(before > after) {
                  this.updateTarget(13, 20, true);
               }
            }
         }
      }

   }

   /**
    * Advances one frame and returns true only on the frame that finishes building. In order, it
    * handles the build countdown, the cooldown, category-0 ageing, link expiry, frame animation,
    * the head of the task queue for the unit's type, and the slot countdowns of types 77, 16, 59
    * and 56. Each state change refreshes the map index.
    */
   public final boolean tick() {
      boolean finished = false;
      if(this.buildTicks > 0) {
         int healthLevel = this.getHealthLevel();
         --this.buildTicks;
         if(this.buildTicks == 0) {
            this.activate(false, false);
            finished = true;
            if(!this.hasFlag(262144)) {
               this.updateTarget(1, 20, true);
            }
         } else if(healthLevel != this.getHealthLevel()) {
            game.ui.refresh();
         }

         this.map.updateUnitIndex(this);
      }

      // The counter is post-incremented: with stepLimit 3 and stepCounter 0, the cooldown clears
      // on the fourth tick, when 3 is compared.
      if(this.cooldown != -1 && this.stepCounter++ >= this.stepLimit) {
         this.cooldown = -1;
         this.map.updateUnitIndex(this);
      }

      // Ageing for category-0 types stops by returning to Integer.MAX_VALUE once
      // gameData.values[40] ticks have passed.
      if(this.type.category == 0 && this.ageTicks < Integer.MAX_VALUE && ++this.ageTicks >= game.gameData.values[40].get()) {
         this.ageTicks = Integer.MAX_VALUE;
         this.map.updateUnitIndex(this);
      }

      // The link is dropped once the linked building reaches status 0, 1 or 3.
      if(this.linkId != -1) {
         Building site = game.buildings[this.linkId];
         if(site.status == 3 || site.status == 1 || site.status == 0) {
            this.linkId = -1;
            this.map.updateUnitIndex(this);
         }
      }

      int frame;
      // Flag-16777216 types cycle one frame per 8 UI ticks while their tile is open and fall back
      // to frame 0 when it is not; type 45 cycles unconditionally.
      if((this.type.flags & 16777216) != 0) {
         frame = 0;
         if(this.position.isOpen()) {
            frame = game.ui.tick / 8 % game.buildingSprites.frames[this.type.modelIndex % 100].getFrameCount();
         }

         if(this.dir != frame) {
            this.setDir(frame);
         }
      }

      if(this.type.typeId == 45) {
         frame = game.ui.tick / 8 % game.buildingSprites.frames[this.type.modelIndex % 100].getFrameCount();
         if(this.dir != frame) {
            this.setDir(frame);
         }
      }

      // Type 61 alternates frames 1 and 2 only while its frame is already non-zero; for example,
      // UI tick 40 gives 40/8 % 2 + 1 = 2.
      if(this.type.typeId == 61 && this.dir != 0) {
         frame = game.ui.tick / 8 % 2 + 1;
         if(this.dir != frame) {
            this.setDir(frame);
         }
      }

      Unit child;
      int slot;
      if(this.taskQueue != null && this.taskQueue.size() > 0) {
         int[] task = (int[])this.taskQueue.firstElement();
         int[] motion;
         // Type 138 advances both counters. Once task[0] reaches type.duration - 30, an owned unit
         // whose task[1] is still below 2 is set back by the clue shape's first value times
         // gameData.values[73]. The whole queue is emptied once task[0] passes duration.
         if(this.type.typeId == 138) {
            ++task[0];
            ++task[1];
            slot = this.owner;
            if(task[0] >= this.type.duration - 30 && slot != -1 && task[1] < 2) {
               Clue clue = game.clues[slot];
               int[][] shape = Building2.SHAPES[clue.table[0][0]];
               task[0] -= shape[0][0] * game.gameData.values[73].get();
            }

            if(this.type.duration < task[0]) {
               this.taskQueue.removeAllElements();
            }
         } else if(this.type.typeId == 3) {
            ++task[0];
            if(task[0] > task[1]) {
               slot = task[2];
               child = Game.getChild(this, slot);
               if(child != null) {
                  child.addSprite(0, -6);
                  this.queueData[slot] = new int[1];
               }

               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 65) {
            ++task[0];
            if(task[0] > task[1]) {
               slot = task[2];
               child = Game.getChild(this, slot);
               if(child != null) {
                  child.addSprite(0, -6);
                  this.queueData[slot] = new int[1];
               }

               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 77) {
            ++task[0];
            if(task[0] == task[1] - 8) {
               slot = task[2];
               child = Game.getChild(this, slot);
               if(child != null) {
                  this.queueData[slot] = new int[3];
                  this.queueData[slot][0] = task[3];
                  this.queueData[slot][1] = 1;
                  this.queueData[slot][2] = -1;
               }
            }

            if(task[0] > task[1]) {
               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 56) {
            ++task[0];
            if(task[0] == 5) {
               slot = task[2];
               child = Game.getChild(this, slot);
               if(child != null) {
                  this.queueData[slot] = new int[3];
                  this.queueData[slot][0] = task[3];
                  this.queueData[slot][1] = 1;
                  this.queueData[slot][2] = -1;
               }
            }

            if(task[0] > task[1]) {
               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 59) {
            ++task[0];
            if(task[0] == 5) {
               slot = task[2];
               child = Game.getChild(this, slot);
               if(child != null) {
                  this.queueData[slot] = new int[3];
                  this.queueData[slot][0] = task[3];
                  this.queueData[slot][1] = 1;
                  this.queueData[slot][2] = -1;
               }
            }

            if(task[0] > task[1]) {
               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 16) {
            ++task[0];
            Clue clue = game.clues[task[3]];
            if(clue.kind == 4) {
               if(task[0] == task[1] - 6) {
                  slot = task[2];
                  child = Game.getChild(this, slot);
                  if(child != null) {
                     this.queueData[slot] = new int[3];
                     this.queueData[slot][0] = task[3];
                     this.queueData[slot][1] = 1;
                     this.queueData[slot][2] = -1;
                  }
               }
            } else if(clue.kind == 5) {
               if(task[0] == 1) {
                  slot = task[2];
                  this.queueData[slot] = new int[3];
                  this.queueData[slot][0] = task[3];
                  this.queueData[slot][1] = 0;
                  this.queueData[slot][2] = -1;
               }

               if(task[0] == 20) {
                  slot = task[2];
                  this.queueData[slot][1] = 1;
               }
            }

            if(task[0] > task[1]) {
               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 4) {
            ++task[0];
            if(task[0] > task[1]) {
               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 53) {
            // A slot that is missing or empty ends the task at once.
            if(this.queueData.length <= task[2] || this.queueData[task[2]].length == 0) {
               this.taskQueue.removeElementAt(0);
            } else {
               motion = this.queueData[task[2]];
               if(task[0] == 0) {
                  motion[2] = 2000;
                  motion[3] = 4000;
               }

               ++task[0];
               motion[0] += motion[2];
               motion[1] += motion[3];
               if(motion[1] > 22000) {
                  motion[1] = 22000;
                  motion[3] = -500;
               }

               if(motion[3] < 0) {
                  motion[2] -= 500;
               }

               if(motion[0] <= 0) {
                  motion[0] = 0;
                  motion[2] = Math.abs(motion[2]) * 35 / 100;
                  motion[3] = motion[3] * 80 / 100;
               }

               if(task[0] > 60) {
                  this.queueData[task[2]] = new int[0];
                  this.taskQueue.removeElementAt(0);
               }
            }
         } else if(this.type.typeId == 133) {
            ++task[0];
            if(task[0] > task[1]) {
               this.taskQueue.removeElementAt(0);
            }
         } else if(this.type.typeId == 31) {
            // Type 31 advances every queued task, walking backwards so that removing one does not
            // skip the next. Slots hold positions [0..2] and speeds [3..5]; [4] loses 250 per tick
            // while [1] is above 0.
            for(int index = this.taskQueue.size() - 1; index >= 0; --index) {
               int[] entry = (int[])this.taskQueue.elementAt(index);
               if(this.queueData.length <= entry[2] || this.queueData[entry[2]].length == 0) {
                  this.taskQueue.removeElementAt(index);
               } else {
                  motion = this.queueData[entry[2]];
                  ++entry[0];
                  motion[0] += motion[3];
                  motion[1] += motion[4];
                  motion[2] += motion[5];
                  // bounce off the ground, losing speed
                  if(motion[1] <= 0) {
                     // Example: [1] of -300 and [4] of -2000 become 150 and 1600, and [3] and [5]
                     // are halved; a speed of 500 or less stops [4].
                     motion[1] = -motion[1] / 2;
                     int speed = Math.abs(motion[4]);
                     if(speed <= 500) {
                        motion[4] = 0;
                     } else {
                        motion[4] = speed * 80 / 100;
                     }

                     motion[3] = motion[3] * 50 / 100;
                     motion[5] = motion[5] * 50 / 100;
                  } else {
                     motion[4] -= 250;
                  }

                  // [2] is capped at 28000 and its speed is reversed at 75%, while [3] is halved.
                  if(motion[2] > 28000) {
                     motion[2] = 28000;
                     motion[5] = -motion[5] * 75 / 100;
                     motion[3] = motion[3] * 50 / 100;
                  }

                  if(entry[0] > entry[1]) {
                     this.queueData[entry[2]] = new int[0];
                     this.taskQueue.removeElementAt(index);
                  }
               }
            }
         } else if(this.type.typeId == 60) {
            // Type 60 reads task[0] before incrementing it at the end. From tick 34 until 20 ticks
            // before the end, Tween.ease's result turns task[3] modulo 360. It is also bucketed to
            // 50, 34 or 25 for values of at least 25, 15 or 10 and added to task[4]: 20 adds 34
            // and 7 adds 7. Ticks 10 to 33 add 50 each.
            if(34 <= task[0] && task[0] < task[1] - 20) {
               int elapsed = task[0] - 34;
               int turn = Tween.ease(40, 10, task[1] - 34 - 10, elapsed, 0);
               task[3] = (task[3] + turn) % 360;
               if(turn >= 25) {
                  turn = 50;
               } else if(turn >= 15) {
                  turn = 34;
               } else if(turn >= 10) {
                  turn = 25;
               }

               task[4] += turn;
            }

            if(10 <= task[0] && task[0] < 34) {
               task[4] += 50;
            }

            int part;
            // Ten ticks before the end, each slot with [1] set is cleared and its child takes
            // damage from this unit.
            if(task[0] == task[1] - 10) {
               for(part = 0; part < this.type.table[0].length; ++part) {
                  if(this.queueData[part] != null && this.queueData[part].length != 0 && this.queueData[part][1] != 0) {
                     this.queueData[part][1] = 0;
                     Unit hit = Game.getChild(this, part);
                     hit.damageFrom(this);
                  }
               }
            }

            // On finishing, each slot with a live [0] is reset to -1, and the child's pending head
            // is dropped if it is task 46.
            if(++task[0] > task[1]) {
               for(part = 0; part < this.type.table[0].length; ++part) {
                  if(this.queueData[part] != null && this.queueData[part].length != 0 && this.queueData[part][0] != -1) {
                     this.queueData[part][0] = -1;
                     child = Game.getChild(this, part);
                     int[] next = child.peekQueue();
                     if(next != null && next[0] == 46) {
                        child.pending.removeElementAt(0);
                     }
                  }
               }

               this.taskQueue.removeElementAt(0);
            }
         } else if(++task[0] > task[1]) {
            this.taskQueue.removeElementAt(0);
         }

         if(this.taskQueue.size() == 0) {
            this.map.updateUnitIndex(this);
         }
      }

      // For these types, slot [2] is a countdown: when it is not -1, it drops each tick and clears
      // [0] to -1 on reaching 0. Non-empty slots must hold at least three values.
      if(this.type.typeId == 77 || this.type.typeId == 16 || this.type.typeId == 59 || this.type.typeId == 56) {
         for(int i = 0; i < this.queueData.length; ++i) {
            if(this.queueData[i].length != 0 && this.queueData[i][2] != -1) {
               if(--this.queueData[i][2] <= 0) {
                  this.queueData[i][0] = -1;
               }
            }
         }
      }

      return finished;
   }

   public final boolean hasFlag(int flag) {
      return (this.type.flags & flag) != 0;
   }

   public final void die() {
      this.remove(false);
   }

   /**
    * Empties one layers slot of hit records; it has no effect when the unit keeps no records.
    */
   public final void clearSlot(int index) {
      if(this.layers != null) {
         this.layers[index].removeAllElements();
      }

   }

   /**
    * Recomputes which locations apply to this unit, then its power and stats. It first leaves
    * map.layerTiles and clears queued, and does nothing more unless the unit is still in
    * map.units. Locations come from two sources: the type's linked locations, which test storey
    * and tile conditions, and grouped locations, which test counts of unit types in the ring
    * around the footprint.
    */
   public final void refreshBuffs(boolean flag) {
      this.queued = false;
      if(this.map != null) {
         this.map.layerTiles.removeElement(this);
         if(this.map.units.indexOf(this) != -1) {
            Building2 type = this.type;
            if(this.buffActive != null) {
               if(this.buffActive == null) {
                  this.buffActive = new byte[game.locations.length];
               }

               int i;
               for(i = 0; i < this.buffActive.length; ++i) {
                  this.buffActive[i] = 0;
               }

               if(!this.isBusy()) {
                  Tile[][] floorTiles = this.map.getTiles(this.position.floor);
                  // storey is 1 on floor getFloorCount() and rises by one for each floor above it.
                  int storey = this.position.floor - this.map.getFloorCount() + 1;

                  for(int link = 0; link < type.linkedTypes.length; ++link) {
                     Location location = game.locations[type.linkedTypes[link]];
                     // A linked location applies when it lists no storeys or lists this one, and
                     // every condition holds; -1 conditions are ignored.
                     if(location.requires.length <= 0 || Game.indexOf(location.requires, storey) != -1) {
                        boolean met = true;

                        for(int c = 0; c < location.conditions.length && met; ++c) {
                           int condition = location.conditions[c];
                           if(condition != -1) {
                              Tile neighbour;
                              // Condition 0 needs a tile that is not open, 1 a tile not on the
                              // border, 2 the top floor, and 3 any floor below the top.
                              if(condition == 0) {
                                 if(this.position.isOpen()) {
                                    met = false;
                                 }
                              } else if(condition == 1) {
                                 if(this.position.isOnBorder()) {
                                    met = false;
                                 }
                              } else if(condition == 2) {
                                 if(this.position.floor < this.map.floors.length - 1) {
                                    met = false;
                                 }
                              } else if(condition == 3) {
                                 if(this.position.floor >= this.map.floors.length - 1) {
                                    met = false;
                                 }
                              } else if(condition == 4) {
                                 met = false;
                                 if(type.category == 0) {
                                    if(this.map.inBounds(this.position.floor, this.position.x + 1, this.position.y)) {
                                       neighbour = floorTiles[this.position.y][this.position.x + 1];
                                       if(neighbour != null && neighbour.getType() == 115) {
                                          met = true;
                                       }
                                    }

                                    if(this.map.inBounds(this.tiles[0][0].floor, this.tiles[0][0].x - 1, this.tiles[0][0].y)) {
                                       neighbour = floorTiles[this.tiles[0][0].y][this.tiles[0][0].x - 1];
                                       if(neighbour != null && neighbour.getType() == 115) {
                                          met = true;
                                       }
                                    }
                                 }
                              } else if(condition == 5) {
                                 met = false;
                                 if(this.map.inBounds(this.position.floor, this.position.x + 1, this.position.y)) {
                                    neighbour = floorTiles[this.position.y][this.position.x + 1];
                                    if(neighbour != null && (neighbour.getType() == 108 || neighbour.getType() == 110 || neighbour.getType() == 109)) {
                                       met = true;
                                    }
                                 }

                                 if(this.map.inBounds(this.tiles[0][0].floor, this.tiles[0][0].x - 1, this.tiles[0][0].y)) {
                                    neighbour = floorTiles[this.tiles[0][0].y][this.tiles[0][0].x - 1];
                                    if(neighbour != null && (neighbour.getType() == 108 || neighbour.getType() == 110 || neighbour.getType() == 109)) {
                                       met = true;
                                    }
                                 }

                                 if(this.map.inBounds(this.tiles[0][0].floor, this.tiles[0][0].x, this.tiles[0][0].y - 1)) {
                                    neighbour = floorTiles[this.tiles[0][0].y - 1][this.tiles[0][0].x];
                                    if(neighbour != null && (neighbour.getType() == 108 || neighbour.getType() == 109) && neighbour.overlayId == -1) {
                                       met = true;
                                    }
                                 }

                                 if(this.map.inBounds(this.position.floor, this.position.x, this.position.y + 1)) {
                                    neighbour = floorTiles[this.position.y + 1][this.position.x];
                                    if(neighbour != null && neighbour.getType() == 109) {
                                       met = true;
                                    }
                                 }
                              }
                           }
                        }

                        if(met) {
                           this.buffActive[location.index] = 1;
                        }
                     }
                  }

                  // an active location switches off lower ones of the same group
                  for(i = this.buffActive.length - 1; i >= 0; --i) {
                     // Scanning from the highest index means only the highest-indexed active
                     // location of each parent survives; for example, locations 3 and 5 sharing a
                     // parent leave only 5.
                     if(this.buffActive[i] != 0) {
                        Location active = game.locations[i];
                        if(active.parent != -1) {
                           for(int lower = i - 1; lower >= 0; --lower) {
                              if(this.buffActive[i] == 1 && game.locations[lower].parent == active.parent) {
                                 this.buffActive[lower] = 0;
                              }
                           }
                        }
                     }
                  }

                  // slotIndex is the summed linkCounts of the active linked locations, times 2,
                  // divided by shotDivisor. For example, 3 + 2 with a divisor of 4 gives 2; with
                  // no active links it is -1.
                  int previousSlot = this.slotIndex;
                  int total = 0;

                  for(int link = 0; link < type.linkedTypes.length; ++link) {
                     int locationId = type.linkedTypes[link];
                     if(this.buffActive[locationId] != 0) {
                        total += type.linkCounts[link];
                     }
                  }

                  this.slotIndex = -1;
                  if(total > 0) {
                     this.slotIndex = total * 2 / type.shotDivisor;
                  }

                  // A new slot is reported as target id slotIndex + 32.
                  if(this.slotIndex != -1 && previousSlot != this.slotIndex) {
                     this.updateTarget(this.slotIndex + 32, 30, true);
                     // Event 187 fires while its flag is unset and game.vars.ints[66] is positive.
                     // It names the first active group-0 location with a positive values[2], with
                     // its fields joined by tabs.
                     if(game.vars.ints[66] > 0 && !game.hasFlag(187)) {
                        for(i = 0; i < this.buffActive.length; ++i) {
                           if(game.locations[i].group == 0 && this.buffActive[i] == 1 && game.locations[i].values[2] > 0) {
                              game.triggerEvent(187, game.vars.strings[0] + "\t" + type.name + "\t" + BasePanel.formatLabel("<0>设施", game.locations[i].label), null);
                              break;
                           }
                        }
                     }
                  }

                  // Type counts in the ring around the footprint; the array is shared and stays
                  // valid only until the next countThreats call.
                  int[] counts = this.countThreats(2, false);
                  if(scratch == null) {
                     scratch = new int[game.facilities.length];
                  }

                  for(i = 0; i < counts.length; ++i) {
                     scratch[i] = 0;
                  }

                  for(i = 0; i < game.locations.length; ++i) {
                     Location candidate = game.locations[i];
                     // Group-0 locations are skipped here; group-2 ones also need a mode other
                     // than 1 and game.isUnlocked(candidate.unlock).
                     if(candidate.group != 0 && (candidate.group != 2 || candidate.mode != 1 && game.isUnlocked(candidate.unlock))) {
                        boolean substitute = false;
                        // The location must list this type or, when it has flag 1, name this type
                        // in its requirements. In that substitute case, those requirements are
                        // read as candidate.types[0].
                        if(Game.indexOf(candidate.types, type.typeId) == -1) {
                           if(candidate.hasFlag(1)) {
                              for(int r = 0; r < candidate.requirements.length; ++r) {
                                 if(candidate.requirements[r][0] == type.typeId) {
                                    substitute = true;
                                 }
                              }
                           }

                           if(!substitute) {
                              continue;
                           }
                        }

                        boolean present = true;

                        for(int r = 0; r < candidate.requirements.length; ++r) {
                           int required = candidate.requirements[r][0];
                           if(required == type.typeId && substitute) {
                              required = candidate.types[0];
                           }

                           if(counts[required] == 0) {
                              present = false;
                           }
                        }

                        if(present) {
                           // Amounts are checked on a copy, subtracting each requirement, so two
                           // entries for one type need their sum. For example, requirements of 2
                           // and 1 for a type present 3 times pass, while 2 present fail.
                           System.arraycopy(counts, 0, scratch, 0, counts.length);
                           boolean enough = true;

                           for(int r = 0; r < candidate.requirements.length; ++r) {
                              int required = candidate.requirements[r][0];
                              if(required == type.typeId && substitute) {
                                 required = candidate.types[0];
                              }

                              if(scratch[required] < candidate.requirements[r][1]) {
                                 enough = false;
                              }

                              scratch[required] -= candidate.requirements[r][1];
                           }

                           if(enough) {
                              this.buffActive[i] = 1;
                           }
                        }
                     }
                  }

                  // Active locations in mode 0 are applied.
                  for(i = 0; i < this.buffActive.length; ++i) {
                     if(this.buffActive[i] > 0 && game.locations[i].mode == 0) {
                        game.locations[i].apply(1);
                     }
                  }
               }
            }

            // Power and stats are recomputed with announcements on for every unit still on the
            // map, whether or not it keeps buff flags.
            this.computePower(true);
            this.updateStats(true);
         }
      }

   }

   public final int getUpkeep() {
      return this.type.upkeep;
   }

   /**
    * Adds rectParts[part][2] and [3] to game.getPlacement of the anchor; the result lives in the
    * shared POS_BUF.
    */
   public final int[] getSlotPos(int part) {
      int[] rect = this.type.rectParts[part];
      int[] offset = game.getPlacement(this.position.x, this.position.y);
      POS_BUF[0] = offset[0] + rect[2];
      POS_BUF[1] = offset[1] + rect[3];
      return POS_BUF;
   }

   public final int getSupply() {
      return this.type.supply;
   }

   public final boolean isBusy() {
      return this.buildTicks > 0;
   }

   /**
    * Zero while building.
    */
   public final int getAttack() {
      return !this.isBusy()?this.type.offset:0;
   }

   /**
    * Total number of hit records across all layers slots.
    */
   public final int countQueued() {
      int total = 0;
      if(this.layers != null) {
         for(int i = 0; i < this.layers.length; ++i) {
            if(this.layers[i] != null) {
               total += this.layers[i].size();
            }
         }
      }

      return total;
   }

   /**
    * These three getters rebuild the caches through ensureTargets when suspended; otherwise they
    * return what the last rebuild left.
    */
   public final int[][] getShots() {
      this.ensureTargets();
      return this.rangeData;
   }

   public final Unit2[][] getThreatUnits() {
      this.ensureTargets();
      return this.threatUnits;
   }

   public final Unit2[] getTargetUnits() {
      this.ensureTargets();
      return this.targetUnits;
   }

   /**
    * Drops every reference this unit holds, emptying Vectors before nulling them. It does not
    * touch the map's lists, which remove handles first.
    */
   public final void clearAll() {
      this.map = null;
      this.name = null;
      this.type = null;
      this.position = null;
      int i;
      int j;
      if(this.tiles != null) {
         for(i = 0; i < this.tiles.length; ++i) {
            for(j = 0; j < this.tiles[i].length; ++j) {
               this.tiles[i][j] = null;
            }

            this.tiles[i] = null;
         }

         this.tiles = null;
      }

      if(this.children != null) {
         this.children.removeAllElements();
      }

      this.children = null;
      if(this.layers != null) {
         for(i = 0; i < this.layers.length; ++i) {
            if(this.layers[i] != null) {
               this.layers[i].removeAllElements();
            }

            this.layers[i] = null;
         }

         this.layers = null;
      }

      this.buffActive = null;
      this.rangeData = null;
      if(this.threatUnits != null) {
         for(i = 0; i < this.threatUnits.length; ++i) {
            for(j = 0; j < this.threatUnits[i].length; ++j) {
               this.threatUnits[i][j] = null;
            }

            this.threatUnits[i] = null;
         }

         this.threatUnits = null;
      }

      this.threatScores = null;
      if(this.targetUnits != null) {
         for(i = 0; i < this.targetUnits.length; ++i) {
            this.targetUnits[i] = null;
         }

         this.targetUnits = null;
      }

      if(this.queueData != null) {
         for(i = 0; i < this.queueData.length; ++i) {
            this.queueData[i] = null;
         }

         this.queueData = null;
      }

      if(this.taskQueue != null) {
         this.taskQueue.removeAllElements();
      }

      this.taskQueue = null;
      this.statValues = null;
   }

   public final int getMaxX() {
      return this.type.baseX() + this.computeX();
   }

   // Power above each threshold counts only half.
   public final int computeX() {
      Building2 type = this.type;
      int result = type.offsetX + this.extraX;
      type = this.type;
      // Example: maxRange 400 and power 40 give 800, which is halved above 400 to 600, then above
      // 500 to 550, and stays unchanged below 600. It is then rounded down to 500 before the owner
      // clue's bonusX is added.
      int scaled = this.powerValue * 20;
      int range = type.maxRange();
      int step = type.maxRange();
      if(step < scaled) {
         scaled = (scaled - step) / 2 + step;
      }

      int next = step + range / 4;
      if(next < scaled) {
         scaled = (scaled - next) / 2 + next;
      }

      next += range / 4;
      if(next < scaled) {
         scaled = next + (scaled - next) / 2;
      }

      // Rounds the scaled part down to a multiple of 100.
      result += scaled / 100 * 100;
      if(this.owner != -1) {
         result += game.clues[this.owner].bonusX;
      }

      return result;
   }

   public final int getMaxY() {
      return this.type.baseY() + this.computeY();
   }

   // Power above each threshold counts only half.
   public final int computeY() {
      Building2 type = this.type;
      int result = type.offsetY + this.extraY;
      type = this.type;
      // Example: maxRangeY 40 and power 80 give 60 above 40, then 55 above 50, and 55 stays below
      // 60; no rounding is applied here.
      int scaled = this.powerValue;
      int step = type.maxRangeY();
      if(step < scaled) {
         scaled = (scaled - step) / 2 + step;
      }

      int next = step / 4 + step;
      if(next < scaled) {
         scaled = (scaled - next) / 2 + next;
      }

      next += step / 4;
      if(next < scaled) {
         scaled = next + (scaled - next) / 2;
      }

      result += scaled;
      if(this.owner != -1) {
         result += game.clues[this.owner].bonusY;
      }

      return result;
   }

   /**
    * Chooses the frame from game state. Type 63 uses Game.toDirection of game.vars.ints[1], 62 is
    * 1 only when that value is 6, and 61 only when it is 11. Type 64 is 1 when the current card
    * (game.vars.ints[42], or findCardSlot when that is -1) has kind 3 or typeId 2. A changed frame
    * queues the unit in layerTiles unless the map is loading.
    */
   public final void updateType() {
      Building2 type = this.type;
      int newDir = this.dir;
      int month = game.vars.ints[1];
      if(type.typeId == 63) {
         newDir = Game.toDirection(game.vars.ints[1]);
      }

      if(type.typeId == 62) {
         if(month == 6) {
            newDir = 1;
         } else {
            newDir = 0;
         }
      }

      if(type.typeId == 61) {
         if(month == 11) {
            newDir = 1;
         } else {
            newDir = 0;
         }

         // Type 61 keeps an animated non-zero frame rather than resetting it to 1.
         if(this.dir != 0 && newDir != 0) {
            newDir = this.dir;
         }
      }

      if(type.typeId == 64) {
         Card card = null;
         if(game.vars.ints[42] != -1) {
            card = game.cards[game.vars.ints[42]];
         } else {
            int cardSlot = game.findCardSlot();
            if(cardSlot != -1) {
               card = game.cards[cardSlot];
            }
         }

         if(card != null && (card.kind == 3 || card.typeId == 2)) {
            newDir = 1;
         } else {
            newDir = 0;
         }
      }

      if(newDir != this.dir) {
         this.setDir(newDir);
         if(!this.map.loading) {
            if(!this.queued) {
               this.map.layerTiles.addElement(this);
            }

            this.queued = true;
         }
      }

   }

   /**
    * True while building, while a cooldown or target is set, or while tick has work to do. That
    * work is a link to watch, an age to count, a frame to animate, queued tasks, or slot
    * countdowns of types 77, 16, 59 and 56.
    */
   public final boolean isActive() {
      if(this.buildTicks > 0) {
         return true;
      } else if(this.cooldown == -1 && this.targetId == -1) {
         if(this.position != null && this.type != null) {
            if(this.linkId != -1) {
               return true;
            } else if(this.type.category == 0 && this.ageTicks < Integer.MAX_VALUE) {
               return true;
            } else if((this.type.flags & 16777216) != 0 && this.position.isOpen()) {
               return true;
            } else if(this.type.typeId == 45) {
               return true;
            } else if(this.type.typeId == 61 && this.dir != 0) {
               return true;
            } else if(this.position != null && this.taskQueue != null && this.taskQueue.size() > 0) {
               return true;
            } else {
               return this.type.typeId == 77 || this.type.typeId == 16 || this.type.typeId == 59 || this.type.typeId == 56;
            }
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   public final int getQueueSize() {
      return this.taskQueue == null?0:this.taskQueue.size();
   }

   static {
      // Index 0 gives 0 and index 1 gives 50; each further index adds 3, from 100 up to 136 at
      // index 14.
      LEVEL_STEPS = new int[]{0, 50, 100, 103, 106, 109, 112, 115, 118, 121, 124, 127, 130, 133, 136};
   }
}
