/*
 * Starts the game as a MIDlet: the constructor links a GameView and a GameCanvas in both
 * directions, runs the view on its own thread and shows it, while exit() ends the app through the
 * static instance.
 */
package cat.platform.j2me;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.GameView;

public final class MainLet extends MIDlet
{	
    public GameView can;      //画布
	public Display dis;    //用于管理MIDlet在屏幕上的显示	
	
	public static MainLet instance;
	public GameCanvas canvas;
	
	public MainLet()   //构造函数
	{
		try
		{
			instance = this;
			can = new GameView();    //创建画布
			canvas = new GameCanvas();
			can.setScene(canvas);
			canvas.setRepaintTarget(can);
			new Thread(can).start();
			
			dis = Display.getDisplay(this);    //由当前MIDlet程序生成一个Display对象
			dis.setCurrent(can);  //每个MIDlet程序都有自己的Display类，通过setCurrent(Displayable d)来实现在屏幕上显示该应用程序
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}

	protected void pauseApp()
	{
		// Pausing tells the view's scene field that it is hidden.
		can.scene.onHide();
		
	}

	protected void startApp()
	{
		
	}
	
	public static void exit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
