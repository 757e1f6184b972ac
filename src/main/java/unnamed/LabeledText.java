package unnamed;

/**
 * Holds three strings.
 */
public class LabeledText
{
    public String label, text, hint;

    /**
     * The first argument goes to text and the second to label.
     */
    public LabeledText(String str1, String str2, String str3)
    {
        text = str1;
        label = str2;
        hint = str3;
    }
}
