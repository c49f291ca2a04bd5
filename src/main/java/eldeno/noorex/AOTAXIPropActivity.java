/*
 * Shows the app's settings screen and writes the chosen values back to the shared static
 * EldeNoSettings state. onCreate fills the checkboxes, the six sound spinners, the map tile
 * provider spinner, the font steppers and two radio groups from EldeNoSettings. onClick keeps each
 * later choice in this activity's own fields or widgets, previews sounds, and on Save copies
 * everything back, persists it and flags the main screen to reinitialise. The lifecycle methods
 * record whether this screen is on top, release the preview player, and close the screen when a
 * fake GPS flag is set.
 */
package eldeno.noorex;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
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

/**
 * Settings screen. onCreate copies EldeNoSettings into the widgets and fields, edits stay local,
 * and EldeNoSettings is only written when Save is pressed.
 */
public class AOTAXIPropActivity extends Activity implements View.OnClickListener {


	/**
	 * The six sound spinners share one adapter, so a spinner position is the sound index passed to
	 * SndSetIdByName on save and to SndGetResourceIdBykey for preview.
	 */
	private Spinner SpinnerSndMsgIn=null;
	private Spinner SpinnerSndMsgOut=null;
	private Spinner SpinnerSndOrderNew=null;
	private Spinner SpinnerSndOrderNewFree=null;
	private Spinner SpinnerSndOrderUpdate=null;
	private Spinner SpinnerSndIncomingOrder=null;
	/**
	 * Lists the names of the osmdroid tile sources; the selected name, not its index, is what Save
	 * stores.
	 */
	private Spinner PMapProvider=null;
	/**
	 * The single preview player; each preview releases the previous one before creating a new one,
	 * and onDestroy releases the last.
	 */
	private MediaPlayer mp = null;
	/**
	 * The EditText fields of each font stepper only display the matching int field; Save reads the
	 * int, so text typed into them is ignored.
	 */
	private ImageButton PropButtonFontGeoP = null;
	private ImageButton PropButtonFontGeoM = null;
	private EditText PropFontGeo =null;
	private TextView PropLabelFontGeo=null;
	/**
	 * These checkboxes are held as fields and read directly on Save, while isScreenRotate,
	 * isVibro, isGPSEnabled, isFullScreen and Country are looked up again with findViewById.
	 */
	private CheckBox isSaveGPXFiles =null;
	private CheckBox isLogDebug =null;
	private CheckBox isSOSButtonOnMainActivity =null;


	/**
	 * The initial values of the font ints are replaced from EldeNoSettings in onCreate before any
	 * button can change them.
	 */
	private int PropFontAddressInt = 8;
	private ImageButton PropButtonFontAddressP = null;
	private ImageButton PropButtonFontAddressM = null;
	private EditText PropFontAddress =null;
	private TextView PropLabelFontAddress=null;

	private int PropFontGeoInt = 15;
	private ImageButton PropButtonFontPriceP = null;
	private ImageButton PropButtonFontPriceM = null;
	private EditText PropFontPrice =null;
	private TextView PropLabelFontPrice =null;

	private ImageButton PropButtonFontListViewP = null;
	private ImageButton PropButtonFontListViewM = null;
	private EditText PropFontListView =null;
	private TextView PropLabelFontListView=null;
	/**
	 * Has no initializer, so it is 0 until onCreate copies EldeNoSettings.PropFontListView into
	 * it.
	 */
	private int PropFontListViewInt ;

	/**
	 * Clicking a map-type radio button only changes MapTypeSelected; EldeNoSettings.MapType is
	 * written on Save.
	 */
	private RadioButton MapType0=null;
	private RadioButton MapType1=null;
	private RadioButton MapType2=null;

	private RadioButton LoginToServerBase =null;
	private RadioButton LoginToServerQR =null;

	private CheckBox isSoundEnabledConnect =null;

	/**
	 * Working copy of the map type (0, 1 or 2), written to EldeNoSettings.MapType on Save.
	 */
	private int MapTypeSelected=0;
	private int PropFontPriceInt = 15;

