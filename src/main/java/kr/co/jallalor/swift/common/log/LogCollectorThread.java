package kr.co.jallalor.swift.common.log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogCollectorThread Class
 * 로그 수집 Thread
 */
public class LogCollectorThread extends Thread {

	/**
	 * These table names and formats repeat those in LogCollector, and both copies must stay in
	 * step.
	 */
	private static final String SWIFT_ACCESS_LOG = "SWIFT_ACCESS_LOG";
	private static final String SWIFT_AUDIT_LOG = "SWIFT_AUDIT_LOG";
	private static final String SWIFT_ADMIN_AUDIT_LOG = "SWIFT_ADMIN_AUDIT_LOG";
	private static final String SWIFT_ACCESS_LOG_FORMAT = "REG_DATE|USER_IP|PROTOCOL|METHOD|REQUEST_URI|SESSION_COOKIE|"; 
	private static final String SWIFT_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|REQUESTER_BINDING|RESPONSER_BINDING|MESSAGE_PROFILE|RELYING_PARTY_ID|MESSAGE_ID|RELEASED_ATTRIBUTES|";
	private static final String SWIFT_ADMIN_AUDIT_LOG_FORMAT = "REG_DATE|ENTITY_ID|USER_ID|EVENT_NAME|ACTION_|TARGET_FILE|KEY_|VALUE_|";
	private static final String DATE_TIME_FORMAT = "yyyy-MM-dd";
	private String logFilePath;
	
	/** slf4j Logger */
	private static final Logger LOG = LoggerFactory.getLogger(LogCollectorThread.class);
	
	public LogCollectorThread(String logFilePath) { 
		this.logFilePath = logFilePath;
	}
	
	@Override
	public void run() {
		
		// An exception in one pass is printed and the next pass runs an hour later; only an
		// interrupt during the sleep ends the loop and the thread.
		try {
			
			// 한 시간마다 전날 로그 파일을 확인하여 DB에 없으면 적재
			while (true) {
				try {

					// 1000*60*60*24 = 86,400,000 ms, which fits in int. "Yesterday" is now minus 24
					// hours in the default time zone, formatted yyyy-MM-dd to match the file names and
					// the REG_DATE check.
					String yesterDay = new DateTime((System.currentTimeMillis() - (1000 * 60 * 60 * 24))).toString(DateTimeFormat.forPattern(DATE_TIME_FORMAT));
					LOG.debug(yesterDay);
					// logFilePath is joined without a separator, so it must end with one. Files are
					// named idp-access-<yyyy-MM-dd>.log and similar.
					File iniswiftAccessFile = new File(logFilePath + "idp-access-"+ yesterDay +".log");
					File iniswiftAuditFile = new File(logFilePath + "idp-audit-"+ yesterDay +".log");
					File iniswiftAdminAuditFile = new File(logFilePath + "idp-admin-audit-"+ yesterDay +".log");
				
					if (iniswiftAccessFile.exists()) {
					
						// Any row already dated yesterday skips the whole file. A partly loaded file
						// is therefore not resumed.
						boolean resultFlag = isExistData(SWIFT_ACCESS_LOG, yesterDay);
					
						if (!resultFlag) {
							execute(SWIFT_ACCESS_LOG, iniswiftAccessFile);
						}
					}
				
					if (iniswiftAuditFile.exists()) {
					
						boolean resultFlag = isExistData(SWIFT_AUDIT_LOG, yesterDay);
					
						if (!resultFlag) {
							execute(SWIFT_AUDIT_LOG, iniswiftAuditFile);
						}
					}
				
					if (iniswiftAdminAuditFile.exists()) {
					
						boolean resultFlag = isExistData(SWIFT_ADMIN_AUDIT_LOG, yesterDay);
					
						if (!resultFlag) {
							execute(SWIFT_ADMIN_AUDIT_LOG, iniswiftAdminAuditFile);
						}
					}
				
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The check repeats hourly. Once a day's file is loaded, later passes that day
				// find rows and only run the existence query.
				Thread.sleep(1000 * 60 * 60);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * DB 커넥션 반환
	 * @return conn - DB 커넥션
	 * @throws SQLException 
	 * @throws NamingException 
	 */
	public Connection getConnection() throws SQLException, NamingException {
		Context initCtx = new InitialContext();
		Context envCtx = (Context) initCtx.lookup("java:comp/env");
		DataSource ds = (DataSource) envCtx.lookup("jdbc/iniswift");
		return ds.getConnection();
	}
	
	/**
	 * DB에 데이터가 존재 여부 확인
     * @param logType - 로그 타입
     * @param yesterDay - 하루 전 날짜
     * @return resultFlag  -  데이터 존재 여부
     * @throws SQLException 
	 */
	private boolean isExistData(String logType, String yesterDay) throws SQLException {

		boolean resultFlag = false;
		Connection conn  = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			
			conn  = getConnection();
			
			// REG_DATE is formatted with TO_CHAR as YYYY-MM-DD, the same shape as the yyyy-MM-dd
			// day string.
			String sql = "SELECT * FROM " + logType + " WHERE TO_CHAR(REG_DATE,'YYYY-MM-DD')='" + yesterDay + "'";
			
			pstmt = conn.prepareStatement(sql);
			
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				resultFlag = true;
			}
			
		} catch (Exception e) {
			
			// A failed query is not taken as "no data": the error goes to run(), which prints it and
			// loads no file in that pass.
			throw new SQLException(e);
			
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
			if (conn != null) {
				conn.close();
			}

		}
		
		return resultFlag;
	}

	/**
	 * 로그 수집 실행
     * @param logType   - 로그 타입
     * @param logFile   - 로그 파일
     * @return  resultFlag - 로그 수집 실행
     * @throws IOException 
     * @throws SQLException 
	 */
	private int execute(String logType, File logFile) throws IOException, SQLException {
	
		int resultFlag = 0;

		// InputStreamReader without a charset decodes with the platform default encoding.
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(logFile)));
		String readLine = null;
		
		// Each line is inserted on its own connection and transaction. A failing line returns 0
		// and the remaining lines continue.
		try {
			while ((readLine = br.readLine()) != null) {
			
				ArrayList<String> dataList = getDataList(readLine);		
				ArrayList<String> columnList = getColumnList(logType);
				resultFlag = insertDB(logType, columnList, dataList);			
			}		
		} finally {
			br.close();
		}

		// Only the last line's result is returned; an empty file gives 0.
		return resultFlag;
	}
	
	/**
	 * DB insert를 위한 파싱 된 로그 데이터 리스트 반환
     * @param logMessage - 로그 메시지
     * @return dataList - 데이터 리스트
     * @throws SQLException 
	 */
	public ArrayList<String> getDataList(String logMessage) throws SQLException {
		// LogCollector splits the line, so both classes read log lines alike.
		return new LogCollector().getDataList(logMessage);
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
					// The first field must parse with Timestamp.valueOf. A bad line throws here,
					// is rolled back, and gives 0.
					pstmt.setTimestamp(i+1, Timestamp.valueOf(dataList.get(i)));
				} else {
					pstmt.setString(i+1, dataList.get(i));
				}
			}
			
			resultFlag = pstmt.executeUpdate();
			LOG.debug("inserDB() : "+resultFlag);
			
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
				// Auto-commit is restored before the connection is closed.
				conn.setAutoCommit(true);
				conn.close();
			}

		}
		
		return resultFlag;
	}

}
