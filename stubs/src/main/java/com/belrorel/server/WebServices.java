package com.belrorel.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;

import com.belrorel.enterprise.webservice.soap.endpoint.SoapEnterpriseDocumentService;
import com.belrorel.webservice.soap.endpoint.SoapAuthService;
import com.belrorel.webservice.soap.endpoint.SoapDocumentMetadataService;
import com.belrorel.webservice.soap.endpoint.SoapDocumentService;
import com.belrorel.webservice.soap.endpoint.SoapFolderService;
import com.belrorel.webservice.soap.endpoint.SoapSystemService;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.InstanceResolver;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.binding.BindingImpl;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;
import com.sun.xml.ws.transport.http.servlet.WSServlet;
import com.sun.xml.ws.transport.http.servlet.WSServletDelegate;

import jakarta.jws.WebService;

/**
 * The SOAP services of the stand-in server, published with the JAX-WS runtime's servlet at
 * /services/NAME, NAME being the service's name (Auth, System, Folder, Document,
 * DocumentMetadata, EnterpriseDocument, and those that the plug-ins declare as beans in their
 * Spring configuration); their WSDL is at /services/NAME?wsdl
 */
class WebServices {

	private WebServices() {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static void publish(ServletContextHandler handler, Collection<Object> pluginServices) {
		ServletAdapterList adapters = new ServletAdapterList(handler.getServletContext());
		List<Object> services = new ArrayList<>(List.of(new SoapAuthService(), new SoapSystemService(),
				new SoapFolderService(), new SoapDocumentService(), new SoapDocumentMetadataService(),
				new SoapEnterpriseDocumentService()));
		services.addAll(pluginServices);
		for (Object service : services) {
			String name = service.getClass().getAnnotation(WebService.class).serviceName();
			WSEndpoint<?> endpoint = WSEndpoint.create((Class) service.getClass(), false,
					InstanceResolver.createSingleton(service).createInvoker(), null, null, null,
					BindingImpl.create(BindingID.SOAP11_HTTP), null, null, null, true);
			adapters.createAdapter(name, "/services/" + name, endpoint);
		}
		handler.setAttribute(WSServlet.JAXWS_RI_RUNTIME_INFO, new WSServletDelegate(adapters, handler.getServletContext()));
		handler.addServlet(new ServletHolder("WebServices", WSServlet.class), "/services/*");
	}
}
