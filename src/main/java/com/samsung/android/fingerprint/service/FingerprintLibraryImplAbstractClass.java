package com.samsung.android.fingerprint.service;

import java.io.PrintWriter;

public abstract class FingerprintLibraryImplAbstractClass {

    /* get version of fingerprint library */
    public abstract String getLibraryVersion();

    /* get version of fingerprint libraryimpl */
    public abstract String getImplVersion();

    /* check verification of libary */
    public abstract void checkIntegrity();

    /* register listener of library */
    public abstract boolean registerListener(FingerprintLibraryListener listener);

    /* check sensor ready */
    public abstract boolean isSensorReady();

    /* register commands of libraryimplement */
    public abstract void registerCommands(FingerprintLibraryCommandFactory factory);

    /**
     * Writes the implementation state to the given writer for diagnostic dumps.
     */
    public abstract void dump(PrintWriter pw);
    
    /**
     * Left for subclasses to assign; this class never sets it.
     */
    protected FingerprintDBAdapter mDataManager;
}
