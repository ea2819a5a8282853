/*
 * Advances one map unit by one tick. update() runs timers, prunes followers and stops a step that
 * would close in on another unit. It then moves along the leader's trail, advances the animation
 * age by state, picks a facing from the step, applies it and pays out a pending timer amount. The
 * static engine and the current map are shared by all units, and their object lists must change
 * together whenever a unit changes maps. The velocity is used up and zeroed on every call, so
 * callers set it before update().
 */
package app.game;

import app.battle.Game;
import data.BuildingType;
import java.util.Vector;

import kairo.android.graphics.math.MathUtil;
import kairo.android.graphics.math.Vector3;
import kairo.android.util.Flags;

public final class Unit {
	/**
	 * Shared by every unit and read by update() in several branches, so it must be set before
	 * units are updated.
	 */
	private static Game engine;
	
	public Facility assigned;
	public Facility owner;
	public int cooldown;
	public int cellTrackMode; // -1 disables cell tracking
	public Unit leader;
	public Vector children;
	public int[] costs;
	public int state;
	public int lockCount;
	public int lockDelay;
	
	// ring buffer of positions recorded for followers
	private int historyHead;
	private int historyCount;
	private int [][]history;
	
	private int flagSet;
	private int limit;
	private int actionKind;
	private int actionTimer;
	private int bonusTimer;
	
	public int accuracy;
	public Facility home;
	
	private float velX;
	private float velY;
	
	private int fadeTimer;
	private int []knockback;
	
	public int count;
	public int kind;
	public int mode;
	public float posX;
	public float posY;
	public int layer2;
	public int facing; // 0 - up, 1 - right, 2 - down, 3 - left
	public int age;
	public int flags;
	public int faction;
	public int actionState;
	public int level;
	public int delay;
	public int timer;
	public int fatigue;
	public int velocity;
	public int maxVelocity;
	public Facility target;
	
	private int dirty2 = 0;
	
	public MapArea map;
	
	private int facingDir;
	
	public int lockTarget;
	
	private int anchor;
	
