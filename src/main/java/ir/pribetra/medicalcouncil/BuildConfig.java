package ir.pribetra.medicalcouncil;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ir.pribetra.medicalcouncil";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "5.0.0";

    public static final String DEFAULT_SITE_URL = "";
}
