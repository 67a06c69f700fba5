// Stand-in for the asset SDK's file mob query command (named only in a cast of the project's GetFileMobsCmd.clone).
package com.dratetro.workgroup.abplugins.commands;

public class GetFileMobsCommand
{
}
