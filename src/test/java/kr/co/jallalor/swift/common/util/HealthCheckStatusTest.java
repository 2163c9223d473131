/*
 * Checks HealthCheckStatus against three endpoints: a local HTTP server that answers 503, a port
 * with no listener, and a socket that accepts connections but never replies. The result is a
 * two-element array holding the status code and a text. "0" stands for a connection that produced
 * no HTTP status.
 */
package kr.co.jallalor.swift.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import kr.co.jallalor.swift.common.LocalHttpServer;

import org.junit.Test;

/** Health check of an HTTP endpoint. */
public class HealthCheckStatusTest {

	@Test
	public void statusOfEndpointAndZeroWhereNothingListens() throws Exception {
		try (LocalHttpServer endpoint = new LocalHttpServer(503, "text/plain", "down")) {
			assertArrayEquals(new String[] {"503", "Service Unavailable"}, HealthCheckStatus.getInstance().getResponse(endpoint.url("/idp/status"), 2000));
		}

		// When nothing listens on the port, the code is "0" and the second element still carries a
		// non-empty message.
		String[] result = HealthCheckStatus.getInstance().getResponse("http://127.0.0.1:" + LocalHttpServer.closedPort() + "/", 0);
		assertEquals("0", result[0]);
		assertTrue(result[1].length() > 0);
	}

	@Test(timeout = 10000)
	public void silentEndpointTimesOutAsDown() throws Exception {
		// The socket is never accepted, so the connection succeeds but no reply comes. The 500 ms
		// timeout must end the read, and the 10-second test timeout catches a hang.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			assertEquals("0", HealthCheckStatus.getInstance().getResponse("http://127.0.0.1:" + silent.getLocalPort() + "/", 500)[0]);
		}
	}
}
