/*
 * Abstract ContentProvider base that holds a per-thread Boolean for transaction state.
 */
package com.mivorio.dev137436.app246205;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionActive = new ThreadLocal<>();
}
