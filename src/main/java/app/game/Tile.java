package app.game;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import app.core.Game;
import app.data.Building2;
import kairo.android.util.StreamIO;

/**
 * One cell of a floor. It holds a block (id and variant; block 0 is the empty cell), a second
 * block drawn with it (the overlay: the base floor under a wall, or the block a linked wall
 * returns to), and the facility standing on it. From these the map derives the edge costs of its
 * searches (passCost), the draw-order links and sort key (height) and the screen point.
 * <p>
 * passCost[0] tells whether an edge is open, passCost[1] what the step costs, per dir 0 up, 1
 * right, 2 down, 3 left. An edge between two cells a walker may stand on is open and costs 10;
 * stepping into a facility costs 30, so routes go round facilities rather than through them; the
 * edge between two different facilities is open only to the relaxed search. -1 is blocked, -2
 * leads off the floor and is never crossed.
 */
public final class Tile {
   private static final Tile[] NO_LINKS = new Tile[0];
   private static Game game;
   public CityMap map;
   public byte floor;
   public byte x;
   public byte y;
   public Unit2 unit;
   public short drawFlags;
   public short[][] passCost = new short[][]{{-2, -2, -2, -2}, {-2, -2, -2, -2}};
   public short overlayId = -1;
   public short overlayVariant;
   public int screenX;
   public int screenY;
   public boolean queued;
   /**
    * Draw sort key, set by CityMap.buildDrawList (map * 1e9 + floor * 5e7 + rank * 4999).
    */
   public int height;
   /**
    * Draw-order graph: [0] the tiles drawn before this one, [1] those drawn after it.
    */
   public Tile[][] links = new Tile[][]{NO_LINKS, NO_LINKS};
   /**
    * 1 for a cell a walker stands on at floor height, else 0 (see setTile, setLevel).
    */
   public int level;
   /**
    * The vitality the block gives here, open or not (refreshState).
    */
   public int vitality;
   private short blockId;
   private short variant;
   private boolean linked;
   private short[] overlayEntry;

   public Tile(CityMap map) {
      if(game == null) {
         game = Game.getInstance();
      }

      this.map = map;
   }

   public Tile(CityMap map, int floor, int x, int y) {
      this(map);
      this.floor = (byte)floor;
      this.x = (byte)x;
      this.y = (byte)y;
      this.refreshState();
   }

   /**
    * The anchor tile of the block: a facility's bottom-right tile, else this tile.
    */
   public Tile getRoot() {
      return this.unit != null ? this.unit.position : this;
   }

   public Building2 getBuilding() {
      return this.getBuilding(true);
   }

   /**
    * With withUnit, the type of the facility standing here if there is one; else the tile's own
    * block.
    */
   public Building2 getBuilding(boolean withUnit) {
      return withUnit && this.unit != null ? this.unit.type : game.facilities[this.blockId];
   }

   public int getType() {
      return this.unit != null ? this.unit.type.typeId : this.blockId;
   }

   public int getVariant() {
      return this.unit != null ? this.unit.dir : this.variant;
   }

   public Unit2 getUnit() {
      return this.unit;
   }

   public int getLevel() {
      return this.level;
   }

   /**
    * The name shown for the cell: its facility's own name, else the block's.
    */
   public String getName() {
      return this.unit != null ? this.unit.name : this.getBuilding().name;
   }

   /**
    * The block's category (0 room, 1 plain block, 16 stairs, ...).
    */
   public int getKind() {
      return this.getBuilding().category;
   }

   /**
    * What removing the block costs.
    */
   public int getRemovalCost() {
      return this.getBuilding().refund;
   }

   /**
    * How far the block's top stands above the floor, in pixels.
    */
   public int getHeightOffset() {
      return this.getBuilding().value;
   }

   /**
    * Build progress of the facility under construction here (0..2), else 0.
    */
   public int getStage() {
      return this.unit != null ? this.unit.getHealthLevel() : 0;
   }

   public boolean hasFlag(int flag) {
      return this.getBuilding().hasFlag(flag);
   }

   public boolean hasOverlay() {
      return this.overlayId != -1;
   }

