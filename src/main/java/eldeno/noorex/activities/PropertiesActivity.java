/*
 * Shows a settings screen that loads current values from LocalSettings, AccountsManager and
 * LogUtils into checkboxes, spinners, radio buttons and font-size counters, and lets the user
 * change them. All changes stay in widgets and working fields until Save; only then are they
 * written back to those static holders, persisted with LocalSettings.saveSettings and followed by
 * a reload of the audio. Cancel and Back close the screen without writing anything. Preview
 * buttons play the sound chosen in a spinner through one shared MediaPlayer. Picking the YANDEX
 * map type also checks whether a matching navigation app can handle a route intent.
 */
package eldeno.noorex.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.LoginType;
import eldeno.noorex.models.MapType;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

/**
 * Registered as the click listener for the save, cancel, sound preview, font plus/minus and radio
 * buttons, so onClick dispatches on the view id.
 */
public class PropertiesActivity extends Activity implements View.OnClickListener{

    /**
     * The six sound spinners share one adapter. A selected position is used directly as the sound
     * key passed to LocalSettings.sndGetResourceIdBykey and sndSetIdByName.
     */
    private Spinner spinnerSndMsgIn = null;
    private Spinner spinnerSndMsgOut = null;
    private Spinner spinnerSndOrderNew = null;
    private Spinner spinnerSndOrderNewFree = null;
    private Spinner spinnerSndOrderUpdate = null;
    private Spinner spinnerSndIncomingOrder = null;
    /**
     * Lists the names of osmdroid tile sources in TileSourceFactory order. The chosen name is
     * saved as LocalSettings.MapProviderName.
     */
    private Spinner pMapProvider = null;

    /**
     * Holds only the most recent preview sound. It is released before a new one is created and
     * again in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    private ImageButton propButtonFontGeoP = null;
    private ImageButton propButtonFontGeoM = null;
    private EditText propFontGeo = null;
    private TextView propLabelFontGeo = null;
    /**
     * Working copies of the font sizes: the plus and minus buttons change them and Save copies
     * them into LocalSettings. The initial values here are replaced in onCreate.
     */
    private int propFontGeoInt = 15;

    private CheckBox isSaveGPXFiles = null;
    private CheckBox isLogDebug = null;
    private CheckBox isSOSButtonOnMainActivity = null;
    private CheckBox isShowOverlayTaximeter = null;


    private ImageButton propButtonFontAddressP = null;
    private ImageButton propButtonFontAddressM = null;
    private EditText propFontAddress = null;
    private TextView propLabelFontAddress = null;
    private int propFontAddressInt = 8;
    private ImageButton propButtonFontPriceP = null;
    private ImageButton propButtonFontPriceM = null;
    private EditText propFontPrice = null;
    private TextView propLabelFontPrice = null;
    private int propFontPriceInt = 15;
    private ImageButton propButtonFontListViewP = null;
    private ImageButton propButtonFontListViewM = null;
    private EditText propFontListView = null;
    private TextView propLabelFontListView = null;
    /**
     * Has no initializer and is 0 until onCreate loads LocalSettings.PropFontListView.
     */
    private int propFontListViewInt;

    private RadioButton mapType0 = null;
    private RadioButton mapType1 = null;
    private RadioButton mapType2 = null;
    private RadioButton loginToServerBase = null;
    private RadioButton loginToServerQR = null;


    private CheckBox isSoundEnabledConnect = null;

