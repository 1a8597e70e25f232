/*
 * Runtime exception carrying an exit code; a message alone defaults the code to 1.
 */
package com.dravivo.m2ee.appcontainer.util

@SerialVersionUID(1337L)
class AdminRuntimeException(message: String, val exitCode: Int) extends RuntimeException(message) {
  def this(exitCode: Int) = this(null, exitCode)
  def this(message: String) = this(message, 1)
}
