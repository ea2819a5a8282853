/*
 * Keeps one unit's position, state and combat counters. setPosition resets a ring buffer of recent
 * positions and calls smooth, which averages the buffer into rounded integer draw coordinates in
 * frameIndex2 and yOffset. setState resets per-state counters and sends a targetless state 4 or 5
 * to state 19. In mode 1, entering state 4 applies one attack, guarded by flag bit 2. The static
 * game supplies shared values, slots and AI handlers.
 */
package app.game;

import app.battle.Game;
import model.Building2;
import model.BuildingType;

public final class Unit {

    private static Game game;

    public int state;
    public int age;
    public int intellect;
    public float posX;
    public float posY;
    public int yOffset;
    public int frameIndex2;
    public int costs[];
    public int flags;
    private int lastStep;
    private int lastRow;
    public int mode;
    public int facing;
    public Unit2 owner;
    public int count2;
    public int kind;
    public int velocity;
    public int cooldown3;
    public Unit2 target;
    public int health;
    public int cursor;
    private int alpha;
    private int aggression;
    public int bonus2;

    private int aimIndex;
    private int historyIndex = 0;                 // 写哪个地址
    private int dirty2 = 0;                    // 有效记录数
    /**
     * smooth needs this non-null, with at least one row of two floats (x then y) per remembered
     * position.
     */
    private float weights[][] = null;

    // 对最近的位置取平均，得到取整后的坐标
    public final void smooth() {
        // The newest position is stored first, so the average always includes it; the count is
        // capped at the buffer length and the index wraps.
        weights[historyIndex][0] = posX;
        weights[historyIndex][1] = posY;
        dirty2++;
        if (dirty2 > weights.length) {
            dirty2 = weights.length;
        }
        historyIndex = ((historyIndex + 1) % weights.length);

        float sumX = 0;
        float sumY = 0;

        // Walks back from the newest entry: with length 4 and historyIndex now 1, i=0 reads
        // (1+4-0-1)%4=0, the slot just written.
        for (int i = 0; i < dirty2; ++i) {
            sumX += weights[(historyIndex + weights.length - i - 1) % weights.length][0];
            sumY += weights[(historyIndex + weights.length - i - 1) % weights.length][1];
        }

        if (dirty2 > 0) {
            sumX /= dirty2;
            sumY /= dirty2;
        }

        float maxDiff = 6;
        if (mode == 2) {
            maxDiff = 100;
        }

        // If the average lags the raw x by more than maxDiff (6, or 100 in mode 2), the raw x is
        // used; y gets half that limit, 3 normally.
        if (sumX - posX < -maxDiff || maxDiff < sumX - posX) {
            sumX = posX;
        }

        if (sumY - posY < -maxDiff / 2 || maxDiff / 2 < sumY - posY) {
            sumY = posY;
        }

        // (int) truncates toward zero, so this rounds half away from zero: 2.6 becomes 3.6 then 3,
        // and -2.5 becomes -3.5 then -3.
        float decSumX = sumX - (int) sumX;
        if (0.5f <= decSumX) {
            sumX += 1;
        }

        if (decSumX <= -0.5f) {
            sumX -= 1;
        }

        float decSumY = sumY - (int) sumY;
        if (0.5f <= decSumY) {
            sumY += 1;
        }

        if (decSumY <= -0.5f) {
            sumY -= 1;
        }

        frameIndex2 = (int) sumX;
        yOffset = (int) sumY;
    }

    public final void setPosition(float x, float y, int direction) {
        posX = x;
        posY = y;
        facing = direction;
        // Clearing the count drops old history, so the first average equals the new point exactly.
        historyIndex = 0;
        dirty2 = 0;
        smooth();
    }

    public final void setState(int newState) {
        age = 0;
        count2 = -1;
        if (newState == 3 || newState == 4 || newState == 5 || newState == 19) {
            cursor = 0;
            alpha = 0;
            lastStep = -1;
            lastRow = -1;
        }
        // Returns before state is assigned; state 19 never enters this branch, so the recursion
        // stops after one call.
        if ((newState == 4 || newState == 5) && target == null) {
            clearQueue();
            cooldown3 = -1;
            releaseTile();
            // 没有目标时改为状态19
            setState(19);
            return;
        }
        if (newState == 11) {
            game.state.values[61] = 0;
        }
        // For owner type 138, an empty queue gets a zero task, and a first task within 30 of the
        // type limit is zeroed. The cost slot is refreshed from row[5].
        if (newState == 3 && owner != null) {
            if (owner.type.id == 138) {
                if (owner.getQueueSize() == 0) {
                    owner.addTask(new int[]{0, 0});
                } else {
                    int task[] = (int[]) owner.taskQueue.firstElement();
                    Building2 ownerType = owner.type;
                    if (task[0] >= ownerType.limit - 30 && owner.owner != -1) {
                        task[1] = 0;
                        task[0] = 0;
                    }
                }
            }
            int slot;
            if (owner != this.target) {
                aggression++;
            }
            slot = game.getSlotValue(owner.type.id);
            if (slot != -1) {
                int row[] = findTypeRow(owner.type.id);
                if (row != null) {
                    costs[slot] = row[5];
                }
            }
        }
        if (newState == 4 || newState == 5) {
            aimIndex = -1;
            aggression = 0;
        }
        if (newState == 5) {
            clearQueue();
        }
        // Bit 2 stops the attack repeating until it is cleared; hasFlag(256) chooses -1 or 0 as
        // the hit's last argument.
        if (newState == 4 && mode == 1 && !kairo.android.util.BitUtil.isSet(flags, 2)) {
            Unit2 attacked = target;
            flags |= 2;
            flags = kairo.android.util.BitUtil.clear(flags, 256);
            if (attacked != null) {
                BuildingType targetType = getTarget();
                if (targetType.hasFlag(256)) {
                    game.aiStates[0].onAttack(attacked, this, 0, null, -1);
                }
                int power = attackPower(attacked, false);
                queueToggle(20, true);
                playHurtAnim();
                queueToggle(20, true);
                if (targetType.hasFlag(256)) {
                    attacked.addHit(this, power, -1);
                    recordAttack(attacked, power, -1);
                } else {
                    attacked.addHit(this, power, 0);
                    recordAttack(attacked, power, 0);
                }
                attacked.type.timesAttacked++;
            }
        }
        // Assigned last, so all checks above still see the previous state.
        state = newState;
    }

}
