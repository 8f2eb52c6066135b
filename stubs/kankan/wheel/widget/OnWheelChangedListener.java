package kankan.wheel.widget;

/**
 * Stand-in for the wheel picker library's listener: told each time a wheel's current item changes.
 */
public interface OnWheelChangedListener
{
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
