package unnamed;

public class Rect {

    public int x;

    public int y;

    public int width;

    public int height;

    // Hit-box kind, set only for ComposedSprite hit boxes: 0 body, 1 attack, 2 and 3 special attacks.
    public int type;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Tests whether the given rectangle lies entirely inside the current rect. If so, returns <code>true</code>;
     * otherwise, returns <code>false</code>.
     *
     * @param rx The horizontal position.
     * @param ry The vertical position.
     * @param rw Width
     * @param rh Height.
     * @return <code>true</code> if the specified <code>rx, ry, rw, rh</code>
     *         is located inside this <code>Rect</code>;
     *         <code>false</code> otherwise.
     */
    public boolean contains(int rx, int ry, int rw, int rh) {

        int tw = this.width;

        int th = this.height;

        // The OR of the four sizes is negative exactly when any one of them has its sign bit set.
        if ((tw | th | rw | rh) < 0) {

            // At least one of the dimensions is negative...

            return false;

        }

        // Note: if either dimension is zero, tests below must return false...

        int tx = this.x;

        int ty = this.y;

        // This is a containment test: r must start at or after this rect's origin.
        if (rx < tx || ry < ty) {

            return false;

        }

        // End sums may overflow int. A wrapped end is accepted only when this end also wrapped and
        // r's end does not pass it. Example: x 10, w 20 against x 12, w 5 gives ends 30 and 17, so
        // inside. A zero width takes the wrapped branch and fails.
        tw += tx;

        rw += rx;

        /*

         * overflow || intersect

         */

        if (rw <= rx) {

            if (tw >= tx || rw > tw) {

                return false;

            }

        } else {

            if (tw >= tx && rw > tw) {

                return false;

            }

        }

        th += ty;

        rh += ry;

        /*

         * overflow || intersect

         */

        if (rh <= ry) {

            if (th >= ty || rh > th) {

                return false;

            }

        } else {

            if (th >= ty && rh > th) {

                return false;

            }

        }

        /*

         * The only way you can be here

         * is if rh and th are both >= ry and ty respectively

         * while rw and tw are both > than rx and tx respectively.

         */

        return true;

    }
}
