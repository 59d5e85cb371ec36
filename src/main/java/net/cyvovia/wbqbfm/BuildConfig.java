package net.cyvovia.wbqbfm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
