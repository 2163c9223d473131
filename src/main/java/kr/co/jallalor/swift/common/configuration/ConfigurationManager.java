/*
 * Loads an XML configuration file into an in-memory DOM and reads or writes element text and
 * attributes by tag name, optionally limited to one agent element found by ID. The constructor
 * parses the file and, for the SwiftIDP or SwiftSP type, replaces the matching static session
 * cookie name with the first CookieName text. Setters change only the DOM; toString serializes the
 * current DOM, edits included. getCommandMap instantiates the classes named by Command elements.
 */
package kr.co.jallalor.swift.common.configuration;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import kr.co.jallalor.swift.common.profile.process.CommandProcess;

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
import org.w3c.dom.NodeList;

public class ConfigurationManager {
	
	/**
	 * These constants are the tag and attribute names passed to the lookup methods below.
	 */
	public static final String SwiftIDP = "SwiftIDP";
	public static final String SwiftSP = "SwiftSP";
	public static final String IDPAgent = "IDPAgent";
	public static final String SPAgent = "SPAgent";
	public static final String EntityID = "EntityID";
	public static final String EntityName = "EntityName";
	public static final String URL = "URL";
	public static final String LoginFormPage = "LoginFormPage";
	public static final String ErrorPage = "ErrorPage";	
	public static final String MetadataFilePath = "MetadataFilePath";
	public static final String CacheConfigFilePath = "CacheConfigFilePath";
	public static final String LogConfigFilePath = "LogConfigFilePath";
	public static final String LogFileDirPath = "LogFileDirPath";
	
	public static final String Security = "Security";
	public static final String PrivateKeyPath = "PrivateKeyPath";
	public static final String PublicKeyPath = "PublicKeyPath";
	public static final String PrivateKeyPasswd = "PrivateKeyPasswd";
	public static final String NotBefore = "NotBefore";
	public static final String NotOnOrAfter = "NotOnOrAfter";
	
	public static final String Command = "Command";
	public static final String Status = "Status";
	public static final String Port = "Port";
	public static final String DomainName = "DomainName";
	public static final String AgentName = "AgentName";
	
	public static final String Metadata = "Metadata";
	public static final String MetadataURLPath = "MetadataURLPath";
	public static final String Certificate = "Certificate";
	
	public static final String SAMLBinding = "SAMLBinding";
	
	public static final String RequestUserInfo = "RequestUserInfo";
	public static final String SwiftFederation = "SwiftFederation";
	public static final String NameIDMapped = "NameIDMapped";
	public static final String LogOutType = "LogOutType";
	public static final String UseSwiftCert = "UseSwiftCert";
	
	// Config name attribute
	public static final String isReplayRule = "isReplayRule";
	public static final String name = "name";
	public static final String class_ = "class";
	
	// Agent attribute
	public static final String entityID = "entityID";
	public static final String isDefault = "isDefault";
	public static final String useSignature ="useSignature";
	
	// Binding attribute
	public static final String bindingType = "type";
	public static final String bindingDuration = "duration";
	public static final String bindingConnectionTimeout = "connectionTimeout";
	
	// Cookie 
	public static final String Cookie = "Cookie";
	public static final String CookieName = "CookieName";
	public static final String Domain = "Domain";	
	public static final String useDomain = "useDomain";
	public static final String AuthnContext = "AuthnContext";
	public static final String AuthnContextClass = "AuthnContextClass";		
	
	public static final String index ="index";
	public static final String useSLO = "useSLO";
	
