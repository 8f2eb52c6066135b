/*
 * Stand-in for the outside library com.mosteknoloji.radiostreams.core.radio, written from this
 * project's callers. HTTPRadio has the constructor HTTPRadio(URI) and Radio's members. play()
 * opens the stream over HTTP (Icy-MetaData: 1), reports CONNECTING, BUFFERING, PLAYING and
 * STOPPED or ERROR, and each new ICY StreamTitle. The audio bytes are read and dropped: decoding
 * and sounding them is the device's part and is not rebuilt here.
 * A desktop JVM's HttpURLConnection refuses the status line "ICY 200 OK" of Shoutcast servers
 * (Android's accepts it), so such a stream is asked for again over a plain socket.
 */
package com.mosteknoloji.radiostreams.core.radio;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An http:// or https:// stream, with ICY metadata when the server sends icy-metaint.
 */
public class HTTPRadio extends Radio
{
	private static final int TIMEOUT_MS = 15000;

	private volatile HttpURLConnection connection = null;
	private volatile Socket socket = null;
	private int icyMetaint = 0;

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
				int code = -1;
				try
				{
					code = conn.getResponseCode();
				}
				catch(IOException notHttp)
				{
				}
				if(code != -1 && (code < 200 || code > 299))
					throw new IOException("HTTP " + code);
				in = code == -1 ? openIcy(uri.toURL()) : conn.getInputStream();
				metaint = code == -1 ? icyMetaint : conn.getHeaderFieldInt("icy-metaint", 0);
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
			closeSocket();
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
	private InputStream openIcy(URL url) throws IOException
	{
		Socket s = new Socket();
		socket = s;
		s.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), TIMEOUT_MS);
		s.setSoTimeout(TIMEOUT_MS);
		String head = "GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nIcy-MetaData: 1\r\n\r\n";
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
