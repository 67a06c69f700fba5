// Stand-in support: the stand-ins' own plain "AAF" format for an asset's metadata, defined once here.
// An "AAF" file is XML:
//   <aaf>
//     <mob id="mastermobid" type="masterclip|renderedeffect|sequence" name="display name" .../>
//       <filemob id="filemobid" track="V1|A1|D1" .../>   (master mobs: their file mobs, with any attributes)
//         (a file mob's locator may instead be its child <locr id="filemobid" netlocator="path"/>, as WG4 metadata gives it)
//       <cut mmob="mastermobid" .../>                     (sequences: their cuts, in order, with any attributes)
//     </mob>
//   </aaf>
// Attributes are free; the stand-ins that read a value name it where they read it.
package com.dratetro.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Aaf
{
	public static class Mob
	{
		public final Map<String, String> attrs = new LinkedHashMap<>();
		public final List<Map<String, String>> fileMobs = new ArrayList<>();
		public final List<Map<String, String>> cuts = new ArrayList<>();

		public String get(String name)
		{
			return attrs.get(name);
		}

		public String id()
		{
			return attrs.get("id");
		}

		public String type()
		{
			return attrs.get("type");
		}
	}

	public final List<Mob> mobs = new ArrayList<>();

	public Mob find(String mobId)
	{
		for (Mob m : mobs)
			if (m.id() != null && m.id().equalsIgnoreCase(mobId))
				return m;
		return null;
	}

	public static Aaf read(File file) throws IOException
	{
		return read(new InputSource(file.toURI().toString()), file.getPath());
	}

	public static Aaf read(Reader in) throws IOException
	{
		return read(new InputSource(in), "text");
	}

	private static Aaf read(InputSource source, String name) throws IOException
	{
		Aaf aaf = new Aaf();
		try
		{
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
			NodeList mobs = root.getElementsByTagName("mob");
			for (int i = 0; i < mobs.getLength(); i++)
			{
				Element e = (Element) mobs.item(i);
				Mob mob = new Mob();
				attributes(e, mob.attrs);
				NodeList fms = e.getElementsByTagName("filemob");
				for (int j = 0; j < fms.getLength(); j++)
				{
					Map<String, String> fm = attributes((Element) fms.item(j), new LinkedHashMap<String, String>());
					NodeList locr = ((Element) fms.item(j)).getElementsByTagName("locr");
					if (locr.getLength() > 0)
						fm.put("locator", ((Element) locr.item(0)).getAttribute("netlocator"));
					mob.fileMobs.add(fm);
				}
				NodeList cuts = e.getElementsByTagName("cut");
				for (int j = 0; j < cuts.getLength(); j++)
					mob.cuts.add(attributes((Element) cuts.item(j), new LinkedHashMap<String, String>()));
				aaf.mobs.add(mob);
			}
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new IOException("not a stand-in AAF file: " + name, e);
		}
		return aaf;
	}

	public void write(File file) throws IOException
	{
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<aaf>\n");
		for (Mob mob : mobs)
		{
			sb.append("  <mob").append(xmlAttributes(mob.attrs)).append(">\n");
			for (Map<String, String> fm : mob.fileMobs)
				sb.append("    <filemob").append(xmlAttributes(fm)).append("/>\n");
			for (Map<String, String> cut : mob.cuts)
				sb.append("    <cut").append(xmlAttributes(cut)).append("/>\n");
			sb.append("  </mob>\n");
		}
		sb.append("</aaf>\n");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
		{
			w.write(sb.toString());
		}
	}

	private static Map<String, String> attributes(Element e, Map<String, String> into)
	{
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			into.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		return into;
	}

	private static String xmlAttributes(Map<String, String> attrs)
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> a : attrs.entrySet())
			if (a.getValue() != null)
				sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		return sb.toString();
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
