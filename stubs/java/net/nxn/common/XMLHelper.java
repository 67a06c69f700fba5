// Stand-in for the SDK's common XMLHelper: an element of an XML document, read with the JDK's DOM parser.
package net.nxn.common;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class XMLHelper
{
	private final Element element;

	private XMLHelper(Element element)
	{
		this.element = element;
	}

	public static XMLHelper getDocumentRoot(Reader reader) throws CommandFailedException, OperationVetoException
	{
		try
		{
			return new XMLHelper(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
		}
		catch (Exception e)
		{
			throw new CommandFailedException("Cannot read the XML document: " + e.getMessage(), e);
		}
	}

	/** Every element of that name below this one, at any depth. */
	public XMLHelper[] getElementsByTagName(String name) throws CommandFailedException, OperationVetoException
	{
		NodeList list = element.getElementsByTagName(name);
		XMLHelper[] result = new XMLHelper[list.getLength()];
		for (int i = 0; i < result.length; i++)
			result[i] = new XMLHelper((Element) list.item(i));
		return result;
	}

	/** The child elements of that name. */
	public XMLHelper[] getChildrenByTagName(String name) throws CommandFailedException, OperationVetoException
	{
		List<XMLHelper> result = new ArrayList<XMLHelper>();
		for (org.w3c.dom.Node c = element.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && c.getNodeName().equals(name))
				result.add(new XMLHelper((Element) c));
		return result.toArray(new XMLHelper[result.size()]);
	}

	public String getAttribute(String name, String defaultValue) throws CommandFailedException, OperationVetoException
	{
		return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
	}

	/** The element's text, without leading and trailing white space. */
	public String getContent() throws CommandFailedException, OperationVetoException
	{
		return element.getTextContent().trim();
	}
}
