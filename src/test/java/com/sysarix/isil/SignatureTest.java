package com.sysarix.isil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// Runs Signature's jobs as a caller does, through new Signature().

public class SignatureTest
{
	// The data signed by the tests.
	private static final byte[] TEXT = "Pay 100 to Bob".getBytes();

	// The signature under test.
	private Signature signature;

	// Creates the signature.
	public SignatureTest() throws SigningInterfaceException {
		signature = new Signature();
	}

	// Asserts that the call throws a SigningInterfaceException with this code and message.
	static void assertError(int code, String message, ThrowingRunnable call) {
		SigningInterfaceException e = assertThrows(SigningInterfaceException.class, call);
		assertEquals(message, e.getMessage());
		assertEquals(code, e.getErrorCode());
	}

	@Test
	public void reportsVersion100() {
		assertEquals("100", signature.getSupportedVersions());
	}

	@Test
	public void rejectsMissingData() {
		for (byte[] data : new byte[][] { null, new byte[0] }) {
			assertError(Signature.c_BadArguments, "The data is null.",
				() -> signature.requestIdentitySignature(data, "text/plain"));
			assertError(Signature.c_BadArguments, "The data is null.",
				() -> signature.getUtilitySignature(data));
		}
	}

	@Test
	public void rejectsBadMimeType() {
		assertError(Signature.c_BadArguments, "The mime-type is null.",
			() -> signature.requestIdentitySignature(TEXT, null));
		assertError(Signature.c_BadArguments, "The mime-type is null.",
			() -> signature.requestIdentitySignature(new ByteArrayInputStream(TEXT), null));
		String message = "The mime-type 'TEXT/PLAIN' is not supported.";
		assertError(Signature.c_InvalidSysarixCard, message,
			() -> signature.requestIdentitySignature(TEXT, "TEXT/PLAIN"));
		assertError(Signature.c_InvalidSysarixCard, message,
			() -> signature.requestIdentitySignature(new ByteArrayInputStream(TEXT), "TEXT/PLAIN"));
	}

	@Test
	public void rejectsBadStream() {
		assertError(Signature.c_NoSysarixCert, "The datastream is invalid.",
			() -> signature.requestIdentitySignature((InputStream) null, "text/plain"));
		InputStream broken = new InputStream() {
			public int read() throws IOException { throw new IOException("broken"); }
		};
		assertError(Signature.c_NoSysarixCert, "Cannot read input stream.",
			() -> signature.requestIdentitySignature(broken, "text/plain", "x"));
	}
}
