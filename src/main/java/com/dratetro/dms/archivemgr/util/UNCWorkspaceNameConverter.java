/*
 * Parses a UNC path into host and workspace names, or builds a UNC path from a host and a
 * workspace; all four values are then only read through the getters.
 */
package com.dratetro.dms.archivemgr.util;

public class UNCWorkspaceNameConverter {
private String unc=null;
private String hostname=null;
private String ws=null;
private boolean isInputValidUNC=false;

public UNCWorkspaceNameConverter(String unc){
	this.unc=unc;
	String[] splittedPath;
	if(unc!=null){
		//transform the path separators to windows separators
		String flippedPath=Util.flipFileSeparator(unc);
		splittedPath=flippedPath.split("\\\\");//split by single backslash, special regex, need extra backslashes
        // Splitting "\\srv\ws\dir" gives ["", "", "srv", "ws", "dir"]: the two leading empties
        // confirm the double-backslash prefix, elements 2 and 3 become hostname and ws, and deeper
        // segments are ignored. Otherwise ws keeps the whole flipped path and hostname stays null.
        if(splittedPath.length>=4 && splittedPath[0].equals("") && splittedPath[1].equals("") && !splittedPath[2].equals("") && !splittedPath[3].equals("")){
        	this.hostname=splittedPath[2];
        	this.ws=splittedPath[3];
        	isInputValidUNC=true;
        }else{
        	//invalid UNC
        	this.ws=flippedPath;
        }
   }else{
    	this.ws=unc;//null
    }
}

/**
 * isInputValidUNC stays false here even though a well-formed UNC path is built.
 */
public UNCWorkspaceNameConverter(String hostname, String ws){
	this.hostname=hostname;
	this.ws=ws;
	//construct the UNC path
	this.unc="\\\\"+hostname+"\\"+ws;
}

public String getUnc() {
	return unc;
}

public String getHostname() {
	return hostname;
}

public String getWs() {
	return ws;
}

public boolean isInputValidUNC() {
	return isInputValidUNC;
}

@Override
public String toString() {
	return "UNCWorkspaceNameConverter [unc=" + unc + ", hostname=" + hostname + ", ws=" + ws + ", isInputValidUNC=" + isInputValidUNC + "]";
}


}
