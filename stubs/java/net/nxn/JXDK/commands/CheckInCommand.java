// Stand-in for the asset database SDK's CheckInCommand: checks a file asset in from its local copy as a new version.
package net.nxn.JXDK.commands;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.VersionControlFileNode;

public class CheckInCommand
{
	private CreateVersionPolicy policy;

	public static CheckInCommand create() throws CommandFailedException, OperationVetoException
	{
		return new CheckInCommand();
	}

	public void setCreateVersionPolicy(CreateVersionPolicy policy) throws CommandFailedException, OperationVetoException
	{
		this.policy = policy;
	}

	/** A new version is made when the policy is ALWAYS or the local copy differs from the latest version. */
	public void executeCheckIn(ResponseHandler handler, VersionControlFileNode node) throws CommandFailedException, OperationVetoException
	{
		node.checkIn(policy == CreateVersionPolicy.ALWAYS);
	}
}
