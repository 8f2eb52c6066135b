package libs.warptec.Interop;

/**
 * Receives the alarm clock's alarms. TodoResumePlayback is set when an alarm started the app, so
 * that the radio plays again even after the user had stopped it.
 */
public class AlarmReceiver
{
	public static boolean TodoResumePlayback = false;
}
