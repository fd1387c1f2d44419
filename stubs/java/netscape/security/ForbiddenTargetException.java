// Stand-in for the Netscape browser's netscape.security.ForbiddenTargetException,
// thrown when a privilege is denied. The stand-in PrivilegeManager never throws it.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException
{
}
