package com.veltemex.recorder;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
