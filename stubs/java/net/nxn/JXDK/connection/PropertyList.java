// Stand-in for the asset database SDK's PropertyList: property values to write, by key name.
package net.nxn.JXDK.connection;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.PropertyKey;
import net.nxn.JXDK.PropertyMap;

public class PropertyList extends PropertyMap
{
	public void put(PropertyKey key, Object value)
	{
		values.put(key.getPropertyName(), value);
	}

	public boolean containsKey(PropertyKey key) throws CommandFailedException
	{
		return values.containsKey(key.getPropertyName());
	}

	public void putAll(PropertyList other) throws CommandFailedException, OperationVetoException
	{
		values.putAll(other.values);
	}
}
