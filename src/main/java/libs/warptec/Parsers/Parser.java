package libs.warptec.Parsers;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document into a tree of ParserElements; names keep their prefixes.
 */
public class Parser
{
	public ParserElement rootParserElement = null;

	public Parser()
	{
	}

	/**
	 * Parses xml at once; throws when it is no well-formed document. Zero characters after the
	 * document are ignored.
	 */
	public void setInputString(String xml) throws Exception
	{
		int end = xml.length();
		while (end > 0 && (xml.charAt(end - 1) == '\u0000' || Character.isWhitespace(xml.charAt(end - 1)))) end--;
		final ArrayList<ParserElement> open = new ArrayList<ParserElement>();
		final ParserElement[] root = new ParserElement[1];
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.newSAXParser().parse(new InputSource(new StringReader(xml.substring(0, end))), new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes)
			{
				ParserElement e = new ParserElement(qName, null);
				for (int i = 0; i < attributes.getLength(); i++) e.SetAttribute(attributes.getQName(i), attributes.getValue(i));
				if (open.isEmpty()) root[0] = e;
				else open.get(open.size() - 1).AddChild(e);
				open.add(e);
			}

			@Override
			public void endElement(String uri, String localName, String qName)
			{
				open.remove(open.size() - 1);
			}

			@Override
			public void characters(char[] ch, int start, int length)
			{
				if (!open.isEmpty()) open.get(open.size() - 1).AppendText(new String(ch, start, length));
			}
		});
		rootParserElement = root[0];
	}
}
