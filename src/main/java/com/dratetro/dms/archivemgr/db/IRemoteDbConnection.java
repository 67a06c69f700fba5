package com.dratetro.dms.archivemgr.db;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.ProjectNode;

/**
 * Connection to a Database engine
 */
public interface IRemoteDbConnection {
    /**
     * initialize the connection with the provided host name and project name
     * @param hostname the host
     * @param projectName the project name
     * @throws CommandFailedException
     */
    void init(String hostname, String projectName) throws CommandFailedException;
    /**
     * log into the aurdo server given a user name and login
     * @param userName the user name
     * @param login the login
     * @param resolutionStrategy
     * @return true if login completed successfully
     * @throws CommandFailedException
     */
    boolean login(String userName, String login, String resolutionStrategy) throws CommandFailedException;
    
     /**
      * Login to the Aurdo server given a user name, login and authentication key
     * @param userName the user name
     * @param login the login
     * @param resolutionStrategy
     * @param authenticationKey
     * @return true if login completed successfully
     * @throws CommandFailedException
     */
     boolean login(String userName, String login, String resolutionStrategy, String authenticationKey) throws CommandFailedException;
     
	 /**
	  * login using a token string
	  * @param token
	  * @return
	  * @throws CommandFailedException
	  */
     boolean loginWithToken(String token) throws CommandFailedException;
	 /**
	  * Token login that also passes an authentication key token, the token counterpart of the
	  * four-argument login.
	  */
	 boolean loginWithToken(String token,String authenticationKeyToken) throws CommandFailedException;
    /**
     * log out
     */
     void logout();
    /**
     * return whether or not we have logged in
     * @return
     */
     boolean hasLogin();
    
    /**
     * get the project node
     * @return
     */
     ProjectNode    getProjectNode();

	 /**
	  * init takes the host and project name separately; only the host is exposed here.
	  */
	 public String getHost();
}
