/*
 * Builds OpenSAML 2 Response objects for single sign-on, with one overload for the SP-initiated
 * profile, which carries caller-supplied attributes, and one for the IdP-initiated profile, which
 * carries none. Both overloads look up a builder by element name in the global OpenSAML builder
 * factory, create each element on its own, and only then wire them into one Response with a single
 * Assertion. The OpenSAML configuration must be bootstrapped before either method runs, or the
 * factory has no builders to return. The shared singleton holds no state, so calls are independent
 * of one another, and the tree is returned without being marshalled or signed.
 */
package kr.co.jallalor.swift.common.profile;

import java.util.List;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLObjectBuilder;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.AuthnContext;
import org.opensaml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml2.core.AuthnStatement;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Status;
import org.opensaml.saml2.core.StatusCode;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.Namespace;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.opensaml.xml.schema.XSAny;
import org.opensaml.xml.schema.impl.XSAnyBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SAML의 Response를 생성하기 위한 클래스
 */
public class SAMLResponseManager {
	
	/**
	 * Holds the one instance, created on the first getInstance call; the class keeps no other
	 * state, so nothing carries over between responses.
	 */
	private static SAMLResponseManager samlResponseManager;
	private static final Logger LOG = LoggerFactory.getLogger(SAMLResponseManager.class);
	
	/**
	 * Private, so instances come only through getInstance.
	 */
	private SAMLResponseManager(){}
	
	/**
	 * Returns the shared instance, creating it on the first call, and logs at debug level on every
	 * call.
	 */
	public static SAMLResponseManager getInstance(){
		LOG.debug("getInstance() start.");
		if(samlResponseManager == null){
			samlResponseManager = new SAMLResponseManager();
		}
		return samlResponseManager;
	}
	
	/**
	 * 공통 인증에서 SP-Initiate SAML SSO 프로파일의 Response 메세지를 만들기 위한 메소드
	 * @param issuer: 인증서버의 EntityID
	 * @param userID: 사용자 ID
	 * @param uniqueID: Response 메세지의 Unique ID
	 * @param responseURL: Response가 리다이렉트 될 위치
	 * @param attributeValueList: 사용자의 Attribute에 대한 정보
	 * @param federationID: FederationID
	 * @param notBeforeValue: Lifetime
	 * @param notOnOrAfterValue: Lifetime
	 * @param authnContextClass: 인증 방식을 표기하기 위한 값
	 * @return SAML Response 객체
	 */
	public Response createResponse(
			String issuer, 
			String userID, 
			String uniqueID, 
			String responseURL, 
			List<XSAny> attributeValueList,
			String federationID,
			long notBeforeValue, 
			long notOnOrAfterValue, 
			String authnContextClass)
    {
    	Response samlResponse = null;
    	
    	// The factory returns generic builders, so each one is cast to SAMLObjectBuilder before
    	// buildObject is called.
    	XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
    	SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(Response.DEFAULT_ELEMENT_NAME);
    	samlResponse = (Response)builder.buildObject();
    	
    	// The assertion namespace is declared with no prefix, which makes it the default
    	// namespace, while the protocol namespace gets the samlp prefix; both declarations sit on
    	// the Response root.
    	Namespace ns1 = new Namespace();
    	ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
    	samlResponse.addNamespace(ns1);
    	Namespace ns2 = new Namespace();
    	ns2.setNamespacePrefix("samlp");
    	ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
    	samlResponse.addNamespace(ns2);
    	
    	// The caller supplies the Response ID, while the Assertion gets its own ID from
    	// BaseUtil.getUniqueID further down, so the two IDs are set independently.
    	samlResponse.setID(uniqueID);
    	samlResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
    	samlResponse.setVersion(SAMLVersion.VERSION_20);
    	samlResponse.setDestination(responseURL);
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
    	Status samlStatus = (Status)builder.buildObject();
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
    	StatusCode samlStatusCode = (StatusCode)builder.buildObject();
    	// The status code is always Success; this method has no path that reports a failure
    	// status.
    	samlStatusCode.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");

    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
    	Assertion samlAssertion = (Assertion)builder.buildObject();
    	
    	Namespace ns3 = new Namespace();
    	ns3.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
    	samlAssertion.addNamespace(ns3);
    	samlAssertion.setID(BaseUtil.getUniqueID());
    	samlAssertion.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
    	samlAssertion.setVersion(SAMLVersion.VERSION_20);
    	
    	// An XMLObject can have only one parent, so the Response and the Assertion each need their
    	// own Issuer instance, even though both carry the same issuer value.
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer)builder.buildObject();
		samlIssuer.setValue(issuer);
		
		builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer assertionIssuer = (Issuer)builder.buildObject();
		assertionIssuer.setValue(issuer);
		
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
    	Subject samlSubject = (Subject)builder.buildObject();

    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
    	NameID samlNameID = (NameID)builder.buildObject();
    	// Declares the emailAddress NameID format, so userID is expected to look like an email
    	// address here; the IdP-initiated overload uses persistent instead.
    	samlNameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:emailAddress");
    	samlNameID.setValue(userID);
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    	SubjectConfirmation samlSubjectConfirmation = (SubjectConfirmation)builder.buildObject();
    	// Bearer confirmation means whoever presents the assertion is treated as the subject.
    	samlSubjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
    	Conditions samlConditions = (Conditions)builder.buildObject();
    	
