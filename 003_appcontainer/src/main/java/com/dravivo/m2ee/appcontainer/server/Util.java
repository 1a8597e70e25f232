/*
 * Helpers for container startup and error reporting: reading environment variables as strings,
 * files, integers or booleans, probing that a TCP port can be bound on the configured addresses,
 * and rendering or searching exception cause chains. Failures go through logError, which writes to
 * standard error and also to the logger when one is given, and then surface as
 * AdminRuntimeException, AdminException or a plain RuntimeException depending on the method.
 * HttpAdminHandler uses the environment and port checks while it is being built, and the exception
 * helpers when it turns failures into JSON replies.
 */
package com.dravivo.m2ee.appcontainer.server;

import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;

public class Util {
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * The variable is required, so an unset variable already fails in checkEnvString; the path
	 * must also be readable, otherwise this fails with the unknown-error exit code.
	 */
	public static File checkEnvFile(String envvar, ILogNode logger) {
		String path = checkEnvString(envvar, true, null, logger);
		File dir = new File(path);
		if (!dir.canRead()) {
			logError(logger, "Path '" + envvar + "' does not exist or cannot be read.");
			throw new AdminRuntimeException(IAppContainer.EXIT_CODE_UNKNOWN_ERROR);
		}
		return dir;
	}

	/**
	 * Only an unset variable counts as missing; an empty value is returned as it is.
	 */
	public static String checkEnvString(String envvar, boolean required, String defaultvalue, ILogNode logger) {
		String value = System.getenv(envvar);
		if (value == null) {
			if (required) {
				logError(logger, "The environment variable " + envvar + " is not defined.");
				throw new AdminRuntimeException("The environment variable " + envvar + " is not defined.");
			} else {
				return defaultvalue;
			}
		}
		return value;
	}

	/**
	 * Always required; a non-numeric value such as "80a" is logged and rethrown as a plain
	 * RuntimeException, not as AdminRuntimeException.
	 */
	public static Integer checkEnvInteger(String envvar, ILogNode logger) {
		Integer result = null;
		String value = checkEnvString(envvar, true, null, logger);
		try {
			result = Integer.valueOf(value);
		} catch (NumberFormatException nfe) {
			logError(logger, "The value of the environment variable " + envvar + " could not be parsed to a number.");
			throw new RuntimeException("The value of the environment variable " + envvar
					+ " cloud not be parsed to a number.");
		}
		return result;
	}

	/**
	 * Case- and whitespace-insensitive: " TRUE " and "1" give true, "false" and "0" give false, an
	 * unset variable gives defaultvalue, and anything else ends with the unknown-error exit code.
	 */
	public static Boolean checkEnvBoolean(String envvar, Boolean defaultvalue, ILogNode logger) {
		String value = System.getenv(envvar);
		Boolean result = null;
		if (value == null) {
			return defaultvalue;
		}
		value = value.trim().toLowerCase();
		if (value.equals("true") || value.equals("1")) {
			result = true;
		} else if (value.equals("false") || value.equals("0")) {
			result = false;
		} else {
			logError(logger, "The value of the environment variable " + envvar + " could not be parsed to a boolean.");
			throw new AdminRuntimeException(IAppContainer.EXIT_CODE_UNKNOWN_ERROR);
		}
		return result;
	}

