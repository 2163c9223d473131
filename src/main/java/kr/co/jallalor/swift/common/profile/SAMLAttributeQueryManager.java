/*
 * Builds a SAML 2.0 AttributeQuery about one user. The caller supplies the ID and the Destination.
 * The user ID becomes the Subject's NameID with the emailAddress format. All requested items are
 * added as the values of one Attribute element. The namespace, version and issue-instant setup is
 * the same as in the other request builders of this package.
 */
package kr.co.jallalor.swift.common.profile;

import java.util.List;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeQuery;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLAttributeQueryManager {
	/**
	 * Created on the first getInstance call and reused afterward.
	 */
	private static SAMLAttributeQueryManager samlAttributeQueryManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLAttributeQueryManager.class);
	
	/** 
	 * Default Contstructor
	 */
	private SAMLAttributeQueryManager() {
		
	}
	
	/**
	 * Singleton Implementation
	 * @return
	 */
	public static SAMLAttributeQueryManager getInstance() {
		if(samlAttributeQueryManager==null) samlAttributeQueryManager = new SAMLAttributeQueryManager();
		return samlAttributeQueryManager;
	}
	
	/**
	 * AttributeQuery 생성
	 * @param issuer
	 * @param userID
	 * @param uniqueID
	 * @param responseURL
	 * @param attributeNameList
	 * @return
	 */
	public AttributeQuery createAttributeQuery(String issuer, String userID, String uniqueID, String responseURL, List<XSAny> attributeNameList) {
		AttributeQuery samlAttributeQuery = null;
		
		/** Builder Factory 생성 */
		XMLObjectBuilderFactory builderFactory =Configuration.getBuilderFactory();
		
		SAMLObjectBuilder builder =  (SAMLObjectBuilder) builderFactory.getBuilder(AttributeQuery.DEFAULT_ELEMENT_NAME);
		samlAttributeQuery = (AttributeQuery) builder.buildObject();
		
		/** Namespace 설정 */
		Namespace ns1 = new Namespace();
		ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
		samlAttributeQuery.addNamespace(ns1);
		
		Namespace ns2 = new Namespace();
		ns2.setNamespacePrefix("samlp");
		ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
		samlAttributeQuery.addNamespace(ns2);
		
		/** 기본 Attribute 설정 */
		samlAttributeQuery.setID(uniqueID);
		samlAttributeQuery.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
		samlAttributeQuery.setVersion(SAMLVersion.VERSION_20);
		// responseURL becomes the Destination attribute as given.
		samlAttributeQuery.setDestination(responseURL);
		
		/** Issuer 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer) builder.buildObject();
		samlIssuer.setValue(issuer);
		
		/** Subject 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
		Subject samlSubject = (Subject) builder.buildObject();
		
		/** NameID 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
		NameID samlNameID = (NameID) builder.buildObject();
		
		// The format is fixed to emailAddress whatever userID holds.
		samlNameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:emailAddress");
		samlNameID.setValue(userID);
		samlSubject.setNameID(samlNameID);
		
		/** Attribute 설정 */
		builder =  (SAMLObjectBuilder) builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		// The Attribute gets no Name. Each item of attributeNameList becomes one of its
		// AttributeValue children, so an empty list gives an Attribute with no values.
		Attribute samlAttribute = (Attribute) builder.buildObject();
		
		samlAttribute.getAttributeValues().addAll(attributeNameList);
		
		samlAttributeQuery.setIssuer(samlIssuer);
		samlAttributeQuery.setSubject(samlSubject);
		// Exactly one Attribute is added to the query, however many items the list holds.
		samlAttributeQuery.getAttributes().add(samlAttribute);
		
		return samlAttributeQuery;
	}
}
