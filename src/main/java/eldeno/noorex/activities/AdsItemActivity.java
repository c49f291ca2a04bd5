/*
 * Shows a single ad. The "ads_item" extra is passed into an AdsDetailFragment hosted in the detail
 * container, with a toolbar whose Up button returns to AdsListActivity. The activity records
 * itself as the top activity in LocalSettings while resumed and clears it on pause.
 */
package eldeno.noorex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.fragments.AdsDetailFragment;
import eldeno.noorex.models.Ads;
import eldeno.noorex.utils.LogUtils;

public class AdsItemActivity extends AppCompatActivity {

    public static AdsItemActivity thisActivity = null;

    private Ads ads;
    private ActionBar actionBar;
    private Toolbar toolbar;

    public AdsItemActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static reference to the latest created instance; it is overwritten on each onCreate and
        // never cleared here.
        thisActivity = this;
        setContentView(R.layout.ads_activity_detail);

        toolbar = (Toolbar) findViewById(R.id.ads_detail_toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ads = (Ads) getIntent().getExtras().getSerializable("ads_item");

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a second copy in the container.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            // The fragment receives the intent's serialized extra directly, not the ads field read
            // above.
            arguments.putSerializable("ads_item",getIntent().getSerializableExtra("ads_item"));
            AdsDetailFragment fragment = new AdsDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ads_detail_container, fragment)
                    .commit();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        LogUtils.log("onPause AOTAXI_ADS_VIEW_ActivityClass");
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume AOTAXI_ADS_VIEW_ActivityClass");
    }

    @Override
    public void onBackPressed() {

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Кнопка Up возвращает к списку объявлений
            navigateUpTo(new Intent(this, AdsListActivity.class));
            return true;

        }else
            return super.onOptionsItemSelected(item);
    }

}
