package com.dratetro.dms.archivemgr;

import java.util.ArrayList;

public class SupportedPartialMediaCreationList {
	
	
	/**
	 * Holds numeric IDs and labels as strings. It is filled once by the static block below and
	 * only read after that, through canCreatePartialMedia.
	 */
	private static ArrayList<String> partiaMediaList = null;
	
	/**
	 * Initialize the list to have the hardcoded values
	 */
	static {
		// The static block runs once, when the class is first loaded, so the list is complete
		// before any static method can read it.
		partiaMediaList = new ArrayList<>();
		
		
		// Numeric IDs are stored in their plain decimal form with no sign or leading zeros. A
		// caller must pass the same spelling to get a match.
		partiaMediaList.add("75");
		partiaMediaList.add("76");
		partiaMediaList.add("77");
		partiaMediaList.add("78");
		partiaMediaList.add("79");
		partiaMediaList.add("80");
		partiaMediaList.add("82");
		partiaMediaList.add("83");
		partiaMediaList.add("95");
		partiaMediaList.add("96");
		partiaMediaList.add("97");
		partiaMediaList.add("98");
		partiaMediaList.add("99");
		partiaMediaList.add("100");
		partiaMediaList.add("101");
		partiaMediaList.add("102");
		partiaMediaList.add("103");
		partiaMediaList.add("104");
		partiaMediaList.add("110");
		partiaMediaList.add("111");
		partiaMediaList.add("112");
		partiaMediaList.add("113");
		partiaMediaList.add("140");
		partiaMediaList.add("141");
		partiaMediaList.add("142");
		partiaMediaList.add("144");
		partiaMediaList.add("147");
		partiaMediaList.add("160");
		partiaMediaList.add("161");
		partiaMediaList.add("162");
		partiaMediaList.add("170");
		partiaMediaList.add("171");
		partiaMediaList.add("172");
		partiaMediaList.add("173");
		partiaMediaList.add("550");
		partiaMediaList.add("551");
		partiaMediaList.add("552");
		partiaMediaList.add("553");
		partiaMediaList.add("554");
		partiaMediaList.add("555");
		partiaMediaList.add("556");
		partiaMediaList.add("557");
		partiaMediaList.add("558");
		partiaMediaList.add("559");
		partiaMediaList.add("560");
		partiaMediaList.add("561");
		partiaMediaList.add("562");
		partiaMediaList.add("563");
		partiaMediaList.add("564");
		partiaMediaList.add("565");
		partiaMediaList.add("566");
		partiaMediaList.add("1235");
		partiaMediaList.add("1237");
		partiaMediaList.add("1238");
		partiaMediaList.add("1241");
		partiaMediaList.add("1242");
		partiaMediaList.add("1243");
		partiaMediaList.add("1244");
		partiaMediaList.add("1250");
		partiaMediaList.add("1251");
		partiaMediaList.add("1252");
		partiaMediaList.add("1253");
		partiaMediaList.add("1256");
		partiaMediaList.add("1257");
		partiaMediaList.add("1258");
		partiaMediaList.add("1259");
		partiaMediaList.add("1260");
		partiaMediaList.add("1270");
		partiaMediaList.add("1271");
		partiaMediaList.add("1272");
		partiaMediaList.add("1273");
		partiaMediaList.add("1274");
		partiaMediaList.add("1500");
		partiaMediaList.add("1501");
		partiaMediaList.add("1502");
		partiaMediaList.add("1503");
		partiaMediaList.add("1505");
		partiaMediaList.add("1506");
		partiaMediaList.add("1507");
		partiaMediaList.add("1508");
		partiaMediaList.add("1509");
		partiaMediaList.add("1510");
		partiaMediaList.add("1511");
		partiaMediaList.add("1512");
		partiaMediaList.add("1513");
		partiaMediaList.add("1514");
		partiaMediaList.add("1515");
		partiaMediaList.add("1516");
		partiaMediaList.add("2000");
		partiaMediaList.add("2001");
		partiaMediaList.add("2002");
		partiaMediaList.add("2003");
		partiaMediaList.add("2004");
		partiaMediaList.add("2005");
		partiaMediaList.add("2006");
		partiaMediaList.add("2007");
		partiaMediaList.add("2008");
		partiaMediaList.add("2009");
		partiaMediaList.add("2010");
		partiaMediaList.add("2011");
		partiaMediaList.add("2012");
		partiaMediaList.add("2013");
		partiaMediaList.add("2021");
		partiaMediaList.add("2022");
		partiaMediaList.add("2023");
		partiaMediaList.add("2024");
		partiaMediaList.add("2125");
		partiaMediaList.add("2126");
		partiaMediaList.add("2127");
		partiaMediaList.add("2128");
		partiaMediaList.add("2129");
		partiaMediaList.add("2130");
		partiaMediaList.add("2400");
		partiaMediaList.add("2401");
		partiaMediaList.add("2402");
		partiaMediaList.add("2403");
		partiaMediaList.add("3400");
		partiaMediaList.add("3401");
		partiaMediaList.add("3402");
		partiaMediaList.add("3403");
		partiaMediaList.add("3404");
		partiaMediaList.add("3405");
		partiaMediaList.add("3406");
		partiaMediaList.add("3407");
		partiaMediaList.add("3408");
		partiaMediaList.add("3409");
		partiaMediaList.add("3410");
		partiaMediaList.add("3411");
		partiaMediaList.add("3412");
		partiaMediaList.add("3413");
		partiaMediaList.add("3414");
		partiaMediaList.add("3415");
		partiaMediaList.add("3416");
		partiaMediaList.add("3417");
		partiaMediaList.add("3418");
		partiaMediaList.add("3419");
		partiaMediaList.add("3420");
		partiaMediaList.add("3421");
		partiaMediaList.add("3422");
		partiaMediaList.add("3425");
		partiaMediaList.add("3426");
		partiaMediaList.add("3427");
		partiaMediaList.add("4000");
		partiaMediaList.add("4001");
		partiaMediaList.add("4002");
		partiaMediaList.add("4003");
		partiaMediaList.add("4004");
		partiaMediaList.add("4005");
		partiaMediaList.add("4006");
		partiaMediaList.add("4007");
		partiaMediaList.add("4008");
		partiaMediaList.add("4009");
		partiaMediaList.add("4010");
		partiaMediaList.add("4011");
		partiaMediaList.add("4012");
		partiaMediaList.add("4013");
		partiaMediaList.add("4014");
		partiaMediaList.add("4015");
		partiaMediaList.add("4016");
		partiaMediaList.add("4017");
		partiaMediaList.add("4018");
		partiaMediaList.add("4019");
		partiaMediaList.add("4020");
		partiaMediaList.add("4021");
		partiaMediaList.add("4022");
		partiaMediaList.add("4023");
		partiaMediaList.add("4024");
		partiaMediaList.add("4025");
		partiaMediaList.add("4026");
		partiaMediaList.add("4027");
		partiaMediaList.add("4029");
		partiaMediaList.add("4030");
		// Entries here are not in numeric order. Only membership is checked, so the order of the
		// add calls never changes a result, and a duplicate add would not change one either.
		partiaMediaList.add("4028");
		partiaMediaList.add("4031");
		partiaMediaList.add("4032");
		partiaMediaList.add("4033");
		partiaMediaList.add("4035");
		partiaMediaList.add("4036");
		partiaMediaList.add("4034");
		partiaMediaList.add("4037");
		partiaMediaList.add("4038");
		partiaMediaList.add("4039");
		partiaMediaList.add("4041");
		partiaMediaList.add("4042");
		partiaMediaList.add("4040");
		partiaMediaList.add("4043");
		partiaMediaList.add("4044");
		partiaMediaList.add("4045");
		partiaMediaList.add("4046");
		partiaMediaList.add("4047");
		partiaMediaList.add("4048");
		partiaMediaList.add("4049");
		partiaMediaList.add("4050");
		partiaMediaList.add("4051");
		partiaMediaList.add("4052");
		partiaMediaList.add("4053");
		partiaMediaList.add("4054");
		partiaMediaList.add("4055");
		partiaMediaList.add("4056");
		partiaMediaList.add("4057");
		partiaMediaList.add("4058");
		partiaMediaList.add("4059");
		partiaMediaList.add("4060");
		partiaMediaList.add("4061");
		partiaMediaList.add("4062");
		partiaMediaList.add("4070");
		partiaMediaList.add("4071");
		partiaMediaList.add("4072");
		partiaMediaList.add("4073");
		partiaMediaList.add("4074");
		partiaMediaList.add("4075");
		partiaMediaList.add("4076");
		partiaMediaList.add("4077");
		partiaMediaList.add("4078");
		partiaMediaList.add("4079");
		partiaMediaList.add("4080");
		partiaMediaList.add("4081");
		partiaMediaList.add("4082");
		partiaMediaList.add("4083");
		partiaMediaList.add("4084");
		partiaMediaList.add("4085");
		partiaMediaList.add("4086");
		partiaMediaList.add("4087");
		partiaMediaList.add("4088");
		partiaMediaList.add("4089");
		partiaMediaList.add("4300");
		partiaMediaList.add("4301");
		partiaMediaList.add("4302");
		partiaMediaList.add("4303");
		partiaMediaList.add("4304");
		partiaMediaList.add("4305");
		partiaMediaList.add("4306");
		partiaMediaList.add("4307");
		partiaMediaList.add("4308");
		partiaMediaList.add("4309");
		partiaMediaList.add("4310");
		partiaMediaList.add("4311");
		// From here on the entries are text labels rather than numeric IDs. The two kinds share
		// one list, so a caller may pass either form to canCreatePartialMedia and get a match.
		partiaMediaList.add("AVC Intra ... 4k 23.98");
		partiaMediaList.add("AVC Intra ... 4k 24");
		partiaMediaList.add("AVC Intra ... 4k 25");
		partiaMediaList.add("AVC Intra ... 4k 29.97");
		partiaMediaList.add("AVC Intra ... 4k 50");
		partiaMediaList.add("AVC Intra ... 4k 59.94");
		partiaMediaList.add("AVC Intra 300 4k 23.98");
		partiaMediaList.add("AVC Intra 300 4k 24");
		partiaMediaList.add("AVC Intra 300 4k 25");
		partiaMediaList.add("AVC Intra 300 4k 29.97");
		partiaMediaList.add("AVC Intra 300 4k 50");
		partiaMediaList.add("AVC Intra 300 4k 59.94");
		partiaMediaList.add("AVC Intra 480 4k 23.98");
		partiaMediaList.add("AVC Intra 480 4k 24");
		partiaMediaList.add("AVC Intra 480 4k 25");
		partiaMediaList.add("AVC Intra 480 4k 29.97");
		partiaMediaList.add("AVC Intra 480 4k 50");
		partiaMediaList.add("AVC Intra 480 4k 59.94");
		partiaMediaList.add("AVC Intra ... UHDTV1 23.98");
		partiaMediaList.add("AVC Intra ... UHDTV1 24");
		partiaMediaList.add("AVC Intra ... UHDTV1 25");
		partiaMediaList.add("AVC Intra ... UHDTV1 29.97");
		partiaMediaList.add("AVC Intra ... UHDTV1 50");
		partiaMediaList.add("AVC Intra ... UHDTV1 59.94");
		partiaMediaList.add("AVC Intra 300 UHDTV1 23.98");
		partiaMediaList.add("AVC Intra 300 UHDTV1 24");
		partiaMediaList.add("AVC Intra 300 UHDTV1 25");
		partiaMediaList.add("AVC Intra 300 UHDTV1 29.97");
		partiaMediaList.add("AVC Intra 300 UHDTV1 50");
		partiaMediaList.add("AVC Intra 300 UHDTV1 59.94");
		partiaMediaList.add("AVC Intra 480 UHDTV1 23.98");
		partiaMediaList.add("AVC Intra 480 UHDTV1 24");
		partiaMediaList.add("AVC Intra 480 UHDTV1 25");
		partiaMediaList.add("AVC Intra 480 UHDTV1 29.97");
		partiaMediaList.add("AVC Intra 480 UHDTV1 50");
		partiaMediaList.add("AVC Intra 480 UHDTV1 59.94");
		partiaMediaList.add("DNxHR 444 UHDTV1 23.98");
		partiaMediaList.add("DNxHR 444 UHDTV1 24");
		partiaMediaList.add("DNxHR 444 UHDTV1 25");
		partiaMediaList.add("DNxHR 444 UHDTV1 29.97");
		partiaMediaList.add("DNxHR 444 UHDTV1 50");
		partiaMediaList.add("DNxHR 444 UHDTV1 59.94");
		partiaMediaList.add("DNxHR HQX UHDTV1 23.98");
		partiaMediaList.add("DNxHR HQX UHDTV1 24");
		partiaMediaList.add("DNxHR HQX UHDTV1 25");
		partiaMediaList.add("DNxHR HQX UHDTV1 29.97");
		partiaMediaList.add("DNxHR HQX UHDTV1 50");
		partiaMediaList.add("DNxHR HQX UHDTV1 59.94");
		partiaMediaList.add("DNxHR LB UHDTV1 23.98");
		partiaMediaList.add("DNxHR LB UHDTV1 24");
		partiaMediaList.add("DNxHR LB UHDTV1 25");
		partiaMediaList.add("DNxHR LB UHDTV1 29.97");
		partiaMediaList.add("DNxHR LB UHDTV1 50");
		partiaMediaList.add("DNxHR LB UHDTV1 59.94");
		partiaMediaList.add("DNxHR 444 23.98");
		partiaMediaList.add("DNxHR 444 24");
		partiaMediaList.add("DNxHR 444 25");
		partiaMediaList.add("DNxHR 444 29.97");
		partiaMediaList.add("DNxHR 444 50");
		partiaMediaList.add("DNxHR 444 59.94");
		partiaMediaList.add("DNxHR HQ 23.98");
		partiaMediaList.add("DNxHR HQ 24");
		partiaMediaList.add("DNxHR HQ 25");
		partiaMediaList.add("DNxHR HQ 29.97");
		partiaMediaList.add("DNxHR HQ 50");
		partiaMediaList.add("DNxHR HQ 59.94");
		partiaMediaList.add("DNxHR LB 23.98");
		partiaMediaList.add("DNxHR LB 24");
		partiaMediaList.add("DNxHR LB 25");
		partiaMediaList.add("DNxHR LB 29.97");
		partiaMediaList.add("DNxHR LB 50");
		partiaMediaList.add("DNxHR LB 59.94");
		partiaMediaList.add("DNxHR 444 4k 23.98");
		partiaMediaList.add("DNxHR 444 4k 24");
		partiaMediaList.add("DNxHR 444 4k 25");
		partiaMediaList.add("DNxHR 444 4k 29.97");
		partiaMediaList.add("DNxHR 444 4k 50");
		partiaMediaList.add("DNxHR 444 4k 59.94");
		partiaMediaList.add("DNxHR HQ 4k 23.98");
		partiaMediaList.add("DNxHR HQ 4k 24");
		partiaMediaList.add("DNxHR HQ 4k 25");
		partiaMediaList.add("DNxHR HQ 4k 29.97");
		partiaMediaList.add("DNxHR HQ 4k 50");
		partiaMediaList.add("DNxHR HQ 4k 59.94");
		partiaMediaList.add("DNxHR LB 4k 23.98");
		partiaMediaList.add("DNxHR LB 4k 24");
		partiaMediaList.add("DNxHR LB 4k 25");
		partiaMediaList.add("DNxHR LB 4k 29.97");
		partiaMediaList.add("DNxHR LB 4k 50");
		partiaMediaList.add("DNxHR LB 4k 59.94");
		
		// These non-positive IDs are the only entries for which isFixedFrame also returns true.
		// For example, "-3" passes both checks, while "0" passes isFixedFrame but not
		// canCreatePartialMedia.
		partiaMediaList.add("-2");
		partiaMediaList.add("-3");
		partiaMediaList.add("-4");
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
		// The match is exact and case-sensitive on the whole string, so "075", " 75" or "dnxhr lb
		// 24" are not found even where parseInt or a looser compare would agree. A null argument
		// finds nothing and returns false. The search is linear over every entry.
		return partiaMediaList.indexOf(resolutionID) != -1;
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
			// parseInt accepts an optional leading sign, so "+5" gives 5 and "-0" gives 0. It
			// throws NumberFormatException for null, surrounding spaces, decimals such as "23.98",
			// and values outside the int range such as "3000000000".
			rUID = Integer.parseInt(vcidOrLabel);
			// Zero counts as fixed frame along with the negative IDs, so "0" returns true.
			if (rUID <= 0) {
				return true;
			} else {
				return false;
			}
		} catch (NumberFormatException e) {
			// Any value that is not an int, including every text label and null, is treated as not
			// fixed frame rather than raising an error.
			return false;
		}
	}
}
