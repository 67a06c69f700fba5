// Stand-in for the asset database SDK's FileNode: an asset (clip, sequence, rendered effect, file mob).
package net.nxn.JXDK;

public class FileNode extends AbstractAssetFileNode
{
}
