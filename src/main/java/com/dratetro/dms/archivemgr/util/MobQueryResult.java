/*
 * Immutable result of a resolution-status query, holding resolution, resolution id, type, status
 * and a changed flag. The constructor is package-private, so only classes in this package can
 * create one.
 */
package com.dratetro.dms.archivemgr.util;

import net.nxn.common.ToStringHelper;

public class MobQueryResult
{
	final String resolution;
	final String resolutionID;
	final String type;
	final String status;
	final boolean changed;
	MobQueryResult(String resolution ,String resolutionID,String type,String status,boolean changed)
	{
		this.resolution=resolution;
		this.resolutionID=resolutionID;
		this.type=type;
		this.status=status;
		this.changed=changed;
	}
	public String getResolution()
	{
		return resolution;
	}
	public String getResolutionID()
	{
		return resolutionID;
	}
	public String getStatus()
	{
		return status;
	}	
	public String getType() 
	{
		return type;
	}
	@Override
	public String toString()
	{
		// resolutionID is left out of this text.
		return new ToStringHelper(this)
		.append("resolution",resolution)
		.append("type",type)
		.append("status",status)
		.append("changed",changed)
		.toString();
	}	
	public boolean isChanged()
	{
		return changed;
	}
}
