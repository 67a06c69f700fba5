// Stand-in for the asset database SDK's CreateVersionPolicy: when a check-in makes a new version.
package net.nxn.JXDK.commands;

public enum CreateVersionPolicy
{
	ALWAYS
}
