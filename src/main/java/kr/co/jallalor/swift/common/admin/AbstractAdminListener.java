/*
 * Creates an Apache XML-RPC WebServer on the given port and exposes it. The server and port are
 * static, so each new instance replaces the ones shared by all instances; the constructor does not
 * start the server.
 */
package kr.co.jallalor.swift.common.admin;

import org.apache.xmlrpc.webserver.WebServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractAdminListener {

	private static WebServer webServer;
	private static int port;
	private static final Logger LOG = LoggerFactory.getLogger(AbstractAdminListener.class);
	public AbstractAdminListener(int newPort) {
		LOG.debug("initialize admin port : {}", newPort);
		port = newPort;
		webServer = new WebServer( newPort );
	}	
	public WebServer getWebServer() {
		return webServer;
	}
}
