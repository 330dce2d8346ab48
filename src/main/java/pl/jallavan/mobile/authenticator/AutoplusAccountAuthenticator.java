/*
 * Implements the Android account authenticator for type pl.jallavan.impwarNissan, keeping the
 * OAuth refresh token as the account password. Adding an account or updating credentials returns
 * an intent for LoginActivity. getAuthToken exchanges the stored refresh token through
 * OAuthService, saves the new access token as user data and the new refresh token as the password,
 * and returns the access token. When no refresh token is stored, it returns the login intent
 * instead.
 */
package pl.jallavan.mobile.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;

import pl.jallavan.core.Token;
import pl.jallavan.core.service.OAuthService;
import pl.jallavan.mobile.DefaultClient;
import pl.jallavan.mobile.util.Ln;

public class AutoplusAccountAuthenticator extends AbstractAccountAuthenticator{
	
	private final Context context;

	public AutoplusAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {
		// Neither accountType nor requiredFeatures is checked; the system launches the returned
		// login intent.
		return createLoginIntent(response, authTokenType);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		
		Ln.d("Retrieving OAuth2 token");
		final Bundle bundle = new Bundle();
		
		// Any other token type falls through and gets an empty bundle.
		if ("pl.jallavan.impwarNissan".equals(authTokenType)) {
			final AccountManager am = AccountManager.get(this.context);
			// The refresh token is stored as the account password
			String refreshToken = am.getPassword(account);
			// With no refresh token stored, the caller receives a login intent rather than a
			// token.
			if (TextUtils.isEmpty(refreshToken)) { 
				final Intent intent = this.createLoginIntent(response);
	            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
			} else {
				DefaultClient client = new DefaultClient();
				client.setCredentials("YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET");
				OAuthService svc = new OAuthService(client);
				Token tokenResponse;
				try {
					// Each refresh replaces both tokens, so the next call sends the refresh token
					// issued here.
					tokenResponse = svc.refreshToken(refreshToken);
	            	
	            	am.setUserData(account, AccountManager.KEY_AUTHTOKEN, tokenResponse.getAccessToken());
	            	am.setPassword(account, tokenResponse.getRefreshToken());
	            	
	            	// Account name, account type and auth token are the keys AccountManager reads
	            	// from a successful getAuthToken result.
	            	bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
	            	bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "pl.jallavan.impwarNissan");
	            	bundle.putString(AccountManager.KEY_AUTHTOKEN, tokenResponse.getAccessToken());
	            	
            	} catch (IOException ex) {
					Ln.e(ex);
            		// Network failures surface as NetworkErrorException, the only checked
            		// exception this method declares.
            		throw new NetworkErrorException( ex);
				}
			}
		}
		return bundle;

	}
	
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The token type serves as its own label; every other type gets a null label.
		return !authTokenType.equals("pl.jallavan.impwarNissan") ? null : authTokenType;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		final Bundle bundle = new Bundle();
		// Answers false whatever account or features are asked about.
		bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return bundle;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options) {
		
		final Intent intent = new Intent(this.context, LoginActivity.class);
		intent.putExtra("authtokenType", authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		// The username extra is set only when the account has a non-empty name.
		if (!TextUtils.isEmpty(account.name))
			intent.putExtra("username", account.name);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}
	
	/**
	 * Used by getAuthToken. It fixes the token type, adds no flags and leaves wrapping the intent
	 * in a bundle to the caller.
	 */
	private Intent createLoginIntent(AccountAuthenticatorResponse response) {
        final Intent intent = new Intent(this.context, LoginActivity.class);
        intent.putExtra("authtokenType", "pl.jallavan.impwarNissan");
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        
        return intent;
    }
	
	/**
	 * Used by addAccount. It keeps the caller's token type, adds FLAG_ACTIVITY_CLEAR_TOP and
	 * returns the intent already wrapped under KEY_INTENT.
	 */
	private Bundle createLoginIntent(AccountAuthenticatorResponse response, String authTokenType){
		final Intent intent = new Intent(this.context, LoginActivity.class);
        intent.putExtra("authtokenType", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

}
