/*
 * Projectile that belongs to a monster. After a countdown it turns visible and flies a ten-frame
 * arc with a fixed random velocity. It then homes in on the current player, speeding up, and flags
 * a hit once it sits exactly on the player's position. render takes cells from a shared icon
 * strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Missile extends Entity {
    private byte velocityX;
    private byte velocityY;
    private byte frame = 0;
    private boolean finished;
    private byte delay = 0;
    private final int[] speedRange = {
            40, 80
    };
    private final byte[] arcOffsets = {
            0, 8, 20, 48, 50, 48, 32, 0, 2, 0
    };
    private final byte frameWidth = 14;
    private final byte frameHeight = 14;
    private final byte maxDistance = 120;
    private byte speed = 4;
    private byte acceleration = 2;
    private boolean hit = false;
    private Monster owner;

    /**
     * Starts inactive, so update keeps it hidden and still for delay calls.
     */
    public Missile(int phase, int x, int y, byte delay, Monster owner) {
        this.phase = phase;
        posX = x;
        posY = y;
        this.delay = delay;
        finished = false;
        frame = 0;
        setActive(false);
        hit = false;
        this.owner = owner;
        int range = Utils.nextInRange(speedRange[0], speedRange[1]);
        // range is 40 to 80, spread over the arc's 10 frames. Example: range 50 and a roll of 30
        // give velocityX 3 and velocityY sqrt(2500 - 900) / 10 = 4, with a random sign.
        velocityX = (byte) (Utils.nextInRange(-range, range) / arcOffsets.length);
        velocityY = (byte) (Utils.sqrt(range * range - velocityX * velocityX * arcOffsets.length * arcOffsets.length) / arcOffsets.length);
        velocityY = Utils.nextBelow(2) == 0 ? (byte) -velocityY : velocityY;
    }

    public Monster getOwner() {
        return owner;
    }

    public boolean isHit() {
        return hit;
    }

    public void update() {
        // The countdown runs on every call. The first time it reaches zero, the missile turns on
        // and starts its arc.
        if (--delay <= 0 && !isActive()) {
            delay = 0;
            setActive(true);
        }
        if (!finished && isActive()) {
            posX += velocityX;
            posY += velocityY;
            frame++;
            // After the tenth step it stays on the last arc frame, whose height offset is 0, and
            // switches to homing.
            if (frame >= arcOffsets.length) {
                finished = true;
                frame = (byte) (arcOffsets.length - 1);
            }
        }
        if (finished) {
            Player hero = (Player) GameEngine.instance.getCurrentPlayer();
            // Tracking stops while the player has no health left.
            if (hero.getHealth() <= 0) return;
            int dist = Utils.distance(posX, posY, hero.posX, hero.posY);
            // Capping speed at the remaining distance shortens the steps as the missile closes in.
            speed = (byte) (dist < speed ? dist : speed);
            // Beyond 120 pixels from the player it does not move and waits where the arc ended.
            if (dist <= maxDistance) {
                int addX = dist == 0 ? 0 : (speed * (hero.posX - posX)) / dist;
                int addY = dist == 0 ? 0 : (speed * (hero.posY - posY)) / dist;
                posX += addX;
                posY += addY;
                // Speed rises by 2 per call up to 12: 4, 6, 8, 10, 12.
                speed += acceleration;
                speed = speed > 12 ? 12 : speed;
                if (posX == hero.posX && posY == hero.posY) {
                    hit = true;
                }
            }
        }
    }

    public void afterTurn() {

    }

    public void render(Graphics g, int mapLeft, int mapTop) {
        if (!isActive()) return;
        if (HudPanel.iconImage != null) {
            // The clip shows one 14-pixel cell, and the image shifts left by the column times 14.
            // This first draw always shows column 14 at the base position.
            g.setClip(posX - (frameWidth / 2) - mapLeft,
                    posY - frameHeight - mapTop,
                    frameWidth, frameHeight);
            g.drawImage(HudPanel.iconImage, posX - (frameWidth / 2) - mapLeft - 14 * 14,
                    posY - frameHeight - mapTop, 0);
            // The second cell is chosen by phase and lifted by the current arc offset, so the
            // missile rises and falls above the base cell.
            g.setClip(posX - (frameWidth / 2) - mapLeft,
                    posY - frameHeight - arcOffsets[frame] - mapTop,
                    frameWidth, frameHeight);
            g.drawImage(HudPanel.iconImage, posX - (frameWidth / 2) - mapLeft - phase * 14,
                    posY - frameHeight - arcOffsets[frame] - mapTop, 0);
        }
        // Restores the full-screen clip so later drawing is not cut to this cell.
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
    }

    public void resetState() {

    }


}
