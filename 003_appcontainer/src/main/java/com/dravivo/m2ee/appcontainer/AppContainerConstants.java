/*
 * Holds the action names, negative error codes and the two account kinds used by the admin code;
 * getAdminActionByString uses Account to choose which action map to search.
 */
package com.dravivo.m2ee.appcontainer;

public interface AppContainerConstants{
	
	public String START_LOGGING = "start_logging";
	public String CLOSE_STDIO = "close_stdio";
	public String START = "start";
	public String SHUTDOWN = "shutdown";
	public String UPDATE_APPCONTAINER_CONFIGURATION = "update_appcontainer_configuration";
	public int ERR_REQUEST_NULL = -1;
	public int ERR_CONTENT_TYPE = -2;
	public int ERR_HTTP_METHOD = -3;
	public int ERR_FORBIDDEN = -4;
	public int ERR_ACTION_NOT_FOUND = -5;
	public int ERR_READ_REQUEST = -6;
	public int ERR_WRITE_REQUEST = -7;


	public enum Account { ADMIN, MONITORING };
}
