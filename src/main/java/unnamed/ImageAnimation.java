package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageAnimation
{
	private int posX, posY;
	private Image image;
	private boolean advance;
	private int frameIndex;

	/**
	 * Frame repeat count. The image is drawn this many times for each frame
	 * index.
	 */
	private static final int[] frameSequence = { 1, 2, 3, 4, 4, 3, 2, 1 };

	/**
	 * Constructor.
	 * 
	 * @param image
	 *            The animation image.
	 * @param posX
	 *            The X coordinate.
	 * @param posY
	 *            The Y coordinate.
	 */
	public ImageAnimation(Image image, int posX, int posY)
	{
		this.image = image;
		this.posX = posX;
		this.posY = posY;
		this.frameIndex = 0;
		setAdvance(false);
	}

	/**
	 * Draws the image at the specified coordinates.
	 * 
	 * @param graphics
	 *            The graphics context to draw on.
	 */
	public void draw(Graphics graphics)
	{
		// The bound is reread on every pass, and while advancing frameIndex moves once per drawn
		// copy. From index 0 one call draws 4 copies and stops at index 4; from 4 it draws 2 and
		// stops at 6.
		for (int i = 0; i < frameSequence[frameIndex]; i++)
		{
			graphics.drawImage(image, posX, posY, Graphics.HCENTER
					| Graphics.VCENTER);
			if (this.isAdvance())
			{
				frameIndex++;
				if (frameIndex == frameSequence.length)
				{
					// Wrapping to 0 also turns advancing off, so one setAdvance(true) plays the
					// sequence once.
					frameIndex = 0;
					this.setAdvance(false);

				}
			}
		}
	}

	public boolean isAdvance() {
		return advance;
	}

	public void setAdvance(boolean advance) {
		this.advance = advance;
	}
}
