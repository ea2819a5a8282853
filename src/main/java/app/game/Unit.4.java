/*
 * Runs a unit's behaviour from a queue of int-array commands held in pending: element 0 of each
 * array picks the action, and the rest are its arguments plus counters that the action updates in
 * place. Each call to runOrders works through the queue from the front. A command that finishes is
 * removed, and the loop goes straight on to the next one in the same call. A command that still
 * needs time saves its progress in its own array and returns true, so it picks up again on the
 * next call. Many commands also change the owner's task queue and queueData, the map's type
 * buckets, the children of this unit and the static game state, so the order in which commands are
 * queued decides how those shared structures change.
 */
package app.game;

import app.battle.Game;
import java.util.Vector;
import model.Building2;
import model.BuildingType;
import model.Card;
import model.Clue;
import model.Item;
import app.screen.FacilityPanel;

// Command-queue runner of a unit: reads the next queued order and carries it out across game ticks.
public final class Unit
{
    /**
     * Shared by every unit. Commands read panels, layers, units and state.values through it, so it
     * must be set before any such command runs.
     */
    private static Game game;
    public Unit2 attackState;
    public Unit2 owner;
    public int stance;
    public int faction;
    public boolean locked;
    public int cursor;
    public Unit leader;
    /**
     * Followers led by this unit. Codes 32 and 61 fill it, and codes 33, 69, 70 and 67 position or
     * move its members. Several branches clear it once the followers have been handed their own
     * queued orders.
     */
    public Vector children;
    public Unit formation;
    public int[] route;
    public int order;
    public int rank;
    public int state;
    public int speed;
    public int timer;
    /**
     * Queue of int[] commands; only index 0 is ever run or removed by runOrders. Timed commands
     * count inside their own array, so a single array object must not be queued in two places or
     * its counters would advance twice.
     */
    public Vector pending;
    public int actionTime;
    public int actionType;
    public int tileX;
    /**
     * Written only together with cursor, by code 28.
     */
    private int alpha;
    private int historyHead;
    private int historyCount;
    /**
     * Rows of five ints. Code 32 reallocates it with children.size()*6+1 rows and resets
     * historyHead and historyCount before recordHistory runs.
     */
    private int[][] history;
    private int flagSet;
    public int tileY;
    public int actionKind;
    public int actionArg1;
    public int assignedSlot;
    public int altTarget;
    public int[] buff;
    public int score;
    public int[] attributes;
    private float velX;
    private float velY;
    private int fadeTimer;
    public int serial;
    public int kind;
    public int mode;
    public float posX;
    public float posY;
    public int layer2;
    public int facing;
    public int age;
    public int flags;
    public int health;
    public int count2;
    public int actionState;
    public int intellect;
    public int attackRange;
    public int reach;
    public int armor;
    public int tick;
    public int variant;
    public int width;
    public int offsetX;
    public int offsetY;
    public Unit2 target;
    private int carryFlag;
    public CityMap map;
    private int facingDir;
    public int value;
    /**
     * Holds 1 while a command is being run and is put back to -1 by the finally block, so it tells
     * whether execution is inside a command step.
     */
    private int animId;

