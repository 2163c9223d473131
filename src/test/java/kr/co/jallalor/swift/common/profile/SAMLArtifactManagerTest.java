/*
 * Creates a type 0004 artifact for an SP from its metadata, encodes it to Base64 and parses it
 * back, checking the bytes, the source ID, the endpoint index and the endpoint URL found from that
 * index. It also looks up endpoint indexes by URL, including a URL that is not in the metadata.
 */
package kr.co.jallalor.swift.common.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.security.MessageDigest;

import kr.co.jallalor.swift.common.SamlTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.metadata.EntityDescriptor;

/** An artifact for an SP's AssertionConsumerService, read back from its Base64 form. */
public class SAMLArtifactManagerTest {

	/**
	 * Three AssertionConsumerService endpoints with indexes 0, 1 and 2, all using the
	 * HTTP-Artifact binding.
	 */
	private static final String METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://sp.example.com/sp\">"
			+ "<md:SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
			+ acs(0, "https://sp.example.com/acs/post") + acs(1, "https://sp.example.com/acs/redirect") + acs(2, "https://sp.example.com/acs/artifact")
			+ "</md:SPSSODescriptor></md:EntityDescriptor>";

	private static String acs(int index, String location) {
		return "<md:AssertionConsumerService index=\"" + index + "\" Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact\" Location=\"" + location + "\"/>";
	}

	private static EntityDescriptor sp;

	@BeforeClass
	public static void loadMetadata() throws Exception {
		SamlTestSupport.bootstrap();
		sp = (EntityDescriptor) SamlTestSupport.unmarshall(METADATA);
	}

	@Test
	public void artifactReadBackFromBase64NamesItsEndpoint() throws Exception {
		SAMLArtifactManager manager = SAMLArtifactManager.getInstance();
		// The artifact endpoint has index 2, which the artifact must carry.
		SAML2ArtifactType0004 created = manager.createArtifact("https://sp.example.com/acs/artifact", sp, SAMLArtifactManager.SP_ARTIFACT);

		SAML2ArtifactType0004 read = manager.getArtifact(created.base64Encode());

		// Equal bytes after Base64 encoding and parsing show that nothing is lost in the round
		// trip.
		assertArrayEquals(created.getArtifactBytes(), read.getArtifactBytes());
		// The source ID is the 20-byte SHA-1 of the SP's entity ID.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("https://sp.example.com/sp".getBytes()), read.getSourceID());
		// The endpoint index is two big-endian bytes; index 2 sits in the second byte.
		assertEquals(2, read.getEndpointIndex()[1]);
		// The index is mapped back to the Location of the matching endpoint in the metadata.
		assertEquals("https://sp.example.com/acs/artifact", manager.getEndpointURL(read, sp, SAMLArtifactManager.SP_ARTIFACT));
	}

	@Test
	public void endpointIndexIsZeroForUnknownURL() {
		SAMLArtifactManager manager = SAMLArtifactManager.getInstance();
		// The redirect endpoint is declared with index 1.
		assertEquals(1, manager.getEndpointIndex("https://sp.example.com/acs/redirect", sp, SAMLArtifactManager.SP_ARTIFACT));
		// A URL that no endpoint declares gives 0.
		assertEquals(0, manager.getEndpointIndex("https://elsewhere.example.com/acs", sp, SAMLArtifactManager.SP_ARTIFACT));
	}
}
