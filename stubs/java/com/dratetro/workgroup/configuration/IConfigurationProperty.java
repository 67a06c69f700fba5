// Stand-in for the workgroup configuration's property: one stored value.
package com.dratetro.workgroup.configuration;

public class IConfigurationProperty
{
	private final Object value;

	public IConfigurationProperty(Object value)
	{
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}
}