	// swift
	public static String IDP_SESSION_COOKIE_NAME = "_idp_session";
	public static String SP_SESSION_COOKIE_NAME = "_sp_session";
	
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationManager.class);
	
	protected Document doc;
	protected String configFilePath;
	
	
	public ConfigurationManager(String fPath, String swiftType) throws XMLParserException, FileNotFoundException {
		
		BasicParserPool parser = new BasicParserPool();		
		// Comments are kept in the DOM, so toString output still contains them.
		parser.setIgnoreComments(false);
		// A missing file raises FileNotFoundException before any field is set.
		doc = parser.parse(new FileInputStream(fPath));	
		configFilePath = fPath;
		/*
		 * Swift Cookie Name set.
		 */
		if(SwiftIDP.equals(swiftType)) {
			// With no CookieName element, getElementValue throws NullPointerException; the null
			// check only covers a first child that has no node value, such as a nested element.
			String cookieName = getElementValue(CookieName);
			if(cookieName != null) {
				IDP_SESSION_COOKIE_NAME = cookieName;
			}
		}
		else if(SwiftSP.equals(swiftType)) {
			String cookieName = getElementValue(CookieName);
			if(cookieName != null) {
				SP_SESSION_COOKIE_NAME = cookieName;
			}				
		}
	}

	/**
	 * Command tag 에 설정하는 이름과 클래스를 읽어들여 Map형태로 관리한다.
	 * @return Map (name, commandClass)
	 */ 
	public Map<String, CommandProcess> getCommandMap() throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		// Each Command contributes one entry keyed by its name attribute. A later duplicate name
		// replaces the earlier entry, and a missing name attribute is read as the empty string.
		Map<String, CommandProcess> cMap = new Hashtable<String, CommandProcess>();
		NodeList list = doc.getElementsByTagName(Command);				
		for(int i=0;i < list.getLength();i++ ) {
			Element element = (Element)list.item(i);
			String uri = element.getAttribute(name);
			String className = element.getAttribute(class_);							
			LOG.info("URI command : " + uri + ", className : " + className);
			// An empty or unknown class attribute raises ClassNotFoundException. The class needs
			// an accessible no-argument constructor, and one that is not a CommandProcess raises
			// ClassCastException at the cast.
			Class command = Class.forName(className);
			CommandProcess cInstance = (CommandProcess)command.newInstance();
			
			cMap.put(uri, cInstance);
		}
		return cMap;
	}
		
	/**
	 * Only the first element with this tag in document order is changed, and only its first
	 * child's value. For a text child this replaces the text. A missing element gives
	 * NullPointerException.
	 */
	public void setElementValue(String element, String value) {
		doc.getElementsByTagName(element).item(0).getFirstChild().setNodeValue(value);
	}

	/**
	 * Reads the first matching element's first child; for <Port>8080</Port> it returns "8080". A
	 * missing element or an empty element gives NullPointerException.
	 */
	public String getElementValue(String element) {
		return doc.getElementsByTagName(element).item(0).getFirstChild().getNodeValue();
	}
	
	public void setAttributeValue(String element, String attribute, String value) {
		((Element)doc.getElementsByTagName(element).item(0)).setAttribute(attribute, value);
	}

	/**
	 * getAttribute returns the empty string rather than null when the attribute is absent.
	 */
	public String getAttributeValue(String element, String attribute) {
		return ((Element)doc.getElementsByTagName(element).item(0)).getAttribute(attribute);
	}
		
	/**
	 * idx counts matching elements in document order from zero; an index past the end makes item
	 * return null and the cast call throws NullPointerException.
	 */
	public String getAttributeValue(String element, String attribute, int idx) {
		return ((Element)doc.getElementsByTagName(element).item(idx)).getAttribute(attribute);
	}
	
	/**
	 * getElementById only finds attributes typed as IDs, through a DTD, a schema or
	 * setIdAttribute; otherwise it returns null and this throws NullPointerException. The tag
	 * search is limited to that agent's descendants.
	 */
	public void setAgentElementValue(String agentID, String element, String value) {		
		doc.getElementById(agentID).getElementsByTagName(element).item(0).getFirstChild().setNodeValue(value);
	}

	public String getAgentElementValue(String agentID, String element) {
		return doc.getElementById(agentID).getElementsByTagName(element).item(0).getFirstChild().getNodeValue();
	}
	
	public void setAgentAttributeValue(String agentID, String element, String attribute, String value) {		
		((Element)doc.getElementById(agentID).getElementsByTagName(element).item(0)).setAttribute(attribute, value);		
	}

	public String getAgentAttributeValue(String agentID, String element, String attribute) {
		return ((Element)doc.getElementById(agentID).getElementsByTagName(element).item(0)).getAttribute(attribute);
	}
	
	/**
	 * On IOException the stack trace is printed and null is returned, so callers may receive null.
	 */
	public String toString() {		
		String xmlString = null;
		try {			
			Serializer serializer=SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties(Method.XML));   
			StringWriter sw = new StringWriter();    
			serializer.setWriter(sw);
			serializer.asDOMSerializer().serialize(doc.getDocumentElement());
			xmlString = sw.toString();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return xmlString;
	}
	
	/**
	 * Configuration 파일에 정의되어 있는 Agent list를 추출한다.
	 * @param idpOrSP agent element name
	 * @return List of entityID
	 */
	public List getAgentIDList(String idpOrSP) {
		// Returns one entityID per element with the given tag, in document order; an element
		// lacking the attribute contributes an empty string.
		List agentIDList = new ArrayList();
		NodeList nodeList = doc.getElementsByTagName(idpOrSP);
		for(int i=0;i<nodeList.getLength();i++) {
			String agentID = ((Element)nodeList.item(i)).getAttribute(entityID);						
			agentIDList.add(agentID);
		}
		return agentIDList;
	}

	/**
	 * The argument is matched as a tag name, not an ID, and the returned list is live, so later
	 * DOM edits show through it.
	 */
	public NodeList getNodeList(String id) {
		return doc.getElementsByTagName(id);
	}	
}
