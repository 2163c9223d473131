/*
 * One request-handling contract: implementations consume the servlet request, write the response,
 * and may throw I/O, servlet or SwiftProcessException errors.
 */
package kr.co.jallalor.swift.common.profile.process;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface CommandProcess {
	public void requestProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, SwiftProcessException;
}
