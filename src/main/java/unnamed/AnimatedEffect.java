/*
 * Shows a one-sprite effect: setup loads the sprite, render plays an optional intro action once
 * and then the main action, and when the main action stops it frees the sprite and deactivates the
 * effect; resetState reloads a freed sprite while still active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedEffect extends Entity
{

	/**
	 * The effect sprite, released upon end of animation.
	 */
	public AnimatedSprite sprite;

	public int startFrame;

	private int repeatCount = -1;

	private String spriteName;

	public boolean inIntro;

	public void setup(String spriteName, int startFrame)
	{
		this.spriteName = spriteName;
		this.startFrame = startFrame;
		sprite = new AnimatedSprite("/" + spriteName);
		sprite.play(startFrame, repeatCount);
	}

	public void render(Graphics g, int cameraX, int cameraY)
	{
		if (!isActive())
		{
			return;
		}
		if (inIntro)
		{
			// The intro action sits half the action count past startFrame; for example, with 8
			// actions and startFrame 1, action 5 plays once.
			sprite.play((sprite.getActionCount() >> 1) + startFrame, 1);
			if (sprite.isStopped())
			{
				inIntro = false;
			}
			sprite.draw(g, getLeft() - cameraX, getBottom() - cameraY);
		}
		else
		{
			sprite.play(startFrame, repeatCount);
			if (sprite.isStopped())
			{
				afterTurn();
				setActive(false);
			}
			else
			{
				sprite.draw(g, getLeft() - cameraX, getBottom() - cameraY);
			}
		}
	}

	public int getLeft()
	{
		return this.posX + (this.width >> 1);
	}

	public void afterTurn()
	{
		if (sprite != null)
		{
			sprite.release();
			sprite = null;
		}
	}

	public void resetState()
	{
		if (isActive())
		{
			if (sprite == null)
			{
				sprite = new AnimatedSprite("/" + spriteName);
			}
		}
	}
}
