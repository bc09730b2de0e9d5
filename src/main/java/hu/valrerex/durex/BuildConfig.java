package hu.valrerex.durex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
