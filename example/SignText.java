/*
 * One Signature is set up with init, reused for every argument and closed with doFinal after the
 * loop. A failing argument is caught inside the loop, so later arguments are still signed, while a
 * failure in the constructor or init ends the program.
 */
import com.sysarix.isil.Signature;
import com.sysarix.isil.SigningInterfaceException;

// Prints the identity and the utility signature of each command-line argument,
// or the error's code and message.

public class SignText
{
	// Signs each argument as plain text.
	public static void main(String[] args) throws SigningInterfaceException {
		Signature signature = new Signature();
		signature.init();
		System.out.println("API version: " + signature.getSupportedVersions());

		for (String arg : args) {
			try {
				System.out.println("'" + arg + "' identity: "
					+ signature.requestIdentitySignature(arg.getBytes(), "text/plain"));
				System.out.println("'" + arg + "' utility: "
					+ signature.getUtilitySignature(arg.getBytes()));
			}

			catch (SigningInterfaceException e) {
				System.out.println("'" + arg + "' error " + e.getErrorCode() + ": " + e.getMessage());
			}
		}

		signature.doFinal();
	}
}
