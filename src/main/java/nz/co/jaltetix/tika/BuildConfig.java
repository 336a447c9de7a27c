package nz.co.jaltetix.tika;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