    /**
     * Pending choices from the radio buttons. They reach LocalSettings and AccountsManager only
     * when Save is pressed.
     */
    private MapType mapTypeSelected = MapType.OPENSTREETMAP;
    private LoginType loginToServerSelected = LoginType.PASSWORD;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.properties);
        // These checkboxes are local here and are looked up again by id on Save. The others are
        // kept in fields.
        CheckBox isScreenRotate = (CheckBox) findViewById(R.id.isScreenRotate);
        isScreenRotate.setChecked(LocalSettings.isScreenRotate);
        CheckBox isVibro = (CheckBox) findViewById(R.id.isVibro);
        isVibro.setChecked(LocalSettings.isVibro);
        CheckBox isGPSEnabled = (CheckBox) findViewById(R.id.isGPSEnabled);
        isGPSEnabled.setChecked(LocalSettings.isGPSEnabled);
        CheckBox isFullScreen = (CheckBox) findViewById(R.id.isFullScreen);
        isFullScreen.setChecked(LocalSettings.isFullScreen);
        isSoundEnabledConnect = (CheckBox) findViewById(R.id.isSoundEnabledConnect);
        isSoundEnabledConnect.setChecked(LocalSettings.isSoundEnabledConnect);
        isLogDebug = (CheckBox) findViewById(R.id.isLogToFile);
        isLogDebug.setChecked(LogUtils.isIsLogToFile());
        isSOSButtonOnMainActivity = (CheckBox) findViewById(R.id.isSOSButtonOnMainActivity);
        isSOSButtonOnMainActivity.setChecked(LocalSettings.isSOSButtonOnMainActivity);
        isShowOverlayTaximeter = (CheckBox)findViewById(R.id.isShowOverlayTaximeter);
        isShowOverlayTaximeter.setChecked(LocalSettings.isShowOverlayTaximeter);
        isSaveGPXFiles = (CheckBox)findViewById(R.id.isSaveGPXFiles);
        isSaveGPXFiles.setChecked(LocalSettings.isSaveGPXFiles);
        // Country is a free-text field, saved exactly as typed, including an empty string.
        EditText Country = (EditText) findViewById(R.id.Country);
        Country.setText(LocalSettings.country);

        Button ok = (Button) findViewById(R.id.PropButtonSave);
        ok.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.PropButtonCancel);
        cancel.setOnClickListener(this);


        // Puts the initial focus on the first checkbox rather than on one of the text fields.
        isScreenRotate.setFocusableInTouchMode(true);
        isScreenRotate.requestFocus();

        // Builds the display names from the first WAV_COUNT entries of soundNamesLng, so list
        // position i corresponds to sound key i.
        List<String> list = new ArrayList<>();
        for(int i = 0; i < LocalSettings.WAV_COUNT; i++) list.add(LocalSettings.soundNamesLng[i]);
        ArrayAdapter<String> adapter;

        // The same adapter instance backs all six sound spinners, so each spinner offers the same
        // list.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSndMsgIn = (Spinner) findViewById(R.id.PSpinnerSndMsgIn);
        spinnerSndMsgIn.setAdapter(adapter);
        // Each spinner starts at the key stored under its name, for example "SndMsgIn". That value
        // must be a valid position in the list.
        spinnerSndMsgIn.setSelection(LocalSettings.sndGetIdByName("SndMsgIn"));
        ImageButton playSndMsgIn = (ImageButton) findViewById(R.id.PButtonSndMsgIn);
        playSndMsgIn.setOnClickListener(this);
        spinnerSndMsgOut = (Spinner) findViewById(R.id.PSpinnerSndMsgOut);
        spinnerSndMsgOut.setAdapter(adapter);
        spinnerSndMsgOut.setSelection(LocalSettings.sndGetIdByName("SndMsgOut"));
        ImageButton playSndMsgOut = (ImageButton) findViewById(R.id.PButtonSndMsgOut);
        playSndMsgOut.setOnClickListener(this);
        spinnerSndOrderNew = (Spinner) findViewById(R.id.PSpinnerSndOrderNew);
        spinnerSndOrderNew.setAdapter(adapter);
        spinnerSndOrderNew.setSelection(LocalSettings.sndGetIdByName("SndOrderNew"));
        ImageButton playSndOrderNew = (ImageButton) findViewById(R.id.PButtonSndOrderNew);
        playSndOrderNew.setOnClickListener(this);
        spinnerSndOrderNewFree = (Spinner) findViewById(R.id.PSpinnerSndOrderNewFree);
        spinnerSndOrderNewFree.setAdapter(adapter);
        spinnerSndOrderNewFree.setSelection(LocalSettings.sndGetIdByName("SndOrderNewFree"));
        ImageButton playSndOrderNewFree = (ImageButton) findViewById(R.id.PButtonSndOrderNewFree);
        playSndOrderNewFree.setOnClickListener(this);
        spinnerSndOrderUpdate = (Spinner) findViewById(R.id.PSpinnerSndOrderUpdate);
        spinnerSndOrderUpdate.setAdapter(adapter);
        spinnerSndOrderUpdate.setSelection(LocalSettings.sndGetIdByName("SndOrderUpdate"));
        ImageButton playSndOrderUpdate = (ImageButton) findViewById(R.id.PButtonSndOrderUpdate);
        playSndOrderUpdate.setOnClickListener(this);
        spinnerSndIncomingOrder = (Spinner) findViewById(R.id.PSpinnerSndIncomingOrder);
        spinnerSndIncomingOrder.setAdapter(adapter);
        spinnerSndIncomingOrder.setSelection(LocalSettings.sndGetIdByName("SndIncomingOrder"));
        ImageButton playSndIncomingOrder = (ImageButton) findViewById(R.id.PButtonSndIncomingOrder);
        playSndIncomingOrder.setOnClickListener(this);

        ArrayList<String> provlist = new ArrayList<>();

        // If the saved provider name matches no tile source, provId stays 0 and the first source is
        // preselected. If several names match, the last one wins.
        int provId = 0;
        // Positions in provlist match indexes in tileSources, so provId can be passed straight to
        // setSelection.
        List<ITileSource> tileSources = TileSourceFactory.getTileSources();
        for (int i = 0; i < tileSources.size(); i++)    {
            provlist.add(tileSources.get(i).name());
            if (LocalSettings.MapProviderName.equals(tileSources.get(i).name()))    {
                provId = i;
            }
        }

        ArrayAdapter<String> provadapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, provlist);

        provadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        pMapProvider = (Spinner) findViewById(R.id.PMapProvider);
        pMapProvider.setAdapter(provadapter);
        pMapProvider.setSelection(provId);

        propButtonFontGeoP = (ImageButton) findViewById(R.id.PropButtonFontGeoP);
        propButtonFontGeoP.setOnClickListener(this);

        // The geo label is previewed in scaled pixels (SP). The price, list and address labels
        // below use millimetres (MM), so equal numbers give very different sizes.
        propFontGeoInt = LocalSettings.PropFontGeo;
        propFontGeo = (EditText) findViewById(R.id.PropFontGeo);
        propFontGeo.setText(Integer.toString(propFontGeoInt));
        propLabelFontGeo = (TextView) findViewById(R.id.PropLabelFontGeo);
        propLabelFontGeo.setTextSize(TypedValue.COMPLEX_UNIT_SP, propFontGeoInt);

        propButtonFontGeoM = (ImageButton) findViewById(R.id.PropButtonFontGeoM);
        propButtonFontGeoM.setOnClickListener(this);

        propButtonFontPriceP = (ImageButton) findViewById(R.id.PropButtonFontPriceP);
        propButtonFontPriceP.setOnClickListener(this);

        propFontPriceInt = LocalSettings.PropFontPrice;
        propFontPrice = (EditText) findViewById(R.id.PropFontPrice);
        propFontPrice.setText(Integer.toString(propFontPriceInt));
        propLabelFontPrice = (TextView) findViewById(R.id.PropLabelFontPrice);
        propLabelFontPrice.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontPriceInt);

        propButtonFontPriceM = (ImageButton) findViewById(R.id.PropButtonFontPriceM);
        propButtonFontPriceM.setOnClickListener(this);


        propButtonFontListViewP = (ImageButton) findViewById(R.id.PropButtonFontListViewP);
        propButtonFontListViewP.setOnClickListener(this);

        propFontListViewInt = LocalSettings.PropFontListView;
        propFontListView = (EditText) findViewById(R.id.PropFontListView);
        propFontListView.setText(Integer.toString(propFontListViewInt));
        propLabelFontListView = (TextView) findViewById(R.id.PropLabelFontListView);
        propLabelFontListView.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontListViewInt);

        propButtonFontListViewM = (ImageButton) findViewById(R.id.PropButtonFontListViewM);
        propButtonFontListViewM.setOnClickListener(this);

        propButtonFontAddressP = (ImageButton) findViewById(R.id.PropButtonFontAddressP);
        propButtonFontAddressP.setOnClickListener(this);

        propFontAddressInt = LocalSettings.PropFontAddress;
        propFontAddress = (EditText) findViewById(R.id.PropFontAddress);
        propFontAddress.setText(Integer.toString(propFontAddressInt));
        propLabelFontAddress = (TextView) findViewById(R.id.PropLabelFontAddress);
        propLabelFontAddress.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontAddressInt);

        propButtonFontAddressM = (ImageButton) findViewById(R.id.PropButtonFontAddressM);
        propButtonFontAddressM.setOnClickListener(this);

        mapType0 = (RadioButton) findViewById(R.id.MapType0);
        mapType0.setOnClickListener(this);
        mapType1 = (RadioButton) findViewById(R.id.MapType1);
        mapType1.setOnClickListener(this);
        mapType2 = (RadioButton) findViewById(R.id.MapType2);
        mapType2.setOnClickListener(this);
        // Starts the pending choice from the stored value, so pressing Save without touching the
        // radios keeps the map type.
        mapTypeSelected = LocalSettings.mapType;

        // Only the radio for the stored type is checked. A value that matches none of these cases
        // leaves all three unchecked.
        switch (LocalSettings.mapType)  {
            case NOMAP:
                mapType0.setChecked(true);
                break;
            case OPENSTREETMAP:
                mapType1.setChecked(true);
                break;
            case YANDEX:
                mapType2.setChecked(true);
                break;
        }

        loginToServerBase = (RadioButton) findViewById(R.id.LoginToServerBase);
        loginToServerBase.setOnClickListener(this);
        loginToServerQR = (RadioButton) findViewById(R.id.LoginToServerQR);
        loginToServerQR.setOnClickListener(this);

        // Same pattern as the map type: the pending login type starts as the current
        // AccountsManager value and the matching radio is checked.
        loginToServerSelected = AccountsManager.loginToServerType;

        switch (loginToServerSelected) {
            case PASSWORD:
                loginToServerBase.setChecked(true);
                break;
            case QR:
                loginToServerQR.setChecked(true);
                break;
        }

    }

    /**
     * Handles every clickable control in one switch on the view id. Preview, font and radio cases
     * only update the screen or the pending fields; only Cancel and Save end the activity.
     */
    @Override
    public void onClick(View v) {
        int sndId;
        switch (v.getId())  {
            case R.id.PButtonSndMsgIn:
                // The previous player is released before a new one is created, so each preview
                // replaces the last one instead of piling up players.
                if (this.mediaPlayer != null)   {
                    this.mediaPlayer.release();
                }
                sndId = spinnerSndMsgIn.getSelectedItemPosition();
                // getSelectedItemPosition returns -1 when nothing is selected, for example when
                // the adapter is empty. In that case no sound is played.
                if(sndId == -1) break;
                // MediaPlayer.create returns null if the resource cannot be prepared, which is why
                // start is guarded.
                this.mediaPlayer = MediaPlayer.create(this, LocalSettings.sndGetResourceIdBykey(sndId));
                if(this.mediaPlayer!= null) {
                    this.mediaPlayer.start();
                }
                break;
            case R.id.PButtonSndMsgOut:
                if (this.mediaPlayer != null)   {
                    this.mediaPlayer.release();
                }
                sndId = spinnerSndMsgOut.getSelectedItemPosition();
                if(sndId == -1) break;
                this.mediaPlayer = MediaPlayer.create(this, LocalSettings.sndGetResourceIdBykey(sndId));
                if(this.mediaPlayer!= null) {
                    this.mediaPlayer.start();
                }
                break;
            case R.id.PButtonSndOrderNew:
                if (this.mediaPlayer != null)   {
                    this.mediaPlayer.release();
                }
                sndId = spinnerSndOrderNew.getSelectedItemPosition();
                if(sndId == -1) break;
                this.mediaPlayer = MediaPlayer.create(this, LocalSettings.sndGetResourceIdBykey(sndId));
                if(this.mediaPlayer!= null) {
                    this.mediaPlayer.start();
                }
                break;
            case R.id.PButtonSndOrderNewFree:
                if (this.mediaPlayer != null)   {
                    this.mediaPlayer.release();
                }
                sndId = spinnerSndOrderNewFree.getSelectedItemPosition();
                if(sndId == -1) break;
                this.mediaPlayer = MediaPlayer.create(this, LocalSettings.sndGetResourceIdBykey(sndId));
                if(this.mediaPlayer!= null) {
                    this.mediaPlayer.start();
                }
                break;
            case R.id.PButtonSndOrderUpdate:
                if (this.mediaPlayer != null)   {
                    this.mediaPlayer.release();
                }
                sndId = spinnerSndOrderUpdate.getSelectedItemPosition();
                if(sndId == -1) break;
                this.mediaPlayer = MediaPlayer.create(this, LocalSettings.sndGetResourceIdBykey(sndId));
                if(this.mediaPlayer!= null) {
                    this.mediaPlayer.start();
                }
                break;
            case R.id.PButtonSndIncomingOrder:
                if (this.mediaPlayer != null)   {
                    this.mediaPlayer.release();
                }
                sndId = spinnerSndIncomingOrder.getSelectedItemPosition();
                if(sndId == -1) break;
                this.mediaPlayer = MediaPlayer.create(this, LocalSettings.sndGetResourceIdBykey(sndId));
                if(this.mediaPlayer!= null) {
                    this.mediaPlayer.start();
                }
                break;
            // Plus has no upper bound. Each press updates the shown number and the preview label's
            // text size together.
            case R.id.PropButtonFontGeoP:
                propFontGeoInt++;
                propFontGeo.setText(Integer.toString(propFontGeoInt));
                propLabelFontGeo.setTextSize(TypedValue.COMPLEX_UNIT_SP, propFontGeoInt);
                break;
            case R.id.PropButtonFontGeoM:
                // The check runs before the decrement, so the lowest reachable value is 4: at 5 a
                // press gives 4, at 4 nothing changes.
                if(propFontGeoInt < 5) break;
                propFontGeoInt--;
                propFontGeo.setText(Integer.toString(propFontGeoInt));
                propLabelFontGeo.setTextSize(TypedValue.COMPLEX_UNIT_SP, propFontGeoInt);
                break;
            case R.id.PropButtonFontListViewP:
                propFontListViewInt++;
                propFontListView.setText(Integer.toString(propFontListViewInt));
                propLabelFontListView.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontListViewInt);
                break;
            case R.id.PropButtonFontListViewM:
                // Same pattern with threshold 2, so the list view size cannot go below 1 through
                // this button. The address size below follows the same rule.
                if(propFontListViewInt < 2) break;
                propFontListViewInt--;
                propFontListView.setText(Integer.toString(propFontListViewInt));
                propLabelFontListView.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontListViewInt);
                break;
            case R.id.PropButtonFontAddressP:
                propFontAddressInt++;
                propFontAddress.setText(Integer.toString(propFontAddressInt));
                propLabelFontAddress.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontAddressInt);
                break;
            case R.id.PropButtonFontAddressM:
                if(propFontAddressInt < 2) break;
                propFontAddressInt--;
                propFontAddress.setText(Integer.toString(propFontAddressInt));
                propLabelFontAddress.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontAddressInt);
                break;
            case R.id.PropButtonFontPriceP:
                propFontPriceInt++;
                propFontPrice.setText(Integer.toString(propFontPriceInt));
                propLabelFontPrice.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontPriceInt);
                break;
            case R.id.PropButtonFontPriceM:
                // Threshold 11 keeps the price size at 10 or more: at 11 a press gives 10, at 10
                // it stops.
                if(propFontPriceInt < 11) break;
                propFontPriceInt--;
                propFontPrice.setText(Integer.toString(propFontPriceInt));
                propLabelFontPrice.setTextSize(TypedValue.COMPLEX_UNIT_MM, propFontPriceInt);
                break;
            // Radio clicks only record the choice. The radio group itself updates which button is
            // shown as checked.
            case R.id.MapType0:
                mapTypeSelected = MapType.NOMAP;
                break;
            case R.id.MapType1:
                mapTypeSelected = MapType.OPENSTREETMAP;
                break;
            // Choosing this type also runs CheckYandexNavi, which may open the store page. The
            // selection is kept whether or not the app is found.
            case R.id.MapType2:
                mapTypeSelected = MapType.YANDEX;
                CheckYandexNavi();
                break;
            case R.id.LoginToServerBase:
                loginToServerSelected = LoginType.PASSWORD;
                break;
            case R.id.LoginToServerQR:
                loginToServerSelected = LoginType.QR;
                break;
            // Closes the screen without writing any setting, so every pending change is dropped.
            case R.id.PropButtonCancel:
                this.setResult(RESULT_CANCELED);
                this.finish();
                break;
            // Copies every widget and pending value into the static settings, then persists and
            // reloads. The font sizes come from the counters, not from text typed into the number
            // boxes.
            case R.id.PropButtonSave:
                CheckBox isScreenRotate = (CheckBox) findViewById(R.id.isScreenRotate);
                LocalSettings.isScreenRotate = isScreenRotate.isChecked();
                CheckBox isVibro = (CheckBox) findViewById(R.id.isVibro);
                LocalSettings.isVibro = isVibro.isChecked();
                LocalSettings.isSoundEnabledConnect = isSoundEnabledConnect.isChecked();
                CheckBox isGPSEnabled = (CheckBox) findViewById(R.id.isGPSEnabled);
                LocalSettings.isGPSEnabled = isGPSEnabled.isChecked();
                CheckBox isFullScreen = (CheckBox) findViewById(R.id.isFullScreen);
                LocalSettings.isFullScreen = isFullScreen.isChecked();
                LocalSettings.isSaveGPXFiles = isSaveGPXFiles.isChecked();
                LogUtils.setIsLogToFile(isLogDebug.isChecked());
                LocalSettings.isSOSButtonOnMainActivity = isSOSButtonOnMainActivity.isChecked();
                LocalSettings.isShowOverlayTaximeter = isShowOverlayTaximeter.isChecked();
                EditText Country = (EditText) findViewById(R.id.Country);
                LocalSettings.country = Country.getText().toString();
                // A sound is overwritten only when its spinner has a selection. Otherwise the
                // previously stored key is kept.
                sndId = spinnerSndMsgIn.getSelectedItemPosition();
                if(sndId != -1) LocalSettings.sndSetIdByName("SndMsgIn", sndId);
                sndId = spinnerSndMsgOut.getSelectedItemPosition();
                if(sndId != -1) LocalSettings.sndSetIdByName("SndMsgOut", sndId);
                sndId = spinnerSndOrderNew.getSelectedItemPosition();
                if(sndId != -1) LocalSettings.sndSetIdByName("SndOrderNew", sndId);
                sndId = spinnerSndOrderNewFree.getSelectedItemPosition();
                if(sndId != -1) LocalSettings.sndSetIdByName("SndOrderNewFree", sndId);
                sndId = spinnerSndOrderUpdate.getSelectedItemPosition();
                if(sndId != -1) LocalSettings.sndSetIdByName("SndOrderUpdate", sndId);
                sndId = spinnerSndIncomingOrder.getSelectedItemPosition();
                if(sndId != -1) LocalSettings.sndSetIdByName("SndIncomingOrder", sndId);
                // getSelectedItem is null when the provider list is empty, in which case the old
                // provider name stays.
                String id = (String) pMapProvider.getSelectedItem();
                if(id != null) LocalSettings.MapProviderName = id;

                LocalSettings.mapType = mapTypeSelected;

                // Side effects happen only when the login type actually changes to QR: TCP threads
                // are stopped first, then the driver account list is emptied. A change back to
                // PASSWORD only updates the type.
                LoginType loginType = AccountsManager.loginToServerType;
                if(loginType != loginToServerSelected) {
                    if(loginToServerSelected.equals(LoginType.QR)) {
                        AccountsManager.stopTCPThreads();
                        AccountsManager.driverAccountList.clear();
                    }
                }

                AccountsManager.loginToServerType = loginToServerSelected;

                // Font sizes are assigned before saveSettings so that they are included in what it
                // persists.
                LocalSettings.PropFontGeo = propFontGeoInt;
                LocalSettings.PropFontPrice = propFontPriceInt;
                LocalSettings.PropFontListView = propFontListViewInt;
                LocalSettings.PropFontAddress = propFontAddressInt;
                // Settings are saved before loadAudio runs so it sees the newly chosen sound keys.
                // The reinit flag is raised before returning RESULT_OK.
                LocalSettings.saveSettings(this);
                LocalSettings.loadAudio(this);
                LocalSettings.ReInitMainActivity = true;
                this.setResult(RESULT_OK);
                finish();
                break;
        }
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED, just as with the
     * Cancel button.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * Releases the preview player so a sound started here does not outlive the screen.
     */
    @Override
    protected void onDestroy() {
        if (this.mediaPlayer != null)   {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()    {
        super.onPause();
        LogUtils.log("onPause PropertiesActivity");
        LocalSettings.currentOnTopActivity = null;
    }
    @Override
    protected void onResume() {
        super.onResume();
        LocalSettings.currentOnTopActivity = this;
        LogUtils.log("onResume PropertiesActivity");
        // If a fake GPS has been flagged, the screen closes as soon as it becomes visible, so
        // nothing can be saved.
        if(AccountsManager.isGPSFakeDetected)  {
            this.finish();
        }
    }

    /**
     * Asks PackageManager for activities in the navigation app's package that accept its
     * route-building action. If none are found, it tries to open that app's store page instead;
     * the current map type choice is not changed.
     */
    void CheckYandexNavi() {
        final PackageManager packageManager = getPackageManager();
        // Limiting the intent to one package makes the query report only that app's handlers, not
        // other apps with the same action.
        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        // An empty or null result is treated as "not installed". In that case the market: URI is
        // opened, usually in a store app.
        if (list == null || list.size() == 0) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            // If no app handles market: links, startActivity throws ActivityNotFoundException.
            // That is caught and shown as a long toast instead of crashing.
            intent1.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
            try {
                startActivity(intent1);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Error: ru.yandex.yandexnavi not found", Toast.LENGTH_LONG).show();
            }

        }
        // Logged every time the method runs, whether or not the app was found.
        LogUtils.log("CheckYandexNavi yandexnavi");
    }

}
