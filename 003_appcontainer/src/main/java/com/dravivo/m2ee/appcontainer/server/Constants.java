/*
 * String constants shared by the app container server: a default slot name, the UTF-8 charset used
 * in the admin reply content type, the two JSON keys of an admin request body, admin action names,
 * an error code and a statistics key.
 */
package com.dravivo.m2ee.appcontainer.server;

public interface Constants {
	public static final String DEFAULT_SLOT_NAME = "default";
	public static final String CHARSET = "UTF-8";

	/**
	 * HttpAdminHandler.getAdminActionInfo reads these two keys from the POSTed JSON object.
	 */
	public static final String ACTION = "action", PARAMS = "params";
	public static final String GET_ADMIN_ACTION_INFO = "get_admin_action_info",
			SET_LOG_LEVEL = "set_log_level",
			GET_LOG_SETTINGS = "get_log_settings",
			CREATE_LOG_SUBSCRIBER = "create_log_subscriber",
			REMOVE_LOG_SUBSCRIBER = "remove_log_subscriber",
			START_LOGGING = "start_logging", ECHO = "echo",
			CHANGE_PASSWORD = "change_password", ADD_MIME_TYPE = "add_mime_type",
			CLOSE_STDIO = "close_stdio", SHUTDOWN = "shutdown",
			GET_ALL_THREAD_STACK_TRACES = "get_all_thread_stack_traces";

	public static final String ERR_SHUTDOWN_FAILED = "shutdown_failed";
	public static final String SERVER_STATISTICS = "server_statistics";
}
