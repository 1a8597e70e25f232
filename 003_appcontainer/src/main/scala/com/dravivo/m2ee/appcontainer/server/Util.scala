/*
 * Startup helpers for reading settings, probing whether an HTTP port can be bound, and turning
 * exception chains into text or searching them. Every failure is passed to logError, which always
 * prints to stderr and also writes to the logger when one is given, before an exception is thrown
 * or -1 is returned. The exception helpers walk getCause links one level at a time through tail
 * recursion.
 */
package com.dravivo.m2ee.appcontainer.server

import com.dravivo.logging.ILogNode
import com.dravivo.m2ee.api.AdminException
import com.dravivo.m2ee.appcontainer.util.AdminRuntimeException

import java.io.IOException
import java.net.{InetAddress, ServerSocket, SocketException}
import java.security.AccessControlException
import javax.net.ServerSocketFactory
import scala.annotation.tailrec
import scala.collection.mutable
import scala.util.Properties.{envOrNone, propOrNone}

object Util {

  def checkEnvString(name: String, isRequired: Boolean, defaultValue: String, logger: ILogNode): String = {
    // A JVM system property takes precedence over an environment variable of the same name.
    val environmentValue = propOrNone(name).orElse(envOrNone(name))
    environmentValue match {
      case None =>
        if (!isRequired) {
          // The default applies only to optional names; a missing required name always throws.
          return defaultValue
        }
        val message = s"The environment variable $name is not defined."
        logError(logger, message)
        throw new AdminRuntimeException(message)
      case Some(value) => value
    }
  }

  def checkEnvInteger(name: String, logger: ILogNode): Integer = {
    try {
      // A missing name throws AdminRuntimeException from checkEnvString, while a value such as
      // "80a" or " 80" fails parsing and becomes a RuntimeException.
      Integer.valueOf(checkEnvString(name, isRequired = true, "", logger))
    } catch {
      case _: NumberFormatException =>
        val message = s"The value of the environment variable $name could not be parsed to a number."
        logError(logger, message)
        throw new RuntimeException(message)
    }
  }

  @throws[AdminException]
  def checkPort(port: Int, listenAddressesString: String, logger: ILogNode): Int = {
    if (port < 1 || port > 65535) {
      val message = s"HTTP Port number $port is not between 1 and 65535."
      logError(logger, message)
      throw new AdminException(message)
    }

    try {
      listenAddressesString match {
        // With no explicit addresses, both localhost and the wildcard address are bound, and each
        // socket is closed right away, since this is only a probe.
        case null | "" | "*" =>
          // Try to create ServerSocket on localhost and on all addresses (*)
          createServerSocket(port, Some("localhost"), logger).close()
          createServerSocket(port, None, logger).close()
        case addresses =>
          // Try to create ServerSocket on each specified address
          val listenAddresses = addresses.split("\\s*,\\s*")
          // Sockets opened before a failing address are closed too.
          val sockets = mutable.ArrayBuffer[ServerSocket]()
          try listenAddresses.foreach(address => sockets += createServerSocket(port, Some(address), logger))
          finally sockets.foreach(socket => socket.close())
      }
      port
    } catch {
      // A SocketException, already logged by createServerSocket, yields -1 instead of a throw.
      // Other IOExceptions, such as an unresolvable host name, become AdminException.
      case _: SocketException => -1
      case except: IOException =>
        val message = s"Error while checking availability of HTTP Port $port: ${except.getMessage}"
        logError(logger, message)
        throw new AdminException(message)
    }
  }

  private def createServerSocket(port: Int, address: Option[String], logger: ILogNode): ServerSocket = {
    try {
      address match {
        case Some(a) => ServerSocketFactory.getDefault.createServerSocket(port, 0, InetAddress.getByName(a))
        case None => ServerSocketFactory.getDefault.createServerSocket(port)
      }
    } catch {
      case except: SocketException =>
        // The Option is interpolated as is, so the message shows "Some(host)" or "None".
        logError(logger, s"No permission to open socket or another server is already running on $address:$port: ${except.getMessage}")
        throw except
    }
  }

  private def logError(logger: ILogNode, message: String): Unit = {
    System.err.println(message)
    Option(logger).foreach(node => node.error(message))
  }

  @tailrec
  def buildException(trace: StringBuilder, throwable: Throwable): Unit = {
    trace.append(throwable.getClass.getName)

    Option(throwable.getMessage)
      .filter(_.nonEmpty)
      .foreach(message => trace.append(": ").append(message))
    trace.append(System.lineSeparator())

    buildStackTrace(trace, throwable)

    if (throwable.getCause != null) {
      trace.append("Caused by: ")
      buildException(trace, throwable.getCause)
    }
  }

  private def buildStackTrace(trace: StringBuilder, throwable: Throwable): Unit =
    for (element <- throwable.getStackTrace) {
      trace.append("\tat ")
      trace.append(element.toString)
      trace.append(System.lineSeparator())
    }

  @tailrec
  def findException[T <: Throwable](throwable: Throwable, clazz: Class[T]): T = {
    // The class must match exactly, so subclasses are not found; when no cause matches, null is
    // returned.
    if (throwable.getClass == clazz) {
      return throwable.asInstanceOf[T]
    }
    Option(throwable.getCause) match {
      case None => null.asInstanceOf[T]
      case Some(cause) => findException(cause, clazz)
    }
  }

  def processAccessControlException(defaultMessage: String, throwable: Throwable): String = {
    // A null result from findException falls back to defaultMessage; otherwise the message of the
    // AccessControlException that was found is used.
    Option(findException(throwable, classOf[AccessControlException]))
      .fold(defaultMessage)(exception =>
        s"No permission to perform the following action while running " +
          s"with cloud security (emulation) enabled: ${exception.getMessage}"
      )
  }

}
