/*
 * Builds a SAML 2.0 LogoutRequest that names the user to sign out. It sets the caller's ID, the
 * current UTC issue instant, version 2.0 and the Destination. It gives the request a NotOnOrAfter
 * limit counted from now and adds the Issuer and a NameID holding userID.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLLogoutRequestManager {
	/**
	 * Created on the first getInstance call and reused afterward.
	 */
	private static SAMLLogoutRequestManager samlLogoutRequestManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLLogoutRequestManager.class);
	
	/** 
	 * Default Contstructor
	 */
	private SAMLLogoutRequestManager() {
		
	}
	
	/**
	 * Singleton Implementation
	 * @return
	 */
	public static SAMLLogoutRequestManager getInstance() {
		if(samlLogoutRequestManager==null) samlLogoutRequestManager = new SAMLLogoutRequestManager();
		return samlLogoutRequestManager;
	}
	
	/**
	 * LogoutRequest 생성
	 * @param issuer
	 * @param uniqueID
	 * @param responseURL
	 * @param userID
	 * @param notOnOrAfterValue
	 * @return
	 */
	public LogoutRequest createLogoutRequest(String issuer, String uniqueID, String responseURL, String userID, long notOnOrAfterValue) {
		LogoutRequest samlLogoutRequest = null;
		
		/** Builder Factory 생성 */
		XMLObjectBuilderFactory builderFactory =Configuration.getBuilderFactory();
		
		SAMLObjectBuilder builder =  (SAMLObjectBuilder) builderFactory.getBuilder(LogoutRequest.DEFAULT_ELEMENT_NAME);
		samlLogoutRequest = (LogoutRequest) builder.buildObject();
		
		/** Namespace 설정 */
		Namespace ns = new Namespace();
		ns.setNamespacePrefix("samlp");
		ns.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlLogoutRequest.addNamespace(ns);
		
		/** 기본 Attribute 설정 */
		samlLogoutRequest.setID(uniqueID);
		samlLogoutRequest.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlLogoutRequest.setVersion(SAMLVersion.VERSION_20);
		samlLogoutRequest.setDestination(responseURL);
		
		/** NotOnOrAfter 설정 */
		long now = System.currentTimeMillis();
		// notOnOrAfterValue is in milliseconds after now, so 180000 makes the request expire three
		// minutes after it is built. validateMessageTime checks only this bound for a
		// LogoutRequest, so a value of 0 or less fails that check.
		long notOnOrAfter = now + notOnOrAfterValue;
		samlLogoutRequest.setNotOnOrAfter(new DateTime(notOnOrAfter));
		
		/** Issuer 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer);
		
		/** NameID 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID samlNameID = (NameID) builder.buildObject();
		
		// No Format is set on this NameID, unlike the emailAddress format the AttributeQuery
		// builder uses.
		samlNameID.setValue(userID);
		
		samlLogoutRequest.setIssuer(samlIssuer);
		samlLogoutRequest.setNameID(samlNameID);
		
		return samlLogoutRequest;
	}
}
