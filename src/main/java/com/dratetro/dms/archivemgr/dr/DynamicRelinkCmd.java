/*
 * A lazily created single instance that runs a coverage pass for the given MiURI and track list.
 * It checks the tracks against every format descriptor from FDList using MIFDCoveragePCM. Failures
 * are logged or printed and never reach the caller.
 */
package com.dratetro.dms.archivemgr.dr;

import com.dratetro.drs.fd.FDList;
import com.dratetro.drservice.appdata.MediaTrackInfoFD;
import com.dratetro.workgroup.media.FormatDescriptorException;

import java.io.IOException;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;

public class DynamicRelinkCmd implements IDynamicRelinkCmd {
    private static final Logger s_logger = Logger.getLogger(DynamicRelinkCmd.class.getPackage().getName());

    private static DynamicRelinkCmd _theInstance = null;

    private DynamicRelinkCmd() {
    }

    public static DynamicRelinkCmd getInstance() {
        if (_theInstance == null) {
            _theInstance = new DynamicRelinkCmd();
        }
        return _theInstance;
    }

    @Override
    public void execute(String MiURI, Collection<? extends MediaTrackInfoFD> trackList) {
        try {
            s_logger.log(Level.INFO, "calling getMediaCoverageFD with " + MiURI);
            MIFDCoveragePCM cov = new MIFDCoveragePCM(MiURI, FDList.getAll());
            cov.getMediaCoverageFD(trackList);
        } catch (CommandFailedException e) {
            s_logger.log(Level.SEVERE, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            s_logger.log(Level.SEVERE, e.getMessage(), e);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (FormatDescriptorException e) {
            e.printStackTrace();
        }
    }

}
