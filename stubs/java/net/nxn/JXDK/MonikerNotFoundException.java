// Stand-in for the asset database SDK's MonikerNotFoundException: no node has the moniker.
package net.nxn.JXDK;

public class MonikerNotFoundException extends CommandFailedException
{
	private static final long serialVersionUID = 1L;

	public MonikerNotFoundException(String message)
	{
		super(message);
	}
}
