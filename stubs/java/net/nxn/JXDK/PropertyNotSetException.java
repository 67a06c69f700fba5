// Stand-in for the asset database SDK's PropertyNotSetException: a property read has no value.
package net.nxn.JXDK;

public class PropertyNotSetException extends CommandFailedException
{
	private static final long serialVersionUID = 1L;

	public PropertyNotSetException(String message)
	{
		super(message);
	}
}
