package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI 音樂播放器
 * Without a sound device the player cannot be opened: every call then does nothing, so the game
 * carries on silently.
 */
public class MusicPlayer
{
	/** 目前音量, 0 to 96 in steps of 16 */
	public static int volume = 96;

	public String path;
	private Player player;

	/**
	 * @param path MIDI 資源路徑
	 */
	public MusicPlayer(String path)
	{
		this.path = path;
		open();
	}

	private void open()
	{
		try
		{
			this.player = Manager.createPlayer(getClass().getResourceAsStream(this.path), "audio/midi");
			this.player.realize();
			setVolume(volume);
		}
		catch (Exception e)
		{
			this.player = null;
		}
	}

	/**
	 * A closed player is opened again first, as play() does, so a track resumed after close()
	 * keeps its loop count.
	 * @param count 播放次數, -1 不停重播
	 */
	public void setLoopCount(int count)
	{
		if (this.player == null)
		{
			open();
		}
		try
		{
			this.player.setLoopCount(count);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * 播放; a closed player is opened again, so play() after close() resumes the track.
	 */
	public void play()
	{
		if (this.player == null)
		{
			open();
		}
		try
		{
			this.player.start();
		}
		catch (Exception e)
		{
		}
	}

	public void stop()
	{
		try
		{
			this.player.stop();
		}
		catch (Exception e)
		{
		}
	}

	public void close()
	{
		try
		{
			this.player.close();
		}
		catch (Exception e)
		{
		}
		this.player = null;
	}

	/**
	 * @param level 音量 0 到 96
	 */
	public void setVolume(int level)
	{
		volume = level;
		try
		{
			((VolumeControl) this.player.getControl("VolumeControl")).setLevel(level);
		}
		catch (Exception e)
		{
		}
	}
}
