// Stand-in for the asset database SDK's CommandFailedException: a command against the database failed.
package net.nxn.JXDK;

public class CommandFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommandFailedException(String message)
	{
		super(message);
	}

	public CommandFailedException(Throwable cause)
	{
		super(cause);
	}

	public CommandFailedException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
