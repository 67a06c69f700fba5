// Stand-in for the outside class com.dratetro.mi.media.dto.UmidDto: a mob id as the media indexer's five numbers.
package com.dratetro.mi.media.dto;

import com.dratetro.ummd.UMID;

/**
 * The five numbers are the parts of a UMID (see com.dratetro.ummd.UMID): the low 32 bits of the label's most
 * significant word, the label's least significant word, the instance number and the two words of the material
 * number. Together they hold all 32 bytes of the mob id, so the string form round-trips (in lower case).
 */
public class UmidDto
{
	private final int labelHigh;
	private final long labelLow;
	private final int instance;
	private final long materialHigh;
	private final long materialLow;

	public UmidDto(int labelHigh, long labelLow, int instance, long materialHigh, long materialLow)
	{
		this.labelHigh = labelHigh;
		this.labelLow = labelLow;
		this.instance = instance;
		this.materialHigh = materialHigh;
		this.materialLow = materialLow;
	}

	/** Throws IllegalArgumentException for a string that is not a mob id. */
	public static UmidDto createDtoFromStringRepresentation(String id)
	{
		UMID umid = new UMID(id);
		return new UmidDto((int) umid.getUniversalLabel().getMostSignificantBits(), umid.getUniversalLabel().getLeastSignificantBits(),
				umid.getInstanceNumber(), umid.getMaterialNumber().getMostSignificantBits(), umid.getMaterialNumber().getLeastSignificantBits());
	}

	/** The 68-character mob id string, in lower case. */
	public String humanReadableString()
	{
		String hex = hex(labelHigh & 0xffffffffL, 8) + hex(labelLow, 16) + hex(instance & 0xffffffffL, 8) + hex(materialHigh, 16)
				+ hex(materialLow, 16);
		return hex.substring(0, 26) + "-" + hex.substring(26, 32) + "-" + hex.substring(32, 48) + "-" + hex.substring(48, 60) + "-"
				+ hex.substring(60);
	}

	private static String hex(long value, int digits)
	{
		String s = Long.toHexString(value);
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < digits; i++)
			sb.append('0');
		return sb.append(s).toString();
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof UmidDto))
			return false;
		UmidDto u = (UmidDto) o;
		return labelHigh == u.labelHigh && labelLow == u.labelLow && instance == u.instance && materialHigh == u.materialHigh
				&& materialLow == u.materialLow;
	}

	@Override
	public int hashCode()
	{
		long h = labelHigh;
		h = h * 31 + labelLow;
		h = h * 31 + instance;
		h = h * 31 + materialHigh;
		h = h * 31 + materialLow;
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString()
	{
		return humanReadableString();
	}
}
