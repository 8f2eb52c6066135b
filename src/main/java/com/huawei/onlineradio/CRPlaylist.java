package com.huawei.onlineradio;

/**
 * The flag that VCPlayer sets to cancel a playlist load when its page disappears. Nothing in the
 * app starts such a load, so VCPlayer's playlistLoader stays null.
 */
public class CRPlaylist
{
	public boolean Cancel = false;
}
