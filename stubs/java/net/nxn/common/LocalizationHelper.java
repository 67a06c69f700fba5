// Stand-in for the SDK's common LocalizationHelper: the text of a message key. The stand-in has no message
// catalogues: the text is made from the key's last part ("...exception.InvalidInputParameters" -> "Invalid input parameters").
package net.nxn.common;

import net.nxn.JXDK.CommandFailedException;

public final class LocalizationHelper
{
	private LocalizationHelper()
	{
	}

	public static String getString(String key) throws CommandFailedException
	{
		String last = key.substring(key.lastIndexOf('.') + 1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < last.length(); i++)
		{
			char c = last.charAt(i);
			if (i > 0 && Character.isUpperCase(c) && !Character.isUpperCase(last.charAt(i - 1)))
				sb.append(' ').append(Character.toLowerCase(c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
