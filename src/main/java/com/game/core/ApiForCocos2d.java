/*
 * Reports free and total space of the data partition in whole megabytes through StatFs, from one
 * lazily created shared instance.
 */
package com.game.core;

import android.os.Environment;
import android.os.StatFs;

/**
 * The device's internal storage, in megabytes.
 */
public class ApiForCocos2d {

    private static ApiForCocos2d instance;

    public static ApiForCocos2d getInstance() {
        if (instance == null) {
            instance = new ApiForCocos2d();
        }
        return instance;
    }

    public long freeSpace() {
        // Integer division truncates: 524288000 available bytes give 500.
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes() / (1024 * 1024);
    }

    public long totalSpace() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes() / (1024 * 1024);
    }
}