   /**
    * The block is, or keeps in its overlay, block id.
    */
   public boolean hasBuilding(int id) {
      return this.getType() == id || this.overlayId == id;
   }

   public int overlayCount() {
      return this.overlayId != -1 ? 1 : 0;
   }

   /**
    * Overlay index as {id, variant}. Changes to the array take effect with refreshOverlays.
    */
   public short[] getOverlay(int index) {
      this.overlayEntry = new short[]{this.overlayId, this.overlayVariant};
      return this.overlayEntry;
   }

   public void refreshOverlays() {
      if(this.overlayEntry != null) {
         this.overlayId = this.overlayEntry[0];
         this.overlayVariant = this.overlayEntry[1];
         this.overlayEntry = null;
      }

   }

   /**
    * A flat block, drawn at the floor's base: a marker over it goes on top of the cell.
    */
   public boolean isOverlay() {
      return this.hasFlag(2);
   }

   /**
    * Drawn cut away (drawFlags 4): a marker over it goes behind it.
    */
   public boolean isBehind() {
      return (this.drawFlags & 4) != 0;
   }

   /**
    * A facility under construction, drawn as a building site over its whole footprint.
    */
   public boolean isMultiTile() {
      return this.unit != null && this.unit.isBusy();
   }

   /**
    * The tile shows a facility.
    */
   public boolean isObject() {
      return this.unit != null;
   }

   /**
    * A facility tile other than its anchor; the anchor draws the whole facility.
    */
   public boolean isUnitPart() {
      return this.unit != null && this.unit.position != this;
   }

   /**
    * Nothing stands on the cell: block 0 and no facility.
    */
   public boolean isVacant() {
      return this.unit == null && this.blockId == 0;
   }

   /**
    * A walker may stand here: not vacant, and a facility or a block that is not solid.
    */
   public boolean isPassable() {
      return !this.isVacant() && (this.unit != null || !game.facilities[this.blockId].solid);
   }

   /**
    * A solid block (wall, pillar), hidden below the current floor when roofs are off.
    */
   public boolean isTall() {
      return this.unit == null && game.facilities[this.blockId].solid;
   }

   /**
    * On the outer ring of the floor's deck rectangle.
    */
   public boolean isOnBorder() {
      Floor deck = this.map.floors[this.floor];
      return this.map.isInside(this.floor, this.x, this.y) && (this.x == deck.left || this.x == deck.right || this.y == deck.top || this.y == deck.bottom);
   }

   /**
    * In the open: outside the floor's indoor rectangle.
    */
   public boolean isOpen() {
      return !this.map.floors[this.floor].isIndoor(this.x, this.y);
   }

   /**
    * The player cannot change the cell: it is on the deck's border or outside the deck.
    */
   public boolean isLocked() {
      return this.isOnBorder() || !this.map.isInside(this.floor, this.x, this.y);
   }

   /**
    * The cell's centre in map pixels, floor-independent (the space of pixelToCell).
    */
   public int[] getCoords() {
      return new int[]{Game.toScreenX(this.x, this.y) + 22, Game.toScreenY(this.x, this.y) + 11};
   }

   /**
    * The centre of the block's whole footprint, in the same space as getCoords.
    */
   public int[] getCenter() {
      Tile root = this.getRoot();
      Building2 type = root.getBuilding();
      int left = root.x - (type.width - 1);
      int top = root.y - (type.height - 1);
      return new int[]{(Game.toScreenX(left, top) + Game.toScreenX(root.x, root.y)) / 2 + 22, (Game.toScreenY(left, top) + Game.toScreenY(root.x, root.y)) / 2 + 11};
   }

   /**
    * The draw sort key of something drawn at height h over this tile: inside the tile's band of
    * 4999 keys (CityMap.buildDrawList), after the tile itself, ordered by h.
    */
   public int getDistance(int h) {
      return this.height + 2500 + Game.clamp(h, -2499, 2497);
   }

   /**
    * The pixel row of map y py (screenY's space) within the tile's band of draw keys.
    */
   public int rowFor(int py) {
      return Game.clamp(py - this.screenY + 100, 0, 4997);
   }

