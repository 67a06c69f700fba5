package com.dratetro.dms.archivemgr.util;

/**
 * Holds one relink entry as strings, stored exactly as passed without parsing. Only mmobID and
 * slotID can change after construction.
 */
public class RelinkInfo
{
    private String oldFmobid;
    private String in;
    private String out;
    private String partialFn;
    private String fmobOffset;
    private String slotID;
    /**
     * @return the mmobID
     */
    public String getMmobID() {
        return mmobID;
    }

    /**
     * @param mmobID the mmobID to set
     */
    public void setMmobID(String mmobID) {
        this.mmobID = mmobID;
    }

    /**
     * @return the slotID
     */
    public String getSlotID() {
        return slotID;
    }

    /**
     * @param slotID the slotID to set
     */
    public void setSlotID(String slotID) {
        this.slotID = slotID;
    }

    private String mmobID;


    /**
     * The id argument becomes oldFmobid, partial becomes partialFn and offset becomes fmobOffset.
     */
    public RelinkInfo(String id, String in, String out, String partial, String offset, String slotID, String mmobID)
    {
        oldFmobid = id;
        this.in = in;
        this.out = out;
        this.partialFn = partial;
        this.fmobOffset = offset;
        this.slotID = slotID;
        this.mmobID = mmobID;
    }

    /**
     * @return the oldFmobid
     */
    public String getOldFmobid() {
        return oldFmobid;
    }

    /**
     * @return the in
     */
    public String getIn() {
        return in;
    }

    /**
     * @return the out
     */
    public String getOut() {
        return out;
    }

    /**
     * @return the partialFn
     */
    public String getPartialFn() {
        return partialFn;
    }

    /**
     * @return the fmobOffset
     */
    public String getFmobOffset() {
        return fmobOffset;
    }

}
