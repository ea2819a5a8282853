package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import app.data.Affinity;
import app.data.Building;
import app.data.Building2;
import app.data.BuildingType;
import app.data.Card;
import app.data.Category;
import app.data.Clue;
import app.data.ExcursionEvent;
import app.data.GameEvent;
import app.data.Guest;
import app.data.Location;
import app.data.Port;
import app.data.Ranking;
import app.data.Reward;
import app.data.ScheduledEvent;
import app.data.Segment;
import app.game.Cell;
import app.game.CityMap;
import app.game.Message;
import app.game.Slot;
import app.game.Tile;
import app.game.Unit;
import app.game.Unit2;
import app.screen.BasePanel;
import app.screen.BoardScreen;
import app.screen.FacilityPanel;
import app.screen.Session;
import kairo.android.graphics.layout.DisplayScale;
import kairo.android.resource.AssetLoader;
import kairo.android.resource.ResourcePool;
import kairo.android.ui.Graphics;
import kairo.android.ui.Image;
import kairo.android.ui.Sprite;
import kairo.android.ui.SpriteSet;
import kairo.android.ui.TextBox;
import kairo.android.ui.UiManager;
import kairo.android.util.Lang;
import kairo.android.util.SaveData;
import kairo.android.util.StreamIO;
import kairo.android.util.StringUtil;

/**
 * The game's central object: the persistent record, the per-game store, the tables the boot loads,
 * the sprite sets, the two maps (0 ship, 1 port) with their walkers, and the helpers the model and
 * the screens share. There is one instance, made by getInstance.
 */
