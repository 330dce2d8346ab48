/*
 * Persists the four Token fields as separate SharedPreferences entries under fixed keys, and
 * rebuilds a Token from those entries on read.
 */
package pl.jallavan.mobile.auth.store;

import android.content.SharedPreferences;

import pl.jallavan.core.Token;

public class SharedPreferencesCredentialStore implements CredentialStore {

	private SharedPreferences prefs;
	
	public SharedPreferencesCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public Token read() {
		// Each read builds a fresh Token; keys that are missing come back as empty strings and a
		// zero expiry.
		Token accessTokenResponse = new Token();
		accessTokenResponse.setAccessToken(prefs.getString("access_token", ""));
		accessTokenResponse.setExpiresIn(prefs.getLong("expires_in", 0l));
		accessTokenResponse.setRefreshToken(prefs.getString("refresh_token", ""));
		accessTokenResponse.setScope(prefs.getString("scope", ""));

		return accessTokenResponse;
	}

	@Override
	public void write(Token token) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("access_token", token.getAccessToken());
		editor.putLong("expires_in", token.getExpiresIn());
		editor.putString("refresh_token", token.getRefreshToken());
		editor.putString("scope", token.getScope());
		// commit writes synchronously, so a read made right after write sees all four values.
		editor.commit();
	}
}
