/*
 * Holds one connection to a remote project server through the JXDK library. init must run first:
 * it builds the Project from the server name and a project name. login and loginWithToken then
 * build a ProjectNode on that Project from credentials and a license class, and log it in. logout
 * and finalize end that session. The Project, the current node and the _alreadyLogin flag are
 * shared by all these methods, and the static block starts a JXDK application once when the class
 * loads.
 */
package com.dratetro.dms.archivemgr.db;

import java.net.InetAddress;

import net.nxn.JXDK.CommandFailedException;
import net.nxn.JXDK.JXDKApplication;
import net.nxn.JXDK.Project;
import net.nxn.JXDK.ProjectNode;
import net.nxn.JXDK.UserAuthentification;

/**
 * Connect to the remote Database
 */
public class RemoteDbConnection implements IRemoteDbConnection
{
	/**
	 * return the host name
	 * 
	 * @return host name
	 */
	@Override
	public String getHost()
	{
		return host;
	}

	/**
	 * True only between a login that returned and the next logout; logout checks it so that it
	 * never logs a node out twice.
	 */
	private boolean _alreadyLogin = false;
	private Project _ABProject = null;
	private ProjectNode _ABProjectNode = null;

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Logs out a session still open when the object is collected; logout does nothing if
			// no session is open.
			logout();
		}
		finally
		{
			super.finalize();
		}
	}

	static
	{
		// Starts an empty JXDK application once so the native XDK library is loaded before first use.
		JXDKApplication app = new JXDKApplication()
		{
			@Override
			protected void run() throws Exception
			{
			}
		};
		app.start(new String[0]);
	}
	
	/**
	 * Default license class, used by the login and loginWithToken overloads that take no license
	 * argument.
	 */
	public static final String nonKeyLicense = "121";
	public static final String rncLicense = "90";

	@Override
	public void init(String serverName, String projectName) throws CommandFailedException
	{
		// This is never assigned, so the Project constructor always gets a null address next to
		// the server name.
		InetAddress serverAddress = null;

		// A null project name falls back to a fixed default name.
		if (projectName == null)
		{
			_ABCurrentProjectName = "AvidWG";
		}
		else
		{
			_ABCurrentProjectName = projectName;
		}
		host = serverName;
		_ABProject = new Project(serverAddress, serverName, _ABCurrentProjectName);
		_ABProject.setServerType(Project.ServerType.ALIENBRAIN);
	}

	@Override
	public boolean login(String user, String password, String method) throws CommandFailedException
	{
		return login(user, password, method, nonKeyLicense);
	}

	@Override
	public boolean login(String user, String password, String method, String key) throws CommandFailedException
	{
		UserAuthentification userToken;

		// A null method means the password is clear text; any other value is passed on as the
		// method the password was encrypted with.
		if (method == null)
		{
			userToken = UserAuthentification.fromClearStringPassword(user, password);
		}
		else
		{
			userToken = UserAuthentification.fromEncryptedPassword(user, password, method);
		}
		// init must have run first, since the node is built from the project it created; each
		// login logs the previous node out and replaces it.
		logout();
		_ABProjectNode = new ProjectNode( _ABProject, userToken, null);

		_ABProjectNode.setLicenseClass(key);
		_ABProjectNode.login();
		// Returns true whenever login does not throw; a failed login comes back as a
		// CommandFailedException, not as false.
		_alreadyLogin = true;
		return _alreadyLogin;
	}

	@Override
	public boolean loginWithToken(String token) throws CommandFailedException
	{
		return loginWithToken(token, nonKeyLicense);
	}

	@Override
	public boolean loginWithToken(String token, String license) throws CommandFailedException
	{
		// Same steps as login, except that the identity comes from a token instead of user and
		// password.
		UserAuthentification userToken = UserAuthentification.fromAuthenticationToken(token);
		logout();
		_ABProjectNode = new ProjectNode( _ABProject, userToken, null);

		_ABProjectNode.setLicenseClass(license);
		_ABProjectNode.login();
		_alreadyLogin = true;
		return _alreadyLogin;
	}

	@Override
	public void logout()
	{
		// The node is kept after logout, so getProjectNode still returns the logged-out node until
		// the next login replaces it.
		if (_alreadyLogin && _ABProjectNode != null)
		{
			_alreadyLogin = false;
			_ABProjectNode.logout();
		}
	}

	@Override
	public boolean hasLogin()
	{
		return _alreadyLogin;
	}

	@Override
	public ProjectNode getProjectNode()
	{
		// Null until the first login.
		return _ABProjectNode;
	}

	/**
	 * Static, so the last init on any instance sets the project name for every instance.
	 */
	private static String _ABCurrentProjectName;
	private String host;

}
