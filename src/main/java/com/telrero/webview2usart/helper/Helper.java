/*
 * Static helpers for two jobs. One tells whether this package is the preferred home app and, if it
 * is not, makes Android ask which home app to use. The other finds an su binary and runs a shell
 * command through it. Both home helpers use the same MAIN intent with the HOME category, so the
 * chooser that opens is the one for home apps.
 */
package com.telrero.webview2usart.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.Scanner;

public class Helper
{
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su", "/data/local/bin/su"};

    private static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    public static boolean isMyAppLauncherDefault(Context context) {
        // With several home apps and none preferred, this resolves to the system's chooser
        // activity, whose package is not this one, so the result is false.
        ResolveInfo home = context.getPackageManager().resolveActivity(homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && context.getPackageName().equals(home.activityInfo.packageName);
    }

    // A home activity switched on and off again makes Android forget the preferred home app,
    // so the home intent then opens the system's chooser.
    public static void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ComponentName alias = new ComponentName(context, "com.telrero.webview2usart.HomeChooserAlias");
        packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        context.startActivity(homeIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        packageManager.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            // Only the file's existence counts, not whether su then grants access.
            if (new File(path).exists()) return true;
        }
        return false;
    }

    // runs the command as root; returns what it wrote on its error stream, empty when it went through
    public static String exec(String command) {
        try {
            Process process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // stream as one token; an empty stream has no token at all.
            Scanner error = new Scanner(process.getErrorStream()).useDelimiter("\\A");
            String result = error.hasNext() ? error.next() : "";
            // The error stream is read to its end before waiting, so the result is complete once
            // su has closed that stream.
            process.waitFor();
            return result;
        } catch (Exception e) {
            // A failure to start su, or an interrupt while waiting, comes back as the exception's
            // text. Callers see it as a non-empty result, the same as error output from the
            // command.
            return e.toString();
        }
    }
}
