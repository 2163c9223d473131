package kr.co.jallalor.swift.common.log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * The container's java:comp/env/jdbc/iniswift for tests: Tomcat's naming, bound to a DataSource of
 * the MariaDB log database that scripts/log-db-setup.sh starts. Settings swift.db.host,
 * swift.db.port, swift.db.user and swift.db.password default to this machine.
 */
final class LogDatabase {

	private static MariaDbDataSource dataSource;

	private LogDatabase() {
	}

	static synchronized void bind() throws Exception {
		if (dataSource != null) {
			return;
		}
		dataSource = new MariaDbDataSource("jdbc:mariadb://" + System.getProperty("swift.db.host", "127.0.0.1") + ":"
				+ System.getProperty("swift.db.port", "3306") + "/iniswift");
		dataSource.setUser(System.getProperty("swift.db.user", "swift"));
		dataSource.setPassword(System.getProperty("swift.db.password", "swift"));
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
		System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
		InitialContext context = new InitialContext();
		context.createSubcontext("java:");
		context.createSubcontext("java:comp");
		context.createSubcontext("java:comp/env");
		context.createSubcontext("java:comp/env/jdbc");
		context.bind("java:comp/env/jdbc/iniswift", dataSource);
	}

	static void empty(String... tables) throws Exception {
		try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement()) {
			for (String table : tables) {
				statement.executeUpdate("DELETE FROM " + table);
			}
		}
	}

	/** Every row of the table but NUM, oldest first, each column as text (REG_DATE as the log writes it). */
	static List<List<String>> rows(String table) throws Exception {
		List<List<String>> rows = new ArrayList<List<String>>();
		try (Connection conn = dataSource.getConnection(); Statement statement = conn.createStatement();
				ResultSet rs = statement.executeQuery("SELECT * FROM " + table + " ORDER BY NUM")) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				row.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(rs.getTimestamp("REG_DATE")));
				for (int i = 3; i <= meta.getColumnCount(); i++) {
					row.add(rs.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}
}
