package de.rendavia.mticket.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils {

    private static final String TAG = "PermissionUtils";

    private PermissionUtils() {

    }

    /**
     * Checks if the contacts permission is declared in the <em>AndroidManifest.xml</em>.
     */
    public static boolean hasContactsPermission(Context context) {
        // Reports only the manifest declaration, not whether the user has granted it at runtime.
        return hasManifestPermission(context, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Checks if a given permission string is declared in the <em>AndroidManifest.xml</em>.
     *
     * @param context The activity or application context.
     * @param permission The permission string.
     * @return If the given permission string is declared in the AndroidManifest.xml.
     */
    public static boolean hasManifestPermission(Context context, String permission) {
        try {
            final int permissionFlags = PackageManager.GET_PERMISSIONS;
            final PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), permissionFlags);
            // Null when the app declares no permissions at all, which counts as not declared.
            if (pInfo.requestedPermissions != null) {
                for (String p : pInfo.requestedPermissions) {
                    if (permission.equals(p)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unresolvable package is logged and reported as not declared.
            LogCat.stackTrace(TAG, e);
        }
        return false;
    }

    /**
     * Requests the permission if it is not granted yet.
     *
     * @return true if permission is granted, false otherwise
     */
    public static boolean isPermissionGranted(Fragment fragment, String permissionConstant, int requestCode) {
      // The fragment must be attached; its context is needed for the check.
      if(ContextCompat.checkSelfPermission(fragment.getContext(), permissionConstant) != PackageManager.PERMISSION_GRANTED) {
          // The answer arrives asynchronously in the fragment's permission result callback with
          // this request code; false here means not granted yet, not denied.
          fragment.requestPermissions(new String[]{permissionConstant}, requestCode);
          return false;
      }
      return true;
    }
}
