package kr.co.jallalor.swift.common.util;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthCheckStatus {

	/**
	 * The field is volatile so the double-checked locking below never hands another thread a
	 * partly built instance.
	 */
	private static volatile HealthCheckStatus instance = null;

	// log
	private static final String IDP_HC_START = "IDP Health Check Start: ";
	private static final String IDP_HC_END = "IDP Health Check End: ";
	private static final String IDP_HC_SE = "IDP Health Check SocketTimeoutException: ";
	private static final String IDP_HC_EX = "IDP Health Check Exception: ";
	private static final Logger LOG = LoggerFactory.getLogger(HealthCheckStatus.class);

	// SimpleDateFormat is not thread-safe, so each call builds its own formatter from this pattern.
	private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss.SSS";

	private HealthCheckStatus() {
	}

	/**
	 * @return HealthCheckStatus instance
	 */
	public static HealthCheckStatus getInstance() {
		if (null == instance) {
			synchronized (HealthCheckStatus.class) {
				if (null == instance) {
					instance = new HealthCheckStatus();
					LOG.debug("Create singleton objects HealthCheckStatus");
				}
			}
		}
		return instance;
	}


	/**
	 * 
	 * @param _url
	 *            IDP URL to check
	 * @param _timeouts
	 *            IDP Health Check timeouts(milli seconds)
	 * @return response code and response message, or "0" and the error message on failure
	 */
	public String[] getResponse(String _url, final int _timeouts) {
		final long startTm = System.currentTimeMillis();
		LOG.debug(IDP_HC_START + new SimpleDateFormat(DATE_FORMAT).format(startTm));
		
		String[] result = {"", ""};
		HttpURLConnection httpURLConnection = null;
		int timeouts = _timeouts;
		
		// Non-positive timeouts fall back to 1000 ms. A zero connect timeout would wait forever,
		// and a negative one is rejected by setConnectTimeout.
		if (timeouts <= 0) {
			timeouts = 1000;
		}

		try {
			URL request = new URL(_url);
			httpURLConnection = (HttpURLConnection) request.openConnection();
			httpURLConnection.setConnectTimeout(timeouts);
			httpURLConnection.setReadTimeout(timeouts);

			// getResponseCode opens the connection and sends the request, so connect failures and
			// timeouts, also of a server that never answers, are thrown here.
			result[0] = String.valueOf(httpURLConnection.getResponseCode());
			result[1] = httpURLConnection.getResponseMessage();
			
			httpURLConnection.disconnect();
		} catch (SocketTimeoutException se) {
			LOG.debug(IDP_HC_SE + se.toString());
			// "0" marks failure and cannot be confused with a real HTTP status code.
			result[0] = "0";
			// For example, "connect timed out(1000 milli secound)".
			result[1] = se.getMessage() + "(" + timeouts + " milli secound)";

			try {
				if (null != httpURLConnection) {
					httpURLConnection.disconnect();
				}
			} catch (Exception e) {
				// ignore
			}
		} catch (Exception ex) {
			LOG.debug(IDP_HC_EX + ex.toString());
			result[0] = "0";
			result[1] = ex.getMessage();

			try {
				if (null != httpURLConnection) {
					httpURLConnection.disconnect();
				}
			} catch (Exception e) {
				// ignore
			}
			
		}
		LOG.debug(IDP_HC_END + new SimpleDateFormat(DATE_FORMAT).format(System.currentTimeMillis()));
		
		return result;
	}

}
