/*
 * Decodes an incoming SAML message carried in a SOAP 1.1 HTTP request. The servlet request is
 * wrapped in an OpenSAML transport adapter, a fresh message context and HTTPSOAP11Decoder are
 * built on each call, and the filled context is returned.
 */
package kr.co.jallalor.swift.common.binding;

import javax.servlet.http.HttpServletRequest;

import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.common.binding.decoding.SAMLMessageDecoder;
import org.opensaml.saml2.binding.decoding.HTTPSOAP11Decoder;
import org.opensaml.ws.message.decoder.MessageDecodingException;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SOAPHttpDecoder {
	private BasicSAMLMessageContext messageContext;
	private SAMLMessageDecoder decoder;
	private static final Logger LOG = LoggerFactory.getLogger(SOAPHttpDecoder.class);
		
	public BasicSAMLMessageContext messageDecode(HttpServletRequest request) throws MessageDecodingException, org.opensaml.xml.security.SecurityException {
		
		 	messageContext = new BasicSAMLMessageContext();
	        messageContext.setInboundMessageTransport(new HttpServletRequestAdapter(request));			       	       
	        decoder = new HTTPSOAP11Decoder();		       	      		        		      
	        // Decoding reads the request body and stores the unmarshalled SAML message in the
	        // context; malformed input raises MessageDecodingException.
	        decoder.decode(messageContext);
	                
	        return messageContext;
	}
}
