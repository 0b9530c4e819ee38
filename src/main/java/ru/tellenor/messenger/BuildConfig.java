package ru.tellenor.messenger;

/** Автоген BuildConfig. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.tellenor.messenger";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1002;
    public static final String VERSION_NAME = "1.0.2";
    public static final String APP_URL = "https://messenger-app.example";
}
