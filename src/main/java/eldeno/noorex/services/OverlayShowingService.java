/*
 * Runs a service that shows a small floating window over other apps with a price and a
 * description; on Android O and later it runs in the foreground with an ongoing notification. The
 * window is built and added in onCreate, which also registers a receiver for local ACTIVITY
 * broadcasts. Price updates arrive either as a TAXIMETER_PRICE_CHANGED extra on those broadcasts
 * or on the start intent, and both paths call refreshOverlayData. Tapping the content opens
 * MainActivity and stops the service, the close button only stops it, and removeOverlayView tears
 * down the window and receiver at most once.
 */
package eldeno.noorex.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import eldeno.noorex.AndroidApplication;
import eldeno.noorex.R;
import eldeno.noorex.activities.MainActivity;
import eldeno.noorex.dto.TaximeterPriceDto;
import eldeno.noorex.events.EventType;

public class OverlayShowingService extends Service {
    private BroadcastReceiver broadcastReceiver;
    private WindowManager windowManager;
    private RelativeLayout chatheadView;
    private FrameLayout content;
    private ImageView close;
    private TextView description;
    private AppCompatTextView price;

    public OverlayShowingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, and returning null refuses binding.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The notification id is the current millis modulo 10000 plus one, so it falls between 1 and 10000.
        // For example, 1234567 gives 4568.
        int notificationID = (int) (System.currentTimeMillis() % 10000) + 1;//id for each notification

        // On O and later the notification needs a channel, so one is created before
        // startForeground promotes the service.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){

            String title = getResources().getText(R.string.ELDENO).toString() + " " + getResources().getText(R.string.Taximeter).toString();;
            // The text shows the free order count from AccountsManager as read when the service is
            // created; this class does not update it later.
            String description = getResources().getText(R.string.free_orders).toString() + "(" + Integer.toString(AccountsManager.getFreeOrdersCount()) + ")";;

            String channelId = "eldeno.noorex.services";
            String channelDescription = title;
            // IMPORTANCE_NONE keeps the channel silent, and the fixed channel id means repeated
            // creation reuses the same channel rather than adding another.
            NotificationChannel channel = new NotificationChannel(channelId, channelDescription,NotificationManager.IMPORTANCE_NONE);
            //channel settings
            // configure the notification channel
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            startForeground(notificationID, new NotificationCompat.Builder(this, channelId)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher_taxi)
                    .setContentTitle(title)
                    .setContentText(description)
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build());
        }

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final WindowManager.LayoutParams params;

        // From O on, apps must use TYPE_APPLICATION_OVERLAY for this kind of window, while older
        // versions use TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE lets key input go to the window
        // underneath.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // The window is pinned to the top center, 100 pixels down from the top edge; x stays 0 so
        // it is centered horizontally.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.x = 0;
        params.y = 100;

        // Inflated with no parent because the WindowManager, not a view hierarchy, hosts the view.
        chatheadView = (RelativeLayout) inflater.inflate(R.layout.overlay_taximeter, null);
        close = chatheadView.findViewById(R.id.overlay_taximeter_close);
        content = chatheadView.findViewById(R.id.overlay_taximeter_layout);
        price = chatheadView.findViewById(R.id.overlay_taximeter_price);
        description = chatheadView.findViewById(R.id.overlay_taximeter_description);

        // Order matters here: the overlay and receiver are removed first, then MainActivity is
        // started in a new task, which a service context requires, and then the service stops.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeOverlayView();
                Intent intent = new Intent(AndroidApplication.getInstance(), MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                } else {
                    stopService(new Intent(getApplicationContext(), OverlayShowingService.class));
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeOverlayView();
                // Both branches stop this service; the version check only chooses between stopSelf
                // and stopService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    stopSelf();
                } else {
                    stopService(new Intent(getApplicationContext(), OverlayShowingService.class));
                }
            }
        });

        // Adding the window needs the draw-over-other-apps permission to be granted before the
        // service starts.
        windowManager.addView(chatheadView, params);

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without the price extra are ignored.
                if (intent.hasExtra(EventType.TAXIMETER_PRICE_CHANGED.name())) {
                    TaximeterPriceDto data = (TaximeterPriceDto) intent.getSerializableExtra(EventType.TAXIMETER_PRICE_CHANGED.name());
                    refreshOverlayData(data);
                }
            }
        };
        // Receives only broadcasts whose action is the ACTIVITY name.
        LocalMessageService.registerReceiver(broadcastReceiver, MessageServiceAction.ACTIVITY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system recreates the sticky service; in that case no
        // data is applied.
        if (intent != null && intent.hasExtra(EventType.TAXIMETER_PRICE_CHANGED.name())) {
            TaximeterPriceDto data = (TaximeterPriceDto) intent.getSerializableExtra(EventType.TAXIMETER_PRICE_CHANGED.name());
            refreshOverlayData(data);
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeOverlayView();
    }

    /**
     * Each part is nulled after removal, so repeated calls (from a click and then from onDestroy)
     * do nothing the second time.
     */
    private void removeOverlayView() {
        if (chatheadView != null) {
            windowManager.removeView(chatheadView);
            chatheadView = null;
        }
        if (broadcastReceiver != null) {
            LocalMessageService.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    private void refreshOverlayData(TaximeterPriceDto data) {
        // Expects data to be non-null and the views to have been found in onCreate.
        price.setText(data.getPrice());
        description.setText(data.getOrderState());
    }
}
