package kr.co.jallalor.swift.common.log;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import kr.co.jallalor.swift.common.util.BaseUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AccessLogMessage Class
 * 접근 로그 정보
 */
public class AccessLogMessage {

	private static final String LOGGER_NAME = "SwiftAccessLog";

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

	private static final String DELIMITER = "|";
	
	/** 로그 요청 시간*/
	private Timestamp requestDate;
	
	/** 요청한 IP*/
	private String remoteAddr;
	
	/** 프로토콜*/
	private String protocol;
	
	/** 요청 Method*/
	private String method;
	
	/** 요청한 URL*/
	private String requestURL;
	
	/** 로그인 세션 쿠키 값*/
	private String sessionCookie = "";
	
	/** slf4j Logger */
	private static final Logger LOG = LoggerFactory.getLogger(AccessLogMessage.class);

	/**
     * 생성자 호출
     * @param request - 요청 Request
     * @param SESSION_COOKIE_NAME - 로그인 세션 쿠키명
	 * @throws UnsupportedEncodingException 
     */
	public AccessLogMessage(HttpServletRequest request, String SESSION_COOKIE_NAME) throws UnsupportedEncodingException {
		// The time is fixed when the object is built, not when the message is formatted.
		this.requestDate = new Timestamp(System.currentTimeMillis());
		this.remoteAddr = request.getRemoteAddr();
		this.protocol = request.getProtocol();
		this.method = request.getMethod();
		// getRequestURL leaves out the query string, so request parameters are never written here.
		this.requestURL = request.getRequestURL().toString();
		this.sessionCookie = BaseUtil.getCookie(request, SESSION_COOKIE_NAME);
	}
	
	/**
     * 로그 요청시간 반환
     * @return requestDate - 로그 요청시간
     */
	public Timestamp getRequestDate() {
		return requestDate;
	}

	/**
     * 요청한 IP 반환
     * @return remoteAddr - 요청한 IP
     */
	public String getRemoteAddr() {
		return remoteAddr;
	}

	/**
     * 프로토콜 반환
     * @return protocol - 프로토콜
     */
	public String getProtocol() {
		return protocol;
	}

	/**
     * 요청 Method 반환
     * @return method - 요청 Method
     */
	public String getMethod() {
		return method;
	}

	/**
     * 요청 URL 반환
     * @return requestURL - 요청 URL
     */
	public String getRequestURL() {
		return requestURL;
	}
	
	/**
     * 로그인 세션 쿠키 값 반환
     * @return sessionCookie - 로그인 세션 쿠키 값
     */
	public String getSessionCookie() {
		return sessionCookie;
	}

	/**
     * 접근 로그 반환
     * @return accessLog - 접근 로그
     */
	public String getAccessLogMessage () {
		
		// Field order must match SWIFT_ACCESS_LOG_FORMAT in LogCollector: date, IP, protocol,
		// method, URL, cookie. Each field is followed by "|", including the last.
		StringBuilder accessLog = new StringBuilder();
		
		// SimpleDateFormat is not thread-safe, so a fresh instance per call avoids shared state.
		// The pattern must stay readable by Timestamp.valueOf, which is applied to the first field
		// on insert.
		accessLog.append(new SimpleDateFormat(DATE_FORMAT).format(getRequestDate()));		
		accessLog.append(DELIMITER);
		accessLog.append(getRemoteAddr());
		accessLog.append(DELIMITER);
		accessLog.append(getProtocol());
		accessLog.append(DELIMITER);
		accessLog.append(getMethod());
		accessLog.append(DELIMITER);
		accessLog.append(getRequestURL());
		accessLog.append(DELIMITER);
		accessLog.append(getSessionCookie());	
		accessLog.append(DELIMITER);
		
		return accessLog.toString();
	}

}
