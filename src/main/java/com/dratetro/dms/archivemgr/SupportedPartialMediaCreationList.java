/*
 * Holds a fixed set of string keys, some numeric IDs and some text labels, and answers two
 * questions about a caller's value: whether it appears in that set, and whether it parses as a
 * non-positive integer. The set is built once in a static initializer when the class is first used
 * and is not changed afterwards, so neither static method needs any setup call first.
 * canCreatePartialMedia compares by exact string equality. isFixedFrame ignores the set and only
 * parses its argument. The two checks are independent, so a caller that needs both answers must
 * call both methods.
 */
package com.dratetro.dms.archivemgr;

import java.util.ArrayList;

/**
 * Has only static members and a private constructor, so callers use the class name directly and
 * there is no per-instance state.
 */
public class SupportedPartialMediaCreationList {
	
	
	/**
	 * Backing store shared by every caller. After the static block fills it, nothing in the class
	 * adds to it, removes from it or hands it out, so its contents stay fixed. Entries are plain
	 * strings, so a lookup for 75 must pass exactly "75", not " 75" or "075".
	 */
	private static ArrayList<String> partialMediaList = null;
	
	/**
	 * Initialize the list to have the hardcoded values
	 */
	static {
		// The field starts null and gets its list only here. The JVM finishes this block before
		// any static method of the class can run, so canCreatePartialMedia never sees the null
		// value on any thread.
		partialMediaList = new ArrayList<>();
		
		
		// Numeric IDs are stored as their decimal text. Order only affects how far the linear
		// search in canCreatePartialMedia walks before a hit. For example, 4028 is added after
		// 4030, and that changes nothing about any result. Adding a duplicate would also leave
		// results unchanged, since only presence is tested.
		partialMediaList.add("75");
		partialMediaList.add("76");
		partialMediaList.add("77");
		partialMediaList.add("78");
		partialMediaList.add("79");
		partialMediaList.add("80");
		partialMediaList.add("82");
		partialMediaList.add("83");
		partialMediaList.add("95");
		partialMediaList.add("96");
		partialMediaList.add("97");
		partialMediaList.add("98");
		partialMediaList.add("99");
		partialMediaList.add("100");
		partialMediaList.add("101");
		partialMediaList.add("102");
		partialMediaList.add("103");
		partialMediaList.add("104");
		partialMediaList.add("110");
		partialMediaList.add("111");
		partialMediaList.add("112");
		partialMediaList.add("113");
		partialMediaList.add("140");
		partialMediaList.add("141");
		partialMediaList.add("142");
		partialMediaList.add("144");
		partialMediaList.add("147");
		partialMediaList.add("160");
		partialMediaList.add("161");
		partialMediaList.add("162");
		partialMediaList.add("170");
		partialMediaList.add("171");
		partialMediaList.add("172");
		partialMediaList.add("173");
		partialMediaList.add("550");
		partialMediaList.add("551");
		partialMediaList.add("552");
		partialMediaList.add("553");
		partialMediaList.add("554");
		partialMediaList.add("555");
		partialMediaList.add("556");
		partialMediaList.add("557");
		partialMediaList.add("558");
		partialMediaList.add("559");
		partialMediaList.add("560");
		partialMediaList.add("561");
		partialMediaList.add("562");
		partialMediaList.add("563");
		partialMediaList.add("564");
		partialMediaList.add("565");
		partialMediaList.add("566");
		partialMediaList.add("1235");
		partialMediaList.add("1237");
		partialMediaList.add("1238");
		partialMediaList.add("1241");
		partialMediaList.add("1242");
		partialMediaList.add("1243");
		partialMediaList.add("1244");
		partialMediaList.add("1250");
		partialMediaList.add("1251");
		partialMediaList.add("1252");
		partialMediaList.add("1253");
		partialMediaList.add("1256");
		partialMediaList.add("1257");
		partialMediaList.add("1258");
		partialMediaList.add("1259");
		partialMediaList.add("1260");
		partialMediaList.add("1270");
		partialMediaList.add("1271");
		partialMediaList.add("1272");
		partialMediaList.add("1273");
		partialMediaList.add("1274");
		partialMediaList.add("1500");
		partialMediaList.add("1501");
		partialMediaList.add("1502");
		partialMediaList.add("1503");
		partialMediaList.add("1505");
		partialMediaList.add("1506");
		partialMediaList.add("1507");
		partialMediaList.add("1508");
		partialMediaList.add("1509");
		partialMediaList.add("1510");
		partialMediaList.add("1511");
		partialMediaList.add("1512");
		partialMediaList.add("1513");
		partialMediaList.add("1514");
		partialMediaList.add("1515");
		partialMediaList.add("1516");
		partialMediaList.add("2000");
		partialMediaList.add("2001");
		partialMediaList.add("2002");
		partialMediaList.add("2003");
		partialMediaList.add("2004");
		partialMediaList.add("2005");
		partialMediaList.add("2006");
		partialMediaList.add("2007");
		partialMediaList.add("2008");
		partialMediaList.add("2009");
		partialMediaList.add("2010");
		partialMediaList.add("2011");
		partialMediaList.add("2012");
		partialMediaList.add("2013");
		partialMediaList.add("2021");
		partialMediaList.add("2022");
		partialMediaList.add("2023");
		partialMediaList.add("2024");
		partialMediaList.add("2125");
		partialMediaList.add("2126");
		partialMediaList.add("2127");
		partialMediaList.add("2128");
		partialMediaList.add("2129");
		partialMediaList.add("2130");
		partialMediaList.add("2400");
		partialMediaList.add("2401");
		partialMediaList.add("2402");
		partialMediaList.add("2403");
		partialMediaList.add("3400");
		partialMediaList.add("3401");
		partialMediaList.add("3402");
		partialMediaList.add("3403");
		partialMediaList.add("3404");
		partialMediaList.add("3405");
		partialMediaList.add("3406");
		partialMediaList.add("3407");
		partialMediaList.add("3408");
		partialMediaList.add("3409");
		partialMediaList.add("3410");
		partialMediaList.add("3411");
		partialMediaList.add("3412");
		partialMediaList.add("3413");
		partialMediaList.add("3414");
		partialMediaList.add("3415");
		partialMediaList.add("3416");
		partialMediaList.add("3417");
		partialMediaList.add("3418");
		partialMediaList.add("3419");
		partialMediaList.add("3420");
		partialMediaList.add("3421");
		partialMediaList.add("3422");
		partialMediaList.add("3425");
		partialMediaList.add("3426");
		partialMediaList.add("3427");
		partialMediaList.add("4000");
		partialMediaList.add("4001");
		partialMediaList.add("4002");
		partialMediaList.add("4003");
		partialMediaList.add("4004");
		partialMediaList.add("4005");
		partialMediaList.add("4006");
		partialMediaList.add("4007");
		partialMediaList.add("4008");
		partialMediaList.add("4009");
		partialMediaList.add("4010");
		partialMediaList.add("4011");
		partialMediaList.add("4012");
		partialMediaList.add("4013");
		partialMediaList.add("4014");
		partialMediaList.add("4015");
		partialMediaList.add("4016");
		partialMediaList.add("4017");
		partialMediaList.add("4018");
		partialMediaList.add("4019");
		partialMediaList.add("4020");
		partialMediaList.add("4021");
		partialMediaList.add("4022");
		partialMediaList.add("4023");
		partialMediaList.add("4024");
		partialMediaList.add("4025");
		partialMediaList.add("4026");
		partialMediaList.add("4027");
		partialMediaList.add("4029");
		partialMediaList.add("4030");
		partialMediaList.add("4028");
		partialMediaList.add("4031");
		partialMediaList.add("4032");
		partialMediaList.add("4033");
		partialMediaList.add("4035");
		partialMediaList.add("4036");
		partialMediaList.add("4034");
		partialMediaList.add("4037");
		partialMediaList.add("4038");
		partialMediaList.add("4039");
		partialMediaList.add("4041");
		partialMediaList.add("4042");
		partialMediaList.add("4040");
		partialMediaList.add("4043");
		partialMediaList.add("4044");
		partialMediaList.add("4045");
		partialMediaList.add("4046");
		partialMediaList.add("4047");
		partialMediaList.add("4048");
		partialMediaList.add("4049");
		partialMediaList.add("4050");
		partialMediaList.add("4051");
		partialMediaList.add("4052");
		partialMediaList.add("4053");
		partialMediaList.add("4054");
		partialMediaList.add("4055");
		partialMediaList.add("4056");
		partialMediaList.add("4057");
		partialMediaList.add("4058");
		partialMediaList.add("4059");
		partialMediaList.add("4060");
		partialMediaList.add("4061");
		partialMediaList.add("4062");
		partialMediaList.add("4070");
		partialMediaList.add("4071");
		partialMediaList.add("4072");
		partialMediaList.add("4073");
		partialMediaList.add("4074");
		partialMediaList.add("4075");
		partialMediaList.add("4076");
		partialMediaList.add("4077");
		partialMediaList.add("4078");
		partialMediaList.add("4079");
		partialMediaList.add("4080");
		partialMediaList.add("4081");
		partialMediaList.add("4082");
		partialMediaList.add("4083");
		partialMediaList.add("4084");
		partialMediaList.add("4085");
		partialMediaList.add("4086");
		partialMediaList.add("4087");
		partialMediaList.add("4088");
		partialMediaList.add("4089");
		partialMediaList.add("4300");
		partialMediaList.add("4301");
		partialMediaList.add("4302");
		partialMediaList.add("4303");
		partialMediaList.add("4304");
		partialMediaList.add("4305");
		partialMediaList.add("4306");
		partialMediaList.add("4307");
		partialMediaList.add("4308");
		partialMediaList.add("4309");
		partialMediaList.add("4310");
		partialMediaList.add("4311");
		// Text labels share the list with the numeric IDs, so one lookup serves both kinds of key.
		// Matching is exact and case-sensitive, including the frame-rate suffix. A label ending in
		// 23.976 or 24.0 therefore does not match the entries ending in 23.98 or 24.
		partialMediaList.add("AVC Intra ... 4k 23.98");
		partialMediaList.add("AVC Intra ... 4k 24");
		partialMediaList.add("AVC Intra ... 4k 25");
		partialMediaList.add("AVC Intra ... 4k 29.97");
		partialMediaList.add("AVC Intra ... 4k 50");
		partialMediaList.add("AVC Intra ... 4k 59.94");
		partialMediaList.add("AVC Intra 300 4k 23.98");
		partialMediaList.add("AVC Intra 300 4k 24");
		partialMediaList.add("AVC Intra 300 4k 25");
		partialMediaList.add("AVC Intra 300 4k 29.97");
		partialMediaList.add("AVC Intra 300 4k 50");
		partialMediaList.add("AVC Intra 300 4k 59.94");
		partialMediaList.add("AVC Intra 480 4k 23.98");
		partialMediaList.add("AVC Intra 480 4k 24");
		partialMediaList.add("AVC Intra 480 4k 25");
		partialMediaList.add("AVC Intra 480 4k 29.97");
		partialMediaList.add("AVC Intra 480 4k 50");
		partialMediaList.add("AVC Intra 480 4k 59.94");
		partialMediaList.add("AVC Intra ... UHDTV1 23.98");
		partialMediaList.add("AVC Intra ... UHDTV1 24");
		partialMediaList.add("AVC Intra ... UHDTV1 25");
		partialMediaList.add("AVC Intra ... UHDTV1 29.97");
		partialMediaList.add("AVC Intra ... UHDTV1 50");
		partialMediaList.add("AVC Intra ... UHDTV1 59.94");
		partialMediaList.add("AVC Intra 300 UHDTV1 23.98");
		partialMediaList.add("AVC Intra 300 UHDTV1 24");
		partialMediaList.add("AVC Intra 300 UHDTV1 25");
		partialMediaList.add("AVC Intra 300 UHDTV1 29.97");
		partialMediaList.add("AVC Intra 300 UHDTV1 50");
		partialMediaList.add("AVC Intra 300 UHDTV1 59.94");
		partialMediaList.add("AVC Intra 480 UHDTV1 23.98");
		partialMediaList.add("AVC Intra 480 UHDTV1 24");
		partialMediaList.add("AVC Intra 480 UHDTV1 25");
		partialMediaList.add("AVC Intra 480 UHDTV1 29.97");
		partialMediaList.add("AVC Intra 480 UHDTV1 50");
		partialMediaList.add("AVC Intra 480 UHDTV1 59.94");
		partialMediaList.add("DNxHR 444 UHDTV1 23.98");
		partialMediaList.add("DNxHR 444 UHDTV1 24");
		partialMediaList.add("DNxHR 444 UHDTV1 25");
		partialMediaList.add("DNxHR 444 UHDTV1 29.97");
		partialMediaList.add("DNxHR 444 UHDTV1 50");
		partialMediaList.add("DNxHR 444 UHDTV1 59.94");
		partialMediaList.add("DNxHR HQX UHDTV1 23.98");
		partialMediaList.add("DNxHR HQX UHDTV1 24");
		partialMediaList.add("DNxHR HQX UHDTV1 25");
		partialMediaList.add("DNxHR HQX UHDTV1 29.97");
		partialMediaList.add("DNxHR HQX UHDTV1 50");
		partialMediaList.add("DNxHR HQX UHDTV1 59.94");
		partialMediaList.add("DNxHR LB UHDTV1 23.98");
		partialMediaList.add("DNxHR LB UHDTV1 24");
		partialMediaList.add("DNxHR LB UHDTV1 25");
		partialMediaList.add("DNxHR LB UHDTV1 29.97");
		partialMediaList.add("DNxHR LB UHDTV1 50");
		partialMediaList.add("DNxHR LB UHDTV1 59.94");
		partialMediaList.add("DNxHR 444 23.98");
		partialMediaList.add("DNxHR 444 24");
		partialMediaList.add("DNxHR 444 25");
		partialMediaList.add("DNxHR 444 29.97");
		partialMediaList.add("DNxHR 444 50");
		partialMediaList.add("DNxHR 444 59.94");
		partialMediaList.add("DNxHR HQ 23.98");
		partialMediaList.add("DNxHR HQ 24");
		partialMediaList.add("DNxHR HQ 25");
		partialMediaList.add("DNxHR HQ 29.97");
		partialMediaList.add("DNxHR HQ 50");
		partialMediaList.add("DNxHR HQ 59.94");
		partialMediaList.add("DNxHR LB 23.98");
		partialMediaList.add("DNxHR LB 24");
		partialMediaList.add("DNxHR LB 25");
		partialMediaList.add("DNxHR LB 29.97");
		partialMediaList.add("DNxHR LB 50");
		partialMediaList.add("DNxHR LB 59.94");
		partialMediaList.add("DNxHR 444 4k 23.98");
		partialMediaList.add("DNxHR 444 4k 24");
		partialMediaList.add("DNxHR 444 4k 25");
		partialMediaList.add("DNxHR 444 4k 29.97");
		partialMediaList.add("DNxHR 444 4k 50");
		partialMediaList.add("DNxHR 444 4k 59.94");
		partialMediaList.add("DNxHR HQ 4k 23.98");
		partialMediaList.add("DNxHR HQ 4k 24");
		partialMediaList.add("DNxHR HQ 4k 25");
		partialMediaList.add("DNxHR HQ 4k 29.97");
		partialMediaList.add("DNxHR HQ 4k 50");
		partialMediaList.add("DNxHR HQ 4k 59.94");
		partialMediaList.add("DNxHR LB 4k 23.98");
		partialMediaList.add("DNxHR LB 4k 24");
		partialMediaList.add("DNxHR LB 4k 25");
		partialMediaList.add("DNxHR LB 4k 29.97");
		partialMediaList.add("DNxHR LB 4k 50");
		partialMediaList.add("DNxHR LB 4k 59.94");
		
		// These negative IDs are the only listed entries for which isFixedFrame also returns true.
		// For example, "-3" passes both checks. By contrast, "-1" and "0" count as fixed frame but
		// fail canCreatePartialMedia, because they are not listed.
		partialMediaList.add("-2");
		partialMediaList.add("-3");
		partialMediaList.add("-4");
	}
	
