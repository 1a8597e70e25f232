package com.dravivo.m2ee.appcontainer;

/**
 * Action names used by the admin and monitoring interfaces, plus negative error codes returned to
 * clients.
 */
public interface AppContainerConstants {

    /** Actions for the M2EE admin/monitoring interfaces **/
    public static final String START_LOGGING = "start_logging";

    public static final String CLOSE_STDIO = "close_stdio";

    public static final String START = "start";

    public static final String SHUTDOWN = "shutdown";

    public static final String UPDATE_APPCONTAINER_CONFIGURATION = "update_appcontainer_configuration";

    public static final String CONNECT_XMPP = "connect_xmpp";

    public static final String DISCONNECT_XMPP = "disconnect_xmpp";

    /**
     * Enumeration to use for the "userroles" in the AdminHandler.
     */
    public static enum Account {
        /**
         * Selects which action map getAdminActionByString searches.
         */
        ADMIN, MONITORING;
    }

    /**
     * Error codes we return with the App Container
     */
    public static int ERR_REQUEST_NULL = -1;

    public static int ERR_CONTENT_TYPE = -2;

    public static int ERR_HTTP_METHOD = -3;

    public static int ERR_FORBIDDEN = -4;

    public static int ERR_ACTION_NOT_FOUND = -5;

    public static int ERR_READ_REQUEST = -6;

    public static int ERR_WRITE_REQUEST = -7;

}
