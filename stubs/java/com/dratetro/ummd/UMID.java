// Stand-in for the outside class com.dratetro.ummd.UMID: a mob id, parsed from its string form into its parts.
package com.dratetro.ummd;

import java.util.UUID;

/**
 * A mob id string has 68 characters: 64 hex digits in groups of 26, 6, 16, 12 and 4, joined by '-'
 * (the form Util.isValidMobID checks). Its 32 bytes are taken in order:
 * bytes 0-11 the universal label, bytes 12-15 the length byte and the instance number, bytes 16-31 the material number.
 */
public class UMID
{
	private static final int[] DASHES = {26, 33, 50, 63};
	private static final int LENGTH = 68;

	private final byte[] bytes = new byte[32];

	public UMID(String id)
	{
		if (id == null || id.length() != LENGTH)
			throw new IllegalArgumentException("not a mob id: " + id);
		int b = 0;
		for (int i = 0; i < LENGTH; )
		{
			if (i == DASHES[0] || i == DASHES[1] || i == DASHES[2] || i == DASHES[3])
			{
				if (id.charAt(i) != '-')
					throw new IllegalArgumentException("not a mob id: " + id);
				i++;
				continue;
			}
			int hi = Character.digit(id.charAt(i), 16);
			int lo = Character.digit(id.charAt(i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("not a mob id: " + id);
			bytes[b++] = (byte) ((hi << 4) | lo);
			i += 2;
		}
	}

	/** Bytes 0-3 in the low half of the most significant word, bytes 4-11 in the least significant word. */
	public UUID getUniversalLabel()
	{
		return new UUID(word(0, 4), word(4, 8));
	}

	/** Bytes 12-15: the length byte and the three bytes of the instance number. */
	public int getInstanceNumber()
	{
		return (int) word(12, 4);
	}

	/** Bytes 16-31. */
	public UUID getMaterialNumber()
	{
		return new UUID(word(16, 8), word(24, 8));
	}

	private long word(int from, int count)
	{
		long w = 0;
		for (int i = from; i < from + count; i++)
			w = (w << 8) | (bytes[i] & 0xff);
		return w;
	}
}
