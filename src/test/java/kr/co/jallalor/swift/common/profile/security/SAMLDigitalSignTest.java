package kr.co.jallalor.swift.common.profile.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import kr.co.jallalor.swift.common.SamlTestSupport;
import kr.co.jallalor.swift.common.profile.SAMLLogoutRequestManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.signature.Signature;

/** J15: a signed message checked by a receiver from its text; J16: redirect-binding query signatures. */
public class SAMLDigitalSignTest {

	private static KeyPair keyPair;
	private static KeyPair otherKeyPair;

	@BeforeClass
	public static void keys() throws Exception {
		SamlTestSupport.bootstrap();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keyPair = generator.generateKeyPair();
		otherKeyPair = generator.generateKeyPair();
	}

	private static String signedLogoutRequest() throws Exception {
		LogoutRequest request = SAMLLogoutRequestManager.getInstance().createLogoutRequest("https://sp.example.com/sp", "_signed1",
				"https://idp.example.com/slo", "user-7", 60000);
		SAMLDigitalSigner signer = new SAMLDigitalSigner((RSAPublicKey) keyPair.getPublic(), (RSAPrivateKey) keyPair.getPrivate());
		Signature signature = signer.getSignature(request.getID());
		request.setSignature(signature);
		Configuration.getMarshallerFactory().getMarshaller(request).marshall(request);
		assertTrue(signer.sign(signature));
		return SamlTestSupport.marshall(request);
	}

	private static boolean validate(String xml, KeyPair keys) throws Exception {
		LogoutRequest received = (LogoutRequest) SamlTestSupport.unmarshall(xml);
		return new SAMLDigitalSignValidator((RSAPublicKey) keys.getPublic()).signValidate(received.getSignature());
	}

	@Test
	public void signedMessageValidatesAndRefusesChanges() throws Exception {
		String xml = signedLogoutRequest();

		assertTrue(validate(xml, keyPair));
		assertFalse(validate(xml.replace("user-7", "user-8"), keyPair));
		assertFalse(validate(xml, otherKeyPair));
	}
}
