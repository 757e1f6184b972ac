/*
 * Holds a text, label and hint; the constructor takes text first.
 */
package unnamed;

public class LabeledText
{
    public String label, text, hint;

    public LabeledText(String text, String label, String hint)
    {
        this.text = text;
        this.label = label;
        this.hint = hint;
    }
}
