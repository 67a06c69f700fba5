// Stand-in for the asset database SDK's Handle: a node's identity on its server; INVALID_HANDLE for none.
package net.nxn.JXDK.connection;

public final class Handle
{
	public static final Handle INVALID_HANDLE = new Handle(0);

	private final long id;

	public Handle(long id)
	{
		this.id = id;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Handle && ((Handle) o).id == id;
	}

	@Override
	public int hashCode()
	{
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString()
	{
		return "Handle(" + id + ")";
	}
}
