/*
 * Reads a comma-separated ranking file once at construction into three tables: numeric vcid to
 * ranking, format name to ranking, and format name to vcid. Each line with at least six fields
 * contributes field 0 as the vcid, field 2 as the format with quotes stripped, and field 5 as the
 * ranking; shorter or non-numeric lines are skipped. Ranking lookups return -1 and vcid lookups
 * return 0 for unknown keys. `getInstance` lazily builds one shared instance from
 * `ranking.properties`, resolved against the working directory.
 */
package com.dratetro.dms.archivemgr.ranking;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResolutionRanking
{
    protected final Logger s_logger = Logger.getLogger(ResolutionRanking.class.getName());
    private static final String RANKING_PROPERTY_FILE = "ranking.properties";
    
    private Map<Integer, Integer> rankingProperties = new HashMap<Integer, Integer>();
    private Map<String, Integer> rankingPropertiesFormat = new HashMap<String, Integer>();
    private Map<String, Integer> vcidTable = new HashMap<String, Integer>();
    private static ResolutionRanking theInstance = null;
    
    private ResolutionRanking()
    {
        init(RANKING_PROPERTY_FILE);
    }
    
    /**
     * Builds an independent instance from any path; it is not stored as the shared instance.
     */
    public ResolutionRanking(String file)
    {
        init (file);
    }

    public Map<String, Integer> getVcidTable() {
        return Collections.unmodifiableMap(vcidTable);
    }

    private void init(String file)
    {
        File propertyFile = new File(file);
   
        BufferedReader br = null;
        Reader r = null;
        
        try
        {   
            r = new FileReader (propertyFile);
            br = new BufferedReader (r);
            
            String s = null;
            
            while ((s = br.readLine()) != null)
            {
                parseLine (s);
            }
        }
        catch (IOException e)
        {
            // A read failure is only logged, so the tables keep whatever lines were parsed before
            // it, possibly none.
            s_logger.log(Level.SEVERE, "Failed to find " + RANKING_PROPERTY_FILE + " file", e);   
        }
        finally
        {
            // Closing the reader and then the wrapping `BufferedReader` closes the same stream
            // twice; any failure is logged at `FINEST` and ignored.
            if (r != null)
            {
                try
                {
                    r.close();
                }
                catch (Exception e)
                {
                    s_logger.log (Level.FINEST, e.getMessage(), e);
                }
            }
            
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (Exception e)
                {
                    s_logger.log (Level.FINEST, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Both numbers are parsed before any `put`, so a bad value leaves all three tables untouched.
     * When a vcid or format repeats, the later line overwrites the earlier entry.
     */
    void parseLineAux(String vcid, String format, String ranking) throws NumberFormatException {

        Integer v = Integer.parseInt(vcid);
        Integer r = Integer.parseInt(ranking);
        s_logger.info( "ResolutionRanking: adding(" + v + "," + r + ")");
        rankingProperties.put(v, r);

        s_logger.fine( "rankingPropertiesFormat: adding(" + format + "," +  r + ")");
        rankingPropertiesFormat.put(format, r);

        s_logger.fine( "legacyVCIDTable: adding(" + format + "," +  vcid + ")");
        vcidTable.put(format, new Integer(vcid));
    }
    
    boolean parseLine(String line)
    {
        boolean result = false;
        // `split` drops trailing empty fields, so a line like `1,a,b,,,` yields only three fields
        // and is skipped.
        String fields[] = line.split(",");
        if( fields != null && fields.length >= 6 ){
            String vcid = fields[0];
            String format = fields[2];
            String ranking = fields[5];
            vcid = vcid.trim();
            // Quotes are removed before trimming, so ` "DNxHD 36" ` becomes `DNxHD 36`; for
            // example, `12,x,"DNxHD 36",a,b,7` stores vcid 12, ranking 7 and format `DNxHD 36`.
            format = format.replaceAll("\"", "");
            format = format.trim();
            ranking = ranking.trim();
            try
            {
                parseLineAux(vcid, format, ranking);
                result = true;
            }
            catch (NumberFormatException e)
            {
                s_logger.log(Level.SEVERE, "Found non-numberic (" + vcid + ", " + ranking +  ") in " + RANKING_PROPERTY_FILE, e);
            }
        }
        return result;
    }

    public static ResolutionRanking getInstance()
    {
        if (theInstance == null)
        {
            theInstance = new ResolutionRanking ();
        }
        return theInstance;
    }

    public int getRanking(int resolutionUID)
    {
        Integer r = rankingProperties.get(resolutionUID);
        if ( r == null) return -1;
        return r.intValue();
    }

    public int getRanking(String format){
        // Lookup keys are only trimmed, not quote-stripped, and matching is case-sensitive; a null
        // format throws `NullPointerException`.
        String cleanedformat = format;
        cleanedformat = cleanedformat.trim();
        Integer r = rankingPropertiesFormat.get(cleanedformat);
        s_logger.info("getRanking(" + format + ") returns " + r);
        if ( r == null) return -1;
        return r.intValue();
    }

    public int getVCID(String format) {
        String cleanedformat = format;
        cleanedformat = cleanedformat.trim();
        Integer r = vcidTable.get(cleanedformat);
        s_logger.fine( "getVCID(" + format + ") returns " + r );
        // 0 marks an unknown format, unlike `getRanking`, which uses -1.
        if ( r == null) return 0;
        return r.intValue();
    }
}
