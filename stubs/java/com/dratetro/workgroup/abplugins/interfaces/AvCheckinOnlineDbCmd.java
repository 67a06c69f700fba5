// Stand-in for the asset SDK's check-in into an online database: the check-in base as it is.
package com.dratetro.workgroup.abplugins.interfaces;

public abstract class AvCheckinOnlineDbCmd extends AvCheckinCmd
{
}
