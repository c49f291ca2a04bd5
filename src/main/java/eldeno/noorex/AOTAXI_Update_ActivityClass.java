/*
 * Update screen that offers candidate update addresses, lets the user pick or edit one and opens
 * it with an ACTION_VIEW intent. onCreate builds URLList from the running remote accounts, or
 * falls back to the default address, and AdapterURLListClass reads that list directly. Tapping a
 * row copies its address into the edit field, which starts with the "URL" intent extra. The Update
 * button hands the text to whatever app handles that link and closes the screen. The options menu
 * can also send the debug log file after a confirmation dialog.
 */
package eldeno.noorex;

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

public class AOTAXI_Update_ActivityClass extends AppCompatActivity implements View.OnClickListener
{
    /**
     * One list row: the address and the account name shown beside it.
     */
    private class TURL
    {
        String URL;
        String AccountName;
    }
    AdapterURLListClass adapter;
    /**
     * Built once in onCreate; the adapter and the row-click listener both index into it by
     * position.
     */
    private List<TURL> URLList = null;
    private ListView UW_URL_LIST = null;
    private EditText UW_UpdateURL = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (!EldeNoSettings.isScreenRotate)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // --------------------------------------------------

        setContentView(R.layout.update_window);


        URLList = new ArrayList<>();
        for (int i = 0; i < EldeNoSettings.Accounts.size(); i++)
        {
            DriverAccount Acc = EldeNoSettings.Accounts.get(i);
            // An account qualifies only if it is enabled, not local, its thread has started and it
            // has a non-empty server address.
            if ( (Acc.isEnabled) && (!Acc.isLocal) && (Acc.isThreadStart) && (Acc.JServerURLStr.length() != 0) )
            {
                TURL pURL = new TURL();
                pURL.URL = Acc.JServerURLStr;
                pURL.AccountName = Acc.AccountName;
                URLList.add(pURL);
            }
        }

        // The default address is used only as a fallback when no account qualifies and the default
        // itself is non-empty; otherwise the list stays empty.
        if ( (EldeNoSettings.DefaultUpdateURL.length() > 0) && (URLList.size() == 0) )
        {
            TURL pURL = new TURL();
            pURL.URL = EldeNoSettings.DefaultUpdateURL;
            pURL.AccountName = getResources().getText(R.string.by_default).toString();
            URLList.add(pURL);
        }

