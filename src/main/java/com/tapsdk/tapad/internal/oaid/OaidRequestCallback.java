package com.tapsdk.tapad.internal.oaid;

/**
 * Getter handed to {@link com.tapsdk.tapad.oaid.IOAID#doGet}; carries the privacy generation the
 * request started under.
 */
public abstract class OaidRequestCallback {

    protected final long generation;

    public OaidRequestCallback(long generation) {
        this.generation = generation;
    }

    public abstract void onOAIDGetComplete(String id);

    public abstract void onOAIDGetError(Exception e);
}
