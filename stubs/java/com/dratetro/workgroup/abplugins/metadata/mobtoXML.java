// Stand-in for the asset SDK's mob-to-XML writer: only its XML text encoding is used.
package com.dratetro.workgroup.abplugins.metadata;

public class mobtoXML
{
	/** The text with the XML special characters written as entities; null gives "". */
	public static String xmlEncode(String text)
	{
		if (text == null)
		{
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
