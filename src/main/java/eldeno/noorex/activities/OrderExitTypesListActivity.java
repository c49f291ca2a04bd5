/*
 * Lists the exit types of one driver account and, on a tap, sends a SETS state change for the
 * account's current order carrying the chosen type's key. Labels and keys are collected into two
 * parallel lists from the account's OrderExitTypesObject, so a list position indexes both. Cancel
 * and back only finish. onResume and onPause set and clear LocalSettings.currentOnTopActivity.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import eldeno.noorex.DoubleList;
import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class OrderExitTypesListActivity extends Activity {

    private int Account=-1;
    private ListView ListViewA;
    private ArrayAdapter<String> listAdapter;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Landscape is forced unless screen rotation is enabled in LocalSettings.
        if(!LocalSettings.isScreenRotate) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Account=getIntent().getExtras().getInt("AccId");
        // With AccId -1 the activity finishes before setting a layout.
        if(Account==-1){finish();return;}

        setContentView(R.layout.simple_list_view);
        ListViewA = (ListView) findViewById(R.id.ListViewA);
        // Установка адаптера списка
        ArrayList<String> itemsList = new ArrayList<String>();
        final ArrayList<Integer> keysList = new ArrayList<Integer>();
        DriverAccount O= AccountsManager.getAccountByKey(Account);
        // Null items are skipped in both lists together, keeping keysList index i aligned with
        // adapter position i.
        for(int q=0;q<O.OrderExitTypesObject.items.size();q++){
            DoubleList.PairItem item=O.OrderExitTypesObject.items.get(q);
            if(item!=null){itemsList.add(item.value);keysList.add(item.key);}
        }

        listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemsList);
        ListViewA.setAdapter(listAdapter);
        ListViewA.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
		     @Override
		     public void onItemClick(AdapterView<?> parent, View view,int position, long id)
		     {
                // The account is looked up again at tap time, and the chosen key goes as the
                // eighth argument of changeOrderState for its current ZakazUniKey.
                DriverAccount O=AccountsManager.getAccountByKey(Account);
                int id_pr=keysList.get(position);
                O.changeOrderState("SETS", O.ZakazUniKey, 4, "", "", "", "", Integer.toString(id_pr), "");
                OrderExitTypesListActivity.this.finish();
		     }
		});

        Button ButtonListCancel = (Button) findViewById(R.id.ButtonListCancel);
        ButtonListCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderExitTypesListActivity.this.finish();
            }
        });

	}

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, with the same effect of closing the list.
        OrderExitTypesListActivity.this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause OrderExitTypesListActivity");
        // Cleared on pause so this activity is no longer reported as on top once another one
        // covers it.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume OrderExitTypesListActivity");
    }
}
