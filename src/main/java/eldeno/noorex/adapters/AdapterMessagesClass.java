/*
 * Gathers the messages of every enabled, non-local account into a list the adapter owns and shows
 * them as rows. getCount and getItem read only that list, so the rows change only when FillAdapter
 * runs. getView fills each row with the message text or a radio-message label, the account name,
 * the date and an icon chosen by direction, msgType and listened state. It also sets an action
 * button that either sends a command or opens a text or radio message screen.
 */
package eldeno.noorex.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.activities.MessageItemActivity;
import eldeno.noorex.activities.RadioMessagePlayActivity;
import eldeno.noorex.models.DriverMessage;
import eldeno.noorex.services.AccountsManager;

public class AdapterMessagesClass extends ArrayAdapter<DriverMessage> {

	private Context ctx;
	/**
	 * The adapter's own snapshot of messages, rebuilt from scratch by each FillAdapter call and
	 * never taken from ArrayAdapter's internal list.
	 */
	private List<DriverMessage> DrvMessagesListObject = null;


	private TextView SMO_Msg;
	private Button SMO_ButAnswer;
	private TextView SMO_AccountNameStr;
	private TextView SMO_DateStr;
	private ImageView Icon;
	
	
	
	public AdapterMessagesClass(Context context, int textViewResourceId ) {
		super(context, textViewResourceId);
		ctx = context;
	
		DrvMessagesListObject = new ArrayList<DriverMessage>();	
	}

	 @Override
	public int getCount() {
		return DrvMessagesListObject.size();
	}

	@Override
	public DriverMessage getItem(final int position) {
		return DrvMessagesListObject.get(position);
	}

	/**
	 * Clears the snapshot and refills it. Accounts are read from last to first, and each account's
	 * messages from last to first. With accounts [X, Y], where X has [x1, x2] and Y has [y1], the
	 * result is y1, x2, x1. Each entry is a new DriverMessage built from the account's message.
	 */
	public void FillAdapter(){
		//добавить в список все сообщения из каждого аккаунта
		DrvMessagesListObject.clear();

		for( int i = AccountsManager.driverAccountList.size()-1; i >=0 ; i--){
		if( AccountsManager.driverAccountList.get(i).isEnabled == false ) continue;
		if( AccountsManager.driverAccountList.get(i).isLocal == true ) continue;

		// Reading each messagesList happens while holding that list's lock, so other code that
		// synchronizes on the same list cannot change it mid-copy.
		synchronized (AccountsManager.driverAccountList.get(i).messagesList) {
				for (int c = AccountsManager.driverAccountList.get(i).messagesList.size()-1; c >=0 ; c--) {
					DriverMessage msg = new DriverMessage(AccountsManager.driverAccountList.get(i).messagesList.get(c));
					DrvMessagesListObject.add(msg);
				}
			}
		}
	}
	
	@Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
		 View v = convertView;
		  
		  DriverMessage itemMessage = null;
		  
		       
		  if (v == null) {
			    LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			    v = vi.inflate(R.layout.simple_msg_list_item, parent,false); }
		  
		  itemMessage = getItem(position);

		  // Only the message's own null result is checked here. The account lookup below returns
		  // the unfilled row if it throws IndexOutOfBoundsException.
		  if(itemMessage == null)
			  return v;

		  DriverAccount Acc = null;
		  // If the account lookup throws IndexOutOfBoundsException, this row returns the view unfilled.
		  try{
		  Acc =AccountsManager.getAccountByKey(itemMessage.account);
		  }catch (IndexOutOfBoundsException ex){
			  return v;
		  }

		SMO_Msg = (TextView) v.findViewById(R.id.RGM_NICKNAME);
		  // msgType 0 shows the message text. msgType 1 shows a radio label: the from-driver
		  // string with the caller's call sign when fromDriverKey is non-zero, and the
		  // from-operator string otherwise.
		  if(itemMessage.msgType == 0)
		  	SMO_Msg.setText(itemMessage.text);
		if(itemMessage.msgType == 1) {

			if (itemMessage.fromDriverKey != 0)
				SMO_Msg.setText(ctx.getResources().getText(R.string.RadioMessageFromDriver).toString()+": "+Integer.toString(itemMessage.fromCallSign));
			else
				SMO_Msg.setText(ctx.getResources().getText(R.string.RadioMessageFromOperator).toString());
		}

