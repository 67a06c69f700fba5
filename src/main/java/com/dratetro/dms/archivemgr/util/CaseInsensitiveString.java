/*
 * Wraps a string so that hash maps and sorted collections match keys regardless of case, while the
 * text keeps the case it was given.
 */
package com.dratetro.dms.archivemgr.util;

/**
 * A string that is equal, hashed and ordered without regard to case; toString gives the original
 * text.
 */
public class CaseInsensitiveString implements Comparable<CaseInsensitiveString>
{
	private final String value;

	public CaseInsensitiveString(String value)
	{
		this.value = value;
	}

	private String folded()
	{
		return value == null ? null : value.toLowerCase();
	}

	@Override
	public int compareTo(CaseInsensitiveString o)
	{
		// A null value sorts before every non-null one, and two nulls compare equal, so two
		// wrapped nulls are equal and both hash to 0.
		if (value == null || o.value == null)
			return value == null ? (o.value == null ? 0 : -1) : 1;
		return String.CASE_INSENSITIVE_ORDER.compare(value, o.value);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof CaseInsensitiveString && compareTo((CaseInsensitiveString) obj) == 0;
	}

	@Override
	public int hashCode()
	{
		// Folding to lower case makes "Clip" and "CLIP", which compare equal, give the same hash.
		return value == null ? 0 : folded().hashCode();
	}

	@Override
	public String toString()
	{
		return value;
	}
}
