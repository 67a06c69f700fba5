// Stand-in for the asset SDK's XML reader: parses XML with the JDK's DOM and selects nodes with XPath.
package com.dratetro.workgroup.abplugins.metadata;

import java.io.IOException;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class xmlReader
{
	private final Reader reader;
	private Document document;

	public xmlReader(Reader reader)
	{
		this.reader = reader;
	}

	public void parse() throws SAXException, IOException, ParserConfigurationException
	{
		document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(reader));
	}

	/** The first element that the path selects; a path not starting with '/' selects at any depth. */
	public Node selectSingleNode(String path)
	{
		return (Node) evaluate(anywhere(path), document, XPathConstants.NODE);
	}

	/** Every element that the path selects; a path not starting with '/' selects at any depth. */
	public NodeList selectNodes(String path)
	{
		return (NodeList) evaluate(anywhere(path), document, XPathConstants.NODESET);
	}

	/** The first node that the path selects from the given node (relative: its children). */
	public static Node selectSingleNode1(Node node, String path)
	{
		return (Node) evaluate(path, node, XPathConstants.NODE);
	}

	public static NodeList selectNodes1(Node node, String path)
	{
		return (NodeList) evaluate(path, node, XPathConstants.NODESET);
	}

	/** The text of the node; null for no node. */
	public static String extractNodeValue(Node node)
	{
		return node == null ? null : node.getTextContent();
	}

	private String anywhere(String path)
	{
		if (document == null)
		{
			throw new IllegalStateException("xmlReader: parse() was not called");
		}
		return path.startsWith("/") ? path : "//" + path;
	}

	private static Object evaluate(String path, Node node, javax.xml.namespace.QName type)
	{
		try
		{
			return XPathFactory.newInstance().newXPath().evaluate(path, node, type);
		}
		catch (XPathExpressionException e)
		{
			throw new IllegalArgumentException("bad XPath: " + path, e);
		}
	}
}