	/**
	 * Working copy of the login type: 0 for LoginToServerBase, 1 for LoginToServerQR.
	 */
	private int LoginToServerSelected = 0;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, otherwise those lookups find no
        // views.
        setContentView(R.layout.properties);


        // Local checkbox variables are enough here because Save looks these views up again by id.
        CheckBox isScreenRotate = (CheckBox)findViewById(R.id.isScreenRotate);
        isScreenRotate.setChecked(EldeNoSettings.isScreenRotate);

        CheckBox isVibro =(CheckBox)findViewById(R.id.isVibro);
        isVibro.setChecked(EldeNoSettings.isVibro);

        CheckBox isGPSEnabled =(CheckBox)findViewById(R.id.isGPSEnabled);
        isGPSEnabled.setChecked(EldeNoSettings.isGPSEnabled);

        CheckBox isFullScreen =(CheckBox)findViewById(R.id.isFullScreen);
        isFullScreen.setChecked(EldeNoSettings.isFullScreen);

        isSoundEnabledConnect =(CheckBox)findViewById(R.id.isSoundEnabledConnect);
        isSoundEnabledConnect.setChecked(EldeNoSettings.isSoundEnabledConnect);

        isLogDebug =(CheckBox)findViewById(R.id.isLogDebug);
        isLogDebug.setChecked(EldeNoSettings.isLogDebug);

        isSOSButtonOnMainActivity =(CheckBox)findViewById(R.id.isSOSButtonOnMainActivity);
        isSOSButtonOnMainActivity.setChecked(EldeNoSettings.isSOSButtonOnMainActivity);

        isSaveGPXFiles =(CheckBox)findViewById(R.id.isSaveGPXFiles);
        isSaveGPXFiles.setChecked(EldeNoSettings.isSaveGPXFiles);

        EditText  Country =(EditText)findViewById(R.id.Country);
        Country.setText(EldeNoSettings.Country);

        // Save and Cancel are both routed to onClick, which tells them apart by view id.
        Button PropButtonSave = (Button) findViewById(R.id.PropButtonSave);
        PropButtonSave.setOnClickListener(this);
        Button PropButtonCancel = (Button) findViewById(R.id.PropButtonCancel);
        PropButtonCancel.setOnClickListener(this);

        // Making the first checkbox focusable in touch mode and focusing it means initial focus
        // lands on it rather than on one of the EditText fields.
        isScreenRotate.setFocusableInTouchMode(true);
        isScreenRotate.requestFocus();

        List<String> list = new ArrayList<String>();
        int i=0;
        // Exactly the first 14 entries of SoundNamesLng fill the list, so SoundNamesLng must hold
        // at least 14 names and every stored sound index must lie in 0..13.
        for (i = 0; i< 14; i++)
	          list.add(EldeNoSettings.SoundNamesLng[i]);

        // One adapter instance backs all six sound spinners, so they always offer the same list in
        // the same order.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        SpinnerSndMsgIn = (Spinner) findViewById(R.id.PSpinnerSndMsgIn);
        SpinnerSndMsgIn.setAdapter(dataAdapter);
        // SndGetIdByName returns the stored index for the named event, which becomes the spinner
        // position.
        SpinnerSndMsgIn.setSelection(EldeNoSettings.SndGetIdByName("SndMsgIn"));
        ImageButton PButtonSndMsgIn = (ImageButton) findViewById(R.id.PButtonSndMsgIn);
        PButtonSndMsgIn.setOnClickListener(this);

        SpinnerSndMsgOut = (Spinner) findViewById(R.id.PSpinnerSndMsgOut);
        SpinnerSndMsgOut.setAdapter(dataAdapter);
        SpinnerSndMsgOut.setSelection(EldeNoSettings.SndGetIdByName("SndMsgOut"));
        ImageButton PButtonSndMsgOut = (ImageButton) findViewById(R.id.PButtonSndMsgOut);
        PButtonSndMsgOut.setOnClickListener(this);

