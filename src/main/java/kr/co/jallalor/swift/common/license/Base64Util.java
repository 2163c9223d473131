package kr.co.jallalor.swift.common.license;

import org.opensaml.xml.util.Base64;

public class Base64Util {

	private Base64Util() {
	}

	/**
	 * @return Base64 text of data, as bytes
	 */
	public static byte[] encode(byte[] data) {
		return Base64.encodeBytes(data).getBytes();
	}
}
