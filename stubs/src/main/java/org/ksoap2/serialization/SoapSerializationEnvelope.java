package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Replacement for the ksoap2 library (not served by Maven Central): writes the request
 * {@link SoapObject} as the body of a SOAP 1.1 envelope, with unqualified child elements, and
 * reads the response body back into SoapObjects.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	private SoapObject request;

	private SoapObject response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object request) {
		this.request = (SoapObject) request;
	}

	/**
	 * @return the first property of the response element: a String for a simple value, a
	 *         SoapObject for a structure, or null if the response is empty
	 */
	public Object getResponse() {
		return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
	}

	public void write(OutputStream out) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element envelope = doc.createElementNS(ENV, "v:Envelope");
			doc.appendChild(envelope);
			Element body = doc.createElementNS(ENV, "v:Body");
			envelope.appendChild(body);
			Element method = doc.createElementNS(request.namespace, "n0:" + request.name);
			body.appendChild(method);
			writeProperties(doc, method, request);
			var transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static void writeProperties(Document doc, Element parent, SoapObject object) {
		for (PropertyInfo property : object.properties) {
			Element element = doc.createElement(property.name);
			if (property.value instanceof SoapObject child)
				writeProperties(doc, element, child);
			else if (property.value != null)
				element.setTextContent(property.value.toString());
			parent.appendChild(element);
		}
	}

	/**
	 * Reads the response envelope; a SOAP fault is thrown as an IOException with its message
	 */
	public void parse(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document doc = factory.newDocumentBuilder().parse(in);
			Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0);
			Element first = firstElement(body);
			if (first != null && "Fault".equals(first.getLocalName()))
				throw new IOException("SOAP fault: " + first.getElementsByTagName("faultstring").item(0).getTextContent());
			response = first == null ? null : (SoapObject) read(first);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Object read(Element element) {
		if (firstElement(element) == null && !element.hasAttributes())
			return element.getTextContent();
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element e)
				object.addProperty(e.getLocalName(), read(e));
		return object;
	}

	private static Element firstElement(Element parent) {
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
			if (child instanceof Element e)
				return e;
		return null;
	}
}
