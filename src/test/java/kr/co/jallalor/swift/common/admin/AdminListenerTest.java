/*
 * Shows a caller's subclass of AbstractAdminListener installing its own XML-RPC handler mapping on
 * the listener's web server. The test then starts that server on a free port and calls a handler
 * method over HTTP.
 */
package kr.co.jallalor.swift.common.admin;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import kr.co.jallalor.swift.common.LocalHttpServer;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;
import org.junit.Test;

/** The admin XML-RPC listener of a caller's subclass. */
public class AdminListenerTest {

	/**
	 * Public, with a no-argument constructor, because PropertyHandlerMapping creates handler
	 * instances by reflection.
	 */
	public static class Status {
		public String echo(String text) {
			return "swift:" + text;
		}
	}

	static class StatusListener extends AbstractAdminListener {
		StatusListener(int port) throws Exception {
			super(port);
			PropertyHandlerMapping mapping = new PropertyHandlerMapping();
			// The key "Status" becomes the method prefix, so echo is called as "Status.echo".
			mapping.addHandler("Status", Status.class);
			getWebServer().getXmlRpcServer().setHandlerMapping(mapping);
		}
	}

	@Test
	public void listenerAnswersXmlRpcCall() throws Exception {
		int port = LocalHttpServer.closedPort();
		WebServer server = new StatusListener(port).getWebServer();
		server.start();
		try {
			XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
			config.setServerURL(new URL("http://127.0.0.1:" + port + "/RPC2"));
			XmlRpcClient client = new XmlRpcClient();
			client.setConfig(config);

			// The handler prefixes "swift:", so "ping" comes back as "swift:ping".
			assertEquals("swift:ping", client.execute("Status.echo", new Object[] {"ping"}));
		} finally {
			// Shutting down in finally frees the port even when the call fails.
			server.shutdown();
		}
	}
}
