// Stand-in for the workgroup configuration object: named values, kept in memory.
package com.dratetro.workgroup.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigurationObject
{
	private final Map<String, IConfigurationProperty> properties = new LinkedHashMap<String, IConfigurationProperty>();

	/** The property of that name, null if none. */
	public IConfigurationProperty getProperty(String name)
	{
		return properties.get(name);
	}

	/** Sets (or replaces) the property. */
	public void addProperty(String name, String value)
	{
		properties.put(name, new IConfigurationProperty(value));
	}
}
