/*
 * CommandFailedException subtype that carries the status message CustomStatusReporter builds.
 */
package com.dratetro.dms.archivemgr.util;

import net.nxn.JXDK.CommandFailedException;

public class CustomStatusException extends CommandFailedException {
	public CustomStatusException(String msg) {
		super(msg);
	}
}
