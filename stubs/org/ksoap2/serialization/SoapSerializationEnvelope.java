/*
 * Stand-in for the ksoap2 library (org.ksoap2): a small working replacement. Writes bodyOut as a
 * SOAP 1.1 request and reads an answer into bodyIn as SoapObjects.
 */
package org.ksoap2.serialization;

import java.io.InputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** null for an empty answer, the one property, or a Vector of them all */
	public Object getResponse() {
		SoapObject body = (SoapObject) bodyIn;
		if (body == null || body.getPropertyCount() == 0) {
			return null;
		}
		if (body.getPropertyCount() == 1) {
			return body.getProperty(0);
		}
		Vector<Object> all = new Vector<Object>();
		for (int i = 0; i < body.getPropertyCount(); i++) {
			all.add(body.getProperty(i));
		}
		return all;
	}

	public String write() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Body>")
				.append("<n0:").append(request.getName()).append(" xmlns:n0=\"")
				.append(request.getNamespace()).append("\">");
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < request.getPropertyCount(); i++) {
			request.getPropertyInfo(i, info);
			sb.append('<').append(info.getName()).append('>')
					.append(escape(String.valueOf(info.getValue())))
					.append("</").append(info.getName()).append('>');
		}
		return sb.append("</n0:").append(request.getName())
				.append("></v:Body></v:Envelope>").toString();
	}

	public void parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		Element body = firstElement(firstElement(root));
		bodyIn = body == null ? null : toSoapObject(body);
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				Element child = (Element) n;
				object.addProperty(child.getLocalName(), firstElement(child) == null
						? child.getTextContent() : toSoapObject(child));
			}
		}
		return object;
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
