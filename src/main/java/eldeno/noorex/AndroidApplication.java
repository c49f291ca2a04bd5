/*
 * Keeps a static reference to the running Application object, set in onCreate, so code without a
 * Context can reach it through getInstance.
 */
package eldeno.noorex;

import android.app.Application;

public class AndroidApplication extends Application {
    private static volatile AndroidApplication sInstance;
    private static final String TAG = AndroidApplication.class.getName();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static AndroidApplication getInstance() {
        return sInstance;
    }
}
