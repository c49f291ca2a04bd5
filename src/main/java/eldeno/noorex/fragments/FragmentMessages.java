/*
 * Shows the message list together with buttons to clear it, write a new message, send a radio
 * message to the operator and raise an SOS alert. onCreateView inflates the layout, wires the
 * buttons and attaches a single adapter that is kept across view rebuilds. onResume marks the
 * fragment active through thisFragment and calls ReloadData, which refills the adapter, updates
 * the tab caption with the message count and shows or hides the radio button. The public refresh
 * methods do nothing while thisFragment is null, that is, between onPause and the next onResume.
 */
package eldeno.noorex.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.MessageItemActivity;
import eldeno.noorex.adapters.AdapterMessagesClass;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentMessages extends FragmentPage {
	
	

	/**
	 * RefreshElementData compares its type argument with this value, and on a match only the alert
	 * button's enabled state is recomputed.
	 */
	public static final String FIELD_TYPE_AUTH = "AUTH";


	private Button buttonMessagesNew = null;
	private Button buttonMessagesClear = null;
	private Button buttonMessagesAlert = null;
	private Button buttonMessageNewRadio = null;

	/**
	 * The adapter is created only when this is null, so a rebuilt view reuses the same adapter
	 * instance.
	 */
	private AdapterMessagesClass adapterMessages = null;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.frame_messages, container, false);
		
		
		this.buttonMessagesClear = (Button) rootView.findViewById(R.id.ButtonMessagesClear);
		buttonMessagesClear.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				AccountsManager.messagesClear();
				ViewMessages();
				tabsUpdate();
			}
		});
		
		
		this.buttonMessagesNew = (Button) rootView.findViewById(R.id.ButtonMessagesNew);
		buttonMessagesNew.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				// The account of the current order, LocalSettings.CurrentAccountZakaz, is passed
				// under "AccId" so the compose screen knows which account sends.
				b.putInt("AccId", LocalSettings.CurrentAccountZakaz);
				Intent intent = new Intent(getActivity(), MessageItemActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		this.buttonMessageNewRadio = (Button) rootView.findViewById(R.id.ButtonMessageNewRadio);
		buttonMessageNewRadio.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				AccountsManager.createRadioMessage(getActivity(), -1, 2, 0,0, getResources().getText(R.string.ToOperator).toString());
			}
		});		
		
		
		
		this.buttonMessagesAlert = (Button) rootView.findViewById(R.id.ButtonMessagesAlert);
		buttonMessagesAlert.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {	
				AccountsManager.sendSOS(getActivity());
			}
		});		
		// Multiplying by this colour keeps the red channel and darkens green and blue, which gives
		// the SOS button a red tint.
		buttonMessagesAlert.getBackground().setColorFilter(0xFFFF8080, PorterDuff.Mode.MULTIPLY);

		
		
		if (adapterMessages==null){
			adapterMessages = new AdapterMessagesClass(getActivity(), R.layout.simple_msg_list_item);
		}
		((ListView) rootView.findViewById(R.id.MessagesListView)).setAdapter(adapterMessages);
		


		return rootView;
	}	



	@Override
	public void onResume() {
		super.onResume();
		LogUtils.log("onResume FragmentMessages");
		thisFragment=this;
		
		ReloadData();

	}

	@Override
	public void onPause() {
		super.onPause();
		LogUtils.log("onPause FragmentMessages");
		// Clearing this makes ReloadData, RefreshElementData and RefreshAdapters return at once
		// while the fragment is paused.
		thisFragment=null;
	}


	public void ReloadData(){
		if (thisFragment==null){ return; }
		ViewMessages();
		
		// The radio button is shown only while AccountsManager reports that radio messages to the
		// operator are allowed, and this is checked again on every reload.
		if (AccountsManager.isRadioMessageToOperatorCheck()==false){
			buttonMessageNewRadio.setVisibility(View.GONE);			
		}
		else{
			buttonMessageNewRadio.setVisibility(View.VISIBLE);			
		}

	}




	public void RefreshElementData(String type) {
		if (thisFragment==null){ return; }
		// type must not be null, because equals is called on it.
		if (type.equals(FIELD_TYPE_AUTH)){
			buttonMessagesAlert.setEnabled(AccountsManager.isAttackEnabled());
		}
						
	}


	private void ViewMessages(){
		if (adapterMessages==null){ return; }
		// FillAdapter rebuilds the list contents, and notifyDataSetChanged then makes the ListView
		// redraw from them.
		adapterMessages.FillAdapter();
		adapterMessages.notifyDataSetChanged();
		// The caption includes the item count. With 3 messages it becomes the localized Messages
		// text followed by " (3)", and tabsUpdate pushes it to the tab.
		caption = getResources().getText(R.string.Messages).toString()+" (" + Integer.toString(adapterMessages.getCount()) + ")";
		tabsUpdate();
		
		buttonMessagesAlert.setEnabled(AccountsManager.isAttackEnabled());
	}


	public void RefreshAdapters() {
		if (thisFragment==null){ return; }		
		
		// Only redraws the current rows without refilling them, unlike ViewMessages. The adapter
		// already exists here because onCreateView runs before the onResume that sets
		// thisFragment.
		adapterMessages.notifyDataSetChanged();
	}



}
