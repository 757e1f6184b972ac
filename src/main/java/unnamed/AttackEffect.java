/*
 * Plays one damage animation from the "/dmg_effect" sprite at a fixed position, optionally after a
 * wait counted in update calls. A constructor chooses the animation index. loadEffect must run
 * before update or draw, because both use sprite. update spends the delay and then plays the
 * animation until the sprite stops, which sets finished. releaseEffect frees the sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AttackEffect {

    private int effectCode;
    private int posX;
    private int posY;
    private byte direction;
    private byte attacker;
    private byte strength;

    private boolean finished = false;
    private int delay = 0;

    public AnimatedSprite sprite;

    public static byte TYPE_HIT = 0;
    public static byte TYPE_CRIT = 1;

    public static byte SIDE_LEFT = 0;
    public static byte SIDE_RIGHT = 1;

    public AttackEffect(byte dir, byte who, byte level, int x, int y) {
        direction = dir;
        attacker = who;
        strength = level;
        posX = x;
        posY = y;

        if (direction > 3) {
            (new Exception("攻击特效，方向设置错误")).printStackTrace();
            return;
        }
        if (attacker > 1) {
            (new Exception("攻击特效，攻击者设置错误")).printStackTrace();
            return;
        }
        if (strength > 1) {
            (new Exception("攻击特效，攻击强度设置错误")).printStackTrace();
            return;
        }

        // Packs the three checked fields into an index from 0 to 15. For example, direction 2,
        // attacker 1 and strength 0 give 2*4 + 1*2 + 0 = 10. A value above its limit returns early
        // and leaves effectCode at 0.
        effectCode = direction * 4 + attacker * 2 + strength;
        finished = false;
    }

    public AttackEffect(byte who, int x, int y) {
        attacker = who;
        posX = x;
        posY = y;
        // Picks 17 for attacker 0 and 16 for any other value, just past the 0–15 range the other
        // constructor produces.
        effectCode = (attacker == 0) ? 17 : 16;
        finished = false;
    }

    public AttackEffect() {
    }

    public void setDelay(int wait) {
        delay = wait;
    }

    public void loadEffect() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        sprite = new AnimatedSprite("/dmg_effect");
    }

    public void releaseEffect() {
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Each call takes one step off delay. Once delay reaches 0, play(effectCode, 1) is called on
     * every update until isStopped reports true.
     */
    public void update() {
        if (delay > 0) {
            delay--;
        } else if (!finished) {
            sprite.play(effectCode, 1);
            if (sprite.isStopped()) {
                finished = true;
            }
        }
    }

    public void draw(Graphics g) {
        // Nothing is drawn before playback starts, so a delayed effect stays hidden.
        if (!finished && !sprite.isStopped()) {
            sprite.draw(g, posX, posY);
        }
    }
}
