// Stand-in for the SDK's common ToStringHelper: builds "Name{field=value, ...}".
package net.nxn.common;

public class ToStringHelper
{
	private final StringBuilder sb;
	private boolean first = true;

	public ToStringHelper(Object object)
	{
		sb = new StringBuilder(object.getClass().getSimpleName()).append('{');
	}

	public ToStringHelper append(String name, Object value)
	{
		sb.append(first ? "" : ", ").append(name).append('=').append(value);
		first = false;
		return this;
	}

	@Override
	public String toString()
	{
		return sb.toString() + "}";
	}
}
