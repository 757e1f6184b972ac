/*
 * Entity that moves by simple per-frame physics and draws an AnimatedSprite at its position. step
 * adds velocity to position and then acceleration to velocity, and reset restores the values
 * captured by the full constructor. afterTurn releases the animation and nulls it, so it ends the
 * sprite's use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class MovingSprite extends Entity {
    public int velocityX;
    public int velocityY;
    public int accelerationX;
    public int accelerationY;
    public int startX;
    public int startY;
    public int startVelocityX;
    public int startVelocityY;
    public int startAccelerationX;
    public int startAccelerationY;
    public int lifeSpan;
    public boolean loop;
    public boolean reverse;
    public int frameDelay;
    public int frameCount;
    public AnimatedSprite animation;
    BattleUnit parent;

    public MovingSprite() {
    }

    public MovingSprite(int posX, int posY, int vx, int vy, int ax, int ay, int life, int frameDelay, int frameCount,
                        boolean direction, boolean loopAnim, AnimatedSprite anim, int layer) {
        this.posX = posX;
        this.posY = posY;
        velocityX = vx;
        velocityY = vy;
        accelerationX = ax;
        accelerationY = ay;
        this.startX = posX;
        this.startY = posY;
        this.startVelocityX = vx;
        this.startVelocityY = vy;
        startAccelerationX = ax;
        this.startAccelerationY = ay;
        lifeSpan = life;
        this.frameDelay = frameDelay;
        this.frameCount = frameCount;
        // loop takes the direction argument and reverse takes loopAnim; step reads only reverse.
        loop = direction;
        reverse = loopAnim;
        this.animation = anim;
        this.zOrder = layer;
    }

    /**
     * Position moves by the old velocity before acceleration is added. y 0, vy 3, ay 1 gives y 3,
     * 7, 12 over three steps.
     */
    public void step() {
        posX += velocityX;
        posY += velocityY;
        velocityX += accelerationX;
        velocityY += accelerationY;
        // zOrder is passed as play's first argument; the second is -1 when reverse is set and 1
        // otherwise.
        if (reverse) {
            animation.play(zOrder, -1);
        } else {
            animation.play(zOrder, 1);
        }
    }

    public void reset() {
        posX = startX;
        posY = startY;
        accelerationX = startAccelerationX;
        accelerationY = startAccelerationY;
        velocityX = startVelocityX;
        velocityY = startVelocityY;
    }

    public void afterTurn() {
        animation.release();
        animation = null;
    }

    /**
     * Offsets are subtracted, so they act as the camera's top-left corner.
     */
    public void render(Graphics g, int offsetX, int offsetY) {
        animation.draw(g, posX - offsetX, posY - offsetY);
    }

    public int getBottom() {
        return posY;
    }

    public void resetState() {
    }
}
