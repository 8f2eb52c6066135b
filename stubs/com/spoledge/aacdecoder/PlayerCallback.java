/*
 * Stand-in for the outside library com.spoledge.aacdecoder (not served by any registry), written
 * from this project's callers. PlayerCallback has the four methods AACStreamer implements:
 * playerStarted, playerPCMFeedBuffer, playerStopped and playerException. The stand-in AACPlayer
 * reads the audio and drops it, so playerPCMFeedBuffer is never called.
 */
package com.spoledge.aacdecoder;

/**
 * Receives the player's state changes; every call may come from the thread running play().
 */
public interface PlayerCallback
{
	/** Called once, when the stream is open and the first audio bytes have arrived. */
	public void playerStarted();

	/** Buffer state; the stand-in never calls it. */
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs);

	/** Called once when play() ends on stop() or at the end of the stream. */
	public void playerStopped(int perf);

	/** Called once, as the last call, when opening or reading the stream fails. */
	public void playerException(Throwable t);
}