	/**
	 * Returns port when every probe socket could be bound and closed again, and -1 when a bind
	 * fails with a SocketException; other IOExceptions, such as an unresolvable host name, become
	 * an AdminException.
	 */
	public static int checkPort(int port, String listenIpAddr, ILogNode logger) throws AdminException {
		if (port < 1 || port > 65535) {
			System.err.println("HTTP Port number " + port + " is not between 1 and 65535.");
			throw new AdminException("HTTP Port number " + port + " is not between 1 and 65535.");
		}
		try {
			// Null, blank or "*" means no explicit address, so the port is probed on localhost and
			// then on all interfaces, closing each probe socket before opening the next.
			if (listenIpAddr == null || listenIpAddr.trim().equals("") || listenIpAddr.equals("*")) {
				ServerSocket ss = createServerSocket(port, "localhost", logger);
				if (ss == null) {
					return -1;
				} else {
					ss.close();
				}
				ss = createServerSocket(port, null, logger);
				if (ss == null) {
					return -1;
				} else {
					ss.close();
				}
			} else {
				String[] bindAddrs = listenIpAddr.split("\\s*,\\s*");
				List<ServerSocket> sockets = new ArrayList<ServerSocket>(bindAddrs.length);
				for (String listenAddr : bindAddrs) {
					ServerSocket ss = createServerSocket(port, listenAddr, logger);
					if (ss == null) {
						// On the first failed bind, the sockets opened so far are released before
						// -1 is returned.
						for (ServerSocket socket : sockets) {
							socket.close();
						}
						return -1;
					}
					sockets.add(ss);
				}

				for (ServerSocket socket : sockets) {
					socket.close();
				}
			}
		} catch (IOException e) {
			logError(logger, "Error while checking availability of HTTP Port " + port + ": " + e.getMessage());
			throw new AdminException("Error while checking availability of HTTP Port " + port + ": " + e.getMessage(), e);
		}

		return port;
	}

	/**
	 * A null listenAddr binds the wildcard address. The backlog of 0 lets the factory choose its
	 * default.
	 */
	private static ServerSocket createServerSocket(int port, String listenAddr, ILogNode logger) throws IOException {
		try {
			if (listenAddr == null) {
				return ServerSocketFactory.getDefault().createServerSocket(port);
			}
			return ServerSocketFactory.getDefault().createServerSocket(port, 0, InetAddress.getByName(listenAddr));
		} catch (SocketException e) {
			logError(logger, "No permission to open socket or another server is already running on " + listenAddr + ":" + port + ": " + e.getMessage());
			return null;
		}
	}

	private static void logError(ILogNode logger, String error) {
		System.err.println(error);
		if (logger != null) {
			logger.error(error);
		}
	}

	/**
	 * Writes the trace in the layout of printStackTrace: the class name, ": message" only when the
	 * message is non-empty, one "\tat" line per frame, then each cause after "Caused by: ", with
	 * every frame listed and none shortened to "... n more".
	 */
	public static void buildException(StringBuilder builder, Throwable throwable) {
		builder.append(throwable.getClass().getName());
		String message = throwable.getMessage();
		if (message != null && !message.isEmpty()) {
			builder.append(": ").append(message);
		}
		builder.append(LINE_SEPARATOR);
		buildStackTrace(builder, throwable);
		if (throwable.getCause() != null) {
			Throwable cause = throwable.getCause();
			builder.append("Caused by: ");
			buildException(builder, cause);
		}
	}

	private static void buildStackTrace(StringBuilder builder, Throwable throwable) {
		for (StackTraceElement element : throwable.getStackTrace()) {
			builder.append("\tat ").append(element.toString()).append(LINE_SEPARATOR);
		}
	}

	/**
	 * Matches the exact runtime class, not subclasses, walking the cause chain from the outermost
	 * throwable; returns null when no link matches.
	 */
	public static <T extends Throwable> T findException(Throwable throwable, Class<T> clazz) {
		T result = null;
		if (throwable.getClass() == clazz) {
			result = (T) throwable;
		} else {
			if (throwable.getCause() != null) {
				result = Util.findException(throwable.getCause(), clazz);
			}
		}
		return result;
	}

	/**
	 * If an AccessControlException sits anywhere in the chain, its message replaces initialMessage
	 * in the text returned.
	 */
	public static String processAccessControlException(String initialMessage, Throwable throwable) {
		AccessControlException ex = findException(throwable, AccessControlException.class);
		if (ex != null) {
			return "No permission to perform the following action while running with cloud security (emulation) enabled: " + ex.getMessage();
		}
		return initialMessage;
	}
}
