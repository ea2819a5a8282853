package app.game;

import java.io.InputStream;
import java.util.Vector;

import app.core.Game;
import kairo.android.util.StreamIO;

/**
 * One floor of a map: its tile grid [row][col] and its rectangles, all inclusive: the deck (left,
 * top, right, bottom), the indoor part (inner*) and the stairwell (stair*). rowSpans holds, per
 * row, the first and last column of the indoor part, for its rows and the back-wall row above them
 * ({0, 0} elsewhere); spanCount is the number of rows it covers.
 */
public final class Floor {
   public CityMap map;
   public int index;
   public Tile[][] tiles;
   public int left;
   public int top;
   public int right;
   public int bottom;
   public int innerLeft;
   public int innerTop;
   public int innerRight;
   public int innerBottom;
   public int stairLeft;
   public int stairTop;
   public int stairRight;
   public int stairBottom;
   public int[][] rowSpans;
   public int spanCount;

   public Floor(CityMap map, int index) {
      this.map = map;
      this.index = index;
   }

   /**
    * An empty floor of that size.
    */
   public Floor(CityMap map, int index, int cols, int rows) {
      this(map, index);
      this.tiles = new Tile[rows][cols];
      this.rowSpans = new int[rows][2];
   }

   public boolean isIndoor(int x, int y) {
      return this.innerLeft <= x && x <= this.innerRight && this.innerTop <= y && y <= this.innerBottom;
   }

   /**
    * A block may be placed on the cell: it has a tile that the player may change.
    */
   public boolean canPlace(int x, int y) {
      return this.tiles[y][x] != null && !this.tiles[y][x].isLocked();
   }

