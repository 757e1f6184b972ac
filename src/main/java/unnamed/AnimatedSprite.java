/*
 * Plays frame-by-frame animations from a ResourceBank that sprites loading the same file share,
 * and tests typed hit boxes between sprites. Each constructor looks up the path in three parallel
 * static vectors (paths, banks and reference counts), and release lowers the count, freeing the
 * bank's images when the last user lets go. Callers call play once per tick with an action index.
 * Each call adds 100 to a frame timer and moves to the next frame when the timer reaches that
 * frame's duration. draw and getCurrentFrame then read the frame that play chose.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite {
    /**
     * Index into the current action's templates. It goes back to 0 when the action changes, when
     * the action loops, or when reset is called.
     */
    public int frame;

    protected boolean playing = false;

    protected boolean finished = false; // 是否播放完毕

    protected int repeatsLeft = 0; // 每执行播放一次, 数字就减一

    /**
     * Time spent on the current frame. play adds 100 per call and advances once this reaches the
     * action's values[frame]. For example, with a value of 300 the counter restarts at 0, is
     * raised to 100 on the same call, and the frame advances on the third call after that.
     */
    public int frameTicks;

    /**
     * Index into data.animations of the action being played.
     */
    public int actionIndex;

    /**
     * Bank shared with every other sprite loaded from the same path, so changes to it affect all
     * of them.
     */
    public ResourceBank data = null;

    /**
     * loadedPaths, loadedData and refCounts are parallel: index i in each refers to the same
     * resource. That is why entries are added and removed in all three together.
     */
    public static Vector loadedPaths = new Vector();

    public static Vector loadedData = new Vector();

    public static Vector refCounts = new Vector();

    public int getActionCount() {
        return data.animations.length;
    }

    public AnimatedSprite(String resourcePath) {
        this(resourcePath, false);
    }

    /**
     * ".bin" is appended when missing, so "a" and "a.bin" share one entry. On a cache hit
     * appendPng is ignored, and the first loader's setting stays in effect.
     */
    public AnimatedSprite(String resourcePath, boolean appendPng) {
        
        if (!resourcePath.endsWith(".bin"))
            resourcePath = resourcePath + ".bin";
        // Vector.indexOf compares with equals, so any equal path string finds the cached entry.
        int idx = loadedPaths.indexOf(resourcePath);
        if (idx != -1) {
            // 如果资源已经存在
            ResourceBank data = (ResourceBank) loadedData.elementAt(idx);
            int rc = ((Integer) refCounts.elementAt(idx)).intValue();
            // Integer is immutable, so the count is replaced with a new object rather than changed
            // in place.
            refCounts.setElementAt(new Integer(rc + 1), idx);
            this.data = data;
        } else {
            // 重新加载动画资源
            ResourceBank data = new ResourceBank(resourcePath, appendPng);
            this.data = data;
            loadedPaths.addElement(resourcePath);
            loadedData.addElement(data);
            refCounts.addElement(new Integer(1));
        }
    }

    /**
     * Rewinds the timing only; playing, finished and repeatsLeft keep their values.
     */
    public void reset() {
        frame = 0;
        frameTicks = 0;
    }

    public void play(int ID, int count) {
        // 如果切换了动画，则从第一帧开始
        if (this.actionIndex != ID) {
            frame = 0;
            frameTicks = 0;
        }
        playing = true;

        // count is taken only when no repeats remain, so a different count passed mid-run is
        // ignored until the run ends. A count of 0 or less becomes negative on the first decrement
        // and never equals 0, so the action keeps looping.
        if (repeatsLeft <= 0)
            repeatsLeft = count;

        if (ID < data.animations.length) {
            actionIndex = ID;
            if (playing) {
                try {
                    // A frame is held while the timer is below its duration from values; the same
                    // index selects the frame in templates.
                    if (frameTicks >= data.animations[actionIndex].values[frame]) {
                        frameTicks = 0;
                        // 如果当前帧不是该动画中的最后一帧，则直接换帧
                        if (frame < data.animations[actionIndex].templates.length - 1) {
                            frame++;
                            finished = false;
                        }
                        // 如果当前帧已经最后一帧，则需要判断是否重复播放
                        else {
                            finished = true;
                            // With count 2, the first pass over the last frame leaves 1 and
                            // restarts at frame 0. The second pass leaves 0 and stops on the last
                            // frame. finished stays true until a later non-final frame advance
                            // clears it.
                            repeatsLeft--;
                            if (repeatsLeft == 0)
                                playing = false;
                            else
                                frame = 0;// 再让他播放一次
                        }
                    }
                } catch (Exception e) {
                    // 出错处理，便于排查bug
                    System.out.println("ID = " + ID);
                    System.out.println("currentFrameID = " + frame);
                    System.out.println("currActionId =  " + actionIndex);
                    System.out
                            .println("ag.actions[currActionId].length =  "
                                    + data.animations[actionIndex].templates.length);
                    e.printStackTrace();
                }
                // The timer grows even on the call that changed frame, so a new frame starts at
                // 100, not 0.
                frameTicks += 100;
            }
        } else
            return;
    }

    /**
     * Only draws; the frame must already have been advanced by play.
     */
    public void draw(Graphics g, int x, int y) {
        data.animations[actionIndex].templates[frame].draw(g, x, y);
    }

    /**
     * Returns true as soon as any type 1 box from the first set overlaps any type 0 box from the
     * second. Each box is shifted by its own offsets. Returns false if either array is empty.
     */
    public static boolean collidesAttack(Rect[] boxes1, int xOffset1,
            int yOffset1, Rect[] boxes2, int xOffset2, int yOffset2) {
        for (int i = 0; i < boxes1.length; i++) {
            Rect box1 = boxes1[i];

            // 如果不是攻击碰撞区域，则跳过
            if (box1.type != 1) {
                continue;
            }

            // 迭代碰撞框并进行比对
            for (int j = 0; j < boxes2.length; j++) {
                Rect box2 = boxes2[j];

                // 不是身体碰撞区域就跳过
                if (box2.type != 0) {
                    continue;
                }

                // 判断两个地图元素是否重叠
                if (Utils.rectsIntersect(box1.x + xOffset1, box1.y + yOffset1,
                        box1.width, box1.height, box2.x + xOffset2, box2.y
                                + yOffset2, box2.width, box2.height))
                    return true;
            }
        }

        return false;
    }

    /**
     * Same as collidesAttack, except the first set's box type comes from the argument. Type 1
     * gives collidesAttack's result and type 0 gives collidesBody's.
     */
    public static boolean collidesOfType(Rect[] boxes1, int xOffset1,
            int yOffset1, Rect[] boxes2, int xOffset2, int yOffset2, int type) {
        for (int i = 0; i < boxes1.length; i++) {
            Rect box1 = boxes1[i];

            // 类型不符则跳过
            if (box1.type != type) {
                continue;
            }

            // 遍历碰撞框
            for (int j = 0; j < boxes2.length; j++) {
                Rect box2 = boxes2[j];

                // 不是身体碰撞框就跳过
                if (box2.type != 0) {
                    continue;
                }

                // 判断两个地图元素是否重叠
                if (Utils.rectsIntersect(box1.x + xOffset1, box1.y + yOffset1,
                        box1.width, box1.height, box2.x + xOffset2, box2.y
                                + yOffset2, box2.width, box2.height))
                    return true;
            }
        }
        return false;
    }

    /**
     * Tests type 0 boxes on both sides, with the same offsetting and early return as the other
     * helpers.
     */
    public static boolean collidesBody(Rect[] boxes1, int xOffset1,
            int yOffset1, Rect[] boxes2, int xOffset2, int yOffset2) {
        for (int i = 0; i < boxes1.length; i++) {
            Rect box1 = boxes1[i];

            // 不是身体碰撞区域则跳过
            if (box1.type != 0) {
                continue;
            }

            // 循环比较碰撞区域
            for (int j = 0; j < boxes2.length; j++) {
                Rect box2 = boxes2[j];

                // 不是身体碰撞区域则跳过
                if (box2.type != 0) {
                    continue;
                }

                // 判断当前两个碰撞区域是否重合
                if (Utils.rectsIntersect(box1.x + xOffset1, box1.y + yOffset1,
                        box1.width, box1.height, box2.x + xOffset2, box2.y
                                + yOffset2, box2.width, box2.height))
                    return true;
            }
        }
        return false;
    }

    public ComposedSprite getCurrentFrame() {
        return data.animations[actionIndex].templates[frame];
    }

    /**
     * 用以返回当前动作中某帧的区域
     * 
     * @param index 帧的索引
     * @return 该帧的区域
     */
    public Rect getFrameBounds(int index) {
        // index selects a frame within the current action and can differ from the frame being
        // played.
        return data.animations[actionIndex].templates[index].getBounds();
    }

    /**
     * Also true before the first play call, since playing starts false.
     */
    public boolean isStopped() {
        return !playing;
    }

    public boolean isFinished() {
        return finished;
    }

    public SpriteData getCurrentAction() {
        return data.animations[actionIndex];
    }

    /**
     * Meant to be called once per constructed sprite; it finds the cache entry using the bank's
     * path field. The last release frees the bank's images.
     */
    public void release() {
        int idx = loadedPaths.indexOf(this.data.path);
        int rc = ((Integer) refCounts.elementAt(idx)).intValue();
        if (rc > 1)
            refCounts.setElementAt(new Integer(rc - 1), idx);
        else {
            loadedPaths.removeElementAt(idx);
            // loadedData is read at idx before its own removal, because removing an element shifts
            // the ones after it.
            ResourceBank data = (ResourceBank) loadedData.elementAt(idx);
            loadedData.removeElementAt(idx);
            data.releaseImages();
            refCounts.removeElementAt(idx);
        }
    }

    /**
     * Scans every frame of the given action, not only the current frame, and stops at the first
     * type 0 box.
     */
    public boolean hasBodyBox(int actionID) {
        SpriteData action = data.animations[actionID];
        for (int i = 0; i < action.templates.length; i++) {
            ComposedSprite sprite = action.templates[i];
            for (int j = 0; j < sprite.hitBoxes.length; j++) {
                if (sprite.hitBoxes[j].type == 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Like hasBodyBox, but looks for a type 1 box.
     */
    public boolean hasAttackBox(int actionID) {

        SpriteData action = data.animations[actionID];
        for (int i = 0; i < action.templates.length; i++) {
            ComposedSprite sprite = action.templates[i];
            for (int j = 0; j < sprite.hitBoxes.length; j++) {
                if (sprite.hitBoxes[j].type == 1)
                    return true;
            }
        }
        return false;
    }
}
