// Stand-in for the asset database SDK's DeletedFileNode: an asset that was deleted.
package net.nxn.JXDK;

public class DeletedFileNode extends FileNode
{
}