        SpinnerSndOrderNew = (Spinner) findViewById(R.id.PSpinnerSndOrderNew);
        SpinnerSndOrderNew.setAdapter(dataAdapter);
        SpinnerSndOrderNew.setSelection(EldeNoSettings.SndGetIdByName("SndOrderNew"));
        ImageButton PButtonSndOrderNew = (ImageButton) findViewById(R.id.PButtonSndOrderNew);
        PButtonSndOrderNew.setOnClickListener(this);

        SpinnerSndOrderNewFree = (Spinner) findViewById(R.id.PSpinnerSndOrderNewFree);
        SpinnerSndOrderNewFree.setAdapter(dataAdapter);
        SpinnerSndOrderNewFree.setSelection(EldeNoSettings.SndGetIdByName("SndOrderNewFree"));
        ImageButton PButtonSndOrderNewFree = (ImageButton) findViewById(R.id.PButtonSndOrderNewFree);
        PButtonSndOrderNewFree.setOnClickListener(this);

        SpinnerSndOrderUpdate = (Spinner) findViewById(R.id.PSpinnerSndOrderUpdate);
        SpinnerSndOrderUpdate.setAdapter(dataAdapter);
        SpinnerSndOrderUpdate.setSelection(EldeNoSettings.SndGetIdByName("SndOrderUpdate"));
        ImageButton PButtonSndOrderUpdate = (ImageButton) findViewById(R.id.PButtonSndOrderUpdate);
        PButtonSndOrderUpdate.setOnClickListener(this);

        SpinnerSndIncomingOrder = (Spinner) findViewById(R.id.PSpinnerSndIncomingOrder);
        SpinnerSndIncomingOrder.setAdapter(dataAdapter);
        SpinnerSndIncomingOrder.setSelection(EldeNoSettings.SndGetIdByName("SndIncomingOrder"));
        ImageButton PButtonSndIncomingOrder = (ImageButton) findViewById(R.id.PButtonSndIncomingOrder);
        PButtonSndIncomingOrder.setOnClickListener(this);

/////////////////////////////////////////////////////////////
        ArrayList<String> data = new ArrayList<String>();


        // Builds the provider name list in the order osmdroid returns the tile sources and finds
        // the position of the saved provider name.
        List<ITileSource> aaa =   TileSourceFactory.getTileSources();
        int MapCurrentIndex = 0;
        for ( i=0;i< aaa.size(); i++)
        {
                data.add(aaa.get(i).name());
                // If several sources share the saved name the last match wins; if none matches,
                // MapCurrentIndex stays 0 and the first source is shown and would be saved.
                if (EldeNoSettings.MapProviderName.equals(aaa.get(i).name()))
                {
                    MapCurrentIndex=i;
                }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, data);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        PMapProvider = (Spinner) findViewById(R.id.PMapProvider);
        PMapProvider.setAdapter(adapter);
        PMapProvider.setSelection(MapCurrentIndex);

        //// Geo
        PropFontGeoInt=EldeNoSettings.PropFontGeo;
        // The Geo sample label is sized in scaled pixels (SP), while the Price, ListView and
        // Address samples below are sized in millimetres.
        PropButtonFontGeoP =(ImageButton)findViewById(R.id.PropButtonFontGeoP);
        PropButtonFontGeoP.setOnClickListener(this);
        PropFontGeo =(EditText)findViewById(R.id.PropFontGeo);
        PropFontGeo.setText(Integer.toString(PropFontGeoInt));
        PropLabelFontGeo=(TextView)findViewById(R.id.PropLabelFontGeo);
        // Gives the sample label the stored size at once, so the preview matches the number shown
        // beside it before any button is pressed.
        PropLabelFontGeo.setTextSize(TypedValue.COMPLEX_UNIT_SP,PropFontGeoInt);
        PropButtonFontGeoM =(ImageButton)findViewById(R.id.PropButtonFontGeoM);
        PropButtonFontGeoM.setOnClickListener(this);

