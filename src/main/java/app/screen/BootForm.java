/*
 * Shows the boot screen while a background thread loads the game's text tables and sprite sheets,
 * then hands control to the main panel or to an error or upgrade panel. enter() prepares the game
 * and the loading sprite sheet, sets state 0 and starts the loader thread. That thread's run()
 * moves the shared state through authentication (2) and loading (1), ending at done (4) or error
 * (3). On the UI loop, render() draws the dotted caption and progress bar from state, tick,
 * stepsDone and delay, and update() acts on states 3, 4 and 5. Both threads read and write state,
 * stepsDone, totalSteps, delay, saveData and errorMessage.
 */
package app.screen;

import app.core.Game;
import app.data.Affinity;
import app.data.Building;
import app.data.Building2;
import app.data.BuildingType;
import app.data.Card;
import app.data.Category;
import app.data.Clue;
import app.data.ExcursionEvent;
import app.data.GameEvent;
import app.data.Location;
import app.data.Port;
import app.data.Ranking;
import app.dialog.InputDialog;
import app.game.CityMap;
import app.game.Floor;
import app.game.Message;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import kairo.android.resource.AssetLoader;
import kairo.android.resource.Platform;
import kairo.android.resource.ResourcePool;
import kairo.android.ui.Graphics;
import kairo.android.ui.UiManager;
import kairo.android.ui.MessageBox;
import kairo.android.ui.SpriteSet;
import kairo.android.ui.Widget;
import kairo.android.util.Archive;
import kairo.android.util.StreamIO;
import kairo.android.util.StringUtil;
import kairo.android.util.Lang;
import kairo.dev.debug.Debug;

/**
 * One object plays two roles: it is the panel that the UI loop drives, and it is the Runnable of
 * its own loader thread. The two sides meet only through the fields below.
 */
