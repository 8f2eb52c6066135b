/*
 * Records from the microphone into the file at MediaPath and plays that file back, one or the
 * other at a time: tapping Record or Play/Stop in onClick starts the action when its field is null
 * and stops it otherwise. StartRecording stops any playback first, and StartPlaying refuses to
 * start while recording. While a recording runs, a one-second timer refreshes the elapsed time.
 * After each recording, and when a path is set, SetHasReturnValue follows whether the file exists.
 * Closing the view stops both.
 */
package libs.warptec.Views;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import libs.warptec.Interop.DeviceFeatureInteroperation;
import libs.warptec.R;

/**
 * Modal view that records a voice message (AMR) to MediaPath, plays it back and shows the length
 * of the recording; "use" hands the recording to the form.
 */
public class AudioRecorderView extends UserInteractionModalView implements MediaPlayer.OnCompletionListener {

	/**
	 * SetMediaPath must run before anything that calls MediaExists, since new File(null) throws.
	 */
	private String _mediaPath = null;
	/**
	 * Non-null exactly while a recording runs; onClick uses that to choose start or stop.
	 */
	private MediaRecorder _recorder = null;
	/**
	 * Non-null exactly while a playback runs, with the same use in onClick.
	 */
	private MediaPlayer _player = null;
	/**
	 * Wall-clock milliseconds at which the current recording started, read by the timer.
	 */
	private long _recordStart = 0;

	public AudioRecorderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returns null when the layout cannot be inflated or its root is no AudioRecorderView.
	 */
	public static AudioRecorderView FromXml(Activity activity, int layoutId) {
		AudioRecorderView v = null;
		try {
			// A root of another type makes the cast throw, which the catch logs, and the method
			// then returns null.
			v = (AudioRecorderView) LayoutInflater.from(activity).inflate(layoutId, null);
			v._activity = activity;
		} catch (Exception exc) { Log.e("AudioRecorderView", "EXC"); exc.printStackTrace(); }
		return v;
	}

	/**
	 * The recording is made here, with no other activity, so the activity is not needed.
	 */
	public void SetDfiActivity(DeviceFeatureInteroperation.DFIEnabledActivity dfiActivity) {
	}

	/**
	 * The file the recording goes to; an existing one is offered at once.
	 */
	public void SetMediaPath(String path) {
		_mediaPath = path;
		// A file already there can be used without recording again.
		if (MediaExists()) SetHasReturnValue(true);
	}

	public String MediaPath() {
		return _mediaPath;
	}

	public boolean MediaExists() {
		return new File(_mediaPath).exists();
	}

	protected TextView ButtonRecord() {
		return (TextView) findViewById(R.id.AudioRecorderView_Record);
	}

	protected TextView ButtonPlayStop() {
		return (TextView) findViewById(R.id.AudioRecorderView_PlayStop);
	}

	@Override
	protected View ButtonDismiss() {
		// The title view doubles as the dismiss button.
		return TitleView();
	}

	@Override
	protected View ButtonUseAndDismiss() {
		return findViewById(R.id.UserInteractionModalView_UseAndDismiss);
	}

	@Override
	protected void LoadView() {
	}

	@Override
	protected void ViewDidLoad() {
	}

	@Override
	protected void ViewDidAppear() {
		ConfigureWarptecSymbolsButton(ButtonPlayStop(), 55.0f);
		ButtonPlayStop().setText(">");
		ButtonPlayStop().setOnClickListener(this);
		ButtonRecord().setOnClickListener(this);
	}

	@Override
	protected boolean ViewShouldDisappear() {
		// Both stops return at once when nothing runs, so the view can always close.
		StopRecording();
		StopPlaying();
		return true;
	}

	@Override
	protected void UpdateTimerFired() {
		// Whole seconds since the start, shown as minutes and two-digit seconds; 125 s gives
		// "2:05".
		long s = (System.currentTimeMillis() - _recordStart) / 1000;
		((TextView) findViewById(R.id.AudioRecorderView_DurationDisplay)).setText(String.format("%d:%02d", s / 60, s % 60));
	}

	@Override
	public void onClick(View v) {
		if (v == ButtonRecord()) {
			if (_recorder == null) StartRecording();
			else StopRecording();
		} else if (v == ButtonPlayStop()) {
			if (_player == null) StartPlaying();
			else StopPlaying();
		} else {
			super.onClick(v);
		}
	}

	private void StartRecording() {
		// Releases any playback first, so the two never run together.
		StopPlaying();
		try {
			_recorder = new MediaRecorder();
			_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// MediaRecorder needs this order: source, then format, then encoder, then output file,
			// then prepare and start.
			_recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			_recorder.setOutputFile(_mediaPath);
			_recorder.prepare();
			_recorder.start();
			// Taken after start() succeeds, so the shown time counts from the actual start.
			_recordStart = System.currentTimeMillis();
			ButtonRecord().setText("Stopp");
			// Calls UpdateTimerFired every 1000 ms until StopRecording ends it.
			StartPeriodicUpdates(1000);
		} catch (Exception e) {
			Log.e("AudioRecorderView", "cannot record");
			_recorder.release();
			_recorder = null;
		}
	}

	private void StopRecording() {
		if (_recorder == null) return;
		StopPeriodicUpdates();
		// stop() can throw, for instance when nothing was captured; the exception is ignored so
		// the release below still runs.
		try { _recorder.stop(); } catch (Exception e) { }
		_recorder.release();
		_recorder = null;
		ButtonRecord().setText("Aufnehmen");
		// Use is enabled only if the recording left a file.
		SetHasReturnValue(MediaExists());
	}

	private void StartPlaying() {
		// Does nothing while recording or when there is no file yet.
		if (_recorder != null || !MediaExists()) return;
		try {
			_player = new MediaPlayer();
			_player.setDataSource(_mediaPath);
			_player.setOnCompletionListener(this);
			_player.prepare();
			_player.start();
			ButtonPlayStop().setText("S");
		} catch (Exception e) {
			// Releases a half-built player and resets the button, leaving the view idle.
			StopPlaying();
		}
	}

	private void StopPlaying() {
		if (_player == null) return;
		_player.release();
		_player = null;
		ButtonPlayStop().setText(">");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The end of playback returns the button to its play state.
		StopPlaying();
	}
}
