/*
 * Accepts an indexer media descriptor only when its physical track number equals the inherited
 * `requestedPhysicalTrackNumber` and its descriptor type equals `MIFDCoveragePCM.PCM_DESCRIPTOR`;
 * `MIFDCoveragePCM` builds it with a null format descriptor and the source track.
 */
package com.dratetro.dms.archivemgr.dr;

import com.dratetro.drservice.appdata.MediaTrackInfoFD;
import com.dratetro.drservice.coverage.DefaultCoverageFDFilter;
import com.dratetro.workgroup.media.FormatDescriptor;
import com.dratetro.workgroup.media.FormatDescriptorConstants;
import com.dratetro.workgroup.media.FormatDescriptorException;
import com.dratetro.workgroup.media.MediaDescriptor;

public class PCMCoverageFDFilter extends DefaultCoverageFDFilter {

	public PCMCoverageFDFilter(FormatDescriptor fd,
			MediaTrackInfoFD sourceTrackInfo) throws FormatDescriptorException {
		super(fd, sourceTrackInfo);
	}
	
    public boolean accept(MediaDescriptor MIMd) {
        // `&&` short-circuits, so the type check runs only after the track numbers match.
        boolean result = checkPhysicalTrackNumber(MIMd) && checkPCM(MIMd);
        return result;
    }
    
    protected boolean checkPhysicalTrackNumber(MediaDescriptor MIMd) {
		return (requestedPhysicalTrackNumber == (MIMd.getIntPropertyValue(FormatDescriptorConstants.SOURCEMOB_PHYSICALTRACKNUMBER.getName())));
	}
    
	protected boolean checkPCM(MediaDescriptor MIMd) {
		String descriptorName = FormatDescriptorConstants.DESCRIPTOR_TYPE.getName(); 
		// The constant is the receiver of `equals`, so a missing (null) type property yields false
		// instead of throwing.
		return MIFDCoveragePCM.PCM_DESCRIPTOR.equals(MIMd.getPropertyValue(descriptorName));
	}
}
