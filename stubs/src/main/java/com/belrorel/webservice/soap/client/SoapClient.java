package com.belrorel.webservice.soap.client;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Map;

import javax.xml.namespace.QName;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;

/**
 * Stand-in for the document server's base of the SOAP clients: a JAX-WS proxy of the service
 * interface at the endpoint's URL. The proxy is made at the first call, from the WSDL the service
 * publishes (the endpoint's URL with ?wsdl), so that a client can be built while the server is
 * down.
 * 
 * @param <T> the service interface
 */
public class SoapClient<T> {

	/**
	 * Calls the service
	 */
	protected T client;

	protected String endpoint;

	private final Class<T> serviceClass;

	private final int timeout;

	private T port;

	/**
	 * @param endpoint URL of the service, like http://host:8080/services/Folder
	 * @param serviceClass the service interface
	 * @param gzipThreshold not used by the stand-in: messages are never compressed
	 * @param log not used by the stand-in: messages are never logged
	 * @param timeout connection and response timeout in seconds; zero or less for none
	 */
	public SoapClient(String endpoint, Class<T> serviceClass, int gzipThreshold, boolean log, int timeout) {
		this.endpoint = endpoint;
		this.serviceClass = serviceClass;
		this.timeout = timeout;
		client = serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[] { serviceClass },
				(proxy, method, args) -> {
					try {
						return method.invoke(getPort(), args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				}));
	}

	private synchronized T getPort() throws Exception {
		if (port == null) {
			WebService webService = serviceClass.getAnnotation(WebService.class);
			Service service = Service.create(new URI(endpoint + "?wsdl").toURL(),
					new QName(webService.targetNamespace(), webService.serviceName()));
			T newPort = service.getPort(serviceClass);
			Map<String, Object> context = ((BindingProvider) newPort).getRequestContext();
			context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, endpoint);
			if (timeout > 0) {
				context.put("com.sun.xml.ws.connect.timeout", timeout * 1000);
				context.put("com.sun.xml.ws.request.timeout", timeout * 1000);
			}
			port = newPort;
		}
		return port;
	}
}
