/*
 * Mutable record for one cut of a master mob: its id, in and out points, start offset, file mob
 * id, tt, display name, tape name and slot id, all held as strings. equals and hashCode use only
 * mmobid, in, out, start offset, fmobID and tt, so display name, tape name, slot id and the
 * master-clip flag do not affect matching. Setters change fields that the hash uses, so an
 * instance must not be changed while it sits in a hash-based collection.
 */
package com.dratetro.dms.archivemgr.util;

public class MmobCutInfo
{
    private  static String PRECOMPUTE = "precompute";
	/**
	 * This flag has no setter. It is false only when the nine-argument constructor receives the
	 * type PRECOMPUTE in any letter case.
	 */
	private boolean isMasterClip = true;
	private String mmobid;
	private String mmobInStr;
	private String mmobOutStr;
	private String mmobStartOffsetStr;
	private String fmobID;
	private String tt;
	private String displayName;
	private String tapeName;
	private String mmobSlotIDStr;

	public String getMmobSlotIDStr()
	{
		return mmobSlotIDStr;
	}
	public void setMmobSlotIDStr(String mmobSlotIDStr)
	{
		this.mmobSlotIDStr = mmobSlotIDStr;
	}
	public boolean isMasterClip()
	{
		return isMasterClip;
	}


	public String getTapeName()
	{
		return tapeName;
	}
	public void setTapeName(String tapeName)
	{
		this.tapeName = tapeName;
	}
	public String getDisplayName()
	{
		return displayName;
	}
	public void setDisplayName(String displayName)
	{
		this.displayName = displayName;
	}
	/**
	 * Every string starts empty here except mmobSlotIDStr, which stays null, so toString prints
	 * "slotID=null".
	 */
	public MmobCutInfo(String mmobid)
	{
		this.mmobid = mmobid;
		mmobInStr="";
		mmobOutStr="";
		mmobStartOffsetStr="";
		fmobID="";	
		tt="";
		displayName="";
		tapeName="";
		isMasterClip = true;
	}
	public MmobCutInfo(String mmobid,String in,String out,String startOffset, String fmobid,String tt,String displayName,String tapeName,String mmobType)
	{
		this.mmobid = mmobid;
		this.mmobInStr=in;
		this.mmobOutStr=out;
		this.mmobStartOffsetStr=startOffset;
		this.fmobID=fmobid;	
		this.tt=tt;
		this.displayName=displayName;
		this.tapeName = tapeName;
		// mmobType must not be null, or this call throws NullPointerException. For example,
		// "PreCompute" gives false and any other type gives true.
		this.isMasterClip = !mmobType.equalsIgnoreCase(PRECOMPUTE);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The same six fields are hashed as equals compares, so equal cuts get equal hashes.
		result = prime * result + ((fmobID == null) ? 0 : fmobID.hashCode());
		result = prime * result + ((mmobInStr == null) ? 0 : mmobInStr.hashCode());
		result = prime * result + ((mmobOutStr == null) ? 0 : mmobOutStr.hashCode());
		result = prime * result + ((mmobStartOffsetStr == null) ? 0 : mmobStartOffsetStr.hashCode());
		result = prime * result + ((mmobid == null) ? 0 : mmobid.hashCode());
		result = prime * result + ((tt == null) ? 0 : tt.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Each field is compared in a null-safe way: two nulls match, and a null never matches a
		// value.
		MmobCutInfo other = (MmobCutInfo) obj;
		if (fmobID == null)
		{
			if (other.fmobID != null)
				return false;
		}
		else if (!fmobID.equals(other.fmobID))
			return false;
		if (mmobInStr == null)
		{
			if (other.mmobInStr != null)
				return false;
		}
		else if (!mmobInStr.equals(other.mmobInStr))
			return false;
		if (mmobOutStr == null)
		{
			if (other.mmobOutStr != null)
				return false;
		}
		else if (!mmobOutStr.equals(other.mmobOutStr))
			return false;
		if (mmobStartOffsetStr == null)
		{
			if (other.mmobStartOffsetStr != null)
				return false;
		}
		else if (!mmobStartOffsetStr.equals(other.mmobStartOffsetStr))
			return false;
		if (mmobid == null)
		{
			if (other.mmobid != null)
				return false;
		}
		else if (!mmobid.equals(other.mmobid))
			return false;
		if (tt == null)
		{
			if (other.tt != null)
				return false;
		}
		else if (!tt.equals(other.tt))
			return false;
		return true;
	}
	public String getFmobID()
	{
		return fmobID;
	}
	public void setFmobID(String fmobID)
	{
		this.fmobID = fmobID;
	}
	public String getMmobid()
	{
		return mmobid;
	}
	public void setMmobid(String mmobid)
	{
		this.mmobid = mmobid;
	}
	public String getMmobInStr()
	{
		return mmobInStr;
	}
	public void setMmobInStr(String mmobInStr)
	{
		this.mmobInStr = mmobInStr;
	}
	public String getMmobOutStr()
	{
		return mmobOutStr;
	}
	public void setMmobOutStr(String mmobOutStr)
	{
		this.mmobOutStr = mmobOutStr;
	}
	public String getMmobStartOffsetStr()
	{
		return mmobStartOffsetStr;
	}
	public void setMmobStartOffsetStr(String mmobStartOffsetStr)
	{
		this.mmobStartOffsetStr = mmobStartOffsetStr;
	}
	public String getTT()
	{
		return tt;
	}
	public void setTT(String tt)
	{
		this.tt = tt;
	}
	@Override
	public String toString()
	{
		// There is no comma between the mmobid value and "displayName=", so the two run together
		// in the output.
		return "mmobid="+ mmobid + "displayName=" + displayName + ",tt=" + tt +",fmobid=" + fmobID + ",in=" +mmobInStr+",out="+mmobOutStr
		+ ",offset=" + mmobStartOffsetStr + ",slotID=" + mmobSlotIDStr;
	}
}
