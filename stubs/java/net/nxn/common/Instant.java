// Stand-in for the SDK's common Instant: a point in time (milliseconds since 1970, UTC); its text form is ISO-8601.
package net.nxn.common;

import java.util.Date;

public final class Instant
{
	private final long millis;

	private Instant(long millis)
	{
		this.millis = millis;
	}

	public static Instant valueOf(Date date)
	{
		return new Instant(date.getTime());
	}

	/** Reads the text form ("2024-05-01T10:00:00Z", with or without milliseconds), a date ("2024-05-01", UTC) or milliseconds. */
	public static Instant parse(String s)
	{
		String t = s.trim();
		try
		{
			if (t.matches("-?\\d+"))
				return new Instant(Long.parseLong(t));
			if (t.matches("\\d{4}-\\d{2}-\\d{2}"))
				return new Instant(java.time.LocalDate.parse(t).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli());
			return new Instant(java.time.OffsetDateTime.parse(t).toInstant().toEpochMilli());
		}
		catch (java.time.format.DateTimeParseException e)
		{
			throw new IllegalArgumentException("Not a time: " + s, e);
		}
	}

	public boolean before(Instant other)
	{
		return millis < other.millis;
	}

	public long getTime()
	{
		return millis;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Instant && ((Instant) o).millis == millis;
	}

	@Override
	public int hashCode()
	{
		return (int) (millis ^ (millis >>> 32));
	}

	@Override
	public String toString()
	{
		return java.time.Instant.ofEpochMilli(millis).toString();
	}
}