    	// The validity window is measured from the local clock in milliseconds. notBeforeValue is
    	// subtracted and notOnOrAfterValue is added. For example, with now = 1,000,000,
    	// notBeforeValue = 60,000 and notOnOrAfterValue = 300,000, the window runs from 940,000 to
    	// 1,300,000, which is one minute back to five minutes ahead. A negative offset moves that
    	// bound the other way.
    	long now = System.currentTimeMillis();
		long notBefore = now - notBeforeValue;
		long notOnOrAfter = now + notOnOrAfterValue;

    	samlConditions.setNotBefore(new DateTime(notBefore));
    	samlConditions.setNotOnOrAfter(new DateTime(notOnOrAfter));
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
    	AuthnStatement samlAuthnStatement = (AuthnStatement)builder.buildObject();
    	// AuthnInstant is set to the moment the response is built.
    	samlAuthnStatement.setAuthnInstant(BaseUtil.getCurrentUTCDateTime());
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
    	AuthnContext samlAuthnContext = (AuthnContext)builder.buildObject();
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
    	AuthnContextClassRef samlAuthnContextClassRef = (AuthnContextClassRef) builder.buildObject();
    	// authnContextClass is passed through as the class reference URI unchanged.
    	samlAuthnContextClassRef.setAuthnContextClassRef(authnContextClass);
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(AttributeStatement.DEFAULT_ELEMENT_NAME);
    	AttributeStatement samlAttributeStatement = (AttributeStatement)builder.buildObject();
    	
