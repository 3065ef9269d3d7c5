/*
 * Plays a looping MIDI resource picked by a small track id, using the MIDP media API. play maps
 * the id to a resource path with trackPath, closes the previous player and stream, then creates,
 * realizes and sets the volume of a new player. start must follow for sound to begin. When enabled
 * is false, both play and start close the player instead.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 背景音乐管理类，控制游戏背景音乐的播放
public final class BackgroundMusic {

    /** 播放器 */
    public Player player;
    
    /** 音频流 */
    public InputStream midiStream;
    
    /** 当前曲目ID */
    public byte currentTrack = 0;
    
    /** 是否启用 */
    public boolean enabled = true;
    
    /** 音量控制 */
    public VolumeControl volumeControl;
    
    /** 音量 */
    public byte volumeLevel = 2;

    /**
     * 播放指定曲目
     * 
     * @param track 曲目ID
     */
    public final void play(byte track) {
        String midiPath = trackPath(track);
        if (player != null) {
            // The previous player is closed before the field is overwritten, so its resources are
            // released rather than left held by an unreachable player.
            player.close();
        }
        try {
            if (midiStream != null) midiStream.close();
            if (enabled) {
                midiStream = getClass().getResourceAsStream(midiPath);
                player = Manager.createPlayer(midiStream, "audio/midi");
                // Realizing before applyVolume lets getControl return the volume control; the
                // player is not started here.
                player.realize();
                applyVolume(volumeLevel);
                // A loop count of 10 plays the track ten times in total, not endlessly.
                player.setLoopCount(10);
            } else {
                player.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString() + "back");
        }
    }

    /**
     * 获取曲目路径
     * 
     * @param track 曲目ID
     * @return 曲目路径
     */
    public final String trackPath(byte track) {
        String trackPath = "";
        // Ids 2, 3 and 4 share one file; any other id returns the initial empty value.
        switch (track) {
            case 0:
                trackPath = "/start.mid";
                break;
            case 1:
                trackPath = "/main.mid";
                break;
            case 2:
                trackPath = "/war.mid";
                break;
            case 3:
                trackPath = "/war.mid";
                break;
            case 4:
                trackPath = "/war.mid";
        }
        return trackPath;
    }

    /** 启动音乐播放 */
    public final void start() {
        try {
            if (enabled) {
                player.start();
            } else {
                player.close();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * 应用音量设置
     * @param level 音量级别
     */
    public final void applyVolume(byte level) {
        // In the media API the closed state is 0, so volume is set only on a player that is not
        // closed. The level maps linearly onto the 0–100 scale: the default 2 gives 20 + 2*20 =
        // 60, and 4 gives 100.
        if (player.getState() > 0) {
            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(20 + level * 20);
	    }
    }
    
}