public final class BootForm
    extends BasePanel
    implements Runnable {
  /**
   * One row per state, 0 to 5; each row holds two indices into Game.softKeyLabels for the two soft
   * keys. Every row is {0, 0}, so each state shows label 0 on both keys.
   */
  private static final int[][] STATE_STEPS = new int[][] {
      new int[] {0, 0},
      new int[] {0, 0},
      new int[] {0, 0},
      new int[] {0, 0},
      new int[] {0, 0},
      new int[] {0, 0}
  };


  private Game game;
  private UiManager input;
  /**
   * The session, used to show panels, switch to the main screen and proceed after an error.
   */
  private Session loader;
  private SpriteSet screen;
  /**
   * The error panel made on the first state-3 frame that has main sprites loaded; once it is set,
   * later state-3 frames only call proceed().
   */
  private FacilityPanel pendingForm;
  /**
   * 0 start, 1 loading, 2 authenticating, 3 error, 4 done, 5 handed over. The loader thread writes
   * it; update() and render() read it.
   */
  private int state;
  /**
   * Cycles 0 to 15, one step per update(), and drives the caption dots; setState() resets it to 0.
   */
  private int tick;
  /**
   * Countdown of 50 ms sleeps held after loading. While it is above 0, the caption shows no dots
   * and the second sprite layer uses fixed index 2.
   */
  private int delay;
  private int frame;
  /**
   * stepsDone over totalSteps sizes the bar; totalSteps stays 0, hiding the bar, until loading
   * begins.
   */
  private int stepsDone;
  private int totalSteps;
  private Thread loaderThread;
  /**
   * Text returned by authentication; its second line is read as a number, and a value above 100
   * triggers the upgrade path.
   */
  private byte[] saveData;
  private String errorMessage;
  private Exception error;

  public BootForm() {
    super(0);
  }

  /**
   * Updates the soft keys before publishing the new state, and restarts tick so the caption dots
   * start from none.
   */
  private void setState(int newState) {
    int[] steps = STATE_STEPS[newState];
     setSoftKeys(Game.softKeyLabels[steps[0]], Game.softKeyLabels[steps[1]]);
    this.state = newState;
    this.tick = 0;
  }

  private void drawLoading(Graphics g, String text, int done, int total) {
    // Taking the remainder by Integer.MAX_VALUE wraps the counter to 0 instead of letting it
    // overflow to a negative value, which would break the modulo blink below.
    this.frame = ( (this.frame + 1) % Integer.MAX_VALUE);
     // frame / 8 % 2 alternates 0 and 1 every 8 draws: frames 0 to 7 give 0 and frames 8 to 15
     // give 1.
     screen.draw(g, 0.0F, 0.0F, 0, ( (this.frame / 8) % 2));
    if (total > 0) {
      g.setColor(Graphics.rgb(0, 102, 102));
       // The bar starts under the text, 62 px left of the box centre, and grows to at most 70 px;
       // with 15 of 30 steps it is 35 px wide. Each later band repaints that width one row at a
       // time in lighter shades over the 4-px base.
       g.fillRect( ( ( 240 / 2) - 36 - 8 - 18), 130.0F, ( (done * 70) / total), 4.0F);
      g.setColor(Graphics.rgb(0, 212, 142));
       g.fillRect( ( ( 240 / 2) - 36 - 8 - 18), 129.0F, ( (done * 70) / total), 1.0F);
      g.setColor(Graphics.rgb(0, 233, 154));
       g.fillRect( ( ( 240 / 2) - 36 - 8 - 18), 130.0F, ( (done * 70) / total), 1.0F);
      g.setColor(Graphics.rgb(0, 249, 170));
       g.fillRect( ( ( 240 / 2) - 36 - 8 - 18), 131.0F, ( (done * 70) / total), 1.0F);
      g.setColor(Graphics.rgb(20, 255, 204));
       g.fillRect( ( ( 240 / 2) - 36 - 8 - 18), 132.0F, ( (done * 70) / total), 1.0F);
    }


    // The caption is drawn twice, first in the light colour one pixel lower and then in the dark
    // colour, so the light copy shows as an edge under the text.
    g.setColor(Graphics.rgb(154, 211, 223));
     g.drawString(text, 58.0F, 110.0F);
    g.setColor(Graphics.rgb(17, 36, 115));
     g.drawString(text, 58.0F, 109.0F);
    // During the post-load countdown the top layer holds a fixed index instead of blinking.
    if (this.delay > 0) {
       screen.draw(g, 0.0F, 0.0F, 1, 2);
    } else {
       screen.draw(g, 0.0F, 0.0F, 1, ( (this.frame / 8) % 2));
    }
  }
  @Override
  public final void render(Graphics g) {
     super.render(g);
    g.setColor(Graphics.rgb(51, 0, 255));
     // Fills the whole screen, then moves the origin so the 240 by 240 layout is centred. On a 480
     // by 800 screen the origin is (120, 280).
     g.fillRect(0.0F, 0.0F, Screen.getWidth(), Screen.getHeight());
    g.setOrigin( ( (Screen.getWidth() - 240) / 2), ( (Screen.getHeight() - 240) / 2));
    // State 0 shows only the background. States 3 to 5 draw nothing here either, since their
    // panels or message boxes take over.
    if (this.state != 0) {
      if (this.state == 1) {
        String str = Lang.localize("示例工作室出品");
        // A dot is added for each multiple of 4 below tick. Tick 5 gives one dot and ticks 13 to
        // 15 give three, so the caption cycles from none to three dots every 16 updates.
        for (int i = 4; i < this.tick && this.delay == 0; i += 4) {
          str = ( (str) + (".")) ;
        }
         drawLoading(g, str, this.stepsDone, this.totalSteps);
      } else if (this.state == 2) {
        String str = Lang.localize("认证中");
        for (int i = 4; i < this.tick && this.delay == 0; i += 4) {
          str = ( (str) + (".")) ;
        }
         // A total of 0 hides the progress bar during authentication.
         drawLoading(g, str, 0, 0);
      }
    }
    // Restores the origin so other drawing is not shifted.
    g.setOrigin(0, 0);
  }
  @Override
  public final boolean enter() {
     super.enter();
    this.game = Game.getInstance();
    this.input = UiManager.getInstance();
    this.loader = Session.getInstance();
     this.input.reset();
    // Only the first entry sets up the game. A pool buffer of 2048 bytes and four of 102400 bytes
    // are reserved before initialize(), and the result is saved at once.
    if (!this.game.isInitialized()) {
      try {
        ResourcePool pool = ResourcePool.get(0);
         pool.reserve(2048);
         pool.reserve(102400);
         pool.reserve(102400);
         pool.reserve(102400);
         pool.reserve(102400);
      } finally {}

       this.game.initialize();
       this.game.save();
    }
     this.input.setRepeatDelay(10);
     this.input.setRepeatInterval(4);
    // The loading sprite sheet belongs to this panel and is disposed in exit().
    this.screen = new SpriteSet();
     this.screen.load(AssetLoader.load(3, false, "load.dat"));
    this.frame = 0;
    this.delay = 0;
     // State must be 0 before the thread starts, because run() only runs its start-up branch from
     // state 0. The error text and save data are cleared so a previous boot's values do not leak
     // in.
     setState(0);
    this.errorMessage = null;
    this.saveData = null;
    // Started last, after every field it reads has been set.
    this.loaderThread = new Thread(this);
     this.loaderThread.start();
    return true;
  }
  @Override
  public final boolean update()
      throws IOException, InterruptedException {
     super.update();
    if (this.screen != null) {
      // Guarded because exit() nulls screen, so an update after exit skips the animation.
      this.screen.frames[0].advance();
    }
    if (this.input.isPressed(2)) {
       Debug.enabled = (!Debug.enabled);
    }
    // Wraps tick at 16, matching the three-dot caption cycle in render().
    this.tick = ( (this.tick + 1) % 16);
    if (this.state == 3) {
      // The error panel is built once; afterwards every frame just lets the session proceed.
      if (pendingForm != null) {
        boolean bool1 = this.loader.proceed();
        return bool1;
      }
      // Main sprites are non-null only if an earlier load completed, since loading nulls them
      // first. Without them, a plain message box shows the error instead of the panel.
      if (this.game.mainSprites != null) {
        this.pendingForm = FacilityPanel.create(this.errorMessage) ;
        boolean bool1 = this.loader.show(this.pendingForm);
        return bool1;
      }
      if (Platform.getStatus() == -1) {
        MessageBox box = new MessageBox(0, "错误") ;
         box.setText(this.errorMessage);
         box.show();
      } else {

        MessageBox box = new MessageBox(0, "错误") ;
         box.setText(this.errorMessage);
         box.show();
      }
      // Shown once: state 5, like the error panel's later frames, only hands over to the session.
      setState(5);
      boolean bool = this.loader.proceed();
      return bool;
    }
    if (this.state == 5) {
      boolean bool = this.loader.proceed();
      return bool;
    }
    // State 4 is set by the loader after the countdown. With no authentication data the game goes
    // straight to the main panel.
    if (this.state == 4) {
      if (this.saveData == null){
         this.loader.setScreen(this.game.mainPanel);
      }
      else if (Integer.parseInt(StringUtil.split(new String(this.saveData),
          "\n") [1]) > 100) {

        // Setting the boot counter to 1 makes the next run() decrement it to 0 and authenticate
        // again. For example, saveData "x\n150" gives 150, which is above 100, and takes this
        // branch.
        this.game.record.ints[5] = 1;
         this.game.save();
         this.loader.show(FacilityPanel.create("进行游戏升级"));

         setState(5);
      } else{
         this.loader.setScreen(this.game.mainPanel);
      }
    }
    // Paces the update loop at about 20 frames a second.
    Thread.sleep(50L);
    return true;
  }

  @Override
  public final boolean exit() {
     super.exit();
    if (this.screen != null) {
       this.screen.dispose();
    }
    // Nulling the sheet lets update() skip animating it after exit.
    this.screen = null;
    return true;
  }
  @Override
  public final void run() {
    try {
      // Resetting the counters hides the bar until state 1 sets the total.
      this.totalSteps = 0;this.stepsDone = 0;
      if (this.state == 0) {
        // Construct these once before loading starts
        new FacilityPanel();
        new FacilityPanel();
        new EndingForm();
        new Message();
        new Unit(null);
        new CityMap(0);
        new Tile(null);
        new InputDialog();
        new Widget();
        new Message();
        new Floor(null, 0, 0, 0);
        new Unit2(null);
        try {

          // Raises ints[0] to at least 100 and saves it before the boot counter changes.
          if (this.game.record.ints[0] < 100) {
            this.game.record.ints[0] = 100;
             this.game.save();
          }
          // ints[5] counts boots down to the next authentication. After authentication it is reset
          // to 30, and the 30th boot after that reaches 0 and authenticates again.
          this.game.record.ints[5] --;
           this.game.save();
          if (this.game.record.ints[5]<= 0){
             setState(2);
          }
          else{
             setState(1);
          }
        } catch (Exception e) {
          this.error = e;
          errorMessage = "读取失败。";
           setState(3);
          return;
        }

      }
      // The checks run in this order so that one pass can go from state 0 through authentication
      // into loading.
      if (this.state == 2) {
        try {
          // The returned text is kept for the countdown choice and the upgrade test in update().
          // On failure the game supplies the error text.
          this.saveData = this.game.authenticate("-1",  "0");
          this.game.record.ints[5] = 30;
           this.game.save();
           setState(1);
        } catch (Exception e) {
          this.error = e;
          this.errorMessage = Game.getErrorMessage();
           setState(3);
          return;
        }

      }
      if (this.state == 1) {
        try {
          // There are 30 increments below: 17 while reading the archive and 13 for the sprite
          // sheets. The bar therefore reaches full width only when all of them are done.
          this.totalSteps = 30;
          this.stepsDone = 0;
          // Main sprites are dropped first, so if loading fails the error path in update() falls
          // back to a message box.
          if (this.game.mainSprites != null) {
             this.game.mainSprites.dispose();
             this.game.mainSprites = null;
          }
          ResourcePool pool = ResourcePool.get(1);
          byte[] data = pool.read(0);
          this.stepsDone += 1;
          Archive archive = new Archive(data);
          try {
            InputStream manualStream = archive.open("manual.txt");
            try {
              data = StreamIO.readFully(manualStream);
              // Each text resource is a single string split on "|", with one piece per entry.
              this.game.hints = StringUtil.split(new String(data),"|");
            } finally {
              if (manualStream != null)
                manualStream.close();
            }
            this.stepsDone += 1;
            InputStream textStream = null;
            try {
              textStream = archive.open("talk.txt");
              data = StreamIO.readFully(textStream);
              Game.talks = StringUtil.split(new String(data),"|");
            } finally {
              if (textStream != null)
                textStream.close();
            }
            this.stepsDone += 1;
            textStream = null;
            try {
              textStream = archive.open("news.txt");
              data = StreamIO.readFully(textStream);
              String[] newsLines = StringUtil.split(new String(data),"|");
              this.game.newsIds = new int[newsLines.length];
              this.game.newsTitles = new String[newsLines.length];
              this.game.newsBodies = new String[newsLines.length];
              for (int i = 0;i < newsLines.length; i ++) {
                // Each news record holds id, title and body separated by tabs. For example,
                // "7\tSale\tText" gives id 7. A record with fewer than three fields, or a
                // non-numeric id, throws and leads to state 3.
                String[] fields = StringUtil.split(newsLines[i],"\t");
                this.game.newsIds[i] = Integer.parseInt(fields[0]);
                this.game.newsTitles[i] = fields[1];
                this.game.newsBodies[i] = fields[2];
              }
            } finally {
              if (textStream != null)
                textStream.close();
            }
            this.stepsDone += 1;
            Vector eventList = new Vector();
            String[] eventLines = StringUtil.readLines(archive,"events.txt",false);
             game.events = (new GameEvent[eventLines.length]);
            for (int i = 0;i < eventLines.length; i ++){
               this.game.events[i] = new GameEvent(eventLines[i]);
              // An event goes into activeEvents when it has no actions or when its first action
              // starts with a nonzero value. The tests read the array before it is reordered.
              if ((this.game.events[i].actions.length == 0) || (this.game.events[i].actions.length == 0)
                  || (this.game.events[i].actions[0][0] != 0)){
                eventList.addElement(this.game.events[i]);
              }
            }
             // activeEvents keeps the same event objects in file order, while events is replaced
             // by the reordered array.
             this.game.events = ( (GameEvent[])  Game.reorder(this.game.events, 3));
            this.game.activeEvents = (new GameEvent[eventList.size()]);
            for (int i = 0;i < this.game.activeEvents.length; i ++)
              this.game.activeEvents[i] = ( (GameEvent)  eventList.elementAt(i));
            this.stepsDone += 1;
            InputStream messageStream = null;
            try {
              messageStream = archive.open("evtmsgs.txt");
              data = StreamIO.readFully(messageStream);
              this.game.eventMessages = StringUtil.split(new String(data),"|");
            } finally {
              if (messageStream != null)
                messageStream.close();
            }
            this.stepsDone += 1;
            messageStream = null;
            try {
              messageStream = archive.open("strtbl.txt");
              data = StreamIO.readFully(messageStream);
               GameEvent.loadStrings(new String(data));
            } finally {
              if (messageStream != null)
                messageStream.close();
            }
            this.stepsDone += 1;
             this.game.charaLines = StringUtil.readLines(archive,"charas.txt",false);
             this.game.buildingTypes = (new BuildingType[this.game.charaLines.length]);
            for (int i = 0;i < this.game.charaLines.length; i ++)
               this.game.buildingTypes[i] = new BuildingType(i, game.charaLines[i]);
             game.buildingTypes = ( (BuildingType[])  Game.reorder(this.game.buildingTypes,1));
            // specialChara becomes the position, in the reordered array, of the first type with
            // flag 256. If no type has the flag, the previous value stays.
            for (int i = 0;i < this.game.buildingTypes.length; i ++){
               if (this.game.buildingTypes[i].hasFlag(256)) {
                 Game.specialChara = i;
                break;
              }
            }
            this.stepsDone += 1;
            String[] chipLines = StringUtil.readLines(archive, "chips.txt", false);
             game.facilities = (new Building2[chipLines.length]);
            for (int i = 0;i < this.game.facilities.length; i ++)
               this.game.facilities[i] = new Building2(i, chipLines[i]);
             game.facilities = ( (Building2[])  Game.reorder(this.game.facilities, 2));
            Vector chipList = new Vector();
            for (int i = 0;i < this.game.facilities.length; i ++){
              if (( this.game.facilities[i] != null) && (this.game.facilities[i].hasFlag(16384))) {
                 chipList.addElement(new Integer(i));
              }
            }
             // specialChips lists the facility positions that have flag 16384, and
             // specialChipIndex maps each position back to its slot in that list, with -1 for the
             // rest. If facilities 3 and 7 have the flag, specialChips is {3, 7} and
             // specialChipIndex[7] is 1.
             this.game.specialChips = Game.toIntArray(chipList);
             this.game.specialChipIndex = (new int[this.game.facilities.length]);
            for (int i = 0; i < this.game.specialChipIndex.length; i++)
               this.game.specialChipIndex[i] = -1;
            for (int i = 0; i < this.game.specialChips.length; i++){
               this.game.specialChipIndex[this.game.specialChips[i]] = i;
            }
            this.stepsDone += 1;
            String[] countryLines = StringUtil.readLines(archive, "countries.txt", false);
             game.cards = (new Card[countryLines.length]);
            for (int i = 0; i < this.game.cards.length; i++)
               this.game.cards[i] = new Card(countryLines[i]);
             game.cards = ( (Card[])  Game.reorder(this.game.cards, 5));
            this.stepsDone += 1;
            String[] areaLines = StringUtil.readLines(archive, "areas.txt", false);
             game.areas = (new Port[areaLines.length]);
            for (int i = 0;i < this.game.areas.length; i ++){
               this.game.areas[i] = new Port(areaLines[i]);
            }
             game.areas = ( (Port[])  Game.reorder(this.game.areas,6));
            this.stepsDone += 1;
            String[] itemLines = StringUtil.readLines(archive,"items.txt",false);
             game.clues = (new Clue[itemLines.length]);
            for (int i = 0;i < itemLines.length; i ++)
               this.game.clues[i] = new Clue(i, itemLines[i]);
             game.clues = ( (Clue[])  Game.reorder(this.game.clues, 4));
            this.stepsDone += 1;
            String[] excursionLines = StringUtil.readLines(archive, "excursionEvents.txt", false);
             game.excursionEvents = (new ExcursionEvent[excursionLines.length]);
            for (int i = 0;i < excursionLines.length; i ++)
              this.game.excursionEvents[i] = new ExcursionEvent(i, excursionLines[i]);
            this.stepsDone += 1;
            String[] categoryLines = StringUtil.readLines(archive,"category.txt",false);
             game.categories = (new Category[categoryLines.length]);
            for (int i = 0;i < categoryLines.length; i ++)
              this.game.categories[i] = new Category(i, categoryLines[i]);
             game.categories = ( (Category[])  Game.reorder(this.game.categories, 0));
            this.stepsDone += 1;
            String[] investLines = StringUtil.readLines(archive, "invests.txt", false);
             game.buildings = (new Building[investLines.length]);
            for (int i = 0;i < investLines.length; i ++)
              this.game.buildings[i] = new Building(i, investLines[i]);
            this.stepsDone += 1;
            String[] affinityLines = StringUtil.readLines(archive,"affinities.txt",false);
             game.affinities = (new Affinity[affinityLines.length]);
            for (int i = 0;i < affinityLines.length; i ++)
              this.game.affinities[i] = new Affinity(i, affinityLines[i]);
            this.stepsDone += 1;
            String[] bonusLines = StringUtil.readLines(archive, "bonus.txt", false);
            this.game.locations = (new Location[bonusLines.length]);
            for (int i = 0;i < bonusLines.length; i ++)
              this.game.locations[i] = new Location(i, bonusLines[i]);
            this.stepsDone += 1;
            String[] rankingLines = StringUtil.readLines(archive, "ranking.txt", false);
             game.rankings = (new Ranking[rankingLines.length]);
            for (int i = 0;i < rankingLines.length; i ++)
              this.game.rankings[i] = new Ranking(i, rankingLines[i]);
          } finally {
            // The archive is closed even when a table fails to parse.
            archive.close();
          }
          // Each sheet is disposed before it is replaced, so a repeated load does not keep the old
          // one alive.
          if (this.game.mainSprites != null) {
             this.game.mainSprites.dispose();
          }
          this.game.mainSprites = new SpriteSet();
          this.game.mainSprites.load(ResourcePool.load(1, 1));
          this.stepsDone += 1;
          if (this.game.iconSheet != null) {
             this.game.iconSheet.dispose();
          }
          this.game.iconSheet = new SpriteSet();
          this.game.iconSheet.load(ResourcePool.load(1, 8));
          this.stepsDone += 1;
          if (this.game.tileSprites != null) {
             this.game.tileSprites.dispose();
          }
          this.game.tileSprites = new SpriteSet();
          this.game.tileSprites.load(ResourcePool.load(1, 6));
          this.stepsDone += 1;
          // The tile sheet is built from two resources loaded into the same SpriteSet, each
          // counted as its own step.
          this.game.tileSprites.load(ResourcePool.load(1, 16));
          this.stepsDone += 1;
          if (this.game.objectSprites != null) {
             this.game.objectSprites.dispose();
          }
          this.game.objectSprites = new SpriteSet();
          this.game.objectSprites.load(ResourcePool.load(1, 7));
          this.stepsDone += 1;
          if (this.game.charaSprites != null) {
             this.game.charaSprites.dispose();
          }
          this.game.charaSprites = new SpriteSet();
          this.game.charaSprites.load(ResourcePool.load(1, 10));
          // For each character frame, the last part in layer 0 whose element 1 is 0 gives the
          // offset, as the negative of its element 7; a part value of 12 gives -12. Frames with no
          // such part keep 0.
          this.game.charaOffsets = new int[this.game.charaSprites.frames.length];
          for (int i = 0; i < this.game.charaOffsets.length; i++) {
            int[][] parts = this.game.charaSprites.frames[i].getParts(0);
            for (int j = 0; j < parts.length; j++) {
              if (parts[j][1] == 0) {
                this.game.charaOffsets[i] = -parts[j][7];
              }
            }
          }
          this.stepsDone += 1;
          if (this.game.faceSprites != null) {
             this.game.faceSprites.dispose();
          }
          this.game.faceSprites = new SpriteSet();
          this.game.faceSprites.load(ResourcePool.load(1, 11));
          this.stepsDone += 1;
          if (this.game.sprites != null) {
             this.game.sprites.dispose();
          }
          this.game.sprites = new SpriteSet();
          this.game.sprites.load(ResourcePool.load(1, 5));
          this.stepsDone += 1;
          if (this.game.effectSprites != null) {
             this.game.effectSprites.dispose();
          }
          this.game.effectSprites = new SpriteSet();
          this.game.effectSprites.load(ResourcePool.load(1, 12));
          this.stepsDone += 1;
          if (this.game.vehicleSprites != null) {
             this.game.vehicleSprites.dispose();
          }
          this.game.vehicleSprites = new SpriteSet();
          this.game.vehicleSprites.load(AssetLoader.load(3, false, "vehicle2.dat"));
          this.stepsDone += 1;
          // Lite mode skips the map sheet, but the step is still counted so the bar still reaches
          // 30.
          if (!Game.liteMode) {
            if (this.game.mapSprites != null) {
               this.game.mapSprites.dispose();
            }
            this.game.mapSprites = new SpriteSet();
            this.game.mapSprites.load(ResourcePool.load(1, 14));
          }
          this.stepsDone += 1;
          if (this.game.menuSprites != null) {
             this.game.menuSprites.dispose();
          }
          this.game.menuSprites = new SpriteSet();
          this.game.menuSprites.load(ResourcePool.load(1, 15));
          this.stepsDone += 1;
          if (this.game.buildingSprites != null) {
             this.game.buildingSprites.dispose();
          }
          this.game.buildingSprites = null;
          this.game.buildingSprites = new SpriteSet();
          this.game.buildingSprites.load(Game.spriteData[1][4]);
          // Every listed loop frame gets mode 0, and nonzero entries also get loop -1. The fixed
          // frames are set afterwards, so a frame on both lists ends in mode 1.
          for (int i = 0; i < Game.loopFrames.length; i++) {
            if (Game.loopFrames[i] != 0) {
              this.game.buildingSprites.frames[Game.loopFrames[i]].setLoop(-1);
            }
            this.game.buildingSprites.frames[Game.loopFrames[i]].setMode(0);
          }
          for (int i = 0; i < Game.fixedFrames.length; i++) {
            this.game.buildingSprites.frames[Game.fixedFrames[i]].setMode(1);
          }
          this.stepsDone += 1;
          // Runs only after every table and sprite sheet above is in place.
          GameSetup.initialize();
          // Create empty save blocks sized to the loaded tables
          if (this.game.record.blocks[0].length == 0) {
            this.game.record.blocks[0] = new byte[this.game.buildingTypes.length];
          }
          // A new country block marks the first card with 1, and each block is created only when
          // empty so existing progress is kept.
          if (this.game.record.blocks[3].length == 0) {
            this.game.record.blocks[3] = new byte[this.game.cards.length];
            this.game.record.blocks[3][0] = 1;
          }
          if (this.game.record.blocks[4].length == 0) {
            this.game.record.blocks[4] = new byte[this.game.facilities.length];
          }
          if (this.game.record.blocks[7].length == 0) {
            this.game.record.blocks[7] = new byte[this.game.clues.length];
          }
          // One score per card. Saved scores are read from block 6 as longs, one per card, in card
          // order.
          this.game.countryScores = new long[this.game.cards.length];
          if (this.game.record.blocks[6].length > 0) {
            ByteArrayInputStream in = null;
            try {
              in = new ByteArrayInputStream(this.game.record.blocks[6]);
              for (int i = 0; i < this.game.countryScores.length; i++) {
                this.game.countryScores[i] = StreamIO.readLong(in);
              }
            } finally {
              if (in != null) {
                in.close();
              }
            }
          }
          // With no saved block, every location starts at level 0 and not received, except flag-2
          // locations, which start at level 1.
          if (this.game.record.blocks[1].length == 0) {
            for (int i = 0; i < this.game.locations.length; i++) {
              Location bonus = this.game.locations[i];
              bonus.received = false;
              bonus.setLevel(0);
              if (bonus.hasFlag(2)) {
                bonus.setLevel(1);
                bonus.received = false;
              }
            }
          } else {
            ByteArrayInputStream in = new ByteArrayInputStream(this.game.record.blocks[1]);
            // The block starts with a count byte, followed by a level byte and a received flag for
            // each location. The loop stops at whichever is smaller, the stored count or the table
            // size; extra stored entries are ignored and missing ones keep their defaults.
            byte count = StreamIO.readByte(in);
            for (int i = 0; i < count && i < this.game.locations.length; i++) {
              Location bonus = this.game.locations[i];
              bonus.level = StreamIO.readByte(in);
              bonus.received = StreamIO.readBoolean(in);
            }
            in.close();
          }
          // Saves the blocks just created or sized so later boots find them filled.
          this.game.save();
        } catch (Exception e) {
          this.error = e;
          System.out.println(this.error + "");
           this.errorMessage = "读取失败。";
           setState(3);
          return;
        }
      }
      try {
         // Five 50 ms sleeps hold the finished screen for about a quarter of a second. The wait is
         // skipped when the data's second line is above 100 or cannot be read; a one-line
         // saveData, for example, throws and also gives 0.
         this.delay = 5;
        if (this.saveData != null) {
          if (Integer.parseInt(StringUtil.split(new String(this.saveData),
              "\n") [1])
              > 100)
            this.delay = 0;
        }
      } catch (Exception e) {
         this.delay = 0;
      }
      while (this.delay > 0) {
        try {
          Thread.sleep(50L);
        } catch (InterruptedException e) {}
        this.delay -= 1;
        // This key cuts the remaining wait short.
        if (this.input.isPressed(1048576)) {
           this.delay = 0;
        }
      }

      // Reached only when no branch returned on error, so the UI sees state 4 only after a full
      // load.
      setState(4);
    } finally {
       // Runs on every exit path, including the early returns on error.
       this.loaderThread = null;
    }
  }
  @Override
  public final String toString() {
    // Includes the state number, for example "BootForm:4".
    return "BootForm:" + this.state;
  }
}
