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
	 * 是否开启音乐
	 */
	public static boolean musicEnabled = false;

	public static int mapCount;
	
	public static int hudPadding = 20;

	public static int hudRowHeight = 24;

	public static int hudCharSpace = 17;

	public static int hudBarHeight = 33;

	/**
	 * The current key code, tested by the checks below.
	 */
	public static int state;

	/**
	 * The screen width.
	 */
	public static int screenWidth = 240;

	/**
	 * The screen height.
	 */
	public static int screenHeight = 320;

	public static Player2 resources;

	public static LabeledText[] resourceEntries;

	public static int playerKind;

	//选择角色菜单条目开始
	public static int menuIndex;

	public static int menuCount;
	//选择角色菜单条目结束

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
			DataInputStream in = ah.openResource("/" + SettingLoader.npcName + ".bin");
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
	public static final boolean isStateMenu()
	{
		// Digit keys report their character code, so 50, 56, 52, 54 and 53 are '2', '8', '4', '6'
		// and '5'.
		return (GameConfig.state == -1 ||
				GameConfig.state == 50);
	}

	// down key or '8'
	public static final boolean isStateLevelSelect()
	{
		return (GameConfig.state == -2 ||
				GameConfig.state == 56);
	}

	// left key or '4'
	public static final boolean isStatePaused()
	{
		return (GameConfig.state == -3 ||
				GameConfig.state == 52);
	}

	// right key or '6'
	public static final boolean isStateOver()
	{
		return (GameConfig.state == -4 ||
				GameConfig.state == 54);
	}

	public static final boolean isState(int gameState)
	{
		return GameConfig.state == gameState;
	}

	// fire key or '5'
	public static final boolean isStateWin()
	{
		return (GameConfig.state == -5 ||
				GameConfig.state == 53);
	}

	// left soft key
	public static final boolean isStateLose()
	{
		return GameConfig.state == -6;
	}

	// right soft key
	public static final boolean isStateQuit()
	{
		return GameConfig.state == -7;
	}
}
