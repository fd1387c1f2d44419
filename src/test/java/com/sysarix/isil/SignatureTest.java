/*
 * Exercises Signature through its public methods, one fresh instance per test, because JUnit
 * builds a new SignatureTest for each test method. Before every test the card file named by the
 * SYSARIX_CARD environment variable is rewritten, so a test that deletes it leaves the next one
 * unaffected. Failures are checked by assertError against both message and code. Two tests reach
 * past the public surface: one calls the private CheckForError by reflection, and one loads a
 * second copy of Signature in an isolated class loader whose library lookup points at a file that
 * does not exist.
 */
package com.sysarix.isil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

// Runs Signature's jobs as a caller does, through new Signature(), against the
// stand-in native library and the card file that the build names in SYSARIX_CARD.

public class SignatureTest
{
	// The data signed by the tests.
	private static final byte[] TEXT = "Pay 100 to Bob".getBytes();

	// Other data, which must sign differently.
	private static final byte[] OTHER = "Pay 900 to Bob".getBytes();

	// The card file read by the stand-in native library.
	private static final Path CARD = Paths.get(System.getenv("SYSARIX_CARD"));

	// The signature under test.
	private Signature signature;

	// Creates the signature.
	public SignatureTest() throws SigningInterfaceException {
		signature = new Signature();
	}

	// Asserts that the call throws a SigningInterfaceException with this code and message.
	static void assertError(int code, String message, ThrowingRunnable call) {
		// assertThrows fails if the call returns normally or throws another type, and it returns
		// the caught exception. The message is compared before the code, so a call wrong in both
		// reports the message.
		SigningInterfaceException e = assertThrows(SigningInterfaceException.class, call);
		assertEquals(message, e.getMessage());
		assertEquals(code, e.getErrorCode());
	}

	// Puts the card in the reader before each test.
	@Before
	public void insertCard() throws IOException {
		// Files.write creates or truncates the file, so this also restores the card after
		// reportsMissingCard deletes it.
		Files.write(CARD, "identity and utility key".getBytes());
	}

	// The supported API version.
	@Test
	public void reportsVersion100() {
		// The version is compared as the string "100", not as a number.
		assertEquals("100", signature.getSupportedVersions());
	}

	// Null and empty data, for both kinds of signature.
	@Test
	public void rejectsMissingData() {
		// A zero-length array gets the same message as null, so empty data counts as missing.
		for (byte[] data : new byte[][] { null, new byte[0] }) {
			assertError(Signature.c_BadArguments, "The data is null.",
				() -> signature.requestIdentitySignature(data, "text/plain"));
			assertError(Signature.c_BadArguments, "The data is null.",
				() -> signature.getUtilitySignature(data));
		}
	}

	// A null mime-type, and one that is not exactly "text/plain", for bytes and streams.
	@Test
	public void rejectsBadMimeType() {
		assertError(Signature.c_BadArguments, "The mime-type is null.",
			() -> signature.requestIdentitySignature(TEXT, null));
		assertError(Signature.c_BadArguments, "The mime-type is null.",
			() -> signature.requestIdentitySignature(new ByteArrayInputStream(TEXT), null));
		String message = "The mime-type 'TEXT/PLAIN' is not supported.";
		// A mime-type that differs from "text/plain" only in case is refused, and with
		// c_InvalidSysarixCard rather than the c_BadArguments used for null.
		assertError(Signature.c_InvalidSysarixCard, message,
			() -> signature.requestIdentitySignature(TEXT, "TEXT/PLAIN"));
		assertError(Signature.c_InvalidSysarixCard, message,
			() -> signature.requestIdentitySignature(new ByteArrayInputStream(TEXT), "TEXT/PLAIN"));
	}

	// A null stream and one whose read fails.
	@Test
	public void rejectsBadStream() {
		assertError(Signature.c_NoSysarixCert, "The datastream is invalid.",
			() -> signature.requestIdentitySignature((InputStream) null, "text/plain"));
		// read always throws, so the very first read of the stream fails.
		InputStream broken = new InputStream() {
			public int read() throws IOException { throw new IOException("broken"); }
		};
		// This goes through the three-argument overload with options "x", so a read failure is
		// also checked on that path.
		assertError(Signature.c_NoSysarixCert, "Cannot read input stream.",
			() -> signature.requestIdentitySignature(broken, "text/plain", "x"));
	}

