// Stand-in for the asset database SDK's UpdatePolicy: when a get-latest overwrites the local copy.
package net.nxn.JXDK.commands;

public enum UpdatePolicy
{
	FORCE_UPDATE
}
