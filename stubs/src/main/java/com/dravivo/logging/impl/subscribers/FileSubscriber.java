/*
 * Stand-in for the maker's logging library (com.dravivo.logging): a subscriber that appends its
 * lines to a file. When the file reaches its maximum size it is renamed to the first free
 * "<file>.<n>" and the observers are notified with that rotated file.
 */
package com.dravivo.logging.impl.subscribers;

import com.dravivo.logging.LogLevel;
import com.dravivo.logging.LogSubscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class FileSubscriber extends LogSubscriber {
	private final File file;
	/** Bytes at which the file rotates; 0 or less never rotates. */
	private final long maxSize;
	private Writer writer;

	public FileSubscriber(String name, LogLevel autoSubscribeLevel, File file, long maxSize) {
		super(name, autoSubscribeLevel);
		this.file = file;
		this.maxSize = maxSize;
	}

	public File getFile() {
		return file;
	}

	@Override
	protected synchronized void write(String line) {
		try {
			if (writer == null) {
				open();
			}
			writer.write(line + System.lineSeparator());
			writer.flush();
			if (maxSize > 0 && file.length() >= maxSize) {
				rotate();
			}
		} catch (IOException e) {
			System.err.println("Could not write to log file '" + file + "': " + e.getMessage());
		}
	}

	private void open() throws IOException {
		writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
	}

	private void rotate() throws IOException {
		close();
		File rotated;
		int n = 1;
		do {
			rotated = new File(file.getPath() + "." + n++);
		} while (rotated.exists());
		if (file.renameTo(rotated)) {
			open();
			setChanged();
			// An observer that fails must not fail the caller that logged.
			try {
				notifyObservers(rotated);
			} catch (RuntimeException e) {
				System.err.println("Could not hand on rotated log file '" + rotated + "': " + e);
			}
		}
	}

	@Override
	public synchronized void close() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				System.err.println("Could not close log file '" + file + "': " + e.getMessage());
			}
			writer = null;
		}
	}
}
