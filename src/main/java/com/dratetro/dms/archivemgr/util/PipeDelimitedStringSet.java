/*
 * Collects strings in insertion order and skips any value that CaseInsensitiveString's equality
 * counts as already present. toString then joins them with pipes.
 */
package com.dratetro.dms.archivemgr.util;

import java.util.ArrayList;

public class PipeDelimitedStringSet
{
	private ArrayList <CaseInsensitiveString> elements=new ArrayList <CaseInsensitiveString>();
	
	public void add(String value)
	{
		CaseInsensitiveString element=new CaseInsensitiveString(value);
		// contains does a linear scan, so each add costs time proportional to the number of
		// elements already held.
		if (! elements.contains(element))
			elements.add(element);
	}

	@Override
	public String toString()
	{
		String result=new String();
		for (CaseInsensitiveString e:elements)
		{
			// Every element, including the last, is followed by a pipe, and an empty set gives an
			// empty string.
			result+=e.toString()+"|";
		}
		return result;
	}
}
