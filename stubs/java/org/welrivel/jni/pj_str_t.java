/*
 * Wraps one Java String, returned by getPtr.
 */
package org.welrivel.jni;

/**
 * Stand-in for the native SIP engine's string type: the text that an engine callback hands on.
 */
public class pj_str_t {
    private final String ptr;

    public pj_str_t(String ptr) {
        this.ptr = ptr;
    }

    public String getPtr() {
        return ptr;
    }
}