	// The identity signature depends on the text and the options; null options sign as "".
	@Test
	public void signsIdentityOverBytes() throws SigningInterfaceException {
		// Only this test calls init and doFinal; the others sign without them and still expect
		// results.
		signature.init();
		String signed = signature.requestIdentitySignature(TEXT, "text/plain", "opt");
		assertNotNull(signed);
		assertEquals(signed, signature.requestIdentitySignature(TEXT, "text/plain", "opt"));
		assertNotEquals(signed, signature.requestIdentitySignature(OTHER, "text/plain", "opt"));
		// Options change the output: "opt" and the two-argument call must differ.
		assertNotEquals(signed, signature.requestIdentitySignature(TEXT, "text/plain"));
		// Null options and the two-argument overload must give the same signature.
		assertEquals(signature.requestIdentitySignature(TEXT, "text/plain"),
			signature.requestIdentitySignature(TEXT, "text/plain", null));
		signature.doFinal();
	}

	// A stream signs as its bytes do, also when it is read a byte at a time and
	// a character's bytes come in separate reads.
	@Test
	public void signsIdentityOverStream() throws SigningInterfaceException {
		byte[] euros = "Pay 100 \u20ac to Bob".getBytes();
		String signed = signature.requestIdentitySignature(euros, "text/plain", "opt");
		InputStream byteByByte = new FilterInputStream(new ByteArrayInputStream(euros)) {
			// available() reports 0 while data remains, so a reader that took zero as end of
			// stream would sign too little and fail the comparison below.
			public int available() { return 0; }
		};
		assertEquals(signed, signature.requestIdentitySignature(byteByByte, "text/plain", "opt"));
		// Without options, a stream must also match the byte-array form of the same text.
		assertEquals(signature.requestIdentitySignature(TEXT, "text/plain"),
			signature.requestIdentitySignature(new ByteArrayInputStream(TEXT), "text/plain"));
	}

	// The utility signature depends on the text.
	@Test
	public void signsUtility() throws SigningInterfaceException {
		String signed = signature.getUtilitySignature(TEXT);
		assertNotNull(signed);
		assertNotEquals(signed, signature.getUtilitySignature(OTHER));
	}

	// With no card the native "011" is reported.
	@Test
	public void reportsMissingCard() throws IOException {
		// Deleting the file stands for an empty reader; the next test's insertCard writes it back.
		Files.delete(CARD);
		String message = "Unable to find an Sysarix enabled smart card";
		assertError(Signature.c_BadArguments, message,
			() -> signature.requestIdentitySignature(TEXT, "text/plain"));
		assertError(Signature.c_BadArguments, message, () -> signature.getUtilitySignature(TEXT));
	}

	// CheckForError's rules for user abort and unknown codes.
	@Test
	public void mapsNativeCodesNoCardStateReaches() throws NoSuchMethodException {
		// getDeclaredMethod finds the private method, and setAccessible lets it be invoked from
		// this class.
		Method check = Signature.class.getDeclaredMethod("CheckForError", String.class);
		check.setAccessible(true);
		// Each row is a native code, the expected error code and the expected message; for the
		// first row, parseInt("7") gives 7, which must equal getErrorCode().
		for (String[] row : new String[][] { { "014", "7", "User abort" }, { "099", "13", "Other error" } })
			assertError(Integer.parseInt(row[1]), row[2], () -> {
				// invoke wraps the thrown exception in InvocationTargetException; rethrowing
				// getCause lets assertError see the SigningInterfaceException itself.
				try { check.invoke(signature, row[0]); }
				catch (InvocationTargetException e) { throw e.getCause(); }
			});
	}

	// A native library that will not load is reported.
	@Test
	public void reportsLibraryThatWontLoad() throws Exception {
		// A host whose library path lacks DkSysarixJNI loads its own copy of Signature.
		URL classes = Signature.class.getProtectionDomain().getCodeSource().getLocation();
		// A null parent stops delegation to the test's loader, so Signature and its exception
		// class are loaded and initialised again from the same location.
		ClassLoader host = new URLClassLoader(new URL[] { classes }, null) {
			protected String findLibrary(String name) {
				// Returning an absolute path to a file that does not exist makes a native library
				// load from this loader's classes fail with UnsatisfiedLinkError.
				return new File("missing", System.mapLibraryName(name)).getAbsolutePath();
			}
		};
		Class<?> loaded = host.loadClass(Signature.class.getName());
		// Construction must still succeed; the failure is expected only when a signing method
		// runs.
		Object other = loaded.getConstructor().newInstance();
		Throwable error = assertThrows(InvocationTargetException.class,
			() -> loaded.getMethod("getUtilitySignature", byte[].class).invoke(other, TEXT)).getCause();
		// The error belongs to the host's copy of SigningInterfaceException, which cannot be cast
		// to the test's class, so getErrorCode is called reflectively and its boxed Integer is
		// compared.
		assertEquals(Signature.c_BadArguments, error.getClass().getMethod("getErrorCode").invoke(error));
		assertTrue(error.getMessage().startsWith("Load Library error: java.lang.UnsatisfiedLinkError"));
	}
}
