/*
 * Builds a SAML 2.0 ArtifactResponse that carries a message in answer to an artifact resolution.
 * It sets a generated ID, the current UTC issue instant and version 2.0, and adds an Issuer. It
 * adds a Status whose single StatusCode takes the caller's value, then embeds the given SAML
 * object as the response's message.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObject;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.ArtifactResponse;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLArtifactResponseManager {
	/**
	 * Created on the first getInstance call and reused afterward.
	 */
	private static SAMLArtifactResponseManager samlArtifactResponseManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLArtifactResponseManager.class);
	
	/** 
	 * Default Contstructor
	 */
	private SAMLArtifactResponseManager() {
		
	}
	
	/**
	 * Singleton Implementation
	 * @return
	 */
	public static SAMLArtifactResponseManager getInstance() {
		if(samlArtifactResponseManager==null) samlArtifactResponseManager = new SAMLArtifactResponseManager();
		return samlArtifactResponseManager;
	}
	
	/**
	 * Artifact Response 생성
	 * @param issuer
	 * @param statusCode
	 * @param samlObject
	 * @return
	 */
	public ArtifactResponse createArtifactResponse(String issuer, String statusCode, SAMLObject samlObject) {
		ArtifactResponse samlArtifactResponse = null;
		
		/** Builder Factory 생성 */
		XMLObjectBuilderFactory builderFactory =Configuration.getBuilderFactory();
		
		SAMLObjectBuilder builder =  (SAMLObjectBuilder) builderFactory.getBuilder(ArtifactResponse.DEFAULT_ELEMENT_NAME);
		samlArtifactResponse = (ArtifactResponse) builder.buildObject();
		
		/** Namespace 설정 */
		Namespace ns1 = new Namespace();
		// The namespace setup matches the ArtifactResolve builder: the assertion namespace has no
		// prefix, and the protocol namespace has the samlp prefix.
		ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
		samlArtifactResponse.addNamespace(ns1);
		
		Namespace ns2 = new Namespace();
		ns2.setNamespacePrefix("samlp");
		ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlArtifactResponse.addNamespace(ns2);
		
		/** 기본 Attribute 설정 */
		samlArtifactResponse.setID(BaseUtil.getUniqueID());
		samlArtifactResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlArtifactResponse.setVersion(SAMLVersion.VERSION_20);
		
		/** Issuer 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer);
		
		/** Status 설정 */
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
		Status samlStatus = (Status) builder.buildObject();
		
		/** StatusCode 설정 */
		builder = (SAMLObjectBuilder) builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
		StatusCode samlStatusCode = (StatusCode) builder.buildObject();
		
		// statusCode is used as given, so the caller must pass a full status URI such as
		// urn:oasis:names:tc:SAML:2.0:status:Success. No nested StatusCode or StatusMessage is
		// added.
		samlStatusCode.setValue(statusCode);
		
		samlStatus.setStatusCode(samlStatusCode);
		
		samlArtifactResponse.setIssuer(samlIssuer);
		samlArtifactResponse.setStatus(samlStatus);
		// The given object becomes the embedded message, the response's payload next to Status; it
		// is not copied or checked here.
		samlArtifactResponse.setMessage(samlObject);
		
		return samlArtifactResponse;
	}
}
