/*
 * Adds an account id to the ServiceState checks.
 */
package com.zalrebex.zangi.core.service;

public interface AccountProvider extends ServiceState {

    String getAccountId();

}
