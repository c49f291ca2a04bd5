/*
 * Lets the user pick an address for a program update and open it in another activity. onCreate
 * collects candidate URLs from accounts that are enabled, not local, have their thread started and
 * have a non-empty JServerURLStr. It falls back to LocalSettings.DefaultUpdateURL only when none
 * qualify. Tapping a candidate copies its URL into the edit field, which starts with the "URL"
 * extra. The update button hands the field's text to ACTION_VIEW and closes the screen, and the
 * options menu adds a confirmed request to send the log file.
 */
package eldeno.noorex.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class ProgramUpdateActivity extends AppCompatActivity implements View.OnClickListener {

    AdapterURLListClass adapter;

    /**
     * Candidate rows shared by onCreate, the item-click listener and the adapter, which reads it
     * directly. It is filled once before setAdapter, so no refresh is needed.
     */
    private List<TURL> URLList = null;

    private ListView UW_URL_LIST = null;
    private EditText UW_UpdateURL = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!LocalSettings.isScreenRotate) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.update_window);

        URLList = new ArrayList<TURL> ();

        // Candidates appear in the order of AccountsManager.driverAccountList.
        for (int i=0 ; i != AccountsManager.driverAccountList.size(); i++) {

            DriverAccount acc = AccountsManager.driverAccountList.get(i);

            if ((acc.isEnabled)
                    && (!acc.isLocal)
                    && (acc.isThreadStart)
                    && (acc.JServerURLStr.length() != 0)
                    )
            {
                TURL turl = new TURL();
                turl.URL=acc.JServerURLStr;
                turl.AccountName=acc.AccountName;
                URLList.add(turl);

            }

        }

        // The default entry is added only when no account qualified; with even one qualifying
        // account it is not listed.
        if (( LocalSettings.DefaultUpdateURL.length() > 0 ) && ( URLList.size() == 0 ))
        {
            TURL turl = new TURL();
            turl.URL=LocalSettings.DefaultUpdateURL;
            turl.AccountName=getResources().getText(R.string.by_default).toString();
            URLList.add(turl);

        }


                    UW_URL_LIST = (ListView)findViewById(R.id.UW_URL_LIST);
        adapter = new AdapterURLListClass(getApplicationContext(), R.layout.url_list_item);

        UW_URL_LIST.setAdapter(adapter);

        // The listener reads UW_UpdateURL when a row is tapped. The field is assigned a few lines
        // later, which is before any tap can happen.
        UW_URL_LIST.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long id)
            {
                TURL contact = URLList.get(position);
                UW_UpdateURL.setText(contact.URL);
            }
        });

        ((TextView) this.findViewById(R.id.UW_ProtocolVersion)).setText(getResources().getText(R.string.ProtocolVersion).toString() + ":" + LocalSettings.VersionClientProtocol);
        ((TextView) this.findViewById(R.id.UW_ClientVersion)).setText(getResources().getText(R.string.ProgramVersion).toString() + ":" + LocalSettings.VersionClientDisplay);

        Bundle extras = getIntent().getExtras();

        // The field starts with the caller's URL, which need not match any listed candidate.
        String URLStr = extras.getString("URL");

        UW_UpdateURL = (EditText)findViewById(R.id.UW_UpdateURL);
        UW_UpdateURL.setText(URLStr);

        Button UW_ButtonUpdate = (Button)findViewById(R.id.UW_ButtonUpdate);
        UW_ButtonUpdate.setOnClickListener(this);

        Button UW_ButtonCancel = (Button)findViewById(R.id.UW_ButtonCancel);
        UW_ButtonCancel.setOnClickListener(this);

        getSupportActionBar().setHomeButtonEnabled(true); // Этот метод включает кнопку, как кнопку возврат назад
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Этот метод показывает пиктограмму домика
        getSupportActionBar().setTitle(getResources().getText(R.string.UpdateProgram).toString()); // Меняем текст для ActionBar

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_update_window, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }

        // With file logging off, only a toast is shown. Otherwise the confirmation dialog opens
        // and handling falls through to the superclass.
        if (id == R.id.menu_update_window_send_log_file) {

            if (!LogUtils.isIsLogToFile())
            {
                Toast.makeText(this, "Error: LOG is disabled!",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            else
            {
                SendLogFile();
            }

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.UW_ButtonUpdate:

                EditText UW_UpdateURL = (EditText)findViewById(R.id.UW_UpdateURL);
                // The field's text is parsed as it stands. If no activity can handle the intent,
                // ActivityNotFoundException brings up the AlertErrorURL message.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(UW_UpdateURL.getText().toString()));
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {

                    LocalSettings.showMessage(getResources().getText(R.string.AlertErrorURL).toString(), this);
                }
                // The screen closes whether or not an activity was found for the URL.
                finish();
                break;

            case R.id.UW_ButtonCancel:
                finish();
                break;

        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.log("onPause ProgramUpdateActivity");
        // currentOnTopActivity is cleared on pause and set on resume, so it refers to this screen
        // only while it is in front.
        LocalSettings.currentOnTopActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume ProgramUpdateActivity");
    }

    private void SendLogFile()
    {
        // Only the Yes button sends the log file; No has no listener and just closes the dialog.
        DialogInterface.OnClickListener Yes_Dialog_Click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                LogUtils.sendLogFile();
                dialog.dismiss();
            }
        };

        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setTitle(getResources().getText(R.string.Warning).toString());
        adb.setMessage(getResources().getText(R.string.QuestionSendLogFile).toString());
        adb.setPositiveButton(getResources().getText(R.string.Yes).toString(), Yes_Dialog_Click);
        adb.setNegativeButton(getResources().getText(R.string.No).toString(), null);
        adb.create().show();
    }

//AdapterURLListClass

    public class AdapterURLListClass extends ArrayAdapter<TURL> {

        public AdapterURLListClass(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return URLList.size();
        }

        @Override
        public TURL getItem(int position) {
            return URLList.get(position);
        }


        /**
         * Scratch references reassigned on each getView call; they hold no per-row state.
         */
        private TextView url_list_item_value;
        private TextView url_list_item_name;


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater layoutInflater;
                layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = layoutInflater.inflate(R.layout.url_list_item, parent, false);
            }

            // Rows come from URLList by position, each showing the account name (or the default
            // label) and its URL.
            final TURL contact = getItem(position);

            if (contact == null) return v;

            url_list_item_name = (TextView) v.findViewById(R.id.url_list_item_name);
            url_list_item_name.setText(contact.AccountName);

            url_list_item_value = (TextView) v.findViewById(R.id.url_list_item_value);
            url_list_item_value.setText(contact.URL);

            return v;

        }

//getView

    }

//end AdapterURLListClass

    private class TURL
    {
        /**
         * One candidate: the label shown in the list and the URL copied into the edit field when
         * its row is tapped.
         */
        String AccountName;
        String URL;
    }

}
