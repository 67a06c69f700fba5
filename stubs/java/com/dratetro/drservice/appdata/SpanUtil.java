// Stand-in for the outside class com.dratetro.drservice.appdata.SpanUtil: arithmetic on spans of frames.
package com.dratetro.drservice.appdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpanUtil
{
	/**
	 * The parts of original that none of covered overlaps, in order. Example: original 0+100, covered 10+20 and
	 * 25+15 give 0+10 and 40+60.
	 */
	public static List<Span> findUnCoveredSpans(Span original, List<Span> covered)
	{
		List<Span> sorted = new ArrayList<Span>(covered);
		Collections.sort(sorted, new Comparator<Span>()
		{
			public int compare(Span a, Span b)
			{
				return Long.compare(a.getStart(), b.getStart());
			}
		});
		List<Span> result = new ArrayList<Span>();
		long cursor = original.getStart();
		long end = original.getStart() + original.getDuration();
		for (Span c : sorted)
		{
			if (c.getDuration() <= 0)
				continue;
			long cEnd = c.getStart() + c.getDuration();
			if (cEnd <= cursor)
				continue;
			if (c.getStart() >= end)
				break;
			if (c.getStart() > cursor)
				result.add(new Span(cursor, c.getStart() - cursor));
			cursor = cEnd;
		}
		if (cursor < end)
			result.add(new Span(cursor, end - cursor));
		return result;
	}
}