	public final boolean update() {
		
		facingDir = -1;
		
		// drop children that no longer follow this unit
		if (mode == 1) {
			if (children != null && children.size() > 0) {
				// Walks backwards so that removing an entry does not skip the next one. The size
				// is checked again because removals shrink the vector.
				for (int j = children.size() - 1 ; j >= 0 ; j--) {
					if (j < children.size()) {
						Unit s = (Unit)children.elementAt(j);
						if (s.leader != this) {
							children.removeElement(s);
						}
					}
				}
				// With no followers left, the recorded trail is dropped.
				if (children.size() == 0) {
					history = null;
				}
			}
		}
		
		// While anchor is 1, bonusTimer counts up to 600 ticks. Setting anchor to -1 then stops
		// the count.
		if (anchor == 1) {
			bonusTimer++;
			if (bonusTimer >= 10 * 60) {
				anchor = -1;
			}
		}
		
		BuildingType b = getTarget();
		
		// lockDelay is used up first, then lockCount rises once per tick until it reaches limit.
		// For example, lockDelay 3, limit 2 and lockCount 0 give three waiting ticks and then
		// clear lockTarget on the fifth tick.
		if (lockTarget != -1) {
			if (lockDelay-- > 0) {
			} else {
				if (++lockCount >= limit) {
					lockTarget = -1;
				}
			}
		}
		
		// A fadeTimer of -1 means actionState never fades by itself.
		if (actionState != 0 && fadeTimer != -1) {
			if (--fadeTimer <= 0) {
				actionState = 0;
				fadeTimer = -1;
			}
		}
		
		if (b.hasAttribute(256) && engine.phase == 3) {
			if (cooldown > 0) {
				if (map.mapIndex == 0) {
					if (leader == null) {
						// The divisor is 3600, so this holds only once getCurrentIndex() is at
						// least 28800.
						if (7 < engine.getCurrentIndex() / (5 * 60 * 12)) {
							if (home == null) {
								if (leader == null) {
									if (owner == null || owner.type.id != 143) {
										flags |= 1 << 7;
									}
								}
							}
						}
					}
				}
			}
		}
		
		if (state == 13) {
			age++;
		}
		
		// When runOrders() fails, movement, age, facing and timer payout are all skipped for this
		// tick.
		if (!runOrders()) {
			return false;
		}
		
		// While in state 3 with one of these owner types, bit 0 is set again every tick. After
		// that, it lasts until actionTimer runs down from 20.
		if (state == 3) {
			if (owner != null) {
				Facility u = owner;
				if (u != null) {
					int ability = u.type.id;
					flags = Flags.clear(flags, 1);
					
					actionTimer = 0;
					
					if (ability == 134 || ability == 132 || ability == 131) {
						flags |= 1 << 0;
						actionTimer = 20;
					}
				}
			}
		}
		if (--actionTimer <= 0) {
			flags = Flags.clear(flags, 1);
			actionTimer = 0;
		}
		
		// cancel a move that would walk into another unit
		if (mode == 2 && (velX != 0 || velY != 0)) {
			int[] v = engine.getOffsetPair((int)posX, (int)posY);
			int x = v[0];
			int y = v[1];
			int[] v2 = engine.getOffsetPair((int)velX, (int)velY);
			int vX = v2[0];
			int vY = v2[1];
			int layer = map.getLayerId();
			for (int i = 0 ; i < map.typeBuckets[2].size() ; i++) {
				Unit s = (Unit)map.typeBuckets[2].elementAt(i);
				if (s != this) {
					boolean yes = s.state != 11;
					
					if (s.state == 1 || s.state == 18) {
						yes = false;
					}
					
					if ((layer2 != layer && s.layer2 != layer) || layer2 == s.layer2) {
						if (yes) {
							
							int[] w = engine.getOffsetPair((int)s.posX, (int)s.posY);
							int xx = w[0];
							int yy = w[1];
							
							if (x + vX <= xx + 44 && y + vY <= yy + 52 && x + vX + 44 >= xx && y + vY + 52 >= yy) {
								if ((y + vY - yy) * (y + vY - yy) + (x + vX - xx) * (x + vX - xx)< (x - xx) * (x - xx) + (y - yy) * (y - yy)) {
									velX = 0;
									velY = 0;
									break;
								}
							}
						}
					}
				}
			}
			
		}
		// follow the leader's recorded trail
		if (leader != null && hasFlag(1 << 6)) {
			if (leader.history != null && leader.history.length > 0) {
				// The follower reads the entry n steps behind the leader. With flagSet 1, n is 12.
				// A head of 2 and a length of 32 give offset (2-12+32)%32 = 22.
				int n = (flagSet + 1) * 6;
				if (n < leader.historyCount) {
					int offset = (leader.historyHead - n + leader.history.length) % leader.history.length;
					int []v = leader.history[offset];
					// A map or layer change makes the follower jump. A map change also moves it
					// between the mapObjects and typeBuckets[mode] lists.
					if (map.mapIndex != v[0] || layer2 != v[1]) {
						layer2 = v[1];
						posX = v[2];
						posY = v[3];
						if (map.mapIndex != v[0]) {
							map.mapObjects.removeElement(this);
							map.typeBuckets[mode].removeElement(this);
							map = engine.layers[v[0]];
							map.mapObjects.addElement(this);
							map.typeBuckets[mode].addElement(this);
							dirty2 = 0;
							smooth();
						}
					} else {
						// The step is clamped to 1.5 times getMoveSpeed(). For example, a gap of
						// (6,8) with a clamped speed of 3 becomes (1.8, 2.4).
						velX = v[2] - (int)posX;
						velY = v[3] - (int)posY;
						float speed = getMoveSpeed() * (3f / 2f);
						if (speed * speed < velX * velX + velY * velY) {
							Vector3 v2 = new Vector3(velX, 0, velY);
							if (v2.x == 0 && v2.y == 0 && v2.z == 0) {
								throw new ArithmeticException();
							}
							float length = MathUtil.sqrt(v2.x * v2.x + v2.y * v2.y + v2.z * v2.z);
							if (length != 0) {
								v2.x /= length;
								v2.y /= length;
								v2.z /= length;
							}
							velX = speed * v2.x;
							velY = speed * v2.z;	
						}
					}
				}
			}
		}
		
		if (state == 0) {
			if (kind == 9) {
				// Age wraps at 2^30-1 instead of overflowing.
				age = (age + 1) % 1073741823;
			} else {
				if (velX != 0  || velY != 0) {
					age = (age + 1) % 1073741823;
				}
			}
		} else if (state == 15) {
			age = (age + 1) % 1073741823;
		} else if (state == 2) {
			age = 0;
		} else if (state == 12) {
			age++;
			
			// The target is released when age reaches exactly 30. With progress.values[80] > 0,
			// age can rise twice per tick, so the check repeats after the second step.
			if (mode == 1) {
				if (age == 30) {
					if (target != null) {
						target.attackState = 0;
						target.map.updateUnitIndex(target);
					}
				}
			}
			
			if (engine.progress.values[80] > 0) {
				age++;
				if (mode == 1) {
					if (age == 30) {
						if (target != null) {
							target.attackState = 0;
							target.map.updateUnitIndex(target);
						}
					}
				}
			}
			if (engine.progress.values[80] >= 2) {
				if (20 <= age && age < 40) {
					age += 20;
				}
			}
		} else if (state == 3) {
			if (owner != null) {
				age++;
			} else {
				age = 0;
			}
		} else if (state == 13) {
			// already advanced above
		} else if (state == 14) {
			age++;
		} else if (state == 7) {
			age++;
		} else if (state == 17) {
			age++;
		} else {
			age = 0;
		}
		
		// pick the facing from the movement on the isometric grid
		if (velX != 0  || velY != 0) {
			// Turns the step into grid axes. For example, (1,0) gives fx=1 and fy=-0.5, so facing
			// is 1. A tie keeps the old facing.
			float fx = velX + velY * 22.0F / 11.0F;
			float fy = velY - velX * 11.0F / 22.0F;
			
			float afx = (fx >= 0) ? (fx) : (-fx);
			float afy = (fy >= 0) ? (fy) : (-fy);
			if (afx > afy) {
				if (fx < 0) {
					facing = 3;
				} else {
					facing = 1;
				}
			} else if (afx < afy) {
				if (fy < 0) {
					facing = 0;
				} else {
					facing = 2;
				}
			}
		}
		
		Tile t1 = map.tileAt(layer2, posX, posY);
		posX += velX;
		posY += velY;
		// Kind 9 carries children that have bit 10 set by the same step.
		if (kind == 9) {
			if (children != null) {
				for (int i = 0 ; i < children.size() ; i++) {
					Unit s = (Unit)children.elementAt(i);
					if (s.hasFlag(1 << 10)) {
						s.posX += velX;
						s.posY += velY;
					}
				}
			}
		}
		if (children != null) {
			if (velX != 0 || velY != 0) {
				recordHistory();
			}
		}
		Tile t2 = map.tileAt(layer2, posX, posY);
		
		// In mode 1, stepping into a different tile of type 1 grants that tile's value.
		if (mode == 1 && t2 != t1 && t2 != null && t2.getType() == 1) {
			addExperience(t2.value);
		}
		
		velX = 0;
		velY = 0;
		
		// pay out the pending timer amount in steps
		if (fatigue > 0) {
			fatigue++;
			if (fatigue >= 21) {
				if (timer != 0) {
					int n = timer / 5;
					if (n == 0) {
						if (timer > 0) {
							n = Game.min(1, timer);
						}
						if (timer < 0) {
							n = Game.max(-1, timer);
						}
					}
					timer -= n;
					
					fatigue = 20;
					delay = Game.max(delay + n, 0);
					
					// If the level is 100 or more, velocity is capped. Otherwise reaching
					// maxVelocity triggers the flash and the reward and drops the rest of the
					// timer.
					if (b.hasGauge()) {
						velocity = Game.max(n + velocity, 0);
						if (b.level >= 100) {
							velocity = Game.min(velocity, maxVelocity);
						} else {
							if (velocity >= maxVelocity) {
								engine.queueFlash(this);
								engine.grantReward(this);
								timer = 0;
							}
						}
					}
				}
			}
			if (fatigue >= 40) {
				fatigue = 0;
			}
		}
		
		if (cellTrackMode != -1) {
			int x = (int)posX;
			int y = (int)posY;
			
			int []c = map.cellAt(x, y);
			
			if (knockback == null) {
				knockback = new int[]{c[0], c[1]};
			}
			
			// Only one coordinate changes per tick, the column before the row.
			if (c[0] != knockback[0]) {
				knockback[0] = c[0];
			} else{
				if (c[1] != knockback[1]) {
					knockback[1] = c[1];
				}
			}
		}
		
		return true;
	}
	
}
