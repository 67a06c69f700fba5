/*
 * Integer status codes for archive and restore operations. Positive values mean the operation
 * finished or may go on; negative values name the kind of failure.
 */
package com.dratetro.dms.archivemgr.util;

public final class ArchiveRestoreErrorCodes 
{
	public static final int OPERATION_COMPLETED = 1;
	public static final int OPERATION_COMPLETED_WITH_WARNING = 2;
	/**
	 * CustomStatusReporter throws as soon as a setting maps an error key to this value, rather
	 * than only recording it.
	 */
	public static final int OPERATION_CONTINUE_WITH_WARNING = 3;
	public static final int PARAMETER_INCORRECT = -1;
	public static final int LOGIN_TO_AB_FAILED = -2;
	public static final int COMMAND_FAILED_EXCEPTION_CAUGHT = -3;
	public static final int OPERATION_VETO_EXCEPTION_CAUGHT = -4;
	public static final int LOGIN_TO_AM_FAILED = -5;
	public static final int IOEXCEPTION_EXCEPTION_CAUGHT = -6;
	public static final int EXCEPTION_EXCEPTION_CAUGHT = -7;
	public static final int FAILURE_IN_NATIVE_CODE = -8;
	public static final int FAILURE_IN_PARSING_RETURN_XML = -9;
	public static final int FAILURE_IN_DETMOVE_NATIVE_CODE = -10;
	public static final int MEDIA_FILES_NOT_ARCHIVED = -11; 
}
