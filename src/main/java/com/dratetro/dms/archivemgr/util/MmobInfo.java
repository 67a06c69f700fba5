/*
 * Holds a master mob id together with its duration and partial-restore string, exposed through
 * IMMobIDInfo. Identity depends on mmobid alone, and the copy constructor lets subclasses start
 * from an existing instance.
 */
package com.dratetro.dms.archivemgr.util;

import net.nxn.common.ToStringHelper;

public class MmobInfo implements IMMobIDInfo
{
	private String mmobid = new String();
	private String duration;	
	private String partialRestore = new String();
	public MmobInfo(String mmobid, String duration,String partial)
	{
		super();
		this.mmobid = mmobid;
		this.duration = duration;
		this.partialRestore = partial;
	}
	
	public MmobInfo(MmobInfo i)
	{
		// The copy shares the same String references, which is enough because strings are
		// immutable.
		this.mmobid=i.mmobid;
		this.duration=i.duration;
		this.partialRestore=i.partialRestore;
	}
	
	@Override
	public String getMMOBID() 
	{
		return mmobid;
	}
	public String getDuration()
	{
		return duration;
	}


	public String getPartialRestore()
	{
		return partialRestore;
	}


	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only mmobid is hashed, so entries with the same id but a different duration are treated
		// as equal.
		result = prime * result + ((mmobid == null) ? 0 : mmobid.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because classes must match exactly, a MmobInfo never equals an OnlineFmobInfo that has
		// the same mmobid.
		if (getClass() != obj.getClass())
			return false;
		MmobInfo other = (MmobInfo) obj;
		if (mmobid == null)
		{
			if (other.mmobid != null)
				return false;
		}
		else if (!mmobid.equals(other.mmobid))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		return new ToStringHelper(this)
    	.append("mmobid", mmobid )
    	.append("duration", duration)
    	.append("partialRestore", partialRestore)
    	.toString();
	}
	
	
}
