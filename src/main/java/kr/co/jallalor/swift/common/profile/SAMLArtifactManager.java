/*
 * Creates and reads SAML 2.0 type 0x0004 artifacts and maps an artifact's endpoint index to a
 * metadata URL and back. createArtifact gets the index of the given URL from getEndpointIndex and
 * joins it with a random 20-byte handle and the SHA-1 of the entity ID. getArtifact rebuilds an
 * artifact from its Base64 text, and getEndpointURL reads the index back and finds the matching
 * location. The provider flag picks which metadata list is searched in both directions.
 */
package kr.co.jallalor.swift.common.profile;

import com.initech.provider.crypto.InitechProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.List;

import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004;
import org.opensaml.saml2.binding.artifact.SAML2ArtifactType0004Builder;
import org.opensaml.saml2.metadata.ArtifactResolutionService;
import org.opensaml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.opensaml.xml.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLArtifactManager {
	/**
	 * Created on the first getInstance call and returned on every later one; the instance holds no
	 * fields of its own.
	 */
	private static SAMLArtifactManager samlArtifactManager;
	
	/** SP 용 ARTIFACT **/
	public static final int SP_ARTIFACT = 0;
	
	/** IDP 용 ARTIFACT **/
	public static final int IDP_ARTIFACT = 1;
	
	private static final Logger LOG;
	
	static{
		// Registers the provider that createArtifact names when it asks for its SecureRandom;
		// without the registration that call throws NoSuchProviderException.
		InitechProvider.addAsProvider();
		InitechProvider.changeMode();
		LOG = LoggerFactory.getLogger(SAMLArtifactManager.class);
	}
	
	/**
	 * Default Constructor
	 */
	private SAMLArtifactManager() {
		
	}
	
	/**
	 * Singleton Implementation
	 * @return
	 */
	public static SAMLArtifactManager getInstance() {
		if(samlArtifactManager==null) samlArtifactManager = new SAMLArtifactManager();
		return samlArtifactManager;
	}
	
	/**
	 * Artifact 생성
	 * @param requestURL
	 * @param samlEntityDescriptor
	 * @param providerFlag
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public SAML2ArtifactType0004 createArtifact(String requestURL, EntityDescriptor samlEntityDescriptor, int providerFlag ) throws NoSuchAlgorithmException, NoSuchProviderException {
		SAML2ArtifactType0004 samlArtifact = null;
		
		/** Index Const */
		int endpointIndex = getEndpointIndex(requestURL, samlEntityDescriptor, providerFlag);
		
		/** Endpoint Index Byte Array Const */
		byte[] endpointIndexArray = new byte[2];
		// Only the low byte of the index is written and the high byte stays 0, so index 2 gives
		// {0x00, 0x02}. getEndpointURL reads this byte back with & 0xFF, so indexes 0 to 255
		// round-trip. A URL with no matching entry gives index 0.
		endpointIndexArray[1] = (byte) endpointIndex;
		
		/** Assertion Handle Byte Array Const */
		SecureRandom handleGenerator = SecureRandom.getInstance("FIPS186-2Appendix3", "Initech");
		byte[] assertionHandle = new byte[20];
		handleGenerator.nextBytes(assertionHandle);
		
		/** Source ID Byte Array */
		String sourceID = samlEntityDescriptor.getEntityID();
		MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
		// String.getBytes() uses the platform default charset. SHA-1 always yields 20 bytes, the
		// size of a type 0x0004 source ID.
		byte[] source = sha1Digest.digest(sourceID.getBytes());
		
		// The artifact is serialized and parsed back, and the parsed copy is returned. The bytes
		// are the type code 0x0004, then 2 index bytes, 20 source bytes and 20 handle bytes, 44 in
		// all.
		samlArtifact = SAML2ArtifactType0004.parseArtifact(new SAML2ArtifactType0004(endpointIndexArray, source, assertionHandle).getArtifactBytes());
		return samlArtifact;
	}

	/**
	 * Artifact 반환(Encoded String -> Artifact)
	 * @param SAMLart
	 * @return
	 */
	public SAML2ArtifactType0004 getArtifact(String SAMLart) {
		SAML2ArtifactType0004 samlArtifact = null;
		
		// SAMLart must be Base64 text. The decoded bytes are split by the type 0x0004 builder into
		// endpoint index, source ID and message handle.
		byte[] decodedSAMLart = Base64.decode(SAMLart);
		SAML2ArtifactType0004Builder builder = new SAML2ArtifactType0004Builder();
		samlArtifact = builder.buildArtifact(decodedSAMLart);
		return samlArtifact;
	}
	
	/**
	 * Artifact에 등록된 Endpoint URL Loading
	 * @param samlArtifact
	 * @param samlEntityDescriptor
	 * @param providerFlag
	 * @return
	 */
	public String getEndpointURL(SAML2ArtifactType0004 samlArtifact, EntityDescriptor samlEntityDescriptor, int providerFlag) {
		String endpointURL = null;
		
		byte[] endpointIndexArray = samlArtifact.getEndpointIndex();
		// & 0xFF turns the signed byte back into the range 0 to 255, so the byte 0xC8 gives 200
		// rather than -56.
		int endpointIndex = endpointIndexArray[1] & 0xFF;
		if(providerFlag == IDP_ARTIFACT ) {
			// The same list that getEndpointIndex uses for the flag: the IdP's
			// ArtifactResolutionService list for IDP_ARTIFACT, the SP's AssertionConsumerService
			// list for SP_ARTIFACT.
			List<ArtifactResolutionService> list = samlEntityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getArtifactResolutionServices();
			for(int i = 0; i < list.size(); i ++) {
				ArtifactResolutionService ars = list.get(i);
				// If no entry carries that index, or the flag is neither constant, the result
				// stays null.
				if(ars.getIndex().intValue() == endpointIndex) {
					endpointURL = ars.getLocation();
					break;
				}
			}
		}else if(providerFlag == SP_ARTIFACT ) {
			List<AssertionConsumerService> list = samlEntityDescriptor.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAssertionConsumerServices();
			for(int i = 0; i < list.size(); i ++) {
				AssertionConsumerService acs = list.get(i);
				if(acs.getIndex().intValue() == endpointIndex) {
					endpointURL = acs.getLocation();
					break;
				}
			}
		}
		
		return endpointURL;
	}

	/**
	 * Returns the metadata index of the entry whose location equals endpointURL exactly, searching
	 * the list chosen by the flag. The first match wins; no match, or an unknown flag, gives 0.
	 */
	public int getEndpointIndex(String endpointURL, EntityDescriptor samlEntityDescriptor, int providerFlag) {
		int endpointIndex = 0;
		if(providerFlag == SP_ARTIFACT ) {
			List<AssertionConsumerService> list = samlEntityDescriptor.getSPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getAssertionConsumerServices();
			for(int i = 0; i < list.size(); i ++) {
				AssertionConsumerService acs = list.get(i);
				if(acs.getLocation().equals(endpointURL)) {
					endpointIndex = acs.getIndex();
					break;
				}
			}
		}else if(providerFlag == IDP_ARTIFACT ) {
			List<ArtifactResolutionService> list = samlEntityDescriptor.getIDPSSODescriptor("urn:oasis:names:tc:SAML:2.0:protocol").getArtifactResolutionServices();
			for(int i = 0; i < list.size(); i ++) {
				ArtifactResolutionService ars = list.get(i);
				if(ars.getLocation().equals(endpointURL)) {
					endpointIndex = ars.getIndex();
					break;
				}
			}
		}
		
		return endpointIndex;
	}
}
