// Stand-in for the asset database SDK's JXDKApplication: the application frame that a process starts once; the
// stand-in's database needs no native start-up, so start() runs the application.
package net.nxn.JXDK;

public abstract class JXDKApplication
{
	protected abstract void run() throws Exception;

	public void start(String[] args)
	{
		try
		{
			run();
		}
		catch (Exception e)
		{
			throw new IllegalStateException("The JXDK application failed: " + e.getMessage(), e);
		}
	}
}
