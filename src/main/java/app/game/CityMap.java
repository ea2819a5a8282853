/*
 * Keeps a multi-floor isometric tile map and the units built on it, reading it from two stream
 * formats (load and loadCompressed) and writing one (save). placeTile and clearTile edit it;
 * recalculate then rebuilds edges, unit indexes, overlay variants and pixel bounds. Three grid
 * searches (computeRoute, computeUnitReach, computeReachLimited) share one nodeGrid and one
 * circular nodeQueue, so each call wipes the previous result. Drawing runs buildDrawList, which
 * flags tiles floor by floor, gathers them per cell and sorts them into tileCache, and then
 * buildVisibleBuckets, which spreads those tiles over 44 by 36 pixel screen buckets. Many methods
 * return shared scratch arrays that the next call overwrites.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.core.Game;
import app.data.Building2;
import kairo.android.graphics.layout.DisplayScale;
import kairo.android.ui.SpriteSet;
import kairo.android.ui.UiManager;
import kairo.android.util.Bits;
import kairo.android.util.StreamIO;

public final class CityMap {
   private static int[][] edgeTable = new int[][]{{0, 4, 4, 4}, {0, 9, 2, 5}, {0, 6, 8, 10}, {0, 1, 7, 3}};
   private static int halfWidth = (int)(DisplayScale.scale(605.0F) / 2.0);
   /**
    * Each row is a cell offset (dx, dy) on a lower floor, checked when buildDrawList reveals what
    * lies under a tile. A third value of 1 means the lower tile there is taken only if its
    * building is solid.
    */
   private static final int[][] neighbourOffsets = new int[][]{{0, 0, 0}, {0, -1, 0}, {-1, 0, 0}, {-1, -1, 0}, {1, 1, 1}, {0, 1, 1}, {1, 0, 1}};
   /**
    * Rows of (dx, dy, draw bit): buildDrawList ORs the bit into a tile's drawFlags when the
    * neighbour at that offset lacks attribute 4194304. The four bits together form the 0x1e0 mask
    * tested later.
    */
   private static final int[][] edgeBits = new int[][]{{0, -1, 32}, {0, 1, 128}, {-1, 0, 256}, {1, 0, 64}};
   /**
    * Filled at the end of buildDrawList with one array per cell, copied from layerVisits before
    * those vectors are emptied.
    */
   private Tile[][][] visibleTiles;
   /**
    * Number of valid entries at the front of tileCache after buildDrawList; buildVisibleBuckets
    * reads only that many.
    */
   private int drawCount;
   /**
    * 0 for a normal route search and 1 during the relaxed retry. At 1, computeRoute reads passCost
    * layer 1 for target-side costs and lets moves leave through edges closed in layer 0.
    */
   private int searchDepth;
   /**
    * Single Cell grid reused by every search. It is reallocated only when the map size changes, so
    * a grid returned by one search is overwritten by the next.
    */
   private Cell[][] nodeGrid;
   /**
    * Start index of the circular queue in nodeQueue; positions wrap modulo nodeQueue.length.
    */
   private int queueHead;
   private int queueSize;
   /**
    * Shared list handed to each Unit2 during load and again to loadQueue in refreshUnits.
    */
   private Vector unitList;
   /**
    * Pixel rectangle of the whole map, set in recalculate and used for screen buckets and bucket
    * indexing.
    */
   public int left;
   public int top;
   public int width;
   public int height;
   /**
    * Indexed by Building2.typeId and rebuilt by indexUnits; placeTile also appends to it directly
    * when not loading.
    */
   public Vector[] unitsByType;
   /**
    * 64 lists indexed by Building2.category, kept the same way as unitsByType.
    */
   public Vector[] unitsByCategory;
   public Vector units;
   /**
    * Units whose isActive() is true. updateUnitIndex keeps it free of duplicates.
    */
   public Vector visibleUnits;
   public Vector layerTiles;
   public int mapCount;
   public int[][] mapLinks;
   public int[] startSlots;
   public boolean dirty;
   public Vector[][] tileBuckets;
   /**
    * Per cell, the tiles queued for drawing during one buildDrawList call. They are emptied at its
    * end.
    */
   private Vector[][] layerVisits;
   public Floor[] floors = new Floor[0];
   public boolean loading = false;
   public boolean autoRefresh = true;
   /**
    * Sorted draw list written by buildDrawList; holds at most 2048 tiles across all floors.
    */
   private Tile[] tileCache = new Tile[2048];
   public int[][] resourceCounts = new int[2][3];
   public int[] scrollBounds = new int[2];
   /**
    * Ring buffer shared by the three searches: a sorted open list in computeRoute, a plain FIFO in
    * the breadth-first ones.
    */
   private Cell[] nodeQueue = new Cell[256];
   /**
    * wallArea returns this array. getFloorRow can call wallArea, so its own result is copied into
    * roadBuffer first.
    */
   private int[] wallBuffer = new int[4];
   private int[] roadBuffer = new int[4];
   private int[] bounds = new int[4];
   private int[] costBuffer = new int[2];
   private Tile[] sortQueue = new Tile[1024];
   private Tile[] buildingCache = new Tile[1024];
   private int[] pointBuffer = new int[2];
   private int[] areaBuffer = new int[4];
   private short[] angleBuffer = new short[4];
   private int[] cellBuffer = new int[2];
   private Game game;
   private UiManager ui;
   /**
    * Memo for unitsWithType: entries of {Integer attribute, Unit2[] result}. It must be emptied
    * whenever unitsByType changes.
    */
   private Vector unitCache;
   public int mapIndex;
   public Vector mapObjects;
   /**
    * Four lists of Unit looked up by kind in findIdleUnit and emptied in clearMap and
    * loadCompressed.
    */
   public Vector[] typeBuckets;

   /**
    * floors stays an empty array here; load or loadCompressed must run before any tile access.
    */
   public CityMap(int mapIndex) {
      this.game = Game.getInstance();
      this.ui = UiManager.getInstance();
      this.unitCache = new Vector();
      this.mapIndex = mapIndex;
      this.mapObjects = new Vector();
      this.typeBuckets = new Vector[4];

      for(int n = 0; n < this.typeBuckets.length; ++n) {
         this.typeBuckets[n] = new Vector();
      }

   }

   /**
    * Depth-first search through getTargetUnits links. It returns the first index at or after start
    * whose target has flagY set. Otherwise it tries each eligible target (not busy, not yet flagX,
    * and on another floor when otherFloorOnly) as a hop, recursing from it with the floor rule
    * flipped. The result is the index of the first hop that leads to a flagY unit, or -1.
    */
   private int findFreeSlot(Unit2 unit, boolean otherFloorOnly, int start) {
      Unit2[] targets = unit.getTargetUnits();

      int found;
      for(found = start; found < targets.length; ++found) {
         if(targets[found].flagY) {
            return found;
         }
      }

      // flagX marks hops on the current search path so the recursion cannot loop back through
      // them. It is set before recursing and cleared afterwards only for the hops this call added,
      // so flags set by the caller survive.
      Vector candidates = new Vector();

      while(start < targets.length) {
         if(!targets[start].isBusy() && !targets[start].flagX && (!otherFloorOnly || targets[start].position.floor != unit.position.floor)) {
            targets[start].flagX = true;
            candidates.addElement(new Integer(start));
         }

         ++start;
      }

      // Candidates are tried in index order, and the first whose own search succeeds wins even if
      // a later one is shorter.
      int[] order = Game.toIntArray(candidates);
      found = -1;

      for(int n = 0; n < order.length && found == -1; ++n) {
         int index = order[n];
         if(this.findFreeSlot(targets[index], !otherFloorOnly, 0) != -1) {
            found = index;
         }
      }

      for(int n = 0; n < order.length; ++n) {
         targets[order[n]].flagX = false;
      }

      return found;
   }

   /**
    * Queues a tile in the layerVisits cell (x, y), which can differ from the tile's own cell when
    * a unit anchor is queued. queued stops buildDrawList from adding the same tile twice. Tiles
    * not indoors also get bits 0x600.
    */
   private void addToLayer(Tile tile, int x, int y) {
      if(tile != null) {
         this.layerVisits[y][x].addElement(tile);
         tile.queued = true;
         if(!tile.map.floors[tile.floor].isIndoor(tile.x, tile.y)) {
            tile.drawFlags |= 0x600;
         }
      }

   }

   /**
    * The search result coordinates go to costBuffer, not to result. A retry happens only when a
    * target was given and no goal cell was found (reached[0] is -1). The finally block resets
    * searchDepth to 0 so a thrown search never leaves relaxed mode on.
    */
   private Cell[][] computeRoute(int floor, int startX, int startY, int targetX, int targetY, int startDir, boolean allowRetry, int[] result) {
      int[] reached = this.costBuffer;
      Cell[][] grid;
      try {
         grid = this.computeRoute(floor, startX, startY, targetX, targetY, startDir, reached);
         // retry with relaxed passability when the target area could not be reached
         if(allowRetry && targetX != -1 && targetY != -1 && reached[0] == -1) {
            this.searchDepth = 1;
            grid = this.computeRoute(floor, startX, startY, targetX, targetY, startDir, reached);
         }
      } finally {
         this.searchDepth = 0;
      }

      return grid;
   }

   // A* search from the start cell towards the cells around the target
   private Cell[][] computeRoute(int floor, int startX, int startY, int targetX, int targetY, int startDir, int[] result) {
      // The route is returned as the whole node grid. The caller finds the cell with flag 8 and
      // walks parentX/parentY back to the start. Flags: 1 popped, 2 in queue, 4 goal, 8 chosen
      // goal.
      Tile[][] tiles = this.getTiles(floor);
      int columns = this.getColumns();
      int rows = this.getRows();
      // Cells are created only once, when the grid is first built or resized; every call after
      // that only resets their fields.
      if(this.nodeGrid == null || this.nodeGrid.length != rows || this.nodeGrid[0].length != columns) {
         this.nodeGrid = new Cell[rows][columns];
      }

      if(this.nodeGrid[0][0] == null) {
         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
               this.nodeGrid[y][x] = new Cell(this, x, y);
            }
         }
      }

      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < columns; ++x) {
            Cell cell = this.nodeGrid[y][x];
            cell.parentX = -1;
            cell.score = Integer.MAX_VALUE;
            cell.cost = Integer.MAX_VALUE;
            cell.flags = 0;
         }
      }

      int areaX = 0;
      Tile target;
      int areaWidth;
      int areaHeight;
      int baseCost;
      int areaY;
      // The goal area is the target's root footprint plus a one-cell ring with its four corners
      // dropped. The anchor tile is the bottom-right cell of a footprint. For a 2x2 building
      // rooted at (10,10): areaWidth 4, areaX 8, so the area spans x 8 to 11 around a footprint at
      // x 9 to 10.
      if(targetX != -1 && (target = this.floors[floor].tiles[targetY][targetX]) != null) {
         Tile root = target.getRoot();
         this.nodeGrid[targetY][targetX].flags |= 4;
         if(root != null) {
            Building2 type = root.getBuilding();
            areaWidth = type.width + 2;
            areaHeight = type.height + 2;
         } else {
            areaWidth = 3;
            areaHeight = 3;
            root = target;
         }

         areaX = root.x - (areaWidth - 2);
         areaY = root.y - (areaHeight - 2);
         baseCost = Integer.MAX_VALUE;

         for(int row = 0; row < areaHeight; ++row) {
            for(int col = 0; col < areaWidth; ++col) {
               if(row != 0 && row != areaHeight - 1 || col != 0 && col != areaWidth - 1) {
                  int x = areaX + col;
                  int y = areaY + row;
                  if(y >= 0 && this.nodeGrid.length > y && x >= 0 && this.nodeGrid[y].length > x) {
                     // Footprint cells are always goals. A ring cell is a goal only if the tile
                     // one step along dirOffsets[(side+2)%4] has a non-negative passCost on that
                     // side. baseCost keeps the cheapest such cost, and an edge open in layer 0
                     // counts as 0.
                     if(row > 0 && row <= areaHeight - 2 && col > 0 && col <= areaWidth - 2) {
                        this.nodeGrid[y][x].flags |= 4;
                     } else {
                        int layer = 0;
                        if(this.searchDepth == 1) {
                           layer = 1;
                        }

                        int side;
                        if(col == 0) {
                           side = 3;
                        } else if(col == areaWidth - 1) {
                           side = 1;
                        } else if(row == 0) {
                           side = 0;
                        } else {
                           side = 2;
                        }

                        Tile neighbour = tiles[Game.dirOffsets[(side + 2) % 4][1] + y][Game.dirOffsets[(side + 2) % 4][0] + x];
                        if(neighbour != null && neighbour.passCost[layer][side] >= 0) {
                           short cost = neighbour.passCost[layer][side];
                           this.nodeGrid[y][x].flags |= 4;
                           if(neighbour.passCost[0][side] >= 0) {
                              cost = 0;
                           }

                           if(cost < baseCost) {
                              baseCost = cost;
                           }
                        }
                     }
                  }
               }
            }
         }

         // If no ring cell qualified, baseCost falls back to 0 so the extra costs below are not
         // measured against MAX_VALUE.
         if(baseCost == Integer.MAX_VALUE) {
            baseCost = 0;
         }
      } else {
         // Without a usable target tile no cell is flagged 4. best stays null, and the loop runs
         // until the queue empties, leaving a full cost map.
         baseCost = Integer.MAX_VALUE;
         areaY = 0;
         areaWidth = 1;
         areaHeight = 1;
      }

      this.nodeGrid[startY][startX].cost = 0;
      this.nodeGrid[startY][startX].score = 0;
      this.queueHead = 0;
      this.nodeQueue[this.queueHead] = this.nodeGrid[startY][startX];
      this.queueSize = 1;
      int bestCost = Integer.MAX_VALUE;
      boolean reachedArea = false;
      Cell best = null;
      // A start already inside the goal area is a candidate at once. Its rank is its cost plus any
      // extra paid to cross a ring edge closed in layer 0, measured against baseCost.
      if((this.nodeGrid[startY][startX].flags & 4) != 0) {
         best = this.nodeGrid[startY][startX];
         int extra = 0;
         if(best.x == areaX || best.x == areaX + areaWidth - 1 || best.y == areaY || best.y == areaY + areaHeight - 1) {
            int side = 0;
            if(best.x == areaX) {
               side = 1;
            } else if(best.y == areaY) {
               side = 2;
            } else if(best.x == areaX + areaWidth - 1) {
               side = 3;
            }

            int layer = 0;
            if(this.searchDepth == 1) {
               layer = 1;
            }

            Tile neighbour = tiles[best.y + Game.dirOffsets[side][1]][best.x + Game.dirOffsets[side][0]];
            if(neighbour != null && neighbour.passCost[0][(side + 2) % 4] < 0) {
               extra = neighbour.passCost[layer][(side + 2) % 4] - baseCost;
            }
         }

         bestCost = extra + best.cost;
      }

      // The queue is kept sorted by score, so the head is always the lowest score. The search
      // stops once a goal has been popped and the best goal rank is no higher than the cost of the
      // cell being expanded, or when only unreachable cells remain.
      while(this.queueSize > 0) {
         Cell current = this.nodeQueue[this.queueHead];
         this.queueHead = (this.queueHead + 1) % this.nodeQueue.length;
         --this.queueSize;
         current.flags &= ~2;
         current.flags |= 1;
         if(current.cost == Integer.MAX_VALUE) {
            break;
         }

         if((current.flags & 4) != 0) {
            reachedArea = true;
         }

         if(bestCost <= current.cost && reachedArea) {
            break;
         }

         for(int move = 0; move < Game.moveOffsets.length; ++move) {
            Tile tile = tiles[current.y][current.x];
            // A move needs a non-negative layer-1 cost, which is also the step cost. Layer 0 must
            // also be open unless the retry is running.
            if(tile != null && (tile.passCost[0][Game.moveDirs[move]] >= 0 || this.searchDepth != 0)) {
               int stepCost = tile.passCost[1][Game.moveDirs[move]];
               if(stepCost >= 0) {
                  int nextX = current.x + Game.moveOffsets[move][0];
                  int nextY = current.y + Game.moveOffsets[move][1];
                  // Each change of direction adds 1. At the start, the first step is compared with
                  // startDir instead of a previous step.
                  if(current.parentX != -1) {
                     if(nextX - current.x != current.x - current.parentX || nextY - current.y != current.y - current.parentY) {
                        ++stepCost;
                     }
                  } else if(startDir != -1 && Game.moveDirs[move] != startDir) {
                     ++stepCost;
                  }

                  int cost = stepCost + current.cost;
                  int estimate = 0;
                  // Manhattan distance times 30 is used as the estimate. Example: next (5,7) and
                  // target (8,3) give dx 3, dy 4, estimate 210.
                  if(targetX != -1) {
                     int dx = nextX - targetX;
                     if(dx < 0) {
                        dx = -dx;
                     }

                     int dy = nextY - targetY;
                     if(dy < 0) {
                        dy = -dy;
                     }

                     estimate = (dx + dy) * 10 * 3;
                  }

                  Cell next = this.nodeGrid[nextY][nextX];
                  // Using <= lets an equal score overwrite the parent, so the last path found with
                  // the same score wins.
                  if(cost + estimate <= next.score) {
                     next.parentX = current.x;
                     next.parentY = current.y;
                     next.cost = cost;
                     next.score = cost + estimate;
                     if((next.flags & 4) != 0) {
                        int extra = 0;
                        if(next.x == areaX || next.x == areaX + areaWidth - 1 || next.y == areaY || next.y == areaY + areaHeight - 1) {
                           int side = 0;
                           if(next.x == areaX) {
                              side = 1;
                           } else if(next.y == areaY) {
                              side = 2;
                           } else if(next.x == areaX + areaWidth - 1) {
                              side = 3;
                           }

                           int layer = 0;
                           if(this.searchDepth == 1) {
                              layer = 1;
                           }

                           Tile neighbour = tiles[next.y + Game.dirOffsets[side][1]][next.x + Game.dirOffsets[side][0]];
                           if(neighbour != null && neighbour.passCost[0][(side + 2) % 4] < 0) {
                              extra = neighbour.passCost[layer][(side + 2) % 4] - baseCost;
                           }
                        }

                        int total = extra + next.cost;
                        if(total < bestCost) {
                           best = next;
                           bestCost = total;
                        }
                     }

                     int insert;
                     // A new entry is insertion-sorted from the tail. Entries with a higher score
                     // shift one slot right, and equal scores stay in front of it.
                     if((next.flags & 2) == 0) {
                        for(insert = this.queueSize - 1; insert >= 0; --insert) {
                           Cell queued = this.nodeQueue[(this.queueHead + insert) % this.nodeQueue.length];
                           if(next.score >= queued.score) {
                              break;
                           }

                           this.nodeQueue[(this.queueHead + insert + 1) % this.nodeQueue.length] = queued;
                        }

                        this.nodeQueue[(insert + this.queueHead + 1) % this.nodeQueue.length] = next;
                        ++this.queueSize;
                        next.flags |= 2;
                     } else {
                        // A cell already queued only moves toward the head because its score only
                        // drops. The code finds the first slot with score >= the new one, finds
                        // the cell's old slot, and shifts the entries between them right by one.
                        for(insert = 0; insert < this.queueSize; ++insert) {
                           Cell queued = this.nodeQueue[(this.queueHead + insert) % this.nodeQueue.length];
                           if(next.score <= queued.score) {
                              break;
                           }
                        }

                        int found;
                        for(found = insert; found < this.queueSize && next != this.nodeQueue[(this.queueHead + found) % this.nodeQueue.length]; ++found) {
                        }

                        for(int pos = found - 1; pos >= insert; --pos) {
                           this.nodeQueue[(this.queueHead + pos + 1) % this.nodeQueue.length] = this.nodeQueue[(this.queueHead + pos) % this.nodeQueue.length];
                        }

                        this.nodeQueue[(insert + this.queueHead) % this.nodeQueue.length] = next;
                     }
                  }
               }
            }
         }
      }

      // result gets the chosen goal's coordinates, or (-1,-1) when none was found; computeRoute
      // with a retry reads result[0] for that check.
      result[1] = -1;
      result[0] = -1;
      if(best != null) {
         best.flags |= 8;
         result[0] = best.x;
         result[1] = best.y;
      }

      return this.nodeGrid;
   }

   /**
    * Adds a tile to every screen bucket its drawn sprites can cover. The overlay shape (bit 0x10),
    * the building shape (always for objects, with bits 0xe for others) and edge sprite bounds
    * (bits 0x1e0, only on vacant tiles) are merged into one rectangle. That rectangle is widened
    * to include the tile origin and at least 44 by 21 pixels.
    */
   private void indexTileArea(Tile tile) {
      int[] area;
      if(tile == null) {
         area = null;
      } else {
         Building2 type = tile.getBuilding();
         boolean object = tile.isObject();
         short[] rect;
         if(!object && (tile.drawFlags & 0x10) != 0) {
            rect = this.game.facilities[tile.overlayId].getShapes().getShape(tile.overlayVariant);
         } else {
            rect = null;
         }

         if(!tile.isUnitPart()) {
            if(object) {
               rect = this.game.mergeRect(rect, type.getShapes().getShape(tile.getVariant()));
            } else {
               if((tile.drawFlags & 0xe) != 0) {
                  rect = this.game.mergeRect(rect, type.getShapes().getShape(tile.getVariant()));
               }

               if(tile.isVacant()) {
                  // Pairs of (edge draw bit, bounds index) that link each bit set from edgeBits to
                  // frame 49's bounds.
                  int[][] edges = new int[][]{{256, 0}, {32, 0}, {128, 1}, {64, 1}};

                  for(int n = 0; n < edges.length; ++n) {
                     if((tile.drawFlags & edges[n][0]) != 0) {
                        rect = this.game.mergeRect(rect, this.game.tileSprites.frames[49].getBounds(n));
                     }
                  }
               }
            }
         }

         if(rect == null) {
            area = null;
         } else {
            short rectX = rect[0];
            short rectY = rect[1];
            int rectRight = rect[0] + rect[2];
            int rectBottom = rect[3] + rect[1];
            if(rectX > 0) {
               rectX = 0;
            }

            if(rectY > 0) {
               rectY = 0;
            }

            // Example: rect (-10,-50,60,80) at screen (100,200) with left and top 0 gives a 60x80
            // area at pixel (90,150), which covers columns 2 to 3 and rows 4 to 6, so 2x3 buckets.
            int areaWidth = (rectRight < 44 ? 44 : rectRight) - rectX;
            int areaHeight = (rectBottom < 21 ? 21 : rectBottom) - rectY;
            int pixelX = rectX + tile.screenX;
            int pixelY = rectY + tile.screenY;
            int relX = pixelX - this.left;
            int relY = pixelY - this.top;
            // Indices are clamped into the bucket grid, so parts off the map land in edge buckets.
            // Integer division truncates toward zero, so small negative offsets map to 0.
            int firstCol = Game.clamp(relX / 44, 0, this.tileBuckets[0].length - 1);
            int firstRow = Game.clamp(relY / 36, 0, this.tileBuckets.length - 1);
            int lastCol = Game.clamp((relX + areaWidth - 1) / 44, 0, this.tileBuckets[0].length - 1);
            int lastRow = Game.clamp((areaHeight + relY - 1) / 36, 0, this.tileBuckets.length - 1);
            this.areaBuffer[0] = firstCol;
            this.areaBuffer[1] = firstRow;
            this.areaBuffer[2] = Game.max(lastCol - firstCol + 1, 1);
            this.areaBuffer[3] = Game.max(lastRow - firstRow + 1, 1);
            area = this.areaBuffer;
         }
      }

      if(area != null) {
         for(int col = 0; col < area[2]; ++col) {
            for(int row = 0; row < area[3]; ++row) {
               this.tileBuckets[area[1] + row][area[0] + col].addElement(tile);
            }
         }
      }

   }

   /**
    * Only x1 and y1 are read. The box reaches from 44 px left of the bottom corner to 22 px past
    * the right corner. Each floor above the first adds 30 px at the top. The result is the shared
    * bounds array.
    */
   private int[] computeBounds(int x0, int y0, int x1, int y1) {
      int bottomX = Game.toScreenX((x1 + 1) / 2, y1);
      int rightX = Game.toScreenX(x1, 0);
      int topY = Game.toScreenY(0, 0);
      int bottomY = Game.toScreenY((x1 + 1) / 2, y1 - (this.getFloorCount() - 1) * 2);
      int floorsHeight = (this.floors.length - 1) * 30;
      this.bounds[0] = bottomX - 44;
      this.bounds[1] = topY - floorsHeight;
      this.bounds[2] = rightX + 22 - this.bounds[0];
      this.bounds[3] = bottomY + 11 - this.bounds[1];
      return this.bounds;
   }

   /**
    * Returns {Unit2, Integer cost} pairs for the idle units with attribute 8388608 on the tile's
    * floor. A null tile gives an empty list.
    */
   private Vector collectAttackers(Tile tile) {
      Vector result;
      if(tile == null) {
         result = new Vector();
      } else {
         CityMap map = tile.map;
         Floor floor = map.floors[tile.floor];
         Unit2 unit = tile.getUnit();
         Unit2[] candidates = floor.unitsWithAttribute(8388608);
         result = new Vector();
         // When the tile belongs to a linked unit, a candidate counts only if its threat list for
         // this tile's type contains that unit. The cost is 10 times the matching getShots entry.
         if(unit != null && tile.hasFlag(8388608)) {
            int blockId = tile.getType();

            for(int n = 0; n < candidates.length; ++n) {
               if(!candidates[n].isBusy()) {
                  Unit2[][] linked = candidates[n].getThreatUnits();
                  int index = -1;

                  for(int m = 0; m < linked[blockId].length; ++m) {
                     if(linked[blockId][m] == unit) {
                        index = m;
                        break;
                     }
                  }

                  if(index != -1) {
                     result.addElement(new Object[]{candidates[n], new Integer(candidates[n].getShots()[blockId][index] * 10)});
                  }
               }
            }
         } else {
            // Otherwise the cost is the breadth-first distance from the tile to the nearest
            // reachable cell of any of the candidate's part tiles; this search overwrites
            // nodeGrid.
            Cell[][] reach = map.computeUnitReach(tile.floor, tile.x, tile.y);

            for(int n = 0; n < candidates.length; ++n) {
               if(!candidates[n].isBusy()) {
                  int bestCost = Integer.MAX_VALUE;
                  Tile bestTile = null;

                  for(int row = 0; row < candidates[n].tiles.length; ++row) {
                     for(int col = 0; col < candidates[n].tiles[row].length; ++col) {
                        Tile part = candidates[n].tiles[row][col];
                        Tile reachable = Game.findBestTile(part.map, reach, part.floor, part.x, part.y);
                        Cell cell;
                        if(reachable != null && (cell = this.game.findNearestNode(map, reach, reachable.floor, reachable.x, reachable.y, 0)) != null && cell.cost < bestCost) {
                           bestCost = cell.cost;
                           bestTile = reachable;
                        }
                     }
                  }

                  if(bestTile != null) {
                     result.addElement(new Object[]{bestTile.getUnit(), new Integer(bestCost)});
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Each floor is 30 pixels higher on screen, the same step used by cellToScreen and
    * addBorderFloor.
    */
   public static int cellToPixel(int floor) {
      return floor * 30;
   }

   /**
    * Breadth-first search one ring at a time: cells found in round d get cost d*10, so first
    * neighbours cost 10 and the next ring 20. Cells are flagged visited when they are queued, so
    * each is queued at most once.
    */
   private Cell[][] computeUnitReach(int floor, int startX, int startY) {
      Tile[][] tiles = this.getTiles(floor);
      int columns = this.getColumns();
      int rows = this.getRows();
      if(this.nodeGrid == null || this.nodeGrid.length != rows || this.nodeGrid[0].length != columns) {
         this.nodeGrid = new Cell[rows][columns];
      }

      Cell[][] grid = this.nodeGrid;
      if(grid[0][0] == null) {
         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
               grid[y][x] = new Cell(this, x, y);
            }
         }
      }

      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < columns; ++x) {
            grid[y][x].parentX = -1;
            grid[y][x].cost = Integer.MAX_VALUE;
            grid[y][x].flags = 0;
         }
      }

      grid[startY][startX].cost = 0;
      grid[startY][startX].flags |= 1;
      int depth = 1;
      this.queueHead = 0;
      this.nodeQueue[this.queueHead] = grid[startY][startX];
      this.queueSize = 1;
      Tile start = tiles[startY][startX];
      Unit2 startUnit = start.getUnit();

      while(this.queueSize > 0) {
         int count = this.queueSize;

         for(int n = 0; n < count; ++n) {
            Cell cell = this.nodeQueue[this.queueHead];
            this.queueHead = (this.queueHead + 1) % this.nodeQueue.length;
            --this.queueSize;
            Tile tile = tiles[cell.y][cell.x];
            if(tile != null) {
               for(int dir = 0; dir < Game.dirOffsets.length; ++dir) {
                  // A passCost of -2 closes the edge outright. Otherwise the cost checked is that
                  // of the entered tile's opposite edge, except when leaving the start tile or any
                  // tile of the start unit.
                  if(tile.passCost[0][dir] != -2) {
                     int x = cell.x + Game.dirOffsets[dir][0];
                     int y = cell.y + Game.dirOffsets[dir][1];
                     short cost;
                     // inside the start unit the own edge counts, elsewhere the entered tile's edge
                     if(tile != start && (startUnit == null || startUnit != tile.unit)) {
                        cost = tiles[y][x].passCost[0][(dir + 2) % 4];
                     } else {
                        cost = tile.passCost[0][dir];
                     }

                     if(cost >= 0) {
                        Cell next = grid[y][x];
                        if((next.flags & 1) == 0) {
                           if(cost != -1) {
                              next.parentX = cell.x;
                              next.parentY = cell.y;
                              next.cost = depth * 10;
                              next.flags |= 1;
                              this.nodeQueue[(this.queueHead + this.queueSize) % this.nodeQueue.length] = next;
                              ++this.queueSize;
                           } else {
                              next.flags |= 1;
                           }
                        }
                     }
                  }
               }
            }
         }

         if(++depth >= Integer.MAX_VALUE) {
            break;
         }
      }

      return grid;
   }

   /**
    * Skipped while loading, because units are still being created; recalculate runs it afterwards.
    * Types with typeId -1 and category -1 are left out of their indexes.
    */
   private void indexUnits() {
      if(!this.loading) {
         System.currentTimeMillis();
         if(this.unitsByType == null) {
            this.unitsByType = new Vector[this.game.facilities.length];
         }

         for(int n = 0; n < this.unitsByType.length; ++n) {
            if(this.unitsByType[n] == null) {
               this.unitsByType[n] = new Vector();
            } else {
               this.unitsByType[n].removeAllElements();
            }
         }

         for(int n = 0; n < this.units.size(); ++n) {
            Unit2 unit = (Unit2)this.units.elementAt(n);
            int id = unit.type.typeId;
            if(id != -1) {
               this.unitsByType[id].addElement(unit);
            }
         }

         if(this.unitsByCategory == null) {
            this.unitsByCategory = new Vector[64];
         }

         for(int n = 0; n < this.unitsByCategory.length; ++n) {
            if(this.unitsByCategory[n] == null) {
               this.unitsByCategory[n] = new Vector();
            } else {
               this.unitsByCategory[n].removeAllElements();
            }
         }

         for(int n = 0; n < this.units.size(); ++n) {
            Unit2 unit = (Unit2)this.units.elementAt(n);
            Building2 type = unit.type;
            if(type.category != -1) {
               this.unitsByCategory[type.category].addElement(unit);
            }
         }

         // Cached unitsWithType arrays are built from unitsByType, so they are dropped whenever it
         // is rebuilt.
         this.unitCache.removeAllElements();
      }

   }

   /**
    * Recomputes edge data on every tile of every floor; recalculate calls it first so the
    * following steps see current edges.
    */
   private void resetTileStates() {
      System.currentTimeMillis();

      for(int n = 0; n < this.floors.length; ++n) {
         Tile[][] tiles = this.floors[n].tiles;

         for(int y = 0; y < tiles.length; ++y) {
            for(int x = 0; x < tiles[y].length; ++x) {
               if(tiles[y][x] != null) {
                  tiles[y][x].updateEdges();
               }
            }
         }
      }

   }

   /**
    * Picks the sprite variant of a connecting block at (x, y). Bit dir of the mask is set when the
    * neighbour in that direction belongs to neither the same group nor an overlay of it; cells off
    * the map count as different. Example: differences in directions 0 and 2 give mask 5 and
    * variant 4. No differences gives the group sprite's last frame. A null tile gives 0; a type
    * without a group gives -1.
    */
   public final int connectionVariant(int floor, int x, int y, int blockId) {
      Tile[][] tiles = this.getTiles(floor);
      int variant;
      if(tiles[y][x] == null) {
         variant = 0;
      } else {
         Building2 type = this.game.facilities[blockId];
         if(type.groupId == -1) {
            variant = -1;
         } else {
            int mask = 0;

            for(int dir = 0; dir < Game.dirOffsets.length; ++dir) {
               int nx = Game.dirOffsets[dir][0] + x;
               int ny = Game.dirOffsets[dir][1] + y;
               int group = type.groupId;
               int baseGroup;
               int overlayGroup;
               if(this.inBounds(floor, nx, ny)) {
                  Tile neighbour = tiles[ny][nx];
                  baseGroup = neighbour != null ? neighbour.getBuilding().groupId : -1;
                  overlayGroup = neighbour != null && neighbour.hasOverlay() && neighbour.overlayId != -1 ? this.game.facilities[neighbour.overlayId].groupId : -1;
               } else {
                  overlayGroup = -1;
                  baseGroup = -1;
               }

               if(group != baseGroup && group != overlayGroup) {
                  mask |= 1 << dir;
               }
            }

            if(mask == 0) {
               int sprite = this.game.facilities[type.groupId].spriteIndex;
               SpriteSet sheet = this.game.buildingSprites;
               // Sprite indexes of 1000 and above select objectSprites with the index reduced
               // modulo 1000.
               variant = (sprite >= 1000 ? this.game.objectSprites : sheet).frames[sprite % 1000].getFrameCount() - 1;
            } else {
               variant = mask - 1;
            }
         }
      }

      return variant;
   }

   /**
    * Converts the pixel to a cell and returns the root of a multi-cell block, so clicking any part
    * gives the same tile.
    */
   public final Tile tileAt(int floor, float pixelX, float pixelY) {
      int[] cell = this.pixelToCell((int)pixelX, (int)pixelY);
      if(this.inBounds(floor, cell[0], cell[1])) {
         Tile tile = this.floors[floor].tiles[cell[1]][cell[0]];
         return tile == null ? null : tile.getRoot();
      } else {
         return null;
      }
   }

   /**
    * Same lookup as tileAt but returns the tile at that cell itself rather than its root.
    */
   public final Tile tileAtOrNull(int floor, float pixelX, float pixelY, boolean exact) {
      int[] cell = this.pixelToCell((int)pixelX, (int)pixelY);
      if(this.inBounds(floor, cell[0], cell[1])) {
         Tile tile = this.floors[floor].tiles[cell[1]][cell[0]];
         return tile == null ? null : tile;
      } else {
         return null;
      }
   }

   /**
    * Uses the block type's defaultVariant.
    */
   public final Tile placeTile(int blockId, int floor, int x, int y, boolean instant) {
      return this.placeTile(blockId, floor, x, y, instant, blockId != -1 ? this.game.facilities[blockId].defaultVariant : 0, false);
   }

   public final Tile placeTile(int blockId, int floor, int x, int y, boolean instant, int variant) {
      return this.placeTile(blockId, floor, x, y, true, variant, false);
   }

   /**
    * The cell at (x, y) always exists afterwards; a missing one is created as setTile(0,0) before
    * the block is applied.
    */
   public final Tile placeTile(int blockId, int floor, int x, int y, boolean instant, int variant, boolean silent) {
      Tile[][] tiles = this.getTiles(floor);
      if(tiles[y][x] == null) {
         tiles[y][x] = new Tile(this, floor, x, y);
         tiles[y][x].setTile(0, 0);
      }

      Building2 type = this.game.facilities[blockId];
      // Block 27's variant follows whether the cell is indoors. Block 142 switches to variant 1
      // when the tile above is type 108 with variant 10 or 11.
      int finalVariant = blockId == 27 ? (this.floors[floor].isIndoor(x, y) ? 1 : 0) : variant;
      if(blockId == 142 && y - 1 >= 0) {
         Tile above = this.floors[floor].tiles[y - 1][x];
         if(above != null && above.getType() == 108 && (above.getVariant() == 10 || above.getVariant() == 11)) {
            finalVariant = 1;
         }
      }

      Tile tile = tiles[y][x];
      // Types with attribute 512 become a Unit2 anchored at (x, y) as the bottom-right corner.
      // Example: width 3, height 2 at (10,5) covers x 8 to 10, y 4 to 5. Existing units on those
      // cells are cleared first, and missing cells are created.
      if(type.hasFlag(512)) {
         Unit2 unit = new Unit2(this, tile.floor, tile.x, tile.y);
         unit.setState(type.typeId, finalVariant);
         unit.buildTicks = unit.buildTotal = type.buildTime;
         this.units.addElement(unit);
         this.updateUnitIndex(unit);
         Tile[][] parts = new Tile[type.height][type.width];

         for(int row = 0; row < parts.length; ++row) {
            for(int col = 0; col < parts[row].length; ++col) {
               int px = x - (type.width - 1) + col;
               int py = y - (type.height - 1) + row;
               if(tiles[py][px] == null) {
                  tiles[py][px] = new Tile(this, floor, px, py);
                  tiles[py][px].setTile(0, 0);
               } else if(tiles[py][px].getUnit() != null) {
                  this.clearTile(tiles[py][px], false);
               }

               Tile part = tiles[py][px];
               parts[row][col] = part;
               part.attachUnit(unit);
            }
         }

         unit.tiles = parts;
         if(instant) {
            unit.buildTicks = 0;
         }

         // A finished unit is activated at once. One still building suspends the floor's units
         // with attribute 8388608 and refreshes edges around the footprint.
         if(unit.buildTicks == 0) {
            unit.activate(instant, silent);
         } else {
            Unit2[] linked = this.floors[unit.position.floor].unitsWithAttribute(8388608);

            for(int n = 0; n < linked.length; ++n) {
               linked[n].suspended = true;
            }

            if(!this.loading) {
               Tile anchor = unit.tiles[0][0];
               this.refreshArea(anchor.floor, anchor.x, anchor.y, type.width, type.height);
            }
         }

         // While loading, the indexes are left alone because recalculate rebuilds them through
         // indexUnits.
         if(!this.loading) {
            this.unitsByType[type.typeId].addElement(unit);
            if(type.category != -1) {
               this.unitsByCategory[type.category].addElement(unit);
            }

            this.unitCache.removeAllElements();
         }
      } else {
         tile.setTile(type.typeId, finalVariant);
         tile.finishPlace();
      }

      int originX = tile.x - (type.width - 1);
      int originY = tile.y - (type.height - 1);
      // Attributes 33554432 and 67108864 update wall tiles of type 108 on the border in the column
      // left of and the row above the footprint; clearTile undoes this.
      if(type.hasFlag(33554432)) {
         for(int n = 0; n < type.height; ++n) {
            Tile wall = tiles[originY + n][originX - 1];
            if(wall != null && wall.getType() == 108 && wall.isOnBorder()) {
               wall.setBuilding(wall.getType(), wall.getVariant(), 0);
               wall.setVariant(4);
            }
         }
      }

      if(type.hasFlag(67108864)) {
         for(int n = 0; n < type.width; ++n) {
            Tile wall = tiles[originY - 1][originX + n];
            if(wall != null && wall.getType() == 108 && wall.isOnBorder()) {
               wall.setBuilding(wall.getType(), wall.getVariant(), 0);
               wall.setVariant(10);
            }
         }
      }

      // Block 142 sets the adjacent 108 wall to variant 36 or 37; clearTile sets it to 7 or 11.
      if(type.typeId == 142) {
         if(finalVariant == 0) {
            Tile wall = tiles[originY][originX - 1];
            if(wall != null && wall.getType() == 108) {
               wall.setVariant(36);
            }
         } else {
            Tile wall = tiles[originY - 1][originX];
            if(wall != null && wall.getType() == 108) {
               wall.setVariant(37);
            }
         }
      }

      if(!this.loading && tile.isObject()) {
         tile.initObject();
      }

      this.dirty = true;
      return tiles[y][x];
   }

   /**
    * Pairs each attacker found around from with a chain of linked units leading to any attacker
    * found around to, returning Session entries. Both lists must be non-empty. flagX and flagY are
    * cleared on all linked units before and after, so findFreeSlot sees only this call's marks.
    */
   public final Vector findAttackPairs(Tile from, Tile to) {
      Vector pairs = new Vector();
      if(from != null && to != null) {
         Vector sources = this.collectAttackers(from);
         if(sources.size() != 0) {
            Vector targets = this.collectAttackers(to);
            if(targets.size() != 0) {
               Unit2[] all = from.map.unitsWithType(8388608);

               for(int n = 0; n < all.length; ++n) {
                  all[n].flagY = false;
                  all[n].flagX = false;
               }

               // Sources are marked flagX so findFreeSlot never routes through another source;
               // targets are marked flagY as the goals.
               for(int n = 0; n < sources.size(); ++n) {
                  ((Unit2)((Object[])sources.elementAt(n))[0]).flagX = true;
               }

               for(int n = 0; n < targets.size(); ++n) {
                  ((Unit2)((Object[])targets.elementAt(n))[0]).flagY = true;
               }

               for(int n = 0; n < sources.size(); ++n) {
                  Object[] entry = (Object[])sources.elementAt(n);
                  Unit2 unit = (Unit2)entry[0];
                  int start = 0;

                  int slot;
                  while((slot = this.findFreeSlot(unit, true, start)) != -1) {
                     // Types other than 116 and 117 add at most one Session, for the first slot
                     // found. Those two types keep searching past each slot. A slot whose x is 1
                     // left of the unit's first part gives side 0, and 3 to the right gives side
                     // 1; other offsets add nothing.
                     if(unit.type.typeId != 116 && unit.type.typeId != 117) {
                        pairs.addElement(new Session(unit.position, (Integer)entry[1], 0));
                        break;
                     }

                     int offset = unit.getTargetUnits()[slot].position.x - unit.tiles[0][0].x;
                     if(offset == -1) {
                        pairs.addElement(new Session(unit.position, (Integer)entry[1], 0));
                     } else if(offset == 3) {
                        pairs.addElement(new Session(unit.position, (Integer)entry[1], 1));
                     }

                     start = slot + 1;
                  }
               }

               for(int n = 0; n < all.length; ++n) {
                  all[n].flagY = false;
                  all[n].flagX = false;
               }
            }
         }
      }

      return pairs;
   }

   /**
    * Rebuilds all derived state in a fixed order: edges and states before indexes, indexes before
    * markWalls and unitsWithType, then bounds, overlays, links and unit states. It ends by
    * refreshing the UI.
    */
   public final void recalculate() {
      this.layerTiles = new Vector();
      this.layerVisits = new Vector[this.getRows()][this.getColumns()];

      for(int y = 0; y < this.layerVisits.length; ++y) {
         for(int x = 0; x < this.layerVisits[y].length; ++x) {
            this.layerVisits[y][x] = new Vector();
         }
      }

      this.resetTileStates();
      this.refreshVisibility();
      this.indexUnits();
      this.markWalls();
      // The full-map bounds set left and top. Width and height are then replaced by those of the
      // fixed 15 by 41 cell box, with top moved up by the height difference.
      int[] area = this.computeBounds(0, 0, this.getColumns() - 1, this.getRows() - 1);
      this.left = area[0];
      this.top = area[1];
      this.width = area[2];
      this.height = area[3];
      area = this.computeBounds(0, 0, 14, 40);
      int extraWidth = area[2] - this.width;
      int extraHeight = area[3] - this.height;
      this.width += extraWidth;
      this.top -= extraHeight;
      this.height += extraHeight;
      // left moves to a multiple of 44. Example: left -300 gives 300 % 44 = 36 and pad 8, so left
      // is -308. An already aligned left still gains a full 44.
      int pad = 44 - Math.abs(this.left) % 44;
      this.left -= pad;
      this.width += pad;
      this.dirty = true;

      for(int floor = 0; floor < this.floors.length; ++floor) {
         for(int y = 0; y < this.floors[floor].tiles.length; ++y) {
            for(int x = 0; x < this.floors[floor].tiles[y].length; ++x) {
               Tile tile = this.floors[floor].tiles[y][x];
               if(tile != null) {
                  if(tile.overlayId == 27) {
                     if(this.floors[tile.floor].isIndoor(x, y)) {
                        tile.overlayVariant = 1;
                     } else {
                        tile.overlayVariant = 0;
                     }
                  }

                  // A connecting overlay (attribute 64) is replaced by its group id with the
                  // variant from connectionVariant; a type without a group only resets the variant
                  // to 0.
                  if(tile.overlayId != -1 && this.game.facilities[tile.overlayId].hasFlag(64)) {
                     int variant = this.connectionVariant(floor, x, y, tile.overlayId);
                     if(variant == -1) {
                        tile.overlayVariant = 0;
                     } else {
                        tile.overlayId = (short)this.game.facilities[tile.overlayId].groupId;
                        tile.overlayVariant = (short)variant;
                     }
                  }
               }
            }
         }
      }

      for(int floor = 0; floor < this.floors.length; ++floor) {
         for(int y = 0; y < this.floors[floor].tiles.length; ++y) {
            for(int x = 0; x < this.floors[floor].tiles[y].length; ++x) {
               Tile tile = this.floors[floor].tiles[y][x];
               if(tile != null && !tile.isVacant()) {
                  tile.updateLinks();
               }
            }
         }
      }

      // cooldown and targetId are reset to -1 after refreshBuffs.
      for(int n = 0; n < this.units.size(); ++n) {
         Unit2 unit = (Unit2)this.units.elementAt(n);
         unit.refreshBuffs(true);
         unit.cooldown = -1;
         unit.targetId = -1;
      }

      this.visibleUnits = new Vector();

      for(int n = 0; n < this.units.size(); ++n) {
         Unit2 unit = (Unit2)this.units.elementAt(n);
         if(unit.isActive()) {
            this.visibleUnits.addElement(unit);
         }
      }

      if(this.mapIndex == 1) {
         this.startSlots = new int[4];
         this.startSlots[0] = 2;
         this.startSlots[1] = 11;
         this.startSlots[2] = 4;
         this.startSlots[3] = 33;
      }

      this.game.ui.refresh();
   }

   /**
    * Recomputes edges for the area plus its one-cell ring, skipping the four ring corners and
    * cells off the grid. Example: a 2x2 area at (5,5) visits 12 cells in columns and rows 4 to 7.
    */
   public final void refreshArea(int floor, int x, int y, int areaWidth, int areaHeight) {
      int startX = x - 1;
      int startY = y - 1;
      int spanX = areaWidth + 2;
      int spanY = areaHeight + 2;
      Tile[][] tiles = this.floors[floor].tiles;

      for(int row = startY; row < startY + spanY; ++row) {
         for(int col = startX; col < startX + spanX; ++col) {
            if(row >= 0 && tiles.length > row && col >= 0 && tiles[row].length > col
                  && (row != startY && row != startY + spanY - 1 || col != startX && col != startX + spanX - 1) && tiles[row][col] != null) {
               tiles[row][col].updateEdges();
            }
         }
      }

   }

   public final void clearTile(Tile tile) {
      this.clearTile(tile, false);
   }

   /**
    * Removes the block on the tile, whether a whole unit or one plain tile. Root coordinates are
    * read before die or clearState can change the tile. With refill, each vacant cell of the old
    * footprint gets block 26 afterwards, except for type 117.
    */
   public final void clearTile(Tile tile, boolean refill) {
      if(tile != null) {
         Unit2 unit = tile.getUnit();
         Building2 type = tile.getBuilding();
         Tile[][] tiles = this.getTiles(tile.floor);
         boolean fill = type.typeId == 117 ? false : refill;
         int typeWidth = type.width;
         int typeHeight = type.height;
         byte rootX = tile.getRoot().x;
         byte rootY = tile.getRoot().y;
         byte floor = tile.floor;
         Tile anchor;
         if(unit != null) {
            anchor = unit.position;
         } else {
            anchor = tile;
         }

         int originX = anchor.x - (type.width - 1);
         int originY = anchor.y - (type.height - 1);
         if(type.hasFlag(33554432)) {
            for(int n = 0; n < type.height; ++n) {
               Tile wall = tiles[originY + n][originX - 1];
               if(wall != null && wall.getType() == 108 && wall.isOnBorder()) {
                  wall.setLinked(false);
               }
            }
         }

         if(type.hasFlag(67108864)) {
            for(int n = 0; n < type.width; ++n) {
               Tile wall = tiles[originY - 1][originX + n];
               if(wall != null && wall.getType() == 108 && wall.isOnBorder()) {
                  wall.setLinked(false);
               }
            }
         }

         if(type.typeId == 142 && type.typeId == 142) {
            if(anchor.getVariant() == 0) {
               Tile wall = tiles[originY][originX - 1];
               if(wall != null && wall.getType() == 108) {
                  wall.setVariant(7);
               }
            } else {
               Tile wall = tiles[originY - 1][originX];
               if(wall != null && wall.getType() == 108) {
                  wall.setVariant(11);
               }
            }
         }

         if(unit != null) {
            unit.die();
         } else {
            anchor.clearState();
         }

         // The footprint runs left and up from the root, matching placeTile's bottom-right
         // anchoring.
         if(fill) {
            for(int col = 0; col < typeWidth; ++col) {
               for(int row = 0; row < typeHeight; ++row) {
                  int px = rootX - col;
                  int py = rootY - row;
                  if(tiles[py][px].isVacant()) {
                     this.placeTile(26, floor, px, py, true);
                  }
               }
            }
         }

         if(!this.loading) {
            this.finishEdit();
         }

      }
   }

   public final void updateUnitIndex(Unit2 unit) {
      int index = this.visibleUnits.indexOf(unit);
      if(index == -1) {
         if(unit.isActive()) {
            this.visibleUnits.addElement(unit);
         }
      } else if(!unit.isActive()) {
         this.visibleUnits.removeElementAt(index);
      }

   }

   /**
    * Reads per floor: column and row bytes, a one-bit-per-cell presence mask, tile records, and
    * twelve bound ints, plus row spans on map 0. Then units, resource counts, mapCount and
    * mapLinks follow. loading is reset in finally even if reading throws. Indexes are not rebuilt
    * here; refreshUnits does that afterwards.
    */
   public final void load(InputStream stream) {
      try {
         this.loading = true;
         this.floors = new Floor[StreamIO.readByte(stream)];

         for(int n = 0; n < this.floors.length; ++n) {
            this.floors[n] = new Floor(this, n);
            Floor floor = this.floors[n];
            byte columns = StreamIO.readByte(stream);
            byte rows = StreamIO.readByte(stream);
            floor.tiles = new Tile[rows][columns];
            byte[] mask = StreamIO.readBytes(stream, true);
            int bit = 0;

            for(int y = 0; y < floor.tiles.length; ++y) {
               for(int x = 0; x < floor.tiles[y].length; ++bit) {
                  // Bits follow row-major order, bit n in byte n/8 at position n%8. With 3
                  // columns, cell (1,2) is bit 7, which is 0x80 in byte 0.
                  if((mask[bit / 8] & 1 << bit % 8) != 0) {
                     floor.tiles[y][x] = new Tile(floor.map, floor.index, x, y);
                     floor.tiles[y][x].read(stream);
                  }

                  ++x;
               }
            }

            floor.left = StreamIO.readInt(stream);
            floor.top = StreamIO.readInt(stream);
            floor.right = StreamIO.readInt(stream);
            floor.bottom = StreamIO.readInt(stream);
            floor.innerLeft = StreamIO.readInt(stream);
            floor.innerTop = StreamIO.readInt(stream);
            floor.innerRight = StreamIO.readInt(stream);
            floor.innerBottom = StreamIO.readInt(stream);
            floor.stairLeft = StreamIO.readInt(stream);
            floor.stairTop = StreamIO.readInt(stream);
            floor.stairRight = StreamIO.readInt(stream);
            floor.stairBottom = StreamIO.readInt(stream);
            if(floor.map.mapIndex == 0) {
               floor.rowSpans = new int[StreamIO.readByte(stream)][2];

               for(int row = 0; row < floor.rowSpans.length; ++row) {
                  floor.rowSpans[row][0] = StreamIO.readByte(stream);
                  floor.rowSpans[row][1] = StreamIO.readByte(stream);
               }

               floor.spanCount = StreamIO.readInt(stream);
            }
         }

         this.units = new Vector();
         this.visibleUnits = new Vector();
         this.layerTiles = new Vector();
         this.unitList = new Vector();
         short count = StreamIO.readShort(stream);

         for(int n = 0; n < count; ++n) {
            Unit2 unit = new Unit2(this);
            unit.load(stream, this.unitList);
            this.units.addElement(unit);
         }

         this.resourceCounts = new int[StreamIO.readByte(stream)][3];

         for(int n = 0; n < this.resourceCounts.length; ++n) {
            for(int m = 0; m < this.resourceCounts[n].length; ++m) {
               this.resourceCounts[n][m] = StreamIO.readByte(stream);
            }
         }

         this.mapCount = StreamIO.readInt(stream);
         this.mapLinks = new int[StreamIO.readInt(stream)][];

         for(int n = 0; n < this.mapLinks.length; ++n) {
            int length = StreamIO.readInt(stream);
            this.mapLinks[n] = new int[length];

            for(int m = 0; m < this.mapLinks[n].length; ++m) {
               this.mapLinks[n][m] = StreamIO.readInt(stream);
            }
         }

      } finally {
         this.loading = false;
      }
   }

   /**
    * Writes exactly the layout load reads. A null mapLinks is written as a count of 0, so it loads
    * back as an empty array.
    */
   public final void save(OutputStream stream) throws IOException {
      StreamIO.writeByte(stream, (byte)this.floors.length);

      for(int n = 0; n < this.floors.length; ++n) {
         Floor floor = this.floors[n];
         // Bits round up to whole bytes: a 10x10 floor needs 100 bits, which is 13 bytes.
         byte[] mask = new byte[(floor.tiles.length * floor.tiles[0].length + 7) / 8];
         int bit = 0;

         for(int y = 0; y < floor.tiles.length; ++y) {
            for(int x = 0; x < floor.tiles[y].length; ++bit) {
               if(floor.tiles[y][x] != null) {
                  mask[bit / 8] |= 1 << bit % 8;
               }

               ++x;
            }
         }

         StreamIO.writeByte(stream, (byte)floor.tiles[0].length);
         StreamIO.writeByte(stream, (byte)floor.tiles.length);
         StreamIO.writeBytes(stream, mask, true);

         for(int y = 0; y < floor.tiles.length; ++y) {
            for(int x = 0; x < floor.tiles[y].length; ++x) {
               if(floor.tiles[y][x] != null) {
                  floor.tiles[y][x].write(stream);
               }
            }
         }

         StreamIO.writeInt(stream, floor.left);
         StreamIO.writeInt(stream, floor.top);
         StreamIO.writeInt(stream, floor.right);
         StreamIO.writeInt(stream, floor.bottom);
         StreamIO.writeInt(stream, floor.innerLeft);
         StreamIO.writeInt(stream, floor.innerTop);
         StreamIO.writeInt(stream, floor.innerRight);
         StreamIO.writeInt(stream, floor.innerBottom);
         StreamIO.writeInt(stream, floor.stairLeft);
         StreamIO.writeInt(stream, floor.stairTop);
         StreamIO.writeInt(stream, floor.stairRight);
         StreamIO.writeInt(stream, floor.stairBottom);
         if(floor.map.mapIndex == 0) {
            StreamIO.writeByte(stream, (byte)floor.rowSpans.length);

            for(int row = 0; row < floor.rowSpans.length; ++row) {
               StreamIO.writeByte(stream, (byte)floor.rowSpans[row][0]);
               StreamIO.writeByte(stream, (byte)floor.rowSpans[row][1]);
            }

            StreamIO.writeInt(stream, floor.spanCount);
         }
      }

      StreamIO.writeShort(stream, (short)this.units.size());

      for(int n = 0; n < this.units.size(); ++n) {
         ((Unit2)this.units.elementAt(n)).save(stream);
      }

      StreamIO.writeByte(stream, (byte)this.resourceCounts.length);

      for(int n = 0; n < this.resourceCounts.length; ++n) {
         for(int m = 0; m < this.resourceCounts[n].length; ++m) {
            StreamIO.writeByte(stream, (byte)this.resourceCounts[n][m]);
         }
      }

      StreamIO.writeInt(stream, this.mapCount);
      if(this.mapLinks == null) {
         StreamIO.writeInt(stream, 0);
      } else {
         StreamIO.writeInt(stream, this.mapLinks.length);

         for(int n = 0; n < this.mapLinks.length; ++n) {
            StreamIO.writeInt(stream, this.mapLinks[n].length);

            for(int m = 0; m < this.mapLinks[n].length; ++m) {
               StreamIO.writeInt(stream, this.mapLinks[n][m]);
            }
         }
      }

   }

   /**
    * Reads the compact format: floor count, column and row counts, then floors stored top first.
    * Map 0 keeps exactly that many floors. Other maps always get 4, with empty floors added. Every
    * stored tile is then re-placed so units and indexes are rebuilt, and recalculate finishes. Any
    * failure, checked or not, is rethrown unchanged through sneakyThrow.
    */
   public final void loadCompressed(byte[] data) {
      try {
         System.currentTimeMillis();
         this.loading = true;
         ByteArrayInputStream stream = null;

         try {
            stream = new ByteArrayInputStream(data);
            int count = StreamIO.readByte(stream);
            byte columns = StreamIO.readByte(stream);
            byte rows = StreamIO.readByte(stream);
            if(this.mapIndex == 0) {
               this.floors = new Floor[count];
            } else {
               this.floors = new Floor[4];
            }

            for(int n = 0; n < count; ++n) {
               this.floors[n] = new Floor(this, n);
            }

            for(int n = count - 1; n >= 0; --n) {
               this.floors[n].read(stream, columns, rows);
            }

            while(count < this.floors.length) {
               this.floors[count] = new Floor(this, count, columns, rows);
               ++count;
            }
         } finally {
            if(stream != null) {
               stream.close();
            }

            this.loading = false;
         }

         this.mapObjects = new Vector();

         for(int n = 0; n < this.typeBuckets.length; ++n) {
            this.typeBuckets[n] = new Vector();
         }

         // loading stays true during re-placement, so placeTile skips index updates, edge
         // refreshes and initObject, leaving that to recalculate.
         this.loading = true;

         try {
            this.units = new Vector();
            this.visibleUnits = new Vector();
            this.layerTiles = new Vector();

            // single-cell blocks first, then the larger ones
            for(int n = 0; n < this.floors.length; ++n) {
               Tile[][] tiles = this.floors[n].tiles;

               for(int y = 0; y < tiles.length; ++y) {
                  for(int x = 0; x < tiles[y].length; ++x) {
                     Tile tile = tiles[y][x];
                     if(tile != null) {
                        Building2 type = tile.getBuilding(false);
                        if(type.width == 1 && type.height == 1) {
                           this.placeTile(type.typeId, tile.floor, x, y, true, tile.getVariant());
                        }
                     }
                  }
               }
            }

            // Re-placing a larger block attaches part tiles over its footprint. Doing this after
            // every single cell is set means no plain placement resets those parts later.
            for(int n = 0; n < this.floors.length; ++n) {
               Tile[][] tiles = this.floors[n].tiles;

               for(int y = 0; y < tiles.length; ++y) {
                  for(int x = 0; x < tiles[y].length; ++x) {
                     Tile tile = tiles[y][x];
                     if(tile != null) {
                        Building2 type = tile.getBuilding(false);
                        if(type != null && (type.width > 1 || type.height > 1)) {
                           this.placeTile(type.typeId, tile.floor, x, y, true, tile.getVariant());
                        }
                     }
                  }
               }
            }
         } finally {
            this.loading = false;
         }

         for(int n = 0; n < this.floors.length; ++n) {
            this.floors[n].finishLoad();
         }

         this.recalculate();
      } catch(Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Returns the one-row strip just below a floor's stair bounds, one cell inside each side.
    * Example: stairLeft 4, stairRight 10, stairBottom 7 gives (5,8,5,1). The top floor gives null.
    * The shared wallBuffer is zeroed first.
    */
   public final int[] wallArea(int index) {
      Floor floor = this.floors[index];
      this.wallBuffer[3] = 0;
      this.wallBuffer[2] = 0;
      this.wallBuffer[1] = 0;
      this.wallBuffer[0] = 0;
      int[] area;
      if(index == this.floors.length - 1) {
         area = null;
      } else {
         this.wallBuffer[0] = floor.stairLeft + 1;
         this.wallBuffer[1] = floor.stairBottom + 1;
         this.wallBuffer[2] = floor.stairRight - floor.stairLeft + 1 - 2;
         this.wallBuffer[3] = 1;
         area = this.wallBuffer;
      }

      return area;
   }

   /**
    * Inverse of the isometric projection with 22 by 11 pixel half-tiles. The +2200 and +1100
    * terms, removed again as the -100 steps, keep the numerators positive for moderately negative
    * pixels. Example: pixel (44,22) gives 2266/22 = 103 and (103-100)/2 = 1, and 1111/11 = 101 and
    * (101-100)/2 = 0, so cell (1,0). The result is the shared pointBuffer.
    */
   public final int[] pixelToCell(int pixelX, int pixelY) {
      this.pointBuffer[0] = pixelY * 22 / 11 + pixelX - 22 + 2200;
      this.pointBuffer[1] = pixelY - pixelX * 11 / 22 + 11 + 1100;
      this.pointBuffer[0] = (this.pointBuffer[0] / 22 - 100) / 2;
      this.pointBuffer[1] = (this.pointBuffer[1] / 11 - 100) / 2;
      return this.pointBuffer;
   }

   public final Cell[][] computeReach(int floor, int startX, int startY) {
      return this.computeReachLimited(floor, startX, startY, Integer.MAX_VALUE, (Cell[][])null);
   }

   /**
    * The grid returned holds the search costs. The chosen goal cell carries flag 8, and its
    * parentX/parentY chain leads back to the start.
    */
   public final Cell[][] findRoute(int floor, int startX, int startY, int targetX, int targetY, int startDir, boolean allowRetry) {
      return this.computeRoute(floor, startX, startY, targetX, targetY, startDir, allowRetry, (int[])null);
   }

   /**
    * Breadth-first search in rounds. Cells found in round d cost d*10, and only the leaving tile's
    * own layer-0 edge cost decides whether a move is allowed. Null tiles are never expanded. The
    * search stops when depth reaches maxDepth. Example: maxDepth 3 finds cells at cost 10 and 20,
    * and those at 20 are not expanded.
    */
   public final Cell[][] computeReachLimited(int floor, int startX, int startY, int maxDepth, Cell[][] previous) {
      Tile[][] tiles = this.getTiles(floor);
      int columns = this.getColumns();
      int rows = this.getRows();
      if(this.nodeGrid == null || this.nodeGrid.length != rows || this.nodeGrid[0].length != columns) {
         this.nodeGrid = new Cell[rows][columns];
      }

      Cell[][] grid = this.nodeGrid;
      if(grid[0][0] == null) {
         for(int y = 0; y < rows; ++y) {
            for(int x = 0; x < columns; ++x) {
               grid[y][x] = new Cell(this, x, y);
            }
         }
      }

      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < columns; ++x) {
            grid[y][x].parentX = -1;
            grid[y][x].cost = Integer.MAX_VALUE;
            grid[y][x].flags = 0;
         }
      }

      grid[startY][startX].cost = 0;
      grid[startY][startX].flags |= 1;
      int depth = 1;
      this.queueHead = 0;
      this.nodeQueue[this.queueHead] = grid[startY][startX];
      this.queueSize = 1;

      while(this.queueSize > 0) {
         int count = this.queueSize;

         for(int n = 0; n < count; ++n) {
            Cell cell = this.nodeQueue[this.queueHead];
            this.queueHead = (this.queueHead + 1) % this.nodeQueue.length;
            --this.queueSize;

            for(int dir = 0; dir < Game.dirOffsets.length; ++dir) {
               if(tiles[cell.y][cell.x] != null) {
                  short cost = tiles[cell.y][cell.x].passCost[0][dir];
                  if(cost >= 0) {
                     int x = cell.x + Game.dirOffsets[dir][0];
                     Cell next = grid[cell.y + Game.dirOffsets[dir][1]][x];
                     if((next.flags & 1) == 0) {
                        if(cost != -1) {
                           next.parentX = cell.x;
                           next.parentY = cell.y;
                           next.cost = depth * 10;
                           next.flags |= 1;
                           this.nodeQueue[(this.queueHead + this.queueSize) % this.nodeQueue.length] = next;
                           ++this.queueSize;
                        } else {
                           next.flags |= 1;
                        }
                     }
                  }
               }
            }
         }

         ++depth;
         if(depth >= maxDepth) {
            break;
         }
      }

      return grid;
   }

   /**
    * Uses floor 0 for the width; the other floors are expected to share its size.
    */
   public final int getColumns() {
      Tile[][] tiles = this.getTiles(0);
      return tiles.length > 0 ? tiles[0].length : 0;
   }

   /**
    * Returns the first unit of that type, in index order, whose dir equals number, or null.
    */
   public final Unit2 findUnit(int blockId, int number) {
      for(int n = 0; n < this.unitsByType[blockId].size(); ++n) {
         Unit2 unit = (Unit2)this.unitsByType[blockId].elementAt(n);
         if(unit.dir == number) {
            return unit;
         }
      }

      return null;
   }

   /**
    * All four floor bounds are inclusive; an unknown floor index gives false.
    */
   public final boolean isInside(int floorIndex, int x, int y) {
      boolean inside;
      if(floorIndex >= 0 && this.floors.length > floorIndex) {
         Floor floor = this.floors[floorIndex];
         inside = floor.top <= y && y <= floor.bottom && floor.left <= x && x <= floor.right;
      } else {
         inside = false;
      }

      return inside;
   }

   /**
    * Returns a one-row area in the shared roadBuffer. Indexes up to getFloorCount give a single
    * cell at resourceCounts[0][1] and [0][2]. The top floor gives its inner row below innerBottom.
    * Other floors take the wallArea of the floor below, whose buffer is copied first.
    */
   public final int[] getFloorRow(int index) {
      Floor floor = this.floors[index];
      this.roadBuffer[3] = 0;
      this.roadBuffer[2] = 0;
      this.roadBuffer[1] = 0;
      this.roadBuffer[0] = 0;
      if(index <= this.getFloorCount()) {
         this.roadBuffer[0] = this.resourceCounts[0][1];
         this.roadBuffer[1] = this.resourceCounts[0][2];
         this.roadBuffer[2] = 1;
         this.roadBuffer[3] = 1;
      } else if(index == this.floors.length - 1) {
         this.roadBuffer[0] = floor.innerLeft + 1;
         this.roadBuffer[1] = floor.innerBottom + 1;
         this.roadBuffer[2] = floor.innerRight - floor.innerLeft + 1 - 2;
         this.roadBuffer[3] = 1;
      } else {
         int[] below = this.wallArea(index - 1);
         this.roadBuffer[0] = below[0];
         this.roadBuffer[1] = below[1];
         this.roadBuffer[2] = below[2];
         this.roadBuffer[3] = 1;
      }

      return this.roadBuffer;
   }

   public final int getRows() {
      return this.getTiles(0).length;
   }

   public final Tile findTileOfUnit(int blockId, int number) {
      for(int n = 0; n < this.unitsByType[blockId].size(); ++n) {
         Unit2 unit = (Unit2)this.unitsByType[blockId].elementAt(n);
         if(unit.dir == number) {
            return unit.position;
         }
      }

      return null;
   }

   /**
    * A floor index outside floors gives null tiles and so false.
    */
   public final boolean inBounds(int floor, int x, int y) {
      Tile[][] tiles = this.getTiles(floor);
      return tiles == null ? false : y >= 0 && y < tiles.length && x >= 0 && x < tiles[y].length;
   }

   /**
    * Memoised per attribute. The first call gathers, from unitsByType, every unit whose type has
    * the attribute; later calls return that same array until unitCache is emptied by indexUnits,
    * placeTile or clearUnitCache.
    */
   public final Unit2[] unitsWithType(int attribute) {
      Unit2[] result;
      for(int n = 0; n < this.unitCache.size(); ++n) {
         Object[] entry = (Object[])this.unitCache.elementAt(n);
         if(((Integer)entry[0]).intValue() == attribute) {
            result = (Unit2[])entry[1];
            return result;
         }
      }

      Vector matches = new Vector();

      for(int id = 0; id < this.game.facilities.length; ++id) {
         if(this.game.facilities[id] != null && this.game.facilities[id].hasFlag(attribute)) {
            for(int n = 0; n < this.unitsByType[id].size(); ++n) {
               matches.addElement(this.unitsByType[id].elementAt(n));
            }
         }
      }

      result = Game.toUnitArray(matches);
      this.unitCache.addElement(new Object[]{new Integer(attribute), result});
      return result;
   }

   /**
    * Units resolve their queued references through unitList first, because recalculate then
    * indexes and refreshes them.
    */
   public final void refreshUnits() {
      for(int n = 0; n < this.units.size(); ++n) {
         ((Unit2)this.units.elementAt(n)).loadQueue(this.unitList);
      }

      this.recalculate();
   }

   /**
    * Raises the projected point by 30 pixels per floor; the result is the shared cellBuffer.
    */
   public final int[] cellToScreen(int floor, int x, int y) {
      int[] screen = this.game.toScreen(x, y);
      this.cellBuffer[0] = screen[0];
      this.cellBuffer[1] = screen[1] - floor * 30;
      return this.cellBuffer;
   }

   public final Unit2[] unitsInCategory(int category) {
      return Game.toUnitArray(this.unitsByCategory[category]);
   }

   public final void clearUnitCache() {
      this.unitCache.removeAllElements();
   }

   // decides which tiles are drawn on each floor and sorts them into draw order
   public final void buildDrawList() {
      // All flags are zeroed first because the passes below only OR bits in, and the reveal step
      // sets bits on lower floors before those floors are visited.
      for(int n = 0; n < this.floors.length; ++n) {
         Floor floor = this.floors[n];

         for(int y = 0; y < floor.tiles.length; ++y) {
            for(int x = 0; x < floor.tiles[y].length; ++x) {
               if(floor.tiles[y][x] != null) {
                  floor.tiles[y][x].drawFlags = 0;
               }
            }
         }
      }

      long started = System.currentTimeMillis();
      // The full rule set runs on map 0 or when game variable 45 is 3 or 4; otherwise every
      // non-vacant tile is queued with a fixed set of bits.
      int mode = this.game.vars.ints[45];

      // Floors go from the top down, so tiles already flagged by a reveal from above skip
      // classification on their own floor.
      for(int floorIndex = this.floors.length - 1; floorIndex >= 0; --floorIndex) {
         if(this.mapIndex != 0 && mode != 3 && mode != 4) {
            Tile[][] tiles = this.floors[floorIndex].tiles;

            for(int y = 0; y < tiles.length; ++y) {
               for(int x = 0; x < tiles[y].length; ++x) {
                  Tile tile = tiles[y][x];
                  if(tile != null && !tile.isVacant()) {
                     if(tile.hasOverlay() && tile.overlayId != -1 && tile.overlayId != 126) {
                        tile.drawFlags |= 0x10;
                     }

                     if(this.mapIndex == 1) {
                        tile.drawFlags |= 0x200;
                     }

                     if(!tile.isUnitPart()) {
                        tile.drawFlags |= 2;
                     }

                     if(tile.drawFlags != 0) {
                        this.addToLayer(tile, x, y);
                     }

                     // Bits 0x401 are ORed in after the tile is queued, so they never decide
                     // whether it is queued.
                     tile.drawFlags |= 0x401;
                  }
               }
            }
         } else {
            boolean showRoofs = this.game.vars.ints[10] == 1;
            int currentFloor = this.game.vars.ints[37];
            boolean transparent = this.game.vars.ints[56] != 0;
            Floor floor = this.floors[floorIndex];
            Tile[][] tiles = floor.tiles;
            int groundFloor = this.getFloorCount();

            for(int y = 0; y < tiles.length; ++y) {
               for(int x = 0; x < tiles[y].length; ++x) {
                  Tile tile = tiles[y][x];
                  if(tile != null) {
                     boolean forced = false;
                     // Only tiles not yet flagged are classified, by their floor's relation to the
                     // shown floor (variable 37) and to getFloorCount. Tiles with attribute
                     // 1048576 but not 2097152 on the shown floor, and border tiles with 1048576
                     // above it, are forced on without bits.
                     if(tile.drawFlags == 0) {
                        boolean border = tile.isOnBorder();
                        if(this.mapIndex == 1) {
                           if(!tile.hasFlag(2) && !border) {
                              tile.drawFlags |= 3;
                           } else {
                              tile.drawFlags |= 5;
                           }
                        } else if(currentFloor < floorIndex) {
                           if(border) {
                              tile.drawFlags |= 4;
                           }
                        } else if(currentFloor == floorIndex) {
                           if(border) {
                              tile.drawFlags |= 4;
                           }

                           if(tile.hasFlag(1048576) && !tile.hasFlag(2097152)) {
                              forced = true;
                           } else if(!tile.hasFlag(2)) {
                              tile.drawFlags |= 3;
                           } else if(tile.getType() != 1 || tile.getVariant() % 2 != 0) {
                              tile.drawFlags |= 5;
                           } else {
                              tile.drawFlags |= 3;
                           }
                        } else if(floorIndex < groundFloor) {
                           if(!border) {
                              tile.drawFlags |= 4;
                           }
                        } else if(tile.hasFlag(1048576)) {
                           if(border) {
                              forced = true;
                           } else if(tile.getType() != 115 || tile.getVariant() != 0 || !showRoofs) {
                              tile.drawFlags |= 5;
                           } else {
                              tile.drawFlags |= 3;
                           }
                        } else if(this.layerVisits[y][x].size() == 0 && groundFloor <= floorIndex) {
                           if(tile.hasFlag(2) || border || tile.isVacant()) {
                              tile.drawFlags |= 5;
                           } else {
                              tile.drawFlags |= 3;
                           }
                        }
                     }

                     if((tile.drawFlags != 0 || forced) && !tile.isVacant()) {
                        // Without roofs (variable 10 not 1), tall tiles below the shown floor lose
                        // bit 1, and bit 8 is swapped for bit 4. With variable 56 set, bit 4
                        // becomes bit 2.
                        if(!showRoofs && tile.isTall() && tile.floor < currentFloor) {
                           tile.drawFlags = Bits.clear(tile.drawFlags, (short)1);
                        }

                        if(!showRoofs && (tile.drawFlags & 8) != 0) {
                           tile.drawFlags = (short)(Bits.clear(tile.drawFlags, 9) | 4);
                        }

                        if(transparent && (tile.drawFlags & 4) != 0) {
                           tile.drawFlags = (short)(Bits.clear(tile.drawFlags, (short)4) | 2);
                        }

                        // On plain tiles bit 8 clears bits 2 and 4, and bit 4 clears bit 2; unit
                        // parts keep theirs until the clear below.
                        if(!tile.isUnitPart()) {
                           if((tile.drawFlags & 8) != 0) {
                              tile.drawFlags = (short)Bits.clear(tile.drawFlags, 6);
                           }

                           if((tile.drawFlags & 4) != 0) {
                              tile.drawFlags = Bits.clear(tile.drawFlags, (short)2);
                           }
                        }

                        // The overlay bit is set unless the overlay is 126, or the tile is type
                        // 142 above the shown floor.
                        if(tile.hasOverlay() && tile.overlayId != -1 && tile.overlayId != 126 && (tile.getType() != 142 || currentFloor >= floorIndex)) {
                           tile.drawFlags |= 0x10;
                        }

                        if(currentFloor == floorIndex && (tile.drawFlags & 1) != 0) {
                           tile.drawFlags |= 0x400;
                        }

                        if(tile.drawFlags != 0 && !tile.queued) {
                           this.addToLayer(tile, x, y);
                        }

                        if(tile.isUnitPart()) {
                           tile.drawFlags = Bits.clear(tile.drawFlags, (short)14);
                        }
                     }

                     // Edge bits only apply on map 0 within the row's span, on floors from
                     // getFloorCount up to the shown floor, and never on floor 0.
                     if(this.mapIndex != 1 && tile.drawFlags != 0 && tile.hasFlag(4194304)
                           && (floor.map.mapIndex == 0 && floor.rowSpans[y][0] <= x && x <= floor.rowSpans[y][1]) && floorIndex != 0
                           && currentFloor >= floorIndex && floorIndex >= groundFloor) {
                        if(tile.hasFlag(4194304)) {
                           for(int dir = 0; dir < edgeBits.length; ++dir) {
                              int nx = tile.x + edgeBits[dir][0];
                              int ny = tile.y + edgeBits[dir][1];
                              if(this.inBounds(floorIndex, nx, ny)) {
                                 Tile neighbour = tiles[ny][nx];
                                 if(neighbour != null && !neighbour.hasFlag(4194304)) {
                                    int id = neighbour.getType();
                                    // A type-117 neighbour never adds an edge. Type 1, or type 6
                                    // when this tile is 117, adds one except in direction 3 with
                                    // an odd variant or direction 2 with an even variant. Every
                                    // other type adds one.
                                    if(id != 117 && (id != 1 && (tile.getType() != 117 || id != 6) || (dir != 3
                                          || neighbour.getVariant() % 2 != 1) && (dir != 2 || neighbour.getVariant() % 2 != 0))) {
                                       tile.drawFlags |= edgeBits[dir][2];
                                    }
                                 }
                              }
                           }

                           if((tile.drawFlags & 0x1e0) != 0 && !tile.queued) {
                              this.addToLayer(tile, x, y);
                           }
                        }

                        // reveal what lies below this tile on the lower floors
                        if(this.layerVisits[y][x].size() == 0 || this.layerVisits[y][x].firstElement() == tile) {
                           int depth = 0;

                           for(int lower = floorIndex - 1; lower >= 0; --lower) {
                              depth += 29;
                              Tile[][] below = this.floors[lower].tiles;
                              boolean continues = false;

                              for(int n = 0; n < neighbourOffsets.length; ++n) {
                                 int bx = tile.x - depth / 21 + neighbourOffsets[n][0];
                                 int by = tile.y - depth / 21 + neighbourOffsets[n][1];
                                 if(bx >= 0 && by >= 0 && below.length > by && below[by].length > bx
                                       && below[by][bx] != null && below[by][bx].drawFlags == 0
                                       && (below[by][bx].getBuilding().solid || neighbourOffsets[n][2] != 1)) {
                                    Unit2 unit = below[by][bx].getUnit();
                                    // With roofs shown, a unit's cell gets bit 1 and its anchor
                                    // bits 9. Without roofs, the anchor or the plain tile gets bit
                                    // 4. Marks on a unit always go to its anchor, so the unit is
                                    // queued once.
                                    if(showRoofs) {
                                       if(unit != null) {
                                          below[by][bx].drawFlags |= 1;
                                          if(currentFloor == below[by][bx].floor) {
                                             below[by][bx].drawFlags |= 0x400;
                                          }

                                          Tile anchor = unit.position;
                                          below[anchor.y][anchor.x].drawFlags |= 9;
                                          if(currentFloor == below[anchor.y][anchor.x].floor) {
                                             below[anchor.y][anchor.x].drawFlags |= 0x400;
                                          }

                                          if(!below[anchor.y][anchor.x].queued) {
                                             this.addToLayer(below[anchor.y][anchor.x], anchor.x, anchor.y);
                                          }
                                       } else {
                                          below[by][bx].drawFlags |= 9;
                                          if(!below[by][bx].isVacant() && !below[by][bx].queued) {
                                             this.addToLayer(below[by][bx], bx, by);
                                          }
                                       }
                                    } else if(unit != null) {
                                       Tile anchor = unit.position;
                                       below[anchor.y][anchor.x].drawFlags |= 4;
                                       if(!below[anchor.y][anchor.x].queued) {
                                          this.addToLayer(below[anchor.y][anchor.x], anchor.x, anchor.y);
                                       }
                                    } else {
                                       below[by][bx].drawFlags |= 4;
                                       if(!below[by][bx].isVacant() && !below[by][bx].queued) {
                                          this.addToLayer(below[by][bx], bx, by);
                                       }
                                    }

                                    if(n == 0) {
                                       continues = below[by][bx].hasFlag(4194304);
                                    }
                                 }
                              }

                              if(!continues) {
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
            }

            // Vacant tiles that gained no edge bits are left undrawn.
            for(int y = 0; y < tiles.length; ++y) {
               for(int x = 0; x < tiles[y].length; ++x) {
                  Tile tile = tiles[y][x];
                  if(tile != null && tile.isVacant() && (tile.drawFlags & 0x1e0) == 0) {
                     tile.drawFlags = 0;
                  }
               }
            }
         }
      }

      this.game.timings[0] = (int)(System.currentTimeMillis() - started);
      long collectStarted = System.currentTimeMillis();
      // Tiles left without any bit in 0x1fe are dropped from their cell. queued is reset so the
      // next build can queue them again.
      this.visibleTiles = new Tile[this.layerVisits.length][this.layerVisits[0].length][];

      for(int y = 0; y < this.layerVisits.length; ++y) {
         for(int x = 0; x < this.layerVisits[y].length; ++x) {
            Vector visits = this.layerVisits[y][x];

            for(int n = visits.size() - 1; n >= 0; --n) {
               Tile tile = (Tile)visits.elementAt(n);
               if((tile.drawFlags & 0x1fe) == 0) {
                  visits.removeElementAt(n);
               }

               // When a type 116 or 117 tile keeps bit 1, the unit's part at tiles[0][2] gets bit
               // 1 as well.
               if((tile.drawFlags & 1) != 0 && (tile.getType() == 116 || tile.getType() == 117)) {
                  tile.getUnit().tiles[0][2].drawFlags |= 1;
               }

               tile.queued = false;
            }

            this.visibleTiles[y][x] = new Tile[visits.size()];

            for(int n = 0; n < this.visibleTiles[y][x].length; ++n) {
               this.visibleTiles[y][x][n] = (Tile)visits.elementAt(n);
            }

            this.layerVisits[y][x].removeAllElements();
         }
      }

      this.game.timings[1] = (int)(System.currentTimeMillis() - collectStarted);
      long sortStarted = System.currentTimeMillis();
      this.drawCount = 0;
      System.currentTimeMillis();

      // topological sort of each floor's tiles along their draw links
      for(int floorIndex = 0; floorIndex < this.floors.length; ++floorIndex) {
         Tile[][] tiles = this.floors[floorIndex].tiles;
         int partCount = 0;
         int tail = 0;

         for(int y = 0; y < tiles.length; ++y) {
            for(int x = 0; x < tiles[y].length; ++x) {
               Tile tile = tiles[y][x];
               if(tile != null) {
                  if(tile.isUnitPart()) {
                     if((tile.drawFlags & 0x10) != 0) {
                        this.buildingCache[partCount] = tile;
                        ++partCount;
                     }
                  } else {
                     // Kahn ordering: height first holds the count of links[0] not yet placed, and
                     // tiles with none start the queue. Once placed, height becomes the sort key
                     // mapIndex*1e9 + floor*5e7 + rank*4999. Example: map 0, floor 2, rank 3 gives
                     // 100014997.
                     tile.height = tile.links[0].length;
                     if(tile.height == 0) {
                        this.sortQueue[tail] = tile;
                        ++tail;
                        tail %= this.sortQueue.length;
                     }
                  }
               }
            }
         }

         int rank = 1;
         int head = 0;

         while(head != tail) {
            Tile tile = this.sortQueue[head];
            ++head;
            head %= this.sortQueue.length;
            tile.height = this.mapIndex * 1000000000 + 50000000 * floorIndex + rank * 4999;
            // Every plain tile is ranked so its links are released, but only those with bits in
            // 0x1fe enter tileCache.
            if((tile.drawFlags & 0x1fe) != 0) {
               this.tileCache[this.drawCount] = tile;
               ++this.drawCount;
            }

            for(int n = 0; n < tile.links[1].length; ++n) {
               Tile next = tile.links[1][n];
               if(next != null) {
                  --next.height;
                  if(next.height <= 0) {
                     this.sortQueue[tail] = next;
                     ++tail;
                     tail %= this.sortQueue.length;
                  }
               }
            }

            ++rank;
         }

         // Unit parts carrying an overlay are not in the link graph. They are appended after each
         // floor's sorted tiles and take the height of their unit's position tile.
         for(int n = 0; n < partCount; ++n) {
            Tile tile = this.buildingCache[n];
            Unit2 unit = tile.getUnit();
            this.tileCache[this.drawCount] = tile;
            ++this.drawCount;
            tile.height = unit.position.height;
         }
      }

      this.game.timings[2] = (int)(System.currentTimeMillis() - sortStarted);
      System.currentTimeMillis();
      // On map 0 the ground-floor tile at row 1, column 12 always gets bit 1.
      if(this.mapIndex == 0) {
         this.floors[this.getFloorCount()].tiles[1][12].drawFlags |= 1;
      }

      this.dirty = false;
   }

   /**
    * Returns null for a floor outside floors; inBounds relies on that.
    */
   public final Tile[][] getTiles(int floor) {
      return floor >= 0 && this.floors.length > floor ? this.floors[floor].tiles : null;
   }

   public final int getFloorCount() {
      // Fixed by map: 3 for map 0, otherwise 1. buildDrawList uses it as the first floor that gets
      // edges and reveals.
      return this.mapIndex == 0 ? 3 : 1;
   }

   /**
    * Refreshes tile state on one floor only; refreshVisibility does the same for every floor.
    */
   public final void resetFloorTiles(int floor) {
      Tile[][] tiles = this.floors[floor].tiles;

      for(int y = 0; y < tiles.length; ++y) {
         for(int x = 0; x < tiles[y].length; ++x) {
            if(tiles[y][x] != null) {
               tiles[y][x].refreshState();
            }
         }
      }

   }

   public final int getLevelCount() {
      return this.getFloorCount();
   }

   /**
    * The top floor.
    */
   public final int getHighestFloor() {
      return this.floors.length - 1;
   }

   /**
    * The floor the board shows (game variable 37).
    */
   public final int currentFloorIndex() {
      return this.game.vars.ints[37];
   }

   /**
    * The floor a car sets its passengers down on: the top floor, the port's quay.
    */
   public final int pickEffect() {
      return this.getHighestFloor();
   }

   /**
    * The top floor's deck: its first column and first row.
    */
   public final int getLeft() {
      return this.floors[this.floors.length - 1].left;
   }

   public final int getTop() {
      return this.floors[this.floors.length - 1].top;
   }

   /**
    * Gives every floor the default style 0.
    */
   public final void restoreDefault() {
      for(int n = 0; n < this.floors.length; ++n) {
         this.floors[n].setStyle(0, true);
      }

   }

   /**
    * Returns the first unit of that kind with mode 0 and frameIndex 0, or null.
    */
   public final Unit findIdleUnit(int kind) {
      for(int n = 0; n < this.typeBuckets[kind].size(); ++n) {
         Unit actor = (Unit)this.typeBuckets[kind].elementAt(n);
         if(actor.mode == 0 && actor.frameIndex == 0) {
            return actor;
         }
      }

      return null;
   }

   public final int getMapCount() {
      return this.mapCount;
   }

   /**
    * Counts pairs of a unit and a location index m, not units. A pair counts when location m has
    * kind 1, matches eventIndex (or any index for -1), the unit's buffActive[m] is 1, and the
    * location lists the unit's type. With -1 a unit can count more than once.
    */
   public final int matchCount(int eventIndex) {
      int count = 0;

      for(int n = 0; n < this.units.size(); ++n) {
         Unit2 unit = (Unit2)this.units.elementAt(n);
         if(unit.buffActive != null) {
            for(int m = 0; m < unit.buffActive.length; ++m) {
               if(this.game.locations[m].kind == 1 && (m == eventIndex || eventIndex == -1) && unit.buffActive[m] == 1
                     && Game.indexOf(this.game.locations[m].types, unit.type.typeId) != -1) {
                  ++count;
               }
            }
         }
      }

      return count;
   }

   public final void refreshVisibility() {
      System.currentTimeMillis();

      for(int n = 0; n < this.floors.length; ++n) {
         Tile[][] tiles = this.floors[n].tiles;

         for(int y = 0; y < tiles.length; ++y) {
            for(int x = 0; x < tiles[y].length; ++x) {
               if(tiles[y][x] != null) {
                  tiles[y][x].refreshState();
               }
            }
         }
      }

   }

   /**
    * Sets suspended on every unit whose type has attribute 8388608, found through the cached
    * lookup.
    */
   public final void markWalls() {
      Unit2[] linked = this.unitsWithType(8388608);

      for(int n = 0; n < linked.length; ++n) {
         linked[n].suspended = true;
      }

   }

   /**
    * Called after each edit outside loading, so linked units are suspended again and the next
    * frame rebuilds the draw list.
    */
   public final void finishEdit() {
      this.markWalls();
      this.dirty = true;
      this.game.ui.refresh();
   }

   /**
    * Returns the live array; updateScrollBounds writes into it in place.
    */
   public final int[] getScrollBounds() {
      return this.scrollBounds;
   }

   /**
    * Map 0 scrolls by the negated game variable 56. Other maps compute a cell offset from both
    * maps' resource counts and map 0's mapCount, then convert it at 22 and 11 pixels per half-tile
    * with variables 43 and 44. Example: 10 - (12 - 4) + 3 = 5.
    */
   public final void updateScrollBounds() {
      if(this.mapIndex == 0) {
         this.scrollBounds[0] = -this.game.vars.ints[56];
         this.scrollBounds[1] = 0;
      } else {
         int offset = this.game.maps[1].resourceCounts[0][2] - (this.game.maps[0].resourceCounts[0][2] - this.game.maps[0].mapCount) + 2 + 1;
         this.scrollBounds[0] = this.game.maps[0].getColumns() * 22 - 22 - this.game.vars.ints[43] + offset * 22 - 22 + this.game.vars.ints[44];
         this.scrollBounds[1] = this.game.maps[0].getColumns() * 11 - 11 + this.game.vars.ints[43] / 2 - offset * 11 - 11 + this.game.vars.ints[44] / 2;
      }

   }

   /**
    * Tears the map down: map objects are released and removed from the game's active list, and
    * tiles are destroyed. Floor arrays and row spans are set to null so nothing keeps them alive.
    * Every floor entry ends null, so load or loadCompressed must run before reuse.
    */
   public final void clearMap() {
      for(int n = 0; n < this.mapObjects.size(); ++n) {
         ((Unit)this.mapObjects.elementAt(n)).release();
         this.game.activeUnits.removeElement(this.mapObjects.elementAt(n));
      }

      this.mapObjects.removeAllElements();

      for(int n = 0; n < this.typeBuckets.length; ++n) {
         this.typeBuckets[n].removeAllElements();
      }

      for(int n = 0; n < this.floors.length; ++n) {
         Floor floor = this.floors[n];
         if(floor.tiles != null) {
            for(int y = 0; y < floor.tiles.length; ++y) {
               for(int x = 0; x < floor.tiles[y].length; ++x) {
                  if(floor.tiles[y][x] != null) {
                     floor.tiles[y][x].destroy();
                  }
               }

               floor.tiles[y] = null;
            }
         }

         floor.tiles = null;
         if(floor.rowSpans != null) {
            for(int row = 0; row < floor.rowSpans.length; ++row) {
               floor.rowSpans[row] = null;
            }
         }

         floor.rowSpans = null;
         this.floors[n] = null;
      }

      for(int n = 0; n < this.units.size(); ++n) {
         ((Unit2)this.units.elementAt(n)).clearAll();
      }

      this.units.removeAllElements();
      this.visibleUnits.removeAllElements();
   }

   /**
    * Needs width and height from recalculate and tileCache from buildDrawList. Columns and rows
    * round up. Example: width 500 gives (500+43)/44 = 12 columns.
    */
   public final void buildVisibleBuckets() {
      int columns = (this.width + 44 - 1) / 44;
      this.tileBuckets = new Vector[(this.height + 36 - 1) / 36][columns];

      for(int y = 0; y < this.tileBuckets.length; ++y) {
         for(int x = 0; x < this.tileBuckets[y].length; ++x) {
            this.tileBuckets[y][x] = new Vector();
         }
      }

      for(int n = 0; n < this.drawCount; ++n) {
         this.indexTileArea(this.tileCache[n]);
      }

   }

   /**
    * Adds a floor just below the top one. All floors grow by 2, and the old top floor moves up one
    * index, its tiles 30 pixels higher. The new floor is filled with a room cut from the top
    * floor's row spans. Stair units on the floor below the old top are removed and placed again at
    * the end.
    */
   public final void addBorderFloor() {
      for(int n = 0; n < this.floors.length; ++n) {
         this.floors[n].expand(2, n < this.floors.length - 1);
      }

      Vector saved = new Vector();
      Unit2[] stairs = this.unitsInCategory(16);

      for(int n = 0; n < stairs.length; ++n) {
         if(stairs[n].position.floor == this.floors.length - 2) {
            Tile position = stairs[n].position;
            saved.addElement(new int[]{position.getType(), position.x, position.y});
            stairs[n].die();
         }
      }

      // Every floor except the top is copied to the same index. The top floor goes to the new last
      // slot, which leaves the slot before it for the added floor.
      Floor[] expanded = new Floor[this.floors.length + 1];
      System.arraycopy(this.floors, 0, expanded, 0, this.floors.length - 1);
      expanded[expanded.length - 1] = this.floors[this.floors.length - 1];
      Floor topFloor = expanded[expanded.length - 1];
      topFloor.index = expanded.length - 1;

      for(int y = 0; y < topFloor.tiles.length; ++y) {
         for(int x = 0; x < topFloor.tiles[y].length; ++x) {
            Tile tile = topFloor.tiles[y][x];
            if(tile != null) {
               tile.floor = (byte)topFloor.index;
               tile.screenY -= 30;
            }
         }
      }

      for(int n = 0; n < this.mapObjects.size(); ++n) {
         Unit actor = (Unit)this.mapObjects.elementAt(n);
         if(actor.layer2 == this.floors.length - 1) {
            actor.layer2 = topFloor.index;
            actor.setPosition(actor.posX, actor.posY, actor.facing);
         }
      }

      this.floors = expanded;
      Floor added = new Floor(this, this.floors.length - 2, this.getColumns(), this.getRows());
      this.floors[this.floors.length - 2] = added;
      int firstRow = -1;
      int spanRight = -1;
      int spanLeft = -1;
      int lastRow = -1;

      // Rows run from the first to the last row whose span is wider than zero. Left and right are
      // taken from the first such row only. Example: first span [5,14] on row 3 fills columns 5 to
      // 14.
      for(int row = 0; row < topFloor.rowSpans.length; ++row) {
         int[] span = topFloor.rowSpans[row];
         if(span[1] - span[0] > 0) {
            if(firstRow == -1) {
               firstRow = row;
            }

            spanLeft = spanLeft == -1 ? span[0] : spanLeft;
            spanRight = spanRight == -1 ? span[1] : spanRight;
            lastRow = row;
         }
      }

      // The room's first row is left out of the fill; it gets the 108 wall row, variant 11.
      int startRow = firstRow + 1;

      for(int row = startRow; row <= lastRow; ++row) {
         for(int col = spanLeft; col <= spanRight; ++col) {
            this.placeTile(26, added.index, col, row, true, 0);
         }
      }

      for(int col = spanLeft; col <= spanRight; ++col) {
         this.placeTile(27, added.index, col, lastRow + 1, true, 0).setLayer(26, 0);
         this.placeTile(27, added.index, col, lastRow + 2, true, 0).setLayer(26, 0);
      }

      // The row below the room is placed with block 27 first, set to level 0, and then overwritten
      // by 108 walls. The columns two in from each side take block 110 instead.
      for(int col = spanLeft; col <= spanRight; ++col) {
         this.placeTile(108, added.index, col, startRow - 1, true, 11);
         added.tiles[lastRow + 1][col].setLevel(0);
         if(col != spanLeft + 2 && col != spanRight - 2) {
            if(col == spanLeft) {
               this.placeTile(108, added.index, col, lastRow + 1, true, 24);
            } else if(col == spanRight) {
               this.placeTile(108, added.index, col, lastRow + 1, true, 23);
            } else {
               this.placeTile(108, added.index, col, lastRow + 1, true, 9);
            }
         } else {
            this.placeTile(110, added.index, col, lastRow + 1, true, 0);
         }
      }

      for(int row = startRow; row <= lastRow; ++row) {
         this.placeTile(108, added.index, spanLeft - 1, row, true, 7);
         if(row == startRow) {
            this.placeTile(108, added.index, spanRight + 1, row, true, 27);
         } else {
            this.placeTile(108, added.index, spanRight + 1, row, true, 2);
         }
      }

      for(int row = lastRow + 1; row < lastRow + 1 + 2; ++row) {
         this.placeTile(109, added.index, spanLeft - 1, row, true, 1);
         this.placeTile(109, added.index, spanRight + 1, row, true, 0);
      }

      for(int col = spanLeft; col <= spanRight; ++col) {
         int variant = 2;
         if(col == spanLeft) {
            variant = 12;
         }

         int edgeVariant = col == spanRight ? 11 : variant;
         this.placeTile(109, added.index, col, lastRow + 1 + 2, true, edgeVariant);
      }

      // floors.length - 3 is the index the stairs came from, since the insertion raised the length
      // by one.
      for(int n = 0; n < saved.size(); ++n) {
         int[] entry = (int[])saved.elementAt(n);
         this.placeTile(entry[0], this.floors.length - 3, entry[1], entry[2], true);
      }

      this.game.redrawQueue.removeAllElements();
      added.build();
   }

   /**
    * Counts unit and location matches across every location index.
    */
   public final int countUnits() {
      return this.matchCount(-1);
   }

   /**
    * The generic cast is erased at runtime, so the throwable is rethrown unchanged and unchecked,
    * letting loadCompressed pass on IOException without declaring it.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
