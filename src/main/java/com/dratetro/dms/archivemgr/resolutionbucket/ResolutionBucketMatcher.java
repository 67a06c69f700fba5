/*
 * Maps a bucket label such as "Highest HD" to a bucket key, then checks whether a resolution
 * string is in that bucket's list, which is read from a JSON file of key-to-list entries. The
 * bucket map and the label map are static and are loaded once by init, which the constructor and
 * getBuckets both call. setCONFIG_FILE only takes effect if it is called before the first
 * successful load.
 */
package com.dratetro.dms.archivemgr.resolutionbucket;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResolutionBucketMatcher {
	
	protected static final Logger s_logger = Logger.getLogger(ResolutionBucketMatcher.class.getName());
	
	private static String CONFIG_FILE = "resolutionbuckets.json";
	/**
	 * Stays null until the JSON file parses, and while it is null each init call tries the read
	 * again.
	 */
	private static Map<String, List<String>> buckets = null;
	List<String> resolutions = new ArrayList<String>() ;
	
	static Map<String, String> bucketLabelMap = new HashMap<String, String>(3);
	
	// Bucket keys in the config file.
	public static final String HD = "HD";
	public static final String UHD = "UHD";
	
	// Labels that map onto the bucket keys.
	public static final String ALL_HD = "All HD";
	public static final String ALL_UHD= "All UHD";
	public static final String HIGHEST_HD = "Highest HD";
	public static final String HIGHEST_UHD = "Highest UHD";

	/**
	 * The "All" and "Highest" labels of one family resolve to the same key, for example "Highest
	 * HD" to "HD". A label that is not in the map finds no list, so execute returns false.
	 */
	public ResolutionBucketMatcher(String desiredBucket) {
		init();
		
		if (null != buckets) {
			String bucketLabel = bucketLabelMap.get(desiredBucket);
			resolutions = buckets.get(bucketLabel);
		}
	}
	
	protected static void init() {
		if (null == buckets) {
			bucketLabelMap.put(ALL_HD, HD);
			bucketLabelMap.put(HIGHEST_HD, HD);
			bucketLabelMap.put(ALL_UHD, UHD);
			bucketLabelMap.put(HIGHEST_UHD, UHD);
			
			try {
				buckets = new ObjectMapper().readValue(new File(getCONFIG_FILE()), new TypeReference<Map<String, List<String>>>() {});
			} catch (Exception e) {
				s_logger.log(Level.SEVERE, "Failed to parse file: " + getCONFIG_FILE(), e);
			}
		}
	}
	
	/**
	 * Gets a read-only view of the bucket map.
	 * 
	 * @return the unmodifiable bucket map
	 */
	public static Map<String, List<String>> getBuckets() {
		init();
		return Collections.unmodifiableMap(buckets);
	}

	public boolean execute(String toMatch) {
		boolean retVal = false;
		// resolutions stays empty when the config failed to load and is null when the label had no
		// bucket; both cases give false.
		if (null != resolutions) {
			retVal = resolutions.contains(toMatch);
		}

		s_logger.info("ResolutionBucketMatcher::execute(" + toMatch + ") returns " + retVal);
		return retVal;
	}
		
	public static String getCONFIG_FILE() {
		return CONFIG_FILE;
	}

	public static void setCONFIG_FILE(String cONFIG_FILE) {
		CONFIG_FILE = cONFIG_FILE;
	}

}
