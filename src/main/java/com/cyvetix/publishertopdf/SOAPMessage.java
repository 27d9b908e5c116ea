package com.cyvetix.publishertopdf;

/**
 * Builds the SOAP 1.1 envelope of a request: startEnvelope(namespace), startElement(name) for the
 * method (in that namespace), addAttribute(name, value) for its arguments, endElement(),
 * endEnvelope(); toString() gives the XML that is written to the wire.
 */
public class SOAPMessage {

	private StringBuilder xml = new StringBuilder();
	private String namespace;
	private String element;

	public SOAPMessage startEnvelope(String namespace) {
		this.namespace = namespace;
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>");
		return this;
	}

	public SOAPMessage startElement(String name) {
		element = name;
		xml.append("<").append(name).append(" xmlns=\"").append(namespace).append("\"");
		return this;
	}

	public SOAPMessage addAttribute(String name, String value) {
		xml.append(" ").append(name).append("=\"").append(escape(value)).append("\"");
		return this;
	}

	public SOAPMessage endElement() {
		xml.append("></").append(element).append(">");
		return this;
	}

	public SOAPMessage endEnvelope() {
		xml.append("</s:Body></s:Envelope>");
		return this;
	}

	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		return xml.toString();
	}
}
