/*
 * Enemy battle unit whose stats come from shared tables indexed by its type and scaled by a level
 * derived from progress. Static counters shared by all monsters track kills and a turn budget.
 * Resetting a phase 5 or lower monster spends a turn, and an empty budget switches on advancing,
 * where inactive monsters reappear in a stage area until the budget refills. Once the final phase
 * has begun and no monster is active, the exit opens. engage applies the player's hits.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class Monster extends BattleUnit implements Combatant {

    private byte type;
    private int level;
    private int hp;
    private int[] actions;
    private int attack;
    private int defense;
    public static int baseTurns;
    public static int limit;
    /**
     * These two copy baseTurns when the class loads, while it is still 0. resetTurns sets all
     * three together.
     */
    public static int turnCount = baseTurns;
    public static int roundCount = baseTurns;
    public static boolean finalPhase = false;
    public static byte generalsKilled = 0;
    public static byte lieutenantsKilled = 0;
    public static int soldiersKilled = 0;
    private Random random;
    public static boolean advancing = false;
    public int extraCounter = 0;
    public int threshold = 500;

    public Monster(int layer, MoveableBlock grid, PathFinder searcher) {
        super(layer, grid, searcher);
        type = 0;
        level = 0;
        hp = 0;
        actions = null;
        attack = 0;
        defense = 0;
        random = new Random();
        resetState();
        setPosition(100, 100);
        setMoveMode(1);
        setStepSize(4);
        team = 3;
        // Layers 2 to 10 map to types 0 to 8. Any other layer prints an error and keeps type 0.
        // Max health is taken after the type is set, with level still 0.
        setType((byte) (layer - 2));
        setHp(getMaxHealth());
    }

    public static void resetTurns(int v){
        baseTurns = v;
        turnCount = baseTurns;
        roundCount = baseTurns;
    };

    public static void setLimit(int v){
        limit = v;
    }
    public void setType(byte cls) {
        if (cls >= 0 && cls <= 8) {
            type = cls;
        } else {
            new Exception("敌人类型设置错误~~").printStackTrace();
        }
    }

    public void updateLevel(int cityLevel, int progressLevel) {
        level = progressLevel / 10;
        // Example: progressLevel 537 gives level 53. Anything 1010 or above gives 100.
        level = level > 100 ? 100 : level;
    }

    public void setHp(int value) {
        // Values out of range print an error and leave hp and health unchanged.
        if (value > 500000 || value < 0)
            new Exception("敌人的HP超出范围！").printStackTrace();
        else {
            hp = value;
            // health mirrors hp for the BattleUnit code.
            health = hp;
        }
    }

    public byte getUnitClass() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public int getHealth() {
        return hp;
    }

    public int getMaxHealth() {
        // Example at level 20: 1500 + 1000 + 1000 + 2000 = 5500. With a stats entry of 120, 5500 ×
        // 120 / 100 gives 6600.
        return (1500 + (level * 50 + (level / 5) * 250 + (level / 10) * 1000)) * unitStats[type][2] / 100;
    }

    public int[] getSkills() {
        actions = skillTable[type];
        return actions;
    }

    public int getAttack() {
        attack = unitStats[type][0];
        return attack;
    }

    public int getDefense() {
        defense = unitStats[type][1];
        return defense;
    }

    public int getPower() {
        // Level 0 gives 5 + 0 + 10 = 15. Level 10 gives 5 + 10 + 5 = 20. The last term falls
        // quickly as level grows.
        return 5 + level + 1000 / (level * level + 100);
    }

    public byte getSpeed() {
        return (byte) unitStats[type][3];
    }

    public int getAttackRange() {
        return unitStats[type][5];
    }

    public byte getAttackVariant() {

        // The absolute value of the remainder is an index from 0 to length − 1, even for negative
        // ints.
        byte index = (byte) Math.abs(random.nextInt() % attackVariants[type].length);
        return attackVariants[type][index];
    }

    public void drawLabel(Graphics g) {
        // Indexes levelNames with phase − 2, so phase must be at least 2.
        label = levelNames[phase - 2];
        String str = label + getLevel() + "级";
        // Box centred at the top, 10 pixels wider and taller than the text.
        BorderPainter.drawFramedBox(g, BorderPainter.borderImage0, BorderPainter.borderImage1, (GameConfig.screenWidth - GameConfig.smallFont.stringWidth(str) >> 1) - 5, 0, GameConfig.smallFont.stringWidth(str) + 10, GameConfig.fontHeight + 10, 0x391511);
        g.setColor(0xf5e29f);
        BorderPainter.drawText(g, str, GameConfig.screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
    }

    public void setAdvancing(boolean v) {
        advancing = v;
    }

    public void resetState() {
        super.resetState();
    }

    private void relocate() {
        // Clears any route left over from the old position.
        path = null;
        int[][] newMapTiles = GameEngine.instance.getSideRects(GameEngine.stageIndex);
        int moveX = 0, moveY = 0;
        // Even turn counts respawn in the first area. Odd counts use a random later area. Each
        // area row gives x, y, width and height, and the new spot is random within that box.
        if (turnCount % 2 == 0) {
            moveX = Utils.nextInRange(newMapTiles[0][0], newMapTiles[0][0] + newMapTiles[0][2]);
            moveY = Utils.nextInRange(newMapTiles[0][1], newMapTiles[0][1] + newMapTiles[0][3]);
        } else {
            int n = Utils.nextInRange(1, newMapTiles.length - 1);
            moveX = Utils.nextInRange(newMapTiles[n][0], newMapTiles[n][0] + newMapTiles[n][2]);
            moveY = Utils.nextInRange(newMapTiles[n][1], newMapTiles[n][1] + newMapTiles[n][3]);
        }

        setPosition(moveX, moveY);
        // Comes back at full health, not knocked out, in state 0.
        knockedOut = false;
        setHp(getMaxHealth());
        setState(0);
    }

    protected void reset() {
        super.reset();
        // Phases above 5 switch to the final phase. Phases 6 and 7 count a lieutenant killed. Higher
        // phases count a general killed and kill every active monster.
        if (phase > 5) {
            finalPhase = true;
            if (phase == 6 || phase == 7)
                lieutenantsKilled++;
            else {
                generalsKilled++;
                for (int i = 0; i < GameEngine.instance.monsters.length; i++) {
                    Monster enemy = GameEngine.instance.monsters[i];
                    if (enemy.isActive()) {
                        enemy.setHp(0);
                        enemy.setState(37);
                        spawnEffect(enemy, GameEngine.instance.getCurrentPlayer().phase, AttackEffect.SIDE_RIGHT);
                    }
                }

            }

        } else {
            soldiersKilled++;
            turnCount--;
            turnCount = turnCount < 0 ? 0 : turnCount;
            // Once the budget is spent, advancing turns on for every monster. It stays off if the
            // round limit is reached or the final phase has begun.
            if (turnCount <= 0 && roundCount < limit && !finalPhase) {
                setAdvancing(true);
            }
        }

        // turnCount is reused to hold the number of active monsters. Zero opens the exit and
        // restarts the stage timer.
        if (finalPhase && turnCount == 0) {
            int activeCount = 0;
            for (int i = 0; i < GameEngine.instance.monsters.length; i++) {
                Monster enemy = GameEngine.instance.monsters[i];
                if (enemy.isActive()) activeCount++;
                turnCount = activeCount;
            }
            if (turnCount == 0) {
                GameMap.exitOpen = true;
                GameEngine.instance.startTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Entry 0 of timeLimits is left out of the sum. Example: 2 generals give 100. 4 lieutenants
     * over a sequence of length 6 give 25. 60 soldiers over a sum of 300 give 5. The total is 130.
     */
    public static int calcScore() {
        int sum = 0;
        for (int i = 1; i < GameEngine.timeLimits.length; i++)
            sum += GameEngine.timeLimits[i];
        return generalsKilled * 50 + lieutenantsKilled * 25 / (GameEngine.mapSequence.length - 2) + soldiersKilled * 25 / sum;
    }

    public boolean isReadyToAct() {
        if (actionState == 0)
            return true;
        else
            return false;
    }

    public void updateBehaviour(GameMap grid) {
        // Phase 10 monsters never act.
        if (phase == 10) return;
        if (advancing)
            advance();
        // Within attack range of the player, an idle monster takes the facing toward its leader
        // and then starts walking.
        if (super.distanceTo(GameEngine.instance.getCurrentPlayer()) <= getAttackRange()) {
            if (isReadyToAct())
                setFacingIfAligned(findFacing(leader));
            if (isReadyToAct()) {
                startWalk();
            }
        } else {
            if (!canMove()) return;
            // A monster that leaves the map bounds gets 0 hp and state 37 instead of moving.
            if (posX < 0 || posX > grid.mapWidth || posY < 0 || posY > grid.mapHeight) {
                setHp(0);
                setState(37);
            }

            super.updateBehaviour(grid);
        }
    }

    public boolean canMove() {
        // Moving needs actionState 0, no disabled flag and at least 12 action points.
        if (actionState == 0 && !disabled && actionPoints >= 12)
            return true;
        else
            return false;
    }

    /**
     * Only inactive monsters of phase 5 or lower respawn. Each respawn adds one to both counters.
     * Example: with baseTurns 5, advancing stops when turnCount gets back to 5 or roundCount
     * reaches limit.
     */
    protected void advance() {
        if (!isActive()) {
            if (phase > 5) return;
            setActive(true);
            relocate();

            turnCount++;
            roundCount++;
            if (turnCount >= baseTurns || roundCount >= limit) {
                setAdvancing(false);
            }
        }
    }

    // Applies the hero's attack to this monster and spawns the floating damage number.
    public void engage(BattleUnit p) {
        Player e = (Player) p;
        int itemBonus = 0;
        // Example: attack 40, speed 10, level 20 gives 100 + 20 + 10 − 20 = 110. The result is
        // then clamped to the range 50 to 150.
        int as = 100 + (e.getAttack() / 2 + e.getSpeed() - getLevel());
        as = as > 150 ? 150 : as;
        as = as < 50 ? 50 : as;
        // An item with id 9 among the player's triggers adds a flat 50.
        for (int i = 0; i < e.triggers.size(); i++) {
            if (((Item) e.triggers.elementAt(i)).getId() == 9) {
                itemBonus = 50;
                break;
            }
        }
        int d = 0;
        // Player phase 0 subtracts the monster's attack. Other phases subtract its defense.
        if (e.phase == 0)
            d = getAttack();
        else
            d = getDefense();
        int physicalPower = e.getAttack() * (100 + e.getSpeed()) / 10;
        int damage = physicalPower * (as + itemBonus - d);
        // Roll 90 to 110 percent, then scale down. Example: attack 40, speed 10 gives physicalPower
        // 440. With as 125 and d 30, 440 × 95 × 100 / 100000 = 41.
        damage = damage * Utils.nextInRange(90, 110) / 100000;
        // Any damage under 10 becomes 10 plus a small random amount.
        damage = damage < 10 ? 10 + Utils.nextBelow(3) : damage;
        int health = getHealth();
        health -= damage;
        health = health < 0 ? 0 : health;
        setHp(health);
        e.addEnergy(1);
        // Places the number at the unit's top edge, shifted right by half the width of its digits
        // and moved into screen space by the camera.
        ScoreDigits l = new ScoreDigits(
                getLeft() +
                        (new StringBuffer().append(damage).append("").toString().length() *
                                ScoreDigits.digitWidth) / 2 -
                        cameraX,
                getBottom() - height - cameraY,
                ScoreDigits.KIND_IDLE,
                damage);
        GameEngine.instance.floatingTexts.addElement(l);
    }
}
