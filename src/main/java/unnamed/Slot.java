/*
 * Holds a label, an icon rectangle, and a column and row position in a grid.
 */
package unnamed;

public class Slot {
    public String label;
    public Rect icon;
    public int column;
    public int row;
   
    public Slot(String label, Rect icon, int column, int row)
    {
        this.label = label;
        this.icon = icon;
        this.column = column;
        this.row = row;
    }
}
