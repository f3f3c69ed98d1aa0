package com.belrorel.webservice.soap;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;

/**
 * Stand-in for the document server's SOAP contract of the authentication: sessions opened by
 * credentials or by an API key.
 */
@WebService(name = "Auth", serviceName = "Auth", targetNamespace = "http://ws.belrorel.com")
public interface AuthService {

	/**
	 * Opens a session of a user
	 * 
	 * @return the session identifier, or null if the credentials are wrong
	 */
	@WebMethod
	@WebResult(name = "sid")
	String login(@WebParam(name = "username") String username, @WebParam(name = "password") String password);

	/**
	 * Opens a session of the user the API key belongs to
	 * 
	 * @return the session identifier, or null if the key is unknown
	 */
	@WebMethod
	@WebResult(name = "sid")
	String loginApiKey(@WebParam(name = "apiKey") String apiKey);

	/**
	 * Tells if the session is open
	 */
	@WebMethod
	@WebResult(name = "valid")
	boolean valid(@WebParam(name = "sid") String sid);

	/**
	 * Closes the session
	 */
	@WebMethod
	void logout(@WebParam(name = "sid") String sid);
}
