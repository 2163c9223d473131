/*
 * Builds outgoing SAML 2.0 ManageNameIDResponse objects, the reply to a ManageNameIDRequest. Each
 * holds the caller's ID and Destination, the current UTC issue instant, version 2.0, an Issuer and
 * a Status with one StatusCode. The namespace setup and header fields mirror the request builder
 * in this package, so both declare samlp and the default assertion namespace the same way. One
 * lazily created instance is shared and keeps no state between calls.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.ManageNameIDResponse;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLManageNameIDResponseManager {
	
	private static SAMLManageNameIDResponseManager samlManageNameIDResponseManager;
	
	private static final Logger LOG = LoggerFactory.getLogger(SAMLManageNameIDResponseManager.class);
	
	private SAMLManageNameIDResponseManager() {
		
	}
	
	/**
	 * The first call creates the instance, and later calls return the same object.
	 */
	public static SAMLManageNameIDResponseManager getInstance() {
		if (samlManageNameIDResponseManager == null) {
			samlManageNameIDResponseManager = new SAMLManageNameIDResponseManager();
		}
		return samlManageNameIDResponseManager;
	}
	
	@SuppressWarnings("deprecation")
	public ManageNameIDResponse createManageNameIDResponse(String issuer, String endpointURL, String uniqueID, String statusCode) {
		
		ManageNameIDResponse samlManageNameIDResponse = null;
		
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		// OpenSAML's default builders must be registered beforehand; without them getBuilder
		// returns null and the buildObject call throws NullPointerException.
		SAMLObjectBuilder builder = (SAMLObjectBuilder) builderFactory.getBuilder(ManageNameIDResponse.DEFAULT_ELEMENT_NAME);
		 
		samlManageNameIDResponse = (ManageNameIDResponse) builder.buildObject();
		
		// Assertion Namespace
		Namespace ns1 = new Namespace();
		ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
		samlManageNameIDResponse.addNamespace(ns1);
		
		Namespace ns2 = new Namespace();
		ns2.setNamespacePrefix("samlp");
		ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlManageNameIDResponse.addNamespace(ns2);
		
		samlManageNameIDResponse.setID(uniqueID);
		samlManageNameIDResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlManageNameIDResponse.setVersion(SAMLVersion.VERSION_20);
		// Unlike the logout response builder, this one sets Destination, so endpointURL should be
		// the location that receives the response.
		samlManageNameIDResponse.setDestination(endpointURL);
		
		
		// Issuer
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer); // IdP EntityID 입력
		
		
		// Status
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status samlStatus = (Status) builder.buildObject();
		
		// StatusCode
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode samlStatusCode = (StatusCode) builder.buildObject();
		// The value is copied in unchanged, so pass a full status URI such as
		// urn:oasis:names:tc:SAML:2.0:status:Success.
		samlStatusCode.setValue(statusCode);
		
		
		// Issuer for ManageNameIDResponse
		samlManageNameIDResponse.setIssuer(samlIssuer);
		
		// StatusCode for Status
		samlStatus.setStatusCode(samlStatusCode);
		
		// Status for ManageNameIDResponse
		samlManageNameIDResponse.setStatus(samlStatus);
		
		
		
		return samlManageNameIDResponse;
		
	}
	
}
