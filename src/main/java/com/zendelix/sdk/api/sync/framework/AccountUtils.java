/*
 * Returns the app's single sync account of its configured type, creating the account on first use.
 */
package com.zendelix.sdk.api.sync.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import de.geomobile.tourinfo.R;

/**
 * The device account the sync runs under, one per app.
 */
public final class AccountUtils {

  private AccountUtils() {
  }

  public static Account createOrGetAccount(Context context) {
    final String accountType = context.getString(R.string.sync_account_type);
    final AccountManager accountManager = AccountManager.get(context);
    final Account[] accounts = accountManager.getAccountsByType(accountType);
    // When several accounts of the type exist, the first one the AccountManager lists is used.
    if (accounts.length > 0) {
      return accounts[0];
    }
    final Account account = new Account("sync", accountType);
    // Registered with no password and no user data; the account is returned whatever
    // addAccountExplicitly reports.
    accountManager.addAccountExplicitly(account, null, null);
    return account;
  }
}
