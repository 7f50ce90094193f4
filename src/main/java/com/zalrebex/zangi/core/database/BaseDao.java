package com.zalrebex.zangi.core.database;

/**
 * Base of the stores that keep objects of type T in the app database.
 */
public abstract class BaseDao<T> {
}
