// Stand-in for the asset database SDK's OperationVetoException: an operation was refused.
package net.nxn.JXDK;

public class OperationVetoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public OperationVetoException(String message)
	{
		super(message);
	}
}
