/*
 * Checked exception with no state beyond a serial version.
 */
package kr.co.jallalor.swift.common.util;

public class SamlException extends Exception {
	private static final long serialVersionUID = 1L;
}
