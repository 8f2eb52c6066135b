package libs.warptec.Data;

/**
 * Element of a doubly linked list; the list's head is an element without an object.
 */
public class WListElement<T>
{
	public WListElement<T> NextElement = null;
	public WListElement<T> PrevElement = null;
	public T Object = null;

	public WListElement()
	{
	}

	public WListElement(T object)
	{
		Object = object;
	}

	/**
	 * Appends e at the end of the list that this element belongs to.
	 */
	public void AddElement(WListElement<T> e)
	{
		WListElement<T> last = this;
		while (last.NextElement != null) last = last.NextElement;
		last.NextElement = e;
		e.PrevElement = last;
	}

	/**
	 * Takes this element out of its list.
	 */
	public void RemoveElement()
	{
		if (PrevElement != null) PrevElement.NextElement = NextElement;
		if (NextElement != null) NextElement.PrevElement = PrevElement;
		PrevElement = null;
		NextElement = null;
	}
}
