/*
 * Declares one permission name as a string constant for code use.
 */
package com.galnonia.vidiwallpaper;

public final class Manifest
{

    public static final class permission
    {
        public static final String C2D_MESSAGE = "com.galnonia.vidiwallpaper.permission.C2D_MESSAGE";
    }
}