    	// Every value in attributeValueList goes into one Attribute. A null list throws
    	// NullPointerException at addAll, and an empty list leaves this Attribute with no values.
    	// Each XSAny must not already have a parent.
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Attribute.DEFAULT_ELEMENT_NAME);
		Attribute samlAttribute = (Attribute)builder.buildObject();
		samlAttribute.getAttributeValues().addAll(attributeValueList);
		
		// The federation value has its own XSAny builder, so builder still holds the Attribute
		// builder that federationAttribute is built with below.
		XSAnyBuilder xsAnyBuilder = (XSAnyBuilder)builderFactory.getBuilder(XSAny.TYPE_NAME);
		// Builds an AttributeValue element typed with XSAny.TYPE_NAME and holding federationID as
		// plain text content.
		XSAny federationAttributeValue = xsAnyBuilder.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSAny.TYPE_NAME);
		federationAttributeValue.setTextContent(federationID);
		
		// The federation value goes in a second Attribute of its own, next to the caller's
		// attributes in the same AttributeStatement.
		Attribute federationAttribute = (Attribute)builder.buildObject();
		federationAttribute.getAttributeValues().add(federationAttributeValue);


		// Every element is attached in this block, after all of them are built; the order of the
		// list adds below fixes the order of the children in the output.
		samlAssertion.setIssuer(assertionIssuer);
		samlSubject.setNameID(samlNameID);
		samlSubject.getSubjectConfirmations().add(samlSubjectConfirmation);
		samlAssertion.setSubject(samlSubject);
		samlAssertion.setConditions(samlConditions);
		samlAuthnContext.setAuthnContextClassRef(samlAuthnContextClassRef);
		samlAuthnStatement.setAuthnContext(samlAuthnContext);
		// The caller's attributes come first, followed by the federation attribute.
		samlAttributeStatement.getAttributes().add(samlAttribute);
		samlAttributeStatement.getAttributes().add(federationAttribute);
		// The AuthnStatement is added before the AttributeStatement, so it comes first among the
		// assertion's statements.
		samlAssertion.getAuthnStatements().add(samlAuthnStatement);
		samlAssertion.getAttributeStatements().add(samlAttributeStatement);
		samlStatus.setStatusCode(samlStatusCode);
		samlResponse.setIssuer(samlIssuer);
		samlResponse.setStatus(samlStatus);
		samlResponse.getAssertions().add(samlAssertion);

		// Returns a single-assertion Response as an object tree, not serialized or signed.
		return samlResponse;
    }
	
	/**
	 * 공통 인증에서 IdP-Initiate SAML SSO 프로파일의 Response 메세지를 만들기 위한 메소드
	 * @param issuer: 인증서버의 EntityID
	 * @param userID: 사용자 ID
	 * @param uniqueID: Response 메세지의 Unique ID
	 * @param responseURL: Response가 리다이렉트 될 위치
	 * @param notBeforeValue: Lifetime
	 * @param notOnOrAfterValue: Lifetime
	 * @return SAML Response 객체
	 */
	public Response createResponse(
			String issuer, 
			String userID, 
			String uniqueID, 
			String responseURL,
			long notBeforeValue, 
			long notOnOrAfterValue)
    {
    	// Builds the same structure as the SP-initiated overload, but with no AttributeStatement,
    	// a persistent NameID format and a fixed Password authentication context class.
    	Response samlResponse = null;
    	
    	XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
    	SAMLObjectBuilder builder = (SAMLObjectBuilder)builderFactory.getBuilder(Response.DEFAULT_ELEMENT_NAME);
    	samlResponse = (Response)builder.buildObject();
    	
    	Namespace ns1 = new Namespace();
    	ns1.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
    	samlResponse.addNamespace(ns1);
    	Namespace ns2 = new Namespace();
    	ns2.setNamespacePrefix("samlp");
    	ns2.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:protocol");
    	samlResponse.addNamespace(ns2);
    	
    	samlResponse.setID(uniqueID);
    	samlResponse.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
    	samlResponse.setVersion(SAMLVersion.VERSION_20);
    	samlResponse.setDestination(responseURL);
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Status.DEFAULT_ELEMENT_NAME);
    	Status samlStatus = (Status)builder.buildObject();
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(StatusCode.DEFAULT_ELEMENT_NAME);
    	StatusCode samlStatusCode = (StatusCode)builder.buildObject();
    	samlStatusCode.setValue("urn:oasis:names:tc:SAML:2.0:status:Success");

    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Assertion.DEFAULT_ELEMENT_NAME);
    	Assertion samlAssertion = (Assertion)builder.buildObject();
    	
    	Namespace ns3 = new Namespace();
    	ns3.setNamespaceURI("urn:oasis:names:tc:SAML:2.0:assertion");
    	samlAssertion.addNamespace(ns3);
    	samlAssertion.setID(BaseUtil.getUniqueID());
    	samlAssertion.setIssueInstant(BaseUtil.getCurrentUTCDateTime());
    	samlAssertion.setVersion(SAMLVersion.VERSION_20);
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer samlIssuer = (Issuer)builder.buildObject();
		samlIssuer.setValue(issuer);
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Issuer.DEFAULT_ELEMENT_NAME);
		Issuer assertionIssuer = (Issuer)builder.buildObject();
		assertionIssuer.setValue(issuer);
		
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Subject.DEFAULT_ELEMENT_NAME);
    	Subject samlSubject = (Subject)builder.buildObject();

    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(NameID.DEFAULT_ELEMENT_NAME);
    	NameID samlNameID = (NameID)builder.buildObject();
    	// The persistent format here differs from the emailAddress format of the other overload,
    	// so userID is an opaque identifier in this profile.
    	samlNameID.setFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
    	samlNameID.setValue(userID);
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
    	SubjectConfirmation samlSubjectConfirmation = (SubjectConfirmation)builder.buildObject();
    	samlSubjectConfirmation.setMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(Conditions.DEFAULT_ELEMENT_NAME);
    	Conditions samlConditions = (Conditions)builder.buildObject();
    	
    	// Computes the same millisecond window as the other overload: now minus notBeforeValue up
    	// to now plus notOnOrAfterValue.
    	long now = System.currentTimeMillis();
		long notBefore = now - notBeforeValue;
		long notOnOrAfter = now + notOnOrAfterValue;

    	samlConditions.setNotBefore(new DateTime(notBefore));
    	samlConditions.setNotOnOrAfter(new DateTime(notOnOrAfter));
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(AuthnStatement.DEFAULT_ELEMENT_NAME);
    	AuthnStatement samlAuthnStatement = (AuthnStatement)builder.buildObject();
    	samlAuthnStatement.setAuthnInstant(BaseUtil.getCurrentUTCDateTime());
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(AuthnContext.DEFAULT_ELEMENT_NAME);
    	AuthnContext samlAuthnContext = (AuthnContext)builder.buildObject();
    	
    	builder = (SAMLObjectBuilder)builderFactory.getBuilder(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
    	AuthnContextClassRef samlAuthnContextClassRef = (AuthnContextClassRef) builder.buildObject();
    	// The authentication context class is fixed to Password rather than taken from the caller.
    	samlAuthnContextClassRef.setAuthnContextClassRef("urn:oasis:names:tc:SAML:2.0:ac:classes:Password");


		samlAssertion.setIssuer(assertionIssuer);
		samlSubject.setNameID(samlNameID);
		samlSubject.getSubjectConfirmations().add(samlSubjectConfirmation);
		samlAssertion.setSubject(samlSubject);
		samlAssertion.setConditions(samlConditions);
		samlAuthnContext.setAuthnContextClassRef(samlAuthnContextClassRef);
		samlAuthnStatement.setAuthnContext(samlAuthnContext);
		samlAssertion.getAuthnStatements().add(samlAuthnStatement);
		samlStatus.setStatusCode(samlStatusCode);
		samlResponse.setIssuer(samlIssuer);
		samlResponse.setStatus(samlStatus);
		// The assertion carries only the subject, the conditions and one AuthnStatement.
		samlResponse.getAssertions().add(samlAssertion);

		return samlResponse;
    }
}
