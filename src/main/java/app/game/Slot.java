package app.game;

/**
 * A reward record (game.aiStates): the value earned, its data (ids it names), the facility and
 * walker it was earned at, and the kind of the walker's partner (-1 none).
 */
public final class Slot {
   public int value;
   public int[] data = new int[0];
   public int partnerKind = -1;
   public Unit2 owner;
   public Unit unit;

   public int score() {
      return this.value;
   }

   /**
    * Records that unit acted on owner: amount is added to the value, data (an int[]) replaces the
    * record's data when given.
    */
   public void onAttack(Unit2 owner, Unit unit, int amount, Object data, int partnerKind) {
      this.owner = owner;
      this.unit = unit;
      this.value += amount;
      if(data != null) {
         this.data = (int[])data;
      }

      this.partnerKind = partnerKind;
   }
}
