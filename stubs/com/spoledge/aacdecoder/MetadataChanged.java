/*
 * Stand-in for the outside library com.spoledge.aacdecoder (not served by any registry), written
 * from this project's callers. MetadataChanged has the one method VCPlayer implements,
 * AACPlayerChangedMetadata. The stand-in AACPlayer reads the audio and drops it; only the ICY
 * stream title is passed on.
 */
package com.spoledge.aacdecoder;

/**
 * Receives each new ICY StreamTitle (without its quotes) from the thread running play().
 */
public interface MetadataChanged
{
	public void AACPlayerChangedMetadata(String metadata);
}
