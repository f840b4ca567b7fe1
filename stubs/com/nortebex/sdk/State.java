// Stand-in for the host database's UDx Java SDK, which cannot be had: only what this project calls.
package com.nortebex.sdk;

public class State {
    public enum StreamState { DONE, KEEP_GOING }

    public enum InputState { END_OF_FILE }
}
