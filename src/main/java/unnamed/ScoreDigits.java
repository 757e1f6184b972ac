/*
 * Draws numbers from horizontal strips of glyph images by clipping to one cell and shifting the
 * strip so the wanted column shows through. Instances are floating score labels that the owner
 * updates and renders each frame until isAlive turns false. They draw from the shared digitImages,
 * which loadImages fills and releaseImages empties. The static helpers draw from a caller-supplied
 * strip and leave the clip set to the full screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScoreDigits
{
    // Instance

    private int x, y;
    private byte kind;
    private int value;
    private int frame = 0;
    private int alpha = 0;
    private boolean alive = true;

    public static byte KIND_IDLE = 0;
    public static byte KIND_GAIN = 1;
    public static byte KIND_BONUS = 2;
    public static byte KIND_LOSS = 3;
    public static byte KIND_HIDDEN = 4;

    private final int frameCount = 8;
    /**
     * Per-frame vertical moves and draw counts for the 8 animation frames: the label rises 24 px
     * net over frames 0 to 4 (-8, -8, -8, +8, -8) and fades from 4 draws per glyph down to 0.
     */
    private final int[] offsetsY = { -8, -8, -8, 8, -8, 0, 0, 0};
    private final int[] alphas = {4, 4, 4, 4, 3, 2, 1, 0};

    public static Image[] digitImages = new Image[7];

    public static int digitWidth = 17;
    public static int digitHeight = 16;

    // Static functions

    public static void loadImages()
    {
        // Loads /n00 through /n06 into the 7 slots; render indexes this array by kind, so kinds 0
        // to 3 use the first four.
        for(int i = 0; i < digitImages.length; i++)
            digitImages[i] = Utils.loadImage("/n0" + i);
    }

    // Construction

    public ScoreDigits(int x, int y, byte kind, int value)
    {
        this.x = x;
        this.y = y;
        this.kind = kind;
        this.value = value;

        frame = 0;
        alive = true;
    }

    // Accessors

    public boolean isAlive()
    {
        return alive;
    }

    public void update()
    {
        // Only kinds up to KIND_LOSS animate or die; a KIND_HIDDEN label keeps alive true and is
        // never drawn.
        if(kind <= KIND_LOSS)
        {
            // Update calls 1 to 8 consume frames 0 to 7; the ninth call finds frame at 8 and marks
            // the label dead.
            if(frame < frameCount && alive)
            {
                y += offsetsY[frame];
                alpha = alphas[frame];
            }
            else
                alive = false;
        }

        if(frame < frameCount)
            frame++;
    }

    public void render(Graphics g)
    {
        if(kind <= KIND_LOSS)
        {
            Image img = digitImages[kind];

            String string = value + "";

            if(kind == KIND_GAIN || kind == KIND_BONUS)
                string = "+" + string;
            else if(kind == KIND_LOSS)
                string = "-" + string;

            drawDigits(g, img, string, x, y);
        }
    }

    public void drawDigits(Graphics g, Image img, String text, int x, int y)
    {
        String s = text;

        if(s != null && s.length() != 0)
        {
            char[] chars = s.toCharArray();
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

            // Glyphs are placed right to left ending at x, 12 px apart (digitWidth - 5) in 17 px
            // cells. For "+25", '5' sits at x - 12, '2' at x - 24 and '+' at x - 36; for '5' the
            // strip is drawn at x - 12 - 85, so column 5 fills the cell.
            for(int i = chars.length - 1; i >= 0; i--)
            {
                // each glyph is drawn once per alpha step
                for(int n = 0; n < alpha; n++)
                {
                    if(Character.isDigit(chars[i]))
                    {
                        int j = Integer.parseInt(chars[i] + "");
                        g.setClip(x - (chars.length - i) * (digitWidth - 5), y, digitWidth, digitHeight);
                        g.drawImage(img, x - (chars.length - i) * (digitWidth - 5) - j * digitWidth, y, 0);
                    }
                    else
                    {
                        // Every non-digit character, plus or minus alike, shows strip column 10
                        // (offset digitWidth * 10).
                        g.setClip(x - (chars.length - i) * (digitWidth - 5), y, digitWidth, digitHeight);
                        g.drawImage(img, x - digitWidth * 10 - (chars.length - i) * (digitWidth - 5), y, 0);
                    }
                }
            }

            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    public static void drawTextImage(Graphics g, Image img, String text, int x, int y, int anchor)
    {
        if(text != null && text.length() != 0)
        {
            char[] chars = text.toCharArray();
            // The strip holds 12 columns: digits 0 to 9, then ':' at 10 and '/' at 11. Characters
            // advance by imageWidth - 1, so neighbouring cells overlap by one pixel.
            int imageWidth = img.getWidth() / 12;
            int imageHeight = img.getHeight();

            // anchor equal to GameConfig.anchorTopRight right-aligns at x. anchorTopLeft or any other
            // value draws from x rightwards.
            if(anchor == GameConfig.anchorTopLeft)
            {}
            else if(anchor == GameConfig.anchorTopRight)
                x -= (chars.length * (imageWidth - 1));

            for(int i = 0; i < chars.length; i++)
            {
                if(Character.isDigit(chars[i]))
                {
                    int j = Integer.parseInt(chars[i] + "");
                    g.setClip(x + i * (imageWidth - 1), y, imageWidth, imageHeight);
                    g.drawImage(img, x + i * (imageWidth - 1) - j * imageWidth, y, 0);
                }
                else
                {
                    // Any other character gets column 100, which places the whole strip left of
                    // the clip cell, so it draws as a blank gap of normal width.
                    int j = 100;
                    if(chars[i] == ':')
                        j = 10;
                    else if(chars[i] == '/')
                        j = 11;

                    g.setClip(x + i * (imageWidth - 1), y, imageWidth, imageHeight);
                    g.drawImage(img, x + i * (imageWidth - 1) - j * imageWidth, y, 0);
                }
            }

            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    public static void drawNumber(Graphics g, Image img, int number, int x, int y, int kern)
    {
        String s = number + "";

        if(s != null && s.length() != 0)
        {
            char[] chars = s.toCharArray();
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

            for(int i = chars.length - 1; i >= 0; i--)
            {
                // number must be non-negative, because parseInt throws NumberFormatException on a
                // minus sign. Cells advance by imageWidth - kern and end at x: with imageWidth 10,
                // kern 2 and number 47, '7' lands at x - 8 and '4' at x - 16.
                int j = Integer.parseInt(chars[i] + "");
                int imageWidth = img.getWidth() / 10;
                int imageHeight = img.getHeight();
                g.setClip(x - (chars.length - i) * (imageWidth - kern), y, imageWidth, imageHeight);
                g.drawImage(img, x - (chars.length - i) * (imageWidth - kern) - j * imageWidth, y, 0);
            }

            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    public static void drawNumberWave(Graphics g, Image img, int number, int x, int y, int kern)
    {
        String s = number + "";

        if(s != null && s.length() != 0)
        {
            char[] chars = s.toCharArray();
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

            for(int i = chars.length - 1; i >= 0; i--)
            {
                int j = Integer.parseInt(chars[i] + "");
                int imageWidth = img.getWidth() / 10;
                int imageHeight = img.getHeight();
                // Same layout as drawNumber, but each digit further left sits one pixel lower:
                // with 3 digits the last is at y, the middle at y + 1 and the first at y + 2.
                g.setClip(x - (chars.length - i) * (imageWidth - kern), y + (chars.length - i - 1), imageWidth, imageHeight);
                g.drawImage(img, x - (chars.length - i) * (imageWidth - kern) - j * imageWidth, y + (chars.length - i - 1),
                    0);
            }

            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
    }

    /**
     * loadImages must run again before any label renders.
     */
    public static void releaseImages()
    {
        for(int i = 0; i < digitImages.length; i++)
            digitImages[i] = null;
    }
}
