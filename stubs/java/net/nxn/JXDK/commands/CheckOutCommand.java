// Stand-in for the asset database SDK's CheckOutCommand: checks a file asset out to the user, with a local copy if asked.
package net.nxn.JXDK.commands;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ResponseHandler;
import net.nxn.JXDK.VersionControlFileNode;

public class CheckOutCommand
{
	private boolean sessionDependent;
	private boolean getLocalCopy;

	public static CheckOutCommand create() throws CommandFailedException, OperationVetoException
	{
		return new CheckOutCommand();
	}

	public void setSessionDependent(boolean sessionDependent) throws CommandFailedException, OperationVetoException
	{
		this.sessionDependent = sessionDependent;
	}

	public void setGetLocalCopy(boolean getLocalCopy) throws CommandFailedException, OperationVetoException
	{
		this.getLocalCopy = getLocalCopy;
	}

	public void executeCheckOut(ResponseHandler handler, VersionControlFileNode node) throws CommandFailedException, OperationVetoException
	{
		node.checkOut(getLocalCopy);
	}
}
