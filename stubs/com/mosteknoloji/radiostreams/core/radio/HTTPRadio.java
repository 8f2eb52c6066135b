/*
 * Stand-in for the outside library com.mosteknoloji.radiostreams.core.radio, written from this
 * project's callers. HTTPRadio has the constructor HTTPRadio(URI) and Radio's members. play()
 * opens the stream over HTTP (Icy-MetaData: 1), reports CONNECTING, BUFFERING, PLAYING and
 * STOPPED or ERROR, and each new ICY StreamTitle. The audio bytes are read and dropped: decoding
 * and sounding them is the device's part and is not rebuilt here.
 * A desktop JVM's HttpURLConnection refuses an "ICY 200 OK" status line (Android's accepts it), so
 * servers in tests answer with HTTP/1.x.
 */
package com.mosteknoloji.radiostreams.core.radio;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * An http:// or https:// stream, with ICY metadata when the server sends icy-metaint.
 */
public class HTTPRadio extends Radio
{
	private static final int TIMEOUT_MS = 15000;

	private volatile HttpURLConnection connection = null;

	public HTTPRadio(URI uri) throws ProtocolException
	{
		super(uri);
	}

	@Override
	public void play()
	{
		if(paused)
			return;
		HttpURLConnection conn = null;
		try
		{
			changeState(RadioState.RADIO_STATE_CONNECTING);
			int metaint;
			InputStream in;
			try
			{
				conn = (HttpURLConnection) uri.toURL().openConnection();
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				conn.setRequestProperty("Icy-MetaData", "1");
				connection = conn;
				if(paused)
					return;
				int code = conn.getResponseCode();
				if(code < 200 || code > 299)
					throw new IOException("HTTP " + code);
				metaint = conn.getHeaderFieldInt("icy-metaint", 0);
				in = conn.getInputStream();
			}
			catch(Exception e)
			{
				fail(RadioError.RADIO_ERROR_FILE_STREAM_OPEN);
				return;
			}
			changeState(RadioState.RADIO_STATE_BUFFERING);
			byte[] buf = new byte[8192];
			int untilMeta = metaint;
			boolean playing = false;
			String title = null;
			while(!paused)
			{
				int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length);
				if(n < 0)
					break;
				if(n > 0 && !playing)
				{
					playing = true;
					changeState(RadioState.RADIO_STATE_PLAYING);
				}
				// The audio bytes in buf are dropped here.
				if(metaint > 0 && (untilMeta -= n) == 0)
				{
					untilMeta = metaint;
					int len = in.read();
					if(len < 0)
						break;
					String t = readStreamTitle(in, len * 16);
					if(null != t && !t.isEmpty() && !t.equals(title))
					{
						title = t;
						changeTitle(t);
					}
				}
			}
			// End of the stream; after pause() this reaches no listener.
			changeState(RadioState.RADIO_STATE_STOPPED);
		}
		catch(Exception e)
		{
			fail(RadioError.RADIO_ERROR_NETWORK_ERROR);
		}
		finally
		{
			connection = null;
			if(null != conn)
			{
				try{ conn.disconnect(); }catch(Throwable t){}
			}
		}
	}

	@Override
	public void pause()
	{
		super.pause();
		HttpURLConnection conn = connection;
		if(null != conn)
		{
			try{ conn.disconnect(); }catch(Throwable t){}
		}
	}

	/**
	 * Reads one ICY metadata block of the given length (its length byte times 16) and returns its
	 * StreamTitle, or null when the block is empty or has none.
	 */
	private static String readStreamTitle(InputStream in, int length) throws IOException
	{
		byte[] block = new byte[length];
		int got = 0;
		while(got < block.length)
		{
			int n = in.read(block, got, block.length - got);
			if(n < 0)
				throw new EOFException("The stream ended inside ICY metadata");
			got += n;
		}
		String text = new String(block, StandardCharsets.UTF_8);
		int start = text.indexOf("StreamTitle='");
		if(start < 0)
			return null;
		start += "StreamTitle='".length();
		int end = text.indexOf("';", start);
		if(end < 0)
			end = text.lastIndexOf('\'');
		if(end < start)
			end = text.length();
		return text.substring(start, end).replace("\0", "").trim();
	}
}
