package com.melrolio.HCSBBibleFreeApp;

import android.content.ContentProvider;

/**
 * The transaction flag is per thread, so concurrent callers never see each other's state.
 */
public abstract class SQLiteContentProvider extends ContentProvider 
{
	/** Indicates whether the current thread is already within a transaction or not. */
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
