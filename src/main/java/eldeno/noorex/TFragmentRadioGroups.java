/*
 * Shows the radio groups of one account as an expandable list, with one header per group and one
 * row per member, and sends text commands through the account when the user adds, edits or removes
 * members. Init picks the account, onCreateView builds the list and its adapter, and onResume
 * marks the fragment active and calls ReloadData, which copies the account's groups into the
 * adapter and expands every group. Member rows take thumbnails from a cache folder or start a
 * background download whose result is written back into the matching member. The add and edit
 * dialogs share one popup field.
 */
package eldeno.noorex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class TFragmentRadioGroups extends TFragmentPage {

	/**
	 * Key of the account shown here, -1 until Init is called; Acc is the account looked up from
	 * that key and stays null until then.
	 */
	private int Account = -1;
	private DriverAccount Acc = null;
	
	private ExpandableListView RadioGroupsListView = null;	
	/**
	 * Created in onCreateView, so ReloadData relies on the view having been built first; it keeps
	 * its own list of group objects, refilled on every reload.
	 */
	private ExpandableListAdapter adapter = null;

	/**
	 * Holds whichever popup, add-member or edit-member, was opened last; each button in both
	 * dialogs sets it back to null on close, so the next call builds a fresh window.
	 */
	private PopupWindow PopupWindowFindUser = null;
	
	/**
	 * Must run before the fragment is shown, since ReloadData and both popups read Acc.
	 */
	public void Init(int _Account){
		Account = _Account;
		Acc = EldeNoSettings.GetAccountByKey(Account);
		
		if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>Init TFragmentRadioGroups Account="+Acc.AccountName);
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.frame_radio_groups_list_view, container, false);		

		RadioGroupsListView = (ExpandableListView) rootView.findViewById(R.id.RadioGroupsListView);
		adapter = new ExpandableListAdapter();
		RadioGroupsListView.setAdapter(adapter);				
		
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();

		if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onResume TFragmentRadioGroups");

		// Setting thisFragment here and clearing it in onPause limits ReloadData to the time the
		// fragment is resumed; a call while paused returns without touching the views.
		thisFragment = this;
		
		ReloadData();
	}

	@Override
	public void onPause(){
		super.onPause();

		if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>onPause TFragmentRadioGroups");

		thisFragment = null;
	}

	/**
	 * Rebuilds the adapter list by wrapping each of the account's groups in a new TRadioGroup. For
	 * example, an account with 3 groups yields 3 adapter groups, all expanded after the refresh.
	 */
	public void ReloadData(){
		if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>ReloadData TFragmentRadioGroups");
		if(thisFragment != null){
			if(Acc != null){
				int i;
				// Clearing first makes a reload replace the list rather than append to it, so
				// groups removed from the account disappear on the next reload.
				adapter.RadioGroupsList.clear();
				for(i=0;i<Acc.RadioGroupsList.size();i++){
					adapter.RadioGroupsList.add(new TRadioGroup(Acc.RadioGroupsList.get(i)));
				}				
				adapter.notifyDataSetChanged();
				// Expansion follows notifyDataSetChanged so getGroupCount already reports the new
				// size; every reload re-expands all groups, including ones the user collapsed.
				for(i=0;i<adapter.getGroupCount();i++){
					RadioGroupsListView.expandGroup(i);								
				}				
			}		
		}
	}
	
	/**
	 * Opens the dialog for adding a member to the group with the given key; without an authorised
	 * connection it only shows a toast.
	 */
	private void findUserPopupWindow(int groupKEY) {
		if(!Acc.isAuth){
			Toast.makeText(
					getActivity(),
					getResources().getText(R.string.MsgErrorNoConnection).toString(), Toast.LENGTH_LONG).show();
			return;
		}
		
		final int GroupKEY = groupKEY;
		//We need to get the instance of the LayoutInflater
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.popup_window_find_user,(ViewGroup) null);
		// A popup that is no longer on screen is forgotten here, so only one still showing is
		// reused instead of being built again.
		if(PopupWindowFindUser != null && !PopupWindowFindUser.isShowing()) PopupWindowFindUser = null;

		if(PopupWindowFindUser != null){
			PopupWindowFindUser.showAtLocation(layout, Gravity.CENTER, 0, 0);
		}
		else{
			try {
			    // Creating the PopupWindow
				PopupWindowFindUser = new PopupWindow(layout, 300, 370, true);
				PopupWindowFindUser.setWidth(LayoutParams.WRAP_CONTENT);
				PopupWindowFindUser.setHeight(LayoutParams.WRAP_CONTENT);

				// Displaying the popup at the specified location, + offsets.
				PopupWindowFindUser.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	
				final EditText POPUP_EDIT_FIND_USER = (EditText) layout.findViewById(R.id.POPUP_EDIT_FIND_USER);
				
				final Button POPUP_BUTTON_FIND_USER_OK = (Button) layout.findViewById(R.id.POPUP_BUTTON_FIND_USER_OK);
				POPUP_BUTTON_FIND_USER_OK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Double quotes become asterisks because the callsign is placed inside
						// quotes in the command; typing ab"c sends CALLSIGN="ab*c". An empty field
						// keeps the popup open and shows a toast instead.
						String CALLSIGN = POPUP_EDIT_FIND_USER.getText().toString().replace('\"', '*');
						if(CALLSIGN.length()==0){
							Toast.makeText(
									getActivity(),
									getResources().getText(R.string.MsgEnterCallsign).toString(), Toast.LENGTH_LONG).show();
						}
						else{
							// For group key 5 and callsign abc the line sent is RADF KEY="5"
							// CALLSIGN="abc"; the popup closes only after the command is handed to
							// the account.
							Acc.SendTCPCommand("RADF KEY=\""+Integer.toString(GroupKEY)+"\" CALLSIGN=\""+CALLSIGN+"\"");
							if(PopupWindowFindUser != null) PopupWindowFindUser.dismiss();
							PopupWindowFindUser = null;
						}
					}
				});
	
				final Button POPUP_BUTTON_FIND_USER_CANCEL = (Button) layout.findViewById(R.id.POPUP_BUTTON_FIND_USER_CANCEL);
				POPUP_BUTTON_FIND_USER_CANCEL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(PopupWindowFindUser != null) PopupWindowFindUser.dismiss();
						PopupWindowFindUser = null;
					}
				});
	
			} catch (Exception e) {
			    // Any failure while building or showing the popup closes whatever was shown and
			    // clears the field, so the next call starts from scratch.
			    e.printStackTrace();
			    if(PopupWindowFindUser != null) PopupWindowFindUser.dismiss();
			    PopupWindowFindUser = null;
			}
		}
	}	
	
	/**
	 * Follows the same flow as the add dialog but is keyed by member: the field starts with the
	 * given nickname, OK sends RADC with the member key and edited callsign, Delete sends RADD
	 * with the key alone, and Cancel only closes.
	 */
	private void infoUserPopupWindow(int userKEY, String nickName) {
		if(!Acc.isAuth){
			Toast.makeText(
					getActivity(),
					getResources().getText(R.string.MsgErrorNoConnection).toString(), Toast.LENGTH_LONG).show();
			return;
		}
		
		final int UserKEY = userKEY;
		//We need to get the instance of the LayoutInflater
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.popup_window_user_edit,(ViewGroup) null);
		if(PopupWindowFindUser != null && !PopupWindowFindUser.isShowing()) PopupWindowFindUser = null;

		if(PopupWindowFindUser != null){
			PopupWindowFindUser.showAtLocation(layout, Gravity.CENTER, 0, 0);
		}
		else{
			try {
			    // Creating the PopupWindow
				PopupWindowFindUser = new PopupWindow(layout, 300, 370, true);
				PopupWindowFindUser.setWidth(LayoutParams.WRAP_CONTENT);
				PopupWindowFindUser.setHeight(LayoutParams.WRAP_CONTENT);

				// Displaying the popup at the specified location, + offsets.
				PopupWindowFindUser.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	
				final EditText POPUP_EDIT_USER_EDIT = (EditText) layout.findViewById(R.id.POPUP_EDIT_USER_EDIT);
				POPUP_EDIT_USER_EDIT.setText(nickName);
				
				final Button POPUP_BUTTON_USER_EDIT_OK = (Button) layout.findViewById(R.id.POPUP_BUTTON_USER_EDIT_OK);
				POPUP_BUTTON_USER_EDIT_OK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the same quote replacement and empty check as the add dialog, so
						// the command keeps the KEY="..." CALLSIGN="..." form.
						String CALLSIGN = POPUP_EDIT_USER_EDIT.getText().toString().replace('\"', '*');
						if(CALLSIGN.length()==0){
							Toast.makeText(
									getActivity(),
									getResources().getText(R.string.MsgEnterCallsign).toString(), Toast.LENGTH_LONG).show();
						}
						else{
							Acc.SendTCPCommand("RADC KEY=\""+Integer.toString(UserKEY)+"\" CALLSIGN=\""+CALLSIGN+"\"");
							if(PopupWindowFindUser != null) PopupWindowFindUser.dismiss();
							PopupWindowFindUser = null;
						}
					}
				});

				final Button POPUP_BUTTON_USER_EDIT_DELETE = (Button) layout.findViewById(R.id.POPUP_BUTTON_USER_EDIT_DELETE);
				POPUP_BUTTON_USER_EDIT_DELETE.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Delete needs no text, so it sends the member key without reading the
						// field.
						Acc.SendTCPCommand("RADD KEY=\""+Integer.toString(UserKEY)+"\"");
						if(PopupWindowFindUser != null) PopupWindowFindUser.dismiss();
						PopupWindowFindUser = null;
					}
				});
	
				final Button POPUP_BUTTON_USER_EDIT_CANCEL = (Button) layout.findViewById(R.id.POPUP_BUTTON_USER_EDIT_CANCEL);
				POPUP_BUTTON_USER_EDIT_CANCEL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(PopupWindowFindUser != null) PopupWindowFindUser.dismiss();
						PopupWindowFindUser = null;
					}
				});
	
			} catch (Exception e) {
				e.printStackTrace();
				if(PopupWindowFindUser != null) PopupWindowFindUser.dismiss();
				PopupWindowFindUser = null;
			}
		}
	}	
	
	/**
	 * Builds a per-account folder path under external storage, ending with a slash so a file name
	 * can be appended directly. Missing folders are created, and an empty string is returned if
	 * mkdirs fails; inner key 7 gives a path ending in /7/.
	 */
	private String getCacheDir(int _AccountInnerKey){
		String DirStr = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/aotaxi_thumbnail/"+Integer.toString(_AccountInnerKey)+"/";
		
		File dir = new File(DirStr);
		if (!dir.exists()) {
			if (!dir.mkdirs()) DirStr = "";
		}
		
		return DirStr;
	}	
	
	private class ExpandableListAdapter extends BaseExpandableListAdapter{
		
		/**
		 * One entry per group shown, rebuilt by ReloadData; the positions the list view passes
		 * index straight into this list and into each group's MEMBERS.
		 */
		public List<TRadioGroup> RadioGroupsList = null;
	    
		public ExpandableListAdapter() {
			RadioGroupsList = new ArrayList<TRadioGroup>();
		}
	
		@Override
		public TRadioGroupMember getChild(int groupPosition, int childPosition) {
			return RadioGroupsList.get(groupPosition).MEMBERS.get(childPosition);
		}
	
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids come from member and group KEY fields, which is what hasStableIds returning true
			// relies on.
			return RadioGroupsList.get(groupPosition).MEMBERS.get(childPosition).KEY;
		}
	
		@Override
		public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			
			final TRadioGroupMember pMember = getChild(groupPosition, childPosition);
			
			LayoutInflater inflater = getActivity().getLayoutInflater();
			// A row view is inflated only when the list has none to recycle, so every field below
			// must be set again for the current member.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.simple_radio_group_member_list_item, null);						
			}

			final TextView RGM_USER_NICKNAME = (TextView) convertView.findViewById(R.id.RGM_USER_NICKNAME);			
			final ImageView RGM_USER_ICON = (ImageView) convertView.findViewById(R.id.RGM_USER_ICON);
			// Clearing the icon first keeps a recycled row from showing the previous member's
			// picture while this one has none or is still loading.
			RGM_USER_ICON.setImageDrawable(null);
			// Offline members, with ONLINE equal to 0, are drawn red; any other value is drawn
			// green.
			if(getChild(groupPosition, childPosition).ONLINE == 0){
				RGM_USER_NICKNAME.setTextColor(getResources().getColor(R.color.red));	
			}
			else{
				RGM_USER_NICKNAME.setTextColor(getResources().getColor(R.color.green));	
			}			
			
			// A download starts only when the member has a photo key, no thumbnail path yet and no
			// download already running; once the flag is set, redraws skip this branch until
			// onPostExecute clears it.
			if((pMember.isTHUMBNAILLoading==false)&&(pMember.PHOTOKEY != 0)&&(pMember.THUMBNAIL.length()==0)){
				String CacheDir = getCacheDir(Acc.AccountInnerKey);
				String FileName = Integer.toString(pMember.PHOTOKEY) + ".jpg";
					
				// If the cache list reports the file, its path is stored on the member so later
				// redraws take the decode branch below without checking again.
				if(EldeNoSettings.FilesCacheToDeleteList.check(CacheDir + FileName)){
					pMember.THUMBNAIL = CacheDir + FileName;
					if(EldeNoSettings.isPrintDebug) EldeNoSettings.PrintDebug("====>jpg from cache");
					File imgFile = new  File(pMember.THUMBNAIL);		
	            	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	            	RGM_USER_ICON.setImageBitmap(myBitmap);
				}
				else{ //open new thread to download jpeg

					String URL = "http://" + Acc.SERVER_LAST_ACTIVE + ":"+Integer.toString(Acc.JPortPhotoServer) + "/GetPicture";
					
					try{
						AsyncTaskLoadFile AsTask = new AsyncTaskLoadFile();
						AsTask.URL = URL;
						// DRIVER carries the member key so onPostExecute can find the member
						// again, while KEY is the photo key passed to the download.
						AsTask.DRIVER = pMember.KEY;
						AsTask.KEY = pMember.PHOTOKEY;
						AsTask.CacheDir = CacheDir;
						AsTask.FileName = FileName;
						pMember.isTHUMBNAILLoading=true;
						
						AsTask.execute(new byte[][] {});
					}
					catch(RejectedExecutionException e) {
					}
			    }	
			}
			else if(pMember.THUMBNAIL.length()>0){
				// A member whose thumbnail path is set is decoded from that file on every redraw.
				File imgFile = new  File(pMember.THUMBNAIL); 
            	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            	RGM_USER_ICON.setImageBitmap(myBitmap);
			}			

			final Button RGM_USER_INFO = (Button) convertView.findViewById(R.id.RGM_USER_INFO);
			// The member key rides in the button tag and the listener reads it back, so the
			// handler acts on whichever member the recycled row currently shows.
			RGM_USER_INFO.setTag(Integer.valueOf(pMember.KEY));
			RGM_USER_INFO.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int KEY = (Integer)v.getTag();
					infoUserPopupWindow(KEY, getNickNameByKey(KEY));
				}
			});

			final Button RGM_USER_RADIO_SEND = (Button) convertView.findViewById(R.id.RGM_USER_RADIO_SEND);
			RGM_USER_RADIO_SEND.setTag(Integer.valueOf(pMember.KEY));
			RGM_USER_RADIO_SEND.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int KEY = (Integer)v.getTag();
					// The radio message is created only while an account is set, and is addressed
					// by member key with the display name from getNickNameByKey.
					if (Acc!=null){
						EldeNoSettings.CreateRadioMessage(getActivity(), Acc.AccountInnerKey, 3 , KEY, 0, getNickNameByKey(KEY));
					}
				}
			});
			
			// The nickname is preferred, and an empty one falls back to the callsign, the same
			// rule getNickNameByKey applies.
			if(pMember.NICKNAME.length()>0) RGM_USER_NICKNAME.setText(pMember.NICKNAME);
			else RGM_USER_NICKNAME.setText(pMember.CALLSIGN);

			return convertView;
		}
	
		@Override
		public int getChildrenCount(int groupPosition) {
			return RadioGroupsList.get(groupPosition).MEMBERS.size();
		}
	
		@Override
		public TRadioGroup getGroup(int groupPosition) {
			return RadioGroupsList.get(groupPosition);
		}
	
		@Override
		public int getGroupCount() {
			return RadioGroupsList.size();
		}
	
		@Override
		public long getGroupId(int groupPosition) {
			return RadioGroupsList.get(groupPosition).KEY;
		}
	
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			String GroupName = getGroup(groupPosition).NAME;		

			if(convertView == null){
				LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = infalInflater.inflate(R.layout.simple_radio_group_list_item,null);				
			}
			
			TextView RG_GROUP_TEXT = (TextView) convertView.findViewById(R.id.RG_GROUP_TEXT);
			RG_GROUP_TEXT.setTypeface(null,Typeface.BOLD);
			RG_GROUP_TEXT.setText(GroupName);
			
			final ImageButton RG_USER_ADD = (ImageButton) convertView.findViewById(R.id.RG_USER_ADD);
			// The group key is kept in the tag so the add button opens the dialog for the group
			// this recycled header now shows.
			RG_USER_ADD.setTag(Integer.valueOf(getGroup(groupPosition).KEY));
			RG_USER_ADD.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Acc!=null){
						
						int KEY = (Integer)v.getTag();		
						
						findUserPopupWindow(KEY);
					}						
				}
			});			

			return convertView;
		}
	
		@Override
		public boolean hasStableIds() {
			// Returns true because ids come from KEY fields rather than positions.
			return true;
		}
	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Searches groups in order and returns the first member with that key, so a member in
		 * several groups takes its name from the earliest one; an unknown key gives an empty
		 * string.
		 */
		private String getNickNameByKey(int KEY){
			int i,j; TRadioGroup RG; TRadioGroupMember M;
			for(i=0;i<RadioGroupsList.size();i++){
				RG = RadioGroupsList.get(i);
				for(j=0;j<RG.MEMBERS.size();j++){
					M = RG.MEMBERS.get(j);
					if (M.KEY == KEY) return (M.NICKNAME.length()==0) ? M.CALLSIGN : M.NICKNAME;
				}
			}
			return "";
		}
		
	}
	
	/**
	 * Downloads one thumbnail off the UI thread: doInBackground stores whether downloadJpeg
	 * succeeded in isOk, and onPostExecute, back on the UI thread, writes the result into the
	 * adapter.
	 */
	private class AsyncTaskLoadFile extends AsyncTask<byte[],String,String> {
		String URL;
		int DRIVER;
		int KEY;
		String CacheDir;
		String FileName;
		boolean isOk = false;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			int i,j;
			TRadioGroup RG;
			TRadioGroupMember M; 
			// Only the first member whose KEY equals DRIVER is updated before the loop stops. The
			// loading flag is cleared even on failure, so a later redraw can retry, and the list
			// is redrawn only on success.
			for(i=0;i<adapter.RadioGroupsList.size();i++){
				RG = adapter.RadioGroupsList.get(i);
				for(j=0;j<RG.MEMBERS.size();j++){
					M = RG.MEMBERS.get(j);
					if(M.KEY == DRIVER){
						if(isOk) M.THUMBNAIL = CacheDir+FileName;
						M.isTHUMBNAILLoading = false;
						if(isOk) adapter.notifyDataSetChanged();
						return;
					}
				}
			}
		}

		@Override
		protected String doInBackground(byte[]... data) {
			String res = "";	
			// The account's login and password go along with the photo key, cache folder and file
			// name; the returned string stays empty, and only isOk carries the outcome.
			isOk = EldeNoSettings.downloadJpeg(URL,KEY,CacheDir,FileName,true,Acc.Login,Acc.Password);
			return res;
		}
	};	
	
}
