/*
 * Builds each SAML message with its manager, marshals it and parses it back, then checks the
 * fields a receiver reads: IDs, issuers, destinations, subjects, status codes, attribute values
 * and the times in Conditions. It also covers the ArtifactResponse carrying a LogoutRequest and
 * the SOAP envelope carrying a LogoutResponse. Time offsets are in milliseconds: the first is how
 * far NotBefore lies before creation, the second how far NotOnOrAfter lies after it.
 */
package kr.co.jallalor.swift.common.profile;

import static kr.co.jallalor.swift.common.SamlTestSupport.attributeValues;
import static kr.co.jallalor.swift.common.SamlTestSupport.roundTrip;
import static kr.co.jallalor.swift.common.SamlTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import kr.co.jallalor.swift.common.SamlTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.ManageNameIDRequest;
import org.opensaml.saml2.core.ManageNameIDResponse;
import org.opensaml.saml2.core.Response;
import org.opensaml.ws.soap.soap11.Envelope;

/** Each SAML message builder, and the SOAP envelope: each message read back from its marshalled text. */
public class SAMLMessageBuildersTest {

	private static final String IDP = "https://idp.example.com/idp";
	private static final String SP = "https://sp.example.com/sp";
	private static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
	private static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

	/**
	 * All builders and marshallers are registered once before any test creates a message.
	 */
	@BeforeClass
	public static void bootstrap() throws Exception {
		SamlTestSupport.bootstrap();
	}