        //// Price
        PropFontPriceInt=EldeNoSettings.PropFontPrice;
        PropButtonFontPriceP =(ImageButton)findViewById(R.id.PropButtonFontPriceP);
        PropButtonFontPriceP.setOnClickListener(this);
        PropFontPrice =(EditText)findViewById(R.id.PropFontPrice);
        PropFontPrice.setText(Integer.toString(PropFontPriceInt));
        PropLabelFontPrice=(TextView)findViewById(R.id.PropLabelFontPrice);
        // Price, ListView and Address sizes are interpreted as millimetres here, so a value of 15
        // previews text 15 mm high.
        PropLabelFontPrice.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontPriceInt);
        PropButtonFontPriceM =(ImageButton)findViewById(R.id.PropButtonFontPriceM);
        PropButtonFontPriceM.setOnClickListener(this);

        // List view font stepper, set up the same way as Price with an MM-sized sample label.
        PropFontListViewInt=EldeNoSettings.PropFontListView;
        PropButtonFontListViewP =(ImageButton)findViewById(R.id.PropButtonFontListViewP);
        PropButtonFontListViewP.setOnClickListener(this);
        PropFontListView =(EditText)findViewById(R.id.PropFontListView);
        PropFontListView.setText(Integer.toString(PropFontListViewInt));
        PropLabelFontListView=(TextView)findViewById(R.id.PropLabelFontListView);
        PropLabelFontListView.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontListViewInt);
        PropButtonFontListViewM =(ImageButton)findViewById(R.id.PropButtonFontListViewM);
        PropButtonFontListViewM.setOnClickListener(this);

        // Address font stepper, also MM-sized.
        PropFontAddressInt=EldeNoSettings.PropFontAddress;
        PropButtonFontAddressP =(ImageButton)findViewById(R.id.PropButtonFontAddressP);
        PropButtonFontAddressP.setOnClickListener(this);
        PropFontAddress =(EditText)findViewById(R.id.PropFontAddress);
        PropFontAddress.setText(Integer.toString(PropFontAddressInt));
        PropLabelFontAddress=(TextView)findViewById(R.id.PropLabelFontAddress);
        PropLabelFontAddress.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontAddressInt);
        PropButtonFontAddressM =(ImageButton)findViewById(R.id.PropButtonFontAddressM);
        PropButtonFontAddressM.setOnClickListener(this);

        MapType0=(RadioButton)findViewById(R.id.MapType0);
        MapType0.setOnClickListener(this);

        MapType1=(RadioButton)findViewById(R.id.MapType1);
        MapType1.setOnClickListener(this);

        MapType2=(RadioButton)findViewById(R.id.MapType2);
        MapType2.setOnClickListener(this);

        // A stored MapType outside 0..2 checks no radio button but is kept in MapTypeSelected and
        // saved back unchanged unless one is clicked.
        MapTypeSelected=EldeNoSettings.MapType;
        switch (EldeNoSettings.MapType)
        {
            case 0:
                MapType0.setChecked(true);
                break;
            case 1:
                MapType1.setChecked(true);
                break;
            case 2:
                MapType2.setChecked(true);
                break;
        }
