package app.game;

/**
 * A queued notice (game.messageQueue): its icon and text, the speaker, and the map view
 * (map, point, zoom) to show and restore with it.
 */
public final class Message {
   public int icon;
   public int mapId;
   public int x;
   public int y;
   public int speaker;
   public int zoom;
   public String text;
   public Object data;

   public Message() {
   }

   public Message(int icon, int mapId, int x, int y, int speaker, String text, Object data) {
      this.icon = icon;
      this.mapId = mapId;
      this.x = x;
      this.y = y;
      this.speaker = speaker;
      this.text = text;
      this.data = data;
   }
}
