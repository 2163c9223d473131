package kr.co.jallalor.swift.common.log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogCollector Class
 * 로그 수집 Class
 */
public class LogCollector {
	/**
	 * These names double as table names and, with "_NUM_SEQ" appended, as sequence names in
	 * insertDB.
	 */
	public static final String SWIFT_ACCESS_LOG = "SWIFT_ACCESS_LOG";
	public static final String SWIFT_AUDIT_LOG = "SWIFT_AUDIT_LOG";
	public static final String SWIFT_ADMIN_AUDIT_LOG = "SWIFT_ADMIN_AUDIT_LOG";
	/**
	 * Column order must match the field order written by AccessLogMessage and AuditLogMessage.
	 */
	private static final String SWIFT_ACCESS_LOG_FORMAT = "REG_DATE|USER_IP|PROTOCOL|METHOD|REQUEST_URI|SESSION_COOKIE|"; 
	private static final String SWIFT_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|REQUESTER_BINDING|RESPONSER_BINDING|MESSAGE_PROFILE|RELYING_PARTY_ID|MESSAGE_ID|RELEASED_ATTRIBUTES|";
	private static final String SWIFT_ADMIN_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|ACTION_|TARGET_FILE|KEY_|VALUE_|";
	
	/** slf4j Logger */
	private static final Logger LOG = LoggerFactory.getLogger(LogCollector.class);
	
	private Connection getConnection() throws SQLException, NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		// Resolves java:comp/env/jdbc/iniswift through the container's JNDI.
		DataSource ds = (DataSource) envCtx.lookup("jdbc/iniswift");
		return ds.getConnection();
	}
	
	/**
	 * 로그 수집 실행
	 * @param logType       - 로그 타입
	 * @param logMessage    - 로그 메시지
	 * @return resultFlag - 실행 결과
	 */
	public int execute(String logType, String logMessage) {
	
		// Stays 0 when the insert fails. Otherwise it holds the executeUpdate row count, which is
		// 1 for one line.
		int resultFlag = 0;
		try {
			
			ArrayList<String> dataList = getDataList(logMessage);		
			ArrayList<String> columnList = getColumnList(logType);
			resultFlag = insertDB(logType, columnList, dataList);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return resultFlag;
	}
	
	/**
	 * DB insert를 위한 파싱 된 로그 데이터 리스트 반환
     * @param logMessage - 로그 메시지
     * @return dataList - 데이터 리스트
     * @throws SQLException 
	 */
	public ArrayList<String> getDataList(String logMessage) throws SQLException {
		
		ArrayList<String> dataList = new ArrayList<String>();
		// The delimiters come back as tokens, so each "|" closes a field and an empty field keeps
		// its place as an empty value. The trailing "|" closes the last field and adds no entry.
		StringTokenizer dataTokenizer = new StringTokenizer(logMessage, "|", true);
		String data = "";
		while (dataTokenizer.hasMoreTokens()) {
			
			String token = dataTokenizer.nextToken();
			if (!token.equals("|")) {
				data = token;
				continue;
			}
			dataList.add(data);
			data = "";
		}
		// Text after the last "|" is still a field.
		if (!data.isEmpty()) {
			dataList.add(data);
		}
									
		return dataList;
	}
	
	/**
	 * DB slq 컬럼 리스트 반환
     * @param logType - 로그 타입
     * @return columnList - 컬럼 리스트
     * @throws SQLException 
	 */
	public ArrayList<String> getColumnList(String logType) throws SQLException {
		
		ArrayList<String> columnList = null;
		String logFormat = null;
		
		if (logType.equals(SWIFT_ACCESS_LOG)) {
			logFormat = SWIFT_ACCESS_LOG_FORMAT; 
		} else if (logType.equals(SWIFT_AUDIT_LOG)) {
			logFormat = SWIFT_AUDIT_LOG_FORMAT;
		} else if (logType.equals(SWIFT_ADMIN_AUDIT_LOG)) {
			logFormat = SWIFT_ADMIN_AUDIT_LOG_FORMAT;
		} else {
			// An unknown type gives null. insertDB then fails inside its try and returns 0.
			return null;
		}
		
		columnList = getDataList(logFormat);
						
		return columnList;
	}
		
	/**
	 * DB insert 실행
     * @param logType   - 로그 타입
     * @param columnList - 컬럼 리스트
     * @param dataList  - 데이터 리스트
     * @return resultFlag - 실행 결과
     * @throws SQLException 
	 */
	public int insertDB(String logType, ArrayList<String> columnList, ArrayList<String> dataList) throws SQLException {
		
		int resultFlag = 0;
		StringBuilder sqlBuilder;
		Connection conn  = null;
		PreparedStatement pstmt = null;
		
		try {
			
			conn  = getConnection();
			conn.setAutoCommit(false);
			
			sqlBuilder = new StringBuilder();
			sqlBuilder.append("INSERT INTO "); 
			
			// For an access log this builds INSERT INTO
			// SWIFT_ACCESS_LOG(NUM,REG_DATE,...,SESSION_COOKIE)
			// VALUES(SWIFT_ACCESS_LOG_NUM_SEQ.NEXTVAL,?,?,?,?,?,?). Column count comes from
			// columnList and placeholder count from dataList, so the two must match.
			sqlBuilder.append(logType+"(NUM,");

			for (int i=0; i<columnList.size(); i++) {
			
				sqlBuilder.append(columnList.get(i));
				
				if (i != columnList.size() - 1) {
					sqlBuilder.append(",");
				}
			}

			sqlBuilder.append(") VALUES(");
			sqlBuilder.append(logType+"_NUM_SEQ.NEXTVAL,");

			for (int i=0; i<dataList.size(); i++) {
			
				sqlBuilder.append("?");
				
				if (i != dataList.size() - 1) {
					sqlBuilder.append(",");
				}
			}
			
			sqlBuilder.append(")");
			
			String sql = sqlBuilder.toString();
			LOG.debug("sql : "+sql);
			pstmt = conn.prepareStatement(sql);

			// 첫 번째 값은 로그 일시
			for (int i=0; i<dataList.size(); i++) {
				if (i == 0) {
					// Timestamp.valueOf needs yyyy-mm-dd hh:mm:ss[.f]. Any other text throws, the
					// catch rolls back, and 0 is returned.
					pstmt.setTimestamp(i+1, Timestamp.valueOf(dataList.get(i)));
				} else {
					pstmt.setString(i+1, dataList.get(i));
				}
			}
			
			resultFlag = pstmt.executeUpdate();
			
			conn.commit();
			
		} catch (Exception e) {
			
			e.printStackTrace();
			if (conn != null) {
				conn.rollback();
			}
			
		} finally {
			if (pstmt != null) {
				pstmt.close();
			}
			if (conn != null) {
				// Auto-commit is restored before close, so a pooled connection goes back in its
				// default mode.
				conn.setAutoCommit(true);
				conn.close();
			}

		}
		
		return resultFlag;
	}

}
