/*
 * Builds a SAML 2.0 ArtifactResolve that names an artifact to be resolved. Every element comes
 * from the OpenSAML builder factory, so the library must be bootstrapped before the first call, or
 * the builder lookups return nothing. The request gets a generated ID, the current UTC issue
 * instant, version 2.0, an Issuer holding the issuer text and an Artifact holding SAMLart.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Artifact;
import org.opensaml.saml2.core.ArtifactResolve;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLArtifactResolveManager {
	/**
	 * Created on the first getInstance call and reused afterward.
	 */
	private static SAMLArtifactResolveManager samlArtifactResolveManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLArtifactResolveManager.class);
	
	/**
	 * Default Constructor
	 */
	private SAMLArtifactResolveManager() {
		
	}
	
	/**
	 * Singleton Implementation
	 * @return
	 */
	public static SAMLArtifactResolveManager getInstance() {
		if(samlArtifactResolveManager==null) samlArtifactResolveManager = new SAMLArtifactResolveManager();
		return samlArtifactResolveManager;
	}
	
	/**
	 * Artifact Resolve 생성
	 * @param issuer
	 * @param SAMLart
	 * @return
	 */
	public ArtifactResolve createArtifactResolve(String issuer, String SAMLart) {
		ArtifactResolve samlArtifactResolve = null;
		
		/** Builder Factory 생성 */
		XMLObjectBuilderFactory builderFactory =Configuration.getBuilderFactory();
		
		SAMLObjectBuilder builder =  (SAMLObjectBuilder) builderFactory.getBuilder(ArtifactResolve.DEFAULT_ELEMENT_NAME);
		samlArtifactResolve = (ArtifactResolve) builder.buildObject();
		
		/** Namespace 설정 */
		Namespace ns1 = new Namespace();
		// The assertion namespace is declared with no prefix and the protocol namespace with the
		// samlp prefix, both on the root element.
		ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
		samlArtifactResolve.addNamespace(ns1);
		
		Namespace ns2 = new Namespace();
		ns2.setNamespacePrefix("samlp");
		ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlArtifactResolve.addNamespace(ns2);
		
		/** 기본 Attribute 설정 */
		samlArtifactResolve.setID(BaseUtil.getUniqueID());
		// The ID comes from BaseUtil.getUniqueID rather than from the caller, so each call yields
		// a fresh ID.
		samlArtifactResolve.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlArtifactResolve.setVersion(SAMLVersion.VERSION_20);
		
		/** Issuer 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer);
		
		/** Assertion Artifact(SAMLart) */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Artifact.DEFAULT_ELEMENT_NAME);
		Artifact samlArtifact = (Artifact) builder.buildObject();
		// SAMLart is stored exactly as passed, with no decoding or format check.
		samlArtifact.setArtifact(SAMLart);
		
		samlArtifactResolve.setIssuer(samlIssuer);
		samlArtifactResolve.setArtifact(samlArtifact);
		return samlArtifactResolve;
	}
}
