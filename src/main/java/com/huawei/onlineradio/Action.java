package com.huawei.onlineradio;

/**
 * App-wide state of the player's actions.
 */
public class Action
{
	public static boolean isOnline = false;
}
