// Stand-in for the asset database SDK's UserAuthentification: the credentials of a login.
package net.nxn.JXDK;

public class UserAuthentification
{
	final String user;
	final String password;
	final String method;
	final String token;

	private UserAuthentification(String user, String password, String method, String token)
	{
		this.user = user;
		this.password = password;
		this.method = method;
		this.token = token;
	}

	public static UserAuthentification fromClearStringPassword(String user, String password) throws CommandFailedException
	{
		return new UserAuthentification(user, password, null, null);
	}

	// The stand-in keeps no cipher: the password is compared with the stored one as it is, whatever the method.
	public static UserAuthentification fromEncryptedPassword(String user, String password, String method) throws CommandFailedException
	{
		return new UserAuthentification(user, password, method, null);
	}

	public static UserAuthentification fromAuthenticationToken(String token) throws CommandFailedException
	{
		return new UserAuthentification(null, null, null, token);
	}
}
