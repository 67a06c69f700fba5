// Stand-in for the asset database SDK's AbstractAssetFileNode: an asset node (clip, sequence, file mob, file asset).
package net.nxn.JXDK;

public abstract class AbstractAssetFileNode extends DbNode
{
}
