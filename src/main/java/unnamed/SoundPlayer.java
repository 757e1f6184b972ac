/*
 * Plays one audio resource through an MMAPI Player: load opens the resource, picks the MIME type
 * from the .wav or .mid extension and replaces any earlier player, then play restarts it once or
 * in a loop.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
	private Player player = null; // 声明Player类
	private InputStream stream = null; // 输入流
	private String mimeType = null; //播放音频类型 MIDI音频文件 audio/midi，WAV格式即audio/X-wav
	private boolean looping = false;

	public SoundPlayer()
	{
		player = null; // 初始化Player
	}

	//加载音频
	public void load(String path)
	{
		stream = path.getClass().getResourceAsStream(path);
		if (stream == null)
		{
			System.out.println("媒体资源为空");
			return;
		}
		// Any other extension keeps the previous mimeType, which is null on the first load.
		if(path.endsWith(".wav"))
		{
			mimeType = "audio/X-wav";
		}
		else if(path.endsWith(".mid"))
		{
			mimeType = "audio/midi";
		}
		
		createPlayer();
	}
	
	private void createPlayer()
	{
		try{
			if (player != null)
			{
				player.stop(); // 停止当前Player上的数据
				player.close(); // 关闭Player
				player = null; // Player为空
				System.gc(); // 强制系统进行垃圾回收
			}
			player = Manager.createPlayer(stream, mimeType); // 创建新的Player		    
			stream = null; // 输入流为空
		}
		catch (Exception e)
		{
			// If creation fails the stream is closed and player may stay null, so play() then does
			// nothing.
			try { stream.close(); } catch (Exception x) {}
		}
	}
	
	public void play()
	{
		if (player == null) return; // no player was created, so there is nothing to play
		try{
			player.stop();
			
		} catch (Exception e)
		{
		}
		// The flag is read on each play, so setLooping must come before play; -1 repeats forever.
		if(looping)
		{
			this.player.setLoopCount(-1);
		}
		else
		{
			this.player.setLoopCount(1);
		}
		try
		{
			player.start();		//开始播放
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void stop()
	{
		 
		if (player != null && player.getState() == Player.STARTED)
		{
			try
			{
				player.stop();
			} catch (Exception e)
			{
				
			}
		}		
	}
	
	public void setLooping(boolean loop)
	{
		if (loop)
		{
			this.looping = true;
		}
		else
		{
			this.looping = false;
		}
	}
	
	public void close()
	{
		if (player != null) player.close();
		player = null;
	}

}
