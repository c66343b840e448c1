/*
 * Loads short sound effects into a SoundPool under app-level codes and plays them at the music
 * stream's current volume. init must run before play, which returns early while no pool exists;
 * release frees the pool.
 */
package qtec.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Collection;
import java.util.HashMap;

import qtec.Fivetwo.R;

public class QSoundMgr {

	public static final String TAG = "QSoundManager";

	public static final int SOUND_ORDER_OK = 1;

	/**
	 * Flat pairs of sound code then raw resource id, read two entries at a time by init.
	 */
	int[] soundRes = {SOUND_ORDER_OK, R.raw.sound_order_ok};


	private HashMap<Integer, Integer> m_SoundPoolMap;
	private final int SOUNDPOOL_STREAMS = 4;

	private Context m_Context = null;

	private SoundPool m_SoundPool = null;

	public void init(Context context) {
		m_Context = context;
		// Frees any pool from an earlier init before creating a new one.
		release();
		m_SoundPool = new SoundPool(SOUNDPOOL_STREAMS, AudioManager.STREAM_MUSIC, 0);
		// Maps each code to the id SoundPool.load returns; two entries give length >> 1 = one
		// load.
		m_SoundPoolMap = new HashMap<Integer, Integer>();

		//按类型加载相应的声音文件，并保存到m_SoundPoolMap中
		for (int index = 0; index < soundRes.length >> 1; index++)
			m_SoundPoolMap.put(soundRes[index * 2], m_SoundPool.load(m_Context, soundRes[index * 2 + 1], 1));
	}

	//播放音乐
	public void play(int soundId) {
		if (m_SoundPool == null)
			return;
		AudioManager audioManager = (AudioManager) m_Context.getSystemService(Context.AUDIO_SERVICE);
		int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Codes that were never loaded give null and play nothing.
		Integer value = m_SoundPoolMap.get(soundId);
		if (value != null) {
			m_SoundPool.setLoop(value, 0);//设置播放无循环
			m_SoundPool.play(value, streamVolume, streamVolume, 1, 0, 1.0f);
		}
	}

	//卸载音频资源
	public void unload() {
		Collection<Integer> valueCollection = null;
		if (m_SoundPoolMap != null) {
			valueCollection = m_SoundPoolMap.values();
			for (Integer soundId : valueCollection)
				m_SoundPool.unload(soundId);
			// Nulling the map makes a repeated unload do nothing.
			m_SoundPoolMap = null;
		}
	}

	//释放音频管理器
	public void release() {
		if (m_SoundPool != null) {
			m_SoundPool.release();
			m_SoundPool = null;
		}
	}


}
