/*
 * Watches a file transfer until it is done, polling every 100 ms on whichever thread runs it. At
 * debug level, each poll logs either the progress as a percentage or the current status. When the
 * transfer ends, any status other than complete is logged as an error, with error and exception
 * details only when the status is error. On completion it logs at trace level and, if a follow-up
 * task was given, starts that task on a new thread.
 */
package com.dravivo.m2ee.appcontainer.xmpp;

import com.dravivo.logging.ILogNode;

import java.io.File;

import org.jivesoftware.smackx.filetransfer.FileTransfer;

public class FileTransferMonitor implements Runnable {
   private final ILogNode logger;
   private final FileTransfer transfer;
   private final File file;
   /**
    * Affects only the wording of the log lines: "send"/"sent" versus "receive"/"received".
    */
   private final boolean isSend;
   private final Runnable runnable;

   public FileTransferMonitor(ILogNode logger, FileTransfer transfer, File file, boolean send, Runnable runnable) {
      this.logger = logger;
      this.transfer = transfer;
      this.file = file;
      this.isSend = send;
      this.runnable = runnable;
   }

   public void run() {
      while(!this.transfer.isDone()) {
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
            // An interrupt is logged and ends the monitoring, with the thread's flag set again.
            this.logger.error("Sleep failed", e);
            Thread.currentThread().interrupt();
            return;
         }

         if (this.logger.isDebugEnabled()) {
            if (this.transfer.getStatus() == FileTransfer.Status.in_progress) {
               // Progress is a fraction, so 0.25 logs as "Transfer at 25.0 percent".
               this.logger.debug("Transfer at " + this.transfer.getProgress() * 100.0D + " percent");
            } else {
               this.logger.debug("Transfer status: " + this.transfer.getStatus());
            }
         }
      }

      if (this.transfer.getStatus() != FileTransfer.Status.complete) {
         String msg = "Transfer status '" + this.transfer.getStatus() + "'" + (this.transfer.getStatus() == FileTransfer.Status.error ? " [Error: " + this.transfer.getError() + ", Exception: " + this.transfer.getException() + "]" : "");
         // The failure message names the local file, while the success message below uses the
         // transfer's own file name.
         this.logger.error("Failed to " + (this.isSend ? "send " : "receive ") + "file '" + this.file.getName() + "':" + msg);
      } else {
         this.logger.trace("File '" + this.transfer.getFileName() + "' " + (this.isSend ? "sent" : "received") + "...");
         if (this.runnable != null) {
            new Thread(this.runnable).start();
         }
      }

   }
}