	/**
	 * prevents instances of the class
	 */
	private SupportedPartialMediaCreationList() {}
	
	/**
	 * Returns if the passed resolutionID is supported in the list
	 * of partial media creation.
	 * @param resolutionID the resolution ID or label to look up
	 * @return true if the value is in the list, false otherwise
	 */
	public static boolean canCreatePartialMedia(String resolutionID) {
		// ArrayList.indexOf walks the list from the start using equals and returns -1 when nothing
		// matches. A null argument is compared only against null elements, and none were added, so
		// null yields false rather than an exception. Each call costs time in proportion to the
		// list length.
		return partialMediaList.indexOf(resolutionID) != -1;
	}
	
	
	/**
	 * Returns true if the value is a numeric ID that is zero or negative
	 * (fixed framestore), false otherwise.
	 * @param vcidOrLabel the resolution ID or label
	 * @return true for a non-positive numeric ID, false for positive IDs and non-numeric labels
	 */
	public static boolean isFixedFrame(String vcidOrLabel) {
		int rUID = 0;
		try {
			// Integer.parseInt accepts an optional leading sign, so "-2" gives -2 and "+7" gives
			// 7. Surrounding spaces, decimals such as "23.98", text labels, values outside the int
			// range such as "3000000000", and null all throw NumberFormatException instead.
			rUID = Integer.parseInt(vcidOrLabel);
			// Zero counts as fixed frame along with every negative value. For example, "0" and
			// "-4" return true, while "1" returns false.
			if (rUID <= 0) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			// Any input that is not a plain int, including every text label held in the list, ends
			// up here. It is reported as not fixed frame instead of passing the parse error on to
			// the caller.
			return false;
		}
	}
}
