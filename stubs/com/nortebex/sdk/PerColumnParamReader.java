// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

/** Per-column parameters; this project reads none. */
public class PerColumnParamReader {
}
