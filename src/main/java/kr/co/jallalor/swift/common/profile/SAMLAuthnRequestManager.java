/*
 * Builds a SAML 2.0 AuthnRequest whose Conditions hold a validity window around the moment it is
 * built; MessageValidator.validateMessageTime checks that window. The issuer string fills both
 * ProviderName and Issuer. requestURL becomes the AssertionConsumerServiceURL and responseURL the
 * Destination. The ID, binding URI and attribute consuming service index are taken as given.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLAuthnRequestManager {
	/**
	 * Created on the first getInstance call and reused afterward.
	 */
	private static SAMLAuthnRequestManager samlAuthnRequestManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLAuthnRequestManager.class);
	
	/** 
	 * Default Contstructor
	 */
	private SAMLAuthnRequestManager() {
		
	}
	
	/**
	 * Singleton Implementation
	 * @return
	 */
	public static SAMLAuthnRequestManager getInstance() {
		if(samlAuthnRequestManager==null) samlAuthnRequestManager = new SAMLAuthnRequestManager();
		return samlAuthnRequestManager;
	}
	
	/**
	 * AuthnRequest 생성
	 * @param issuer
	 * @param uniqueID
	 * @param requestURL
	 * @param responseURL
	 * @param attributeConsumingServiceIndex
	 * @param bindingURI
	 * @param notBeforeValue
	 * @param notOnOrAfterValue
	 * @return
	 */
	public AuthnRequest createAuthnRequest(String issuer, String uniqueID, String requestURL, String responseURL, int attributeConsumingServiceIndex, String bindingURI, long notBeforeValue, long notOnOrAfterValue) {
		AuthnRequest samlAuthnRequest = null;
		
		/** Builder Factory 생성 */
		XMLObjectBuilderFactory builderFactory =Configuration.getBuilderFactory();
		
		SAMLObjectBuilder builder =  (SAMLObjectBuilder) builderFactory.getBuilder(AuthnRequest.DEFAULT_ELEMENT_NAME);
		samlAuthnRequest = (AuthnRequest) builder.buildObject();
		
		/** Namespace 설정 */
		Namespace ns = new Namespace();
		ns.setNamespacePrefix("samlp");
		ns.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		// Only the samlp protocol namespace is declared here, unlike the builders that also add
		// the assertion namespace.
		samlAuthnRequest.addNamespace(ns);
		
		/** 기본 Attribute 설정 */
		samlAuthnRequest.setID(uniqueID);
		samlAuthnRequest.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlAuthnRequest.setVersion(SAMLVersion.VERSION_20);
		samlAuthnRequest.setProtocolBinding(bindingURI);
		samlAuthnRequest.setProviderName(issuer);
		samlAuthnRequest.setAssertionConsumerServiceURL(requestURL);
		samlAuthnRequest.setDestination(responseURL);
		// The index is written as given; per SAML it selects an AttributeConsumingService entry in
		// the requester's metadata.
		samlAuthnRequest.setAttributeConsumingServiceIndex(attributeConsumingServiceIndex);
		
		/** Issuer(SP Entity ID) 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer);
		
		/** Condition 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
		Conditions samlConditions = (Conditions) builder.buildObject();
		
		long now = System.currentTimeMillis();
		// Both offsets are milliseconds from a single clock reading. With 60000 and 300000, a
		// request built at 12:00:00 is valid from 11:59:00 up to, but not including, 12:05:00.
		long notBefore = now - notBeforeValue;
		long notOnOrAfter = now + notOnOrAfterValue;
		samlConditions.setNotBefore(new DateTime(notBefore));
		samlConditions.setNotOnOrAfter(new DateTime(notOnOrAfter));
		
		samlAuthnRequest.setIssuer(samlIssuer);
		// validateMessageTime reads these Conditions for an AuthnRequest; a request without them
		// would fail that check.
		samlAuthnRequest.setConditions(samlConditions);
		
		return samlAuthnRequest;
	}
}
