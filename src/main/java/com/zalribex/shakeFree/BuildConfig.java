package com.zalribex.shakeFree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
