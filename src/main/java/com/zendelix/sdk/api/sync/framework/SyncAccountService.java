/*
 * Supplies the stub account authenticator and the stub content provider that the Android sync
 * framework needs before it runs sync adapters for an account type and authority. The service
 * creates one Authenticator in onCreate and returns that authenticator's binder on every bind, so
 * each client talks to the same instance. The authenticator answers requests either with null or
 * by throwing UnsupportedOperationException. The provider keeps no rows and answers every call
 * with null or zero.
 */
package com.zendelix.sdk.api.sync.framework;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The account type the syncs run under. The account holds no credentials: signing in is the
 * community module's; so every authenticator request is declined.
 */
public class SyncAccountService extends Service {

  private Authenticator mAuthenticator;

  @Override
  public void onCreate() {
    mAuthenticator = new Authenticator(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mAuthenticator.getIBinder();
  }

  /**
   * Answers the account manager for this account type; none of its methods creates, checks or
   * issues anything.
   */
  static class Authenticator extends AbstractAccountAuthenticator {

    Authenticator(Context context) {
      super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
      // Null means no result bundle, so the system's add-account flow adds nothing; AccountUtils
      // adds the account directly instead.
      return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
      // Null here likewise gives the caller no confirmation result.
      return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
      // Token, label, credential-update and feature requests are not supported and throw when
      // called.
      throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * The content provider the sync authorities need; the data itself lies in the repositories.
   */
  public static class SyncProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
      // Returning true reports a successful start; there is no storage to open.
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      // Queries return no cursor and inserts return no Uri, because the provider stores nothing.
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      // Every delete and every update reports zero affected rows.
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }
}
