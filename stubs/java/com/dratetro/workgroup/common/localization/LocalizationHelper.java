// Stand-in for the workgroup localization helper: the message of a key with its argument.
package com.dratetro.workgroup.common.localization;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.OperationVetoException;

public class LocalizationHelper
{
	/** The stand-in holds no translated texts: the message is the key followed by its argument. */
	public static String formatMessage(String key, String argument) throws CommandFailedException, OperationVetoException
	{
		return key + ": " + argument;
	}
}
