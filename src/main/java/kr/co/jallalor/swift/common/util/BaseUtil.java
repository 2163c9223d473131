package kr.co.jallalor.swift.common.util;

import java.security.NoSuchAlgorithmException;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.opensaml.common.IdentifierGenerator;
import org.opensaml.common.impl.SecureRandomIdentifierGenerator;

/**
 * SAML 메세지 생성과 로그에 쓰이는 공통 기능
 */
public class BaseUtil {

	private static IdentifierGenerator idGenerator;

	static {
		try {
			idGenerator = new SecureRandomIdentifierGenerator();
		} catch (NoSuchAlgorithmException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private BaseUtil() {
	}

	/**
	 * 메세지마다 새로운 XML ID 생성
	 * @return "_"로 시작하는 ID
	 */
	public static String getUniqueID() {
		return idGenerator.generateIdentifier();
	}

	/**
	 * @return 현재 시각(UTC)
	 */
	public static DateTime getCurrentUTCDateTime() {
		return new DateTime(DateTimeZone.UTC);
	}

	/**
	 * @return 이름이 cookieName 인 쿠키의 값, 없으면 null
	 */
	public static String getCookie(HttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(cookieName)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
