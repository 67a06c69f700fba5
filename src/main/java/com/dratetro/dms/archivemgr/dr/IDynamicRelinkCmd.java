/*
 * A contract for commands that take a MiURI and a collection of format-descriptor track infos and
 * run a coverage pass over them without returning a result.
 */
package com.dratetro.dms.archivemgr.dr;

import com.dratetro.drservice.appdata.MediaTrackInfoFD;

import java.util.Collection;

public interface IDynamicRelinkCmd {
    public void execute(String MiURI, Collection<? extends MediaTrackInfoFD> trackList);

}
