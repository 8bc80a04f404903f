package com.galbelia.logs;

import org.slf4j.LoggerFactory;

public class AuditLoggerUtil {

	/** Logs one error line for the class, with the trace id and department of the request. */
	public static void log(int module, int level, Class<?> source, String message, String traceid, String deptCode,
			Exception e) {
		LoggerFactory.getLogger(source).error("[{}] [{}] {}", traceid, deptCode, message, e);
	}
}
