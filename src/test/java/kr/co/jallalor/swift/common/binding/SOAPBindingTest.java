/*
 * Sends SOAP envelopes through SOAPHttpClient to local endpoints, covering a normal reply, a
 * refused connection and a silent peer. It also decodes an AttributeQuery out of a mocked POST
 * with SOAPHttpDecoder. Every envelope is built by SOAPEnvelopeManager and marshalled to text with
 * SamlTestSupport.
 */
package kr.co.jallalor.swift.common.binding;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import kr.co.jallalor.swift.common.LocalHttpServer;
import kr.co.jallalor.swift.common.SamlTestSupport;
import kr.co.jallalor.swift.common.profile.SAMLAttributeQueryManager;
import kr.co.jallalor.swift.common.profile.SAMLLogoutResponseManager;
import kr.co.jallalor.swift.common.profile.SOAPEnvelopeManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.ws.soap.soap11.Envelope;
import org.springframework.mock.web.MockHttpServletRequest;

/** SOAP over HTTP, and the SAML message of a SOAP request. */
public class SOAPBindingTest {

	@BeforeClass
	public static void bootstrap() throws Exception {
		SamlTestSupport.bootstrap();
	}

	private static String envelope(Object message) throws Exception {
		// createSOAPMessage takes a SAMLObject, so the builder results are cast and then
		// serialized to the text that goes on the wire.
		return SamlTestSupport.marshall(SOAPEnvelopeManager.getInstance().createSOAPMessage((org.opensaml.common.SAMLObject) message));
	}

	@Test
	public void clientPostsEnvelopeAndReturnsReply() throws Exception {
		// The non-ASCII subject name checks that the body's bytes survive UTF-8 encoding on the
		// way out and decoding at the endpoint.
		String request = envelope(SAMLAttributeQueryManager.getInstance().createAttributeQuery("https://sp.example.com/sp", "홍길동@example.com",
				"_aq1", "https://idp.example.com/aa", SamlTestSupport.attributeValues("mail")));
		String reply = envelope(SAMLLogoutResponseManager.getInstance().createLogoutResponse("https://idp.example.com/idp", "_reply1",
				"urn:oasis:names:tc:SAML:2.0:status:Success"));

		try (LocalHttpServer endpoint = new LocalHttpServer(200, "text/xml", reply)) {
			String answer = new SOAPHttpClient().sendSOAPMessage(request, endpoint.url("/soap"), 5000);

			// The endpoint decodes the body as UTF-8, so equality means the client sent the
			// envelope unchanged.
			assertEquals(request, endpoint.received);
			Envelope envelope = (Envelope) SamlTestSupport.unmarshall(answer);
			// The reply is parsed like a received message, and the LogoutResponse is the first
			// child of the Body.
			assertEquals("_reply1", ((LogoutResponse) envelope.getBody().getUnknownXMLObjects().get(0)).getID());
		}
	}

	@Test(expected = IOException.class)
	public void refusedConnectionThrows() throws Exception {
		// closedPort() has no listener, so the connect is refused; ConnectException is a subclass
		// of IOException.
		new SOAPHttpClient().sendSOAPMessage(envelope(SAMLLogoutResponseManager.getInstance().createLogoutResponse("i", "_x", "s")),
				"http://127.0.0.1:" + LocalHttpServer.closedPort() + "/soap", 2000);
	}

	@Test(expected = SocketTimeoutException.class, timeout = 10000)
	public void silentEndpointTimesOut() throws Exception {
		// With backlog 1 the system accepts the TCP connection, but nothing ever reads or replies,
		// so the client's 500 ms read timeout is what ends the call. The 10 s test timeout stops a
		// hang if it does not.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new SOAPHttpClient().sendSOAPMessage("<x/>", "http://127.0.0.1:" + silent.getLocalPort() + "/soap", 500);
		}
	}

	@Test
	public void decoderReadsAttributeQueryFromPost() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/idp/aa");
		request.setContent(envelope(SAMLAttributeQueryManager.getInstance().createAttributeQuery("https://sp.example.com/sp",
				"hong@example.com", "_aq2", "http://localhost/idp/aa", SamlTestSupport.attributeValues("mail"))).getBytes("UTF-8"));

		// The decoder takes the SOAP envelope from the request body and exposes the SAML message
		// inside it.
		AttributeQuery query = (AttributeQuery) new SOAPHttpDecoder().messageDecode(request).getInboundSAMLMessage();

		assertEquals("_aq2", query.getID());
		assertEquals("hong@example.com", query.getSubject().getNameID().getValue());
		assertEquals("https://sp.example.com/sp", query.getIssuer().getValue());
	}
}
