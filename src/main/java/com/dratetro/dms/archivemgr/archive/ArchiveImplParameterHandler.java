/*
 * Reads one job's settings out of a string table into fields that ArchiveImpl copies through
 * getters; execute must run before the getters return anything but defaults. Several settings are
 * looked up under more than one key, with fallbacks and defaults. The mode is forced to local when
 * an input file is given, and the segment size is parsed as an integer. Every value is logged,
 * with the password and token masked.
 */
package com.dratetro.dms.archivemgr.archive;

import java.util.Hashtable;
import java.util.logging.Logger;

public class ArchiveImplParameterHandler
{
    /**
     * This logger is an instance field named by the simple class name, unlike ArchiveImpl's
     * logger, which is named after the package.
     */
    protected final Logger s_logger = Logger.getLogger (getClass().getSimpleName());  

    public final static String ArchiveEngineName = "Archive Engine Name";

    public final static String InputFile = "InputFile";
    public final static String Mode = "Mode";
    /**
     * The value "remote" is the mode string that ArchiveImpl compares against to choose its remote
     * paths.
     */
    public final static String INTERPLAY_MODE = "remote";
    public final static String SegmentSize = "SegmentSize";
    
    
    private String sourceHost;
    private String AMHost;
    private String username;
    private String password;
    private String destinationFolder;
    private String moniker;
    private String partition;
    private String jobID;
    private String resolution;
    private String mobid;
    private boolean skipMotionEffect;
    /**
     * execute replaces this with the table value, which is null when the "TemporaryDirectory" key
     * is absent.
     */
    private String tempDir = new String();
    private Hashtable<String,String> paramTable;
    private boolean useDETNullImpl = false;
    /**
     * These defaults remain only when execute finds no value under the matching key.
     */
    private String mode = INTERPLAY_MODE;
    private String inputFile = "";
    private int segmentSize = ArchiveImpl.defaultFrameSkipOffset;
    private String token = null;

    
    public String getToken()
    {
        return token;
    }
    
    public int getSegmentSize()
    {
    	return segmentSize;
    }
    public String getInputFile()
    {
    	return inputFile;
    }
    public String getMode()
    {
    	return mode;
    }
    public ArchiveImplParameterHandler (Hashtable<String,String> paramTable)
    {
        this.paramTable = paramTable;
    }

    /**
     * Tries three spellings of the key in order and returns the first one present, or null. A
     * present but empty value counts as found.
     */
    public static String getUniqueMobIDParameter (Hashtable<String,String> paramTable)
    {
        String mobid = paramTable.get ("UNIQUE_MOBID");
        if (mobid == null)
        {
            mobid = paramTable.get ("UNIQUE_MOBID".toLowerCase());
            if (mobid == null)
            {
                mobid = paramTable.get ("Unique_MobID");
            }
        }
        return mobid;
    }

    /**
     * Falls through "TargetVideoQuality", "Quality" and "Resolution", skipping any that are
     * missing or empty, and defaults to "Highest". A whitespace-only value is not empty, so "  "
     * is accepted and trimmed to "".
     */
    public static String getResolution (Hashtable<String,String> paramTable)
    {
        String resolution = paramTable.get ("TargetVideoQuality");
        if (resolution==null || resolution.length() == 0)
        {
            resolution = paramTable.get ("Quality");
            if (resolution==null || resolution.length() == 0)
            {
                resolution = paramTable.get ("Resolution");
                if (resolution==null || resolution.length() == 0)
                {
                    resolution = "Highest";
                }
            }
        }

        resolution = resolution.trim();

        return resolution;
    }

    /**
     * Checks "Moniker" first and then "moniker"; the value may still be null.
     */
    public static String getMoniker (Hashtable<String,String> paramTable)
    {
        String moniker = paramTable.get ("Moniker");
        if (moniker == null)
            moniker = paramTable.get ("moniker");

        return moniker;
    }
    /**
     * Only the exact lowercase "true" enables the flag; for example "TRUE" or "yes" gives false.
     */
    public static boolean getSkipMotionEffect (Hashtable<String,String> paramTable)
    {
        boolean skipMotionEffect;
        String skipMotionEffectStr = paramTable.get ("Skip Motion Effect");
        if (skipMotionEffectStr == null || skipMotionEffectStr.length() == 0)
            skipMotionEffect = false;
        else
            skipMotionEffect = skipMotionEffectStr.equals ("true");

        return skipMotionEffect;
    }

