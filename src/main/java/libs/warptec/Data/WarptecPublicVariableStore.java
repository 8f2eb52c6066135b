package libs.warptec.Data;

import libs.warptec.Interop.WNotificationCenter;

/**
 * Public variables of the app that anyone may observe: setting one posts a WNotification named
 * after it, with the new value as UserInfo.
 */
public class WarptecPublicVariableStore
{
	public static void SetVariable(String name, Object value, Object sender)
	{
		WNotificationCenter.PostNotification(name, sender, value);
	}
}
