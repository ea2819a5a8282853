/*
 * Holds the mutable state of one game unit: position, timers, combat values, references to other
 * entities and a queue of pending commands, and turns that state to and from a binary stream. The
 * queue helpers pack small int arrays and pass them to queue, while requestTarget keeps two target
 * slots that expire when their counters reach their limits. save writes every value in a fixed
 * order and width, and load reads the same sequence back. load resolves indices through the shared
 * engine and ends by calling resetPath and setPosition, so those run only after every field is
 * restored.
 */
package app.game;

import app.battle.Game;
import kairo.android.io.StreamIO;
import model.Building2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class Unit {
	/**
	 * Shared by every Unit; load and save read layers, units, activeUnits and extraRecords through
	 * it, so it must be set before either is called.
	 */
	private static Game engine;

	public Entity home;
	public Unit formation;
	public Vector children;

	public Vector pending;

	public Vector attackLog;

	public CityMap map;

	/**
	 * Rows of five values, stored on the stream as byte, byte, int, int, byte; historyHead and
	 * historyCount travel beside it as single bytes.
	 */
	private int[][] history;

	private int historyHead, historyCount;

	private int cellX, cellY, cellZ, layer;

	public Building2 building;
	public int cooldown2;
	public int actionKind;
	public int actionTime;
	public int actionType;
	public int actionState;
	private int actionCount;
	public int actionArg2;
	public int actionArg1;
	public int assignedSlot;
	private float velX;
	private float velY;
	public int velocity;
	public int kind;
	public int altTarget;
	public int secondTarget;
	public int lockDelay;
	public int cursor;
	public int layer2;
	private int flagSet;
	public int armor;

	/**
	 * Null when the unit has no attributes; load also yields null for a zero length, so an empty
	 * array does not survive a round trip.
	 */
	public int attributes[];
	public int delay;
	public int intellect;
	public int height; //z
	public int cooldown;
	public Unit leader;
	public int energy;

	public int count;
	public int cooldown3;
	private int bonus;
	public float posX;
	public float posY;
	public int tileX;
	public int tileY;
	public int mode;
	public int faction;
	private int aggression;
	public int facing;
	public int health;
	public int age;
	public int flags;

	private int anchor;
	private int alpha;
	public int baseOffset;
	/**
	 * Raw indices kept from load; each element index is read only when its map index is not -1,
	 * otherwise it keeps its earlier value.
	 */
	private int auraIndex, auraValue;
	private int aMapIndex, aElemIndex;
	private int bMapIndex, bElemIndex, cMapIndex, cElemIndex;
	private int aoElemIndex;
	private int fadeTimer, alignX, alignY;
	public int accuracy;
	public int frameIndex;
	private int aimIndex;
	public int count2;
	public int state;
	private int animTimer;
	private int[] followerRefs;

	/**
	 * Either null or exactly four ints, because load reads four values after a flag byte of 1.
	 */
	public int[] buff;

	public int attackRange;
	public int fatigue;
	private int bonusTimer;
	
	private int counter;
	private int critChance;
	public int timer;
	private int limit;
	public int phase, phaseLimit;
	public Entity target;
	public Entity owner, attackState;
	public Entity alternate;
	public int bonus2;

	/**
	 * The record is 0 followed by the three coordinates.
	 */
	public final void queueMove(int x, int y, int z) {
		queue(new int[] { 0, x, y, z });
	}
	// Expired requests are cleared before a new one is compared against them.
	public final void requestTarget(int id, int lim, boolean level) {
		// phase and phaseLimit govern altTarget, and cooldown2 and limit govern secondTarget; for
		// example phase 5 with phaseLimit 5 resets altTarget to -1, so whatever compareLevels
		// accepts against -1 takes the slot.
		if(phase >= phaseLimit) {
			altTarget = -1;
		}
		if (cooldown2 >= limit) {
			secondTarget = -1;
		}
		// level picks the slot; a winning id restarts that slot's counter at 0 with lim as its new
		// limit, and the second slot also zeroes lockDelay.
		if (level) {
			if (engine.compareLevels(id, altTarget)) {
				altTarget = id;
				phaseLimit = lim;
				phase = 0;
			}
		} else {
			if (engine.compareLevels(id, secondTarget)) {
				secondTarget = id;
				limit = lim;
				cooldown2 = 0;
				lockDelay = 0;
			}
		}
	}
	/**
	 * The record is 5, the action, then a fixed 1.
	 */
	public final void queueAction(int action) {
		queue(new int[]{5, action, 1});
	}
	public final void queueSignal(int signal, int delay) {
		queue(new int[]{68, signal, 9});
	}
	public final void queueEvent(int eventid, int flagkey, int flagvalue) {
		queueMoveTo(5, flagkey, flagvalue, 0, -1);
	}
	public final void queueToggle(int state, boolean recurse) {
		// recurse is stored as 1 or 0 in the third element.
		queue(new int[] {7, state, recurse ? 1 : 0});
	}
	public final void selectTile(CityMap map, int x, int y, int z, int dir) {
		// The first index picks the floor, then z and y pick the tile, in that order.
		Tile tile = map.floors[x].tiles[z][y];
		// A missing tile leaves the whole previous selection, including cooldown3 and building,
		// untouched.
		if (tile != null) {
			this.cooldown3 = 0;
			this.layer = map.mapIndex;
			this.cellX = x;
			this.cellY = y;
			this.cellZ = z;
			this.building = tile.getBuilding();
		}
	}
	
	public final void load(InputStream in) {
		// The map is chosen by a byte index into engine.layers, so that array must already be
		// filled.
		map = engine.layers[StreamIO.readByte(in)];
		bonus2 = StreamIO.readInt(in);
		kind = StreamIO.readShort(in);
		mode = StreamIO.readByte(in);
		frameIndex = StreamIO.readByte(in);
		count = StreamIO.readByte(in);
		posX = StreamIO.readFloat(in);
		posY = StreamIO.readFloat(in);
		baseOffset = StreamIO.readByte(in);
		layer2 = StreamIO.readByte(in);
		velX = StreamIO.readFloat(in);
		velY = StreamIO.readFloat(in);
		facing = StreamIO.readByte(in);
		age = StreamIO.readInt(in);
		flags = StreamIO.readInt(in);
		aimIndex = StreamIO.readInt(in);
		count2 = StreamIO.readInt(in);
		actionState = StreamIO.readInt(in);
		fadeTimer = StreamIO.readInt(in);
		intellect = StreamIO.readInt(in);
		attackRange = StreamIO.readInt(in);
		delay = StreamIO.readInt(in);
		armor = StreamIO.readShort(in);
		alignX = StreamIO.readByte(in);
		alignY = StreamIO.readByte(in);
		aggression = StreamIO.readByte(in);
		timer = StreamIO.readByte(in);

		accuracy = StreamIO.readByte(in);
		velocity = StreamIO.readShort(in);
		fatigue = StreamIO.readShort(in);
		animTimer = StreamIO.readInt(in);

		health = StreamIO.readInt(in);
		anchor = StreamIO.readInt(in);
		bonusTimer = StreamIO.readInt(in);
		// Entity references: map index, then element index when present
		auraIndex = StreamIO.readByte(in);
		if (auraIndex != -1) {
			auraValue = StreamIO.readShort(in);
		}
		aMapIndex = StreamIO.readByte(in);
		if (aMapIndex != -1) {
			aElemIndex = StreamIO.readShort(in);
		}
		bMapIndex = StreamIO.readByte(in);
		if (bMapIndex != -1) {
			bElemIndex = StreamIO.readShort(in);
		}
		cMapIndex = StreamIO.readByte(in);
		if (cMapIndex != -1) {
			cElemIndex = StreamIO.readShort(in);
		}
		alpha = StreamIO.readShort(in);
		cursor = StreamIO.readShort(in);
		state = StreamIO.readByte(in);
		actionType = StreamIO.readByte(in);
		tileX = StreamIO.readByte(in);
		tileY = StreamIO.readByte(in);
		actionTime = StreamIO.readShort(in);
		actionKind = StreamIO.readByte(in);
		actionArg1 = StreamIO.readByte(in);
		assignedSlot = StreamIO.readByte(in);
		actionArg2 = StreamIO.readByte(in);
		actionCount = StreamIO.readByte(in);
		cooldown = StreamIO.readByte(in);

		energy = StreamIO.readInt(in);
		bonus = StreamIO.readInt(in);
		faction = StreamIO.readShort(in);
		height = StreamIO.readInt(in);
		
		cooldown3 = StreamIO.readByte(in);
		
		layer = StreamIO.readByte(in);
		cellX = StreamIO.readByte(in);
		cellY = StreamIO.readByte(in);
		cellZ = StreamIO.readByte(in);
		// -1 stands for no building; any other value indexes engine.units directly, matching the
		// building id that save writes.
		short line = StreamIO.readShort(in);
		if (line == -1) {
			building = null;
		} else {
			building = engine.units[line];
		}
		
		// This int slot is the one save fills with home's index in layer 0, and the next int holds
		// formation's index in activeUnits.
		aoElemIndex = StreamIO.readInt(in);
		
		critChance = StreamIO.readInt(in);
		
		historyHead = StreamIO.readByte(in);
		historyCount = StreamIO.readByte(in);
		// The row count comes from one signed byte, so at most 127 rows can be restored.
		history = new int[StreamIO.readByte(in)][5];
		for (int i = 0; i < history.length; i++) {
			history[i][0] = StreamIO.readByte(in);
			history[i][1] = StreamIO.readByte(in);
			history[i][2] = StreamIO.readInt(in);
			history[i][3] = StreamIO.readInt(in);
			history[i][4] = StreamIO.readByte(in);
		}
		
		// This slot carries the leader index that save writes.
		counter = StreamIO.readInt(in);
		
		flagSet = StreamIO.readByte(in);
		
		// The count and ints here are the children count and their activeUnits indices written by
		// save.
		followerRefs = new int[StreamIO.readByte(in)];
		for (int i = 0; i < followerRefs.length; i++) {
			followerRefs[i] = StreamIO.readInt(in);
		}
		
		attributes = null;
		// A length of 0 or less leaves attributes null.
		int attrLength = StreamIO.readByte(in);
		if (attrLength > 0) {
			attributes = new int[attrLength];
			for (int i = 0; i < attributes.length; i++) {
				attributes[i] = StreamIO.readInt(in);
			}
		}
		buff = null;
		if (StreamIO.readByte(in) == 1) {
			buff = new int[4];
			for (int i = 0; i < buff.length; i++) {
				buff[i] = StreamIO.readInt(in);
			}
		}
		
		// The log is rebuilt from scratch, discarding any entries already held.
		this.attackLog = new Vector();
		int count = StreamIO.readInt(in);
		for (int i = 0; i < count; i++) {
			Object[] entry = new Object[2];
			int index = StreamIO.readShort(in);
			// Names are stored as indices into engine.extraRecords, so that vector must hold the
			// same strings in the same order as when the data was saved.
			entry[0] = (String) engine.extraRecords.elementAt(index);
			// Exactly three ints are read per entry, so every saved entry must carry three values.
			int[] values = new int[3];
			for (int j = 0; j < values.length; j++) {
				values[j] = StreamIO.readInt(in);
			}
			entry[1] = values;
			attackLog.addElement(entry);
		}
		
		byte passive = StreamIO.readByte(in);
		costs = new int[passive];
		for (int i = 0; i < costs.length && i < passive; i++) {
			costs[i] = StreamIO.readByte(in);
		}

		// pending is read by Game.readIntArrays, the counterpart of writeIntArrays at the end of
		// save.
		pending = Game.readIntArrays(in);
		// Path and position are reset last, so they see the fully restored posX, posY and facing.
		resetPath();
		setPosition(posX, posY, facing);
	}

	public final void save(OutputStream out) throws IOException {
		// map must be non-null, and its mapIndex must fit in a byte.
		StreamIO.writeByte(out, (byte)map.mapIndex);
		StreamIO.writeInt(out, bonus2);
		StreamIO.writeShort(out, (short)kind);
		StreamIO.writeByte(out, (byte)mode);
		StreamIO.writeByte(out, (byte)frameIndex);
		StreamIO.writeByte(out, (byte)count);
		StreamIO.writeFloat(out, posX);
		StreamIO.writeFloat(out, posY);
		StreamIO.writeByte(out, (byte)baseOffset);
		StreamIO.writeByte(out, (byte)layer2);
		StreamIO.writeFloat(out, velX);
		StreamIO.writeFloat(out, velY);
		StreamIO.writeByte(out, (byte)facing);
		StreamIO.writeInt(out, age);
		StreamIO.writeInt(out, flags);
		StreamIO.writeInt(out, aimIndex);
		StreamIO.writeInt(out, count2);
		StreamIO.writeInt(out, actionState);
		StreamIO.writeInt(out, fadeTimer);
		StreamIO.writeInt(out, intellect);
		StreamIO.writeInt(out, attackRange);
		StreamIO.writeInt(out, delay);
		StreamIO.writeShort(out, (short)armor);
		StreamIO.writeByte(out, (byte)alignX);
		StreamIO.writeByte(out, (byte)alignY);
		StreamIO.writeByte(out, (byte)aggression);
		StreamIO.writeByte(out, (byte)timer);

		StreamIO.writeByte(out, (byte)accuracy);
		StreamIO.writeShort(out, (short)this.velocity);
		StreamIO.writeShort(out, (short)this.fatigue);
		StreamIO.writeInt(out, animTimer);
		StreamIO.writeInt(out, health);
		StreamIO.writeInt(out, anchor);
		StreamIO.writeInt(out, bonusTimer);
		
		// Entity references: map index, then element index when present
		StreamIO.writeByte(out, (byte)(target == null ? -1 : target.map.mapIndex));
		if (target != null) {
			StreamIO.writeShort(out, (short)target.map.units.indexOf(target));
		}
		StreamIO.writeByte(out, (byte)(attackState == null ? -1 : attackState.map.mapIndex));
		if (attackState != null) {
			StreamIO.writeShort(out, (short)attackState.map.units.indexOf(attackState));
		}
		StreamIO.writeByte(out, (byte)(owner == null ? -1 : owner.map.mapIndex));
		if (owner != null) {
			StreamIO.writeShort(out, (short)owner.map.units.indexOf(owner));
		}
		StreamIO.writeByte(out, (byte)(alternate == null ? -1 : alternate.map.mapIndex));
		if (alternate != null) {
			StreamIO.writeShort(out, (short)alternate.map.units.indexOf(alternate));
		}
		
		StreamIO.writeShort(out, (short)alpha);
		StreamIO.writeShort(out, (short)cursor);
		StreamIO.writeByte(out, (byte)state);
		StreamIO.writeByte(out, (byte)actionType);
		StreamIO.writeByte(out, (byte)tileX);
		StreamIO.writeByte(out, (byte)tileY);
		StreamIO.writeShort(out, (short)actionTime);
		StreamIO.writeByte(out, (byte)actionKind);
		StreamIO.writeByte(out, (byte)actionArg1);
		StreamIO.writeByte(out, (byte)assignedSlot);
		StreamIO.writeByte(out, (byte)actionArg2);
		StreamIO.writeByte(out, (byte)actionCount);
		StreamIO.writeByte(out, (byte)cooldown);
		StreamIO.writeInt(out, energy);
		StreamIO.writeInt(out, bonus);
		StreamIO.writeShort(out, (short)faction);
		StreamIO.writeInt(out, height);
		
		StreamIO.writeByte(out, (byte)cooldown3);
		StreamIO.writeByte(out, (byte)layer);
		StreamIO.writeByte(out, (byte)cellX);
		StreamIO.writeByte(out, (byte)cellY);
		StreamIO.writeByte(out, (byte)cellZ);
		// building.id is written so that load can look it up as an index into engine.units.
		StreamIO.writeShort(out, (short)((building == null) ? -1 : building.id));
		// Home is looked up in layer 0 only, whatever map it belongs to.
		StreamIO.writeInt(out, engine.layers[0].units.indexOf(home));
		StreamIO.writeInt(out, engine.activeUnits.indexOf(formation));
		StreamIO.writeByte(out, (byte)this.historyHead);
		StreamIO.writeByte(out, (byte)this.historyCount);
		// A null history is written as a zero count, which load turns into an empty array rather
		// than null.
		StreamIO.writeByte(out, (byte)(history == null ? 0 : history.length));
		if (history != null) {
			for (int i = 0; i < history.length; i++) {
				StreamIO.writeByte(out, (byte)history[i][0]);
				StreamIO.writeByte(out, (byte)history[i][1]);
				StreamIO.writeInt(out, history[i][2]);
				StreamIO.writeInt(out, history[i][3]);
				StreamIO.writeByte(out, (byte)history[i][4]);
			}
		}
		
		StreamIO.writeInt(out, engine.activeUnits.indexOf(leader));
		StreamIO.writeByte(out, (byte)flagSet);
		// A null children vector writes a count of 0; the count is one byte, so more than 127
		// children cannot be read back.
		StreamIO.writeByte(out, (byte)(children == null ? 0 : children.size()));
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				Unit child = (Unit)children.elementAt(i);
				StreamIO.writeInt(out, engine.activeUnits.indexOf(child));
			}
		}
	
		if (attributes == null) {
			StreamIO.writeByte(out, (byte)0);
		} else {
			StreamIO.writeByte(out, (byte)attributes.length);
			for (int i = 0; i < attributes.length; i++) {
				StreamIO.writeInt(out, attributes[i]);
			}
		}
		StreamIO.writeByte(out, (byte)(buff == null ? 0 : 1));
		if (buff != null) {
			for (int i = 0; i < buff.length; i++) {
				StreamIO.writeInt(out, buff[i]);
			}
		}
		
		// attackLog must be non-null; load always leaves it as a vector.
		StreamIO.writeInt(out, attackLog.size());
		for (int i = 0; i < attackLog.size(); i++) {
			Object[] entry = (Object[]) attackLog.elementAt(i);
			int[] values = (int[]) entry[1];
			String name = (String) entry[0];
			// An unknown name is appended to extraRecords and takes the last index, e.g. a size of
			// 4 after appending gives index 3.
			int index = engine.extraRecords.indexOf(name);
			if (index == -1) {
				engine.extraRecords.addElement(name);
				index = engine.extraRecords.size() - 1;
			}
			StreamIO.writeShort(out, (short) index);
			for (int j = 0; j < values.length; j++) {
				StreamIO.writeInt(out, values[j]);
			}
		}
		
		// costs must be non-null, and its length must fit in one signed byte.
		StreamIO.writeByte(out, (byte)costs.length);
		for (int i = 0; i < costs.length; i++) {
			StreamIO.writeByte(out, (byte)costs[i]);
		}
		
		Game.writeIntArrays(out, pending);
	}

	/**
	 * One byte per entry on the stream, so only values from -128 to 127 are kept through save and
	 * load.
	 */
	public int[] costs;
}