   /**
    * The draw key of pixel row row of the tile's band.
    */
   public int spriteFor(int row) {
      return this.height + Game.clamp(row, 0, 4998);
   }

   /**
    * The draw key of something whose foot is at map y py on this tile.
    */
   public int offsetFor(int py) {
      return this.spriteFor(this.rowFor(py));
   }

   /**
    * Sets the tile's own block. Its level becomes 1 for a block a walker may stand on, else 0.
    */
   public void setTile(int id, int variant) {
      this.blockId = (short)id;
      this.variant = (short)variant;
      this.level = id != 0 && !game.facilities[id].solid ? 1 : 0;
   }

   /**
    * Keeps block id and variant in the overlay and links the tile: setLinked(false) brings the
    * block back.
    */
   public void setBuilding(int id, int variant, int level) {
      this.overlayId = (short)id;
      this.overlayVariant = (short)variant;
      this.level = level;
      this.linked = true;
   }

   /**
    * Sets the base block drawn under the tile's own block.
    */
   public void setLayer(int id, int variant) {
      this.overlayId = (short)id;
      this.overlayVariant = (short)variant;
      this.linked = false;
   }

   public void setVariant(int variant) {
      this.variant = (short)variant;
   }

   public void setLevel(int level) {
      this.level = level;
   }

   /**
    * Unlinking restores the block kept by setBuilding and empties the overlay.
    */
   public void setLinked(boolean on) {
      if(!on && this.linked && this.overlayId != -1) {
         this.blockId = this.overlayId;
         this.variant = this.overlayVariant;
         this.overlayId = -1;
         this.overlayVariant = 0;
      }

      this.linked = on;
   }

   /**
    * The facility now covers the tile. A facility block left on the cell by an initial layout is
    * not kept under it.
    */
   public void attachUnit(Unit2 unit) {
      this.unit = unit;
      if(game.facilities[this.blockId].hasFlag(512)) {
         this.blockId = 0;
         this.variant = 0;
      }

   }

   public void clearUnit() {
      this.unit = null;
      this.updateNeighbors();
   }

   /**
    * Empties the cell (block 0, no overlay, level 0); a facility on it stays until clearUnit.
    */
   public void clearState() {
      this.blockId = 0;
      this.variant = 0;
      this.overlayId = -1;
      this.overlayVariant = 0;
      this.level = 0;
      this.linked = false;
      this.drawFlags = 0;
      this.updateNeighbors();
   }

   /**
    * Ends the placement of a plain block.
    */
   public void finishPlace() {
      this.refreshState();
      this.updateNeighbors();
   }

   /**
    * Ends the placement of a facility: every tile of its footprint and the cells around it get
    * fresh edges and links.
    */
   public void initObject() {
      Tile[][] cells = this.unit.tiles;

      for(int row = 0; row < cells.length; ++row) {
         for(int col = 0; col < cells[row].length; ++col) {
            cells[row][col].refreshState();
            cells[row][col].updateNeighbors();
         }
      }

   }

   /**
    * Screen point (the floor raises it by cellToPixel), sort bookkeeping, and no draw links for a
    * vacant tile or a facility part.
    */
   public void refreshState() {
      this.screenX = Game.toScreenX(this.x, this.y);
      this.screenY = Game.toScreenY(this.x, this.y) - CityMap.cellToPixel(this.floor);
      this.queued = false;
      if(this.isVacant() || this.isUnitPart()) {
         this.links = new Tile[][]{NO_LINKS, NO_LINKS};
      }

      if(this.map != null) {
         this.vitality = this.getBuilding().getVitality(this.isOpen());
      }

   }

   public void updateEdges() {
      Tile[][] tiles = this.map.floors[this.floor].tiles;

      for(int dir = 0; dir < Game.dirOffsets.length; ++dir) {
         int nx = this.x + Game.dirOffsets[dir][0];
         int ny = this.y + Game.dirOffsets[dir][1];
         Tile next = ny >= 0 && ny < tiles.length && nx >= 0 && nx < tiles[ny].length ? tiles[ny][nx] : null;
         short strict;
         short relaxed;
         if(next == null) {
            strict = -2;
            relaxed = -2;
         } else if(!this.isPassable() || !next.isPassable()) {
            strict = -1;
            relaxed = -1;
         } else if(next.unit == null || next.unit == this.unit) {
            strict = 10;
            relaxed = 10;
         } else {
            strict = (short)(this.unit == null ? 10 : -1);
            relaxed = 30;
         }

         this.passCost[0][dir] = strict;
         this.passCost[1][dir] = relaxed;
      }

   }

