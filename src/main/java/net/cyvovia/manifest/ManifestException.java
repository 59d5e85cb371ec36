package net.cyvovia.manifest;

/**
 * Thrown when a manifest cannot be read.
 */
public class ManifestException extends Exception {

	private static final long serialVersionUID = 1L;

	public ManifestException(String message, Throwable cause) {
		super(message, cause);
	}
}
