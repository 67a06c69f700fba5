// Stand-in for the asset database SDK's DependencyType: the direction of a dependency.
package net.nxn.JXDK.ref;

public enum DependencyType
{
	TYPE_FORWARD_LINK
}
