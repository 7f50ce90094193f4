/*
 * Connection control: a host setter, connect and disconnect, plus the ServiceState checks.
 */
package com.zalrebex.zangi.core.service;

public interface ConnectionService extends ServiceState {

    void connect();

    void setHost(String host);

    void disconnect();

}
