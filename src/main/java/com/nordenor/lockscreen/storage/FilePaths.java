/*
 * Holds a wallpaper folder name and a temporary JPEG file name as shared static strings.
 */
package com.nordenor.lockscreen.storage;

public class FilePaths {
    public static String WALLPAPER_DIR = "/wallpaper";
    public static String TEMP_IMAGE_NAME = "temp" + ".jpg";
}
