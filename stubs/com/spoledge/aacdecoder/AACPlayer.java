/*
 * Stand-in for the outside library com.spoledge.aacdecoder (not served by any registry), written
 * from this project's callers. Members: the static flag parseIcyMetadata, AACPlayer(),
 * setPlayerCallback, setMetadataListener, play(url) and stop().
 * play(url) opens the URL over HTTP, reports the player states through PlayerCallback and each new
 * ICY StreamTitle through MetadataChanged. The audio bytes are read and dropped: decoding and
 * sounding AAC is the device's part and is not rebuilt here.
 * A desktop JVM's HttpURLConnection refuses the status line "ICY 200 OK" of Shoutcast servers
 * (Android's accepts it), so such a stream is asked for again over a plain socket.
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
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
	private volatile Socket socket = null;
	private int icyMetaint = 0;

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
				int code = -1;
				try
				{
					code = conn.getResponseCode();
				}
				catch(IOException notHttp)
				{
				}
				if(code != -1 && (code < 200 || code > 299))
					throw new IOException("HTTP " + code + " from " + url);
				InputStream in = code == -1 ? openIcy(new URL(url), icy) : conn.getInputStream();
				int metaint = icy ? (code == -1 ? icyMetaint : conn.getHeaderFieldInt("icy-metaint", 0)) : 0;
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
			closeSocket();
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
		closeSocket();
	}

	private void closeSocket()
	{
		Socket s = socket;
		if(null != s)
		{
			try{ s.close(); }catch(Throwable t){}
		}
	}

	/**
	 * Asks for the stream over a plain socket and accepts the status line "ICY 2xx"; returns the
	 * stream after the head and keeps its icy-metaint.
	 */
	private InputStream openIcy(URL url, boolean icy) throws IOException
	{
		Socket s = new Socket();
		socket = s;
		s.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), TIMEOUT_MS);
		s.setSoTimeout(TIMEOUT_MS);
		String head = "GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n" + (icy ? "Icy-MetaData: 1\r\n" : "") + "\r\n";
		s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = new BufferedInputStream(s.getInputStream());
		String line = readLine(in);
		if(!line.matches("ICY 2\\d\\d.*"))
			throw new IOException("Not a stream: " + line);
		while(!(line = readLine(in)).isEmpty())
		{
			if(line.toLowerCase().startsWith("icy-metaint:"))
				icyMetaint = Integer.parseInt(line.substring(12).trim());
		}
		return in;
	}

	private static String readLine(InputStream in) throws IOException
	{
		StringBuilder line = new StringBuilder();
		int c;
		while((c = in.read()) != '\n')
		{
			if(c < 0)
				throw new EOFException("The stream ended inside its head");
			line.append((char)c);
		}
		return line.toString().trim();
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
