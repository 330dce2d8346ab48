/*
 * Declares an empty interface in the authenticator package with no members.
 */
package pl.jallavan.mobile.authenticator;

public interface Constants {
}
