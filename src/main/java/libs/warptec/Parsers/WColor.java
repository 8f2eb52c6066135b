package libs.warptec.Parsers;

import android.graphics.Color;

/**
 * A colour of red, green, blue and alpha, each 0 to 255.
 */
public class WColor
{
	public static WColor WhiteColor = new WColor(255, 255, 255, 255);
	public static WColor BlackColor = new WColor(0, 0, 0, 255);

	public int Red, Green, Blue, Alpha;

	public WColor(int red, int green, int blue, int alpha)
	{
		Red = red;
		Green = green;
		Blue = blue;
		Alpha = alpha;
	}

	public WColor(WColor other)
	{
		this(other.Red, other.Green, other.Blue, other.Alpha);
	}

	public WColor Copy()
	{
		return new WColor(this);
	}

	public int ToIntColor()
	{
		return Color.argb(Alpha, Red, Green, Blue);
	}

	/**
	 * Reads #RRGGBB or #RRGGBBAA; other input throws and leaves the colour as it was.
	 */
	public void Decode(String s)
	{
		s = s.trim();
		if (!s.startsWith("#") || (s.length() != 7 && s.length() != 9)) throw new IllegalArgumentException("no colour: " + s);
		long v = Long.parseLong(s.substring(1), 16);
		int a = 255;
		if (s.length() == 9)
		{
			a = (int) (v & 0xff);
			v >>= 8;
		}
		Red = (int) (v >> 16) & 0xff;
		Green = (int) (v >> 8) & 0xff;
		Blue = (int) v & 0xff;
		Alpha = a;
	}
}