//// LoginToServerType

        LoginToServerBase=(RadioButton)findViewById(R.id.LoginToServerBase);
        LoginToServerBase.setOnClickListener(this);

        LoginToServerQR=(RadioButton)findViewById(R.id.LoginToServerQR);
        LoginToServerQR.setOnClickListener(this);

        // A LoginToServerType other than 0 or 1 checks neither button and is kept as it is unless
        // the user clicks one.
        LoginToServerSelected=EldeNoSettings.LoginToServerType;
        switch (LoginToServerSelected)
        {
            case 0:
                LoginToServerBase.setChecked(true);
                break;
            case 1:
                LoginToServerQR.setChecked(true);
                break;


        }


    }

    @Override
    public void onClick(View v) {
        // i is reused below as the selected spinner position, both for sound previews and for
        // Save.
        int i=0;
        switch (v.getId()) {
        	// The three map-type cases and the two login cases only record the choice; nothing is
        	// written until Save.
        	case R.id.MapType0:
                    MapTypeSelected=0;
        		break;
        	case R.id.MapType1:
                    MapTypeSelected=1;
        		break;
        	case R.id.MapType2:
                    MapTypeSelected=2;
                    // Choosing map type 2 immediately checks that the navigator app is installed
                    // and offers it from the market if not.
                    CheckYandexNavi();
        		 break;
        		///LoginToServer
            case R.id.LoginToServerBase:
                LoginToServerSelected=0;
                break;
            case R.id.LoginToServerQR:
                LoginToServerSelected=1;
                break;

            case R.id.PButtonSndMsgIn:
                // Releasing the previous player first keeps only one MediaPlayer alive, even if
                // the user taps preview buttons quickly in a row.
                if (mp!=null) mp.release();
                i=SpinnerSndMsgIn.getSelectedItemPosition();
                // getSelectedItemPosition returns -1 when nothing is selected, in which case no
                // sound is played.
                if (i!=-1)
                {
                    // MediaPlayer.create returns null when the resource cannot be prepared, hence
                    // the null check before start; mp then stays null and the next tap skips the
                    // release.
                    mp=MediaPlayer.create(this, EldeNoSettings.SndGetResourceIdBykey(i));
                    if (mp!=null)  mp.start();
                }
                break;
            case R.id.PButtonSndMsgOut:
                if (mp!=null) mp.release();
                i=SpinnerSndMsgOut.getSelectedItemPosition();
                if (i!=-1)
                {
                    mp=MediaPlayer.create(this, EldeNoSettings.SndGetResourceIdBykey(i));
                    if (mp!=null)  mp.start();
                }
                break;
            case R.id.PButtonSndOrderNew:
                if (mp!=null) mp.release();
                i=SpinnerSndOrderNew.getSelectedItemPosition();
                if (i!=-1)
                {
                    mp=MediaPlayer.create(this, EldeNoSettings.SndGetResourceIdBykey(i));
                    if (mp!=null)  mp.start();
                }
                break;
            case R.id.PButtonSndOrderNewFree:
                if (mp!=null) mp.release();
                i=SpinnerSndOrderNewFree.getSelectedItemPosition();
                if (i!=-1)
                {
                    mp=MediaPlayer.create(this, EldeNoSettings.SndGetResourceIdBykey(i));
                    if (mp!=null)  mp.start();
                }
                break;

            case R.id.PButtonSndOrderUpdate:
                if (mp!=null) mp.release();
                i=SpinnerSndOrderUpdate.getSelectedItemPosition();
                if (i!=-1)
                {
                    mp=MediaPlayer.create(this, EldeNoSettings.SndGetResourceIdBykey(i));
                    if (mp!=null)  mp.start();
                }
                break;
            case R.id.PButtonSndIncomingOrder:
                if (mp!=null) mp.release();
                i=SpinnerSndIncomingOrder.getSelectedItemPosition();
                if (i!=-1)
                {
                    mp=MediaPlayer.create(this, EldeNoSettings.SndGetResourceIdBykey(i));
                    if (mp!=null)  mp.start();
                }
                break;


            // The plus buttons have no upper bound; each tap adds 1 to the size and updates both
            // the number and the sample label.
            case R.id.PropButtonFontAddressP:
                PropFontAddressInt++;
                PropFontAddress.setText(Integer.toString(PropFontAddressInt));
                PropLabelFontAddress.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontAddressInt);
                break;
            case R.id.PropButtonFontAddressM:
                // Address size cannot drop below 1: at 2 a tap gives 1, and at 1 the tap does
                // nothing.
                if (PropFontAddressInt>1)
                {
                    PropFontAddressInt--;
                    PropFontAddress.setText(Integer.toString(PropFontAddressInt));
                    PropLabelFontAddress.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontAddressInt);
                }
                break;

            case R.id.PropButtonFontListViewP:
                PropFontListViewInt++;
                PropFontListView.setText(Integer.toString(PropFontListViewInt));
                PropLabelFontListView.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontListViewInt);
                break;
            case R.id.PropButtonFontListViewM:
                if (PropFontListViewInt>1)
                {
                    PropFontListViewInt--;
                    PropFontListView.setText(Integer.toString(PropFontListViewInt));
                    PropLabelFontListView.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontListViewInt);
                }
                break;

            case R.id.PropButtonFontGeoP:
                PropFontGeoInt++;
                PropFontGeo.setText(Integer.toString(PropFontGeoInt));
                PropLabelFontGeo.setTextSize(TypedValue.COMPLEX_UNIT_SP,PropFontGeoInt);
                break;
            case R.id.PropButtonFontGeoM:
                // Geo uses >=5, so its floor is 4: at 5 a tap gives 4, and at 4 the tap does
                // nothing.
                if (PropFontGeoInt>=5)
                {
                    PropFontGeoInt--;
                    PropFontGeo.setText(Integer.toString(PropFontGeoInt));
                    PropLabelFontGeo.setTextSize(TypedValue.COMPLEX_UNIT_SP,PropFontGeoInt);
                }
                break;

            case R.id.PropButtonFontPriceP:
                PropFontPriceInt++;
                PropFontPrice.setText(Integer.toString(PropFontPriceInt));
                PropLabelFontPrice.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontPriceInt);
                break;
            case R.id.PropButtonFontPriceM:
                // Price uses >=11, so its floor is 10: at 11 a tap gives 10, and at 10 the tap
                // does nothing.
                if (PropFontPriceInt>=11)
                {
                    PropFontPriceInt--;
                    PropFontPrice.setText(Integer.toString(PropFontPriceInt));
                    PropLabelFontPrice.setTextSize(TypedValue.COMPLEX_UNIT_MM,PropFontPriceInt);
                }
                break;

            // Only this branch writes settings. Cancel and Back leave EldeNoSettings as it was when
            // the screen opened.
            case R.id.PropButtonSave:
                // These views were local to onCreate, so Save looks them up again by id to read
                // their current state.
                CheckBox isScreenRotate = (CheckBox)findViewById(R.id.isScreenRotate);
                EldeNoSettings.isScreenRotate=isScreenRotate.isChecked();

                CheckBox isVibro = (CheckBox)findViewById(R.id.isVibro);
                EldeNoSettings.isVibro=isVibro.isChecked();

                EldeNoSettings.isSoundEnabledConnect=isSoundEnabledConnect.isChecked();

                CheckBox isGPSEnabled = (CheckBox)findViewById(R.id.isGPSEnabled);
                EldeNoSettings.isGPSEnabled=isGPSEnabled.isChecked();

                CheckBox isFullScreen = (CheckBox)findViewById(R.id.isFullScreen);
                EldeNoSettings.isFullScreen=isFullScreen.isChecked();

                EldeNoSettings.isSaveGPXFiles=isSaveGPXFiles.isChecked();

                EldeNoSettings.isLogDebug=isLogDebug.isChecked();

                EldeNoSettings.isSOSButtonOnMainActivity=isSOSButtonOnMainActivity.isChecked();
                EditText  Country =(EditText)findViewById(R.id.Country);
                EldeNoSettings.Country = Country.getText().toString();
                // A sound setting is stored only when its spinner has a selection; at -1 the
                // previous value in EldeNoSettings is kept.
                i=SpinnerSndMsgIn.getSelectedItemPosition();
                if (i!=-1)
                {   EldeNoSettings.SndSetIdByName("SndMsgIn",i); }

                i=SpinnerSndMsgOut.getSelectedItemPosition();
                if (i!=-1)
                {   EldeNoSettings.SndSetIdByName("SndMsgOut",i); }

                i=SpinnerSndOrderNew.getSelectedItemPosition();
                if (i!=-1)
                {   EldeNoSettings.SndSetIdByName("SndOrderNew",i); }

                i=SpinnerSndOrderNewFree.getSelectedItemPosition();
                if (i!=-1)
                {   EldeNoSettings.SndSetIdByName("SndOrderNewFree",i); }

                i=SpinnerSndOrderUpdate.getSelectedItemPosition();
                if (i!=-1)
                {   EldeNoSettings.SndSetIdByName("SndOrderUpdate",i); }

                i=SpinnerSndIncomingOrder.getSelectedItemPosition();
                if (i!=-1)
                {   EldeNoSettings.SndSetIdByName("SndIncomingOrder",i); }

                // getSelectedItem returns null when the provider list is empty, in which case the
                // stored provider name is kept.
                String mapp  = (String) PMapProvider.getSelectedItem();
                if (mapp!=null)
                {
                    EldeNoSettings.MapProviderName=mapp;
                }
                EldeNoSettings.MapType=MapTypeSelected;
                // This must run before LoginToServerType is overwritten, because it compares the
                // old and new type: only a change to type 1 stops the TCP threads and clears the
                // accounts, while a change back to 0 does neither.
                if ((EldeNoSettings.LoginToServerType!=LoginToServerSelected)&&(LoginToServerSelected==1))
                {
                    EldeNoSettings.StopTCPThreads();
                    EldeNoSettings.Accounts.clear();
                }

                EldeNoSettings.LoginToServerType=LoginToServerSelected;
                // The font sizes come from the int fields changed by the plus and minus buttons,
                // never from the EditText text.
                EldeNoSettings.PropFontGeo=PropFontGeoInt;
                EldeNoSettings.PropFontPrice=PropFontPriceInt;
                EldeNoSettings.PropFontListView=PropFontListViewInt;
                EldeNoSettings.PropFontAddress=PropFontAddressInt;
                // Settings are persisted first, then audio is reloaded, so LoadAudio sees the
                // sound indices just stored above.
                EldeNoSettings.saveSettings(this);
                EldeNoSettings.LoadAudio(this);
                // Sets a shared flag for the main activity to reinitialise, and returns RESULT_OK
                // to the caller.
                EldeNoSettings.ReInitMainActivity=true;
                setResult(RESULT_OK);
                finish();
            break;
            case R.id.PropButtonCancel:
                // Discards every edit made on this screen and returns RESULT_CANCELED.
                setResult(RESULT_CANCELED);
                finish();
            break;
        }

    }

    @Override
    public void onBackPressed() {

                // Back finishes without calling setResult, so the caller receives the default
                // RESULT_CANCELED.
                finish();


    }

    @Override
    protected void onDestroy()
    {
        // Releases a preview player still held so its resources are freed when the screen goes
        // away.
        if (mp!=null)
        {
            mp.release();
            mp=null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        EldeNoSettings.PrintDebug("====>onPause AOTAXIPropActivity");
        // Clears the shared top-activity reference so other code does not treat this screen as
        // visible while it is paused.
        EldeNoSettings.currentOnTopActivity=null;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registers this screen as the activity currently on top while it is in the foreground.
        EldeNoSettings.currentOnTopActivity=this;
        EldeNoSettings.PrintDebug("====>onResume AOTAXIPropActivity");
        // If a fake GPS has been flagged, the screen closes right after resuming, without saving
        // anything.
        if (EldeNoSettings.isGPSFakeDetected)
        {
            finish();
        }
    }

    void CheckYandexNavi()
    {
        // Describes the navigator's route action, restricted to its package, so the query below
        // matches only that app.
        Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        intent.setPackage("ru.yandex.yandexnavi");
        // An empty or null result from queryIntentActivities means no installed activity handles
        // the action, which is taken to mean the navigator is missing.
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, 0);
        boolean found = (infos != null && infos.size() != 0);

        if (!found)
        {
            // Navigator is not installed: offer it in the market
            intent = new Intent(Intent.ACTION_VIEW);
            // Opens the navigator's page through a market URI; if no app can handle market links,
            // startActivity throws ActivityNotFoundException.
            intent.setData(Uri.parse("market://details?id=ru.yandex.yandexnavi"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                // The toast is the only feedback when neither the navigator nor a market app is
                // available; map type 2 stays selected either way.
                Toast.makeText(this, "Error: ru.yandex.yandexnavi not found", Toast.LENGTH_LONG).show();
            }
        }
        // Logged whether or not the navigator was found, and only when debug printing is enabled.
        if (EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>CheckYandexNavi yandexnavi");
    }
}
