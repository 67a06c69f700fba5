// Stand-in for the asset SDK's workspace attribute of master mobs: the WORKSPACE property as a set of names ("a|b|").
package com.dratetro.workgroup.abplugins.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import com.dratetro.workgroup.abplugins.interfaces.AvCommand;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyMap;
import net.nxn.JXDK.connection.PropertyList;

public class WorkspaceNodeAttribute
{
	private static final WorkspaceNodeAttribute INSTANCE = new WorkspaceNodeAttribute();

	public static WorkspaceNodeAttribute getInstance() throws CommandFailedException, OperationVetoException
	{
		return INSTANCE;
	}

	/** The workspaces that the properties name; the defaults when they have no WORKSPACE. */
	public Collection<String> get(PropertyMap properties, Set<String> defaults) throws CommandFailedException, OperationVetoException
	{
		String value = properties.getString(AvPropertyKeys.WORKSPACE, null);
		if (value == null)
			return defaults;
		List<String> list = new ArrayList<String>();
		for (String s : value.split("\\|"))
			if (s.trim().length() > 0)
				list.add(s.trim());
		return list;
	}

	public void set(PropertyList properties, Set<String> workspaces) throws CommandFailedException, OperationVetoException
	{
		AvCommand.PipeDelimitedString s = new AvCommand.PipeDelimitedString(null);
		for (String ws : workspaces)
			s.add(ws);
		properties.put(AvPropertyKeys.WORKSPACE, s.toString());
	}
}
