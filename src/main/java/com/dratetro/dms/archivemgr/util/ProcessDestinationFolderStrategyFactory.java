/*
 * Chooses the strategy for processing a destination folder: the default strategy when the flag is
 * true, and the auto-copy subfolder strategy otherwise. getInstance creates a new factory on each
 * call, and factories hold no state.
 */
package com.dratetro.dms.archivemgr.util;

public final class ProcessDestinationFolderStrategyFactory
{
    private ProcessDestinationFolderStrategyFactory() { }
    
    public static ProcessDestinationFolderStrategyFactory getInstance(){
    	return new ProcessDestinationFolderStrategyFactory();
    }
    
    public IProcessDestinationFolderStrategy create(boolean useDefault)
    {
        if (useDefault)
        {
            return new DefaultProcessDestinationFolderStrategy();
        }
        else {
            return new AutoCopySubfolderProcessDestinationFolderStrategy();
        }
    }
}
