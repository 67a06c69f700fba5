// Stand-in for the outside class com.dratetro.workgroup.media.FormatDescriptorException: a format descriptor that cannot be used.
package com.dratetro.workgroup.media;

public class FormatDescriptorException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FormatDescriptorException(String message)
	{
		super(message);
	}

	public FormatDescriptorException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
