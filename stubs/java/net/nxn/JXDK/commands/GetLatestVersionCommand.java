// Stand-in for the asset database SDK's GetLatestVersionCommand: writes a file asset's latest version to its local copy.
package net.nxn.JXDK.commands;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.VersionControlFileNode;

public class GetLatestVersionCommand
{
	private UpdatePolicy policy;

	public static GetLatestVersionCommand create() throws CommandFailedException, OperationVetoException
	{
		return new GetLatestVersionCommand();
	}

	/** The stand-in has no user settings for this command: the defaults stay. */
	public void initFromSettings() throws CommandFailedException, OperationVetoException
	{
	}

	public void setUpdatePolicy(UpdatePolicy policy) throws CommandFailedException, OperationVetoException
	{
		this.policy = policy;
	}

	/** FORCE_UPDATE overwrites the local copy; else it is written only when missing or different. */
	public void execute(ResponseHandler handler, VersionControlFileNode node) throws CommandFailedException, OperationVetoException
	{
		node.writeLocalCopy(policy == UpdatePolicy.FORCE_UPDATE);
	}
}
