// Stand-in for the Facebook SDK 3.x GraphUser, which no registry serves (no user is ever read here).
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getFirstName();

    String getMiddleName();

    String getLastName();

    String getName();
}