	@Test
	public void spInitiatedResponseCarriesAttributesAndFederationID() throws Exception {
		// Recorded before the build so the NotBefore value can be bounded from both sides.
		long before = System.currentTimeMillis();
		// This overload takes attribute values, a federation ID, offsets of 60000 back and 300000
		// forward, and an authentication context class.
		Response response = roundTrip(SAMLResponseManager.getInstance().createResponse(IDP, "hong@example.com", "_resp1",
				"https://sp.example.com/acs", attributeValues("hong@example.com", "Gildong"), "FED-1", 60000, 300000,
				"urn:oasis:names:tc:SAML:2.0:ac:classes:Password"));

		assertEquals("_resp1", response.getID());
		assertEquals(IDP, response.getIssuer().getValue());
		assertEquals("https://sp.example.com/acs", response.getDestination());
		assertEquals(SUCCESS, response.getStatus().getStatusCode().getValue());
		Assertion assertion = response.getAssertions().get(0);
		// The assertion gets its own generated ID, separate from the Response's "_resp1".
		assertNotEquals("_resp1", assertion.getID());
		assertEquals(IDP, assertion.getIssuer().getValue());
		assertEquals("hong@example.com", assertion.getSubject().getNameID().getValue());
		// This overload marks the name as an email address; the overload without attributes below
		// uses the persistent format.
		assertEquals("urn:oasis:names:tc:SAML:2.0:nameid-format:emailAddress", assertion.getSubject().getNameID().getFormat());
		assertEquals(BEARER, assertion.getSubject().getSubjectConfirmations().get(0).getMethod());
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:Password",
				assertion.getAuthnStatements().get(0).getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef());
		AttributeStatement statement = assertion.getAttributeStatements().get(0);
		// The first attribute holds both given values in order, and the second holds the
		// federation ID alone.
		assertEquals(Arrays.asList("hong@example.com", "Gildong"), texts(statement.getAttributes().get(0).getAttributeValues()));
		assertEquals(Arrays.asList("FED-1"), texts(statement.getAttributes().get(1).getAttributeValues()));
		long notBefore = assertion.getConditions().getNotBefore().getMillis();
		long notOnOrAfter = assertion.getConditions().getNotOnOrAfter().getMillis();
		// 60000 back plus 300000 forward gives 360000 ms between NotBefore and NotOnOrAfter.
		assertEquals(360000, notOnOrAfter - notBefore);
		// NotBefore is creation time minus 60000, so it lies between before minus 60000 and now
		// minus 60000.
		assertTrue(notBefore >= before - 60000 && notBefore <= System.currentTimeMillis() - 60000);
	}

	@Test
	public void idpInitiatedResponseHasPersistentNameIDAndNoAttributes() throws Exception {
		// Offsets of 0 back and 60000 forward, with no attributes and no context class passed.
		Response response = roundTrip(SAMLResponseManager.getInstance().createResponse(IDP, "user-7", "_resp2",
				"https://sp.example.com/acs", 0, 60000));

		assertEquals("_resp2", response.getID());
		assertEquals(IDP, response.getIssuer().getValue());
		assertEquals("https://sp.example.com/acs", response.getDestination());
		Assertion assertion = response.getAssertions().get(0);
		assertEquals("user-7", assertion.getSubject().getNameID().getValue());
		assertEquals("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent", assertion.getSubject().getNameID().getFormat());
		assertEquals(BEARER, assertion.getSubject().getSubjectConfirmations().get(0).getMethod());
		// Password is the context class even though none was passed.
		assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:Password",
				assertion.getAuthnStatements().get(0).getAuthnContext().getAuthnContextClassRef().getAuthnContextClassRef());
		// Without attributes there is no AttributeStatement at all.
		assertTrue(assertion.getAttributeStatements().isEmpty());
	}

	@Test
	public void authnRequest() throws Exception {
		// Attribute consuming service index 3, with 1000 ms back and 2000 ms forward.
		AuthnRequest request = roundTrip(SAMLAuthnRequestManager.getInstance().createAuthnRequest(SP, "_authn1",
				"https://sp.example.com/acs", "https://idp.example.com/sso", 3,
				"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", 1000, 2000));

		assertEquals("_authn1", request.getID());
		assertEquals(SP, request.getIssuer().getValue());
		// The ProviderName is the same string as the Issuer.
		assertEquals(SP, request.getProviderName());
		assertEquals("https://idp.example.com/sso", request.getDestination());
		assertEquals("https://sp.example.com/acs", request.getAssertionConsumerServiceURL());
		assertEquals("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST", request.getProtocolBinding());
		assertEquals(Integer.valueOf(3), request.getAttributeConsumingServiceIndex());
		// 1000 plus 2000 gives a window of 3000 ms.
		assertEquals(3000, request.getConditions().getNotOnOrAfter().getMillis() - request.getConditions().getNotBefore().getMillis());
	}

	@Test
	public void logoutRequest() throws Exception {
		LogoutRequest request = roundTrip(SAMLLogoutRequestManager.getInstance().createLogoutRequest(SP, "_logout1",
				"https://idp.example.com/slo", "user-7", 60000));

		assertEquals("_logout1", request.getID());
		assertEquals(SP, request.getIssuer().getValue());
		assertEquals("https://idp.example.com/slo", request.getDestination());
		assertEquals("user-7", request.getNameID().getValue());
		// NotOnOrAfter lies 60 s after creation, so it is still in the future when checked.
		assertTrue(request.getNotOnOrAfter().isAfterNow());
	}

	@Test
	public void logoutResponse() throws Exception {
		LogoutResponse response = roundTrip(SAMLLogoutResponseManager.getInstance().createLogoutResponse(IDP, "_logout2", SUCCESS));

		assertEquals("_logout2", response.getID());
		assertEquals(IDP, response.getIssuer().getValue());
		assertEquals(SUCCESS, response.getStatus().getStatusCode().getValue());
	}

	@Test
	public void manageNameIDRequestNewIDAndTerminate() throws Exception {
		// With a new ID as the fifth argument the request carries NewID and no Terminate.
		ManageNameIDRequest newID = roundTrip(SAMLManageNameIDRequestManager.getInstance().createManageNameIDRequest(IDP,
				"https://sp.example.com/mni", "_mni1", "FED-1", "FED-2"));
		assertEquals("_mni1", newID.getID());
		assertEquals(IDP, newID.getIssuer().getValue());
		assertEquals("https://sp.example.com/mni", newID.getDestination());
		assertEquals("FED-1", newID.getNameID().getValue());
		assertEquals("FED-2", newID.getNewID().getNewID());
		assertNull(newID.getTerminate());

		// Without a new ID the request carries Terminate instead.
		ManageNameIDRequest terminate = roundTrip(SAMLManageNameIDRequestManager.getInstance().createManageNameIDRequest(IDP,
				"https://sp.example.com/mni", "_mni2", "FED-1"));
		assertEquals("_mni2", terminate.getID());
		assertEquals("FED-1", terminate.getNameID().getValue());
		assertTrue(terminate.getTerminate() != null);
		assertNull(terminate.getNewID());
	}

	@Test
	public void manageNameIDResponse() throws Exception {
		ManageNameIDResponse response = roundTrip(SAMLManageNameIDResponseManager.getInstance().createManageNameIDResponse(SP,
				"https://idp.example.com/mni", "_mni3", SUCCESS));

		assertEquals("_mni3", response.getID());
		assertEquals(SP, response.getIssuer().getValue());
		assertEquals("https://idp.example.com/mni", response.getDestination());
		assertEquals(SUCCESS, response.getStatus().getStatusCode().getValue());
	}

	@Test
	public void attributeQuery() throws Exception {
		AttributeQuery query = roundTrip(SAMLAttributeQueryManager.getInstance().createAttributeQuery(SP, "hong@example.com",
				"_aq1", "https://idp.example.com/aa", attributeValues("mail", "cn")));

		assertEquals("_aq1", query.getID());
		assertEquals(SP, query.getIssuer().getValue());
		assertEquals("https://idp.example.com/aa", query.getDestination());
		assertEquals("hong@example.com", query.getSubject().getNameID().getValue());
		assertEquals("urn:oasis:names:tc:SAML:2.0:nameid-format:emailAddress", query.getSubject().getNameID().getFormat());
		assertEquals(Arrays.asList("mail", "cn"), texts(query.getAttributes().get(0).getAttributeValues()));
	}

	@Test
	public void artifactResolve() throws Exception {
		// No ID is passed; the manager generates one starting with "_".
		ArtifactResolve resolve = roundTrip(SAMLArtifactResolveManager.getInstance().createArtifactResolve(SP, "AAQAAart"));

		assertTrue(resolve.getID().startsWith("_"));
		// Each call gets a new ID.
		assertNotEquals(resolve.getID(), SAMLArtifactResolveManager.getInstance().createArtifactResolve(SP, "x").getID());
		assertEquals(SP, resolve.getIssuer().getValue());
		// The artifact string is carried unchanged.
		assertEquals("AAQAAart", resolve.getArtifact().getArtifact());
	}

	@Test
	public void artifactResponseCarriesMessage() throws Exception {
		LogoutRequest message = SAMLLogoutRequestManager.getInstance().createLogoutRequest(SP, "_carried", "https://idp.example.com/slo", "user-7", 60000);
		// The carried LogoutRequest is marshalled inside the ArtifactResponse and parsed back with
		// it.
		ArtifactResponse response = roundTrip(SAMLArtifactResponseManager.getInstance().createArtifactResponse(IDP, SUCCESS, message));

		assertEquals(IDP, response.getIssuer().getValue());
		assertEquals(SUCCESS, response.getStatus().getStatusCode().getValue());
		// The message is read back as its own type, with its ID and NameID intact.
		LogoutRequest carried = (LogoutRequest) response.getMessage();
		assertEquals("_carried", carried.getID());
		assertEquals("user-7", carried.getNameID().getValue());
	}

	@Test
	public void soapEnvelopeWrapsMessage() throws Exception {
		LogoutResponse message = SAMLLogoutResponseManager.getInstance().createLogoutResponse(IDP, "_wrapped", SUCCESS);
		Envelope envelope = roundTrip(SOAPEnvelopeManager.getInstance().createSOAPMessage(message));

		// The envelope has a Header, but it is empty.
		assertTrue(envelope.getHeader().getUnknownXMLObjects().isEmpty());
		// The message is the first child of the Body.
		assertEquals("_wrapped", ((LogoutResponse) envelope.getBody().getUnknownXMLObjects().get(0)).getID());
	}
}
