/*
 * Formats access and audit log lines and stores them through LogCollector into the MariaDB log
 * tables bound by LogDatabase. It also runs LogCollectorThread over files named with yesterday's
 * date. Lines are pipe-separated with a trailing pipe, and each stored row is compared with the
 * line it came from. The tables are emptied before each database test, so the rows checked are
 * only that test's own.
 */
package kr.co.jallalor.swift.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.Cookie;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

/** Log lines formatted and stored in the log database. */
public class LogTest {

	/**
	 * Matches yyyy-MM-dd HH:mm:ss.SSS, which is 23 characters, the prefix taken with substring(0,
	 * 23) below.
	 */
	private static final String TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void bindDatabase() throws Exception {
		LogDatabase.bind();
	}

	private static String accessLine() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/idp/sso");
		// The query string holds a SAML parameter, but the logged URL below has no query part.
		request.setQueryString("SAMLRequest=secret");
		// Two cookies, so the line must pick the value of the one named "_idp_session", S123, and
		// not just the first.
		request.setCookies(new Cookie("other", "x"), new Cookie("_idp_session", "S123"));
		return new AccessLogMessage(request, "_idp_session").getAccessLogMessage();
	}

	/**
	 * The two null arguments become empty fields in the line.
	 */
	private static AuditLogMessage auditMessage(String userID) {
		return new AuditLogMessage("https://idp.example.com/idp", userID, "AuthnSuccess", null, "HTTP-POST",
				null, "https://sp.example.com/sp", "_msg1");
	}

	@Test
	public void accessLineFromRequest() throws Exception {
		String line = accessLine();

		assertTrue(line, line.matches(TIME + "\\|127\\.0\\.0\\.1\\|HTTP/1\\.1\\|GET\\|http://localhost/idp/sso\\|S123\\|"));
		// Timestamp.valueOf throws if the prefix is not a real date and time, which the regex
		// alone does not prove.
		Timestamp.valueOf(line.substring(0, 23));
	}

	@Test
	public void auditLineWithReleasedAttributes() {
		AuditLogMessage message = auditMessage("hong");
		message.getReleasedAttributes().add("uid");
		message.getReleasedAttributes().add("mail");

		String line = message.getAuditLogMessage();

		// Released attributes are written each followed by a comma, so "uid" and "mail" give
		// "uid,mail," before the closing pipe.
		assertTrue(line, line.matches(TIME + "\\|https://idp\\.example\\.com/idp\\|hong\\|AuthnSuccess\\|\\|HTTP-POST\\|\\|https://sp\\.example\\.com/sp\\|_msg1\\|uid,mail,\\|"));
	}

	@Test
	public void collectorStoresAccessAndAuditLines() throws Exception {
		LogDatabase.empty(LogCollector.SWIFT_ACCESS_LOG, LogCollector.SWIFT_AUDIT_LOG);
		LogCollector collector = new LogCollector();
		String access = accessLine();
		String audit = auditMessage(null).getAuditLogMessage();

		// execute returns the number of rows inserted: 1 for a known table, 0 for an unknown table
		// name.
		assertEquals(1, collector.execute(LogCollector.SWIFT_ACCESS_LOG, access));
		assertEquals(1, collector.execute(LogCollector.SWIFT_AUDIT_LOG, audit));
		assertEquals(0, collector.execute("SWIFT_UNKNOWN_LOG", access));

		// The stored REG_DATE, formatted back, equals the line's timestamp prefix; the other
		// columns follow the fields in order, and the trailing pipe adds no column.
		assertEquals(Arrays.asList(Arrays.asList(access.substring(0, 23), "127.0.0.1", "HTTP/1.1", "GET", "http://localhost/idp/sso", "S123")),
				LogDatabase.rows(LogCollector.SWIFT_ACCESS_LOG));
		// The null userID is stored as an empty string, and the last column holds the text "null",
		// not SQL NULL.
		assertEquals(Arrays.asList(Arrays.asList(audit.substring(0, 23), "https://idp.example.com/idp", "", "AuthnSuccess", "", "HTTP-POST", "",
				"https://sp.example.com/sp", "_msg1", "null")), LogDatabase.rows(LogCollector.SWIFT_AUDIT_LOG));
	}

	@Test
	public void threadLoadsYesterdaysFiles() throws Exception {
		LogDatabase.empty(LogCollector.SWIFT_ACCESS_LOG, LogCollector.SWIFT_AUDIT_LOG, LogCollector.SWIFT_ADMIN_AUDIT_LOG);
		// The thread loads files named with yesterday's date, computed here as 24 hours before
		// now.
		String yesterday = new DateTime(System.currentTimeMillis() - 24L * 60 * 60 * 1000).toString("yyyy-MM-dd");
		File dir = folder.getRoot();
		Files.write(new File(dir, "idp-access-" + yesterday + ".log").toPath(), Arrays.asList(
				yesterday + " 10:00:00.000|10.0.0.1|HTTP/1.1|GET|http://localhost/idp/sso|S1|",
				yesterday + " 10:00:01.000|10.0.0.2|HTTP/1.1|POST|http://localhost/idp/slo||"));
		Files.write(new File(dir, "idp-audit-" + yesterday + ".log").toPath(), Arrays.asList(
				yesterday + " 10:00:02.000|https://idp.example.com/idp||AuthnFail|||SSO|https://sp.example.com/sp|_m2|null|"));
		// A file that cannot be read fails that pass; the thread goes on to its next one.
		new File(dir, "idp-admin-audit-" + yesterday + ".log").mkdir();

		// The directory is passed with a trailing separator.
		LogCollectorThread thread = new LogCollectorThread(dir.getPath() + File.separator);
		thread.start();
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s until the audit row shows that the thread has loaded the audit
		// file.
		while (LogDatabase.rows(LogCollector.SWIFT_AUDIT_LOG).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The test then waits until the thread is in a timed wait before stopping it.
		while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// Still alive, so the unreadable admin-audit entry did not end the thread.
		assertTrue(thread.isAlive());
		// Interrupting the thread ends it; join gives it up to 5 s, and the last assertion checks
		// that it stopped.
		thread.interrupt();
		thread.join(5000);

		List<List<String>> access = LogDatabase.rows(LogCollector.SWIFT_ACCESS_LOG);
		assertEquals(Arrays.asList(yesterday + " 10:00:00.000", "10.0.0.1", "HTTP/1.1", "GET", "http://localhost/idp/sso", "S1"), access.get(0));
		// The second access line has an empty session field, stored as "".
		assertEquals(Arrays.asList(yesterday + " 10:00:01.000", "10.0.0.2", "HTTP/1.1", "POST", "http://localhost/idp/slo", ""), access.get(1));
		assertEquals(Arrays.asList(Arrays.asList(yesterday + " 10:00:02.000", "https://idp.example.com/idp", "", "AuthnFail", "", "", "SSO",
				"https://sp.example.com/sp", "_m2", "null")), LogDatabase.rows(LogCollector.SWIFT_AUDIT_LOG));
		assertEquals(false, thread.isAlive());
	}
}
