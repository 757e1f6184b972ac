/*
 * Pairs an AnimatedSprite with the frame, row and visibility that callers pass back into its
 * play() and draw(); the holder itself draws nothing.
 */
package unnamed;

public class SpriteHolder {

    public AnimatedSprite sprite;
    public boolean visible;
    public int frame;
    public int type;
    private int row;
    public boolean looping;

    public SpriteHolder(String resource, int type, boolean appendPng) {
        sprite = new AnimatedSprite(resource, appendPng);
        this.type = type;
    }

    /**
     * Frame and row are stored together, and callers compare getFrame() with the sprite's
     * isStopped() to chain one animation to the next.
     */
    public void setFrameAndRow(int frame, int row) {
        if (this.frame != frame || this.row != row) {
            setFrame(frame);
            setRow(row);
        }
    }

    public AnimatedSprite getSprite() {
        return sprite;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int i) {
        frame = i;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int i) {
        row = i;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean flag) {
        looping = flag;
    }
}
