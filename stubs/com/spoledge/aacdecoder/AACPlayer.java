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

	private static final int kTimeoutMs = 15000;

	private volatile PlayerCallback _callback = null;
	private volatile MetadataChanged _metadataListener = null;
	private volatile boolean _stopped = false;
	private volatile HttpURLConnection _connection = null;
	private volatile Socket _socket = null;
	private int _icyMetaint = 0;

	public AACPlayer()
	{
	}

	public void setPlayerCallback(PlayerCallback cb)
	{
		_callback = cb;
	}

	public void setMetadataListener(MetadataChanged listener)
	{
		_metadataListener = listener;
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
			conn.setConnectTimeout(kTimeoutMs);
			conn.setReadTimeout(kTimeoutMs);
			if(icy)
				conn.setRequestProperty("Icy-MetaData", "1");
			_connection = conn;
			if(!_stopped)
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
				InputStream in = code == -1 ? OpenIcy(new URL(url), icy) : conn.getInputStream();
				int metaint = icy ? (code == -1 ? _icyMetaint : conn.getHeaderFieldInt("icy-metaint", 0)) : 0;
				byte[] buf = new byte[8192];
				int untilMeta = metaint;
				String title = null;
				while(!_stopped)
				{
					int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length);
					if(n < 0)
						break;
					if(n > 0 && !started && !_stopped)
					{
						started = true;
						PlayerCallback cb = _callback;
						if(cb != null)
							cb.playerStarted();
					}
					// The audio bytes in buf are dropped here.
					if(metaint > 0 && (untilMeta -= n) == 0)
					{
						untilMeta = metaint;
						int len = in.read();
						if(len < 0)
							break;
						String t = ReadStreamTitle(in, len * 16);
						if(t != null && !t.isEmpty() && !t.equals(title) && !_stopped)
						{
							title = t;
							MetadataChanged l = _metadataListener;
							if(l != null)
								l.AACPlayerChangedMetadata(t);
						}
					}
				}
				if(!started && !_stopped)
					throw new EOFException("The stream ended before any audio from " + url);
			}
		}
		catch(Throwable t)
		{
			failure = t;
		}
		finally
		{
			_connection = null;
			CloseSocket();
			if(conn != null)
			{
				try{ conn.disconnect(); }catch(Throwable t){}
			}
		}
		PlayerCallback cb = _callback;
		if(cb == null)
			return;
		if(failure != null && !_stopped)
			cb.playerException(failure);
		else
			cb.playerStopped(100);
	}

	/** Makes play() return; callable from any thread, does not block, may be called again. */
	public void stop()
	{
		_stopped = true;
		HttpURLConnection conn = _connection;
		if(conn != null)
		{
			try{ conn.disconnect(); }catch(Throwable t){}
		}
		CloseSocket();
	}

	private void CloseSocket()
	{
		Socket s = _socket;
		if(s != null)
		{
			try{ s.close(); }catch(Throwable t){}
		}
	}

	/**
	 * Asks for the stream over a plain socket and accepts the status line "ICY 2xx"; returns the
	 * stream after the head and keeps its icy-metaint.
	 */
	private InputStream OpenIcy(URL url, boolean icy) throws IOException
	{
		Socket s = new Socket();
		_socket = s;
		s.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), kTimeoutMs);
		s.setSoTimeout(kTimeoutMs);
		String head = "GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n" + (icy ? "Icy-MetaData: 1\r\n" : "") + "\r\n";
		s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
		InputStream in = new BufferedInputStream(s.getInputStream());
		String line = ReadLine(in);
		if(!line.matches("ICY 2\\d\\d.*"))
			throw new IOException("Not a stream: " + line);
		while(!(line = ReadLine(in)).isEmpty())
		{
			if(line.toLowerCase().startsWith("icy-metaint:"))
				_icyMetaint = Integer.parseInt(line.substring(12).trim());
		}
		return in;
	}

	private static String ReadLine(InputStream in) throws IOException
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
	private static String ReadStreamTitle(InputStream in, int length) throws IOException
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
