package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Various configuration.
 */
public class GameConfig
{
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int fontHeight = smallFont.getHeight();
	
	/**
	 * Measured on a full-width CJK character, so it gives the width of one such glyph.
	 */
	public static int sampleCharWidth = smallFont.charWidth('啊');

	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);	
	
	public static Font defaultFont = smallFont;
	
	/**
	 * While set, a pressed key only goes to capturedKey.
	 */
	public static boolean captureKeys = false;

	public static int capturedKey;
	
	public static int anchorTopLeft = 20;

	public static int anchorTopRight = 24;

	public static int anchorTopCenter = 17;

	public static int anchorBottomCenter = 33;

	/**
	 * The current key code, tested by the checks below.
	 */
	public static int currentKey;

	/**
	 * The screen width.
	 */
	public static int screenWidth = 240;

	/**
	 * The screen height.
	 */
	public static int screenHeight = 320;

	public static Player player;

	public static LabeledText[] resourceEntries;

	public static int playerKind;

	/**
	 * The camera pan still to run, in x and y.
	 */
	public static int panX;

	public static int panY;

	public static Hashtable cache = new Hashtable();

	static
	{
		// Settings load first because loadResourceTable builds its file name from
		// SettingLoader.npcName.
		SettingLoader.loadSettings();  //载入系统游戏设置
		loadResourceTable();
	}

	public static void loadResourceTable()
	{
		try
		{
			// Layout: a UTF header, an int count, then count entries of three UTF strings each. On
			// a read failure resourceEntries stays null, or keeps the entries read so far with the
			// rest null.
			DataInputStream in = Utils.openResource("/" + SettingLoader.npcName + ".bin");
			in.readUTF();  //读取文件类型和版本号
			int n = in.readInt();   //读取角色表数
			resourceEntries = new LabeledText[n];

			for (int i = 0; i < n; i++)  //加0到n-1个角色
			{
				resourceEntries[i] = new LabeledText(in.readUTF(), in.readUTF(), in.readUTF());
			}
			in.close();   //关闭文件
		}
		catch (Exception ex)
		{
		}
	}

	// up key or '2'
	public static final boolean isUpKey()
	{
		// Digit keys report their character code, so 50, 56, 52, 54 and 53 are '2', '8', '4', '6'
		// and '5'.
		return (GameConfig.currentKey == -1 ||
				GameConfig.currentKey == 50);
	}

	// down key or '8'
	public static final boolean isDownKey()
	{
		return (GameConfig.currentKey == -2 ||
				GameConfig.currentKey == 56);
	}

	// left key or '4'
	public static final boolean isLeftKey()
	{
		return (GameConfig.currentKey == -3 ||
				GameConfig.currentKey == 52);
	}

	// right key or '6'
	public static final boolean isRightKey()
	{
		return (GameConfig.currentKey == -4 ||
				GameConfig.currentKey == 54);
	}

	public static final boolean isKey(int keyCode)
	{
		return GameConfig.currentKey == keyCode;
	}

	// fire key or '5'
	public static final boolean isFireKey()
	{
		return (GameConfig.currentKey == -5 ||
				GameConfig.currentKey == 53);
	}

	// left soft key
	public static final boolean isLeftSoftKey()
	{
		return GameConfig.currentKey == -6;
	}

	// right soft key
	public static final boolean isRightSoftKey()
	{
		return GameConfig.currentKey == -7;
	}
}