   /**
    * No walker stands on the cell.
    */
   public boolean isClear(int x, int y) {
      for(int n = 0; n < this.map.mapObjects.size(); ++n) {
         Unit walker = (Unit)this.map.mapObjects.elementAt(n);
         if(walker.layer2 == this.index) {
            int[] cell = this.map.pixelToCell((int)walker.posX, (int)walker.posY);
            if(cell[0] == x && cell[1] == y) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Gives every flat block (flag 2) of the floor the variant style; with refresh the tiles take
    * their new state at once.
    */
   public void setStyle(int style, boolean refresh) {
      for(int y = 0; y < this.tiles.length; ++y) {
         for(int x = 0; x < this.tiles[y].length; ++x) {
            Tile tile = this.tiles[y][x];
            if(tile != null && tile.getUnit() == null && tile.hasFlag(2)) {
               tile.setVariant(style);
               if(refresh) {
                  tile.refreshState();
               }
            }
         }
      }

      this.map.dirty = true;
   }

   /**
    * The facilities on this floor whose type has the flag.
    */
   public Unit2[] unitsWithAttribute(int flag) {
      Vector found = new Vector();

      for(int n = 0; n < this.map.units.size(); ++n) {
         Unit2 unit = (Unit2)this.map.units.elementAt(n);
         if(unit.position.floor == this.index && unit.type.hasFlag(flag)) {
            found.addElement(unit);
         }
      }

      return Game.toUnitArray(found);
   }

   /**
    * Reads the floor of an initial layout: rows * cols bytes of block id (255 for a cell without
    * a tile), rows * cols bytes of variant, then the twelve rectangle bounds, one byte each, in
    * the order of the fields.
    */
   public void read(InputStream in, int cols, int rows) {
      int[][] ids = new int[rows][cols];
      this.tiles = new Tile[rows][cols];

      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < cols; ++x) {
            ids[y][x] = StreamIO.readByte(in) & 255;
         }
      }

      for(int y = 0; y < rows; ++y) {
         for(int x = 0; x < cols; ++x) {
            byte variant = StreamIO.readByte(in);
            if(ids[y][x] != 255) {
               this.tiles[y][x] = new Tile(this.map, this.index, x, y);
               this.tiles[y][x].setTile(ids[y][x], variant);
            }
         }
      }

      this.left = StreamIO.readByte(in);
      this.top = StreamIO.readByte(in);
      this.right = StreamIO.readByte(in);
      this.bottom = StreamIO.readByte(in);
      this.innerLeft = StreamIO.readByte(in);
      this.innerTop = StreamIO.readByte(in);
      this.innerRight = StreamIO.readByte(in);
      this.innerBottom = StreamIO.readByte(in);
      this.stairLeft = StreamIO.readByte(in);
      this.stairTop = StreamIO.readByte(in);
      this.stairRight = StreamIO.readByte(in);
      this.stairBottom = StreamIO.readByte(in);
   }

   /**
    * After the blocks of a layout are placed: the row spans, from the indoor rectangle and the
    * row above it (the back wall).
    */
   public void finishLoad() {
      this.rowSpans = new int[this.tiles.length][2];
      this.spanCount = 0;

      for(int y = Game.max(this.innerTop - 1, 0); y <= this.innerBottom && y < this.tiles.length; ++y) {
         this.rowSpans[y][0] = this.innerLeft;
         this.rowSpans[y][1] = this.innerRight;
         ++this.spanCount;
      }

   }

   /**
    * Adds by rows at the bottom. With fill, each new row repeats the blocks of the last one, so
    * the floor's outline continues; else the new rows stay empty.
    */
   public void expand(int by, boolean fill) {
      int rows = this.tiles.length;
      Tile[][] grown = new Tile[rows + by][];
      int[][] spans = new int[rows + by][];
      System.arraycopy(this.tiles, 0, grown, 0, rows);
      System.arraycopy(this.rowSpans, 0, spans, 0, rows);

      for(int y = rows; y < grown.length; ++y) {
         grown[y] = new Tile[rows > 0 ? this.tiles[0].length : 0];
         spans[y] = fill && rows > 0 ? (int[])this.rowSpans[rows - 1].clone() : new int[2];
         if(fill && rows > 0) {
            for(int x = 0; x < grown[y].length; ++x) {
               Tile last = this.tiles[rows - 1][x];
               if(last != null) {
                  grown[y][x] = new Tile(this.map, this.index, x, y);
                  grown[y][x].setTile(last.getBuilding(false).typeId, last.getVariant());
                  grown[y][x].setLayer(last.overlayId, last.overlayVariant);
               }
            }
         }
      }

      if(fill && rows > 0 && this.rowSpans[rows - 1][1] - this.rowSpans[rows - 1][0] > 0) {
         this.spanCount += by;
      }

      this.tiles = grown;
      this.rowSpans = spans;
   }

   /**
    * Ends a floor built tile by tile under the top floor (CityMap.addBorderFloor): the deck is
    * the bounding box of its blocks; the indoor and stair rectangles are those of the floor above,
    * whose row spans it was built from.
    */
   public void build() {
      Floor above = this.map.floors[this.index + 1];
      this.left = Integer.MAX_VALUE;
      this.top = Integer.MAX_VALUE;
      this.right = -1;
      this.bottom = -1;

      for(int y = 0; y < this.tiles.length; ++y) {
         for(int x = 0; x < this.tiles[y].length; ++x) {
            if(this.tiles[y][x] != null && !this.tiles[y][x].isVacant()) {
               this.left = Game.min(this.left, x);
               this.top = Game.min(this.top, y);
               this.right = Game.max(this.right, x);
               this.bottom = Game.max(this.bottom, y);
            }
         }
      }

      this.innerLeft = above.innerLeft;
      this.innerTop = above.innerTop;
      this.innerRight = above.innerRight;
      this.innerBottom = above.innerBottom;
      this.stairLeft = above.stairLeft;
      this.stairTop = above.stairTop;
      this.stairRight = above.stairRight;
      this.stairBottom = above.stairBottom;
      this.finishLoad();
   }
}
