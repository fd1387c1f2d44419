// Stand-in for the Netscape browser's netscape.security.PrivilegeManager, which
// hosts this library and which no registry serves. It grants every target.
package netscape.security;

/**
 * The browser's enablePrivilege can ask the user and throws ForbiddenTargetException on refusal;
 * this empty body never asks and never throws.
 */
public class PrivilegeManager
{
	// Grants the named target; the stand-in grants every one and returns.
	public static void enablePrivilege(String target) {}
}
