/*
 * Represents the player's battle unit, holding its level, health, energy, experience and weapon
 * and armour levels, and turning them into attack and damage numbers. loadProgress reads one stat
 * record from a per-phase binary resource into progress, and calcStat turns that record's values
 * into health and speed. getAttack derives damage dealt from the action state and attackTable,
 * while engage applies an enemy's hit to health and energy. onUse switches to the next player and
 * copies this player's state onto every other player in the engine.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class Player extends BattleUnit {
   private int level;
   private int hp;
   private int energy;

   private int baseAttack;
   private byte bonusA;
   private byte bonusB;

   private int exp;
   private int expToNext;

   private byte weaponLevel;
   private byte armorLevel;
   public int maxHp;
   public final int MAX_LEVEL;
   public final int MAX_ENERGY;
   public final int MAX_ATTACK;
   public final int MIN_ATTACK;
   public final byte KIND_A;
   public final byte KIND_B;
   public final byte KIND_C;
   public final byte KIND_D;
   public final byte KIND_E;
   public final int MAX_EXP;
   public final byte MAX_WEAPON_LEVEL;
   public final byte MAX_ARMOR_LEVEL;
   /**
    * Indexed by actionState - 1 for states 1 to 15; combo state 16 uses entries 7, 9, 11 and 13,
    * doubled.
    */
   public final int[] attackTable;
   public int score;
   public int recordCount;
   public ProgressData progress;
   public ProgressData previousProgress;
   public Vector triggers;
   /**
    * Written only by setHealth and never read in this class.
    */
   private int baseHealth;

   public Player(int id, MoveableBlock actor, PathFinder listener, boolean loadNow) {
      super(id, actor, listener);
      this.level = 1;
      this.hp = 0;
      this.energy = 0;
      this.baseAttack = 0;
      this.bonusA = 0;
      this.bonusB = 0;
      this.exp = 0;
      this.expToNext = 0;
      this.weaponLevel = 0;
      this.armorLevel = 0;
      // Placeholder until getMaxHealth recomputes it from armour, level and shield count.
      this.maxHp = 1000;
      this.MAX_LEVEL = 99;
      this.MAX_ENERGY = 100;
      this.MAX_ATTACK = 9999;
      this.MIN_ATTACK = 10;
      this.KIND_A = 1;
      this.KIND_B = 2;
      this.KIND_C = 1;
      this.KIND_D = 2;
      this.KIND_E = 3;
      this.MAX_EXP = 9999;
      this.MAX_WEAPON_LEVEL = 99;
      this.MAX_ARMOR_LEVEL = 99;
      this.attackTable = new int[]{100, 0, 100, 0, 200, 0, 400, 200, 0, 200, 0, 400, 0, 800, 100};
      
      this.triggers = new Vector();
      if (loadNow) {
         // loadProgress decrements its index, so 0 becomes -1, no record is skipped and the first
         // record is read.
         this.loadProgress(0, true);
      }

      this.setMoveMode(0);
      this.team = 1;
      this.setEnergy(0);
   }

   public void setLevel(int level) {
      // Out-of-range levels print a stack trace and keep the old level instead of throwing.
      if (level <= 99 && level > 0) {
         this.level = level;
      } else {
         (new Exception("等级设置错误，超出99或低于1")).printStackTrace();
      }

   }

   public void setHp(int hp) {
      this.hp = hp;
      // Clamps to 0 through getMaxHealth, then mirrors the result into the inherited health field.
      this.hp = this.hp <= 0 ? 0 : this.hp;
      this.hp = this.hp > this.getMaxHealth() ? this.getMaxHealth() : this.hp;
      this.health = this.hp;
   }

   public void addEnergy(int amount) {
      this.setEnergy(this.energy + amount);
   }

   public void setEnergy(int energy) {
      this.energy = energy;
      // Only the top is capped at 100; a negative result is stored as is, which is why
      // onSpecialAction checks energy before spending.
      if (this.energy > 100) {
         this.energy = 100;
      }

   }

   public void setBaseAttack(int attack) {
      // Accepts 0 or 10 to 9999; table values are 0 or at least 100, and the largest doubled
      // entry, 800 << 1 = 1600, still fits.
      if (attack <= 9999 && attack >= 10 || attack == 0) {
         this.baseAttack = attack;
      } else {
         (new Exception("攻击力设置超出范围")).printStackTrace();
      }

   }

   public void addExp(int amount) {
      this.setExp(this.exp + amount);
   }

   public void setExp(int exp) {
      this.exp = exp;
      // each level-up refills health and passes the surplus experience on recursively
      while (this.exp >= this.expToNextLevel() && this.level < 99) {
         // The threshold is read before the level rises, so the surplus is measured against the
         // old level. Example from level 1 with 250 exp: 250 - 102 = 148 reaches level 2, 148 -
         // 108 = 40 reaches level 3, and 40 < 118 stops; each outer frame then re-checks 40 and
         // exits.
         int needed = this.expToNextLevel();
         this.setLevel(this.getHeroLevel() + 1);
         this.showEffect = true;
         this.setHp(this.getMaxHealth());
         this.setExp(this.exp - needed);
         MessagePanel notice = new MessagePanel("升级了！最大生命值+10，攻击力+1，按右软键可查看人物属性", 7);
         GameEngine.instance.noticeQueue.addElement(notice);
      }

      // Clamping runs after levelling, so a large gain can still raise several levels before being
      // capped.
      this.exp = this.exp > 9999 ? 9999 : this.exp;
      this.exp = this.exp < 0 ? 0 : this.exp;
   }

   public void setWeaponLevel(byte level) {
      if (level <= 99 && level >= 1) {
         this.weaponLevel = level;
      } else {
         (new Exception("武器等级设置超出范围")).printStackTrace();
      }

   }

   public void setArmorLevel(byte level) {
      if (level <= 99 && level >= 1) {
         this.armorLevel = level;
      } else {
         (new Exception("防具等级设置超出范围")).printStackTrace();
      }

   }

   /**
    * Re-reads the stats of the given record and refills health to the maximum, which counts the
    * armor level and shields; used at battle start and by the revive offer.
    */
   public void applyUpgrade(int index) {
      this.loadProgress(index, true);
      this.setHp(this.getMaxHealth());
   }

   public void setGems(int gems) {
      this.bonusA = (byte) gems;
   }

   public void setSkill(int skill) {
      this.bonusB = (byte) skill;
   }

   public void setTriggers(Vector triggers) {
      this.triggers = triggers;
   }

   public int getHeroLevel() {
      return this.level;
   }

   public int getHealth() {
      return this.hp;
   }

   public int getMaxHealth() {
      // Example at level 1 with armour 0 and no shields: 970 + 0 + 10 + 0 = 980.
      this.maxHp = 970 + this.getArmorLevel() * 20 + this.getHeroLevel() * 10 + GameEngine.shieldCount * 10;
      return this.maxHp;
   }

   public int getEnergy() {
      return this.energy;
   }

   public int getSpeed() {
      return this.speed;
   }

   public int getAttack() {
      // Example for state 5 outside burst with swordCount 2: table[4] = 200, plus 5 * 2 * 200 /
      // 100 = 20, giving 220. Each sword adds 5 percent.
      if (this.actionState >= 1 && this.actionState <= 15) {
         if (this.inBurst) {
            this.setBaseAttack(this.attackTable[this.actionState - 1] << 1);
         } else {
            this.setBaseAttack(this.attackTable[this.actionState - 1]);
         }

         return this.baseAttack + 5 * GameEngine.swordCount * this.baseAttack / 100;
      } else {
         if (this.actionState == 16) {
            // In state 16 the current combo step picks a doubled table entry; the opener deals
            // nothing.
            if (this.sprite.actionIndex == this.facing + this.comboActions[0]) {
               // When no combo step matches, baseAttack is zeroed directly, because setBaseAttack
               // would accept 0 anyway.
               return 0;
            }

            if (this.sprite.actionIndex == this.facing + this.comboActions[1]) {
               this.setBaseAttack(this.attackTable[7] << 1);
            } else if (this.sprite.actionIndex == this.facing + this.comboActions[2]) {
               this.setBaseAttack(this.attackTable[9] << 1);
            } else if (this.sprite.actionIndex == this.facing + this.comboActions[3]) {
               this.setBaseAttack(this.attackTable[11] << 1);
            } else if (this.sprite.actionIndex == this.facing + this.comboActions[4]) {
               this.setBaseAttack(this.attackTable[13] << 1);
            } else {
               this.baseAttack = 0;
            }

            return this.baseAttack + 5 * GameEngine.swordCount * this.baseAttack / 100;
         }

         return 0;
      }
   }

   public int getExp() {
      return this.exp;
   }

   public int expToNextLevel() {
      // Level 99 would need 100 + 19602 = 19702, which is capped to 9999, matching the experience
      // cap.
      this.expToNext = 100 + this.level * this.level * 2;
      this.expToNext = this.expToNext > 9999 ? 9999 : this.expToNext;
      return this.expToNext;
   }

   public byte getWeaponLevel() {
      return this.weaponLevel;
   }

   public byte getArmorLevel() {
      return this.armorLevel;
   }

   public void setHealth(int health) {
      this.setHp(health);
      this.baseHealth = health;
   }

   public void resetState() {
      super.resetState();
   }

   public void afterTurn() {
      super.afterTurn();
   }

   public void loadProgress(int index, boolean applyStats) {
      // Record numbers are 1-based, so 0 and 1 both read the first record.
      --index;
      DataInputStream stream = null;

      try {
         // The first string is skipped; the next two become the label and name of the new record.
         stream = Utils.openResource("/" + ItemData.playerKeys[this.phase] + ".bin");
         stream.readUTF();
         String label = stream.readUTF();
         String name = stream.readUTF();
         this.flagged = ItemData.isJ9Platform[this.phase];
         this.recordCount = stream.readShort();
         int i;
         // A number past the end falls back to the last record.
         if (index >= this.recordCount) {
            index = this.recordCount - 1;
         }

         // skip the records that come before the requested one
         for(i = 0; i < index; ++i) {
            ProgressData.skipData(stream);
         }

         if (this.progress != null) {
            // The old record is kept so the previous stats stay reachable after a reload.
            this.previousProgress = this.progress;
         }

         this.progress = null;
         this.progress = new ProgressData();
         this.progress.label = label;
         this.progress.name = name;
         this.progress.readData(stream);
         this.score = this.progress.score;
         if (applyStats) {
            // health is written directly, so hp is left unchanged; applyUpgrade follows with setHp
            // to sync them.
            this.health = this.calcStat(1);
            this.speed = this.calcStat(2);
         }
      } catch (IOException e) {
      } finally {
         if (stream != null) try { stream.close(); } catch (IOException e) {}
      }

   }

   public boolean isBlocking(GameMap map) {
      // Always reports blocking. When the parent does not block and the unit is ready, it turns to
      // an adjacent enemy and starts walking.
      if (!super.isBlocking(map) && this.isReadyToAct()) {
         this.attackAdjacent(map);
         this.startWalk();
      }

      return true;
   }

   public boolean onTileAction(GameMap map) {
      if (this.canAct()) {
         this.attackAdjacent(map);
         this.startAttack();
      }

      return true;
   }

   public boolean onSpecialAction() {
      if (this.canAct()) {
         // Outside burst any energy enters state 15. In burst 50 energy is spent to enter combo
         // state 16, and the animation counters are reset so the combo starts from its first
         // frame.
         if (!this.inBurst) {
            if (this.getEnergy() > 0) {
               this.setState(15);
            }
         } else if (this.inBurst && this.getEnergy() >= 50) {
            this.addEnergy(-50);
            this.setState(16);
            this.animIndex = 0;
            this.frameCount = 0;
            this.lastFrame = -1;
         }
      }

      return true;
   }

   public boolean onUse(GameEngine engine) {
      // Only an idle, enabled player can switch; state 20 marks the switch and the HUD start
      // animation depends on phase.
      if (this.actionState == 0 && !this.disabled) {
         this.setState(20);
         if (this.phase == 0) {
            HudPanel.ANIM_START = HudPanel.ANIM_PAUSE;
         } else if (this.phase == 1) {
            HudPanel.ANIM_START = HudPanel.ANIM_MOVE;
         }

         Player current = engine.players[engine.getCurrentPlayer().phase];
         if (engine != null) {
            // copy the current player's state to the other players
            for(int i = 0; i < engine.players.length; ++i) {
               if (this.phase != i) {
                  Player other = engine.players[i];
                  other.setFacing(current.getFacing());
                  other.setPosition(current.posX, current.getBottom());
                  other.inBurst = current.inBurst;
                  other.setEnergy(current.getEnergy());
                  other.setLevel(current.getHeroLevel());
                  other.setExp(current.getExp());
                  other.showEffect = false;
                  // Assigns the same Vector, so all players share one trigger list rather than
                  // copies.
                  other.setTriggers(current.triggers);
                  other.setArmorLevel(current.getArmorLevel());
                  other.setWeaponLevel(current.getWeaponLevel());
                  // Health is set once level and armour are copied, as they give its maximum.
                  other.setHp(current.getHealth());
                  // Set inside the loop, once per copied player; the flag value is the same each
                  // time.
                  engine.tileMap.recenterCamera = true;
               }
            }
         }
      }

      return true;
   }

   public void attackAdjacent(GameMap map) {
      // Faces the first active team-3 actor that findFacing accepts.
      for(MoveableBlock actor = map.actors.head; actor != null; actor = actor.partner) {
         if (actor.isActive() && actor.team == 3) {
            int facing = this.findFacing(actor);
            if (facing != -1) {
               this.setFacing(facing);
               break;
            }
         }
      }

   }

   public int calcStat(int index) {
      // Index 0 is returned raw. Indexes 3 and 4 add pointA's flat part, then its percent; 11 does
      // the same with pointB. Example: value 50 with pointA {10, 20} gives 60, then 60 + 12 = 72.
      int value = this.progress.values[index];
      if (index == 0) {
         return value;
      } else {
         if (index == 3) {
            value += this.pointA[0];
            value += value * this.pointA[1] / 100;
         } else if (index == 4) {
            value += this.pointA[0];
            value += value * this.pointA[1] / 100;
         } else if (index == 11) {
            value += this.pointB[0];
            value += value * this.pointB[1] / 100;
         }

         return value;
      }
   }

   public int getAttackRange() {
      return 0;
   }

   public byte getAttackVariant() {
      return 0;
   }

   public byte getUnitClass() {
      return 0;
   }

   /**
    * Returns a constant 0; the player's real level comes from getHeroLevel, while engage calls
    * getLevel on the enemy.
    */
   public int getLevel() {
      return 0;
   }

   public void engage(BattleUnit enemy) {
      // damage modifier from the level difference, kept between 75 and 125 percent
      int modifier = 100 - (this.getHeroLevel() + this.getArmorLevel() - enemy.getLevel() * 2);
      modifier = modifier > 125 ? 125 : modifier;
      modifier = modifier < 75 ? 75 : modifier;
      int reduction = 0;

      // An item with id 10 in the triggers lowers the modifier by 25 points after clamping.
      for(int i = 0; i < this.triggers.size(); ++i) {
         if (((Item)this.triggers.elementAt(i)).getId() == 10) {
            reduction = 25;
            break;
         }
      }

      // Three percentages are multiplied together, then divided by 1,000,000 on the next line. The
      // skill index is attackMode - 1, with modes below 1 treated as 1. Example: skill 200, armour
      // 10 (95), modifier 100 and random 100 give 200 * 95 * 100 * 100 / 1,000,000 = 190.
      int damage = ((Monster)enemy).getSkills()[(enemy.attackMode < 1 ? 1 : enemy.attackMode) - 1] * (100 - this.getArmorLevel() / 2) * (modifier - reduction);
      damage = damage * Utils.nextInRange(90, 110) / 1000000;
      // Hits below 10 become 10 plus Utils.nextBelow(3), so every hit does some damage.
      damage = damage < 10 ? 10 + Utils.nextBelow(3) : damage;
      String text = damage + "";
      // Each digit is taken as 18 pixels wide; the number is placed in screen space by subtracting
      // the camera offsets.
      int textWidth = text.length() * 18;
      int halfWidth = textWidth / 2;
      ScoreDigits floatText = new ScoreDigits(this.getLeft() + halfWidth - this.cameraX, this.getBottom() - this.height - this.cameraY, ScoreDigits.KIND_LOSS, damage);
      GameEngine.instance.floatingTexts.addElement(floatText);
      damage = this.getHealth() - damage;
      this.setHp(damage < 0 ? 0 : damage);
      // Taking a hit always grants 3 energy, subject to the cap of 100.
      this.addEnergy(3);
   }
}
