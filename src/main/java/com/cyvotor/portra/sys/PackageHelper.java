/*
 * Reports whether a package is installed: getPackageInfo succeeding means true, and
 * NameNotFoundException means false.
 */
package com.cyvotor.portra.sys;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageHelper
{
    public static boolean isPackageInstalled(String packageName, Context context)
    {
        try
        {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
}
