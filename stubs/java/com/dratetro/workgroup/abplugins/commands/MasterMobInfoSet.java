// Stand-in for the asset SDK's master mob update: a master mob (made in the folder if it does not exist), the
// properties to set on it and the file mobs to write and link to it.
package com.dratetro.workgroup.abplugins.commands;

import java.util.ArrayList;
import java.util.List;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.FolderNode;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.connection.PropertyList;

public class MasterMobInfoSet
{
	final FolderNode folder;
	final String mobId;
	final String mimeType;
	private PropertyList propertyUpdateList = new PropertyList();
	private List<FileMobInfoSet> fileMobInfoUpdateList = new ArrayList<FileMobInfoSet>();

	public MasterMobInfoSet(FolderNode folder, String mobId, String mimeType)
	{
		this.folder = folder;
		this.mobId = mobId;
		this.mimeType = mimeType;
	}

	public PropertyList getPropertyUpdateList() throws CommandFailedException, OperationVetoException
	{
		return propertyUpdateList;
	}

	public void setPropertyUpdateList(PropertyList list) throws CommandFailedException, OperationVetoException
	{
		propertyUpdateList = list != null ? list : new PropertyList();
	}

	public List<FileMobInfoSet> getFileMobInfoUpdateList() throws CommandFailedException, OperationVetoException
	{
		return fileMobInfoUpdateList;
	}

	public void setFileMobInfoUpdateList(List<FileMobInfoSet> list) throws CommandFailedException, OperationVetoException
	{
		fileMobInfoUpdateList = list != null ? list : new ArrayList<FileMobInfoSet>();
	}

	@Override
	public String toString()
	{
		return "MasterMobInfoSet[" + mobId + "," + mimeType + "," + propertyUpdateList + ",fileMobs=" + fileMobInfoUpdateList.size() + "]";
	}
}
