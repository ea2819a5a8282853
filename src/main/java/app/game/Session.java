package app.game;

/**
 * One way to another floor found by CityMap.findAttackPairs: the tile of the linked facility
 * (stairs, lift) to walk to, the cost of getting there, and the side (0 or 1) it is left by.
 */
public final class Session {
   public Tile tile;
   public int cost;
   public int side;

   public Session(Tile tile, int cost, int side) {
      this.tile = tile;
      this.cost = cost;
      this.side = side;
   }
}
