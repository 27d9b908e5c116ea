package com.cyvetix.publishertopdf;

import java.util.ArrayList;

/**
 * Builds the SOAP 1.1 envelope of a request: startEnvelope(namespace), startElement(name) for the
 * method (in that namespace), addAttribute(name, value) for its arguments, endElement(),
 * endEnvelope(); toString() gives the XML that is written to the wire.
 */
public class SOAPMessage {

	private StringBuilder xml = new StringBuilder();
	private ArrayList<String> openElements = new ArrayList<>();
	private String namespace;
	private boolean tagOpen = false;

	public SOAPMessage startEnvelope(String namespace) {
		this.namespace = namespace;
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
				.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>");
		return this;
	}

	public SOAPMessage startElement(String name) {
		closeTag();
		xml.append("<").append(name);
		if (openElements.isEmpty()) {
			xml.append(" xmlns=\"").append(namespace).append("\"");
		}
		openElements.add(name);
		tagOpen = true;
		return this;
	}

	public SOAPMessage addAttribute(String name, String value) {
		xml.append(" ").append(name).append("=\"").append(escape(value)).append("\"");
		return this;
	}

	public SOAPMessage endElement() {
		closeTag();
		xml.append("</").append(openElements.remove(openElements.size() - 1)).append(">");
		return this;
	}

	public SOAPMessage endEnvelope() {
		xml.append("</s:Body></s:Envelope>");
		return this;
	}

	private void closeTag() {
		if (tagOpen) {
			xml.append(">");
			tagOpen = false;
		}
	}

	private static String escape(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		return xml.toString();
	}
}
