/*
 * Stand-in for the outside library com.mosteknoloji.radiostreams.core.radio, written from this
 * project's callers. MMSRadio has the constructor MMSRadio(URI) and Radio's members. There is no
 * MMS support here: play() reports RADIO_STATE_ERROR with RADIO_ERROR_FILE_STREAM_OPEN and reads
 * no audio.
 */
package com.mosteknoloji.radiostreams.core.radio;

import java.net.ProtocolException;
import java.net.URI;

/**
 * An mms:// stream; it cannot be opened here, so play() always reports an error.
 */
public class MMSRadio extends Radio
{
	public MMSRadio(URI uri) throws ProtocolException
	{
		super(uri);
	}

	@Override
	public void play()
	{
		Fail(RadioError.RADIO_ERROR_FILE_STREAM_OPEN);
	}
}
