// Stand-in for the asset SDK's check-out command: finds an asset by mob id (type "node") or writes its "AAF" to a file.
package com.dratetro.workgroup.abplugins.interfaces;

import java.io.File;
import java.io.IOException;

import com.dratetro.workgroup.abplugins.commands.StandinMobs;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.DbNode;
import net.nxn.JXDK.Node;
import net.nxn.JXDK.OperationVetoException;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.ResponseHandler;

public class AvCheckoutCmd extends AvCommand
{
	private boolean mergeDRM;
	private String id;
	private String type;
	private String outputFile;

	public static AvCheckoutCmd create() throws CommandFailedException, OperationVetoException
	{
		return new AvCheckoutCmd();
	}

	/** Whether rights information is merged into the metadata (the stand-in AAF carries the node's properties either way). */
	public void setMergeDRM(boolean mergeDRM) throws CommandFailedException, OperationVetoException
	{
		this.mergeDRM = mergeDRM;
	}

	public void setId(String id) throws CommandFailedException, OperationVetoException
	{
		this.id = id;
	}

	/** "node": execute returns the node; otherwise it writes the AAF to the output file. */
	public void setType(String type) throws CommandFailedException, OperationVetoException
	{
		this.type = type;
	}

	public void setOutputFile(String outputFile) throws CommandFailedException, OperationVetoException
	{
		this.outputFile = outputFile;
	}

	/** The asset whose mob id is the id (type "node"), or the path of the AAF written for it. */
	public Object execute(ResponseHandler handler, ProjectNode project) throws CommandFailedException, OperationVetoException
	{
		DbNode node = project.findByMobId(id);
		if (node == null)
			throw new CommandFailedException("No asset with mob id " + id + " in " + project);
		if ("node".equals(type))
			return node;
		if (outputFile == null)
			throw new CommandFailedException("No output file for the check-out of " + id);
		try
		{
			StandinMobs.toAaf(node).write(new File(outputFile));
		}
		catch (IOException e)
		{
			throw new CommandFailedException("Cannot write " + outputFile, e);
		}
		return outputFile;
	}

	public Object execute(ResponseHandler handler, Node node) throws CommandFailedException, OperationVetoException
	{
		return execute(handler, StandinMobs.projectOf(node));
	}
}
