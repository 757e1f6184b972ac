/*
 * Lets a scene request a redraw and flush pending paints.
 */
package unnamed;

public interface Repaintable
{
	public void repaint();

	public void serviceRepaints();

}
