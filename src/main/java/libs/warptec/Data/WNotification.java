package libs.warptec.Data;

/**
 * A notification as WNotificationCenter hands it to its receivers.
 */
public class WNotification
{
	public String Name = null;
	public Object Sender = null;
	public Object UserInfo = null;

	public WNotification()
	{
	}

	public WNotification(String name, Object sender, Object userInfo)
	{
		Name = name;
		Sender = sender;
		UserInfo = userInfo;
	}
}
