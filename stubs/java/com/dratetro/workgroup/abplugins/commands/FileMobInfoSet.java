// Stand-in for the asset SDK's file mob update: the properties to write on a file mob (made if it does not exist).
package com.dratetro.workgroup.abplugins.commands;

import net.nxn.JXDK.connection.PropertyList;

public class FileMobInfoSet
{
	final String masterMobId;
	final String fileMobId;
	final PropertyList properties;

	public FileMobInfoSet(String fileMobId, PropertyList properties)
	{
		this(null, fileMobId, properties);
	}

	/** An update of a file mob of that master mob (a new file mob is linked to it). */
	public FileMobInfoSet(String masterMobId, String fileMobId, PropertyList properties)
	{
		this.masterMobId = masterMobId;
		this.fileMobId = fileMobId;
		this.properties = properties != null ? properties : new PropertyList();
	}

	/** The file mob's id. */
	public String getMobId()
	{
		return fileMobId;
	}

	@Override
	public String toString()
	{
		return "FileMobInfoSet[" + fileMobId + (masterMobId != null ? " of " + masterMobId : "") + "," + properties + "]";
	}
}