		  // Manual messages are drawn in gold, but only while the main activity exists; all others
		  // are white.
		  if( itemMessage.isManual == true && LocalSettings.isMainActivityExists() == true){
			  SMO_Msg.setTextColor(ctx.getResources().getColor(R.color.gold));
		  }else{
			  SMO_Msg.setTextColor(ctx.getResources().getColor(R.color.white));
		  }


		SMO_AccountNameStr = (TextView) v.findViewById(R.id.SMO_AccountNameStr);
		SMO_AccountNameStr.setText(Acc.AccountName);
		
		SMO_DateStr = (TextView) v.findViewById(R.id.SMO_DateStr);
		SMO_DateStr.setText(itemMessage.date);
		
		SMO_ButAnswer = (Button) v.findViewById(R.id.SMO_ButAnswer);
		SMO_ButAnswer.setTag(position);
		 
		Icon =  (ImageView) v.findViewById(R.id.SMO_icon);
		
		// Outgoing messages (inOut true) get the outgoing icon and never an action button.
		if( itemMessage.inOut == true){
			Icon.setImageResource(R.drawable.msg_out);
			SMO_ButAnswer.setVisibility(View.GONE);
		}else{
			
			if( itemMessage.msgType == 0 ){
				Icon.setImageResource(R.drawable.msg_in);
				// For incoming text, eTextMessageType 3 labels the button Rates and anything else
				// labels it Answer. Radio messages get Open, with an orange icon once listened to.
				if( itemMessage.eTextMessageType == 3){
		 			SMO_ButAnswer.setText(ctx.getResources().getText(R.string.Rates).toString());
		 		}else{
		 			SMO_ButAnswer.setText(ctx.getResources().getText(R.string.Answer).toString());
		 		}

				
			}

			
			if( itemMessage.msgType == 1){
				SMO_ButAnswer.setText(ctx.getResources().getText(R.string.Open).toString());
				if( itemMessage.isListen == true){
					Icon.setImageResource(R.drawable.rec_button_orange);
				}else{
					Icon.setImageResource(R.drawable.rec_button);
				}
			}
				 		 
			// The button is shown only when the account allows sending (JSendMsg) and
			// eTextMessageType is not 1.
			if( Acc.JSendMsg == true && itemMessage.eTextMessageType!= 1){
				SMO_ButAnswer.setVisibility(View.VISIBLE);

			
			SMO_ButAnswer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Integer pos = ((Integer) view.getTag()).intValue();
					DriverMessage message = getItem(pos.intValue()); 
					if( message == null) return;

					Intent iMessage = null;

					Bundle bundle = new Bundle();

					bundle.putInt("AccId",message.account);
					
					if(message.msgType == 0 ) {
						// A type-3 text message opens no screen. It only sends "JTGO" to its
						// account, and quits silently if the account lookup throws.
						if (message.eTextMessageType == 3) {
							DriverAccount Acc;
							try{
								Acc =AccountsManager.getAccountByKey(message.account);
							}catch (IndexOutOfBoundsException ex){
								return;
							}

							Acc.sendTCPCommand("JTGO");
							return;
						} else {
							iMessage = new Intent(ctx, MessageItemActivity.class);
						}
					}

					if( message.msgType == 1) {
						bundle.putInt("KEY",message.id);

						// DIRECTION is 1 when the message came from a driver (fromDriverKey
						// non-zero) and 3 otherwise. For example, fromDriverKey 57 gives 1 and 0
						// gives 3.
						bundle.putInt("DIRECTION",(message.fromDriverKey!=0)?1:3);
						bundle.putInt("DRIVER",message.fromDriverKey);
						bundle.putInt("CALLSIGN",message.fromCallSign);


						iMessage = new Intent(ctx, RadioMessagePlayActivity.class);
					}

					iMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					iMessage.putExtras(bundle);
					ctx.startActivity(iMessage);
				}
			});
			}else {
				   	SMO_ButAnswer.setVisibility(View.GONE);		
			}
			 
		}

		 
		return v;
	 }
	
	}
