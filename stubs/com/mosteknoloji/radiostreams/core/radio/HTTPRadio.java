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
	private static final int kTimeoutMs = 15000;

	private volatile HttpURLConnection _connection = null;
	private volatile Socket _socket = null;
	private int _icyMetaint = 0;

	public HTTPRadio(URI uri) throws ProtocolException
	{
		super(uri);
	}

	@Override
	public void play()
	{
		if(_paused)
			return;
		HttpURLConnection conn = null;
		try
		{
			ChangeState(RadioState.RADIO_STATE_CONNECTING);
			int metaint;
			InputStream in;
			try
			{
				conn = (HttpURLConnection) _uri.toURL().openConnection();
				conn.setConnectTimeout(kTimeoutMs);
				conn.setReadTimeout(kTimeoutMs);
				conn.setRequestProperty("Icy-MetaData", "1");
				_connection = conn;
				if(_paused)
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
				in = code == -1 ? OpenIcy(_uri.toURL()) : conn.getInputStream();
				metaint = code == -1 ? _icyMetaint : conn.getHeaderFieldInt("icy-metaint", 0);
			}
			catch(Exception e)
			{
				Fail(RadioError.RADIO_ERROR_FILE_STREAM_OPEN);
				return;
			}
			ChangeState(RadioState.RADIO_STATE_BUFFERING);
			byte[] buf = new byte[8192];
			int untilMeta = metaint;
			boolean playing = false;
			String title = null;
			while(!_paused)
			{
				int n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length);
				if(n < 0)
					break;
				if(n > 0 && !playing)
				{
					playing = true;
					ChangeState(RadioState.RADIO_STATE_PLAYING);
				}
				// The audio bytes in buf are dropped here.
				if(metaint > 0 && (untilMeta -= n) == 0)
				{
					untilMeta = metaint;
					int len = in.read();
					if(len < 0)
						break;
					String t = ReadStreamTitle(in, len * 16);
					if(t != null && !t.isEmpty() && !t.equals(title))
					{
						title = t;
						ChangeTitle(t);
					}
				}
			}
			// End of the stream; after pause() this reaches no listener.
			ChangeState(RadioState.RADIO_STATE_STOPPED);
		}
		catch(Exception e)
		{
			Fail(RadioError.RADIO_ERROR_NETWORK_ERROR);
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
	}

	@Override
	public void pause()
	{
		super.pause();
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
	private InputStream OpenIcy(URL url) throws IOException
	{
		Socket s = new Socket();
		_socket = s;
		s.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? url.getDefaultPort() : url.getPort()), kTimeoutMs);
		s.setSoTimeout(kTimeoutMs);
		String head = "GET " + (url.getFile().isEmpty() ? "/" : url.getFile()) + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\nIcy-MetaData: 1\r\n\r\n";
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
