package app.game;

/**
 * One node of a route or reach search over a floor. flags: 1 closed or seen, 2 in the open
 * queue, 4 goal area, 8 chosen result. parentX is -1 until the cell is reached from a neighbour,
 * and a cost of Integer.MAX_VALUE means unreached.
 */
public final class Cell {
   public int x;
   public int y;
   public int parentX = -1;
   public int parentY = -1;
   public int cost = Integer.MAX_VALUE;
   public int score = Integer.MAX_VALUE;
   public int flags;

   public Cell(CityMap map, int x, int y) {
      this.x = x;
      this.y = y;
   }
}
