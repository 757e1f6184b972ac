/*
 * Moves a sprite in a straight line from a start point to a target over a set number of steps, one
 * step per call to step, and plays its animation on each step. Position and timing fields come
 * from MovingSprite.
 */
package unnamed;

public class TweenSprite extends MovingSprite {
    public static byte defaultSteps = 30;

    public static byte defaultDelay = 8;

    public static int[] spawnXs = { 100, 150 };

    public static int[] spawnYs = { 250, 250, 300, 300 };

    private int targetX;

    private int targetY;

    private int elapsed;

    private int duration;

    private MoveableBlock callback;

    private int repeats;

    /**
     * duration is the number of steps the move takes. id becomes zOrder and is also the
     * action index passed to play.
     */
    public TweenSprite(int sX, int sY, int eX, int eY, int duration,
            int starttimedelay, int delay, int frames, AnimatedSprite sprite,
            int id, MoveableBlock callback, int repeats) {
        posX = sX;
        posY = sY;
        startX = sX;
        startY = sY;
        targetX = eX;
        targetY = eY;

        this.duration = duration;
        lifeSpan = starttimedelay;
        frameDelay = delay;
        frameCount = frames;
        animation = sprite;
        zOrder = id;
        this.callback = callback;
        this.repeats = repeats;
    }

    public MoveableBlock getCallback() {
        return callback;
    }

    public void step() {
        // Linear interpolation with truncating integer division. For example, start 0, target 100,
        // duration 30 and elapsed 15 give 50. duration must be nonzero. elapsed is not capped, so
        // steps past duration produce positions beyond the target.
        posX = startX + (targetX - startX) * elapsed / duration;
        posY = startY + (targetY - startY) * elapsed / duration;

        // 移动至下一帧
        elapsed++;

        // 如果有动画，则播放对应的动作
        if (animation != null)
            animation.play(zOrder, repeats);
    }
}
