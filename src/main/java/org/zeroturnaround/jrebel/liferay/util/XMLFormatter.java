package org.zeroturnaround.jrebel.liferay.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Trims the text of text-only elements in an XML document, so a value indented onto its own lines
 * reads the same as one written inline. Everything else, the DOCTYPE and namespaces included, is
 * kept.
 */
public class XMLFormatter
{
	/**
	 * @return the trimmed document, null for null, or the input itself if it does not parse
	 */
	public static String format(String xml)
	{
		if (xml == null)
		{
			return null;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// DTDs are never fetched
			builder.setEntityResolver(new EntityResolver()
			{
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			Document document = builder.parse(new InputSource(new StringReader(xml)));
			trimTextOnlyElements(document.getDocumentElement());

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DocumentType doctype = document.getDoctype();
			if (doctype != null)
			{
				if (doctype.getPublicId() != null)
				{
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
				}
				if (doctype.getSystemId() != null)
				{
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());
				}
			}
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		}
		catch (Exception e)
		{
			return xml;
		}
	}

	private static void trimTextOnlyElements(Node element)
	{
		boolean textOnly = element.hasChildNodes();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				trimTextOnlyElements(child);
			}
			if (child.getNodeType() != Node.TEXT_NODE && child.getNodeType() != Node.CDATA_SECTION_NODE)
			{
				textOnly = false;
			}
		}
		if (textOnly)
		{
			element.setTextContent(element.getTextContent().trim());
		}
	}
}
