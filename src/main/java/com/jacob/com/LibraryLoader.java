package com.jacob.com;

import com.fizzed.jne.JNE;
import com.fizzed.jne.MemoizedRunner;

/**
 * handles the loading of the jacob library file. loads the dll version 
 * based upon the current architecture
 */
public class LibraryLoader {

    /**
     * used to track whether we have loaded the library yet
     */
    private static final MemoizedRunner loader = new MemoizedRunner();

    /**
     * attempts to load the dll that is the com lib, at most once
     */
    public static void loadJacobLibrary() {
        // Concurrent callers trigger at most one load; if loading throws, later calls never try
        // again.
        loader.once(() -> JNE.loadLibrary("jacob"));
    }
}
