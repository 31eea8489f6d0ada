/*
 * Unchecked exception that carries a usage string beside its message, returned by getUsage.
 */
package com.nortetix.shared;

public class ArgParsingException extends RuntimeException {

	private final String usage;

	public ArgParsingException(String message, String usage) {
		super(message);
		this.usage = usage;
	}

	public String getUsage() {
		return usage;
	}
}
