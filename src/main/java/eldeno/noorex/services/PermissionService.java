/*
 * Declares checking a single runtime permission and requesting a list of them for an activity.
 */
package eldeno.noorex.services;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface PermissionService {

    public boolean isPermissionGranted(Context context, String permission);
    public void requestPermissions(Activity activity, List<String> permissions, int activityRequestCode);

}
