/*
 * Builds outgoing SAML 2.0 LogoutResponse objects through OpenSAML's global builder factory. Each
 * one gets the caller's message ID, the current UTC issue instant, version 2.0, an Issuer and a
 * Status holding one StatusCode. getInstance hands out one lazily created instance that keeps no
 * per-call state, so every response is assembled fresh from its arguments. OpenSAML's default
 * builders must be registered before createLogoutResponse runs, because every element is obtained
 * from that factory.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.LogoutResponse;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLLogoutResponseManager {
	private static SAMLLogoutResponseManager samlLogoutResponseManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLLogoutResponseManager.class);
	
	private SAMLLogoutResponseManager() {
		
	}
	
	/**
	 * The first call creates the instance, and every later call returns that same object.
	 */
	public static SAMLLogoutResponseManager getInstance() {
		if (samlLogoutResponseManager == null) {
			samlLogoutResponseManager = new SAMLLogoutResponseManager();
		}
		return samlLogoutResponseManager;
	}
	
	@SuppressWarnings("deprecation")
	public LogoutResponse createLogoutResponse(String issuer, String uniqueID, String statusCode) {
		
		LogoutResponse samlLogoutResponse = null;
		
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		// Each element type has its own builder, looked up by qualified element name; this
		// variable is reused below for Issuer, Status and StatusCode.
		SAMLObjectBuilder builder = (SAMLObjectBuilder) builderFactory.getBuilder(LogoutResponse.DEFAULT_ELEMENT_NAME);
		 
		samlLogoutResponse = (LogoutResponse) builder.buildObject();
		
		// Protocol Namespace
		Namespace ns = new Namespace();
		// Binds the protocol namespace to the samlp prefix on the response element.
		ns.setNamespacePrefix("samlp");
		ns.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlLogoutResponse.addNamespace(ns);
		
		samlLogoutResponse.setID(uniqueID);
		samlLogoutResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlLogoutResponse.setVersion(SAMLVersion.VERSION_20);
		
		
		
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
		// statusCode is stored unchanged, so the caller supplies the full status URI, for example
		// urn:oasis:names:tc:SAML:2.0:status:Success.
		samlStatusCode.setValue(statusCode);
		
		
		// Issuer for LogoutResponse
		samlLogoutResponse.setIssuer(samlIssuer);
		
		// StatusCode for Status
		samlStatus.setStatusCode(samlStatusCode);
		
		// Status for LogoutResponse
		samlLogoutResponse.setStatus(samlStatus);
		
		
		
		return samlLogoutResponse;
		
	}
	
	
	
}
