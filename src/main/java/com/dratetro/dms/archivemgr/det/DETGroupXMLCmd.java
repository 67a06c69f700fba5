/*
 * Declares an empty public class with no fields or methods.
 */
package com.dratetro.dms.archivemgr.det;

public class DETGroupXMLCmd 
{
}
