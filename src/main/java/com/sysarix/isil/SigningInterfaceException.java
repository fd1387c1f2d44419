/*
 * Pairs an integer code from Signature with the usual exception message, so callers can branch on
 * getErrorCode and show getMessage.
 */
package com.sysarix.isil;

// Thrown by Signature when a call fails: one of its c_ codes and a message.

public class SigningInterfaceException extends Exception
{
	// The code reported by Signature, e.g. Signature.c_BadArguments.
	private int errorCode;

	// Keeps the code and the message.
	public SigningInterfaceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	// Return the code reported by Signature.
	public int getErrorCode() {	return errorCode; }
}
