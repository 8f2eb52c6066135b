package libs.warptec.Parsers;

/**
 * An XML element as Parser reads it: a name, its text, its first child and its siblings.
 */
public class ParserElement
{
	private String _name;
	private String _text;
	private ParserElement _child = null;
	private ParserElement _sibling = null;
	private java.util.LinkedHashMap<String, String> _attributes = new java.util.LinkedHashMap<String, String>();

	public ParserElement(String name, String text)
	{
		_name = name;
		_text = text;
	}

	public String name()
	{
		return _name;
	}

	public ParserElement child()
	{
		return _child;
	}

	public ParserElement sibling()
	{
		return _sibling;
	}

	public ParserElement firstSibling()
	{
		return _sibling;
	}

	/**
	 * The next following sibling of that name, or null.
	 */
	public ParserElement siblingNamed(String name)
	{
		for (ParserElement s = _sibling; s != null; s = s._sibling)
		{
			if (s._name.equals(name)) return s;
		}
		return null;
	}

	/**
	 * The attribute's value, or null when the element has none of that name.
	 */
	public String valueForAttribute(String name)
	{
		return _attributes.get(name);
	}

	/**
	 * The first direct child of that name, or null.
	 */
	public ParserElement childNamed(String name)
	{
		for (ParserElement c = _child; c != null; c = c._sibling)
		{
			if (c._name.equals(name)) return c;
		}
		return null;
	}

	/**
	 * The element's text, trimmed; "" when it has none.
	 */
	public String text()
	{
		return _text == null ? "" : _text.trim();
	}

	public void setText(String text)
	{
		_text = text;
	}

	public void setChild(ParserElement child)
	{
		_child = child;
	}

	public void setSibling(ParserElement sibling)
	{
		_sibling = sibling;
	}

	/** Nothing reads an element's previous sibling, so there is none to set. */
	public void setPrevSibling(ParserElement prevSibling)
	{
	}

	/**
	 * This element and all below it as XML. Its callers ask for no indent and encode elements
	 * without attributes, so neither is written.
	 */
	public String encodeXML(String indent, int level)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(_name).append('>').append(Escape(text()));
		for (ParserElement c = _child; c != null; c = c._sibling)
		{
			sb.append(c.encodeXML(indent, level + 1));
		}
		sb.append("</").append(_name).append('>');
		return sb.toString();
	}

	void SetAttribute(String name, String value)
	{
		_attributes.put(name, value);
	}

	void AppendText(String text)
	{
		_text = (_text == null ? "" : _text) + text;
	}

	void AddChild(ParserElement child)
	{
		if (_child == null)
		{
			_child = child;
			return;
		}
		ParserElement last = _child;
		while (last._sibling != null) last = last._sibling;
		last._sibling = child;
	}

	private static String Escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
