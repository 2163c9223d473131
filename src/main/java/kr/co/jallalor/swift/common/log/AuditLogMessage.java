package kr.co.jallalor.swift.common.log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AuditLogMessage Class
 * 감사 로그 정보
 */
public class AuditLogMessage {

	private static final String LOGGER_NAME = "SwiftAuditLog";

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private static final String DELIMITER = "|";
	
	/** 로그 요청 시간*/
	private Timestamp auditLoggingTime = new Timestamp(System.currentTimeMillis());
	
	/** Entity ID*/
	private String entityID;
	
	/** User Unique Identifier*/
	private String userID;
	
	/** AuthenticationEvent(성공/실패 여부)*/
	private String eventName;
	
	/** requester HTTP binding*/
	private String requesterBinding;

	/** responser HTTP endpoint binding*/
	private String responserBinding;
	
	/** message profile*/
	private String messageProfile;
	
	/** relying party ID*/
	private String relyingPartyID;
	
	/** message ID*/
	private String messageID;
	
	/** Releasing된 Attributes*/
	private List<String> releasedAttributes = new ArrayList<String>();

	/** slf4j Logger */
	private static final Logger LOG = LoggerFactory.getLogger(AuditLogMessage.class);
	
	/**
     * 기본 생성자 호출
     */
	public AuditLogMessage () {
		
	}
	
	/**
     * 생성자 호출
	 * @param entityID                 - Entity ID
	 * @param userID                   - User Unique Identifier
	 * @param eventName                - AuthenticationEvent(성공/실패 여부)
	 * @param requesterBinding         - requester HTTP binding
	 * @param responserBinding         - responser HTTP endpoint binding
	 * @param messageProfile           - message profile
	 * @param relyingPartyID           - relying party ID
	 * @param messageID                - message ID
     */
	public AuditLogMessage (String entityID, String userID, String eventName, String requesterBinding,
							String responserBinding, String messageProfile, String relyingPartyID, String messageID) {
		
		// The logging time is set by the field initialiser when the object is created, in both
		// constructors. None of these setters changes it.
		setEntityID(entityID);
		setUserID(userID);
		setEventName(eventName);
		setRequesterBinding(requesterBinding);
		setResponserBinding(responserBinding);
		setMessageProfile(messageProfile);
		setRelyingPartyID(relyingPartyID);
		setMessageID(messageID);
		
	}

	/**
     * Entity ID 반환
     * @return entityID - Entity ID
     */
	public String getEntityID() {
		return entityID;
	}

	/**
     * Entity ID 설정 
	 * @param entityID - Entity ID
     */
	public void setEntityID(String entityID) {
		this.entityID = entityID;
	}

	/**
     * User Unique Identifier 반환
     * @return userID - User Unique Identifier
     */
	public String getUserID() {
		return userID;
	}

	/**
     * User Unique Identifier 설정
     * @param userID - User Unique Identifier
     */
	public void setUserID(String userID) {
		this.userID = userID;
	}

	/**
     * AuthenticationEvent(성공/실패 여부) 반환
     * @return eventName - AuthenticationEvent(성공/실패 여부)
     */
	public String getEventName() {
		return eventName;
	}

	/**
     * AuthenticationEvent(성공/실패 여부) 설정
     * @param eventName - AuthenticationEvent(성공/실패 여부)
     */
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	/**
     * requester HTTP binding 반환
     * @return requesterBinding - requester HTTP binding
     */
	public String getRequesterBinding() {
		return requesterBinding;
	}

	/**
     * requester HTTP binding 설정
     * @param requesterBinding - requester HTTP binding
     */
	public void setRequesterBinding(String requesterBinding) {
		this.requesterBinding = requesterBinding;
	}

	/**
     * responser HTTP endpoint binding 반환
     * @return responserBinding - responser HTTP endpoint binding
     */
	public String getResponserBinding() {
		return responserBinding;
	}

