// Stand-in for the asset database SDK's PropertyMap: property values by key name.
package net.nxn.JXDK;

import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyMap
{
	protected final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public String getString(PropertyKey key, String defaultValue)
	{
		Object v = values.get(key.getPropertyName());
		return v != null ? v.toString() : defaultValue;
	}

	/** Every value by key name (the live map). */
	public Map<String, Object> asMap()
	{
		return values;
	}

	@Override
	public String toString()
	{
		return values.toString();
	}
}
