package com.sysarix.isil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

import netscape.security.ForbiddenTargetException;
import netscape.security.PrivilegeManager;

// Signs text through the native DkSysarixJNI library, which talks to the
// Sysarix smart card.

public class Signature
{
	/**
	 * CheckForError maps native results onto these values. For example, "017" maps to
	 * c_AddSignatureFailed.
	 */
	public static final int c_NoError						=  0;
	public static final int c_CouldNotLogin					=  1;
	public static final int c_CouldNotLoadCert				=  2;
	public static final int c_CryptokiInitializeFailed		=  3;
	public static final int c_GetSlotListFailed				=  4;
	public static final int c_NoReadersFound				=  5;
	public static final int c_NoOpenSession					=  6;
	public static final int c_NoGetSlotInfo					=  7;
	public static final int c_InvalidCert					=  8;
	public static final int c_FindObjectsFailed				=  9;
	public static final int c_NoSysarixCert				= 10;
	public static final int c_NoSysarixCard				= 11;
	public static final int c_InvalidSysarixCard			= 12;
	public static final int c_BadArguments					= 13;
	public static final int c_UserAbort						= 14;
	public static final int c_LoginFailed					= 15;
	public static final int c_NoIdentityKey					= 16;
	public static final int c_AddSignatureFailed			= 17;
	public static final int c_DataInitError					= 18;
	public static final int c_DataFinalError				= 19;
	public static final int c_InvalidIssuerCert				= 20;
	public static final int c_NoIssuerCert					= 21;
	public static final int c_ThreadException				= 22;
    public static final int c_PinUnchanged                  = 23;
    public static final int c_PinBlocked                    = 24;
    public static final int c_OtherError                    = 25;

	/**
	 * These are bound only after LoadDkSysarix has run. A call before that raises
	 * UnsatisfiedLinkError, which the callers below convert.
	 */
	private static native String nativeGetIdentityTextSignature(String intext, String text);
	private static native String nativeGetUtilityTextSignature(String text, String dummy);

	public Signature() 
	throws SigningInterfaceException {}

	// Return the supported api version string.
	public String getSupportedVersions() {	return "100"; }

	// This method does nothing.
	public void init() throws SigningInterfaceException {}

	// Signs the data with the identity key, using empty options.
	public String requestIdentitySignature(byte[] data, String mimeType) 
	throws SigningInterfaceException {
		return requestIdentitySignature(data, mimeType, "");
	}

	// Signs the data with the identity key.  Only text/plain is supported.
	public String requestIdentitySignature(byte[] data, String mimeType, String options) 
	throws SigningInterfaceException {
		if (data == null)
			throw new SigningInterfaceException(c_BadArguments, 
				"The data is null.");

		// An empty array is rejected with the same code and message as null.
		if (data.length == 0)
			throw new SigningInterfaceException(c_BadArguments, 
				"The data is null.");

		if (mimeType == null)
			throw new SigningInterfaceException(c_BadArguments,
				"The mime-type is null.");

		// A null options value is passed on as an empty string.
		if (options == null)
			options = "";

		// Return the text signature for plain text only.
		if (mimeType.equals("text/plain"))
			return GetIdentityTextSignature(new String(data), options);
		
		// The mime-type must equal "text/plain" exactly, so "TEXT/PLAIN" ends up here.
		throw new SigningInterfaceException(c_InvalidSysarixCard,
			"The mime-type '" + mimeType + "' is not supported.");
	}

	// Reads the whole stream and signs it with the identity key,
	// using empty options.
	public String requestIdentitySignature(InputStream inData, String mimeType) 
	throws SigningInterfaceException {
		// A null stream passed here is rejected by the overload it calls.
		return requestIdentitySignature(inData, mimeType, "");
	}

	// Reads the whole stream and signs it with the identity key.
	// Throws if the stream is null or cannot be read.
	public String requestIdentitySignature(
	InputStream inData, String mimeType, String options) 
	throws SigningInterfaceException {

		// A null stream gets the same code as a read failure in the catch below.
		if (inData == null)
			throw new SigningInterfaceException(c_NoSysarixCert, 
				"The datastream is invalid.");

		if (mimeType == null)
			throw new SigningInterfaceException(c_BadArguments, 
				"The mime-type is null.");

		// Check for invalid mime-type.  Only text/plain is supported,
		// which must match exactly.
		if (!mimeType.equals("text/plain"))
			throw new SigningInterfaceException(c_InvalidSysarixCard,
				"The mime-type '" + mimeType + "' is not supported.");

		if (options == null)
			options = "";

		// Collect all of the incremental data.
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			int elements = 0;

			while (elements != -1) {
				// Read at least one byte so the end of the stream is reached.
				byte[] data = new byte[Math.max(inData.available(), 1)];

				elements = inData.read(data);

				// The bytes are decoded together at the end with the platform default charset,
				// the same as the byte array overload.
				if (elements != -1)
					text.write(data, 0, elements);
			}

			return GetIdentityTextSignature(text.toString(), options);
		}

