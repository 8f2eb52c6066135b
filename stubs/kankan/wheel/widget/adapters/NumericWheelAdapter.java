package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * Stand-in for the wheel picker library's numeric adapter: the numbers from minValue to maxValue,
 * each written with format (or as a plain number).
 */
public class NumericWheelAdapter
{
	private final int _min;
	private final int _max;
	private final String _format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue)
	{
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format)
	{
		_min = minValue;
		_max = maxValue;
		_format = format;
	}

	public int getItemsCount()
	{
		return _max - _min + 1;
	}

	public String getItemText(int index)
	{
		int value = _min + index;
		return _format == null ? Integer.toString(value) : String.format(_format, value);
	}
}
