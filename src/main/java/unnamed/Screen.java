package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen that GameCanvas keeps in currentScreen. enter runs on every switch and release when the
 * screen is left; the five on* methods are staged loads, fired in order at the loading-bar stops
 * 15, 35, 55, 75 and 95.
 */
public interface Screen
{
	public void render(Graphics g);

	public void update();

	public void enter();

	public void release();

	public void onEnter();

	public void onExit();

	public void onPause();

	public void onResume();

	public void onDestroy();

}
