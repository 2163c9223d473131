/*
 * Checks SAML signing and verification for both ways a message can arrive. The first is an XML
 * signature on a LogoutRequest that is marshalled to text and unmarshalled again before it is
 * checked. The second is a redirect-binding query signature, built by hand with the JDK Signature
 * API over SAMLRequest, RelayState and SigAlg. Two RSA key pairs are made once in the class setup:
 * one signs, and the other serves as the wrong key. Every query check runs all four signValidate
 * overloads on the same request, so they must agree.
 */
package kr.co.jallalor.swift.common.profile.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.servlet.http.HttpServletRequest;

import kr.co.jallalor.swift.common.SamlTestSupport;
import kr.co.jallalor.swift.common.profile.SAMLLogoutRequestManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.security.SecurityException;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.util.Base64;
import org.springframework.mock.web.MockHttpServletRequest;

/** A signed message checked by a receiver from its text, and redirect-binding query signatures. */
public class SAMLDigitalSignTest {

	private static KeyPair keyPair;
	private static KeyPair otherKeyPair;

	@BeforeClass
	public static void keys() throws Exception {
		// The OpenSAML configuration has to be loaded before any builder, marshaller or signature
		// is used, so this runs before the keys are made.
		SamlTestSupport.bootstrap();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		// otherKeyPair never signs anything; its public key only serves as a key that must fail to
		// verify.
		otherKeyPair = generator.generateKeyPair();
	}

	private static String signedLogoutRequest() throws Exception {
		LogoutRequest request = SAMLLogoutRequestManager.getInstance().createLogoutRequest("https://sp.example.com/sp", "_signed1",
				"https://idp.example.com/slo", "user-7", 60000);
		SAMLDigitalSigner signer = new SAMLDigitalSigner((RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
		Signature signature = signer.getSignature(request.getID());
		request.setSignature(signature);
		// The request needs a DOM before sign is called, because the signature is computed over
		// the marshalled elements. The later marshall only serializes that signed DOM to text.
		Configuration.getMarshallerFactory().getMarshaller(request).marshall(request);
		assertTrue(signer.sign(signature));
		return SamlTestSupport.marshall(request);
	}

	/**
	 * The text is parsed into a fresh object, so the check relies only on what a receiver would
	 * get.
	 */
	private static boolean validate(String xml, KeyPair keys) throws Exception {
		LogoutRequest received = (LogoutRequest) SamlTestSupport.unmarshall(xml);
		return new SAMLDigitalSignValidator((RSAPublicKey) keys.getPublic()).signValidate(received.getSignature());
	}

	@Test
	public void signedMessageValidatesAndRefusesChanges() throws Exception {
		String xml = signedLogoutRequest();

		assertTrue(validate(xml, keyPair));
		// Changing the NameID text breaks the digest of the signed content, and the other key pair
		// cannot verify the signature value.
		assertFalse(validate(xml.replace("user-7", "user-8"), keyPair));
		assertFalse(validate(xml, otherKeyPair));
	}

	private static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

	/** A redirect-binding request whose Signature covers SAMLRequest, RelayState (where there is one) and SigAlg, as an SP sends it. */
	private static MockHttpServletRequest redirect(String samlRequest, String relayState) throws Exception {
		java.security.Signature signer = java.security.Signature.getInstance("SHA1withRSA");
		signer.initSign(keyPair.getPrivate());
		// The signed octets are the URL-encoded pairs in the order SAMLRequest, RelayState,
		// SigAlg, and RelayState is dropped when it is null rather than sent empty. Encoding
		// matters here because the sample RelayState contains ?, & and =.
		String relay = relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, "UTF-8");
		signer.update(("SAMLRequest=" + URLEncoder.encode(samlRequest, "UTF-8") + relay + "&SigAlg=" + URLEncoder.encode(RSA_SHA1, "UTF-8")).getBytes("UTF-8"));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/idp/sso");
		request.addParameter("SAMLRequest", samlRequest);
		if (relayState != null) {
			request.addParameter("RelayState", relayState);
		}
		request.addParameter("SigAlg", RSA_SHA1);
		// The mock holds the plain values rather than the encoded query, so a passing check means
		// the signed string was rebuilt from them.
		request.addParameter("Signature", Base64.encodeBytes(signer.sign(), Base64.DONT_BREAK_LINES));
		return request;
	}

	private static void assertQuerySignature(boolean expected, HttpServletRequest request) throws Exception {
		SAMLDigitalSignValidator validator = new SAMLDigitalSignValidator((RSAPublicKey) keyPair.getPublic());
		String samlRequest = request.getParameter("SAMLRequest");
		String relayState = request.getParameter("RelayState");
		String signature = request.getParameter("Signature");
		// The form that reads the parameters, the form that takes explicit arguments, and the two
		// forms that name the SunRsaSign provider must all give the same result.
		assertEquals(expected, validator.signValidate(request));
		assertEquals(expected, validator.signValidate(request, samlRequest, null, relayState, signature, RSA_SHA1));
		assertEquals(expected, validator.signValidate(request, "SunRsaSign"));
		assertEquals(expected, validator.signValidate(request, samlRequest, null, relayState, signature, RSA_SHA1, "SunRsaSign"));
	}

	@Test
	public void redirectQuerySignatureIsCheckedByEveryVariant() throws Exception {
		MockHttpServletRequest request = redirect("fZJNT+MwEIbvSPwHy/c2H+W0qjVRKg/ZFYpfa", "/app?a=1&b=2");
		assertQuerySignature(true, request);

		// Changing a single character of RelayState after signing must make all four forms fail.
		request.setParameter("RelayState", "/app?a=1&b=3");
		assertQuerySignature(false, request);

		// With no RelayState, the signed string is only SAMLRequest and SigAlg.
		assertQuerySignature(true, redirect("fZJNT+MwEIbvSPwHy/c2H+W0qjVRKg/ZFYpfa", null));
	}

	@Test(expected = SecurityException.class)
	public void unknownProviderDoesNotPass() throws Exception {
		new SAMLDigitalSignValidator((RSAPublicKey) keyPair.getPublic()).signValidate(redirect("req", "state"), "NoSuchProvider");
	}
}
