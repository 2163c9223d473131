/*
 * Bootstraps OpenSAML once and converts messages between objects and XML text, so tests can check
 * a message as a receiver would parse it. roundTrip chains marshall and unmarshall.
 * attributeValues builds XSAny AttributeValue elements, and texts reads their text content back
 * out.
 */
package kr.co.jallalor.swift.common;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Test helpers: OpenSAML bootstrap as callers run it, and the marshalled text of a message read
 * back into objects, as a receiver would.
 */
public final class SamlTestSupport {

	private SamlTestSupport() {
	}

	/**
	 * Synchronized, and skipped when builders are already registered, so every test class can call
	 * this without bootstrapping twice.
	 */
	public static synchronized void bootstrap() throws Exception {
		if (Configuration.getBuilderFactory().getBuilders().isEmpty()) {
			DefaultBootstrap.bootstrap();
		}
	}

	public static String marshall(XMLObject object) throws Exception {
		// An object that already has a DOM, for example after signing, is serialized from that DOM
		// so its text is unchanged; otherwise it is marshalled now.
		Element element = object.getDOM() != null ? object.getDOM()
				: Configuration.getMarshallerFactory().getMarshaller(object).marshall(object);
		return XMLHelper.nodeToString(element);
	}

	public static XMLObject unmarshall(String xml) throws Exception {
		BasicParserPool parser = new BasicParserPool();
		// Namespace awareness is needed because unmarshallers are looked up by the
		// namespace-qualified name of the root element.
		parser.setNamespaceAware(true);
		Element element = parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
		return Configuration.getUnmarshallerFactory().getUnmarshaller(element).unmarshall(element);
	}

	/** The marshalled message read back from its text. */
	@SuppressWarnings("unchecked")
	public static <T extends XMLObject> T roundTrip(T object) throws Exception {
		// The cast is unchecked; T must match the root element type or the caller gets a
		// ClassCastException.
		return (T) unmarshall(marshall(object));
	}

	public static List<XSAny> attributeValues(String... values) {
		XSAnyBuilder builder = (XSAnyBuilder) Configuration.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
		List<XSAny> list = new ArrayList<XSAny>();
		for (String value : values) {
			// Each value becomes an AttributeValue element typed xs:anyType, holding the given
			// string as text.
			XSAny attributeValue = builder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
			attributeValue.setTextContent(value);
			list.add(attributeValue);
		}
		return list;
	}

	public static List<String> texts(List<XMLObject> values) {
		List<String> list = new ArrayList<String>();
		for (XMLObject value : values) {
			// Assumes that every value was unmarshalled as XSAny; any other type throws
			// ClassCastException.
			list.add(((XSAny) value).getTextContent());
		}
		return list;
	}
}
