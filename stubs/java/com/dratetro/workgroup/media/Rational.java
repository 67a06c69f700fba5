// Stand-in for the outside class com.dratetro.workgroup.media.Rational: a rate as a fraction.
package com.dratetro.workgroup.media;

import java.math.BigDecimal;

public class Rational
{
	/** No frame rate is above this; larger whole numbers are rates written without their decimal point ("23976"). */
	private static final double MAX_FRAME_RATE = 120.0;

	private final long numerator;
	private final long denominator;

	public Rational(long numerator, long denominator)
	{
		if (denominator == 0)
			throw new IllegalArgumentException("denominator 0");
		if (denominator < 0)
		{
			numerator = -numerator;
			denominator = -denominator;
		}
		long g = gcd(Math.abs(numerator), denominator);
		this.numerator = numerator / g;
		this.denominator = denominator / g;
	}

	/** Reads "n/d", a whole number or a decimal ("29.97" gives 2997/100); throws NumberFormatException otherwise. */
	public static Rational parseRational(String text)
	{
		if (text == null)
			throw new NumberFormatException("no rational");
		String t = text.trim();
		int slash = t.indexOf('/');
		if (slash >= 0)
			return new Rational(Long.parseLong(t.substring(0, slash).trim()), Long.parseLong(t.substring(slash + 1).trim()));
		BigDecimal d = new BigDecimal(t);
		if (d.scale() <= 0)
			return new Rational(d.longValueExact(), 1);
		return new Rational(d.unscaledValue().longValue(), BigDecimal.TEN.pow(d.scale()).longValueExact());
	}

	/**
	 * Reads a frame rate as parseRational does; a value above 120 frames per second is one written without its
	 * decimal point and is divided by 10 until it is not ("23976" gives 23.976, "2997" gives 29.97, "25" stays 25).
	 */
	public static Rational parseFrameRate(String text)
	{
		Rational r = parseRational(text);
		while (r.doubleValue() > MAX_FRAME_RATE)
			r = new Rational(r.numerator, r.denominator * 10);
		return r;
	}

	public long getNumerator()
	{
		return numerator;
	}

	public long getDenominator()
	{
		return denominator;
	}

	public double doubleValue()
	{
		return (double) numerator / (double) denominator;
	}

	private static long gcd(long a, long b)
	{
		while (b != 0)
		{
			long t = a % b;
			a = b;
			b = t;
		}
		return a == 0 ? 1 : a;
	}

	@Override
	public String toString()
	{
		return numerator + "/" + denominator;
	}
}
