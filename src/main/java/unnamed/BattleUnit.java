/*
 * Drives a battle unit each tick through a state machine. updateFacingAnimation plays the sprite
 * action for actionState and fires screen flashes and shakes. followPath then moves the unit by a
 * per-frame displacement table, engageEnemies settles contact with enemy units at the start of
 * each sprite frame, and actionState advances once the sprite stops. Hit results are written
 * straight into the target unit's fields (state, facing, hitCount, overlay flash), and new
 * AttackEffect, Missile and TweenSprite objects are queued on GameEngine and battle screen lists.
 * Units below phase 2 use states 0 to 20 and facings 0, 21, 42, 63; higher phases use states 30 to
 * 39 and facings 0, 11, 22, 33.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BattleUnit extends MoveableBlock
        implements StatLabels, Drawable {
    public boolean attackPending = false;
    
    public int defaultState = 16;
    
    /**
     * When true, canMove returns false, so moveUp, moveDown, moveLeft and moveRight do not move
     * the unit.
     */
    public boolean disabled = false;

    /**
     * Set when state 15 ends. While set, render plays ground action 84 instead of 86, and an
     * attack-box hit on a phase 0 or 1 unit only knocks it down on the third hit in the window,
     * with no light stagger or flash.
     */
    public boolean inBurst = false;

    /**
     * While true and phase is below 2, render plays effectSprite once under the unit, then clears
     * this flag and resets the sprite.
     */
    public boolean showEffect = false;
    
    /**
     * Set by engageEnemies when this unit's hit reaches a target of phase 2 to 9.
     * updateFacingAnimation clears it just before the contact check, so during the next tick's
     * state switch it holds the previous tick's result.
     */
    public boolean attacked = false;
    
    /**
     * Set on attack-box contact in engageEnemies. startWalk, startAttack and finishAttack clear
     * it.
     */
    public boolean inCombat;

    /**
     * canMove requires at least 12 here.
     */
    public int actionPoints = 12;

    public int[] hitRanges = new int[] { 8, 8, 8, 8, 6, 6, 6, 6, 4, 4, 4, 4 };

    /**
     * Start of this unit's three-second hit window as a target. It is written only when hitCount
     * is 0, so each window begins at its first counted hit.
     */
    public long lastHitTime = 0;
    /**
     * Hits this unit has taken inside the current window. It returns to 0 on a knockdown or when a
     * hit comes after the window has run out.
     */
    public byte hitCount = 0;

    public final int maxWaitMillis = 3000;

    /**
     * Set on a target found at exactly 0 health. While set, the range-2 and attack-box branches
     * for phases 2 to 9 skip it.
     */
    public boolean knockedOut = false;
    /**
     * Variant picked by getAttackVariant when a phase 2+ unit enters state 30. A value of 0 plays
     * the bare facing action with no displacement. A value of 1 or more offsets the action index,
     * the followPath row and, for phase 9, the spawnYs entry.
     */
    public byte attackMode = 0;

    /**
     * Current behaviour code. Below phase 2: 0 is rest; 1, 3, 5, 7 and 8 to 14 are chain steps,
     * with 2, 4, 6 as rest points between them; 15 is burst; 16 is combo; 17 to 19 are hit
     * reactions; 20 plays the idle sprite. Phase 2+ uses 30 and 35 to 39.
     */
    public int actionState;
    public int maxHealth = 100;
    
    /**
     * Counts endings reached through finishAttack.
     */
    public int attacksFinished;
    
    public boolean isCharged;
    
    /**
     * Combo step 0 to 4 while in state 16. It picks the comboActions and comboFrames entry and
     * advances each time the sprite stops.
     */
    public int animIndex = 0;
    
    public final int moveRange = 5;

    /**
     * Running count of frame changes in state 16. It lets followPath keep indexing the
     * displacement row across combo steps instead of restarting at each step's frame 0.
     */
    public int frameCount = 0;
    /**
     * Frame seen on the previous followPath call, compared against the current one to detect a
     * change.
     */
    public int lastFrame = 0;

    public int stepCount = 0;

    public static final int[] STEP_VALUES = new int[] { 10, 6, 6 };

    public boolean flagged;

    /**
     * Read through getHealth, which subclasses may override.
     */
    public int health;

    public int speed;

    /**
     * Camera offsets copied in by render. spawnEffect subtracts them to place effects in screen
     * space, so effects use the camera from the last render.
     */
    public int cameraX = 0;
    public int cameraY = 0;

    // 定义一套颜色集合
    private int[] palettePrimary = new int[] { 0, 16383224, 16577480, 16291120, 16740376, 16262656, 13107202,
                                               7405569, 3145740 };

    // 定义另一套颜色集合
    private int[] paletteSecondary = new int[] { 0, 16382910, 10877693, 2486452, 317629, 638463, 364253,
                                                 281774, 3145740 };

    // 定义第三套颜色集合
    private int[] paletteTertiary = new int[] { 0, 16448250, 14869218, 9737364, 9145227, 8158332, 6579300,
                                                3684408, 1579032 };

    /**
     * Static, so it is shared by every unit. A startEffect call on any unit changes which frame
     * table every unit's paintEffectFrames uses.
     */
    public static int effectType = 0;
    public final int hitWidth = 20;
    public final int hitHeight = 10;

    /**
     * World position of the ring effect centre; paintEffectFrames subtracts the camera when
     * drawing.
     */
    public int effectX = 0;
    public int effectY = 0;
    /**
     * Selects the palette: 0 is primary, 1 is secondary, anything else is tertiary. Callers pass
     * the unit's phase.
     */
    public int effectColorMode = 0;
    public boolean effectActive = false;
    /**
     * Row of the active frame table. It starts at 1, so row 0 of each table is never drawn.
     */
    public int effectFrame = 1;
    // 定义帧数组，用于控制特效播放
    public byte[][] effectFramesA = new byte[][] { { 1, 2, 3, 4, 5, 6, 7, 8 }, { 2, 3, 4, 5, 6, 7, 8 },
                                                   { 3, 4, 5, 6, 7, 8 }, { 4, 5, 6, 7, 8 }, { 5, 6, 7, 8 }, { 6, 7, 8 },
                                                   { 7, 8 }, { 8 } };
    /**
     * Each row lists palette indices from the innermost ring outward. Rows of A lose one entry per
     * step; rows of B hold five entries until row 4 and then shrink. Only indices 1 to 8 appear,
     * so palette entry 0 goes unused.
     */
    public byte[][] effectFramesB = new byte[][] { { 1, 2, 3, 4, 5 }, { 2, 3, 4, 5, 6 }, { 3, 4, 5, 6, 7 },
                                                   { 4, 5, 6, 7, 8 }, { 5, 6, 7, 8 }, { 6, 7, 8 }, { 7, 8 }, { 8 } };

    /**
     * Hit-flash sprite. drawSprite loads it on first use and afterTurn releases it; startHitFlash
     * chooses the action it plays.
     */
    public AnimatedSprite overlay;
    public boolean overlayActive;
    public int overlayFrame = 0;

    public final byte homeSide = 0;
    public final byte awaySide = 1;

    public int[] pointA = new int[2];
    public int[] pointB = new int[2];
    
    /**
     * kind, leader and pathFinder pass straight to MoveableBlock. The unit starts out of burst.
     */
    public BattleUnit(int kind, MoveableBlock leader, PathFinder pathFinder) {
        super(kind, leader, pathFinder);
        inBurst = false;
    }

    // 转向与给定方向相反的朝向
    public void faceOpposite(int direction) {
        switch (direction) {
        case 0:
            if (phase < 2) {
                setFacing(21);
                break;
            }
            setFacing(11);
            break;
        case 11:
            setFacing(0);
            break;
        case 21:
            setFacing(0);
            break;
        case 22:
            setFacing(63);
            break;
        case 33:
            setFacing(42);
            break;
        case 42:
            setFacing(33);
            break;
        case 63:
            setFacing(22);
            break;
        default:
            break;
        }
    }

    // 检测与敌方单位的碰撞并结算受击
    public void engageEnemies(GameMap map) {
        MoveableBlock node = map.actors.head;
        while (node != null) {
            if (node instanceof BattleUnit) {
                BattleUnit other = (BattleUnit)node;
                // Units on the same team never hit each other, and neither do units where either
                // one is on team 2.
                if (!other.equals(this) && other.getHealth() >= 0 && other.isActive() && other.team != team
                        && other.team != 2 && team != 2) {
                    // Units without a current frame have no hit boxes, so the pair is skipped.
                    if (sprite.getCurrentFrame() == null || other.sprite.getCurrentFrame() == null) {
                        node = node.partner;
                        continue;
                    }
                    // A phase 0 or 1 target in combo state 16 cannot be hit.
                    if (other.phase < 2 && other.actionState == 16) {
                        node = node.partner;
                        continue;
                    }
                    // A target at exactly 0 health still passes the health check above. Marking it
                    // as knocked out keeps the range-2 and overlap branches from staggering it again
                    // when its phase is 2 or more.
                    if (other.getHealth() == 0) {
                        other.knockedOut = true;
                    }

                    // Type-3 contact: a phase 0 or 1 target gets knockdown state 18 with a heavy
                    // flash, phase 2 to 9 gets state 37 with an effect, and phase 10 moves to
                    // attack step 3.
                    if (AnimatedSprite.collidesOfType(sprite.getCurrentFrame().getHitBoxes(), getLeft(), getBottom(),
                            other.sprite.getCurrentFrame().getHitBoxes(), other.getLeft(), other.getBottom(), 3)) {
                        other.engage(this);
                        if (other.phase < 2) {
                            if (canBeStaggered(other)) {
                                other.setState(18);
                                other.faceOpposite(getFacing());
                            }
                            other.startHitFlash((byte)1);
                        }
                        else if (other.phase < 10) {
                            if (canBeStaggered(other)) {
                                other.setState(37);
                                other.faceOpposite(getFacing());
                            }
                            spawnEffect(other, phase, AttackEffect.SIDE_RIGHT);
                            attacked = true;
                        }
                        else if (other.phase == 10) {
                            other.setAttackStep(3);
                        }
                    }
                    else if (AnimatedSprite.collidesOfType(sprite.getCurrentFrame().getHitBoxes(), getLeft(),
                            getBottom(), other.sprite.getCurrentFrame().getHitBoxes(), other.getLeft(),
                            other.getBottom(), 2)) {
                        other.engage(this);
                        if (other.phase >= 2) {
                            if (other.phase < 10 && !other.knockedOut) {
                                if (other.getHealth() <= 0) {
                                    other.setState(37);
                                    other.faceOpposite(getFacing());
                                }
                                else if (canBeStaggered(other)) {
                                    other.setState(36);
                                    other.faceOpposite(getFacing());
                                }
                                spawnEffect(other, phase, AttackEffect.SIDE_RIGHT);
                                attacked = true;
                            }
                            else if (other.phase == 10) {
                                other.setAttackStep(3);
                            }
                        }
                    }
                    else if (AnimatedSprite.collidesAttack(sprite.getCurrentFrame().getHitBoxes(), getLeft(), getBottom(),
                            other.sprite.getCurrentFrame().getHitBoxes(), other.getLeft(), other.getBottom())) {
                        inCombat = true;
                        other.engage(this);
                        if (other.phase < 2) {
                            if (other.getHealth() <= 0) {
                                other.setState(18);
                                other.startHitFlash((byte)1);
                            }
                            else {
                                if (other.hitCount == 0) {
                                    other.lastHitTime = System.currentTimeMillis();
                                }
                                other.hitCount++;
                                // 3秒内连续受击3次则被击倒
                                if (!other.inBurst) {
                                    if (System.currentTimeMillis() - other.lastHitTime < 3000L) {
                                        if (other.hitCount >= 3) {
                                            other.setState(18);
                                            other.hitCount = 0;
                                            other.startHitFlash((byte)1);
                                        }
                                        else {
                                            if (canBeStaggered(other)) {
                                                other.setState(17);
                                            }
                                            other.startHitFlash((byte)0);
                                        }
                                    }
                                    else {
                                        if (canBeStaggered(other)) {
                                            other.setState(17);
                                        }
                                        other.hitCount = 0;
                                        other.startHitFlash((byte)0);
                                    }
                                }
                                else if (System.currentTimeMillis() - other.lastHitTime < 3000L) {
                                    if (other.hitCount >= 3) {
                                        other.setState(18);
                                        other.hitCount = 0;
                                        other.startHitFlash((byte)1);
                                    }
                                }
                                else {
                                    other.hitCount = 0;
                                }
                            }
                            // Turns a phase 0 or 1 target toward the attacker on every attack-box
                            // hit, even when no stagger was applied.
                            other.faceOpposite(getFacing());
                        }
                        else if (other.phase < 10 && !other.knockedOut) {
                            if (other.getHealth() <= 0) {
                                spawnEffect(other, phase, AttackEffect.SIDE_RIGHT);
                                other.setState(37);
                                other.faceOpposite(getFacing());
                            }
                            else {
                                // The effect is spawned through the target, so its screen position
                                // uses the target's cached camera offsets, and it uses SIDE_LEFT.
                                other.spawnEffect(other, phase, AttackEffect.SIDE_LEFT);
                                if (canBeStaggered(other)) {
                                    other.setState(35);
                                    other.faceOpposite(getFacing());
                                }
                            }
                            attacked = true;
                        }
                        else if (other.phase == 10) {
                            other.setAttackStep(3);
                        }
                    }
                }
            }
            node = node.partner;
        }
    }

    // 判断目标当前的动作是否可以被打断
    public boolean canBeStaggered(BattleUnit target) {
        switch (target.phase) {
        case 0:
        case 1:
            if (target.actionState != 19 && target.actionState != 18 && target.actionState != 16
                    && target.actionState != 15 && target.actionState != 14 && target.actionState != 12
                    && target.actionState != 10 && target.actionState != 8) {
                if (target.actionState == 17 && target.sprite.frame < 4) {
                    return false;
                }
                int[][] thresholds = { { 3, 5, 1 }, { 4, 3, 13 } };
                if (target.actionState == 3 && target.sprite.frame < thresholds[target.phase][1]) {
                    return false;
                }
                if (target.actionState == 1 && target.sprite.frame < thresholds[target.phase][0]) {
                    return false;
                }
                if (target.actionState == 7 && target.sprite.frame < thresholds[target.phase][2]) {
                    return false;
                }
                break;
            }
            return false;
        case 6:
        case 7:
            // getHealth here reads the unit this method runs on, which in engageEnemies is the
            // attacker.
            if (getHealth() <= 0) {
                return true;
            }
            if (target.actionState == 30) {
                // Phase 6 or 7 in state 30 refuses before frame 10 for mode 1 and before frame 15
                // for modes 2 and 3. Other modes allow.
                if (target.attackMode == 1) {
                    if (target.sprite.frame < 10) {
                        return false;
                    }
                    break;
                }
                if (target.attackMode != 2 && target.attackMode != 3 || target.sprite.frame >= 15) {
                    break;
                }
                return false;
            }
            break;
        case 8:
        case 9:
            if (getHealth() <= 0) {
                return true;
            }
            // Phase 8 or 9 allows any stagger during state 30, and refuses in state 35 before
            // frame 4 and in state 36 before frame 7.
            if (target.actionState == 30) {
                return true;
            }
            if (target.actionState == 35 && target.sprite.frame < 4) {
                return false;
            }
            if (target.actionState == 36 && target.sprite.frame < 7) {
                return false;
            }
            break;
        default:
            break;
        }
        return true;
    }
    
    // 在目标位置生成受击特效
    public void spawnEffect(BattleUnit unit, int attackerPhase, byte side) {
        // The direction byte is facing / 11: facings 0, 11, 22, 33 give 0 to 3, and 0, 21, 42, 63
        // give 0, 1, 3, 5. Only a phase 0 attacker gets TYPE_CRIT.
        AttackEffect effect = new AttackEffect((byte)(unit.facing / 11),
            attackerPhase == 0 ? AttackEffect.TYPE_CRIT : AttackEffect.TYPE_HIT, side,
            unit.getLeft() - cameraX, unit.getBottom() - cameraY);

        effect.loadEffect();
        GameEngine.instance.pendingResources.addElement(effect);
    }

    //--------------- 在屏幕随机位置生成粒子特效 -----------------
    public void spawnParticles(int index) {
        // Spawns 28 particles at random screen positions with index as their kind. Particles 0 to
        // 15 appear at once, 16 to 23 after delay 3, and 24 to 27 after delay 5.
        for (int i = 0; i < 28; i++) {
            int randomPosX = Utils.nextInRange(1, GameConfig.screenWidth);
            int randomPosY = Utils.nextInRange(1, GameConfig.screenHeight);
            AttackEffect particle = new AttackEffect((byte)index, randomPosX, randomPosY);
            particle.loadEffect();

            // 后面的粒子延迟出现
            if (i >= 16 && i < 24) {
                particle.setDelay(3);
            }
            else if (i >= 24 && i < 28) {
                particle.setDelay(5);
            }

            GameEngine.instance.pendingResources.addElement(particle);
        }
    }

    public abstract int getAttackRange();

    public abstract int getMaxHealth();

    // 对手超出攻击范围时返回-1，否则返回面向对手的朝向
    protected int findFacing(MoveableBlock opponent) {
        int detectedFacing = -1;

        if (opponent.distanceTo(this) > getAttackRange()) 
        {
            return detectedFacing;
        }

        detectedFacing = computeFacing(opponent);
        return detectedFacing;
    }
    //------------------------------------------------------------

    protected int computeFacing(MoveableBlock target) {
        int direction = -1;

        if (posX < target.posX) {
            if (Math.abs(target.posX - posX) < Math.abs(target.posY - posY)) {
                if (posY < target.posY) {
                    direction =  phase < 2 ? 21 : 11;
                }
                else {
                    direction = phase < 2 ? 0 : 0;
                }
            }
            else {
                direction = phase < 2 ? 63 : 33;
            }
        }
        else if (Math.abs(target.posX - posX) < Math.abs(target.posY - posY)) {
            if (posY < target.posY) {
                direction = phase < 2 ? 21 : 11;
            }
            else {
                direction = phase < 2 ? 0 : 0;
            }
        }
        else {
            direction = phase < 2 ? 42 : 22;
        }

        return direction;
    }

    // 判断角色是否可以行动
    //------------------------------------------------------------
    public boolean isReadyToAct() {
        // True in rest states 0, 2, 4 and 6, and also exactly at frame 3 of state 1 and frame 5 of
        // state 3, where a chain step can be cut short.
        if (actionState == 0 || actionState == 2
                || actionState == 4 || actionState == 6) {
            return true;
        }

        if ((actionState == 1 && sprite.frame == 3)
                || (actionState == 3 && sprite.frame == 5)) {
            return true;
        }

        return false;
    }

    public boolean canAct() {
        if (isReadyToAct()) {
            return true;
        }
        return false;
    }
    //--------------------------------------------------------------------

    // 更新位置并检测经过的效果
    public void updatePosition(GameMap map) {
        // The base class moves first, so obstacle contact is tested with the new position.
        super.updatePosition(map);
        markTouchedEffects(map);
    }

    public abstract byte getAttackVariant();

    public abstract byte getUnitClass();

    public abstract int getLevel();

    //------------------------------------------------------------
    public void startWalk() {
        inCombat = false;
        if (phase < 2) {
            if (actionState == 0) {
                setState(1);
            }
            else if (actionState == 2 || actionState == 1) {
                setState(3);
            }
            else if (actionState == 4 || actionState == 3) {
                setState(5);
            }
            else if (actionState == 6) {
                setState(7);
            }
        }
        else {
            if (actionState == 0) {
                setState(30);
                attackMode = getAttackVariant();
            }
        }
    }

    /**
     * Each rest point of the chain (0, 2, 4, 6) opens a matching attack step (8, 10, 12, 14); any
     * other state is left unchanged.
     */
    public void startAttack() {
        inCombat = false;
        if (actionState == 0) {
            setState(8);
        }
        else if (actionState == 2) {
            setState(10);
        }
        else if (actionState == 4) {
            setState(12);
        }
        else if (actionState == 6) {
            setState(14);
        }
    }

    public boolean canMove() {
        // Only the rest states allow movement, so units in combo, attack or hit states cannot be
        // moved by input.
        if ((actionState == 0 || actionState == 2 || actionState == 4 || actionState == 6)
                && (!disabled && actionPoints >= 12)) {
            return true;
        }

        return false;
    }

    /**
     * In combo state 16, canMove is false, so for phase 0 and 1 this only turns the unit to face
     * up once the current step has finished. The next combo step then plays toward the new facing.
     * moveDown, moveLeft and moveRight do the same for facings 21, 42 and 63.
     */
    public void moveUp(GameMap map, boolean adjust) {
        if (phase < 2) {
            if (actionState == 16) {
                if (facing != 0 && (sprite.isStopped() || isComboStepFinished())) {
                    facing = 0;
                }
            }

            if (canMove()) {
                super.moveUp(map, adjust);
            }
        }
        else {
            if (canMove()) {
                super.moveUp(map, adjust);
            }
        }
    }

    public void moveDown(GameMap map, boolean adjust) {
        if (phase < 2) {
            if (actionState == 16) {
                if (facing != 21 && (sprite.isStopped() || isComboStepFinished())) {
                    facing = 21;
                }
            }

            if (canMove()) {
                super.moveDown(map, adjust);
            }
        }
        else {
            if (canMove()) {
                super.moveDown(map, adjust);
            }
        }
    }

    public void moveLeft(GameMap map, boolean adjust) {
        if (phase < 2) {
            if (actionState == 16) {
                if (facing != 42 && (sprite.isStopped() || isComboStepFinished())) {
                    facing = 42;
                }
            }

            if (canMove()) {
                super.moveLeft(map, adjust);
            }
        }
        else {
            if (canMove()) {
                super.moveLeft(map, adjust);
            }
        }
    }

    public void moveRight(GameMap map, boolean adjust) {
        if (phase < 2) {
            if (actionState == 16) {
                if (facing != 63 && (sprite.isStopped() || isComboStepFinished())) {
                    facing = 63;
                }
            }

            if (canMove()) {
                super.moveRight(map, adjust);
            }
        }
        else {
            if (canMove()) {
                super.moveRight(map, adjust);
            }
        }
    }

    /**
     * Only combo indices 0 to 4 can report finished; any other index yields false.
     */
    public boolean isComboStepFinished() {
        boolean finished = false;

        switch (animIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4: {
            if (sprite.isFinished()) {
                finished = true;
            }
        }
            break;

        default:
            break;
        }

        return finished;
    }

    /**
     * Only stores the code; the sprite and the frame counters are not reset here.
     */
    public void setState(int state) {
        this.actionState = state;
    }

    public int getState() {
        return actionState;
    }

    // -----------------------------------------
    public void checkAttacked(int x) {
    	try {
    		if (attacked) {
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    // -----------------------------------------

    // 在指定帧触发闪屏和震屏
    // ------------------------------------------
    public void triggerZone(int flashFrame, int flashCount, int flashType, int shakeFrame, int shakeTimer,
        int shakeMode, boolean flashImage) {
        if (sprite.frame == flashFrame) {
            HudHelper.setFlash(flashCount, flashType, flashImage);
        }

        if (sprite.frame == shakeFrame) {
            HudHelper.setShake(shakeTimer, shakeMode);
        }
    }

    // --------------------------------------------------------
    //@ -------------- 按当前状态播放动画并切换状态 --------
    public void updateFacingAnimation(GameMap map) {
        // Each tick runs in this order: the state switch plays the action and fires its effects,
        // attacked is cleared, followPath moves the unit, contact is checked, and finally the
        // state advances if the sprite has stopped.
        switch (actionState) {
        case 0: {
            super.updateFacingAnimation(map);
            break;
        }

        case 1: {
            sprite.play(facing + walkActions[0], 1);
            break;
        }

        // A rest state between chain steps. If the unit moved, the chain drops back to 0;
        // otherwise the step's hold action, one past its play action, keeps looping until
        // startWalk or startAttack continues it.
        case 2: {
            if (moved) {
                setState(0);
                break;
            }

            sprite.play(facing + walkActions[0] + 1, 1);
            break;
        }

        case 3: {
            sprite.play(facing + walkActions[1], 1);
            break;
        }

        case 4: {
            if (moved) {
                setState(0);
                break;
            }

            sprite.play(facing + walkActions[1] + 1, 1);
            break;
        }

        case 5: {
            sprite.play(facing + walkActions[2], 1);

            if (phase == 0) {
                checkAttacked(maxHealth);
            }
            break;
        }

        case 6: {
            if (moved) {
                setState(0);
                break;
            }

            sprite.play(facing + walkActions[2] + 1, 1);
            break;
        }

        case 7: {
            sprite.play(facing + walkActions[3], 1);

            if (phase == 1) {
                checkAttacked(maxHealth);
            }
            break;
        }

        // Attack chain steps 8 to 14 share flash and shake timings by phase; the odd states 9, 11
        // and 13 only play the hold action that follows each step.
        case 8: {
            if (phase == 0 && sprite.frame == 1) {
                triggerZone(1, 2, -1, 1, 4, 1, true);
            }
            else if (phase == 1 && sprite.frame == 2) {
                triggerZone(2, 1, -1, 2, 2, 0, true);
            }

            sprite.play(facing + attackActions[0], 1);
            break;
        }

        case 9: {
            sprite.play(facing + attackActions[0] + 1, 1);
            break;
        }

        case 10: {
            if (phase == 0) {
                triggerZone(3, 2, -1, 2, 4, 1, true);
            }
            else if (phase == 1) {
                triggerZone(3, 1, -1, 3, 2, 0, true);
            }

            sprite.play(facing + attackActions[1], 1);
            break;
        }

        case 11: {
            sprite.play(facing + attackActions[1] + 1, 1);
            break;
        }

        case 12: {
            if (phase == 0) {
                triggerZone(1, 2, -1, -1, -1, -1, true);
                triggerZone(5, 2, -1, -1, -1, -1, true);
            }
            else if (phase == 1) {
                triggerZone(1, 1, -1, 1, 2, 0, true);
                triggerZone(3, 1, -1, 3, 2, 0, true);
                triggerZone(5, 1, -1, 5, 2, 0, true);
                triggerZone(7, 2, -1, 7, 2, 0, true);
                triggerZone(9, 2, -1, 9, 2, 0, true);
            }

            sprite.play(facing + attackActions[2], 1);

            if (phase == 0) {
                checkAttacked(maxHealth);
            }
            break;
        }

        case 13: {
            sprite.play(facing + attackActions[2] + 1, 1);
            break;
        }

        case 14: {
            if (phase == 0) {
                triggerZone(3, 3, -1, 3, 4, 1, true);
            }
            else if (phase == 1) {
                // Flashes ten times with type 0 at frame 0 and no shake, then flashes and shakes
                // together at frame 10.
                triggerZone(0, 10, 0, -1, -1, 1, true);
                triggerZone(10, 3, -1, 10, 4, 0, true);
            }

            sprite.play(facing + attackActions[3], 1);

            if (phase == 1 || phase == 0) {
                checkAttacked(maxHealth);
            }
            break;
        }

        case 15: {
            if (phase == 0) {
                // Burst start: frame 0 starts ring effect type 1 coloured by phase, sends
                // particles and pauses the map until frame 8.
                if (sprite.frame == 0) {
                    startEffect((posX - 0), (this.getBottom() - 20), 1, phase);
                    spawnParticles(phase);
                    map.isPaused = true;
                }
                else if (sprite.frame == 8) {
                    map.isPaused = false;
                }

                triggerZone(9, 4, -1, 9, 4, 0, true);
            }
            else if (phase == 1) {
                if (sprite.frame == 0) {
                    spawnParticles(phase);
                    startEffect((posX - 0), (this.getBottom() - 17), 1, phase);
                    map.isPaused = true;
                }
                else if (sprite.frame == 8) {
                    map.isPaused = false;
                }

                if (sprite.frame == 0) {
                    map.isPaused = true;
                }
                else if (sprite.frame == 8) {
                    map.isPaused = false;
                }

                triggerZone(9, 4, -1, 9, 4, 0, true);
            }

            sprite.play(facing + 16, 1);

            if (phase == 0) {
                checkAttacked(maxHealth);
            }
            break;
        }

        case 16: {
            // The combo step's play action comes from comboActions[animIndex], with
            // comboFrames[animIndex] as the second play argument. The branches below work out
            // which step is playing by comparing sprite.actionIndex, not animIndex.
            sprite.play(facing + comboActions[animIndex], comboFrames[animIndex]);

            if (sprite.actionIndex == facing + comboActions[0]) {
                // 在第0帧暂停地图并显示光效
                if (sprite.frame == 0) {
                    // The first combo step pauses the map from frame 0 to frame 7 and draws ring
                    // effect type 2 at an offset that depends on phase and facing.
                    map.isPaused = true;

                    if (phase == 0) {
                        if (super.getFacing() == 0) {
                            this.startEffect((posX - 33), (this.getBottom() - 40), 2, phase);
                        }
                        else if (super.getFacing() == 21) {
                            this.startEffect((posX + 27), (this.getBottom() - 40), 2, phase);
                        }
                        else if (super.getFacing() == 42) {
                            this.startEffect((posX + 33), (this.getBottom() - 44), 2, phase);
                        }
                        else if (super.getFacing() == 63) {
                            this.startEffect((posX - 33), (this.getBottom() - 44), 2, phase);
                        }
                    }
                    else if (phase == 1) {
                        if (super.getFacing() == 0) {
                            this.startEffect((posX + 23), (this.getBottom() - 45), 2, phase);
                        }
                        else if (super.getFacing() == 21) {
                            this.startEffect((posX - 26), (this.getBottom() - 0), 2, phase);
                        }
                        else if (super.getFacing() == 42) {
                            this.startEffect((posX - 13), (this.getBottom() - 35), 2, phase);
                        }
                        else if (super.getFacing() == 63) {
                            this.startEffect((posX + 13), (this.getBottom() - 35), 2, phase);
                        }
                    }
                }
                else if (sprite.frame == 7) {
                    map.isPaused = false;
                }
            }
            else if (sprite.actionIndex == facing + comboActions[1]) {
                if (phase == 0) {
                    if (sprite.frame == 1) {
                        triggerZone(1, 2, -1, 1, 4, 1, true);
                    }
                }
                else if (phase == 1) {
                    if (sprite.frame == 2) {
                        triggerZone(2, 1, -1, 2, 2, 0, true);
                    }
                }
            }
            else if (sprite.actionIndex == facing + comboActions[2]) {
                if (phase == 0) {
                    triggerZone(3, 2, -1, 2, 4, 1, true);
                }
                else if (phase == 1) {
                    triggerZone(3, 1, -1, 3, 2, 0, true);
                }
            }
            else if (sprite.actionIndex == facing + comboActions[3]) {
                if (phase == 0) {
                    triggerZone(1, 2, -1, -1, -1, -1, true);
                    triggerZone(5, 2, -1, -1, -1, -1, true);
                }
                else if (phase == 1) {
                    triggerZone(2, 1, -1, 2, 2, 0, true);
                    triggerZone(4, 1, -1, 4, 2, 0, true);
                    triggerZone(6, 1, -1, 6, 2, 0, true);
                    triggerZone(8, 2, -1, 8, 2, 0, true);
                    triggerZone(10, 2, -1, 10, 2, 0, true);
                }
            }
            else if (sprite.actionIndex == facing + comboActions[4]) {
                if (phase == 0) {
                    triggerZone(3, 3, -1, 3, 4, 1, true);
                }
                else if (phase == 1) {
                    triggerZone(0, 10, 0, -1, -1, 1, true);
                    triggerZone(10, 3, -1, 10, 4, 0, true);
                }
            }

            break;
        }

        case 17: {
            sprite.play(facing + 18, 1);
            break;
        }

        case 18: {
            sprite.play(facing + 19, 1);
            break;
        }

        case 19: {
            sprite.play(facing + 20, 1);
            break;
        }

        case 20: {
            super.updateFacingAnimation(map);
            break;
        }

        case 30: {
            // Mode 0 plays the bare facing action. Followed by no effects or projectiles.
            if (attackMode == 0) {
                sprite.play(facing, 1);
                break;
            }

            if (phase == 9) {
                // Phase 9 bends the mode by the current player's phase. Against player phase 0,
                // even modes drop one (2 to 1, 4 to 3). Against phase 1, modes 1 and 3 rise one
                // (to 2 and 4). Mode 5 is unchanged either way.
                attackMode = (byte)((GameEngine.instance.getCurrentPlayer().phase == 0) && (attackMode % 2 == 0) && (attackMode > 0) ? (attackMode - 1) : attackMode);
                attackMode = (byte)((GameEngine.instance.getCurrentPlayer().phase == 1) && ((attackMode == 1) || (attackMode == 3)) ? (attackMode + 1) : attackMode);
            }

            // Example: facing 11 with mode 3 plays action 15.
            sprite.play(facing + 2 + attackMode - 1, 1);

            // Grouped as (phase 8 and mode 4) or (phase 9, mode 5 and active). It pauses the map
            // from frame 1 to frame 9 with a type 1 ring.
            if (phase == 8 && attackMode == 4 || phase == 9 && attackMode == 5 && this.isActive()) {
                if (sprite.frame == 1) {
                    startEffect((posX - 0), (this.getBottom() - 20), 1, phase);
                    map.isPaused = true;
                }
                else if (sprite.frame == 9) {
                    map.isPaused = false;
                }
            }

            // 4、5、9阶段在无标记的帧发射飞行特效
            if (phase == 4 || phase == 5 || phase == 9) {
                if (!this.isActive()) {
                    break;
                }

                // A launch frame is one whose value in the current action is 0; every other frame
                // skips spawning.
                if (sprite.getCurrentAction().values[sprite.frame] != 0) {
                    break;
                }

                int destX = 1;
                int destY = 1;
                AnimatedSprite ms;
                ms = new AnimatedSprite("/" + GameConfig.resourceEntries[phase].hint);

                if (phase == 4 || phase == 5)
                {
                    // The destination is one travel length, defaultSteps times defaultDelay, from
                    // the unit along its facing. An unlisted facing leaves the destination at
                    // (1,1).
                    switch (this.facing) {
                    case 0: {
                        destX = posX;
                        destY = posY - TweenSprite.defaultSteps * TweenSprite.defaultDelay;
                    }
                        break;

                    case 11: {
                        destX = posX;
                        destY = posY + TweenSprite.defaultSteps * TweenSprite.defaultDelay;
                    }
                        break;

                    case 22: {
                        destX = posX - TweenSprite.defaultSteps * TweenSprite.defaultDelay;
                        destY = posY;
                    }
                        break;

                    case 33: {
                        destX = posX + TweenSprite.defaultSteps * TweenSprite.defaultDelay;
                        destY = posY;
                    }
                        break;

                    default:
                        break;
                    }

                    // Facings 0, 11, 22 and 33 give wait values 47 to 50.
                    int wait = 47 + this.facing / 11;
                    GameCanvas.instance.battleScreen.effects.addItem(
                        new TweenSprite(posX, posY, destX, destY, TweenSprite.defaultDelay,
                            TweenSprite.spawnXs[phase - 4], team, 1, ms, wait, this, -1), true);
                }
                else if (phase == 9) {
                    // Phase 9 spawns on the current player's position with start equal to
                    // destination, and indexes spawnYs and the wait by attackMode, so attackMode
                    // must be 1 or more here.
                    int x = GameEngine.instance.getCurrentPlayer().posX;
                    int y = GameEngine.instance.getCurrentPlayer().posY;
                    GameCanvas.instance.battleScreen.effects
                        .addItem(new TweenSprite(x, y, x, y, TweenSprite.defaultDelay,
                            TweenSprite.spawnYs[attackMode - 1], team, 0, ms, 47 + (attackMode - 1), this, 1), true);
                }
            }
            // ------------------------------
            break;
        }

        case 35: {
            sprite.play(7, 1);
            break;
        }

        case 36: {
            sprite.play(8, 1);
            break;
        }

        case 37: {
            sprite.play(9, 1);

            // ------------------------------
            if (phase >= 8 && phase <= 9 && getHealth() <= 0) {
                // When a phase 8 or 9 unit dies: frame 0 sets engine state 6 unless the boss is
                // already marked defeated, and frame 10 queues the closing notice.
                if (sprite.frame == 0) {
                    if (!GameEngine.instance.bossDefeated)
                    {
                        GameEngine.instance.state = 6;
                    }
                } else if (sprite.frame == 10) {
                    MessagePanel item = new MessagePanel("战役结束！10秒后返回战略地图！", 3);
                    GameEngine.instance.noticeQueue.addElement(item);
                }
            }
            // ------------------------------
            break;
        }

        case 38: {
            sprite.play(10, 2);
            break;
        }

        case 39: {
            sprite.play(46, 1);
            break;
        }

        default:
            break;
        }

        attacked = false;

        followPath(map);

        // Contact is checked once per frame, on the tick that frame starts (frameTicks is 100
        // then), not on every tick of an attack.
        if (sprite.frameTicks == 100 && this.isActive()) {
            engageEnemies(map);
        }

        // Transitions once the action stops. Steps 1, 3 and 5 go to their rest states. Rests, step
        // 7, holds and step 14 end through finishAttack. Attack steps 8, 10 and 12 go to their
        // holds. For example, 8 ends in 9, and 9 ends in finishAttack and state 0.
        if (sprite.isStopped()) {
            if (actionState == 1) {
                setState(2);
            }
            else if (actionState == 3) {
                setState(4);
            }
            else if (actionState == 5) {
                setState(6);
            }
            else if (actionState == 2 || actionState == 4 || actionState == 6 || actionState == 7
                || actionState == 9 || actionState == 11 || actionState == 13 || actionState == 14) {
                finishAttack();
            }
            else if (actionState == 8) {
                setState(9);
            }
            else if (actionState == 10) {
                setState(11);
            }
            else if (actionState == 12) {
                setState(13);
            }
            // ------------------------------------------------------------
            else if (actionState == 15) {
                // Ending state 15 leaves the unit idle but in burst, which switches
                // its ground sprite to action 84 here and in render().
                setState(0);
                inBurst = true;
                if (walkSprite != null) {
                    walkSprite.play(84, -1);
                }
            }
            // ------------------------------------------------------------
            else if (actionState == 16) {
                // Combo steps run from 0 to 4; after the fifth step stops, the index wraps and the
                // combo ends.
                if (animIndex < 4) {
                    animIndex++;
                }
                else {
                    animIndex = 0;
                    finishAttack();
                }
            }
            else if (actionState == 19) {
                // A unit whose fall (state 19) finishes ends the battle through onWin.
                GameEngine.instance.onWin();
            }
            else if (actionState == 17) {
                setState(0);
            }
            else if (actionState == 18) {
                // After a knockdown, a unit still alive gets up to rest; one with no health goes
                // to the fall state 19.
                if (this.getHealth() <= 0) {
                    setState(19);
                }
                else {
                    setState(0);
                }
            }
            else if (actionState == 30) {
                setState(0);
            }
            else if (actionState == 35) {
                setState(0);
            }
            else if (actionState == 36) {
                // States 36 and 37 both lead to 38. When 38 stops, a unit with no health drops
                // loot and plays state 39, and its end deactivates the unit through reset.
                setState(38);
            }
            else if (actionState == 37) {
                setState(38);
            }
            else if (actionState == 38) {
                if (this.getHealth() <= 0) {
                    setState(39);
                    dropLoot(this);
                }
                else {
                    setState(0);
                }
            }
            else if (actionState == 39) {
                reset();
            }
            else {
                setState(0);
            }
        }
    }
    //@ --------------------------------------------------------------

    // 动画播放期间按位移表移动
    // ---------------------------------------
    public void followPath(GameMap map) {
        // Runs for phase 0 and 1 in any non-rest state except 20, and for higher phases in states
        // 30 to 38. In other states the unit is not nudged, clamped or recentred.
        if ((phase < 2 && actionState > 0 && actionState != 20)
            || (phase >= 2 && actionState >= 30 && actionState <= 38)) {
            int dx = 0;
            int dy = 0;
            int index;
            // 状态16按帧变化次数计数
            if (actionState == 16) {
                int frame = sprite.frame;

                if (frame != lastFrame) {
                    frameCount++;
                }

                lastFrame = frame;
                index = frameCount;
            }
            else {
                index = sprite.frame;
            }

            int[][] moves;

            switch (phase) {
            case 0: {
                moves = phaseZeroMoves;
                break;
            }

            case 1: {
                moves = phaseOneMoves;
                break;
            }

            default: {
                moves = classMoves[getUnitClass()];
                break;
            }
            }

            // to offset the 0-based index
            int anim = phase < 2 ? actionState - 1 : actionState - 30 + (actionState == 30 ? attackMode > 0 ? attackMode - 1 : 0
                : 0);
            // An index past the row's end leaves dy at 0, but the nudge below still runs.
            if (index >= 0 && index < moves[anim].length) {
                dy = -moves[anim][index];

                if (phase >= 2) {
                    if (actionState == 30 && attackMode == 0) {
                        dy = 0;
                    }
                }
            }

            // Asks the map to follow this unit when its phase matches the configured player kind.
            if (GameConfig.playerKind == phase) {
                map.recenterCamera = true;
            }

            // The negated table value goes to the nudge method chosen by facing; an unlisted
            // facing gets no nudge.
            if (phase < 2) {
                if (super.getFacing() == 0) {
                    super.nudgeDown(map, dy, 0);
                }
                else if (super.getFacing() == 21) {
                    super.nudgeUp(map, dy, 21);
                }
                else if (super.getFacing() == 42) {
                    super.nudgeRight(map, dy, 42);
                }
                else if (super.getFacing() == 63) {
                    super.nudgeLeft(map, dy, 63);
                }
            }
            else {
                if (super.getFacing() == 0) {
                    super.nudgeDown(map, dy, 0);
                }
                else if (super.getFacing() == 11) {
                    super.nudgeUp(map, dy, 11);
                }
                else if (super.getFacing() == 22) {
                    super.nudgeRight(map, dy, 22);
                }
                else if (super.getFacing() == 33) {
                    super.nudgeLeft(map, dy, 33);
                }
            }

            // Keeps the unit on the map: x from 0 to mapWidth, y from 25 to mapHeight.
            if (posX < 0) {
                posX = 0;
            }
            else if (posX > map.mapWidth) {
                posX = map.mapWidth;
            }

            if (posY < 25) {
                posY = 25;
            }
            else if (posY > map.mapHeight) {
                posY = map.mapHeight;
            }
        }
    }
    // ------------------------------------------------------------

    // 死亡时按概率掉落物品，极小概率生成新的怪物
    public void dropLoot(BattleUnit owner) {
        // owner must be a Monster, since it is cast for getSpeed() and for the missiles. Each of
        // getSpeed() rounds drops one kind 4 missile and rolls once more. With nextBelow(100) in
        // 0..99, kinds 0 to 3 take 5 values each and kind 5 takes 50. Kind 6 takes one value, one
        // more value creates a 1 hp Monster at this position, and the other 28 drop nothing.
        for (int i = 0; i < ((Monster)owner).getSpeed(); i++) {
            for (int j = 0; j < 2; j++) {
                int mKind = -1;
                if (j == 0) {
                    mKind = 4;
                }
                else if (j == 1) {
                    int rand = Utils.nextBelow(100);
                    if (rand < 5) {
                        mKind = 0;
                    }
                    else if (rand < 10) {
                        mKind = 1;
                    }
                    else if (rand < 15) {
                        mKind = 2;
                    }
                    else if (rand < 20) {
                        mKind = 3;
                    }
                    else if (rand < 70) {
                        mKind = 5;
                    }
                    else if (rand < 71) {
                        mKind = 6;
                    }
                    else if (rand < 72) {
                        mKind = -1;
                        // The new Monster is registered both as a map actor and in activeMonsters.
                        Monster necromancer = new Monster(10, null, GameEngine.instance.pathFinder);
                        necromancer.sprite.play(11, 1);
                        necromancer.setPosition(posX, posY);
                        necromancer.setHp(1);
                        necromancer.setAttackStep(1);
                        GameEngine.instance.tileMap.actors.add(necromancer);
                        GameEngine.instance.activeMonsters.addElement(necromancer);
                    }
                }

                if (mKind >= 0) {
                    // Round i gives the missile direction byte i*2, so the drops of each round are
                    // told apart, for example 0, 2 and 4 for speed 3.
                    addProjectile(
                        new Missile(mKind, posX, posY, (byte)(i * 2), (Monster)owner), true);
                }
            }
        }
    }

    public void launchProjectile(BattleUnit owner) {
        // Picks missile kind 9 or 10 with direction byte 1; owner must be a Monster for the cast.
        int mKind = 9 + Utils.nextBelow(2);
        addProjectile(new Missile(mKind, posX, posY, (byte)1, (Monster)owner), true);
    }

    /**
     * With addToMap true the missile is also put on tile map layer 0. Every missile is queued in
     * pendingDrops.
     */
    public void addProjectile(Missile missile, boolean addToMap) {
        if (addToMap) {
            GameEngine.instance.tileMap.addSprite(missile, 0);
        }

        GameEngine.instance.pendingDrops.addElement(missile);
    }

    /**
     * A call while an effect is running restarts it at frame 1, replacing its position, colour and
     * type.
     */
    public void startEffect(int x, int y, int type, int colorMode) {
        this.effectX = x;
        this.effectY = y;
        effectType = type;
        this.effectColorMode = colorMode;
        effectActive = true;
        effectFrame = 1;
    }

    /**
     * Reached whenever a chain, a hold state or a combo ends. Here attacksFinished rises once per such
     * ending.
     */
    protected void finishAttack() {
        setState(0);
        inCombat = false;
        attacksFinished++;
    }

    /**
     * Deactivates the unit and returns it to rest, so it starts idle if it is activated again.
     */
    protected void reset() {
        actionState = 0;
        this.setActive(false);
    }

    // 移动时标记接触到的效果
    // -----------------------------------------------------------
    private void markTouchedEffects(GameMap map) {
        // Runs only on ticks when the unit moved. Every obstacle is treated as an AnimatedEffect,
        // and any whose body boxes overlap this unit gets inIntro set.
        if (moved) {
            for (int i = 0; i < map.obstacles.size(); i++) {
                AnimatedEffect ce = (AnimatedEffect)map.obstacles.elementAt(i);
                if (AnimatedSprite.collidesBody(ce.sprite.getCurrentFrame().getHitBoxes(),
                        ce.getLeft(), ce.getBottom(), sprite.getCurrentFrame().getHitBoxes(), getLeft(),
                        getBottom())) {
                    ce.inIntro = true;
                }
            }
        }
    }
    // ---------------------------------------------------------------

    public int getHealth() {
        return health;
    }

    public void render(Graphics g, int cameraX, int cameraY) {
        // Caches the camera for spawnEffect before anything is drawn.
        this.cameraX = cameraX;
        this.cameraY = cameraY;

        if (this.isActive()) {
            // Team 3 units show a health bar only when SettingLoader.showHealthBars is set (toggled by #).
            if (team == 3) {
                if (SettingLoader.showHealthBars && this.isActive()) {
                    paintHealthBar(g, posX - cameraX, posY - cameraY);
                }
            }
            // The ground sprite action is chosen again on every render: 84 in burst and 86
            // otherwise below phase 2, and 45 above.
            if (walkSprite != null) {
                if (phase < 2) {
                    if (this.inBurst) {
                        walkSprite.play(84, -1);
                    }
                    else {
                        walkSprite.play(86, -1);
                    }
                }
                else {
                    walkSprite.play(45, -1);
                }
                walkSprite.draw(g, posX - cameraX, getBottom() - cameraY);
            }
            if (showEffect && phase < 2) {
                effectSprite.play(0, 1);
                effectSprite.draw(g, posX - cameraX,
                    getBottom() - cameraY);
                if (effectSprite.isStopped()) {
                    showEffect = false;
                    effectSprite.reset();
                }
            }

            // The base sprite is drawn after the ground and effect sprites, so it appears over
            // them.
            super.render(g, cameraX, cameraY);

            // State 20 plays idle action 85. At frame 3 it deactivates the unit and selects the
            // other phase's index (phase 0 selects 1, phase 1 selects 0). When the action stops,
            // it returns to state 0.
            if (actionState == 20 && idleSprite != null) {
                idleSprite.play(85, 1);
                idleSprite.draw(g, posX - cameraX, getBottom() - cameraY);

                if (idleSprite.frame == 3) {
                    this.setActive(false);
                    if (phase == 0) {
                        if (GameEngine.instance != null) {
                            GameEngine.instance.setSelectedIndex(1);
                        }
                    }
                    else if (phase == 1) {
                        if (GameEngine.instance != null) {
                            GameEngine.instance.setSelectedIndex(0);
                        }
                    }
                }

                if (idleSprite.isStopped()) {
                    setState(0);
                    idleSprite.reset();
                }
            }
        }
    }

    // 绘制圆形光效
    // =========================================================================================
    public void paintEffectFrames(Graphics g, int cameraX, int cameraY) {
        // Draws one table row per call and then advances. Example for type 1 at row 1 ({2..8}): j
        // runs from 6 to 0, so a ring of size 80 in palette colour 8 is drawn first and one of
        // size 20 in colour 2 last, each smaller ring over the larger. Both tables have eight
        // rows, so an effect lasts seven calls.
        if (effectActive) {
            byte[][] effectFrames = null;
            if (effectType == 1) {
                effectFrames = effectFramesA;
            }
            else if (effectType == 2) {
                effectFrames = effectFramesB;
            }

            for (int j = effectFrames[effectFrame].length - 1; j >= 0; j--) {
                int size = 20 + j * 10;

                if (effectColorMode == 0) {
                    g.setColor(palettePrimary[effectFrames[effectFrame][j]]);
                }
                else if (effectColorMode == 1) {
                    g.setColor(paletteSecondary[effectFrames[effectFrame][j]]);
                }
                else {
                    g.setColor(paletteTertiary[effectFrames[effectFrame][j]]);
                }
                g.fillArc(effectX - (size) / 2 - cameraX, effectY - (size) / 2 - cameraY, size, size, 0, 360);
            }

            effectFrame++;

            if (effectFrame >= effectFrames.length) {
                effectActive = false;
                effectFrame = 1;
            }
        }
    }
    // =========================================================================================

    // 绘制血条
    // =========================================================================================
    public void paintHealthBar(Graphics g, int x, int y) {
        // 检查最大生命值是否为0，如果是，则直接返回，不绘制血条
        if (this.getMaxHealth() == 0) {
            return;
        }

        // 血条宽度
        int healthBarWidth = 25;
        // 血条高度
        int healthBarHeight = healthBarImages[0].getHeight();

        // 绘制血条背景图片cornerImages[1]
        g.drawImage(healthBarImages[1], x - (healthBarWidth >> 1), y - height, 0);

        // 计算血条填充宽度
        int filledWidth = (this.getHealth() * healthBarWidth) / this.getMaxHealth();
        // 当当前生命值大于0但计算结果为0时，将填充宽度设为1，避免血条完全消失
        if (filledWidth <= 0 && this.getHealth() > 0) {
            filledWidth = 1;
        }

        // 设置绘制裁剪区域，仅显示已填充的血条部分
        g.setClip(x - (healthBarWidth >> 1), y - height, filledWidth, healthBarHeight);
        // 绘制血条填充图片cornerImages[0]
        g.drawImage(healthBarImages[0], x - (healthBarWidth >> 1), y - height, 0);
        // 恢复绘制裁剪区域为整个屏幕，避免后续绘制受影响
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }
    // =========================================================================================

    public void drawSprite(Graphics g, int cameraX, int cameraY) {
        // The overlay is drawn after the base sprite, at posY rather than the bottom edge used by
        // render.
        super.drawSprite(g, cameraX, cameraY);

        if (overlayActive) {
            if (overlay == null) {
                overlay = new AnimatedSprite("/" + GameConfig.resourceEntries[phase].hint);
            }

            overlay.play(overlayFrame, 1);
            overlay.draw(g, posX - cameraX, posY - cameraY);

            if (overlay.isStopped()) {
                overlayActive = false;
            }
        }
    }

    /**
     * Action index is 87 + 2*(facing/21) + degree. For example, facing 42 with degree 1 gives 92,
     * while phase 2+ facings 11, 22 and 33 give group 0, 1 and 1. A degree above 1 prints a trace
     * but is still used.
     */
    public void startHitFlash(byte degree) {
        if (degree > 1) {
            new Exception("主角光效，设置攻击程度错误！").printStackTrace();
        }
        overlayFrame = 87 + 2 * (facing / 21) + degree;
        overlayActive = true;
    }

    public abstract void engage(BattleUnit b);

    /**
     * Dropping the overlay here makes the next hit flash in drawSprite load it again.
     */
    public void afterTurn() {
        super.afterTurn();
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }
    }
}
