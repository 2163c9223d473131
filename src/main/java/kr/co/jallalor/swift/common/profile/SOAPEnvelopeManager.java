/*
 * Wraps a single SAML object in a SOAP 1.1 Envelope whose Header is empty and whose Body holds
 * only that object. Builders come from the global OpenSAML factory, so the configuration must be
 * bootstrapped first. The singleton keeps no state between calls.
 */
package kr.co.jallalor.swift.common.profile;

import org.opensaml.common.SAMLObject;
import org.opensaml.ws.soap.common.SOAPObjectBuilder;
import org.opensaml.ws.soap.soap11.Body;
import org.opensaml.ws.soap.soap11.Envelope;
import org.opensaml.ws.soap.soap11.Header;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObjectBuilderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SOAP Message에 SAML 문서를 넣을 수 있는 클래스
 */
public class SOAPEnvelopeManager {
	
	/**
	 * Holds the one instance, created lazily by getInstance.
	 */
	private static SOAPEnvelopeManager soapEnvelopeManager;
	private static final Logger LOG = LoggerFactory.getLogger(SOAPEnvelopeManager.class);
	
	private SOAPEnvelopeManager(){}
	
	public static SOAPEnvelopeManager getInstance(){
		if(soapEnvelopeManager == null){
			soapEnvelopeManager = new SOAPEnvelopeManager();
		}
		return soapEnvelopeManager;
	}
	
	/**
	 * SAMLObject를 SOAP Envelope에 넣어 SOAPMessage를 만드는 메소드
	 * @param samlObject SAMLObject
	 * @return SOAP Envelope에 SAMLObject가 들어있는 객체
	 */
	public Envelope createSOAPMessage(SAMLObject samlObject){
		Envelope soapEnvelope = null;

		XMLObjectBuilderFactory builderFactory = Configuration.getBuilderFactory();
		// Builders are cast to SOAPObjectBuilder because the factory returns generic ones.
		SOAPObjectBuilder builder = (SOAPObjectBuilder)builderFactory.getBuilder(Envelope.DEFAULT_ELEMENT_NAME);
		soapEnvelope = (Envelope)builder.buildObject();

		builder = (SOAPObjectBuilder)builderFactory.getBuilder(Header.DEFAULT_ELEMENT_NAME);
		// The Header is built empty but is always set on the Envelope.
		Header soapHeader = (Header)builder.buildObject();
		builder = (SOAPObjectBuilder)builderFactory.getBuilder(Body.DEFAULT_ELEMENT_NAME);
		Body soapBody = (Body)builder.buildObject();

		// The SAML object becomes the Body's only child; an object that already has another parent
		// is rejected by the child list.
		soapBody.getUnknownXMLObjects().add(samlObject);

		soapEnvelope.setHeader(soapHeader);
		soapEnvelope.setBody(soapBody);
		
		return soapEnvelope;
	}
		
}
