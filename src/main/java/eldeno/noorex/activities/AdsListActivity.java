/*
 * Lists ads gathered from every enabled driver account in a RecyclerView. It uses two-pane mode
 * when the layout has a detail container. While resumed, a receiver on the ACTIVITY channel
 * reloads the list on ADS_SHOW events and updates a progress dialog on WAVE_LOAD_PROGRESS events.
 * Each onResume registers a new receiver and reloads the list, and onPause unregisters it and
 * dismisses the dialog.
 */
package eldeno.noorex.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.adapters.AdsAdapter;
import eldeno.noorex.events.EventType;
import eldeno.noorex.models.Ads;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;
import eldeno.noorex.utils.LogUtils;

/**
 * An activity representing a list of ads. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link AdsItemActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */

public class AdsListActivity extends AppCompatActivity {

    /**
     * Static handle to the current instance, also given to showWindowProgress as the host; it is
     * cleared on destroy and on Back.
     */
    public static AdsListActivity athis = null;

    private boolean mTwoPane;
    private BroadcastReceiver broadcastReceiver;
    private AdsAdapter adsAdapter;

    private View recyclerView;
    private Toolbar toolbar;
    private ActionBar actionBar;

    private ProgressDialog progressBarWAV = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        athis = this;

        setContentView(R.layout.ads_activity_list);

        toolbar = (Toolbar) findViewById(R.id.messages_list_toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitle(getText(R.string.Ads));

        actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(getText(R.string.Ads));
        }

        // Only the tablet layout contains the detail container, so its presence alone selects
        // two-pane mode for the adapter.
        if (findViewById(R.id.ads_detail_container) != null) {
            mTwoPane = true;
        }

        recyclerView = findViewById(R.id.news_list);
        setupRecyclerView((RecyclerView) recyclerView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        athis = null;
        LocalMessageService.unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        athis = null;
        finish();
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // mTwoPane must already be set before this runs, because the adapter receives it when it
        // is created.
        adsAdapter = new AdsAdapter(this, getAdsList(), mTwoPane);
        recyclerView.setAdapter(adsAdapter);
    }
    private void reloadMessages() {
        adsAdapter.reloadNewsItems(getAdsList());
    }
    /**
     *
     * Приостанавливаем активити
     */
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause AdsListActivity");

        LocalSettings.currentOnTopActivity = null;

        // The dialog is dismissed and forgotten so that a progress event after resuming starts
        // from null.
        if (progressBarWAV != null) progressBarWAV.dismiss();
        progressBarWAV = null;

        if (broadcastReceiver != null) {
            LocalMessageService.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     *
     * Создаем BroadcastReceiver для обработки событий
     *
     */
    protected void onResume() {
        super.onResume();

        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume AdsListActivity");

        // A new receiver is built on every resume, which matches onPause setting the field to null
        // after unregistering.
        broadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                if (intent.hasExtra(EventType.ADS_SHOW.name()))
                {
                    // Перезагрузить сообщения
                    reloadMessages();
                }
                else if (intent.hasExtra(EventType.WAVE_LOAD_PROGRESS.name())) { progressBarWAV = LocalSettings.showWindowProgress(progressBarWAV, intent,athis); }

            }
        };

        LocalMessageService.registerReceiver(broadcastReceiver, MessageServiceAction.ACTIVITY);

        // Reloading right after registering picks up changes made while the activity was paused,
        // when no events were received.
        reloadMessages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Кнопка Up возвращает на главный экран
            navigateUpTo(new Intent(this, MainActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private List<Ads> getAdsList() {
        List<Ads> ads = new ArrayList<>();
        // Disabled accounts are skipped. Each account's list is read while holding its own lock,
        // and every Ads is copied, so the adapter holds a separate snapshot in account order.
        for (DriverAccount acc : AccountsManager.driverAccountList) {
            if (acc.isEnabled) {
                synchronized (acc.AdsListObject.value) {
                    for (Ads ad : acc.AdsListObject.value) {
                        ads.add(new Ads(ad));
                    }
                }
            }
        }
        return ads;
    }
}
