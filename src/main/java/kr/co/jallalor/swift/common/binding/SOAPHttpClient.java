/*
 * Posts a SOAP message string to an HTTP endpoint as UTF-8, parses the response body as XML, and
 * returns its root element serialized back to a string. The URL and connection are kept in
 * instance fields that each call overwrites, so concurrent calls on one instance share them.
 */
package kr.co.jallalor.swift.common.binding;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.xml.serializer.Method;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.parse.XMLParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPHttpClient {
	private URL url;
	private URLConnection connection;
	private HttpURLConnection httpConn;
	private static final Logger LOG = LoggerFactory.getLogger(SOAPHttpClient.class);
	
	public String sendSOAPMessage(String SOAPMessage, String endpointURL, int timeout) throws IOException, MalformedURLException, XMLParserException  {		
		String receiveSOAPMessage = null;		
		LOG.debug("[SOAPClient][sendSOAPMassege()]SOAPMessage : " + SOAPMessage);	
		LOG.info("[SOAPClient][sendSOAPMassege()]endpointURL : " + endpointURL);
		LOG.debug("[SOAPClient][sendSOAPMassege()]timeout : " + timeout);
		
		// A malformed endpoint string fails here with MalformedURLException before any connection
		// work.
		url = new URL( endpointURL );					
		connection = url.openConnection();		
		// The cast assumes an http or https URL; any other scheme gives a URLConnection that
		// throws ClassCastException here.
		httpConn = (HttpURLConnection)connection;
		// These bytes are UTF-8, the charset that Content-Type declares. Content-Length is set from
		// this array, so it counts bytes, not characters.
		byte[] b = SOAPMessage.getBytes("UTF-8");
		
		// Set the appropriate HTTP parameters.
		httpConn.setRequestProperty("Content-Length", String.valueOf(b.length) );
		httpConn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		httpConn.setUseCaches(false);
		httpConn.setRequestMethod("POST");
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);	
		// The same value in milliseconds bounds both connecting and each read; zero means wait
		// indefinitely.
		httpConn.setConnectTimeout(timeout);
		httpConn.setReadTimeout(timeout);
		
		// Everything's set up; send the XML over HTTP.
		OutputStream out = httpConn.getOutputStream();	
		out.write(b);
		out.close();	
		// Reading the response code completes the request; the status is only logged, and for
		// codes of 400 and above getInputStream below throws IOException instead of returning a
		// body.
		LOG.info( "[SOAPClient][sendSOAPMassege()]response Code : " + httpConn.getResponseCode() );
		LOG.debug( "[SOAPClient][sendSOAPMassege()]response Message : " + httpConn.getResponseMessage() );
		
		BasicParserPool parser = new BasicParserPool();	
		// A body that is not well-formed XML surfaces as XMLParserException to the caller.
		Document doc = parser.parse(httpConn.getInputStream());
        Element element=doc.getDocumentElement(); 
     	    	       	    
        // Only the root element's subtree is serialized, using the default XML output properties,
        // so the returned string is the re-serialized DOM rather than the raw bytes received.
        Serializer serializer=SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties(Method.XML));   
        StringWriter sw = new StringWriter();  	        
        serializer.setWriter(sw); 
        serializer.asDOMSerializer().serialize(element);
        receiveSOAPMessage = sw.toString();
        LOG.debug("[SOAPClient][sendSOAPMassege()] receiveSOAPMessage : " + receiveSOAPMessage);	    		   
		
		return receiveSOAPMessage;
	}
	
}
