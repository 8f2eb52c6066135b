/*
 * Stand-in for the outside library com.mosteknoloji.radiostreams.core.radio, written from this
 * project's callers. IcyMetadata carries the one field RadioTunes_Streamer reads, radioTitle.
 * The stand-in radios read the audio and drop it; only the ICY stream title is passed on.
 */
package com.mosteknoloji.radiostreams.core.radio;

/**
 * One ICY metadata update of a stream.
 */
public class IcyMetadata
{
	/** The StreamTitle value, without its quotes. */
	public String radioTitle;

	public IcyMetadata(String radioTitle)
	{
		this.radioTitle = radioTitle;
	}
}
