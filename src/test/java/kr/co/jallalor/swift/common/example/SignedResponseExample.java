/*
 * Builds an SP-initiated Response holding a two-valued attribute, signs it with a new 2048-bit RSA
 * key pair and checks the signature with the public key. It then wraps the Response in a SOAP
 * envelope and prints the envelope and the check result. The order matters: the Signature is
 * attached, then the Response is marshalled, and only then is it signed.
 */
package kr.co.jallalor.swift.common.example;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;

import kr.co.jallalor.swift.common.profile.SAMLResponseManager;
import kr.co.jallalor.swift.common.profile.SOAPEnvelopeManager;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSignValidator;
import kr.co.jallalor.swift.common.profile.security.SAMLDigitalSigner;
import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Response;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.util.XMLHelper;

/**
 * A caller's use of the library: an SP-initiated Response with two attribute values, signed with a
 * fresh RSA key pair, its signature checked, and the Response wrapped in a SOAP envelope.
 */
public class SignedResponseExample {

	public static void main(String[] args) throws Exception {
		// Builders and marshallers must be registered before any SAML object is created.
		DefaultBootstrap.bootstrap();

		XSAnyBuilder xsAnyBuilder = (XSAnyBuilder) Configuration.getBuilderFactory().getBuilder(XSAny.TYPE_NAME);
		List<XSAny> attributeValues = new ArrayList<XSAny>();
		// Both strings go into one list, so they end up as two values of a single attribute.
		for (String value : new String[] {"hong@example.com", "Gildong Hong"}) {
			XSAny attributeValue = xsAnyBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
			attributeValue.setTextContent(value);
			attributeValues.add(attributeValue);
		}
		// "FED-0001" is the federation ID. The window opens 60000 ms before now and closes 300000
		// ms after, 360000 ms in all.
		Response response = SAMLResponseManager.getInstance().createResponse("https://idp.example.com/idp", "hong@example.com",
				BaseUtil.getUniqueID(), "https://sp.example.com/acs", attributeValues, "FED-0001", 60000, 300000,
				"urn:oasis:names:tc:SAML:2.0:ac:classes:Password");

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		SAMLDigitalSigner signer = new SAMLDigitalSigner((RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
		// The signature is keyed to the Response's ID, the element it signs.
		Signature signature = signer.getSignature(response.getID());
		response.setSignature(signature);
		// Signing works on the DOM, so the Response, with its Signature attached, must be
		// marshalled before sign() runs.
		Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
		signer.sign(signature);

		// Validates the signature computed just above against the matching public key.
		boolean valid = new SAMLDigitalSignValidator((RSAPublicKey) keyPair.getPublic()).signValidate(response.getSignature());

		// The signed Response is wrapped; its DOM already holds the signature value.
		Envelope envelope = SOAPEnvelopeManager.getInstance().createSOAPMessage(response);
		System.out.println(XMLHelper.prettyPrintXML(Configuration.getMarshallerFactory().getMarshaller(envelope).marshall(envelope)));
		System.out.println("signature valid: " + valid);
	}
}