    /**
     * Fills every field from the table; values such as the host, credentials and destination come
     * straight from their keys, so a missing key gives null.
     */
    public void execute()
    {        
        sourceHost = paramTable.get ("Source_Server"); 
        AMHost = paramTable.get (ArchiveEngineName);
        username = paramTable.get ("UserName");
        password = paramTable.get ("Password");

        destinationFolder = paramTable.get ("Destination_Path");
        
        moniker = getMoniker (paramTable);

        mobid = getUniqueMobIDParameter (paramTable);

        tempDir = paramTable.get ("TemporaryDirectory");

        partition = paramTable.get ("Partition");

        jobID = paramTable.get ("JobID");

        resolution = getResolution (paramTable);

        skipMotionEffect = getSkipMotionEffect (paramTable);

        // The key only has to be present: any value, even "false", turns the null implementation
        // on.
        useDETNullImpl = (paramTable.get ("UseDETNullImpl") != null);
        
        inputFile = paramTable.get( InputFile);
        String  modeTmp = paramTable.get (Mode);
        String segmentSizeStr =  paramTable.get (SegmentSize);
        
        token = paramTable.get ("avidAccessToken");
        
        // A non-empty input file always wins over the Mode key. For example, Mode "remote"
        // together with InputFile "list.txt" gives the mode "local".
        if (inputFile != null && inputFile.length() > 0)
        {
        	//inputFile is an input parameter for local mode
        	
        	//force this to be local
        	mode = "local";
        }
        else if (modeTmp != null)
        {
        	mode = modeTmp;
        }
        
        if (segmentSizeStr != null && segmentSizeStr.length() > 0 )
        {
        	// A non-numeric value makes parseInt throw NumberFormatException out of execute, and
        	// ArchiveImpl.Start catches it and returns -1.
        	segmentSize = Integer.parseInt(segmentSizeStr);
        }
        
        
        s_logger.info ("ArchiveImplParameterHandler::sourceHost="+sourceHost);
        s_logger.info ("ArchiveImplParameterHandler::destinationHost="+AMHost);
        s_logger.info ("ArchiveImplParameterHandler::username="+username);
        // The password and token are logged only as "****" or null.
        s_logger.info ("ArchiveImplParameterHandler::password="+(password != null ? "****" : null));
        s_logger.info ("ArchiveImplParameterHandler::destinationFolder=#"+destinationFolder+"#");
        s_logger.info ("ArchiveImplParameterHandler::moniker="+moniker);
        s_logger.info ("ArchiveImplParameterHandler::mobid="+mobid);
        s_logger.info ("ArchiveImplParameterHandler::tempDir="+tempDir);
        s_logger.info ("ArchiveImplParameterHandler::partition="+partition);
        s_logger.info ("ArchiveImplParameterHandler::jobID="+jobID);
        s_logger.info ("ArchiveImplParameterHandler::resolution="+resolution);
        s_logger.info ("ArchiveImplParameterHandler::skipMotionEffect="+skipMotionEffect);
        s_logger.info ("ArchiveImplParameterHandler::useDETNullImpl="+useDETNullImpl);
        s_logger.info ("ArchiveImplParameterHandler::inputFile="+inputFile);
        s_logger.info ("ArchiveImplParameterHandler::mode="+mode);
        s_logger.info ("ArchiveImplParameterHandler::segmentSize="+segmentSize);
        s_logger.info("ArchiveImplParameterHandler::token="+(token != null ? "****" : null));

    }

    public String getSourceHost()
    {
        return sourceHost;
    }

    public String getAMHost()
    {
        return AMHost;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getDestinationFolder()
    {
        return destinationFolder;
    }

    public String getMoniker()
    {
        return moniker;
    }

    public String getPartition()
    {
        return partition;
    }

    public String getJobID()
    {
        return jobID;
    }     

    public String getResolution()
    {
        return resolution;
    }

    public String getMobid()
    {
        return mobid;
    }

    public boolean isSkipMotionEffect()
    {
        return skipMotionEffect;
    }

    public String getTempDir()
    {
        return tempDir;
    }
    
    public boolean isUseDETNullImpl()
    {
        return useDETNullImpl;
    }                                          
}
