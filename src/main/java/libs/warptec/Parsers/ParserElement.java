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
	private ParserElement _prevSibling = null;

	public ParserElement(String name, String text)
	{
		_name = name;
		_text = text;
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

	public void setPrevSibling(ParserElement prevSibling)
	{
		_prevSibling = prevSibling;
	}

	/**
	 * This element and all below it as XML; indent, when given, is put level times before each
	 * element.
	 */
	public String encodeXML(String indent, int level)
	{
		StringBuilder sb = new StringBuilder();
		if (indent != null) for (int i = 0; i < level; i++) sb.append(indent);
		sb.append('<').append(_name).append('>').append(Escape(text()));
		for (ParserElement c = _child; c != null; c = c._sibling)
		{
			sb.append(c.encodeXML(indent, level + 1));
		}
		sb.append("</").append(_name).append('>');
		return sb.toString();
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
		child._prevSibling = last;
	}

	private static String Escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
