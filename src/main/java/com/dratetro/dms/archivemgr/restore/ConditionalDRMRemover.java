package com.dratetro.dms.archivemgr.restore;

import com.dratetro.dms.archivemgr.db.DbObjectFactory;
import com.dratetro.dms.archivemgr.db.IDbObject;
import com.dratetro.dms.archivemgr.db.IRemoteDbConnection;
import com.dratetro.dms.archivemgr.util.MmobCutInfo;
import com.dratetro.workgroup.abplugins.metadata.MetaDataExtractor;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.JXDKUtilities;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyNotSetException;
import net.nxn.common.Instant;

/**
 * Clears the DRM status in an AAF for clips first checked in before the RemoveDRMSince date on the
 * Archive Manager project.
 */
public class ConditionalDRMRemover {
	private static final Logger s_logger = Logger.getLogger(ConditionalDRMRemover.class.getPackage().getName());
	PropertyKey REMOVE_DRM_SINCE_FORWARD = PropertyKey.get("RemoveDRMSince", 16);

	public static ConditionalDRMRemover getInstance() {
		// A new instance on every call, so no state is shared between uses.
		return new ConditionalDRMRemover();
	}

	String execute(IRemoteDbConnection amConn, DbNode node, List<MmobCutInfo> moblist, String aafFile) {
		return foxBig10ConditionalRemoveDRM(amConn, node, moblist, aafFile);
	}

	/**
	 * Removes the DRM flag in the AAF for clips that were first checked in before the date
	 * stored in the RemoveDRMSince property of the Archive Manager project.
	 * If the property is not set, nothing is changed.
	 * @return the location of the fixed AAF, or null if none was written
	 */
	private String foxBig10ConditionalRemoveDRM( IRemoteDbConnection amConn, DbNode node, List<MmobCutInfo> moblist, String aafFile) {
		String outFilepath = null;
		s_logger.info("RestoreAvidAssetImpl::conditionalRemoveDRM query " + REMOVE_DRM_SINCE_FORWARD.getPropertyName() + ",amConn=" + amConn);
		String removeDRMdateString = "";
		// Without a connection or project node, nothing is written and null is returned.
		if (null == amConn) {
			return null;
		}
		
		try {
			ProjectNode pNode = amConn.getProjectNode();
			if (null == pNode) {
				return null;
			}
			// An unset property returns null, and then nothing is changed.
			removeDRMdateString = pNode.properties().getString(REMOVE_DRM_SINCE_FORWARD, null);
			if (null != removeDRMdateString) {
				// Applies only when the node belongs to the same project as the Archive Manager
				// connection, compared by GUID.
				if (amConn.getProjectNode().getGUID().equals(JXDKUtilities.getProjectNode(node).getGUID())) {
					outFilepath = foxBig10Helper(node, moblist, aafFile, outFilepath, removeDRMdateString);
				}
			}
		} catch (ParseException e) {
			s_logger.log(Level.SEVERE, REMOVE_DRM_SINCE_FORWARD.getPropertyName() + " is not in MM/dd/yyyy format :" + removeDRMdateString, e);
		} catch (CommandFailedException fe) {
			s_logger.log(Level.SEVERE, fe.getMessage(), fe);
		} catch (Exception e) {
			s_logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return outFilepath;
	}

	private String foxBig10Helper(DbNode node, List<MmobCutInfo> moblist, String aafFile, String outFilepath, String removeDRMdateString) throws ParseException, PropertyNotSetException,
			CommandFailedException, OperationVetoException {
		s_logger.info("RestoreAvidAssetImpl::conditionalRemoveDRM found RemoveDRMSince:" + removeDRMdateString);
		
		// Checking the clip creation date.
		DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		Instant removeDRMdate = Instant.valueOf(formatter.parse(removeDRMdateString));
		Instant initialCheckiDate = node.properties().getInstant(PropertyKey.SIMT_DIRECT); // initial check-in date of the node
		s_logger.info("RestoreAvidAssetImpl::conditionalRemoveDRM clip initialCheckiDate:" + initialCheckiDate + " removeDRMdate:" + removeDRMdate);
		// Strictly before: a clip checked in on the cutoff date itself keeps its DRM flag.
		if (initialCheckiDate.before(removeDRMdate)) { 
			// remove the DRM mark
			MetaDataExtractor metadataExtractor = new MetaDataExtractor();

			IDbObject dbObj = DbObjectFactory.getInstance().create(node);
						
			String[] mobID = foxBig10GetUniqueMobID(dbObj, moblist);
			String[] attrName = new String[mobID.length];
			String[] attrValue = new String[mobID.length];
			// Parallel arrays: every mob ID gets the same attribute, set to "0".
			Arrays.fill(attrName, "NxNServer_WG_DRMStatus"); // the attrbute we change
			Arrays.fill(attrValue, "0");      // the new value after change
			for (int i = 0; i < mobID.length; i++) {
				s_logger.fine("RestoreAvidAssetImpl::conditionalRemoveDRM remove DRM id: " + mobID[i]);
			}
			// now remove the DRM in AAF
			outFilepath = aafFile + ".nodrm";
			if (0 == metadataExtractor.editMobsAttributes(aafFile, mobID, attrName, attrValue, outFilepath)) {
				File newFile = new File(outFilepath);
				// Returns the path only if the edit succeeded and the output file actually exists.
				if (newFile.exists()) {
					s_logger.info("RestoreAvidAssetImpl::conditionalRemoveDRM DRM flag is successfully removed file:" + outFilepath);
				} else {
					outFilepath = null;
				}
			} else {
				outFilepath = null;
			}
		}
		return outFilepath;
	}
	/**
	 * get all MOB ID from the moblist and the corresponding DbObject
	 * 
	 * @param dbObj
	 * @param moblist
	 * @return the unique mob IDs, the DbObject's ID first
	 * @throws CommandFailedException
	 */
	String[] foxBig10GetUniqueMobID(IDbObject dbObj, List<MmobCutInfo> moblist) throws CommandFailedException {
		// Keeps first-seen order with the top-level ID first. A subclip ID equal to it is not
		// repeated, and contains makes this quadratic in list size.
		ArrayList<String> result = new ArrayList<String>(moblist.size());
		// the top level ID is required
		result.add(dbObj.getID());
		// get all subclip IDs
		for (MmobCutInfo mob :moblist) {
			if (!result.contains(mob.getMmobid())) {
				result.add(mob.getMmobid());
			}
		}
		return result.toArray(new String[result.size()]);
	}
}
