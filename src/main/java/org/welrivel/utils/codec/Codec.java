/*
 * Lists codecs by their textual name, which setCodecPriority lower-cases into the stored key.
 */
package org.welrivel.utils.codec;

/**
 * The audio codecs whose priority SipConfiguration.setCodecPriority stores, by name.
 */
public enum Codec {
    PCMU("PCMU"), PCMA("PCMA");

    private final String name;

    Codec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
