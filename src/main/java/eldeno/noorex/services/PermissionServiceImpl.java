/*
 * Checks and requests Android runtime permissions through the support library's ContextCompat and
 * ActivityCompat, logging each check. requestPermissions filters the list down to the permissions
 * not yet granted, then shows a Snackbar and asks the system for them. When any of them calls for
 * a rationale, it waits for the user's tap before asking.
 */
package eldeno.noorex.services;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import eldeno.noorex.R;
import eldeno.noorex.utils.LogUtils;

public class PermissionServiceImpl implements PermissionService {

    public PermissionServiceImpl() {
    }

    @Override
    public boolean isPermissionGranted(Context context, String permission) {
        boolean res = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        LogUtils.log("Check is permission granted " + permission + "=" + Boolean.toString(res));
        return res;
    }

    @Override
    public void requestPermissions(final Activity activity, final List<String> permissions, final int activityRequestCode) {
        // Below M, permissions are granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        final List<String> uncheckedPermissions = getUncheckedPermissionsList(activity, permissions);
        // If everything is already granted, no Snackbar appears and no request is made.
        if (uncheckedPermissions.isEmpty()) return;

        Integer shouldShowRequestPermissionRationaleCount = getShouldShowRequestPermissionRationaleCount(activity, uncheckedPermissions);

        LogUtils.log("requestPermissions: [" + StringUtils.join(uncheckedPermissions, ";") + " shouldShowRequestPermissionRationale=" + Integer.toString(shouldShowRequestPermissionRationaleCount));
        View mLayout = activity.findViewById(android.R.id.content);;

        // Suppose CAMERA is granted and FINE_LOCATION was denied before: the unchecked list holds
        // only FINE_LOCATION and the count is 1, so the request waits until the user taps OK on
        // the indefinite Snackbar. With a count of 0, the short Snackbar shows and the request
        // goes out at once.
        if (shouldShowRequestPermissionRationaleCount > 0) {
            Snackbar.make(mLayout, R.string.NeedPermissions, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The result reaches the activity's onRequestPermissionsResult with
                            // activityRequestCode.
                            ActivityCompat.requestPermissions(activity, uncheckedPermissions.toArray(ArrayUtils.EMPTY_STRING_ARRAY), activityRequestCode);
                        }
                    })
                    .show();
        } else {
            Snackbar.make(mLayout, R.string.NeedPermissions, Snackbar.LENGTH_SHORT).show();
            ActivityCompat.requestPermissions(activity, uncheckedPermissions.toArray(ArrayUtils.EMPTY_STRING_ARRAY), activityRequestCode);
        }

    }

    /**
     * Keeps the input order, and isPermissionGranted logs each check.
     */
    private List<String> getUncheckedPermissionsList(Activity activity, final List<String> permissions) {
        final List<String> uncheckedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (! isPermissionGranted(activity, permission)) {
                uncheckedPermissions.add(permission);
            }
        }
        return uncheckedPermissions;
    }

    private Integer getShouldShowRequestPermissionRationaleCount(Activity activity, final List<String> permissions) {
        Integer count = 0;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                count++;
            }
        }
        return count;
    }

}
