// Stand-in for the asset SDK's mob id type (UID): a mob id string, given in its AAF and OMF forms.
package com.dratetro.workgroup.abplugins.metadata;

public class UID
{
	private final String id;

	public UID(String id)
	{
		this.id = id == null ? "" : id.trim();
	}

	/** The id as the stand-in "AAF" files and the database name it (node name = mob id). */
	public String toAAFIDString()
	{
		return id;
	}

	/** The id in the dotted form used for file names, e.g. "a-b-c" gives "a.b.c". */
	public String toOMFIDString()
	{
		return id.replace('-', '.');
	}

	@Override
	public String toString()
	{
		return id;
	}
}
