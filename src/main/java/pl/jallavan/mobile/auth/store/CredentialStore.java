/*
 * Abstracts reading and writing a single OAuth Token, independent of storage.
 */
package pl.jallavan.mobile.auth.store;

import pl.jallavan.core.Token;

public interface CredentialStore {
	Token read();
	void write(Token token);
}
