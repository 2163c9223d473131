/*
 * Checks MessageValidator.validateMessageTime on AuthnRequests, Responses and LogoutRequests built
 * with windows that are open now or already past, on a LogoutResponse, and on a Response without
 * an assertion. The first builder number is milliseconds before now and the second is milliseconds
 * after.
 */
package kr.co.jallalor.swift.common.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.jallalor.swift.common.SamlTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.Response;

/** A message's validity window. */
public class MessageValidatorTest {

	@BeforeClass
	public static void bootstrap() throws Exception {
		SamlTestSupport.bootstrap();
	}

	@Test
	public void freshMessagesPassAndExpiredOrUnhandledOnesDoNot() {
		// The window runs from now minus 60000 to now plus 60000, so it holds the current time.
		assertTrue(MessageValidator.validateMessageTime(SAMLAuthnRequestManager.getInstance().createAuthnRequest("sp", "_a1",
				"https://sp/acs", "https://idp/sso", 0, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", 60000, 60000)));
		assertTrue(MessageValidator.validateMessageTime(SAMLResponseManager.getInstance().createResponse("idp", "u", "_r1", "https://sp/acs", 60000, 60000)));
		// A single number is the offset of NotOnOrAfter, here 60 s ahead.
		assertTrue(MessageValidator.validateMessageTime(SAMLLogoutRequestManager.getInstance().createLogoutRequest("sp", "_l1", "https://idp/slo", "u", 60000)));

		// 120000 back and -60000 forward gives a window from now minus 120 s to now minus 60 s,
		// already over.
		assertFalse(MessageValidator.validateMessageTime(SAMLAuthnRequestManager.getInstance().createAuthnRequest("sp", "_a2",
				"https://sp/acs", "https://idp/sso", 0, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", 120000, -60000)));
		assertFalse(MessageValidator.validateMessageTime(SAMLResponseManager.getInstance().createResponse("idp", "u", "_r2", "https://sp/acs", 120000, -60000)));
		// An offset of -1000 puts NotOnOrAfter one second in the past.
		assertFalse(MessageValidator.validateMessageTime(SAMLLogoutRequestManager.getInstance().createLogoutRequest("sp", "_l2", "https://idp/slo", "u", -1000)));
		// LogoutResponse is not one of the message types the validator accepts, and gets false.
		assertFalse(MessageValidator.validateMessageTime(SAMLLogoutResponseManager.getInstance().createLogoutResponse("idp", "_lr", "urn:oasis:names:tc:SAML:2.0:status:Success")));

		Response noAssertion = SAMLResponseManager.getInstance().createResponse("idp", "u", "_r3", "https://sp/acs", 60000, 60000);
		noAssertion.getAssertions().clear();
		// A Response's window is read from its assertion's Conditions, so without an assertion the
		// check fails.
		assertFalse(MessageValidator.validateMessageTime(noAssertion));
	}
}