   /**
    * Links the block to the blocks touching its footprint: those up or left of it are drawn
    * before it, those right or below after it. A facility part has no links of its own.
    */
   public void updateLinks() {
      if(this.isUnitPart()) {
         this.links = new Tile[][]{NO_LINKS, NO_LINKS};
      } else {
         Tile[][] cells = this.unit != null ? this.unit.tiles : new Tile[][]{{this}};
         Tile[][] tiles = this.map.floors[this.floor].tiles;
         Vector before = new Vector();
         Vector after = new Vector();

         for(int row = 0; row < cells.length; ++row) {
            for(int col = 0; col < cells[row].length; ++col) {
               for(int dir = 0; dir < Game.dirOffsets.length; ++dir) {
                  int nx = cells[row][col].x + Game.dirOffsets[dir][0];
                  int ny = cells[row][col].y + Game.dirOffsets[dir][1];
                  if(ny >= 0 && ny < tiles.length && nx >= 0 && nx < tiles[ny].length && tiles[ny][nx] != null && !tiles[ny][nx].isVacant()) {
                     Tile other = tiles[ny][nx].getRoot();
                     Vector list = dir == 1 || dir == 2 ? after : before;
                     if(other != this && !list.contains(other)) {
                        list.addElement(other);
                     }
                  }
               }
            }
         }

         this.links = new Tile[2][];
         this.links[0] = new Tile[before.size()];
         before.copyInto(this.links[0]);
         this.links[1] = new Tile[after.size()];
         after.copyInto(this.links[1]);
      }
   }

   /**
    * Outside loading, a change of the cell renews the edges of the cell and its neighbours and
    * the links of the blocks they belong to. While loading, CityMap.recalculate does it all.
    */
   public void updateNeighbors() {
      if(this.map != null && !this.map.loading) {
         Tile[][] tiles = this.map.floors[this.floor].tiles;

         for(int dir = -1; dir < Game.dirOffsets.length; ++dir) {
            int nx = dir < 0 ? this.x : this.x + Game.dirOffsets[dir][0];
            int ny = dir < 0 ? this.y : this.y + Game.dirOffsets[dir][1];
            if(ny >= 0 && ny < tiles.length && nx >= 0 && nx < tiles[ny].length && tiles[ny][nx] != null) {
               Tile tile = tiles[ny][nx];
               tile.updateEdges();
               if(tile.isVacant() || tile.isUnitPart()) {
                  tile.links = new Tile[][]{NO_LINKS, NO_LINKS};
               }

               if(!tile.isVacant()) {
                  tile.getRoot().updateLinks();
               }
            }
         }
      }

   }

   /**
    * The map is drawn again.
    */
   public void invalidate() {
      this.map.dirty = true;
   }

   /**
    * Releases the tile when its map is cleared.
    */
   public void destroy() {
      this.map = null;
      this.unit = null;
      this.links = null;
   }

   /**
    * Reads what write wrote. The facility is attached again by Unit2.load.
    */
   public void read(InputStream in) {
      this.blockId = StreamIO.readShort(in);
      this.variant = StreamIO.readShort(in);
      this.overlayId = StreamIO.readShort(in);
      this.overlayVariant = StreamIO.readShort(in);
      this.level = StreamIO.readByte(in);
      this.linked = StreamIO.readBoolean(in);
   }

   public void write(OutputStream out) throws IOException {
      StreamIO.writeShort(out, this.blockId);
      StreamIO.writeShort(out, this.variant);
      StreamIO.writeShort(out, this.overlayId);
      StreamIO.writeShort(out, this.overlayVariant);
      StreamIO.writeByte(out, (byte)this.level);
      StreamIO.writeBoolean(out, this.linked);
   }
}
