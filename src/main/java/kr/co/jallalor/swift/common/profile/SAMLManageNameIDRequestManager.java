/*
 * Builds outgoing SAML 2.0 ManageNameIDRequest objects in two forms: one asks the receiver to
 * replace a federated name identifier with a new one, and the other asks it to terminate the
 * identifier. Both overloads follow the same steps. They take builders from OpenSAML's global
 * factory, declare the assertion namespace unprefixed and the protocol namespace as samlp, and set
 * ID, issue instant, version 2.0 and Destination. Then they attach Issuer and NameID. They differ
 * only in the last child, NewID or Terminate, matching SAML's rule that a request carries one of
 * the two. The instance from getInstance keeps no per-call state.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.ManageNameIDRequest;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.NewID;
import org.opensaml.saml2.core.Terminate;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLManageNameIDRequestManager {
	
	private static SAMLManageNameIDRequestManager samlManageNameIDRequestManager;
	
	private static final Logger LOG = LoggerFactory.getLogger(SAMLManageNameIDRequestManager.class);
	
	private SAMLManageNameIDRequestManager() {
		
	}
	
	/**
	 * The first call creates the instance, and later calls return that same object.
	 */
	public static SAMLManageNameIDRequestManager getInstance() {
		if (samlManageNameIDRequestManager == null) {
			samlManageNameIDRequestManager = new SAMLManageNameIDRequestManager();
		}
		return samlManageNameIDRequestManager;
	}
	
	/**
	 * Change form: federationID stays the current NameID and newFederationID goes into NewID. For
	 * example, "abc" and "xyz" ask the receiver to replace "abc" with "xyz".
	 */
	public ManageNameIDRequest createManageNameIDRequest(String issuer, String endpointURL, String uniqueID, String federationID, String newFederationID) {
		
		ManageNameIDRequest samlManageNameIDRequest = null;
		
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder) builderFactory.getBuilder(ManageNameIDRequest.DEFAULT_ELEMENT_NAME);
		
		// NamespacePrefix 는 Default 가 null 값으로 설정되어 있으므로, 별도로 설정할 필요가 없지만
		// 확실한 이해를 위하여 주석으로 명시함
		
		samlManageNameIDRequest = (ManageNameIDRequest) builder.buildObject();
		
		// Assertion Namespace
		Namespace ns1 = new Namespace();
		// With no prefix set, the assertion URI becomes the default namespace of the request
		// element, next to the samlp binding added below.
		ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
		samlManageNameIDRequest.addNamespace(ns1);
		
		Namespace ns2 = new Namespace();
		ns2.setNamespacePrefix("samlp");
		ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlManageNameIDRequest.addNamespace(ns2);
		
		samlManageNameIDRequest.setID(uniqueID);
		samlManageNameIDRequest.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlManageNameIDRequest.setVersion(SAMLVersion.VERSION_20);
		// Destination records the endpoint URL the request is addressed to, so the receiver can
		// compare it with its own location.
		samlManageNameIDRequest.setDestination(endpointURL);
		
		// Issuer
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer); // IdP EntityID 입력 ( 공급자의 federationID )
		
		// NameID
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID samlNameID = (NameID) builder.buildObject();
		samlNameID.setValue(federationID);  // 재사용자(서비스사업자)의 federationID 입력
		
		// NewID
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(NewID.DEFAULT_ELEMENT_NAME);
		NewID samlNewID = (NewID) builder.buildObject();
		// NewID takes its text through setNewID rather than setValue, unlike Issuer and NameID.
		samlNewID.setNewID(newFederationID);
		
		// Issuer for ManageNameIDRequest
		samlManageNameIDRequest.setIssuer(samlIssuer);
		
		// NameID for ManageNameIDRequest
		samlManageNameIDRequest.setNameID(samlNameID);
		
		// NewID for ManageNameIDRequest
		samlManageNameIDRequest.setNewID(samlNewID);
		
		return samlManageNameIDRequest;
		
	}
	
	
	/**
	 * Termination form: the same header, Issuer and NameID as the change form, but with a
	 * Terminate element instead of NewID, telling the receiver to stop using federationID.
	 */
	public ManageNameIDRequest createManageNameIDRequest(String issuer, String endpointURL, String uniqueID, String federationID) {
		
		ManageNameIDRequest samlManageNameIDRequest = null;
		
		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		SAMLObjectBuilder builder = (SAMLObjectBuilder) builderFactory.getBuilder(ManageNameIDRequest.DEFAULT_ELEMENT_NAME);
		
		// NamespacePrefix 는 Default 가 null 값으로 설정되어 있으므로, 별도로 설정할 필요가 없지만
		// 확실한 이해를 위하여 주석으로 명시함
		
		samlManageNameIDRequest = (ManageNameIDRequest) builder.buildObject();
		
		// Assertion Namespace
		Namespace ns1 = new Namespace();
		ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
		samlManageNameIDRequest.addNamespace(ns1);
		
		Namespace ns2 = new Namespace();
		ns2.setNamespacePrefix("samlp");
		ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlManageNameIDRequest.addNamespace(ns2);
		
		samlManageNameIDRequest.setID(uniqueID);
		samlManageNameIDRequest.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlManageNameIDRequest.setVersion(SAMLVersion.VERSION_20);
		samlManageNameIDRequest.setDestination(endpointURL);
		
		// Issuer
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer); // IdP EntityID 입력 ( 공급자의 federationID )
		
		// NameID
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID samlNameID = (NameID) builder.buildObject();
		samlNameID.setValue(federationID);  // 재사용자(서비스사업자)의 federationID 입력
		
		// Terminate
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(Terminate.DEFAULT_ELEMENT_NAME);
		// Terminate carries no value; its presence alone signals termination.
		Terminate samlTerminate = (Terminate) builder.buildObject();
		
		// Issuer for ManageNameIDRequest
		samlManageNameIDRequest.setIssuer(samlIssuer);
		
		// NameID for ManageNameIDRequest
		samlManageNameIDRequest.setNameID(samlNameID);
		
		// Terminate for ManageNameIDRequest
		samlManageNameIDRequest.setTerminate(samlTerminate);
		
		return samlManageNameIDRequest;
		
	}
	
}
