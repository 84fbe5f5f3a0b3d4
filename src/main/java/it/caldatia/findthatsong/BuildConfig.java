package it.caldatia.findthatsong;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