		catch(IOException e) {
			throw new SigningInterfaceException(c_NoSysarixCert, 
				"Cannot read input stream.");
		}
	}

	// Returns the utility signature over the provided data.
	public String getUtilitySignature(byte[] data)
	throws SigningInterfaceException {

		if (data == null) 
			throw new SigningInterfaceException(c_BadArguments,
				"The data is null.");
		
		if (data.length == 0)
			throw new SigningInterfaceException(c_BadArguments,
				"The data is null.");
		
		// The bytes are decoded with the platform default charset before signing.
		return GetUtilityTextSignature(new String(data));
	}

	// This method does nothing.
	public void doFinal() {} 
	
	// This procedure loads the Sysarix native library.
	// An exception occurs if the library is missing or access is denied.
	private void LoadDkSysarix() 
	throws SigningInterfaceException {
		try {	

			// Netscape security manager will not allow loading of a
			// dynamic lib unless privileges are enabled.
			PrivilegeManager.enablePrivilege("UniversalLinkAccess"); 

			// doPrivileged runs loadLibrary with this class's own permissions, whatever code sits
			// further up the call stack.
			AccessController.doPrivileged
			(new PrivilegedAction()
				{ public Object run()
					{
						System.loadLibrary("DkSysarixJNI"); 
						return null;
					}
				}
			);
		}

		catch(UnsatisfiedLinkError e) {
			// Both load failures are reported as c_BadArguments. The message text carries the
			// cause.
			throw new SigningInterfaceException(c_BadArguments,
				"Load Library error: " + e.toString());
		}

		catch (ForbiddenTargetException e) {
			throw new SigningInterfaceException(c_BadArguments,
				"LoadLibrary Access Denied: " + e.toString());
		}
	}

    // A result starting with '0' is an error code from the native library.
    private void CheckForError(String rc) 
	throws SigningInterfaceException { 
        // A result whose first character is '0' is parsed as a decimal error code, so "014"
        // becomes 14, user abort. A result starting with any other character is returned unchanged
        // as the signature.
        if (rc.charAt(0) == '0') {
			String sMessage = null;
			// Every native code is reported as c_BadArguments. Only the message tells the codes
			// apart, except for user abort below.
			int errorValue = c_BadArguments;

			switch (Integer.parseInt(rc)) {
				case c_AddSignatureFailed:
					sMessage = "Unable to add the signature to the PKCS #7 message" ;
					break;

				case c_BadArguments:
					sMessage = "The Sysarix interface recivied invalid data" ;
					break;

				case c_CouldNotLoadCert:
					sMessage = "Could not load certificate" ;
					break;

				case c_CouldNotLogin:
					sMessage = "Unable to login to the card" ;
					break;

				case c_CryptokiInitializeFailed:
					sMessage = "Could not initialize the cryptographic library" ;
					break;

				case c_DataFinalError:
				case c_DataInitError:
					sMessage = "Unable to sign the data" ;
					break;

				case c_FindObjectsFailed:
					sMessage = "Unable find objects on the token" ;
					break;

				case c_GetSlotListFailed:
					sMessage = "Unable to get a list of readers" ;
					break;

				case c_InvalidCert:
					sMessage = "The Sysarix certificate is invalid" ;
					break;

				case c_InvalidSysarixCard:
					sMessage = "The token is not a valid Sysarix token" ;
					break;

				case c_InvalidIssuerCert:
					sMessage = "Invalid issuer certificate found" ;
					break;

				case c_LoginFailed:
					sMessage = "Unable to login to the token" ;
					break;

				case c_NoGetSlotInfo:
					sMessage = "Unable to query the reader" ;
					break;

				case c_NoIdentityKey:
					sMessage = "Unable to find the Identity key on the token" ;
					break;

				case c_NoSysarixCard:
					sMessage = "Unable to find an Sysarix enabled smart card" ;
					break;

				case c_NoSysarixCert:
					sMessage = "No Sysarix certificate on the token" ;
					break;

				case c_NoIssuerCert:
					sMessage = "No issuer certificate found" ;
					break;

				case c_NoOpenSession:
					sMessage = "Unable to open a session with the token" ;
					break;

				case c_NoReadersFound:
					sMessage = "Unable to find an Sysarix enabled smart card" ;
					break;

				case c_ThreadException:
					sMessage = "Unhandled exception raised" ;
					break;
				case c_UserAbort:
					// User abort is the one case that changes the reported code, to 7.
					errorValue = 7;
					sMessage = "User abort" ;
					break;

              	case c_PinUnchanged:
                    sMessage = "The Identity PIN has not beed initialized by the user." ;
                    break;

               	case c_PinBlocked:
                    sMessage = "The Identity PIN is blocked." ;
                    break;

				default:
					sMessage = "Other error" ;
					break;
			}

            throw new SigningInterfaceException(errorValue, sMessage);  
        }
    }

	private String GetIdentityTextSignature(String inData, String options) 
	throws SigningInterfaceException {

		// The library is loaded again on every signing call. System.loadLibrary does nothing
		// further once the library is loaded in this class loader.
		LoadDkSysarix();

		try {
			String text = nativeGetIdentityTextSignature(inData, options);
			
			CheckForError(text);
			
			return text;
		}

		catch (UnsatisfiedLinkError e) {
			throw new SigningInterfaceException(c_BadArguments,
				"Getting signature error: " + e.toString());
		}
	}

	private String GetUtilityTextSignature(String inData) 
	throws SigningInterfaceException {	
		LoadDkSysarix(); 

		try {
			// The utility signature always passes an empty second argument.
			String text = nativeGetUtilityTextSignature(inData, "");

			CheckForError(text);

			return text;
		}

		catch (UnsatisfiedLinkError e) {
			throw new SigningInterfaceException(c_BadArguments,
				"Getting signature error: " + e.toString());
		}
	}
}