        // ---- Обработка нажатия на строку списка адресов обновления ----
        UW_URL_LIST = (ListView) findViewById(R.id.UW_URL_LIST);
        adapter = new AdapterURLListClass(getApplicationContext(), R.layout.url_list_item);
        UW_URL_LIST.setAdapter(adapter);
        // Taps can only arrive after onCreate returns, so UW_UpdateURL, assigned further down, is
        // set by then.
        UW_URL_LIST.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                TURL pURL = URLList.get(position);
                UW_UpdateURL.setText(pURL.URL);
            }
        });
        //------ START -------------
        TextView UW_ProtocolVersion = (TextView) findViewById(R.id.UW_ProtocolVersion);
        UW_ProtocolVersion.setText(getResources().getText(R.string.ProtocolVersion).toString() + ":" + EldeNoSettings.VersionClientProtocol);
        TextView UW_ClientVersion = (TextView) findViewById(R.id.UW_ClientVersion);
        UW_ClientVersion.setText(getResources().getText(R.string.ProgramVersion).toString() + ":" + EldeNoSettings.VersionClientDisplay);

        //--------------------------------
        String URL = this.getIntent().getExtras().getString("URL");

        UW_UpdateURL = (EditText) findViewById(R.id.UW_UpdateURL);
        UW_UpdateURL.setText(URL);
        // == Кнопки ==
        Button UW_ButtonUpdate = (Button) findViewById(R.id.UW_ButtonUpdate);  //Update
        UW_ButtonUpdate.setOnClickListener(this);
        Button UW_ButtonCancel = (Button) findViewById(R.id.UW_ButtonCancel);  //Cancel
        UW_ButtonCancel.setOnClickListener(this);
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getText(R.string.UpdateProgram).toString());
    }
    /** initiate menu */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_update_window, menu);
        return true;
    }
    /** actions on menu selected */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // The up arrow behaves like back and simply finishes.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_update_window_send_log_file:
                // When debug logging is off or no log file exists, a toast explains it and the
                // item is consumed without showing a dialog.
                if ( (!EldeNoSettings.isLogDebug) || (EldeNoSettings.pLogFile == null) ) {
                    Toast.makeText(this, "Error: LOG is disabled!", Toast.LENGTH_SHORT).show();
                    return true;
                }
                // After the dialog opens, break falls through to the superclass call, whose return
                // value becomes the result.
                SendLogFile(); break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.UW_ButtonUpdate:
            {
                EditText UW_UpdateURL = (EditText) findViewById(R.id.UW_UpdateURL);
                // The typed text is parsed as it is. If no installed app can open it, an error
                // message is shown instead.
                Intent updateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(UW_UpdateURL.getText().toString()));
                try {startActivity(updateIntent);}
                catch (ActivityNotFoundException e) {
                    EldeNoSettings.ShowMessage(getResources().getText(R.string.AlertErrorURL).toString(), this);
                }
                // The activity finishes whether or not an app accepted the link.
                finish();
            }break;

            case R.id.UW_ButtonCancel: {
                finish();
            }break;
        }
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }
    // ============== onPause ==============================================================
    @Override
    protected void onPause()
    {
        super.onPause();
        // Unlike the tariff screen, debug output here is also gated on isPrintDebug.
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause AOTAXI_Update_ActivityClass");
        EldeNoSettings.currentOnTopActivity = null;
    }
    // ============== onResume =============================================================
    @Override
    protected void onResume()
    {
        super.onResume();
        EldeNoSettings.currentOnTopActivity = this;
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume AOTAXI_Update_ActivityClass");
    }
    // ==== Диалоговое окно для подтверждения отправки log-файла =============
    private void SendLogFile()
    {
        // Yes passes this activity to the log file's SendFile and closes the dialog; No has no
        // listener, so the dialog just closes.
        AlertDialog ADSendFile = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getResources().getText(R.string.Warning).toString())
                .setMessage(getResources().getText(R.string.QuestionSendLogFile).toString())
                .setPositiveButton(getResources().getText(R.string.Yes).toString(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        EldeNoSettings.pLogFile.SendFile(AOTAXI_Update_ActivityClass.this);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getResources().getText(R.string.No).toString(), null)
                .create();
        ADSendFile.show();
    }
    //*******************************************************************
    //*******************************************************************
    //**** Адаптер списка адресов обновления
    //*******************************************************************
    public class AdapterURLListClass extends ArrayAdapter<TURL>
    {
        /**
         * These fields only hold the views of the row last bound; each getView call looks them up
         * again.
         */
        private TextView url_list_item_name;
        private TextView url_list_item_value;

        public AdapterURLListClass(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        //---- КОЛИЧЕСТВО ЭЛЕМЕНТОВ В СПИСКЕ В АДАПТЕРЕ ----
        public int getCount()
        {
            return URLList.size();
        }
        //---- ВОЗВРАЩАЕМ ЭЛЕМЕНТ СО СПИСКА ПО ПОЗИЦИИ В АДАПТЕРЕ ----
        public TURL getItem(int index)
        {
            return URLList.get(index);
        }
        //----	ЗАПОЛНЯЕМ ВИД НЕОБХОДИМЫМИ ДАННЫМИ  ----
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused, and their text views are rebound each time because no
            // holder is cached.
            View row = convertView;
            if (row == null) {
                //	ПОЛУЧАЕМ ИНФОРМЕР НА СОЗДАНИЕ СТРОКИ ---
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                //----	ИНФЛЕЙТИМ И ВОЗРАЩАЕМ РЕЗУЛЬТИРУЮЩИЙ ВИД ----
                row = inflater.inflate(R.layout.url_list_item, parent, false);
            }
            //--- ПОЛУЧАЕМ РАБОЧИЙ ЭЛЕМЕНТ ----
            TURL pURL = getItem(position);
            // A null entry leaves the row with whatever text it had before.
            if(pURL != null)
            {
                url_list_item_name  = (TextView) row.findViewById(R.id.url_list_item_name);
                url_list_item_name.setText(pURL.AccountName);
                url_list_item_value  = (TextView) row.findViewById(R.id.url_list_item_value);
                url_list_item_value.setText(pURL.URL);
            }
            return row;
        }//END OF GET VIEW()
    }//END CLASS AdapterURLListClass
}