	/**
     * responser HTTP endpoint binding 설정
     * @param responserBinding - responser HTTP endpoint binding
     */
	public void setResponserBinding(String responserBinding) {
		this.responserBinding = responserBinding;
	}

	/**
     * message profile 반환
     * @return messageProfile - message profile
     */
	public String getMessageProfile() {
		return messageProfile;
	}

	/**
     * message profile 설정
     * @param messageProfile - message profile
     */
	public void setMessageProfile(String messageProfile) {
		this.messageProfile = messageProfile;
	}

	/**
     * relying party ID 반환
     * @return relyingPartyID - relying party ID
     */
	public String getRelyingPartyID() {
		return relyingPartyID;
	}

	/**
     * relying party ID 설정
     * @param relyingPartyID - relying party ID
     */
	public void setRelyingPartyID(String relyingPartyID) {
		this.relyingPartyID = relyingPartyID;
	}

	/**
     * message ID 반환
     * @return messageID - message ID
     */
	public String getMessageID() {
		return messageID;
	}

	/**
     * message ID 설정
     * @param messageID - message ID
     */
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}

	/**
     * 로그 요청시간 반환
     * @return auditLoggingTime - 로그 요청시간
     */
	public Timestamp getAuditLoggingTime() {
		return auditLoggingTime;
	}

	/**
     * Releasing된 Attributes 반환
     * @return releasedAttributes - Releasing된 Attributes
     */
	public List<String> getReleasedAttributes() {
		// Returns the backing list itself, so callers add released attributes through it. The list
		// starts empty and has no setter.
		return releasedAttributes;
	}

	/**
     * 감사 로그 Message 반환
     * @return auditLogMessage - 감사 로그 Message
     */
	public String getAuditLogMessage () {
		
		// Field order must match SWIFT_AUDIT_LOG_FORMAT in LogCollector: ten fields, each ending
		// in "|".
		StringBuilder auditLogMessage = new StringBuilder();
		
		// A new formatter is built per call because SimpleDateFormat is not thread-safe. The
		// pattern must stay parseable by Timestamp.valueOf when the line is inserted.
		auditLogMessage.append(new SimpleDateFormat(DATE_FORMAT).format(getAuditLoggingTime()));		
		auditLogMessage.append(DELIMITER);
		// A null entity ID is appended as the text "null". The same holds for event name, relying
		// party ID and message ID, which have no null check.
		auditLogMessage.append(getEntityID());
		auditLogMessage.append(DELIMITER);
		// A null user ID leaves the field empty, giving "||". The requester binding, responser
		// binding and message profile below behave the same way.
		if (getUserID() != null) {
			auditLogMessage.append(getUserID());
		}
		auditLogMessage.append(DELIMITER);
		auditLogMessage.append(getEventName());
		auditLogMessage.append(DELIMITER);
		if (getRequesterBinding() != null) {
			auditLogMessage.append(getRequesterBinding());
		}
		auditLogMessage.append(DELIMITER);
		if (getResponserBinding() != null) {
			auditLogMessage.append(getResponserBinding());
		}
		auditLogMessage.append(DELIMITER);
		if (getMessageProfile() != null) {
			auditLogMessage.append(getMessageProfile());
		}
		auditLogMessage.append(DELIMITER);
		auditLogMessage.append(getRelyingPartyID());
		auditLogMessage.append(DELIMITER);
		auditLogMessage.append(getMessageID());
		auditLogMessage.append(DELIMITER);
		
		// Writing "null" when there are no attributes keeps the field non-empty. Splitting on "|"
		// then still yields a value for RELEASED_ATTRIBUTES.
		if (getReleasedAttributes() == null || getReleasedAttributes().size() == 0) {
			auditLogMessage.append("null");
		} else {
			// Every attribute is followed by a comma, so ["uid","mail"] is written as "uid,mail,".
			for (String attribute : getReleasedAttributes()) {
				auditLogMessage.append(attribute);
				auditLogMessage.append(",");
			}			
		}
		auditLogMessage.append(DELIMITER);
		
		
		return auditLogMessage.toString();
	}
	
}
