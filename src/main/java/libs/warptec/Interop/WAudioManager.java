package libs.warptec.Interop;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.util.ArrayList;

import libs.warptec.Data.WNotification;
import libs.warptec.Helpers.I_MethodsForAudioKeys;

/**
 * Android Interop class.
 * 
 * Deals with all kinds of Audio related operations that need to be done 
 * within the context of an activity (everything that could also be done
 * without a shared instance of this class can be found in the AudioManager int
 * the Android SDK).
 * 
 */
public class WAudioManager implements 
		AudioManager.OnAudioFocusChangeListener, 
		SeekBar.OnSeekBarChangeListener, 
		I_MethodsForAudioKeys 
{

	/**
	 * Callback protocol for audio manager to call listeners on audio focus related
	 * events.
	 * 
	 * Implement this protocol for all classes that need to listen to audio focus
	 * requests and are time/space critical.
	 */
	public static interface FocusListener {
		/**
		 * tell the listing class that audio focus has been obtained
		 */
		public void AudioFocusObtained();
		/**
		 * tell the listing class that audio focus is lost
		 */
		public void AudioFocusLost();
	}

	public static final WNotification NotificationVolumeSeekbarMoved = new WNotification("NotificationVolumeSeekbarMoved", null, null);

	private static ArrayList<FocusListener> _listeners = new ArrayList<FocusListener>();

	/**
	 * Points at the most recently constructed instance.
	 */
	public static WAudioManager shared = null;

	private static boolean _hasAudioFocus = false;
	private AudioManager am = null;
	private SeekBar _seekBar = null;
	private final ArrayList<SeekBar> _seekBarStack = new ArrayList<SeekBar>();
	
	public WAudioManager(Context context) {
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		shared = this;
	}

	public AudioManager audioManager() {
		return am;
	}

	public boolean HasAudioFocus() {
		return _hasAudioFocus;
	}

	/**
	 * Max is set before progress because setProgress clamps to the current max. The listener is
	 * attached last. Programmatic changes arrive with fromUser false, so they never write the
	 * volume back.
	 */
	public void SynchronizeSeekBar() {
		if (_seekBar != null) {
			try {
				_seekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			} catch (Throwable e) {}
			try {
				_seekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));
			} catch (Throwable e) {}
			try {
				_seekBar.setOnSeekBarChangeListener(this);
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Pops the most recently pushed bar. With an empty stack, get(-1) throws and is swallowed, so
	 * the current bar is just resynchronised. remove(Object) drops the first equal entry, which is
	 * not the top if the same bar was pushed twice.
	 */
	public void RestoreFormerSeekBar() {
		try {
			_seekBar.setOnSeekBarChangeListener(null);
		} catch (Exception e) {}
		try {
			_seekBar = _seekBarStack.get(_seekBarStack.size() - 1);
			_seekBarStack.remove(_seekBar);
		} catch (Exception e) {}
		SynchronizeSeekBar();
	}
	
	/**
	 * The previous bar is pushed and detached, so only the active bar changes the volume.
	 */
	public void SynchronizeWithSeekBar(SeekBar sb) {
		if (_seekBar != null) {
			_seekBarStack.add(_seekBar);
			try {
				_seekBar.setOnSeekBarChangeListener(null);
			} catch (Throwable e) {}
		}
		_seekBar = sb;
		SynchronizeSeekBar();
	}
	
	/**
	 * The list is static and shared by all instances; duplicates are ignored.
	 */
	public void AddAudioFocusListener(FocusListener L) {
		if (!_listeners.contains(L))
			_listeners.add(L);
	}

	public void RemoveAudioFocusListener(FocusListener L) {
		if (_listeners.contains(L))
			_listeners.remove(L);
	}
	/**
	 * tell listeners about audio focus following an asynchronous call of this method
	 * 
	 * @param success Depending on this flag, listeners will receive either AudioFocusObtained or AudioFocusLost
	 */
	private void _tellListeners(boolean success) {
		// An exception from one listener ends the loop, so later listeners are not called for that
		// event.
		try {
			if (success)
				for (int i = 0; i < _listeners.size(); i++) {
					_listeners.get(i).AudioFocusObtained();
				}
			else
				for (int i = 0; i < _listeners.size(); i++) {
					_listeners.get(i).AudioFocusLost();
				}
		} catch(Throwable t) {}
	}
	
	public void RemoveAllFocusListeners() {
		_listeners = new ArrayList<WAudioManager.FocusListener>();
	}
	
	public void ObtainAudioFocus() {
		// Only a granted request notifies listeners; a failed request notifies nobody.
		int result = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 
			_tellListenersAsync(true);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only permanent gain and loss are forwarded; transient loss and ducking changes are
		// ignored.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)  
			_tellListenersAsync(true);
		else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)  
			_tellListenersAsync(false);
	}

	private void _tellListenersAsync(boolean success) {
		_hasAudioFocus = success;
		try {
			// The Handler binds to the calling thread's Looper. On a thread without one it throws,
			// the error is swallowed, and no listener hears of the change. The 100 ms delay runs
			// callbacks after the current call returns.
			Handler h = new Handler();
			Runnable rn;
			if (success) {
				rn = new Runnable() {
					@Override
					public void run() {
						_tellListeners(true);
					}
				};
			} else {
				rn = new Runnable() {
					@Override
					public void run() {
						_tellListeners(false);
					}
				};
			}
			h.postDelayed(rn, 100);
		} catch (Throwable e) {}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags change the volume. Flags 0 show no system volume UI and play no sound.
		// The notification is posted before the volume is set.
		if(fromUser) {
			WNotificationCenter.PostNotification(NotificationVolumeSeekbarMoved);
			try {
				am.setStreamVolume(
						AudioManager.STREAM_MUSIC, 
						progress, 
						0
						);
			} catch (Throwable e) {}
		}
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Resynchronises the shared instance's bar, not necessarily this one's, on both press and
		// release. Other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			WAudioManager.shared.SynchronizeSeekBar();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
			WAudioManager.shared.SynchronizeSeekBar();
			return true;
		}
		return false;
	}

}
