package com.dratetro.dms.archivemgr.restore;

import java.util.Map;

public class OMFLicensableXMLAdaptor
{
	private static OMFLicensableXMLAdaptor theInstance = null ;

    /**
     * Each match is followed by an opening quote, which the "+ 1" in modifyFilePath skips.
     */
    private static final String LOCR_ID = "locr id=";
    private static final String NETL_ID = "netlocator=";
    
    Map<String, String> map = null;


    private OMFLicensableXMLAdaptor()
    {
    }

	/**
	 * Singleton pattern.
	 * 
	 * @return an instance of the OMFLicensableXMLAdaptor
	 */
    public static OMFLicensableXMLAdaptor getInstance()
    {
        if (null == theInstance)
                theInstance = new OMFLicensableXMLAdaptor() ;

        return theInstance ;
    }
    
    public void setTranslationMap(Map<String, String> map)
    {
    	this.map = map;
    }
    
    private String modifyFilePath(String xml)
    {
    	StringBuilder modXML = new StringBuilder(xml);
    	int currentIndex = 0;
    	int foundLocrIndex = modXML.indexOf(LOCR_ID, currentIndex); 
    	while(foundLocrIndex != -1)
    	{
    		currentIndex = foundLocrIndex + LOCR_ID.length() + 1;
    		int foundLocrEndIndex = modXML.indexOf("\"", currentIndex);
    		// An unterminated quote or a missing netlocator stops the scan; replacements made so
    		// far are kept.
    		if(foundLocrEndIndex == -1)
    		{
    			break;
    		}
    		currentIndex = foundLocrEndIndex;

    		int foundNETLIndex = modXML.indexOf(NETL_ID, currentIndex);
    		if(foundNETLIndex == -1)
    		{
    			break;
    		}
    		currentIndex = foundNETLIndex + NETL_ID.length() + 1;

    		int foundNETLEndIndex = modXML.indexOf("\"", currentIndex);
    		if(foundNETLEndIndex == -1)
    		{
    			break;
    		}

    		// The id is the text between the quotes after "locr id=", and it is the key into the
    		// translation map.
    		String id = modXML.substring(foundLocrIndex + LOCR_ID.length() + 1, foundLocrEndIndex );
    		String newPath = this.map.get(id);
    		// Locators whose id has no mapping keep their original path.
    		if(newPath != null)
    		{
            	modXML.replace(foundNETLIndex + NETL_ID.length() + 1, foundNETLEndIndex, newPath);
            	// the closing quote has moved by the length difference of the paths
            	foundNETLEndIndex = foundNETLIndex + NETL_ID.length() + 1 + newPath.length();
    		}
    		// Scanning resumes after the closing quote, so the newly inserted path is never
    		// searched again.
    		currentIndex = foundNETLEndIndex + 1;
    		foundLocrIndex = modXML.indexOf(LOCR_ID, currentIndex);		
    	}

    	return modXML.toString();
    }
    

    /**
     * Replaces the netlocator path of each locator whose id is in the
     * translation map with the mapped path.
     * 
     * @param xml
     *            the XML document to modify.
     * @return the modified XML, or the given XML if no translation map is set
     */
    public String execute(String xml)
    {
    	if(map != null)
    	{
        	return modifyFilePath(xml);
    	}
        return xml;
    }

}
