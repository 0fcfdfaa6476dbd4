/*
 * Stores every lock screen setting as one key in a single private SharedPreferences file, exposed
 * as static getter and setter pairs. Writes use apply, so a read in the same process sees the new
 * value at once while the disk write happens later. Each getter supplies its own default for a key
 * that was never written, and that default decides how the app behaves on first run.
 */
package com.nordenor.lockscreen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings. Where callers use several names for one setting, every name reads
 * or writes the same key.
 */
public class DeviceUtils {
    /**
     * All keys live in this one file, so renaming the file or a key leaves values already stored
     * unreachable.
     */
    private static final String PREFS_NAME = "lockscreen_settings";

    private static final String KEY_LOCK_ENABLED = "lock_enabled";
    private static final String KEY_PASSCODE_ENABLED = "passcode_enabled";
    private static final String KEY_PIN = "pin";
    private static final String KEY_CUSTOM_WALLPAPER = "custom_wallpaper";
    private static final String KEY_WALLPAPER_PATH = "wallpaper_path";
    private static final String KEY_WALLPAPER_INDEX = "wallpaper_index";
    private static final String KEY_LOCK_SHOWING = "lock_showing";
    private static final String KEY_VIBRATION_ENABLED = "vibration_enabled";
    private static final String KEY_24_HOUR_FORMAT = "24_hour_format";
    private static final String KEY_NOTIFICATION_ENABLED = "notification_enabled";
    private static final String KEY_MUSIC_ENABLED = "music_enabled";
    private static final String KEY_INITIALIZED = "initialized";
    private static final String KEY_SHORTCUT_COUNT = "shortcut_count";
    private static final String KEY_IN_CALL = "in_call";

    /**
     * Looked up on every call rather than cached; the platform returns the same instance for a
     * given name within a process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Lock on
    public static void setLockEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_LOCK_ENABLED, enabled).apply();
    }

    public static boolean isLockEnabled(Context context) {
        // Defaults to true: before anything is stored the lock is on, so IosReceiver locks on the
        // very first screen off.
        return prefs(context).getBoolean(KEY_LOCK_ENABLED, true);
    }

    /**
     * Reads the same key as isLockEnabled under another name.
     */
    public static boolean isLockscreenEnabled(Context context) {
        return isLockEnabled(context);
    }

    // Passcode on
    public static void setPinEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_PASSCODE_ENABLED, enabled).apply();
    }

    public static boolean isPinEnabled(Context context) {
        // Defaults to false, so no PIN is asked for until the passcode is explicitly turned on.
        return prefs(context).getBoolean(KEY_PASSCODE_ENABLED, false);
    }

    /**
     * setPasscodeEnabled and isPasscodeEnabled share the passcode key with the Pin-named pair.
     */
    public static void setPasscodeEnabled(Context context, boolean enabled) {
        setPinEnabled(context, enabled);
    }

    public static boolean isPasscodeEnabled(Context context) {
        return isPinEnabled(context);
    }

    // The PIN
    public static void setPin(Context context, String pin) {
        // Stores the string exactly as given.
        prefs(context).edit().putString(KEY_PIN, pin).apply();
    }

    public static void savePin(Context context, String pin) {
        setPin(context, pin);
    }

    public static String getPin(Context context) {
        // Never null: a missing key yields the default, and putString with null removes the key.
        return prefs(context).getString(KEY_PIN, "");
    }

    /**
     * The same PIN under its other name.
     */
    public static String getPasscode(Context context) {
        return getPin(context);
    }

    // Custom wallpaper on
    public static void setCustomWallpaper(Context context, boolean custom) {
        prefs(context).edit().putBoolean(KEY_CUSTOM_WALLPAPER, custom).apply();
    }

    /**
     * Writes the same flag as setCustomWallpaper.
     */
    public static void setUseCustomWallpaper(Context context, boolean custom) {
        setCustomWallpaper(context, custom);
    }

    public static boolean isCustomWallpaper(Context context) {
        // Defaults to false, so the bundled wallpaper chosen by index is used until a custom one
        // is switched on.
        return prefs(context).getBoolean(KEY_CUSTOM_WALLPAPER, false);
    }

    // Custom wallpaper file
    public static void setWallpaperPath(Context context, String path) {
        prefs(context).edit().putString(KEY_WALLPAPER_PATH, path).apply();
    }

    public static String getCustomWallpaperPath(Context context) {
        // Like getPin, this never returns null, because the default covers a missing key.
        return prefs(context).getString(KEY_WALLPAPER_PATH, "");
    }

    /**
     * 0-based index of the bundled wallpaper. Before one is stored it is 3, the value the lock
     * screen would store.
     */
    public static void setWallpaperIndex(Context context, int index) {
        prefs(context).edit().putInt(KEY_WALLPAPER_INDEX, index).apply();
    }

    public static int getWallpaperIndex(Context context) {
        return prefs(context).getInt(KEY_WALLPAPER_INDEX, 3);
    }

    // Lock screen showing
    public static void setLockShowing(Context context, boolean showing) {
        prefs(context).edit().putBoolean(KEY_LOCK_SHOWING, showing).apply();
    }

    public static boolean isLockShowing(Context context) {
        // Defaults to false. IosReceiver sets it to true each time it locks.
        return prefs(context).getBoolean(KEY_LOCK_SHOWING, false);
    }

    /**
     * setLocked and setState both write the same flag as setLockShowing, so three setters control
     * one value.
     */
    public static void setLocked(Context context, boolean locked) {
        setLockShowing(context, locked);
    }

    public static void setState(Context context, boolean showing) {
        setLockShowing(context, showing);
    }

    // Vibration on
    public static void setVibrationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply();
    }

    public static boolean isVibrationEnabled(Context context) {
        // Vibration defaults to on.
        return prefs(context).getBoolean(KEY_VIBRATION_ENABLED, true);
    }

    /**
     * Another name for isVibrationEnabled.
     */
    public static boolean canVibrate(Context context) {
        return isVibrationEnabled(context);
    }

    public static void set24HourFormat(Context context, boolean is24Hour) {
        prefs(context).edit().putBoolean(KEY_24_HOUR_FORMAT, is24Hour).apply();
    }

    public static boolean is24HourFormat(Context context) {
        // Defaults to true, so the clock starts in 24-hour form.
        return prefs(context).getBoolean(KEY_24_HOUR_FORMAT, true);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION_ENABLED, enabled).apply();
    }

    public static void setMusicEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_MUSIC_ENABLED, enabled).apply();
    }

    public static boolean isMusicEnabled(Context context) {
        // Music controls default to off.
        return prefs(context).getBoolean(KEY_MUSIC_ENABLED, false);
    }

    public static void setInitialized(Context context, boolean initialized) {
        prefs(context).edit().putBoolean(KEY_INITIALIZED, initialized).apply();
    }

    public static boolean isInitialized(Context context) {
        // Stays false until setInitialized(true) is stored.
        return prefs(context).getBoolean(KEY_INITIALIZED, false);
    }

    /**
     * -1 until a count is stored.
     */
    public static void setShortcutCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_SHORTCUT_COUNT, count).apply();
    }

    public static int getShortcutCount(Context context) {
        return prefs(context).getInt(KEY_SHORTCUT_COUNT, -1);
    }

    public static void setInCall(Context context, boolean inCall) {
        prefs(context).edit().putBoolean(KEY_IN_CALL, inCall).apply();
    }

    public static boolean isInCall(Context context) {
        // IosReceiver reads this to skip locking during a call; it stays false until something
        // stores true.
        return prefs(context).getBoolean(KEY_IN_CALL, false);
    }
}
