/*
 * Checks SAML messages against their time limits, and checks that an entity ID is known to the
 * configuration. validateMessageTime picks the time bounds by message type and compares them with
 * the current time. For an AuthnRequest it uses the request's Conditions, for a Response the first
 * assertion's Conditions, and for a LogoutRequest only its NotOnOrAfter, so a LogoutRequest
 * without that attribute fails.
 */
package kr.co.jallalor.swift.common.profile;

import kr.co.jallalor.swift.common.configuration.ConfigurationManager;

import org.joda.time.DateTime;
import org.opensaml.common.SAMLObject;
import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.LogoutRequest;
import org.opensaml.saml2.core.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageValidator {
	private static final Logger LOG = LoggerFactory.getLogger(MessageValidator.class);
	
	/**
	 * SAML Message 유효기간 확인
	 * @param samlObject
	 * @return
	 */
	public static boolean validateMessageTime(SAMLObject samlObject) {
		boolean messageTimeFlag = false;
		Conditions conditions = null;
		if(samlObject instanceof AuthnRequest) {
			AuthnRequest samlAuthnRequest = (AuthnRequest)samlObject;
			conditions = samlAuthnRequest.getConditions();
		}else if(samlObject instanceof Response) {
			Response samlResponse = (Response)samlObject;
			// Only the first assertion's Conditions decide the result for a Response; one with no
			// plain assertion fails.
			if(!samlResponse.getAssertions().isEmpty())
				conditions = samlResponse.getAssertions().get(0).getConditions();
		}else if(samlObject instanceof LogoutRequest) {
			LogoutRequest samlLogoutRequest = (LogoutRequest)samlObject;
			DateTime notOnOrAfter = samlLogoutRequest.getNotOnOrAfter();
			if(notOnOrAfter != null) {
				messageTimeFlag = notOnOrAfter.isAfterNow();
			}
			return messageTimeFlag;
		}
		// With no Conditions the result is false, and that includes any message type not handled
		// above. Inside Conditions an absent bound counts as met.
		if(conditions != null) {
			DateTime notBefore = conditions.getNotBefore();
			DateTime notOnOrAfter = conditions.getNotOnOrAfter();
			boolean notBeforeFlag = true;
			boolean notOnOrAfterFlag = true;
			// Both bounds are strict against now: a NotBefore equal to the current instant fails,
			// as does a NotOnOrAfter equal to it.
			if(notBefore != null) notBeforeFlag = notBefore.isBeforeNow();
			if(notOnOrAfter != null) notOnOrAfterFlag = notOnOrAfter.isAfterNow();
			if(notBeforeFlag && notOnOrAfterFlag) messageTimeFlag = true;
		}
		return messageTimeFlag;
	}
	
	public static boolean checkEntityID(ConfigurationManager cm, String entityID) {
		// An entity ID is accepted only when the configuration holds a "URL" value for it.
		if(cm.getAgentElementValue(entityID, "URL")==null)
			return false;
		return true;
	}
}
