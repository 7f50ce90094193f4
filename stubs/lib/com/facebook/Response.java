// Stand-in for the Facebook SDK 3.x Graph Response, which no registry serves: no Graph server is
// reached here, so a response carries nothing.
package com.facebook;

public class Response {
    Response() {
    }
}
