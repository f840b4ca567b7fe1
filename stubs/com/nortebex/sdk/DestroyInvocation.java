// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** Thrown when the host cancels the call. */
public class DestroyInvocation extends Exception {
}
