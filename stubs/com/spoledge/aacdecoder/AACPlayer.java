/*
 * Stand-in for the outside library com.spoledge.aacdecoder (not served by any registry), written
 * from this project's callers. Members: the static flag parseIcyMetadata, AACPlayer(),
 * setPlayerCallback, setMetadataListener, play(url) and stop().
 * play(url) opens the URL over HTTP, reports the player states through PlayerCallback and each new
 * ICY StreamTitle through MetadataChanged. The audio bytes are read and dropped: decoding and
 * sounding AAC is the device's part and is not rebuilt here.
 * A desktop JVM's HttpURLConnection refuses an "ICY 200 OK" status line (Android's accepts it), so
 * servers in tests answer with HTTP/1.x.
 */
package com.spoledge.aacdecoder;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plays one stream per call of play(), which blocks until stop(), the end of the stream or a failure.
 */
public class AACPlayer
{
	/** When true, play() asks for ICY metadata (Icy-MetaData: 1) and reports StreamTitle changes. */
	public static boolean parseIcyMetadata = false;

	private static final int TIMEOUT_MS = 15000;

	private volatile PlayerCallback callback = null;
	private volatile MetadataChanged metadataListener = null;
	private volatile boolean stopped = false;
	private volatile HttpURLConnection connection = null;

	public AACPlayer()
	{
	}

	public void setPlayerCallback(PlayerCallback cb)
	{
		callback = cb;
	}

	public void setMetadataListener(MetadataChanged listener)
	{
		metadataListener = listener;
	}

	/**
	 * Opens the stream and reads it until stop() or its end. Calls playerStarted once when audio
	 * arrives, then ends with exactly one of playerStopped (stop or end of stream) and
	 * playerException (failure, or a stream with no audio). A stop() made before play() makes it
	 * return at once with playerStopped.
	 */
	public void play(String url) throws Exception
	{
		boolean started = false;
		Throwable failure = null;
		HttpURLConnection conn = null;
		try
		{
			boolean icy = parseIcyMetadata;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			if(icy)
				conn.setRequestProperty("Icy-MetaData", "1");
			connection = conn;
			if(!stopped)
			{
				int code = conn.getResponseCode();
				if(code < 200 || code > 299)
					throw new IOException("HTTP " + code + " from " + url);
				int metaint = icy ? conn.getHeaderFieldInt("icy-metaint", 0) : 0;
				InputStream in = conn.getInputStream();
				byte[] buf = new byte[8192];
				int untilMeta = metaint;
				String title = null;
				while(!stopped)
				{
					int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length);
					if(n < 0)
						break;
					if(n > 0 && !started && !stopped)
					{
						started = true;
						PlayerCallback cb = callback;
						if(null != cb)
							cb.playerStarted();
					}
					// The audio bytes in buf are dropped here.
					if(metaint > 0 && (untilMeta -= n) == 0)
					{
						untilMeta = metaint;
						int len = in.read();
						if(len < 0)
							break;
						String t = readStreamTitle(in, len * 16);
						if(null != t && !t.isEmpty() && !t.equals(title) && !stopped)
						{
							title = t;
							MetadataChanged l = metadataListener;
							if(null != l)
								l.AACPlayerChangedMetadata(t);
						}
					}
				}
				if(!started && !stopped)
					throw new EOFException("The stream ended before any audio from " + url);
			}
		}
		catch(Throwable t)
		{
			failure = t;
		}
		finally
		{
			connection = null;
			if(null != conn)
			{
				try{ conn.disconnect(); }catch(Throwable t){}
			}
		}
		PlayerCallback cb = callback;
		if(null == cb)
			return;
		if(null != failure && !stopped)
			cb.playerException(failure);
		else
			cb.playerStopped(100);
	}

	/** Makes play() return; callable from any thread, does not block, may be called again. */
	public void stop()
	{
		stopped = true;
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
