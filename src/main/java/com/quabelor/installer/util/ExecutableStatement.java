/*
 * Pairs a SQL command with ordered string values for its placeholders. An empty list makes the
 * seeder run the command as a plain statement, otherwise as a prepared statement with the values
 * bound in order.
 */
package com.quabelor.installer.util;

import java.util.Collections;
import java.util.List;

public class ExecutableStatement {
	private final String command;
	private final List<String> blobParameters;

	public ExecutableStatement(String command) {
		this.command = command;
		this.blobParameters = Collections.emptyList();
	}

	public ExecutableStatement(String command, List<String> blobParameters) {
		this.command = command;
		this.blobParameters = Collections.unmodifiableList(blobParameters);
	}

	public String getCommand() {
		return command;
	}

	public List<String> getBlobParameters() {
		return blobParameters;
	}

	public String toString() {
		return command;
	}
}
