package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.x509.LdapDirectory;

import java.io.IOException;

import javax.naming.NamingException;

/*
 * Front end to the LDAP server engine.
 *
 */

public final class HttpsLdapServer
{
	
	
	private LdapServerEngine server = null;

	public void stop()
	{
		LdapServerEngine.stop();
	}

	public void start()
	{
		server.run();
	}

	public void connect() throws NamingException
	{
		 LdapServerEngine.connect();
	}



	/**
	 * Sets the directory used by the server engine.
	 * @param physicalDirectory directory service to use
	 **/
		
	public void setDirectory(LdapDirectory physicalDirectory)
	{
		LdapServerEngine.setDirectory(physicalDirectory);
	}


	public void initActiveDirectory(
			String preferredAddress,
			String preferredPort, 
			SecureStringBuffer passwordBuf
			)
			throws NamingException
	{
		LdapServerEngine.initActiveDirectory(preferredAddress,
						preferredPort, 
						passwordBuf
						);
	}

	public void printConfiguration() throws IOException
	{
		LdapServerEngine.printConfiguration();
	}

	
	/**
	 * this constructor creates an Ldap engine
	 * @param host LDAP host
	 * @param user user whose credentials the engine uses
	 * @throws UserFatalException
	 * @throws IOException 
	 */
	public HttpsLdapServer(String host, User user)
	throws UserFatalException, IOException
	{
		server = new LdapServerEngine(host,  user);

	}
}
