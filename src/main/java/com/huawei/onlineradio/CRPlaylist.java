package com.huawei.onlineradio;

import libs.warptec.ChainRunnables.ChainRunnable;

/**
 * Loader of the player's playlist; a set Cancel tells it to stop.
 */
public class CRPlaylist extends ChainRunnable
{
	public boolean Cancel = false;
}
