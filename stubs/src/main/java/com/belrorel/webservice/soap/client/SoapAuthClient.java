package com.belrorel.webservice.soap.client;

import com.belrorel.webservice.soap.AuthService;

/**
 * Stand-in for the document server's client of the Auth SOAP service
 */
public class SoapAuthClient extends SoapClient<AuthService> implements AuthService {

	public SoapAuthClient(String endpoint) {
		super(endpoint, AuthService.class, -1, true, -1);
	}

	@Override
	public String login(String username, String password) {
		return client.login(username, password);
	}

	@Override
	public String loginApiKey(String apiKey) {
		return client.loginApiKey(apiKey);
	}

	@Override
	public boolean valid(String sid) {
		return client.valid(sid);
	}

	@Override
	public void logout(String sid) {
		client.logout(sid);
	}
}