public final class Game {
	/** Moves by direction: 0 up, 1 right, 2 down, 3 left, as {dx, dy}. */
	public static final int[][] dirOffsets = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};
	/** The moves of the route search, and the direction code of each. */
	public static final int[][] moveOffsets = dirOffsets;
	public static final int[] moveDirs = {0, 1, 2, 3};
	/**
	 * Per animated sprite: [1] ticks per frame, [2] first of its four facing sprites (-1: one
	 * sprite for all facings).
	 */
	public static int[][] itemTable = new int[64][];
	/** Soft-key commands by index: the table hands each index on as its own command number. */
	public static int[] softKeyLabels = new int[32];
	/** Lines of talk.txt, one conversation each. */
	public static String[] talks = new String[0];
	/** First character type with flag 256. */
	public static int specialChara;
	/** Skips the background set at boot. */
	public static boolean liteMode;
	/** [1][4] is the building sprite set resource. */
	public static byte[][][] spriteData;
	/** Building animations set to loop, and set to hold, at boot. */
	public static int[] loopFrames = {};
	public static int[] fixedFrames = {};
	/** {?, facility id} rows recorded as seen at the end of a game. */
	public static int[][] presets = {};
	/** {type, facility id} rows: in the first November the first row whose facility is not built once has its type join. */
	public static int[][] CHOICE_TABLE = {{2, 138}};
	/** Per star rank: {full stars, half star, score threshold}; the last is the 2000 points a review's total is ranked against (53). */
	public static int[][] tierRanges = {{0, 0, 333}, {1, 0, 667}, {2, 0, 1000}, {3, 0, 1333}, {4, 0, 1667}, {5, 0, 2000}};
	public static int[] starBonus = {0, 1000, 2000, 4000, 8000, 16000};
	public static String[] rankNames = {"无星", "一星", "二星", "三星", "四星", "五星"};
	/** Rows of the monthly ledger; flag 1 shows the income column, 2 the expense column (ledgerFlags[7]: the total row). */
	public static String[] ledgerLabels = {"客房", "设施", "建设", "维护", "投资", "奖励", "其他"};
	public static int[] ledgerFlags = {1, 1, 2, 2, 2, 1, 3, 3};
	public static int activeIndex;
	public static int selectColor = Graphics.rgb(230, 80, 0);
	/** Panels load the shared overlay set when they open and free it when they close. */
	public static boolean freeImages = true;
	/** Sizes of a game's store: ints, longs, strings, blocks. */
	public static int viewW = 96, viewH = 4, viewX = 8, viewY = 1;
	private static Game instance;
	private static final Random random = new Random();
	/** Key code that carries a fired soft-key command through UiManager's frames. */
	private static final int COMMAND_KEY = 1 << 30;

	/** Persistent across games (pool 0 entry 0); per-game store (saved by saveGame). */
	public SaveData record;
	public SaveData vars;
	public String saveError;
	private boolean initialized;
	private int command;

	// Tables loaded by the boot
	public String[] hints = new String[0];
	public int[] newsIds = new int[0];
	public String[] newsTitles = new String[0];
	public String[] newsBodies = new String[0];
	public GameEvent[] events = new GameEvent[0];
	public GameEvent[] activeEvents = new GameEvent[0];
	public String[] eventMessages = new String[0];
	public String[] charaLines = new String[0];
	public BuildingType[] buildingTypes = new BuildingType[0];
	public Building2[] facilities = new Building2[0];
	public int[] specialChips = new int[0];
	public int[] specialChipIndex = new int[0];
	public Card[] cards = new Card[0];
	public Port[] areas = new Port[0];
	public Clue[] clues = new Clue[0];
	public ExcursionEvent[] excursionEvents = new ExcursionEvent[0];
	public Category[] categories = new Category[0];
	public Building[] buildings = new Building[0];
	public Affinity[] affinities = new Affinity[0];
	public Location[] locations = new Location[0];
	public Ranking[] rankings = new Ranking[0];
	public long[] countryScores = new long[0];
	public Reward[] rewards = new Reward[0];
	public Guest[] guests = new Guest[0];
	public Entry[] equipment = new Entry[0];
	public Entry[] milestones = new Entry[0];
	public Entry[] gauges = {new Entry(), new Entry()};
	public Entry[] progressItems = new Entry[0];
	/** The customer segments: one per stat slot, two to an age group (Segment.grid). */
	public Segment[] segments = new Segment[8];
	public String[] typeNames = new String[0];

	// Sprite sets
	public SpriteSet mainSprites;
	public SpriteSet iconSheet;
	public SpriteSet tileSprites;
	public SpriteSet objectSprites;
	public SpriteSet charaSprites;
	public int[] charaOffsets = new int[0];
	public SpriteSet faceSprites;
	public SpriteSet sprites;
	public SpriteSet effectSprites;
	public SpriteSet vehicleSprites;
	public SpriteSet mapSprites;
	public SpriteSet menuSprites;
	public SpriteSet buildingSprites;
	public SpriteSet overlay;

	// Panels and scene buffers
	public BoardScreen boardScreen;
	public BasePanel menuForm;
	/** The screen the boot hands over to: the board, or for a new game first its start country (GameSetup). */
	public BasePanel mainPanel;
	public Image sceneImage, sceneBack, mapImage;
	public Graphics sceneGraphics, sceneBackGraphics, mapGraphics;
	public Image[] bufferImages;
	public Graphics[] bufferGraphics;

	// The game in play
	public CityMap[] maps = new CityMap[2];
	public Vector activeUnits = new Vector();
	public Slot[] aiStates;
	public View ui = new View();
	public Clock clock = new Clock();
	public Data gameData = new Data();
	public int currentIndex;
	/** The month's phase (phaseOf), which the board sets each frame: 1 travel (isTravelMode), 3 the noon rule spares reviewers that are kept aboard. */
	public int phase;
	public int selectedUnitId = -1;
	public Object selectedObject;
	public int hoverRow = -1, hoverCol = -1;
	public int stageIndex;
	public int[] stageProgress = new int[8];
	public int[] passengerSlots = {0, 0};
	public int[] tourRoute = {-1, -1};
	public int[] markIds = new int[4];
	public int[] buildingStock = new int[0];
	public int[] typeLimits = new int[0];
	public int[] bonusCounts = new int[0];
	public int[] buildLimits = new int[0];
	public int[] itemTotals = new int[0];
	public int[][][] eventTimes = new int[2][4][8];
	public long[][][] ledger = new long[2][2][8];
	public int[] seasonTotals = new int[4];
	/** The reviewer under review (53's OK, selectType): its ranking, and its character type, which 50 draws. */
	public int regionIndex;
	/**
	 * The review's favoured facility category: a reviewer's uses of it weigh five times in its
	 * choice (Unit), and 50 adds slotRates[activeSlot] * 20 to its row. Nothing names a source
	 * for it or for slotRates: category 0 and no bonus.
	 */
	public int activeSlot;
	public int buildingIndex;
	public int dragIndex;
	public int[] bestStars = new int[8];
	public int[] bestScores = new int[8];
	public int[] reviewCounts = new int[8];
	public int[][] prevScores = new int[8][4];
	/** Per facility category, a row of the review (50): the cap of its score, and its score (Unit.computeDamage). */
	public int[] maxScores = new int[4];
	public int[] maxCounts = new int[4];
	public int[] slotRates = new int[8];
	public int[] timings = new int[3];
	public ScheduledEvent pendingEvent;
	public Vector extraRecords = new Vector();
	public Vector renderQueue = new Vector();
	public Vector redrawQueue = new Vector();
	public Vector lootQueue = new Vector();
	public Vector effects = new Vector();
	public Vector arrivalQueue = new Vector();
	public Vector scheduledEvents = new Vector();
	public Vector pendingMessages = new Vector();
	public Vector messageQueue = new Vector();
	public Vector pendingTasks = new Vector();
	private Hashtable windows = new Hashtable();
	/** The tables (writeTables) as the boot loaded them, which every new game starts from. */
	private byte[] bootTables;
	private Vector[] drawLists = new Vector[4];
	private int[][][] layers = new int[4][][];
	private Vector layerParents = new Vector();

	static {
		for (int i = 0; i < itemTable.length; i++) {
			itemTable[i] = new int[] {i, 4, -1};
		}
		for (int i = 0; i < softKeyLabels.length; i++) {
			softKeyLabels[i] = i;
		}
	}

	private Game() {
		record = new SaveData(16, 1, 1, 8);
		vars = newStore();
		spriteData = new byte[][][] {{}, {null, null, null, null, ResourcePool.load(1, 4)}};
		for (int i = 0; i < drawLists.length; i++) {
			drawLists[i] = new Vector();
			layers[i] = new int[0][];
		}
		for (int i = 0; i < segments.length; i++) {
			segments[i] = new Segment();
			segments[i].id = i;
			segments[i].ageGroup = i / 2;
		}
		try {
			byte[] data = ResourcePool.get(0).read(0);
			if (data.length > 0 && data[0] == 1) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
				readStore(in, record);
				initialized = true;
				int[] settings = readRow(in);
				System.arraycopy(settings, 0, BasePanel.settings, 0, settings.length);
			}
		} catch (IOException | UncheckedIOException e) {
			// No record on this device yet: the boot initializes one.
		}
	}

	public static Game getInstance() {
		if (instance == null) {
			instance = new Game();
		}
		return instance;
	}

	// ------------------------------------------------------------------ record and saved games

	public boolean isInitialized() {
		return initialized;
	}

	/** A fresh record; its boot countdown is 0, so the first boot authenticates. */
	public void initialize() {
		record = new SaveData(16, 1, 1, 8);
		record.strings[0] = "";
	}

	/**
	 * Writes the record to pool 0 entry 0, with the bonus levels in block 1 and the country
	 * scores in block 6, then the settings (BasePanel.settings), which the constructor reads back.
	 */
	public void save() {
		try {
			if (locations.length > 0) {
				ByteArrayOutputStream levels = new ByteArrayOutputStream();
				StreamIO.writeByte(levels, (byte) locations.length);
				for (int i = 0; i < locations.length; i++) {
					StreamIO.writeByte(levels, (byte) locations[i].level);
					StreamIO.writeBoolean(levels, locations[i].received);
				}
				record.blocks[1] = levels.toByteArray();
			}
			if (countryScores.length > 0) {
				ByteArrayOutputStream scores = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(scores);
				for (int i = 0; i < countryScores.length; i++) {
					out.writeLong(countryScores[i]);
				}
				record.blocks[6] = scores.toByteArray();
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(1);
			writeStore(out, record);
			writeRow(out, BasePanel.settings);
			ResourcePool.get(0).write(0, bytes.toByteArray());
			initialized = true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public long getHighScore() {
		return record.longs[0];
	}

	public void setHighScore(long score) {
		record.longs[0] = score;
	}

	/** The licence check. Its server is not here, so this stand-in always refuses. */
	public byte[] authenticate(String user, String key) throws Exception {
		throw new IOException(getErrorMessage());
	}

	public static String getErrorMessage() {
		return "认证失败。";
	}

	/**
	 * A new game: the boot's tables, a fresh store and the ship and port maps built from their initial layouts
	 * (assets map0.dat and map1.dat); the ship docks at its home port, with its purser aboard; the
	 * board shows the ship's first deck, the home port's
	 * country is open (status 2) for the route, each character type of flag 256 (a reviewer) is a guest
	 * for a day, not booked (status 0) until 53 chooses it (selectType), the build
	 * menu's facilities (flag 65536) that wait for no event can be built (status 1), and the shop's
	 * goods (kind 1), the facilities' programmes and the investment plans are on offer (status 1).
	 */
	public void newGame() {
		vars = newStore();
		resetGame();
		try {
			readTables(new DataInputStream(new ByteArrayInputStream(bootTables)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		maps[0] = createMap(0);
		maps[1] = createMap(1);
		setDestination(homePortId(), false);
		vars.ints[37] = maps[0].getLevelCount();
		cards[homePortId()].prepare();
		Vector booked = new Vector();
		for (int i = 0; i < buildingTypes.length; i++) {
			if (buildingTypes[i].hasFlag(256)) {
				Guest guest = new Guest();
				guest.id = booked.size();
				guest.days = 1;
				guest.bookingType = 1;
				guest.characterType = i;
				booked.addElement(guest);
			}
		}
		guests = (Guest[]) booked.toArray(new Guest[booked.size()]);
		for (int i = 0; i < facilities.length; i++) {
			if (facilities[i].hasFlag(65536) && facilities[i].requirements.length == 0) {
				facilities[i].status = 1;
			}
		}
		for (int i = 0; i < clues.length; i++) {
			if (clues[i].matches(1)) {
				clues[i].status = 1;
			}
		}
		for (int i = 0; i < facilities.length; i++) {
			for (int j = 0; j < facilities[i].programs.length; j++) {
				clues[facilities[i].programs[j]].status = 1;
			}
		}
		for (int i = 0; i < buildings.length; i++) {
			buildings[i].status = 1;
		}
	}

	/**
	 * Builds map index from its initial layout, the asset "map" + index + ".dat": its floors
	 * (CityMap.loadCompressed), then, as CityMap.load reads them, its marker cells, its map count
	 * and its voyage schedule (the gangway's tiles, none due: countdown -1).
	 */
	private CityMap createMap(int index) {
		byte[] data = AssetLoader.load(3, false, "map" + index + ".dat");
		CityMap map = new CityMap(index);
		map.loadCompressed(data);
		int end = 3 + data[0] * (data[1] * data[2] * 2 + 12);
		ByteArrayInputStream in = new ByteArrayInputStream(data, end, data.length - end);
		map.resourceCounts = new int[StreamIO.readByte(in)][3];
		for (int i = 0; i < map.resourceCounts.length; i++) {
			for (int j = 0; j < 3; j++) {
				map.resourceCounts[i][j] = StreamIO.readByte(in);
			}
		}
		map.mapCount = StreamIO.readInt(in);
		map.mapLinks = new int[StreamIO.readInt(in)][];
		for (int i = 0; i < map.mapLinks.length; i++) {
			map.mapLinks[i] = new int[StreamIO.readInt(in)];
			for (int j = 0; j < map.mapLinks[i].length; j++) {
				map.mapLinks[i][j] = StreamIO.readInt(in);
			}
		}
		return map;
	}

	/** Every map's schedule falls due: phase 2 places its tiles, phase 5 clears them. */
	private void scheduleTiles() {
		for (int m = 0; m < maps.length; m++) {
			for (int i = 0; maps[m] != null && i < maps[m].mapLinks.length; i++) {
				maps[m].mapLinks[i][0] = 0;
			}
		}
	}

	public void saveGame() throws IOException {
		saveGame(false);
	}

	/**
	 * Writes the whole game to pool 0 entry 1: the store, each map, the names the walkers' usage
	 * logs index (extraRecords, which their save fills), then every walker in
	 * activeUnits order (the order the facilities saved their children by), then the facility
	 * types' item counts. The board's automatic
	 * saves and the menu's write the same game. On failure saveError names the part that failed.
	 */
	public void saveGame(boolean auto) throws IOException {
		saveError = "store";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(1);
		writeStore(out, vars);
		for (int m = 0; m < maps.length; m++) {
			saveError = "map " + m;
			out.writeBoolean(maps[m] != null);
			if (maps[m] != null) {
				maps[m].save(out);
			}
		}
		ByteArrayOutputStream walkers = new ByteArrayOutputStream();
		for (int i = 0; i < activeUnits.size(); i++) {
			saveError = "unit " + i;
			((Unit) activeUnits.elementAt(i)).save(walkers);
		}
		out.writeShort(extraRecords.size());
		for (int i = 0; i < extraRecords.size(); i++) {
			out.writeUTF((String) extraRecords.elementAt(i));
		}
		out.writeShort(activeUnits.size());
		walkers.writeTo(out);
		saveError = "facility levels";
		out.writeShort(facilities.length);
		for (int i = 0; i < facilities.length; i++) {
			out.writeShort(facilities[i].itemCounts.length);
			out.write(facilities[i].itemCounts);
		}
		saveError = "tables";
		writeTables(out);
		saveError = "write";
		ResourcePool.get(0).write(1, bytes.toByteArray());
		saveError = null;
	}

	/**
	 * Reads the game saveGame wrote: maps, the log names, then walkers into activeUnits, then their links, the
	 * facility types' item counts and the tables' runtime values, then each map's facilities.
	 * False when there is none.
	 */
	public boolean loadGame() {
		byte[] data;
		try {
			data = ResourcePool.get(0).read(1);
		} catch (UncheckedIOException e) {
			return false;
		}
		if (data.length == 0 || data[0] != 1) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
			vars = newStore();
			readStore(in, vars);
			resetGame();
			for (int m = 0; m < maps.length; m++) {
				maps[m] = null;
				if (in.readBoolean()) {
					maps[m] = new CityMap(m);
					maps[m].load(in);
				}
			}
			extraRecords.removeAllElements();
			for (int i = in.readShort(); i > 0; i--) {
				extraRecords.addElement(in.readUTF());
			}
			int count = in.readShort();
			for (int i = 0; i < count; i++) {
				Unit unit = new Unit(null);
				unit.load(in);
				addUnit(unit);
			}
			for (int i = 0; i < activeUnits.size(); i++) {
				((Unit) activeUnits.elementAt(i)).restoreLinks();
			}
			count = in.readShort();
			for (int i = 0; i < count; i++) {
				byte[] levels = new byte[in.readShort()];
				in.readFully(levels);
				System.arraycopy(levels, 0, facilities[i].itemCounts, 0, min(levels.length, clues.length));
			}
			readTables(in);
			for (int m = 0; m < maps.length; m++) {
				if (maps[m] != null) {
					maps[m].refreshUnits();
				}
			}
			return true;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The store of a new game: ints, longs (0 money), strings (0 player name), event flags. The
	 * ship docks at its home port (card 0, voyage phase 2).
	 */
	private static SaveData newStore() {
		SaveData store = new SaveData(viewW, viewH, viewX, viewY);
		Arrays.fill(store.strings, "");
		store.blocks[0] = new byte[256];
		store.longs[0] = 300000;
		store.ints[45] = 2;
		store.ints[40] = -1;
		store.ints[55] = -1;
		store.ints[72] = -1;
		return store;
	}

	/**
	 * Empties the walkers, the queues and the message windows, and sizes the per-game tables to the
	 * loaded ones. The first call, before any game has changed the tables, keeps them as the boot
	 * loaded them (bootTables).
	 */
	private void resetGame() {
		if (bootTables == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				writeTables(new DataOutputStream(bytes));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			bootTables = bytes.toByteArray();
		}
		activeUnits.removeAllElements();
		scheduledEvents.removeAllElements();
		pendingMessages.removeAllElements();
		messageQueue.removeAllElements();
		windows.clear();
		arrivalQueue.removeAllElements();
		aiStates = new Slot[] {new Slot(), new Slot(), new Slot()};
		typeLimits = new int[facilities.length];
		buildingStock = new int[facilities.length];
		buildLimits = new int[facilities.length];
		bonusCounts = new int[facilities.length];
		itemTotals = new int[clues.length];
		typeNames = new String[facilities.length];
		for (int i = 0; i < facilities.length; i++) {
			typeNames[i] = facilities[i].name;
			facilities[i].itemCounts = new byte[clues.length];
		}
		maxScores = new int[4];
		maxCounts = new int[4];
		currentIndex = vars.ints[42];
	}

	/**
	 * What a game changes in its tables (facility and character types, countries, clues,
	 * projects), the per-game lists sized to them and the reviews' records (the reviewer under
	 * review last), one row of ints each; then the ledger, then the booked guests, a row each.
	 */
	private void writeTables(DataOutputStream out) throws IOException {
		for (int i = 0; i < facilities.length; i++) {
			Building2 t = facilities[i];
			writeRow(out, new int[] {t.status, t.count, t.level, t.useCount, t.isNew ? 1 : 0, t.nameCounter, t.bonusCost,
					t.bonusQuality, t.timesAttacked, t.totalDamage, t.upkeepCost});
		}
		for (int i = 0; i < buildingTypes.length; i++) {
			BuildingType t = buildingTypes[i];
			writeRow(out, new int[] {t.gauge, t.unlocked, t.status, t.builtCount, t.amount, t.owner, t.isNew ? 1 : 0, t.mode});
		}
		for (int i = 0; i < cards.length; i++) {
			Card c = cards[i];
			writeRow(out, new int[] {c.development, c.nextReward, c.visited ? 1 : 0, c.unlocked ? 1 : 0, c.status, c.done ? 1 : 0,
					c.stage, c.slot, c.reserved ? 1 : 0, c.useCount, c.current, c.fundsUsed, c.pointsUsed, c.investA, c.investB});
		}
		for (int i = 0; i < clues.length; i++) {
			Clue c = clues[i];
			writeRow(out, new int[] {c.ticks, c.active ? 1 : 0, c.status, c.progress, c.useCount, c.pendingCount, c.timer,
					c.isNew ? 1 : 0, c.stock});
		}
		for (int i = 0; i < buildings.length; i++) {
			Building b = buildings[i];
			writeRow(out, new int[] {b.status, b.progress, b.elapsed, b.completed, b.ownerId, b.slot, b.isNew ? 1 : 0});
		}
		int[][] lists = {typeLimits, buildingStock, buildLimits, bonusCounts, maxCounts, maxScores, itemTotals, tourRoute,
				passengerSlots, seasonTotals, bestStars, bestScores, reviewCounts, {regionIndex, buildingIndex}};
		for (int i = 0; i < lists.length; i++) {
			writeRow(out, lists[i]);
		}
		for (long[][] books : ledger) {
			for (long[] book : books) {
				for (long amount : book) {
					out.writeLong(amount);
				}
			}
		}
		out.writeShort(guests.length);
		for (int i = 0; i < guests.length; i++) {
			Guest b = guests[i];
			writeRow(out, new int[] {b.id, b.status, b.days, b.stayed, b.bookingType, b.characterType});
		}
	}

	/** Reads what writeTables wrote back into the loaded tables. */
	private void readTables(DataInputStream in) throws IOException {
		for (int i = 0; i < facilities.length; i++) {
			Building2 t = facilities[i];
			int[] v = readRow(in);
			t.status = v[0];
			t.count = v[1];
			t.level = v[2];
			t.useCount = v[3];
			t.isNew = v[4] != 0;
			t.nameCounter = v[5];
			t.bonusCost = v[6];
			t.bonusQuality = v[7];
			t.timesAttacked = v[8];
			t.totalDamage = v[9];
			t.upkeepCost = v[10];
		}
		for (int i = 0; i < buildingTypes.length; i++) {
			BuildingType t = buildingTypes[i];
			int[] v = readRow(in);
			t.gauge = v[0];
			t.unlocked = v[1];
			t.status = v[2];
			t.builtCount = v[3];
			t.amount = v[4];
			t.owner = v[5];
			t.isNew = v[6] != 0;
			t.mode = v[7];
		}
		for (int i = 0; i < cards.length; i++) {
			Card c = cards[i];
			int[] v = readRow(in);
			c.development = v[0];
			c.nextReward = v[1];
			c.visited = v[2] != 0;
			c.unlocked = v[3] != 0;
			c.status = v[4];
			c.done = v[5] != 0;
			c.stage = v[6];
			c.slot = v[7];
			c.reserved = v[8] != 0;
			c.useCount = v[9];
			c.current = v[10];
			c.fundsUsed = v[11];
			c.pointsUsed = v[12];
			c.investA = v[13];
			c.investB = v[14];
		}
		for (int i = 0; i < clues.length; i++) {
			Clue c = clues[i];
			int[] v = readRow(in);
			c.ticks = v[0];
			c.active = v[1] != 0;
			c.status = v[2];
			c.progress = v[3];
			c.useCount = v[4];
			c.pendingCount = v[5];
			c.timer = v[6];
			c.isNew = v[7] != 0;
			c.stock = v[8];
		}
		for (int i = 0; i < buildings.length; i++) {
			Building b = buildings[i];
			int[] v = readRow(in);
			b.status = v[0];
			b.progress = v[1];
			b.elapsed = v[2];
			b.completed = v[3];
			b.ownerId = v[4];
			b.slot = v[5];
			b.isNew = v[6] != 0;
		}
		int[] review = new int[2];
		int[][] lists = {typeLimits, buildingStock, buildLimits, bonusCounts, maxCounts, maxScores, itemTotals, tourRoute,
				passengerSlots, seasonTotals, bestStars, bestScores, reviewCounts, review};
		for (int i = 0; i < lists.length; i++) {
			int[] v = readRow(in);
			System.arraycopy(v, 0, lists[i], 0, min(v.length, lists[i].length));
		}
		regionIndex = review[0];
		buildingIndex = review[1];
		for (long[][] books : ledger) {
			for (long[] book : books) {
				for (int row = 0; row < book.length; row++) {
					book[row] = in.readLong();
				}
			}
		}
		guests = new Guest[in.readShort()];
		for (int i = 0; i < guests.length; i++) {
			int[] v = readRow(in);
			guests[i] = new Guest();
			guests[i].id = v[0];
			guests[i].status = v[1];
			guests[i].days = v[2];
			guests[i].stayed = v[3];
			guests[i].bookingType = v[4];
			guests[i].characterType = v[5];
		}
	}

	private static void writeRow(DataOutputStream out, int[] row) throws IOException {
		out.writeShort(row.length);
		for (int i = 0; i < row.length; i++) {
			out.writeInt(row[i]);
		}
	}

	private static int[] readRow(DataInputStream in) throws IOException {
		int[] row = new int[in.readShort()];
		for (int i = 0; i < row.length; i++) {
			row[i] = in.readInt();
		}
		return row;
	}

	private static void writeStore(DataOutputStream out, SaveData store) throws IOException {
		out.writeInt(store.ints.length);
		for (int i = 0; i < store.ints.length; i++) {
			out.writeInt(store.ints[i]);
		}
		out.writeInt(store.longs.length);
		for (int i = 0; i < store.longs.length; i++) {
			out.writeLong(store.longs[i]);
		}
		out.writeInt(store.strings.length);
		for (int i = 0; i < store.strings.length; i++) {
			out.writeUTF(store.strings[i] == null ? "" : store.strings[i]);
		}
		out.writeInt(store.blocks.length);
		for (int i = 0; i < store.blocks.length; i++) {
			out.writeInt(store.blocks[i].length);
			out.write(store.blocks[i]);
		}
	}

	/** Reads what writeStore wrote; arrays keep at least the length the store already has. */
	private static void readStore(DataInputStream in, SaveData store) throws IOException {
		int n = in.readInt();
		store.ints = Arrays.copyOf(store.ints, max(n, store.ints.length));
		for (int i = 0; i < n; i++) {
			store.ints[i] = in.readInt();
		}
		n = in.readInt();
		store.longs = Arrays.copyOf(store.longs, max(n, store.longs.length));
		for (int i = 0; i < n; i++) {
			store.longs[i] = in.readLong();
		}
		n = in.readInt();
		store.strings = Arrays.copyOf(store.strings, max(n, store.strings.length));
		for (int i = 0; i < n; i++) {
			store.strings[i] = in.readUTF();
		}
		n = in.readInt();
		store.blocks = Arrays.copyOf(store.blocks, max(n, store.blocks.length));
		for (int i = 0; i < n; i++) {
			store.blocks[i] = new byte[in.readInt()];
			in.readFully(store.blocks[i]);
		}
	}

	/** Vector of int[]: int count, then per entry int length and the ints. */
	public static Vector readIntArrays(InputStream in) {
		Vector result = new Vector();
		int count = StreamIO.readInt(in);
		for (int i = 0; i < count; i++) {
			int[] entry = new int[StreamIO.readInt(in)];
			for (int j = 0; j < entry.length; j++) {
				entry[j] = StreamIO.readInt(in);
			}
			result.addElement(entry);
		}
		return result;
	}

	public static void writeIntArrays(OutputStream out, Vector arrays) throws IOException {
		StreamIO.writeInt(out, arrays.size());
		for (int i = 0; i < arrays.size(); i++) {
			int[] entry = (int[]) arrays.elementAt(i);
			StreamIO.writeInt(out, entry.length);
			for (int j = 0; j < entry.length; j++) {
				StreamIO.writeInt(out, entry[j]);
			}
		}
	}

	// ------------------------------------------------------------------ static helpers

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static long minOf(long a, long b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static float clamp(float v, float lo, float hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static int toInt(float v) {
		return (int) v;
	}

	/** First index of v in a, or -1. */
	public static int indexOf(int[] a, int v) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == v) {
				return i;
			}
		}
		return -1;
	}

	/** 0 <= result < n; 0 when n <= 0. */
	public static int randomBelow(int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}

	public static int[] toIntArray(Vector v) {
		int[] result = new int[v.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return result;
	}

	public static Unit2[] toUnitArray(Vector v) {
		Unit2[] result = new Unit2[v == null ? 0 : v.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Unit2) v.elementAt(i);
		}
		return result;
	}

	/** The table in display order, as an array of the table's own class (the files keep their order). */
	public static Object[] reorder(Object[] table, int tableId) {
		return Arrays.copyOf(table, table.length);
	}

	/** Screen point of a cell on the 44 × 22 iso grid. */
	public static int toScreenX(int x, int y) {
		return (x - y) * 22;
	}

	public static int toScreenY(int x, int y) {
		return (x + y) * 11;
	}

	public static int toScreenX(int x, int y, int w) {
		return (x - y) * w;
	}

	public static int toScreenY(int x, int y, int h) {
		return (x + y) * h;
	}

	/** Depth of a pixel point along the cells' x axis. */
	public static int centerOffset(int x, int y) {
		return x / 2 + y;
	}

	public static int toTicks(int day, int second) {
		return day * 86400 + second;
	}

	public static int dayOf(int ticks) {
		return ticks / 86400;
	}

	/** Season of a month 0..11. */
	public static int phaseOf(int month) {
		return month / 3;
	}

	public static int getIconFrame(int month) {
		return month / 3;
	}

	/** Facing of seasonal facilities: they turn every season. */
	public static int toDirection(int month) {
		return month / 3 % 2;
	}

	/** sin of deg degrees times amp. */
	public static int wave(int deg, int amp) {
		return (int) Math.round(Math.sin(Math.toRadians(deg)) * amp);
	}

	public static int bounce(int deg, int amp) {
		return Math.abs(wave(deg, amp));
	}

	public static float calcY(float y, int bottom) {
		return Math.min(y, bottom);
	}

	/** y of an effect icon lifted along its arc, rising for 8 frames. */
	public static int arcOffset(int y, int effect, int frame) {
		return y - min(frame, 8);
	}

	public static int kindOf(int variant) {
		return variant & 3;
	}

	public static int costOf(int[] table, int index) {
		return index < table.length ? table[index] : 0;
	}

	/** Draw style of a facility level: one frame row per level. */
	public static int styleFor(int level, int base) {
		return base + level;
	}

	public static int findLocationIndex(int id) {
		Location[] table = getInstance().locations;
		for (int i = 0; i < table.length; i++) {
			if (table[i].index == id) {
				return i;
			}
		}
		return -1;
	}

	/** The type whose name a facility shows: its pair, when it has one. */
	public static Building2 resolveType(Building2 type) {
		return type.pairId != -1 ? getInstance().facilities[type.pairId] : type;
	}

	/** The walker that owner serves at slot, or null. */
	public static Unit getChild(Unit2 owner, int slot) {
		for (int i = 0; i < owner.map.mapObjects.size(); i++) {
			Unit child = (Unit) owner.map.mapObjects.elementAt(i);
			if (child.owner == owner && child.assignedSlot == slot) {
				return child;
			}
		}
		return null;
	}

	/** The highest place in line taken at slot of owner by the walkers it serves, -1 when nobody waits there. */
	public static int maxPriorityOnSlot(Unit2 owner, int slot, Unit self) {
		int best = -1;
		for (int i = 0; i < owner.map.mapObjects.size(); i++) {
			Unit child = (Unit) owner.map.mapObjects.elementAt(i);
			if (child != self && child.owner == owner && child.actionArg2 == slot) {
				best = max(best, child.actionArg1);
			}
		}
		return best;
	}

	/** Highest place in line of the walkers of mode waiting at a cell, -1 when none waits. */
	public static int scoreTile(CityMap map, int floor, int x, int y, int mode, Unit self) {
		int best = -1;
		for (int i = 0; i < map.typeBuckets[mode].size(); i++) {
			Unit unit = (Unit) map.typeBuckets[mode].elementAt(i);
			if (unit != self && unit.actionType != -1 && unit.assignedSlot == -1 && unit.layer2 == floor
					&& unit.tileX == x && unit.tileY == y) {
				best = max(best, unit.actionArg1);
			}
		}
		return best;
	}

	/** The walker of map with the given id. */
	public static Unit unitById(CityMap map, int id) {
		for (int i = 0; i < map.mapObjects.size(); i++) {
			Unit unit = (Unit) map.mapObjects.elementAt(i);
			if (unit.bonus2 == id) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * The tile where a walker reaches the block at (floor, x, y): of the block's own tiles (a
	 * facility's footprint), the one whose cell the search reached cheapest; null if none.
	 */
	public static Tile findBestTile(CityMap map, Cell[][] reach, int floor, int x, int y) {
		Tile tile = map.getTiles(floor)[y][x];
		Tile[][] parts = tile == null ? new Tile[0][] : tile.getUnit() != null ? tile.getUnit().tiles : new Tile[][] {{tile}};
		Tile best = null;
		for (int row = 0; row < parts.length; row++) {
			for (int col = 0; col < parts[row].length; col++) {
				Cell cell = reach[parts[row][col].y][parts[row][col].x];
				if (cell.cost != Integer.MAX_VALUE && (best == null || cell.cost < reach[best.y][best.x].cost)) {
					best = parts[row][col];
				}
			}
		}
		return best;
	}

	/** Shows p over the current panels. */
	public static boolean openPanel(BasePanel p) {
		return Session.getInstance().show(p);
	}

	/** True when p is the top panel. */
	public static boolean isActive(BasePanel p) {
		return Session.getInstance().top() == p;
	}

	/** A simulation step may run while p is the top panel. */
	public static boolean canStep(BasePanel p) {
		return isActive(p);
	}

	/** Ends this update and keeps the session running. */
	public static boolean next() {
		return Session.getInstance().proceed();
	}

	public static boolean hasCommandOrKey(int cmd, int key) {
		return getInstance().buttonPressed(cmd) || UiManager.getInstance().isPressed(key);
	}

	// ------------------------------------------------------------------ drawing helpers (static)

	/** frame of sprite drawn w pixels wide and h high (-1: its own size), for bars and borders. */
	public static void drawRepeated(Graphics g, int x, int y, Sprite sprite, int frame, int w, int h) {
		short[] b = sprite.getBounds(frame);
		int sx = w < 0 || b[2] == 0 ? 1000 : w * 1000 / b[2];
		int sy = h < 0 || b[3] == 0 ? 1000 : h * 1000 / b[3];
		drawScaled(g, x, y, sprite, getInstance().setOf(sprite).images, frame, sx, sy);
	}

	/** A gauge: frame scaled by sx, sy thousandths, shown w pixels wide and h high (-1: all of it). */
	public static void drawRatingBar(Graphics g, int x, int y, Sprite sprite, Image[] images, int frame, int sx, int sy,
			int w, int h) {
		short[] b = sprite.getBounds(frame);
		g.pushClip(x + b[0] * sx / 1000, y + b[1] * sy / 1000, w < 0 ? b[2] * sx / 1000 : w, h < 0 ? b[3] * sy / 1000 : h);
		drawScaled(g, x, y, sprite, images, frame, sx, sy);
		g.popClip();
	}

	/** Each part of frame scaled by sx, sy thousandths about (x, y). */
	private static void drawScaled(Graphics g, int x, int y, Sprite sprite, Image[] images, int frame, int sx, int sy) {
		int[][] parts = sprite.getParts(frame);
		for (int i = 0; i < parts.length; i++) {
			int[] p = parts[i];
			if (p[1] >= 0) {
				g.drawRegion(images[p[1]], x + p[6] * sx / 1000f, y + p[7] * sy / 1000f, p[4] * sx / 1000f, p[5] * sy / 1000f,
						p[2], p[3], p[4], p[5]);
			}
		}
	}

	/** A box of w × h with a one-pixel border: fill colour r, g, b and border colour r2, g2, b2. */
	public static void drawFramedBox(Graphics g, int x, int y, int w, int h, int border, int r, int gr, int b, int r2,
			int g2, int b2) {
		g.setColor(Graphics.rgb(r2, g2, b2));
		g.fillRect(x, y, w, h);
		g.setColor(Graphics.rgb(r, gr, b));
		g.fillRect(x + border, y + border, w - border * 2, h - border * 2);
	}

	// ------------------------------------------------------------------ events and messages

	/** Event eventId has happened (its flag is kept in the game). */
	public boolean hasFlag(int eventId) {
		return vars.blocks[0][eventId] != 0;
	}

	/**
	 * Marks event eventId and queues it: the board runs it on its next step, with text (tab
	 * separated arguments) and data.
	 */
	public void triggerEvent(int eventId, String text, Object data) {
		vars.blocks[0][eventId] = 1;
		ScheduledEvent event = new ScheduledEvent();
		event.hour = -1;
		event.delay = 1;
		event.subject = vars.ints[8];
		event.eventId = eventId;
		event.text = text;
		event.data = data;
		scheduledEvents.addElement(event);
	}

	/** The event script an event id runs. */
	public int getEventScript(int eventId) {
		return eventId;
	}

	/**
	 * Runs event eventId now and returns the panel it opens: its news item, then the panels its
	 * actions name, shown in order with text filled in: {0, talk index} a conversation, {1, event
	 * message} event pages, {2, event message} news pages, {3, state, card ids…} that panel, listing
	 * the cards where named (the countries to introduce); then a facility on offer whose required
	 * events have now all happened can be built, and is announced (17). Later (now false) it is
	 * queued like triggerEvent.
	 */
	public FacilityPanel startBuild(int eventId, boolean now, String text, Object data, int flags) {
		if (!now) {
			triggerEvent(eventId, text, data);
			return null;
		}
		if (eventId < 0) {
			return null;
		}
		vars.blocks[0][eventId] = 1;
		FacilityPanel first = null;
		Vector panels = new Vector();
		int news = indexOf(newsIds, eventId);
		if (news != -1) {
			panels.addElement(FacilityPanel.create(StringUtil.format(newsBodies[news], text == null ? "" : text)));
		}
		if (eventId < events.length) {
			int[][] actions = events[eventId].actions;
			for (int i = 0; i < actions.length; i++) {
				if (actions[i].length > 1 && actions[i][0] == 0) {
					panels.addElement(FacilityPanel.createFromTable(actions[i][1], text));
				} else if (actions[i].length > 1 && actions[i][0] == 1) {
					panels.addElement(FacilityPanel.parseTable(eventMessages[actions[i][1]], text));
				} else if (actions[i].length > 1 && actions[i][0] == 2) {
					panels.addElement(FacilityPanel.createHeaderPanel(actions[i][1], text));
				} else if (actions[i].length > 1 && actions[i][0] == 3) {
					FacilityPanel panel = new FacilityPanel(actions[i][1]);
					panel.bounds = actions[i].length > 2 ? Arrays.copyOfRange(actions[i], 2, actions[i].length) : null;
					panels.addElement(panel);
				}
			}
		}
		for (int i = 0; i < facilities.length; i++) {
			if (facilities[i].status == 0 && facilities[i].hasFlag(65536) && indexOf(facilities[i].requirements, eventId) != -1
					&& meetsRequirements(facilities[i].requirements)) {
				facilities[i].status = 1;
				facilities[i].isNew = true;
				FacilityPanel panel = new FacilityPanel(17);
				panel.facility = facilities[i];
				panels.addElement(panel);
			}
		}
		for (int i = panels.size() - 1; i >= 0; i--) {
			first = (FacilityPanel) panels.elementAt(i);
			Session.getInstance().show(first);
		}
		return first;
	}

	/** Runs script {event id, …} now (quiet: it comes with no message of its own). */
	public void runScript(int[] script, boolean quiet, Object text, Object data) {
		startBuild(script[0], true, text == null ? null : text.toString(), data, quiet ? 1 : 0);
	}

	/** Runs event eventId on the board's next step. */
	public void queueEvent(int eventId) {
		queueEvent(new int[] {eventId}, 0, null);
	}

	/** Queues script for the board, which runs it once no message is waiting. */
	public void queueEvent(int[] script, int window, Object text) {
		pendingMessages.addElement(new Object[] {script, new Integer(window), text == null ? "" : text.toString()});
	}

	/** The board's event queue holds an event, or one waits to be resolved. */
	public boolean isEventRunning() {
		return scheduledEvents.size() > 0 || pendingEvent != null;
	}

	/** An event held back while the board was away joins the board's queue again. */
	public void resolvePending() {
		scheduledEvents.addElement(pendingEvent);
		pendingEvent = null;
	}

	/** The answer to the last event choice, kept for the scripts in ints[9]. */
	public void handleChoice(int choice) {
		vars.ints[9] = choice;
	}

	/** Records that soft-key command cmd fired (the screens call it when a soft key is touched). */
	public void pressButton(int cmd) {
		command = cmd;
		UiManager.getInstance().keyDown(COMMAND_KEY);
		UiManager.getInstance().keyUp(COMMAND_KEY);
	}

	/** Soft-key command cmd fired this frame (3 back, 10 menu, …); the first caller takes it, so one press does one thing. */
	public boolean buttonPressed(int cmd) {
		if (command != cmd || !UiManager.getInstance().isPressed(COMMAND_KEY)) {
			return false;
		}
		command = 0;
		return true;
	}

	/** The text box of message window win (100 = hint), made on first use. */
	public Object[] getWidgets(int win) {
		Object[] widgets = (Object[]) windows.get(new Integer(win));
		if (widgets == null) {
			TextBox box = new TextBox();
			box.setSize(200, 40);
			box.setLimit(3000);
			widgets = new Object[] {box, new int[4]};
			windows.put(new Integer(win), widgets);
		}
		return widgets;
	}

	/** A message: window 0, under the hints' window (y 10), for 88 frames, as the board's shorter hints stay. */
	public void showMessage(int x, String text) {
		showMessage(x, text, 0, 54, 88, 0);
	}

	/**
	 * Shows text in message window win (100: the board's hint), x px right of the screen's centre
	 * and y px below the top bar, for ticks of the board's drawn frames.
	 */
	public void showMessage(int x, String text, int win, int y, int ticks, int style) {
		Object[] widgets = getWidgets(win);
		((TextBox) widgets[0]).setText(text);
		widgets[1] = new int[] {x, y, ticks, style};
	}

	/** The board draws each open window at its place; one whose time has run out closes. */
	public void drawWindows(Graphics g) {
		Object[] wins = windows.keySet().toArray();
		for (int i = 0; i < wins.length; i++) {
			Object[] widgets = (Object[]) windows.get(wins[i]);
			TextBox box = (TextBox) widgets[0];
			int[] place = (int[]) widgets[1];
			if (--place[2] < 0) {
				windows.remove(wins[i]);
				continue;
			}
			int x = (DisplayScale.getWidth() - 200) / 2 + place[0];
			drawFramedBox(g, x - 4, 24 + place[1] - 4, 208, box.getHeight() + 8, 1, 250, 246, 232, 60, 70, 120);
			box.draw(g, x, 24 + place[1]);
		}
	}

	public void closeWindow(int win) {
		windows.remove(new Integer(win));
	}

	/** Sound is a device service; this stand-in plays nothing. */
	public void playSound(int id) {
	}

	// ------------------------------------------------------------------ clock, voyage, economy

	/**
	 * One simulation step: a booked guest is due (status 2) once a cabin is aboard, in port before
	 * ten o'clock, while no other is due: the ten o'clock car sets one guest down a port day, as
	 * cars for two would stand in each other's way at the one stop; the next queued message leaves
	 * the queue, its text, if any, in window 0; and the card in port, the clock and the walkers'
	 * draw seed are updated.
	 */
	public void updateState() {
		boolean due = false;
		for (int i = 0; i < guests.length; i++) {
			due |= guests[i].status == 2;
		}
		for (int i = 0; i < guests.length && !due; i++) {
			if (guests[i].status == 1 && vars.ints[45] == 3 && getGameSeconds() < 36000 && maps[0].unitsByCategory[0].size() > 0) {
				reserveGuest(guests[i]);
				due = true;
			}
		}
		if (messageQueue.size() > 0) {
			Message m = (Message) messageQueue.firstElement();
			messageQueue.removeElementAt(0);
			if (m.text != null && m.text.length() > 0) {
				showMessage(0, m.text);
			}
		}
		currentIndex = vars.ints[42];
		clock.counter++;
		clock.seed = random.nextInt(1000);
	}

	/** Per drawn frame: the animation counter moves on. */
	public void updateWorld() {
		ui.tick++;
	}

	/** Stair splashes become effects, which the board plays. */
	public void updateEffects() {
		for (int i = 0; i < lootQueue.size(); i++) {
			effects.addElement(lootQueue.elementAt(i));
		}
		lootQueue.removeAllElements();
	}

	/** Second of the day, 0..86399. */
	public int getGameSeconds() {
		return vars.ints[3];
	}

	public int currentTicks() {
		return toTicks(vars.ints[2], vars.ints[3]);
	}

	/** Night runs from 18:00 to 06:00. */
	public boolean isNight() {
		int second = getGameSeconds();
		return second >= 64800 || second < 21600;
	}

	/**
	 * A new day: the view shows the new date. A ship still in port (phase 3) has its tour bus
	 * again, which the midnight sweep took with the port's list 2.
	 */
	public void refreshDay() {
		ui.refresh();
		if (vars.ints[45] == 3) {
			placeBus();
		}
	}

	/** The card the ship is at or heading to. */
	public int currentIndex() {
		return currentIndex;
	}

	public boolean isCurrentValid() {
		return currentIndex != -1;
	}

	/** The home port is the first card, the one a new record starts with. */
	public int homePortId() {
		return 0;
	}

	/** The phase of the month in play. */
	public int getPhase() {
		return phaseOf(vars.ints[1]);
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	/** The voyage's next two ports come from the tour route, where it names them. */
	public void refreshSchedule() {
		for (int i = 0; i < passengerSlots.length && i < tourRoute.length; i++) {
			if (tourRoute[i] != -1) {
				passengerSlots[i] = tourRoute[i];
			}
		}
	}

	/**
	 * Heads for card portId, its boarding count (ints[69], shown at cast-off) started afresh: a
	 * cruising ship (phase 0) starts docking at once (phase 1 at
	 * distance 0, so that a ship turning in at 05:00 lies in port by 07:00, in time for a day's
	 * tour), and the port map is built when there is none. The gangway is due on both maps for
	 * the docking (phase 2), a bus waits for a tour at the port's stop (147, state 9), and the
	 * purser (crew walker of frame 0) comes aboard at the ship's marker 1, where it waits for the
	 * port.
	 */
	public void setDestination(int portId, boolean home) {
		vars.ints[42] = portId;
		vars.ints[69] = 0;
		currentIndex = portId;
		if (vars.ints[45] == 0) {
			vars.ints[45] = 1;
			vars.ints[43] = 0;
			vars.ints[44] = 44;
			vars.ints[46] = 0;
		}
		if (maps[1] == null) {
			maps[1] = createMap(1);
		}
		scheduleTiles();
		placeBus();
		int[] marker = maps[0].resourceCounts[1];
		Unit purser = createUnit(maps[0], 0, 2);
		int[] p = getPlacement(marker[1] - 1, marker[2]);
		purser.layer2 = marker[0];
		purser.setPosition(p[0], p[1], 1);
	}

	/** The tour bus (the port's list 2, kind 3) waits for a tour at the port's stop (147, state 9). */
	private void placeBus() {
		Tile stop = maps[1].findTileOfUnit(147, 0);
		int[] p = getPlacement(stop.x, stop.y);
		Unit bus = createUnit(maps[1], 2, 3);
		bus.layer2 = stop.floor;
		bus.setPosition(p[0], p[1], 2);
		bus.setState(9);
	}

	/**
	 * Casts off: phase 4 waits 20 frames for everyone aboard, the purser ashore (the port's list 0,
	 * frame 0) stays with the port while a tour's guide comes back with its tour, the gangway is
	 * due to go (phase 5), and the route moves to its next leg.
	 */
	public void leavePort(boolean now) {
		vars.ints[45] = 4;
		vars.ints[46] = 20;
		vars.ints[48] = (vars.ints[48] + 2) % (passengerSlots.length * 2);
		for (int i = maps[1].typeBuckets[0].size() - 1; i >= 0; i--) {
			Unit crew = (Unit) maps[1].typeBuckets[0].elementAt(i);
			if (crew.frameIndex == 0) {
				removeUnit(crew);
			}
		}
		scheduleTiles();
	}

	/** The ship departs with its visitors: no more arrive, and it casts off. */
	public void departVisitors() {
		arrivalQueue.removeAllElements();
		leavePort(false);
	}

	/**
	 * Queues one to three visitors of category kind from the characters of the card in port;
	 * each arrives after up to 30 frames. False when none can come.
	 */
	public boolean trySpawnVisitors(int kind, boolean walk, boolean count) {
		if (!canTrigger() || cards[vars.ints[42]].unitIds.length == 0) {
			return false;
		}
		int[] ids = cards[vars.ints[42]].unitIds;
		int n = 1 + randomBelow(3);
		for (int i = 0; i < n; i++) {
			arrivalQueue.addElement(new int[] {ids[randomBelow(ids.length)], kind, 1 + randomBelow(30)});
		}
		return true;
	}

	/** The ship lies in a port. */
	public boolean canTrigger() {
		return vars.ints[42] != -1 && maps[1] != null;
	}

	/** Travel guests (not movers) come and go in phase 1 (April to June). */
	public boolean isTravelMode() {
		return phase == 1;
	}

	/** The player edits the ship while the board is the top panel. */
	public boolean isEditMode() {
		return boardScreen != null && isActive(boardScreen);
	}

	/** The ship's life plays on while no event waits. */
	public boolean isPlaying() {
		return !isEventRunning();
	}

	/** The view picks its best floor again each day, except while the player edits. */
	public boolean shouldRecheck() {
		return !isEditMode();
	}

	public long getFunds() {
		return vars.longs[0];
	}

	public void spendMoney(long amount) {
		vars.longs[0] -= amount;
	}

	public void addCredits(int amount) {
		vars.longs[0] += amount;
	}

	public void applyProfit(int amount) {
		vars.longs[0] += amount;
		recordStat(0, 5, amount);
	}

	/**
	 * Books amount on this month's ledger (ledger[0]) and this year's (ledger[1]): book 0 incomes,
	 * 1 expenses, rows 0..6, and 7 the visitors.
	 */
	public void recordStat(int book, int row, long amount) {
		ledger[0][book][row] += amount;
		ledger[1][book][row] += amount;
	}

	/**
	 * Closes month: its result goes to the season's total and a new month's ledger starts; after
	 * the year's last month (11) a new year's ledger starts too.
	 */
	public void adjustStats(int book, int row, int month) {
		long result = 0;
		for (int i = 0; i < 7; i++) {
			result += ledger[0][0][i] - ledger[0][1][i];
		}
		seasonTotals[phaseOf(month)] += (int) result;
		ledger[0] = new long[2][8];
		if (month == 11) {
			ledger[1] = new long[2][8];
		}
	}

	/** A month's upkeep: the upkeep of every facility on the ship. */
	public int calcUpkeep() {
		int total = 0;
		for (int i = 0; i < maps[0].units.size(); i++) {
			total += ((Unit2) maps[0].units.elementAt(i)).type.upkeep;
		}
		return total;
	}

	/** Books amount on this month's ledger (book, row), as recordStat. */
	public void addWeight(int book, int row, int amount) {
		recordStat(book, row, amount);
	}

	/** Passenger places: the guests aboard the ship. */
	public int getSlotCount() {
		return maps[0].typeBuckets[1].size();
	}

	/** Base of a review's reward: the visitors counted so far. */
	public int getBaseValue() {
		return vars.ints[21];
	}

	/** Extra tiers a review grants beyond the stars won: none. */
	public int getTurnBonus() {
		return 0;
	}

	/** The month-end turn: upkeep is paid and booked. */
	public void endTurn() {
		int fee = calcUpkeep();
		spendMoney(fee);
		recordStat(1, 3, fee);
	}

	/** Starts project b: it runs (status 2) and its cost is paid and booked. */
	public void invest(Building b) {
		b.status = 2;
		spendMoney(b.cost());
		recordStat(1, 4, b.cost());
	}

	/** Grants {6, clue, count} (clue items) and tells the player. */
	public void addReward(int[] reward, int window, String text) {
		if (reward[0] == 6) {
			clues[reward[1]].stock += reward[2];
		}
		showMessage(0, text, window, 54, 88, 0);
	}

	/** A plan's current target: the country chosen for it in 42 (plan 0: ints[59], others: ints[60]). */
	public Card getCard(Building project) {
		return cards[vars.ints[project.id == 0 ? 59 : 60]];
	}

	/** Message icon of a reward type. */
	public int getTypeIcon(int rewardType) {
		return rewardType;
	}

	/**
	 * Character type t joins the guests: unlocked for this game and in the record; a type new to
	 * the guests is announced (29).
	 */
	public void applyType(BuildingType t) {
		if (t.isLocked()) {
			FacilityPanel panel = new FacilityPanel(29);
			panel.bounds = new int[] {t.id};
			openPanel(panel);
		}
		t.setUnlocked(1);
		record.blocks[0][t.id] = 1;
	}

	/**
	 * Reviewer t, chosen in 53, joins the guests and is booked: its car comes at a ten o'clock in
	 * port. It is the one the review (50) draws and ranks: its ranking is its type less the first
	 * reviewer's, as in 53.
	 */
	public void selectType(BuildingType t) {
		applyType(t);
		buildingIndex = t.id;
		regionIndex = t.id - specialChara;
		for (int i = 0; i < guests.length; i++) {
			if (guests[i].characterType == t.id) {
				guests[i].status = 1;
			}
		}
	}

	/** Character type id joins the guests (applyType). */
	public void unlock(int id, boolean unlocked) {
		if (unlocked) {
			applyType(buildingTypes[id]);
		}
	}

	/**
	 * Starts row i (a facility category) of the review again, as 53 opens: its score from 0, under
	 * a cap of a quarter of the 2000 points 53 ranks a review's total against.
	 */
	public void resetEntry(int i) {
		maxCounts[i] = 0;
		maxScores[i] = 2000 / 4;
	}

	/** Walkers of mode on the ship (busy: only those heading for a facility). */
	public int countNeeded(boolean ship, boolean busy, int mode) {
		int count = 0;
		for (int i = 0; i < maps[0].typeBuckets[mode].size(); i++) {
			if (!busy || ((Unit) maps[0].typeBuckets[mode].elementAt(i)).actionType != -1) {
				count++;
			}
		}
		return count;
	}

	/** Every condition is an event that has happened. */
	public boolean meetsRequirements(int[] conditions) {
		for (int i = 0; i < conditions.length; i++) {
			if (!hasFlag(conditions[i])) {
				return false;
			}
		}
		return true;
	}

	/** Location unlock condition: an event that has happened. */
	public boolean isUnlocked(int unlock) {
		return hasFlag(unlock);
	}

	/**
	 * A tour desk's day away from home (07:00): its reservation is cleared, and guests aboard with
	 * no reservation and not leaving sign up for its tour (home) until it holds its capacity.
	 */
	public void resetRoom(Unit2 room) {
		room.linkId = -1;
		Vector aboard = maps[0].typeBuckets[1];
		int n = 0;
		for (int i = 0; i < aboard.size(); i++) {
			if (((Unit) aboard.elementAt(i)).owner == room) {
				n++;
			}
		}
		for (int i = 0; i < aboard.size() && n < room.type.capacity; i++) {
			Unit guest = (Unit) aboard.elementAt(i);
			if (guest.home == null && guest.owner != room && !guest.hasFlag(128)) {
				guest.home = room;
				n++;
			}
		}
	}

	/** A bus back from its tour (state 18) drives to the port's stop (147), where its passengers get off. */
	public void enqueueUnit(Unit bus) {
		Tile stop = maps[1].findTileOfUnit(147, 0);
		int[] p = getPlacement(stop.x, stop.y);
		bus.setState(0);
		bus.queueMove(p[0], p[1], 0);
		bus.sendSignal(0);
	}

	/** A booked guest comes (status 2). */
	public void reserveGuest(Guest guest) {
		guest.setStatus(2);
	}

	/**
	 * A cabin is reserved for a plan's invited guest (targetVisitor): it comes by car with the
	 * plan's faction, so the car's stop (code 33) shows its arrival (23), and the plan is on
	 * (status 4) while a walker of its faction stays.
	 */
	public void reserveGuest(Building plan) {
		BuildingType character = buildingTypes[plan.targetVisitor];
		applyType(character);
		Unit passenger = boardScreen.driveGuest(character);
		passenger.faction = plan.id;
		passenger.formation.faction = plan.id;
		plan.setStatus(4);
	}

	/** The walker picked on the board, or null. */
	public Unit selectedUnit() {
		for (int i = 0; i < activeUnits.size(); i++) {
			Unit unit = (Unit) activeUnits.elementAt(i);
			if (unit.bonus2 == selectedUnitId) {
				return unit;
			}
		}
		return null;
	}

	/** Every walker of every map. */
	public Unit[] collectUnits() {
		Unit[] result = new Unit[activeUnits.size()];
		activeUnits.copyInto(result);
		return result;
	}

	public CityMap findMap(int index) {
		return maps[index];
	}

	/** Puts the board's view back at (x, y) with zoom. */
	public void restoreView(CityMap map, boolean center, int x, int y, int zoom) {
		vars.ints[4] = x;
		vars.ints[5] = y;
		if (zoom > 0 && boardScreen != null) {
			boardScreen.zoom = zoom;
		}
	}

	/** The programme a theater starts with or falls back to: the n-th programme (kind 8) on offer, or -1. */
	public int nextId(int n) {
		for (int i = 0; i < clues.length; i++) {
			if (clues[i].kind == 8 && clues[i].status == 1 && n-- == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The reviewer's words on its stay (50's last page): no table holds a reviewer's words, so they
	 * are the ones 50 itself gives, signed with the reviewer's name.
	 */
	public String buildSummary() {
		return Lang.localize("　这次玩得很开心。\n　下次还会来的。") + "\n<co=3c64c8>" + StringUtil.limit(buildingTypes[buildingIndex].name, 28) + "</co>";
	}

	/** A walker retargets to a facility of higher id only. */
	public boolean compareLevels(int newId, int currentId) {
		return currentId == -1 || newId > currentId;
	}

	/** A card to stay at while at sea: the next port of the route. */
	public int findCardSlot() {
		return vars.ints[42] == -1 ? passengerSlots[vars.ints[48] / 2 % passengerSlots.length] : -1;
	}

	/** The cost slot of a facility (an index into a walker's costs, one per affinity): its strongest stat. */
	public int getSlotValue(int typeId) {
		short[] stats = facilities[typeId].stats;
		int best = 0;
		for (int i = 1; i < stats.length && i < affinities.length; i++) {
			if (stats[i] > stats[best]) {
				best = i;
			}
		}
		return best;
	}

	/** Index of a child picked with weight of its score, -1 when every score is 0. */
	public int samplePower(int[] scores) {
		int total = 0;
		for (int i = 0; i < scores.length; i++) {
			total += max(scores[i], 0);
		}
		int r = randomBelow(total);
		for (int i = 0; i < scores.length && total > 0; i++) {
			r -= max(scores[i], 0);
			if (r < 0) {
				return i;
			}
		}
		return -1;
	}

	// ------------------------------------------------------------------ walkers

	/** A new walker of mode and kind on map, in activeUnits and the map's lists. */
	public Unit createUnit(CityMap map, int mode, int kind) {
		Unit unit = new Unit(map, mode, kind);
		addUnit(unit);
		return unit;
	}

	private void addUnit(Unit unit) {
		activeUnits.addElement(unit);
		unit.map.mapObjects.addElement(unit);
		unit.map.typeBuckets[unit.mode].addElement(unit);
	}

	/** A walker's character goes into the record's collection. */
	public void addEntry(Unit unit) {
		growBlock(0, buildingTypes.length);
		record.blocks[0][unit.kind] = 1;
	}

	/** The record keeps each character's best level. */
	public void refreshExperience(Unit unit) {
		growBlock(2, buildingTypes.length);
		record.blocks[2][unit.kind] = (byte) max(record.blocks[2][unit.kind], unit.intellect);
	}

	private void growBlock(int block, int length) {
		if (record.blocks[block].length < length) {
			record.blocks[block] = Arrays.copyOf(record.blocks[block], length);
		}
	}

	public void announceLevelUp(Unit unit) {
		showMessage(0, unit.getTarget().name + " 升级了");
	}

	/** A number rising over cell (cx, cy): an effect at (x, y) on map. */
	public void showFloatingNumber(int mapIndex, int floor, int cx, int cy, int x, int y, int value) {
		effects.addElement(new int[] {x, y, 0});
	}

	/** A flash over the walker. */
	public void queueFlash(Unit unit) {
		effects.addElement(new int[] {(int) unit.posX, (int) unit.posY, 0});
	}

	/** A walker's gauge is full: its character's income is earned. */
	public void grantReward(Unit unit) {
		addWeight(0, 1, unit.getTarget().income());
		addCredits(unit.getTarget().income());
	}

	/** A walker changed its target: the view draws again. */
	public void refresh() {
		ui.refresh();
	}

	/**
	 * Takes unit out of the game: off its target's and its desk's lists (attackState) as clearTarget
	 * and reset leave them, off its map's lists and activeUnits, links released.
	 */
	public void removeUnit(Unit unit) {
		unit.clearTarget();
		if (unit.attackState != null) {
			unit.attackState.children.removeElement(unit);
		}
		if (unit.map != null) {
			unit.map.mapObjects.removeElement(unit);
			unit.map.typeBuckets[unit.mode].removeElement(unit);
		}
		activeUnits.removeElement(unit);
		unit.release();
	}

	/** The cell a walker reaches at (x, y), or (mode -1) at a neighbour of it; null if none. */
	public Cell findNearestNode(CityMap map, Cell[][] reach, int floor, int x, int y, int mode) {
		Cell best = null;
		for (int d = -1; d < (mode == -1 ? 4 : 0); d++) {
			int nx = d < 0 ? x : x + dirOffsets[d][0];
			int ny = d < 0 ? y : y + dirOffsets[d][1];
			if (ny >= 0 && ny < reach.length && nx >= 0 && nx < reach[ny].length && reach[ny][nx] != null
					&& reach[ny][nx].cost != Integer.MAX_VALUE && (best == null || reach[ny][nx].cost < best.cost)) {
				best = reach[ny][nx];
			}
		}
		return best;
	}

	/** Walkers of mode on map heading for the cell (floor, x, y). */
	public int countSameTargets(CityMap map, int floor, int x, int y, int mode) {
		int count = 0;
		for (int i = 0; i < map.typeBuckets[mode].size(); i++) {
			Unit unit = (Unit) map.typeBuckets[mode].elementAt(i);
			if (unit.actionType != -1 && unit.layer2 == floor && unit.tileX == x && unit.tileY == y) {
				count++;
			}
		}
		return count;
	}

	/** Place in line of the last walker of mode waiting at the cell, -1 when none. */
	public int computeSlotPositionDefault(CityMap map, int floor, int x, int y, int mode) {
		return countSameTargets(map, floor, x, y, mode) - 1;
	}

	/**
	 * Where a walker waits at place pos of the line at cell (x, y): the cell's centre, moved 8
	 * pixels per place away from side; [2] is the facing to take, -1 for the default.
	 */
	public int[] computeSlotPosition(CityMap map, int floor, int x, int y, int side, int pos, Unit unit) {
		int[] p = getPlacement(x, y);
		return new int[] {p[0] + dirOffsets[side][0] * pos * 8, p[1] + dirOffsets[side][1] * pos * 8, -1};
	}

	/** Point of place pos at slot of owner: the slot's offset from the owner's cell, 6 pixels a place. */
	public int[] computeOffset(Unit2 owner, int slot, int pos, Unit unit) {
		int[] row = owner.type.table[0][slot];
		int[] p = toScreen(owner.position.x, owner.position.y);
		return new int[] {p[0] + row[2] + pos * 6, p[1] + row[3] + pos * 3};
	}

	/** Corner on the way from (x0, y0) to (x1, y1): along x first, or (side) along y first. */
	public int[] computeBoxPositions(int x0, int y0, int x1, int y1, boolean side) {
		return side ? new int[] {x0, y1} : new int[] {x1, y0};
	}

	/** The two corners of the box from (x0, y0) to (x1, y1). */
	public int[][] computeOffsets(int x0, int y0, int x1, int y1) {
		return new int[][] {{x1, y0}, {x0, y1}};
	}

	/** Corner of the 44 × 22 box of cell (x, y): the point sprites and slot offsets are measured from. */
	public int[] toScreen(int x, int y) {
		return new int[] {toScreenX(x, y), toScreenY(x, y)};
	}

	/** The point a walker stands on in cell (x, y): its centre, as pixelToCell reads it back. */
	public int[] getPlacement(int x, int y) {
		return new int[] {toScreenX(x, y) + 22, toScreenY(x, y) + 11};
	}

	/** Box corner of cell (x, y), for the walkers' own fixed points. */
	public int[] getCellInfo(int x, int y) {
		return toScreen(x, y);
	}

	/** Draw offset of a pixel point: the map's pixels are drawn as they are. */
	public int[] getOffsetPair(int x, int y) {
		return new int[] {x, y};
	}

	/** A map pixel point as the board shows it. */
	public int[] toScreenPos(int x, int y) {
		return new int[] {x, y};
	}

	/** Union of two {x, y, w, h}; a null a gives a copy of b. */
	public short[] mergeRect(short[] a, short[] b) {
		if (a == null) {
			return new short[] {b[0], b[1], b[2], b[3]};
		}
		int left = min(a[0], b[0]);
		int top = min(a[1], b[1]);
		int right = max(a[0] + a[2], b[0] + b[2]);
		int bottom = max(a[1] + a[3], b[1] + b[3]);
		return new short[] {(short) left, (short) top, (short) (right - left), (short) (bottom - top)};
	}

	// ------------------------------------------------------------------ board drawing

	/** The set a sprite belongs to. */
	private SpriteSet setOf(Sprite sprite) {
		SpriteSet[] sets = {sprites, iconSheet, tileSprites, objectSprites, charaSprites, faceSprites, effectSprites,
				vehicleSprites, mapSprites, menuSprites, buildingSprites, mainSprites, overlay};
		for (int i = 0; i < sets.length; i++) {
			if (sets[i] != null && Arrays.asList(sets[i].frames).contains(sprite)) {
				return sets[i];
			}
		}
		return null;
	}

	/**
	 * Draw-command sheet kinds: 0, 4 and 13 icons, 1, 2 and 16 walkers (the menu set), 5 and 6
	 * objects, others buildings.
	 */
	private SpriteSet sheet(int type) {
		switch (type) {
		case 0: case 4: case 13:
			return iconSheet;
		case 1: case 2: case 16:
			return menuSprites;
		case 5: case 6:
			return objectSprites;
		default:
			return buildingSprites;
		}
	}

	/** {x, y, w, h} that frame of sprite covers when drawn at (x, y). */
	public int[] getSpriteRect(Sprite sprite, int x, int y, int frame) {
		short[] b = sprite.getBounds(frame % max(sprite.getFrameCount(), 1));
		return new int[] {x + b[0], y + b[1], b[2], b[3]};
	}

	/** Depth key of part of a sprite on tile: the tile's order, lowered by the part's offset. */
	public int getSortKey(Tile tile, Sprite sprite, int frame, int part) {
		return tile.height + sprite.frameData(frame, part)[7] + 22;
	}

	public int getSortKeyAt(Tile tile, Sprite sprite, int frame, int part, int dy) {
		return getSortKey(tile, sprite, frame, part) + dy;
	}

	/**
	 * Queues a draw command on layer (0..3): sheet type, owner id, depth key, sprite, frame, point,
	 * flags (0 plain) and part (-1 all).
	 */
	public void drawSprite(int layer, int type, int id, int key, int sprite, int frame, int x, int y, int flags, int part) {
		drawLists[layer].addElement(new int[] {type, id, key, sprite, frame, x, y, flags, part});
	}

	public void drawSpriteLayer(int layer, int type, int id, int key, int sprite, int frame, int x, int y, int flags) {
		drawSprite(layer, type, id, key, sprite, frame, x, y, flags, -1);
	}

	public void addOverlay(int layer, int type, int id, int key, int sprite, int frame, int x, int y) {
		drawSprite(layer, type, id, key, sprite, frame, x, y, 0, -1);
	}

	/** Takes the commands queued on layer, in depth order, as the ones drawLayer draws. */
	public void flushLayer(int layer) {
		int[][] commands = new int[drawLists[layer].size()][];
		drawLists[layer].copyInto(commands);
		drawLists[layer].removeAllElements();
		Arrays.sort(commands, (a, b) -> Integer.compare(a[2], b[2]));
		layers[layer] = commands;
	}

	/** Draws the flushed commands of layer whose flags meet mask (plain commands count as flag 1). */
	public void drawLayer(Graphics g, int layer, int mask) {
		int[][] commands = layers[layer];
		for (int i = 0; i < commands.length; i++) {
			int[] c = commands[i];
			if (((c[7] == 0 ? 1 : c[7]) & mask) == 0) {
				continue;
			}
			Sprite sprite = sheet(c[0]).frames[c[3]];
			int frame = c[4] % max(sprite.getFrameCount(), 1);
			if (c[8] < 0 || c[8] >= sprite.getParts(frame).length) {
				sprite.draw(g, c[5], c[6], sheet(c[0]).images, frame);
			} else {
				int[] p = sprite.frameData(frame, c[8]);
				if (p[1] >= 0) {
					g.drawRegion(sheet(c[0]).images[p[1]], c[5] + p[6], c[6] + p[7], p[2], p[3], p[4], p[5], p[0]);
				}
			}
		}
	}

	/** The part of the box (x, y, w, h) inside the view (vx, vy, vw, vh), as {x, y, w, h}. */
	public int[] clipTile(int vx, int vy, int vw, int vh, int x, int y, int w, int h) {
		int left = max(vx, x);
		int top = max(vy, y);
		return new int[] {left, top, min(vx + vw, x + w) - left, min(vy + vh, y + h) - top};
	}

	public void translate(Graphics g, int x, int y) {
		g.setOrigin(x, y);
	}

	/** A layer drawn over g: a fresh Graphics on the same target. */
	public Graphics beginLayer(Graphics g) {
		layerParents.addElement(g);
		return UiManager.getInstance().obtain(g);
	}

	/** Ends layer g and gives back the Graphics it was begun on. */
	public Graphics beginLayer(Graphics g, int alpha) {
		UiManager.getInstance().release(g);
		Graphics parent = (Graphics) layerParents.lastElement();
		layerParents.removeElementAt(layerParents.size() - 1);
		return parent;
	}

	/** Colour of the sea behind the maps: dark blue by night. */
	public int getBackgroundColor() {
		return isNight() ? Graphics.rgb(16, 24, 72) : Graphics.rgb(64, 128, 200);
	}

	/** The lighting buffers: one per light layer (2 and 3), screen sized. */
	public void initBuffers() {
		bufferImages = new Image[2];
		bufferGraphics = new Graphics[2];
		for (int i = 0; i < 2; i++) {
			bufferImages[i] = Image.create(max(DisplayScale.getWidth(), 1), max(DisplayScale.getHeight(), 1), true);
			bufferGraphics[i] = bufferImages[i].getGraphics();
		}
	}

	/** Steps of the port card's slide, 0 to 1000, as the ship closes in. */
	public int slideTime() {
		return 1000 - clamp(vars.ints[43], 0, 770) * 1000 / 770;
	}

	/** Frame around the view while it is touched. */
	public void drawFrame(Graphics g) {
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawRect(0, 24, DisplayScale.getWidth() - 1, DisplayScale.getHeight() - 25);
	}

	/** Scroll bar of the view, height pixels tall, on the left (or right) edge. */
	public void drawBar(Graphics g, int height) {
		drawBar(g, height, false);
	}

	public void drawBar(Graphics g, int height, boolean right) {
		int x = right ? DisplayScale.getWidth() - 4 : 0;
		int span = max(height - 24, 1);
		int pos = span * clamp(vars.ints[5], 0, 1000) / 1000;
		g.setColor(Graphics.rgb(40, 40, 80));
		g.fillRect(x, 24, 4, span);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.fillRect(x, 24 + min(pos, span - 8), 4, 8);
	}

	// ------------------------------------------------------------------ panel drawing

	/** A window of w × h centred on the 240 × 240 screen and dy px lower, with its title on top. */
	public void drawWindow(Graphics g, int w, int h, int dy, String title) {
		int x = (240 - w) / 2;
		int y = (240 - h) / 2 + dy;
		drawFramedBox(g, x, y, w, h, 2, 250, 246, 232, 60, 70, 120);
		g.setColor(Graphics.rgb(60, 70, 120));
		g.fillRect(x, y, w, 18);
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawString(title, x + w / 2, y + 3, 2);
	}

	/** Inner box from (left, top) to (right, bottom). */
	public void drawBox(Graphics g, int left, int top, int right, int bottom) {
		drawFramedBox(g, left, top, right - left, bottom - top, 1, 255, 255, 255, 160, 150, 130);
	}

	/** Box with a dark frame of border pixels. */
	public void drawPanelFramed(Graphics g, int left, int top, int right, int bottom, int border) {
		drawFramedBox(g, left, top, right - left, bottom - top, border, 255, 255, 255, 77, 62, 56);
	}

	/**
	 * Bounds of column index of count columns between left and right, gap pixels apart, as
	 * {left, right, width}.
	 */
	public int[] cellRange(int left, int right, int gap, int index, int count) {
		int width = (right - left - gap * (count - 1)) / max(count, 1);
		int x = left + index * (width + gap);
		return new int[] {x, x + width, width};
	}

	/** text drawn as a button at (x, y) in width w (anchor 2 centres it); returns {x, y, w, h}. */
	public int[] drawText(Graphics g, String text, int x, int y, int w, int anchor, boolean highlight, boolean shadow,
			BasePanel panel, int tick) {
		g.setColor(highlight && isActive(panel) && tick / 8 % 2 == 0 ? selectColor : Graphics.rgb(30, 30, 30));
		g.drawString(text, anchor == 2 ? x + w / 2 : x, y, anchor == 2 ? 2 : 0);
		return new int[] {x, y - 2, w, 16};
	}

	/** text as a button anchored at (x, y) (anchor 1 left, 2 centre, 4 right); returns {x, y, w, h}. */
	public int[] drawTextAligned(Graphics g, String text, int x, int y, int anchor, boolean centered, int layout,
			boolean shadow, BasePanel panel, int tick) {
		int w = g.getFont().stringWidth(text) + 16;
		int left = anchor == 2 ? x - w / 2 : anchor == 4 ? x - w : x;
		if (shadow) {
			g.setColor(Graphics.rgb(200, 200, 200));
			g.drawString(text, left + w / 2 + 1, y + 1, 2);
		}
		g.setColor(isActive(panel) && tick / 8 % 2 == 0 ? selectColor : Graphics.rgb(30, 30, 30));
		g.drawString(text, left + w / 2, y, 2);
		return new int[] {left, y - 2, w, 16};
	}

	/** prefix, value and suffix as one text at (x, y) with anchor; style is its number sprite. */
	public void drawNumber(Graphics g, int style, String prefix, long value, String suffix, int x, int y, int gap, int anchor) {
		g.setColor(Graphics.rgb(30, 30, 30));
		g.drawString(prefix + value + suffix, x, y, anchor);
	}

	public void drawNumber(Graphics g, int style, long value, int x, int y, int gap, int anchor) {
		drawNumber(g, style, "", value, "", x, y, gap, anchor);
	}

	public void drawNumber(Graphics g, int style, String text, int x, int y, int anchor) {
		g.setColor(Graphics.rgb(30, 30, 30));
		g.drawString(text, x, y, anchor);
	}

	public void drawNumberAligned(Graphics g, int style, String text, int x, int y, int gap, int anchor) {
		drawNumber(g, style, text, x, y, anchor);
	}

	/** The board's labels: prefix value suffix at (x, y), white on the bars. */
	public void drawLabel(Graphics g, int style, String prefix, int value, String suffix, int x, int y) {
		drawLabel(g, style, prefix, String.valueOf(value), suffix, x, y, 0, 0);
	}

	public void drawLabel(Graphics g, int style, String prefix, int value, String suffix, int x, int y, int gap, int anchor) {
		drawLabel(g, style, prefix, String.valueOf(value), suffix, x, y, gap, anchor);
	}

	public void drawLabel(Graphics g, int style, String prefix, String text, String suffix, int x, int y, int gap, int anchor) {
		g.setColor(Graphics.rgb(255, 255, 255));
		g.drawString(prefix + text + suffix, x, y, Graphics.rgb(0, 0, 0), anchor);
	}

	public void drawText(Graphics g, int style, String text, int x, int y, int gap, int anchor) {
		drawLabel(g, style, "", text, "", x, y, gap, anchor);
	}

	public void drawTextAt(Graphics g, int style, String text, int x, int y) {
		drawLabel(g, style, "", text, "", x, y, 0, 0);
	}

	/** Icon icon (a frame of icon sprite 4) at (x, y). */
	public void drawIcon(Graphics g, int x, int y, int icon) {
		iconSheet.draw(g, x, y, 4, icon % iconSheet.frames[4].getFrameCount());
	}

	/** Object sprite at (x, y), with icon mark over it when mark is not negative. */
	public void drawIcon(Graphics g, int x, int y, int sprite, int frame, int flip, int mark) {
		objectSprites.draw(g, x, y, sprite, frame);
		if (mark >= 0) {
			drawIcon(g, x, y - 16, mark);
		}
	}

	/** A character: its sprite anim at frame, standing at (x, y). */
	public void drawBuilding(Graphics g, int x, int y, int anim, int frame, int scale, BuildingType type) {
		drawBuilding(g, x, y, anim, frame, scale, type, 0);
	}

	public void drawBuilding(Graphics g, int x, int y, int anim, int frame, int scale, BuildingType type, int variant) {
		Sprite sprite = charaSprites.frames[anim];
		sprite.draw(g, x, y, charaSprites.images, frame % max(sprite.getFrameCount(), 1));
	}

	/** Face icon of a speaker at (x, y). */
	public void drawPortrait(Graphics g, int x, int y, int anim, int frame, int icon) {
		Sprite sprite = faceSprites.frames[icon];
		sprite.draw(g, x, y, faceSprites.images, frame % max(sprite.getFrameCount(), 1));
	}

	/** A character's box in the board's bar: the slot sprite in state frame. */
	public void drawUnitSlot(Graphics g, int x, int y, int sprite, int frame, int scale, BuildingType type) {
		sprites.draw(g, x, y, sprite, frame);
	}

	/** A facility type's picture at (x, y). */
	public void drawFacility(Graphics g, Building2 type, int x, int y, boolean icon, boolean base) {
		drawFacility(g, type, x, y, icon, 0, base);
	}

	public void drawFacility(Graphics g, Building2 type, int x, int y, boolean icon, int variant, boolean base) {
		SpriteSet set = type.spriteIndex >= 1000 ? objectSprites : buildingSprites;
		Sprite sprite = set.frames[type.spriteIndex % 1000];
		sprite.draw(g, x, y, set.images, variant % max(sprite.getFrameCount(), 1));
	}

	/** A theater's stage at (x, y), with the icon of its programme when it has one. */
	public void drawTheater(Graphics g, int x, int y, boolean lit, int variant, boolean front, int program, int tick) {
		drawFramedBox(g, x, y, 44, 30, 1, lit ? 255 : 160, lit ? 240 : 150, lit ? 200 : 140, 77, 62, 56);
		if (program >= 0) {
			drawIcon(g, x + 14, y + 7, clues[program].kind);
		}
	}

	/** Effect sprite id at (x, y), playing with tick. */
	public void drawEffect(Graphics g, int x, int y, int id, int tick) {
		Sprite sprite = effectSprites.frames[id];
		sprite.draw(g, x, y, effectSprites.images, tick % max(sprite.getFrameCount(), 1));
	}

	public void drawMark(Graphics g, int x, int y, int id, int frame) {
		drawEffect(g, x, y, id, max(frame, 0));
	}

	public void drawMarkFrame(Graphics g, int x, int y, int anim, int frame, int mark) {
		drawEffect(g, x, y, mark, frame);
	}

	public void drawSpriteScaled(Graphics g, int x, int y, Sprite sprite, Image[] images, int frame, int sx, int sy) {
		drawScaled(g, x, y, sprite, images, frame, sx, sy);
	}

	// ------------------------------------------------------------------ nested types

	/** A plain record of the screen tables that no file loads (equipment, milestones, gauges, …). */
	public static final class Entry {
		public int id, count, value, kind, total, done, icon, flags;
		public int[] conditions = new int[0];
		public String label = "";

		public boolean hasFlag(int flag) {
			return (flags & flag) != 0;
		}
	}

	/** The view: a frame counter, the HUD buttons, and the request to draw the maps again. */
	public final class View {
		public int tick;
		public TextBox[] buttons = new TextBox[9];

		public View() {
			for (int i = 0; i < buttons.length; i++) {
				buttons[i] = new TextBox();
			}
		}

		public void refresh() {
			for (int i = 0; i < maps.length; i++) {
				if (maps[i] != null) {
					maps[i].dirty = true;
				}
			}
		}
	}

	/** Steps since a walker last went idle, and the step's draw seed. */
	public static final class Clock {
		public int counter, seed;

		/** unit, a booked guest at the purser, waits for the player to pick its cabin: the board's picker opens for it. */
		public void enqueue(Unit unit) {
			Game game = getInstance();
			game.boardScreen.addCommand(new int[] {0, game.activeUnits.indexOf(unit)});
		}
	}

	/** Tuning values: [40] ticks until a room ages, [73] the stay step. */
	public static final class Data {
		public Value[] values = new Value[74];

		public Data() {
			for (int i = 0; i < values.length; i++) {
				values[i] = new Value();
			}
			values[40].value = 2400;
			values[73].value = 1;
		}
	}

	public static final class Value {
		public int value;

		public int get() {
			return value;
		}
	}
}