    /**
     * Returns true when the unit is still busy or the queue is empty. It returns false only for
     * code 6 and for code 8 while that command has repeats left. Instant commands are removed and
     * the loop continues with the next one, so one call can run several commands in sequence but
     * stops at the first one that needs more ticks.
     */
    private boolean runOrders()
    {
        // Fetched once per call for the layer current at entry. Codes that change layer2 mid-loop
        // (30, 67, 69, 70) do not refresh it, so code 12 in the same call still indexes the old
        // layer's grid.
        Tile[][] grid = map.getLayerTiles(layer2);
        while (pending.size() > 0) {
            animId = 1;
            try {
                int[] cmd = peekQueue();
                switch (cmd[0])
                {
                    // Frame-count pattern shared with codes 75, 77, 78, 79, 34, 35, 44 and 74.
                    // cmd[1] counts calls, cmd[3] is the frame for damageFrom, cmd[4] the frame
                    // for attackWith, and cmd[2] the last frame. Starting from cmd[1]=0 with
                    // cmd[2]=10, the command stays for 11 calls and is removed when the counter
                    // reaches 11. A hook frame of 0 never fires, because the count is raised
                    // before it is compared.
                    case 76:
                        cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 0:
                        // steerToward reports arrival. Until the unit arrives, the command stays
                        // and the rest of the queue waits behind it.
                        if (steerToward(cmd[1], cmd[2], cmd[3]))
                        {
                            pending.removeElementAt(0);
                        }
                        else return true;
                        break;
                    case 1: {
                        // cmd[1..3] and the current integer position go to moveAlongPath in a
                        // single call. The flip flag is true for cmd[4]==1, follows the facing for
                        // -1, and is false for any other value.
                        boolean forward = cmd[4] == 1;
                        // -1: направление берётся из текущего поворота
                        boolean flip = cmd[4] == -1 ? facing == 3 || facing == 1 : forward;
                        moveAlongPath((int) posX, (int) posY, cmd[1], cmd[2], cmd[3], flip);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 66:
                        completeTask();
                        pending.removeElementAt(0);
                        break;
                    case 27:
                        // decideMove and restart may rewrite pending. The front is therefore
                        // removed only if it still carries this command's code, so a command that
                        // was just queued is not thrown away.
                        if (!decideMove()) restart(false);
                        if (pending.size() > 0 && ((int[]) pending.firstElement())[0] == cmd[0]) {
                            pending.removeElementAt(0);
                        }
                        break;
                    // The command is left in place, so every later call stops here again and
                    // returns false until other code changes the queue.
                    case 6: return false;
                    case 4:
                        // cmd[2] is a wait counter. Each call with a positive value only
                        // decrements it and yields.
                        if (cmd[2] > 0) { cmd[2]--; return true; }
                        // При развороте на 180 градусов сначала поворачиваемся боком
                        if (Math.abs(facing - cmd[1]) == 2) {
                            if (facing == 0 || facing == 2) facing = 1;
                            else facing = 2;
                            // Worked turn from facing 0 to facing 2. The first call sets facing 1
                            // and a one-call wait. The second call only clears the wait. The third
                            // call finds the facings one step apart, sets facing 2 and removes the
                            // command.
                            cmd[2] = 1;
                            return true;
                        }
                        facing = cmd[1];
                        pending.removeElementAt(0);
                        break;
                    // Codes 22, 23, 29, 11, 19, 10 and 25 are consumed without any effect, so they
                    // act only as spacers in the queue.
                    case 22: pending.removeElementAt(0); break;
                    case 23: pending.removeElementAt(0); break;
                    case 65: {
                        FacilityPanel fb = new FacilityPanel(23);
                        // cmd[2] indexes game.bonuses and cmd[1] indexes game.heroes for the
                        // panel's two fields.
                        fb.currentProject = game.bonuses[cmd[2]];
                        fb.building = game.heroes[cmd[1]];
                        Game.openPanel(fb);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 71: {
                        // Holds the queue until no unit in type bucket 2 is in state 11, checking
                        // again on every call.
                        boolean all_wait = true;
                        for (int i = 0; i < map.typeBuckets[2].size(); i++) {
                            if (((Unit)map.typeBuckets[2].elementAt(i)).state == 11) {
                                all_wait = false;
                            }
                        }
                        if (all_wait) {
                            pending.removeElementAt(0);
                        } else return true;
                        break;
                    }
                    case 72:
                        Game.openPanel(new FacilityPanel(44)); pending.removeElementAt(0);
                        break;
                    case 47:
                        // runCommand decides completion. A false result keeps code 47 at the front
                        // for the next call.
                        if (!runCommand(cmd)) return true;
                        pending.removeElementAt(0);
                        break;
                    // Writes cmd[3] into the owner's queueData at row cmd[1] and column cmd[2].
                    // The command is removed even when there is no owner.
                    case 50: if (owner != null) owner.queueData[cmd[1]][cmd[2]] = cmd[3];
                        pending.removeElementAt(0); break;
                    // Codes 79, 78, 77 and 75 repeat the frame-count pattern of code 76 with the
                    // same argument layout.
                    case 79: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 78: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 77: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 75: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 45: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner); if (cmd[1] == cmd[4]) attackWith(owner);
                        // Code 45 also edits this unit's queueData row on two fixed frames: entry
                        // 0 becomes -1 at frame 5, and entries 0 and 1 become 0 at frame 35.
                        if (owner != null) {
                            if (cmd[1] == 5) owner.queueData[assignedSlot][0] = -1;
                            else if (cmd[1] == 25 + 10) { owner.queueData[assignedSlot][0] = 0;
                                owner.queueData[assignedSlot][1] = 0;
                            }
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 43: cmd[1]++;
                        // Code 43 uses applyAttack and attack with a true argument at its hook
                        // frames instead of damageFrom and attackWith.
                        if (cmd[1] == cmd[3]) applyAttack(owner, true);
                        if (cmd[1] == cmd[4]) attack(owner, true);
                        { int m = cmd[1]-8; if (assignedSlot == 1) m -= 12; if (m >= 0) { int j = m % 24;
                        if (owner != null && (j == 6 || (assignedSlot == 0 && cmd[1]==13))) {
                            // Both slots write into queueData row 0, and data[6] records which
                            // slot did it. Only slot 0 resizes the row to seven entries first.
                            if (assignedSlot == 0 && owner.queueData[0].length != 7) owner.queueData[0] = new int[7];
                            int[] data = owner.queueData[0];
                            data[0] = 2*1000; data[1] = 12*1000; data[2] = 2*1000; data[3] = -1000; data[4] = -1000; data[5] = 2*1000; data[6] = assignedSlot;
                            // Runs backwards so that removing an entry does not skip the one after
                            // it. It drops the owner tasks tagged with slot 0 in element 2, then
                            // adds one fresh {0,60,0} task.
                            for (int ii = owner.getQueueSize()-1; ii >= 0; ii--) {
                                if (((int[]) owner.taskQueue.elementAt(ii))[2] == 0) owner.taskQueue.removeElementAt(ii);
                            }
                            owner.addTask(new int[] { 0, 60, 0 });
                        }} }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 40:
                        // Runs on the first frame only. If the owner already has tasks, the front
                        // task's element 1 is set to its element 0 plus cmd[2], otherwise a task
                        // with that length is added. Code 46 reads element 1 minus element 0 as
                        // the time left.
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.getQueueSize() > 0) ((int[])owner.taskQueue.firstElement())[1] = ((int[])owner.taskQueue.firstElement())[0] + cmd[2];
                            else owner.addTask(new int[] { 0, cmd[2],

                                    assignedSlot });
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        // Дрожание по горизонтали
                        { int dx = cmd[1] % 12; if (dx == 0) posX--; if (dx == 6) posX++; }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 33: {
                        // These lookups need non-empty buckets 145 and 147 on layer 1, because
                        // firstElement throws NoSuchElementException on an empty Vector.
                        Unit2 mother   = (Unit2) game.layers[1].unitsByType[145].firstElement();
                        Unit2 transfer = (Unit2) game.layers[1].unitsByType[147].firstElement();
                        Unit2 mother2  = game.layers[1].findUnit(137, 0);
                        int[] xy = game.getPlacement(transfer.position.x, transfer.position.y);
                        // Chooses the first branch if any follower's target type has flag 256
                        // while the follower's stance is 0.
                        boolean matrix_casts = false; for (int j = 0; j < children.size(); j++) {
                            Unit ch = ((Unit)children.elementAt(j)); if (ch.getTarget().hasFlag(256) && ch.stance == 0) matrix_casts = true; }
                        if (matrix_casts) {
                            // Staggers the followers' start delays by 10 ticks each. With two
                            // followers they wait 20 and 30. fidx then ends at 40, and the extra
                            // 20 makes the leader wait 60.
                            int fidx = 20;
                            Unit2 cpar = map.findUnit(137, 1);
                            if (cpar != null) {
                                for (int j = 0; j < children.size(); j++) {
                                    Unit ch = ((Unit)children.elementAt(j));
                                    ch.layer2 = this.layer2; ch.setPosition(this.posX-4, this.posY-2, 3); ch.setState(1);
                                    ch.queueAction2(fidx); ch.queueAction(0);
                                    Tile tmp = cpar.position;
                                    ch.queueEvent(5, tmp.x+1, tmp.y-1);
                                    fidx += 10;
                                }
                            }
                            // The follower list is cleared even when no unit 137 at index 1 was
                            // found and nobody was repositioned.
                            children.removeAllElements(); fidx += 20;
                            queueAction2(fidx);
                            queueStep(game.getPlacement(mother.position.x, mother.position.y), 0);
                            sendStop();
                        } else
                        if (faction != -1) {
                            Unit2 cpar = map.findUnit(137, 1);
                            if (cpar != null)
                            for (int j = 0; j < children.size(); j++) {
                                Unit ch = ((Unit)children.elementAt(j)); ch.layer2 = this.layer2;
                                ch.setPosition(this.posX, this.posY, 3); ch.setState(1);
                                ch.flags |= 512; ch.queueAction2(0); ch.queueAction(16);
                                Tile tmp = cpar.position;
                                ch.queueEffect(map.pickEffect()); ch.queueAction(0);
                                ch.sendDirective(512); ch.queueAction2(10);
                                ch.queueSpawn(kind, faction);
                                ch.queueAction2(10);
                                ch.queueOrder(5, tmp.x+1, tmp.y-1, 0, -1); ch.formation = null;
                            }
                            faction = -1; children.removeAllElements();
                        } else
                        if (kind == 3 ) {
                            if (mother2 != null) {
                            int timedelta = 25;
                            boolean opt = true;
                            // opt stays true only if no other unit in bucket 2 still has
                            // followers. In that case the last mode-0 follower plays the victory
                            // animation.
                            for (int j = 0; j < map.typeBuckets[2].size(); j++) {
                                Unit parent = (Unit) map.typeBuckets[2].elementAt(j);
                                if (parent != this) {
                                    if (parent.children != null && parent.children.size() > 0) opt = false;
                                }
                            }
                            Unit ch2 = null;
                            for (int j = 0; j < children.size(); j++) {
                                Unit ch = ((Unit)children.elementAt(j));
                                if (ch.getTarget().hasFlag(256)) ch.computeDamage(143, ch.attributes[0], ch.attributes[2]);
                                ch.setPosition(this.posX-2, this.posY-1, 3);
                                // Mode-0 followers walk to the placement, step 8 right and 4 up
                                // and turn. The others are released from the formation and leave
                                // at staggered delays of 25, 35 and so on. A follower with a buff
                                // holds first, and code 64 decides which hold it gets.
                                if (ch.mode == 0) {
                                    ch.children.removeAllElements();
                                    ch.queueAction(0);
                                    ch.queueMove(xy[0], xy[1], 0);
                                    ch.queueMove(xy[0]+8, xy[1]-4, 0);
                                    ch.queueFace(1);
                                    ch.queueAction2(1);
                                    ch.queueFace(2);
                                    ch2 = ch;
                                } else {
                                    ch.leader = null;
                                    ch.carryFlag = 1;
                                    ch.queueAction2(timedelta);
                                    ch.queueAction(0);
                                    ch.queueMove(xy[0], xy[1], 0);
                                    if (ch.buff != null) {
                                        if (ch.buff[1] != -1) ch.queueHold(8, 20); else
                                        if (ch.buff[0] == 1) ch.queueHold(21, 20);
                                    }
                                    ch.selectTile(map, mother2.position.layer, mother2.position.x, mother2.position.y, 0);
                                    timedelta += 10;
                                }
                                ch.formation = null;
                            }
                            // Последний из членов с mode == 0 садится последним
                            if (ch2 != null) {
                                // Example: two non-mode-0 followers leave at 25 and 35, which
                                // brings timedelta to 45. The mode-0 follower then waits 40 and
                                // this unit waits 45, so the mode-0 follower leaves 5 ticks before
                                // the leader.
                                ch2.queueAction2(timedelta - 5);
                                if (opt) ch2.playVictoryAnim();
                                ch2.queueAction(0);
                                ch2.queueMove(xy[0], xy[1], 0);
                                ch2.queueFace(3);
                                ch2.selectTile(map, mother2.position.layer, mother2.position.x, mother2.position.y, 0);
                            }
                            if (faction != -1) {
                                queueAction2(timedelta);
                                queueSpawn(kind, faction);
                                queueAction2(10*2);
                            } else {
                                queueAction2(timedelta + 10*2);
                            }
                            }
                            // Runs for kind 3 whether or not unit 137 at index 0 exists. For other
                            // kinds with no faction and no flagged follower, code 33 is removed
                            // and nothing else happens.
                            faction = -1; children.removeAllElements();
                            queueStep(game.getPlacement(mother.position.x, mother.position.y), 0);
                            sendStop();
                        }
                        pending.removeElementAt(0); }
                        break;
                    case 34: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 35: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // Codes 36 and 37 set health to cmd[5] on every call before counting frames.
                    case 36: health = cmd[5]; cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 37: health = cmd[5]; cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 38:
                        // On the first frame, every owner task is dropped and replaced by one
                        // whose length is cmd[2]-13.
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.taskQueue != null) owner.taskQueue.removeAllElements();
                            owner.addTask(new int[] { 0, cmd[2] -13,  0 });
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // Before starting, code 46 waits while the owner's front task has fewer than
                    // 60 units left. cmd[4] is set to the smaller of 40% of the time left and the
                    // time left minus 50. With no task, 150 gives 60. With 200 left it gives 80.
                    case 46: if (cmd[1] == 0) { int[] ch = null;
                            if (owner.taskQueue != null && owner.getQueueSize() > 0) ch = ((int[])owner.taskQueue.firstElement());
                            if (ch != null && ch[0] >= ch[1] -60) return true;
                            int timelimit = (ch != null) ? (ch[1] - ch[0]) : 150;
                            cmd[4] = Game.min(timelimit*40/100, timelimit-50);
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (owner != null) { if (cmd[1] == 5) {
                                owner.queueData[assignedSlot] = new int[3]; owner.queueData[assignedSlot][0] = 0; owner.queueData[assignedSlot][1] = 1; owner.queueData[assignedSlot][2] = -1; }
                            // At frame 10, if the owner has no tasks, one is added with a length
                            // of 150 to 159.
                            if (cmd[1] == 3+3+4) { if (owner.getQueueSize() == 0) owner.addTask(new int[] { 0, Game.randomBelow(10)+150, 0,0,0 }); }
                        }
                        // Команда не снимается с очереди сама
                        return true;
                    case 44: cmd[1]++;
                    if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 42: cmd[1]++;
                        if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        { int m = cmd[1]-5;
                        if (m >= 0 && m % 30 == 5) { if (owner != null) {
                        owner.queueData[assignedSlot] = new int[7];
                        int[] data = owner.queueData[assignedSlot];
                        data[0] = 2*1000; data[1] = 12*1000; data[2] = 2*1000; data[3] = -500; data[4] = -1000; data[5] = 2*1000; data[6] = assignedSlot;
                        for (int ii = owner.getQueueSize()-1; ii >= 0; ii--) {
                            if (((int[]) owner.taskQueue.elementAt(ii))[2] == assignedSlot) owner.taskQueue.removeElementAt(ii);
                        }
                        owner.addTask(new int[] { 0, 60, assignedSlot });
                        }}
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // On the first frame, the slot row is replaced by four zeroed entries. At
                    // frame 70, the slot's owner tasks are replaced by a single {0,100,slot} task.
                    case 39: if (cmd[1] == 0 && owner != null) owner.queueData[assignedSlot] = new int[4];
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] == 35*2) { if (owner != null) {
                                for (int ii = owner.getQueueSize()-1; ii >= 0; ii--) {
                                    if (((int[]) owner.taskQueue.elementAt(ii))[2] == assignedSlot) owner.taskQueue.removeElementAt(ii);
                                }
                                owner.addTask(new int[] { 0, 100, assignedSlot });
                            }
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 69:
                        // On the first call (cmd[3]==0), each follower is queued to wait at this
                        // unit's position, act and rest. queueSpecial(cmd[1]) runs on this unit
                        // once per follower.
                        if (cmd[3] == 0 && children != null && children.size() > 0)
                        for (int i = 0; i < children.size(); i++) {
                            Unit m = (Unit)children.elementAt(i);
                            m.sendDirective(1 << 6);
                            m.queueWait((int)posX, (int)posY, 0, 0);
                            m.queueAction(16);
                            queueSpecial(cmd[1]);
                            m.queueAction(0);
                            m.queueRest(1 << 6);
                        }
                        facing = 0;
                        cmd[3]++;
                        // cmd[3] counts calls and cmd[2] is the climb progress. Progress gains 2
                        // on three calls out of every six (counts 1–2, then 6–8, and so on). Once
                        // it passes 30, it wraps and layer2 moves one step toward cmd[1]. The
                        // command ends when layer2 reaches cmd[1].
                        if ((cmd[3]/3) % 2 == 0) cmd[2]+=2;
                        if (cmd[2] > 30) { cmd[2] %= 30;
                            if (layer2 < cmd[1]) { layer2++; }
                             else layer2--;
                            if (layer2 == cmd[1]) { pending.removeElementAt(0); break; }
                        }
                        return true;
                    case 70:
                        if (cmd[3] == 0 && children != null && children.size() > 0)
                        for (int i = 0; i < children.size(); i++) {
                            Unit m = (Unit)children.elementAt(i);
                            // Code 70 clears the followers' flag bit that code 69 sets through
                            // sendDirective, then queues the same wait, act and rest sequence.
                            m.flags = kairo.android.util.Flags.clear(m.flags, 1 << 6);
                            m.queueWait((int)posX, (int)posY, 0, 0);
                            m.queueAction(16);
                            m.queueEffect(cmd[1]);
                            m.queueAction(0);
                            m.queueRest(1 << 6);
                        }
                        facing = 0;
                        // Accelerating climb: cmd[3] grows by 25 each call and progress gains
                        // cmd[3]/100. The first four calls add 0, the next four add 1 each, then 2
                        // each, and so on, so every later layer step comes sooner.
                        cmd[2] += cmd[3]/100; cmd[3] += 50/2;
                        if (cmd[2] > 30) { cmd[2] %= 30;
                            if (layer2 < cmd[1]) { layer2++; }
                             else layer2--;
                            if (layer2 == cmd[1]) { pending.removeElementAt(0); break; }
                        }
                        return true;
                    case 48: setPose(cmd[1]); pending.removeElementAt(0); break;
                    case 28: cursor = cmd[1]; alpha = cmd[1]; pending.removeElementAt(0); break;
                    case 29: pending.removeElementAt(0); break;
                    case 30: layer2 = cmd[1]; pending.removeElementAt(0); break;
                    case 11: pending.removeElementAt(0); break;
                    // Code 16 replaces all flags, 17 sets the bits in cmd[1] and 18 clears them.
                    case 16: flags = cmd[1]; pending.removeElementAt(0); break;
                    case 17: flags = kairo.android.util.Flags.set(flags, cmd[1]); pending.removeElementAt(0); break;
                    case 18: flags = kairo.android.util.Flags.clear(flags, cmd[1]); pending.removeElementAt(0); break;
                    case 19: pending.removeElementAt(0); break;
                    // cmd[2]==1 goes through setState. Any other value writes state directly
                    // without the side effects of setState.
                    case 5: if (cmd[2] == 1) setState(cmd[1]); else state = cmd[1];
                        // setState may already have emptied the queue, so the size is checked
                        // before the front is removed.
                        if (pending.size() > 0) {
                            pending.removeElementAt(0);
                        }
                        break;
                    case 31:
                             // cmd[1] 0 and 1 choose game layer 0 or 1. Any other value just drops
                             // the command.
                             if (cmd[1] == 0) changeMap(game.layers[0]);
                        else if (cmd[1] == 1) changeMap(game.layers[1]);
                        pending.removeElementAt(0);
                        break;
                    case 32: {
                        // Gathers as formation members the units in bucket 1 that are in state 3
                        // and whose owner is this unit's attackState. With no members, this unit
                        // resets, waits 20 and goes to state 2.
                        Unit2 mothertmp = map.findUnit(123, 0);
                        Vector fmembers = new Vector();
                        for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                            Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                            if (m.state == 3 && m.owner == this.attackState) {
                              fmembers.addElement(m);
                            }
                        }
                        if (fmembers.size() == 0) {
                            resetCooldown(); releaseTile(); clearQueue(); queueActionTimed(20, 20);
                            this.setState(2);
                        }
                        else {
                            children = fmembers;
                            for (int i = 0; i < children.size(); i++) {
                                Unit m = ((Unit)children.elementAt(i));
                                // flagSet holds the member's index in the formation. Owner is
                                // cleared because the member now follows leader.
                                m.leader = this; m.flagSet = i; m.flags |= 64; m.owner = null;
                                m.resetCooldown(); m.releaseTile(); m.clearQueue();
                                m.attributes = new int[3];
                                if (this.attackState != null) {
                                // attributes holds two size values and a rate. They come from
                                // attackState when present, otherwise from building 143, and code
                                // 33 passes them back to computeDamage.
                                m.attributes[0] = this.attackState.getMaxY();
                                m.attributes[1] = this.attackState.getMaxX();
                                m.attributes[2] = this.attackState.rateFor(m.getTarget());
                                } else {
                                    Building2 stay = game.units[143];
                                    m.attributes[0] = stay.getWidth();
                                    m.attributes[1] = stay.getHeight();
                                    m.attributes[2] = Unit2.damageFor(m.getTarget(), stay.typeId);
                                }
                                m.setState(0);
                            }
                        }
                        // Example: three members give 19 history rows. recordHistory stores the
                        // starting entry before the unit goes to state 0 and heads for unit 123's
                        // tile.
                        this.history = new int[children.size()*6+1][5];
                        this.historyHead = this.historyCount = 0;
                        recordHistory();
                        setState(0);
                        selectTile(map, mothertmp.position.layer, mothertmp.position.x, mothertmp.position.y, 0);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 10: pending.removeElementAt(0); break;
                    case 9: queueActionOffset(cmd[1], cmd[2], cmd[3]); pending.removeElementAt(0); break;
                    case 8:
                        // Sets facingDir, raises age by one per call, writes that age back into
                        // cmd[2] and uses cmd[3] as the repeat count. With cmd[2]=0 and cmd[3]=3,
                        // age goes 1, 2, 3 before removal. While repeats remain, the method
                        // returns false instead of true.
                        facingDir = cmd[1]; int gg; age = gg = cmd[2]+1; cmd[2] = gg; cmd[3]--;
                        if (cmd[3] <= 0) { pending.removeElementAt(0); } else return false;
                        break;
                    // cmd[1] is a tick countdown. With cmd[2]==1, age is held at 0 on every tick
                    // of the wait.
                    case 7: if (cmd[2] == 1) age = 0;
                        cmd[1]--; if (cmd[1] <= 0) pending.removeElementAt(0); else return true;
                        break;
                    case 20: releaseTile(); pending.removeElementAt(0); break;
                    // Leaves the current tile and drops attackState as well as changing state to
                    // 0.
                    case 21: releaseTile(); attackState = null; setState(0); pending.removeElementAt(0); break;
                    case 24: startTimer(cmd[1]); pending.removeElementAt(0); break;
                    case 2: moveTo(cmd[1], cmd[2], cmd[3], false, cmd[4]); pending.removeElementAt(0); break;
                    case 51: if (cmd[1] == 1) attackWith(owner);
                        // The pre-increment means that with a start of 0, attackWith fires on the
                        // second call. With cmd[2]=5, removal comes on the sixth call, and that is
                        // also when health takes cmd[3].
                        if (++cmd[1] > cmd[2]) { health = cmd[3]; pending.removeElementAt(0); } else return true;
                        break;
                    case 62:
                    // Pairs this unit with the unit found for order cmd[1]. At tick 5 the partner
                    // is told to act. At tick 30 the two are linked as leader and child. From tick
                    // 50 both sides are cleaned up. A missing partner or one not in state 3 sets
                    // the tick to 100, so cleanup runs in the same call.
                    cmd[3]++; if (cmd[3] == 5) count2 = cmd[2];
                    if (cmd[3] == 5) {
                        Unit fmember = Game.findOrderForUnit(this.owner, cmd[1]);
                        if (fmember != null && fmember.state == 3) {
                            fmember.queueActionTimed(23, 20);
                        } else { cmd[3] = 100; }
                    }
                    if (cmd[3] == 30) {
                        Unit fmember = Game.findOrderForUnit(this.owner, cmd[1]);
                        if (fmember != null && fmember.state == 3) {
                            // With cmd[2]=1, this unit's count2 is 1 and the partner's becomes 3,
                            // two steps apart in a cycle of four.
                            fmember.count2 = (cmd[2]+2) % 4;
                            fmember.queueActionTimed(25, 20);
                            actionState += 5; fadeTimer = -1;
                            fmember.actionState += 5; fmember.fadeTimer = -1;
                            this.addChild(fmember);
                            game.addEntry(this); game.addEntry(fmember);
                            // For this unit, an intellect of 0 zeroes attackRange, and any other
                            // value lowers intellect by one with a floor of 0.
                            if (this.intellect == 0) this.attackRange = 0; else
                                              this.intellect = Game.max(this.intellect-1, 0);
                            if (fmember.attackRange == 0) fmember.attackRange = 0; else
                                              fmember.intellect = Game.max(fmember.intellect-1, 0);
                        } else {
                            cmd[3] = 100;
                        }
                    }
                    if (cmd[3] >= 50) {
                        Unit fmember = Game.findOrderForUnit(this.owner, cmd[1]);
                        if (fmember != null) {
                        fmember.count2 = -1;
                        // Cleanup also removes the partner's pending code 63, wherever it sits in
                        // the partner's queue.
                        int indexofcmd63 = fmember.indexOfCommand(63);
                        if (indexofcmd63 != -1) fmember.pending.removeElementAt(indexofcmd63);
                        }
                        count2 = -1;
                        pending.removeElementAt(0);
                        break;
                    }
                    return true;
                    case 73:
                        // state.values[76] acts as a shared gate: the offset action runs only when
                        // it is at or below zero, and then it is set to 60. The command is removed
                        // either way.
                        if (game.state.values[76] <= 0) { queueActionOffset(cmd[1], cmd[2], cmd[3]);
                                game.state.values[76] = 60;
                        }
                        pending.removeElementAt(0); break;
                    case 74:
                        cmd[1]++; if (cmd[1] == cmd[3]) damageFrom(owner);
                        if (cmd[1] == cmd[4]) attackWith(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 53:
                        // Codes 53 and 54 need an owner. Without one, resetAction runs and the
                        // method yields.
                        if (owner == null) { resetAction(); return true; }
                        altTarget = cmd[1];
                        // The new position in line at slot altTarget is one past the highest taken
                        // there. The unit then steps toward the computed offset and queues a
                        // repeat that leads to code 54.
                        actionArg1 = Game.maxPriorityOnSlot(owner, altTarget, this) + 1;
                        queueStepAt(game.computeOffset(owner, altTarget, actionArg1, this), 0, 0);
                        queueRepeat(altTarget);
                        pending.removeElementAt(0);
                        break;
                    case 54: {
                        if (owner == null) { resetAction(); return true; }
                        int[] slotdata = owner.type.slotData[altTarget];
                        int[] xy = game.computeOffset(owner, altTarget, actionArg1, this);
                        if (steerToward(xy[0], xy[1], 0)) {
                            // On arriving, the unit faces opposite slotdata[9]. Position 0 is the
                            // head of the line: it turns to slotdata[4] and ends the command.
                            this.facing = (slotdata[9]+2) % 4;
                            this.age = 0;

                            if (actionArg1 <= 0) {
                                facing = slotdata[4];
                                if (pending.size() > 0) pending.removeElementAt(0);
                                break;
                            }
                            // Свободен ли предыдущий слот?
                            int isvacanted = actionArg1-1;
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                if (m != this && m.owner == owner && m.altTarget == altTarget) {
                                    if (m.actionArg1 == actionArg1-1) { isvacanted = -1; break; }
                                }
                            }
                            // Moves up when nobody holds the position ahead. Example: this unit is
                            // at 3 and nobody holds 2, so units at 4 and 5 become 3 and 4 and this
                            // unit takes 2. The command always yields afterwards, so the line
                            // advances at most one place per call.
                            if (isvacanted != -1) {
                                for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                    Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                    if (m != this && m.owner == owner && m.altTarget == altTarget && m.actionArg1 > actionArg1)
                                    m.actionArg1--;
                                }
                                actionArg1 = isvacanted;
                            }
                        }
                        }
                        return true;
                    case 56: {
                        Unit2 other;
                        // In state 4 the hit goes to target, otherwise to owner. The damage is
                        // recorded on both sides as the first hit value.
                        if (state == 4) other = this.target; else other = owner;
                        if (other != null) {
                            int hit = damageFrom(other);
                            other.addHit(this, hit, -1);
                            recordAttack(other, hit, -1);
                        }
                        pending.removeElementAt(0);
                        break;
                    }
                    case 57: {
                        Unit2 other = null;
                        // If the command carries an argument, the victim is the attackState of the
                        // unit with id cmd[1], otherwise the same state-based choice as code 56
                        // applies.
                        if (1 < cmd.length) {
                            Unit u = Game.unitById(map, cmd[1]);
                            if (u != null) other = u.attackState;
                        } else if (state == 4) other = this.target;
                        else other = owner;
                        if (other != null) {
                            int hit = attackWith(other);
                            // Shown once per game: the first positive hit opens task 140 with a
                            // tab-separated type name and hit value, after which flag 140 blocks
                            // it.
                            if (!game.hasFlag(140) && hit > 0) {
                                game.openTask(140, this.target.type.name + "\t" + hit, null);
                            }
                            other.addHit(this, -1, hit);
                            recordAttack(other, -1, hit);
                        }
                        pending.removeElementAt(0);
                        break;
                    }
                    case 58: count2 = cmd[1]; pending.removeElementAt(0); break;
                    case 59:
                        // cmd[6] of -1 picks the five-argument queued move, and any other value
                        // picks startMove with seven arguments.
                        if (cmd[6] == -1) queueMoveTo(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5]);
                        else startMove(cmd[1], cmd[2], cmd[3], cmd[4], cmd[5], cmd[6], cmd[7]);
                        pending.removeElementAt(0);
                        break;
                    // Sets the display state and fade timer directly. Codes 61 and 62 raise
                    // actionState by 5 and set fadeTimer to -1 for paired units.
                    case 60: actionState = cmd[1]; fadeTimer = cmd[2]; pending.removeElementAt(0); break;
                    case 61:
                        if (owner != null) {
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                // Links only the first match: another unit of the same owner, in
                                // state 3, holding a tile and a slot. Both units are then
                                // registered through addEntry.
                                if (m.tileX != -1 && m.assignedSlot != -1 && m.owner == owner && m.state == 3 && m != this) {
                                    actionState += 5; fadeTimer = -1;
                                    m.actionState += 5; m.fadeTimer = -1;
                                    addChild(m);
                                    game.addEntry(this); game.addEntry(m);
                                    break;
                                }
                            }
                        }
                        pending.removeElementAt(0);
                        break;
                    case 64: {
                        // Waits while state.values[62] is positive. A cmd[3] of -1 drops the
                        // command once that gate opens.
                        if (game.state.values[62] > 0) return true;
                        if (cmd[3] == -1) { pending.removeElementAt(0); break; }
                        game.state.values[62] = cmd[2]*100;
                        game.state.values[63] = 0;
                        game.state.values[64] = 0;
                        game.state.values[61] = cmd[3];
                        game.queueEvent(cmd[2]);
                        // Card index comes from state.values[42]. The chosen follower cmd[3] gets
                        // a buff array: [1] item id or -1, [2] card id, [3] 40 when an item
                        // applies, and [0] set from cmd[4]. Code 33 turns these into holds.
                        Card c = game.units2[game.state.values[42]];

                        Unit m = (Unit)children.elementAt(cmd[3]);
                        m.buff = new int[4]; m.buff[2] = c.cardId;
                        m.buff[0] = 0; m.buff[1] = -1; m.buff[3] = 0;
                        if (c.slot != -1) {
                        Item item = game.buildingSprites[c.items[c.slot]];
                        // Example: cost 200 at 50 percent needs 100. A card value of 80 plus
                        // cmd[2]=20 reaches 100, so the item is granted.
                        if (item.cost*c.percent/100 <= c.value + cmd[2]) { m.buff[1] = item.itemId; m.buff[3] = 40;
                            queueAction2(16);
                        } }
                        if (m.buff[1] == -1) {
                        if (cmd[4] > 0) {           m.buff[0] = cmd[4]; }
                        }
                        game.clock.counter = 0;
                        pending.removeElementAt(0);
                        break;
                    }
                    case 41: {
                        // Same first-frame owner task handling as code 40. Attack hooks use
                        // applyAttack and attack with a true argument.
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.getQueueSize() > 0) ((int[])owner.taskQueue.firstElement())[1] = ((int[])owner.taskQueue.firstElement())[0] + cmd[2];
                            else owner.addTask(new int[] { 0, cmd[2],
                                assignedSlot });
                        }
                        cmd[1]++; if (cmd[1] == cmd[3]) applyAttack(owner, true);
                        if (cmd[1] == cmd[4]) attack(owner, true);
                        int[] xy = owner.position.getCenter();
                        if (cmd[1] < 20) {
                            if (assignedSlot == 0) {
                                // For the first 20 frames the unit moves to a spot beside the
                                // owner's centre that depends on its slot, and faces that slot's
                                // direction on arrival.
                                if (steerToward(xy[0]-8, xy[1]-4-2, 1)) facing = 1;
                            }
                            if (assignedSlot == 1) {
                                if (steerToward(xy[0]+3, xy[1]+1-5, 1)) facing = 3;
                            }
                            // Поворачиваемся по направлению движения
                            if (velX == 0 && velY == 0) {
                                age = 0;
                            } else
                            if (velX != 0 || velY != 0) {
                                // Velocity is projected onto skewed axes at a 2:1 ratio. For
                                // velX=1 and velY=0, dx=1 and dy=-0.5, so facing becomes 1. When
                                // the two sizes are equal, facing stays as it was.
                                float dx = velX + velY * 22.0F / 11.0F; float dy = velY - velX * 11.0F / 22.0F;
                                if (Math.abs(dx) > Math.abs(dy)) {
                                    if (dx < 0) facing = 3; else facing = 1;
                                } else if (Math.abs(dx) < Math.abs(dy)) {
                                    if (dy < 0) facing = 0; else facing = 2;
                                }
                            }
                        } else {
                        // Цикл из 60 кадров: шаги вперёд и назад
                        int m = (cmd[1]-20)%60;
                        // Six forward steps (+2,+1) at frames 0–2 and 45–47 match six backward
                        // steps at 15–17 and 30–32, so each cycle returns to its start. age 3
                        // marks forward frames and 9 backward frames.
                        if (m == 0 || m == 1 || m == 2 || m == 45 || m == 46 || m == 47) {
                            posX += 2; posY += 1; age = 1*3;
                        } else
                        if (m == 15 || m == 16 || m == 17 || m == 30 || m == 31 || m == 32) {
                            posX -= 2; posY -= 1; age = 3*3;
                        } else {
                            age = 0;
                        }
                        }
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break; }
                    case 67:
                        // Progress gains 2 per call, so each 15 calls layer2 moves one step toward
                        // cmd[1]. Followers carrying flag 1024 move with it. Going from layer 1 to
                        // layer 3 takes 30 calls.
                        cmd[2] += 2;
                        if (cmd[2] >= 30) {
                            int step = (cmd[1] - layer2 > 0) ? 1 : -1;
                            cmd[2] = 0;
                            layer2 += step;
                            if (children != null) {
                                for (int i = 0; i < children.size(); i++) {
                                    Unit m = (Unit)children.elementAt(i);
                                    if (m.hasFlag(1024)) m.layer2 += step;
                                }
                            }
                            if (layer2 == cmd[1]) { pending.removeElementAt(0); break; }
                        }
                        return true;
                    case 68:
                        // Moves armor toward cmd[1] by cmd[2] per call and clamps at the goal.
                        // From 5 toward 12 at rate 3, it goes 8, 11, 12, and the command ends.
                        if (this.armor < cmd[1]) this.armor = Game.min(this.armor + cmd[2], cmd[1]);
                        else                     this.armor = Game.max(this.armor - cmd[2], cmd[1]);
                        if (this.armor == cmd[1]) { pending.removeElementAt(0); } else return true;
                        break;
                    case 13:
                        // Code 13 is not removed here. After requestIdle or resetAction, the loop
                        // reads the front of pending again.
                        if (mode == 0) {          requestIdle();
                        } else
                        if (mode == 1) { if (this.target == null) resetAction(); else requestIdle();
                        }
                        break;
                    case 14: getTarget().addBonus(cmd[1]); pending.removeElementAt(0); break;
                    // The task text is state.labels[0] and this unit's target type name, separated
                    // by a tab.
                    case 15: game.openTask(cmd[1], game.state.labels[0] + "\t" + getTarget().name, null);
                        pending.removeElementAt(0); break;
                    case 26: {
                        // Puts this unit's kind in state.values[8] for the script. Then it passes
                        // the command without its code, so {26,a,b} runs {a,b}.
                        game.state.values[8] = this.kind;
                        int[] q = new int[cmd.length-1];
                        System.arraycopy(cmd, 1, q, 0, q.length);
                        game.runScript(q, false, null, null);
                        pending.removeElementAt(0);
                        break;
                    }
                    case 25: pending.removeElementAt(0); break;
                    case 12: {
                        // The action tile must still exist and carry the same time stamp recorded
                        // in actionTime. Otherwise the action is dropped.
                        Tile t = grid[tileY][tileX];
                        if (t == null || t.getTime() != actionTime) { resetAction(); return true; }
                        Building2 building = t.getBuilding();
                        if (actionArg1 == -1) {
                            // actionArg1 of -1 means no place in line yet, so the value comes from
                            // scoreTile plus one. A type-5 action with a faction or a flagged
                            // target jumps to place 0 and pushes every waiting unit at this tile
                            // back by one.
                            actionArg1 = scoreTile(tileX, tileY, mode)+1;
                            if (actionType == 5 && (faction != -1 || getTarget().hasFlag(256))) { actionArg1 = 0;
                                for (int i = 0; i < map.typeBuckets[1].size(); i++) {
                                    Unit parent = (Unit) map.typeBuckets[1].elementAt(i);
                                    if (parent != this && parent.actionType != -1) {
                                        if (parent.assignedSlot == -1 && parent.layer2 == this.layer2 &&
                                                  parent.tileX == tileX && parent.tileY == tileY) {
                                            if (parent.actionArg1 >= actionArg1) {
                                                parent.actionArg1++;
                                            }
                                        }
                                    }
                                }
                            }
                            // At building type 66, followers are cleared first. If another unit
                            // already holds a slot there, the search below tries to move this unit
                            // to the nearest other type-66 building.
                            if (building.typeId == 66) { if (children != null && children.size() > 0) clearFollowers(); }
                            if (building.typeId == 66) { Unit2 pos = grid[tileY][tileX].getUnit(); boolean isvacant = false;
                                for (int i = 0; i < map.typeBuckets[1].size(); i++) {
                                    Unit parent = (Unit) map.typeBuckets[1].elementAt(i);
                                    if (parent != this && parent.actionType != -1) {
                                        if (parent.layer2 == this.layer2) {
                                            Unit2 tmt = grid[parent.tileY][parent.tileX].getUnit();
                                            if (((pos != null && pos == tmt) || (parent.tileX == tileX && parent.tileY == tileY)) && parent.assignedSlot != -1) {
                                                isvacant = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (isvacant) {
                                int[] xythis = map.cellAt((int)this.posX, (int)this.posY);
                                // Ищем ближайшую свободную позицию того же вида
                                Tile besttmp = null; Cell[][] rsst = null; int cbest = Integer.MAX_VALUE;
                                for (int i = 0; i < map.unitsByType[66].size(); i++) {
                                    Tile cand = ((Unit2) map.unitsByType[66].elementAt(i)).position;
                                    if (cand.layer == this.layer2 &&
                                             game.countSameTargets(map, cand.layer, cand.x, cand.y, 1) <= 0) {
                                        // The path map from this unit's cell is built lazily,
                                        // once, and only if a candidate building passes the
                                        // filter. Candidates are ranked by node cost divided by
                                        // 10.
                                        if (rsst == null) rsst = map.findPath(this.layer2, xythis[0], xythis[1], 8, null);
                                        Tile near = Game.findBestTile(map, rsst, cand.layer, cand.x, cand.y);
                                        if (near != null && near != t) {
                                            Cell pmb = game.findNearestNode(map, rsst, near.layer, near.x, near.y, 0);
                                            if (pmb != null && pmb.cost/10 < cbest) {
                                                cbest = pmb.cost / 10;
                                                besttmp = near;
                                            }
                                        }
                                    }
                                }
                                if (besttmp != null) {
                                    // Switching buildings clears the queue and selects the new
                                    // tile, so the method returns at once instead of touching the
                                    // replaced command.
                                    this.releaseTile(); this.resetCooldown(); this.clearQueue();
                                    this.owner = besttmp.getUnit();
                                    selectTile(map, besttmp.layer, besttmp.x, besttmp.y, 0);
                                    return true;
                                }
                                }
                            }
                        }
                        int[] xy = game.computeSlotPosition(map, this.layer2, tileX, tileY, actionKind, actionArg1, this);
                        if (steerToward(xy[0], xy[1], 0)) {
                            // On reaching its slot position the unit faces opposite actionKind,
                            // unless the slot gives its own facing in xy[2].
                            facing = (actionKind+2)%4; if (xy[2] != -1) facing = xy[2]; age = 0;
                            int[] cs = cmd;
                            // cmd[2] is a re-check delay, reset to a random 5 to 24 calls. A
                            // two-element command is first grown by one slot and stored back in
                            // the queue. cs then refers to the grown array, which code 901 uses.
                            if (2 < cmd.length) {
                                cmd[2]--;
                                if (cmd[2] > 0) return true;
                                cmd[2] = Game.randomBelow(20)+5;
                            } else {
                                cs = new int[cmd.length+1];
                                System.arraycopy(cmd, 0, cs, 0, cmd.length);
                                pending.setElementAt(cs, 0);
                            }

                            if (actionArg1 <= 0) {
                            // Отмечаем занятые слоты
                            Unit2 pos = grid[tileY][tileX].getUnit(); boolean[] isvacant = new boolean[building.slots[0].length]; Unit prev = null;
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                if (m != this && m.actionType != -1) {
                                    if (m.layer2 == this.layer2) {
                                        if (grid[m.tileY][m.tileX] != null) {
                                        Unit2 tmt = grid[m.tileY][m.tileX].getUnit();
                                        if (((pos != null && pos == tmt) || (m.tileX == tileX && m.tileY == tileY)) && m.assignedSlot != -1) {
                                            isvacant[m.assignedSlot] = true; prev = m;
                                        }
                                        }
                                    }
                                }
                            }
                            // mx counts free slots. avaslot is the number the group needs, this
                            // unit plus its followers, capped at the slot count. Example: 4 slots
                            // with 1 held leave mx=3, and 2 followers need 3, so the action
                            // starts.
                            int mx = 0;
                            for (int k = 0; k < isvacant.length; k++) if (!isvacant[k]) mx++;
                            int avaslot = (this.children != null) ? Game.min(this.children.size()+1, isvacant.length) : 1;
                            // Передаём своё место другому воину
                            if (actionType == 5 && (faction != -1 || getTarget().hasFlag(256))) {
                                Unit mother = map.unitAt(0);
                                if (mother != null && mother.state == 6) {
                                    // The last slot holder found takes over this unit's action
                                    // fields and slot and restarts, if it is a plain unit. mx is
                                    // then forced to 1, so this unit proceeds only if it needs a
                                    // single slot.
                                    if (prev != null && prev.target == null && prev.faction == -1 && !prev.getTarget().hasFlag(256)) {
                                    prev.actionType = this.actionType;
                                    prev.actionTime = this.actionTime;
                                    prev.tileX = this.tileX; prev.tileY = this.tileY;
                                    prev.actionKind = this.actionKind; prev.actionArg1 = this.actionArg1;
                                    prev.assignedSlot = assignedSlot; prev.altTarget = altTarget;
                                    prev.setState(0);
                                    prev.clearQueue();
                                    prev.queueTurn(-1);
                                    mx = 1;
                                    }
                                }
                            }
                            if (mx >= avaslot) {
                                performAction();
                                if (pending.size() > 0) pending.removeElementAt(0);
                                break;
                            }
                            } else {
                            // Свободна ли позиция впереди в очереди?
                            Unit2 pos = grid[tileY][tileX].getUnit(); int tryindex = actionArg1-1;
                            for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                if (m != this && m.actionType != -1 && m.assignedSlot == -1) {
                                    if (m.layer2 == this.layer2) {
                                        int mf = 1; if (m.children != null) mf = m.children.size()+1;
                                        Unit2 tmt = grid[m.tileY][m.tileX].getUnit();
                                        // A unit with mf members fills places actionArg1 through
                                        // actionArg1+mf-1. Example: a unit at 2 with two followers
                                        // covers 2 to 4, so this unit at 5 finds 4 taken and
                                        // stays.
                                        if (((pos != null && pos == tmt) || (m.tileX == tileX && m.tileY == tileY)) && (m.actionArg1 <= actionArg1-1 && actionArg1-1 < m.actionArg1+mf)) {
                                            tryindex = -1; break;
                                        }
                                    }
                                }
                            }
                            if (tryindex != -1) {
                                // Moves up into the freed place, and every unit further back at
                                // this building shifts up by one.
                                for (int j = 0; j < map.typeBuckets[1].size(); j++) {
                                    Unit m = (Unit) map.typeBuckets[1].elementAt(j);
                                    if (m != this && m.actionType != -1 && m.assignedSlot == -1) {
                                        if (m.layer2 == this.layer2) {
                                            Unit2 tmt = grid[m.tileY][m.tileX].getUnit();
                                            if (((pos != null && pos == tmt) || (m.tileX == tileX && m.tileY == tileY)) && m.actionArg1 > actionArg1) {
                                                m.actionArg1--;
                                            }
                                        }
                                    }
                                }
                                actionArg1 = tryindex;
                            } else {
                                // Ожидание в очереди ограничено cs[1] попытками
                                if (cs[1] != -1) { cs[1]--;
                                    if (cs[1] <= 0) {
                                    resetAction(); }
                                }
                            }
                            }
                        }
                        }
                        return true;
                    case 55: {
                        BuildingType type = getTarget();
                        // cmd[1] cycles through 0 to 199. Checks run when it is 5 past a multiple
                        // of 20, or on every call once a target is held.
                        cmd[1] = (cmd[1]+1)%200;
                        if ((cmd[1] % 20) == 5 || this.target != null) {
                            Unit mother = map.unitAt(0);
                            if (mother != null && (mother.state == 12 || mother.state == 6)) { facing = 2;
                                if (!game.hasFlag(175) && rank == 1) { game.state.values[8] = kind; game.openTask(175, game.state.labels[0]+"\t"+getTarget().name, null); }
                            } else facing = 3;
                            if (mother != null) if (mother.state == 6) {
                            // A flagged target type triggers this once per command, since cmd[2]
                            // becomes 1. If any layer-0 party member is idle, the unit joins the
                            // clock queue, otherwise it is reset.
                            if (type.hasFlag(256) && cmd[2] == 0) {
                                game.state.values[8] = this.kind;
                                Unit2[] party = game.layers[0].unitsAt(0); int idles = 0;
                                for (int i = 0; i < party.length; i++) {
                                    if (!party[i].isBusy()) idles++;
                                }if (idles != 0) { game.openTask(192, null, null); game.clock.enqueue(this); cmd[2] = 1; }
                                else
                                {
                                    game.openTask(214, game.heroes[this.kind].name, null);
                                    reset();
                                }
                            } else {
                            if (this.target == null) {
                                Unit2 target = pickTarget();
                                if (target == null) {
                                    // With no target, checks run only at counts 5, 25, and so on.
                                    // The mother's timed action therefore comes once per 200-call
                                    // cycle, at count 45, and task 144 first appears at count 105.
                                    if (cmd[1] / 20 == 2) {
                                        mother.queueActionTimed(15, 20);
                                    }
                                    if (cmd[1] >= 100 && !game.hasFlag(144)) {
                                        game.openTask(144, null, null);
                                    }
                                } else if (!target.isBusy()) {
                                    this.target = target;
                                }
                            }
                            if (this.target != null) {
                                type = getTarget();
                                // Level is capped at 9999. If the target itself holds this unit's
                                // faction link, only that link is cleared, otherwise every map
                                // unit with that link is cleared.
                                type.level = Game.min(type.level+1, 9999);
                                game.state.values[21]++; game.addWeight(0, 7, 1);
                                if (this.faction != -1) {
                                    if (this.target != null && this.target.linkId == this.faction) {
                                        this.target.linkId = -1;
                                        this.target.map.updateUnitIndex(this.target);
                                    } else for (int i = 0; i < map.units.size(); i++) {
                                            Unit2 unitX = (Unit2) map.units.elementAt(i);
                                            if (unitX.linkId == this.faction) {
                                                unitX.linkId = -1;
                                                unitX.map.updateUnitIndex(unitX);
                                            }
                                        }
                                }
                                mother.setState(12); setState(12);
                                // Earlier claimants lose this target and go idle if they were in
                                // state 4 or 5. This unit becomes the target's only child.
                                for (int j = 0; j < this.target.children.size(); j++) {
                                    Unit parent = (Unit) this.target.children.elementAt(j);
                                    parent.target = null;
                                    if (parent.state == 4 || parent.state == 5) parent.requestIdle();
                                }
                                this.target.children.removeAllElements();
                                this.target.children.addElement(this); this.target.marked = false;
                                if (this.faction == this.target.linkId) {
                                    this.target.linkId = -1;
                                    this.target.map.updateUnitIndex(this.target);
                                }
                                game.state.values[69]++;
                                pending.removeElementAt(0);
                                break;
                            }}
                            }
                        }
                        return true;
                    }
                    case 49: {
                        if (owner != null) {
                        // The owner's building type and the bonus kind choose the length of the
                        // owner task added for this slot, with bonus.itemId in element 3. Type 59
                        // always gets a {-5,15,slot,0} task and leaves health unchanged. Every
                        // other type sets health to bonus.itemId.
                        Building2 typer = owner.type; Clue bonus = game.buildings[cmd[1]];
                        if (typer.typeId == 77) {
                        if (bonus.kind == 4) owner.addTask(new int[] { 0, 8, assignedSlot, bonus.itemId });
                        if (bonus.kind == 5) owner.addTask(new int[] { 0, 26, assignedSlot, bonus.itemId });
                        }
                        if (typer.typeId == 16) {
                        if (bonus.kind == 4) owner.addTask(new int[] { 0, 25, assignedSlot, bonus.itemId });
                        if (bonus.kind == 5) owner.addTask(new int[] { 0, 25, assignedSlot, bonus.itemId });
                        }
                        if (typer.typeId == 56) { if (bonus.kind == 7) owner.addTask(new int[] { 0, 20, assignedSlot, bonus.itemId }); }
                        if (typer.typeId == 59) { owner.addTask(new int[] { -5, 15, assignedSlot, 0 }); }
                        if (typer.typeId != 59) { health = bonus.itemId; }
                        }
                        pending.removeElementAt(0); }
                        break;
                    case 52:
                        // On the first frame the command waits for the owner's queue to empty,
                        // then adds a two-element task. damageFrom fires at the fixed frame 36,
                        // not at cmd[3].
                        if (cmd[1] == 0 && owner != null) {
                            if (owner.getQueueSize() > 0) return true;
                            owner.addTask(new int[] { 0, 54 });
                        }
                        cmd[1]++;
                        if (cmd[1] == 36) damageFrom(owner);
                        if (cmd[1] > cmd[2]) { pending.removeElementAt(0); } else return true;
                        break;
                    // Unknown codes stay at the front and return true, so everything queued behind
                    // them waits.
                    default: return true;
                }
                } finally {
                    // Runs on every exit path, including the early returns inside cases.
                    animId = -1;
                }
        }
        // Reached only once the queue is empty. A command that breaks out of the switch sends the
        // loop back to the next front entry.
        return true;
    }
}
