/*
 * Shows the account's radio groups as an expandable list, with one header per group and one row
 * per member. It lets the user add, rename or remove members by sending text commands through the
 * account. Init resolves the account once; onResume marks the page active and calls ReloadData,
 * which rebuilds the adapter's list from the account and expands every group. Member rows get
 * photo thumbnails either from the on-disk cache or through AsyncTaskLoadFile, whose result is
 * written back into the matching adapter member and triggers a redraw. The two popups share one
 * PopupWindow field, so at most one of them is held at a time.
 */
package eldeno.noorex.fragments;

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

import eldeno.noorex.DriverAccount;
import eldeno.noorex.LocalSettings;
import eldeno.noorex.R;
import eldeno.noorex.models.RadioGroup;
import eldeno.noorex.models.RadioGroupMember;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentRadioGroups extends FragmentPage {

        /**
         * Key passed to Init, kept alongside the resolved account.
         */
        private int Account = -1;
        /**
         * Account resolved in Init; it stays null when AccountsManager has no account for the key,
         * and ReloadData then returns without touching the list.
         */
        private DriverAccount Acc = null;
        private ExpandableListView RadioGroupsListView = null;
        private ExpandableListAdapter adapter = null;

        /**
         * Single slot for whichever popup is open, find-user or member-edit. Each close path sets
         * it back to null so the next request builds a fresh window.
         */
        private PopupWindow PopupWindowFindUser = null;

        /**
         * Resolves the account by key and logs its name, or logs null when no account matches.
         */
        public void Init(int key) {
                this.Account = key;
                Acc = AccountsManager.getAccountByKey(key);
                LogUtils.log("init FragmentRadioGroups account="+(Acc == null ? "null" : Acc.AccountName));
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // Inflates the list layout and attaches a fresh, empty adapter; rows appear only
                // after ReloadData fills it on resume.
                rootView = inflater.inflate(R.layout.frame_radio_groups_list_view, container, false);
                RadioGroupsListView = (ExpandableListView) rootView.findViewById(R.id.RadioGroupsListView);
                adapter = new ExpandableListAdapter();
                RadioGroupsListView.setAdapter(adapter);
                return rootView;
        }


        /**
         * thisFragment is set before reloading because ReloadData returns early while it is null.
         */
        public void onResume() {
                super.onResume();
                LogUtils.log("onResume FragmentRadioGroups");
                thisFragment = this;
                ReloadData();
        }

        /**
         * Clearing thisFragment turns later ReloadData calls into no-ops until the next onResume.
         */
        public void onPause() {
                super.onPause();
                LogUtils.log("onPause FragmentRadioGroups");
                thisFragment = null;
        }

        public void ReloadData() {
                LogUtils.log("reloadData FragmentRadioGroups");
                if (thisFragment == null) {
                        return;
                }
                if (Acc == null) {
                        return;
                }

                // Clear and refill so that groups removed from the account disappear. Each entry
                // is a new RadioGroup built from the account's group, not the account's own
                // object.
                adapter.RadioGroupsList.clear();
                for (int i=0; i<Acc.RadioGroupsList.size(); i++) {
                        adapter.RadioGroupsList.add(new RadioGroup(Acc.RadioGroupsList.get(i)));
                }
                // Notify comes before expanding so the list view knows the new group count. Every
                // group is then expanded so members show without tapping the headers.
                adapter.notifyDataSetChanged();

                for (int i=0; i<adapter.getGroupCount(); i++) {
                        RadioGroupsListView.expandGroup(i);
                }
        }

        /**
         * Opens the add-member popup for one group. Without an authorised connection it only shows
         * a toast. OK sends a RADF command carrying the group key and the typed callsign, then
         * closes the popup.
         */
        private void findUserPopupWindow(final int GroupKEY) {
                if (!Acc.isAuth) {
                        Toast.makeText(getActivity(), getResources().getText(R.string.MsgErrorNoConnection).toString(), Toast.LENGTH_LONG).show();
                        return;
                }

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.popup_window_find_user, null);

                // A popup is already held, so it is asked to show again and the method returns
                // without building another one.
                if (PopupWindowFindUser != null) {
                        PopupWindowFindUser.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                        return;
                }

                try {
                        // Created focusable so the EditText can take keyboard input. The 300 by
                        // 370 size is replaced at once by WRAP_CONTENT, so the inflated layout
                        // decides the real size.
                        PopupWindowFindUser = new PopupWindow(popupView, 300, 370, true);
                        // Registered before showing so that any dismissal, not only the buttons,
                        // clears the shared field.
                        clearOnDismiss(PopupWindowFindUser);
                        PopupWindowFindUser.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                        PopupWindowFindUser.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Shown centred over the fragment's rootView with no offset.
                        PopupWindowFindUser.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                        final EditText POPUP_EDIT_FIND_USER = popupView.findViewById(R.id.POPUP_EDIT_FIND_USER);

                        Button POPUP_BUTTON_FIND_USER_OK = (Button) popupView.findViewById(R.id.POPUP_BUTTON_FIND_USER_OK);
                        POPUP_BUTTON_FIND_USER_OK.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        // Double quotes become asterisks so the callsign cannot
                                        // end the quoted CALLSIGN value early; e.g. A"1 typed for
                                        // group 7 sends RADF KEY="7" CALLSIGN="A*1".
                                        String callsign = POPUP_EDIT_FIND_USER.getText().toString().replace('\"', '*');
                                        // An empty callsign keeps the popup open and only shows a
                                        // hint toast.
                                        if(callsign.length()==0) {
                                                Toast.makeText(getActivity(), getResources().getText(R.string.MsgEnterCallsign).toString(), Toast.LENGTH_LONG).show();
                                                return;
                                        }

                                        Acc.sendTCPCommand("RADF KEY=\"" + Integer.toString(GroupKEY) + "\" CALLSIGN=\"" + callsign + "\"");
                                        // Dismissing also triggers the clearOnDismiss listener;
                                        // nulling the field here too keeps the slot empty
                                        // whichever path ran first.
                                        if (PopupWindowFindUser != null) {
                                                PopupWindowFindUser.dismiss();
                                        }
                                        PopupWindowFindUser = null;
                                }
                        });

                        Button POPUP_BUTTON_FIND_USER_CANCEL = (Button) popupView.findViewById(R.id.POPUP_BUTTON_FIND_USER_CANCEL);
                        POPUP_BUTTON_FIND_USER_CANCEL.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        if (PopupWindowFindUser != null) {
                                                PopupWindowFindUser.dismiss();
                                        }
                                        PopupWindowFindUser = null;
                                }
                        });


                } catch (Exception e) {
                        // Any failure while building or wiring the popup is printed, and the
                        // partly built window is closed and released so the next call starts over.
                        e.printStackTrace();
                        if (PopupWindowFindUser != null) {
                                PopupWindowFindUser.dismiss();
                        }
                        PopupWindowFindUser = null;
                }
        }

        /**
         * Opens the edit popup for one member, prefilled with its display name. OK sends RADC with
         * the member key and the edited text, Delete sends RADD with only the key, and Cancel just
         * closes. It uses the same PopupWindowFindUser slot and reuse check as
         * findUserPopupWindow.
         */
        private void infoUserPopupWindow(final int UserKEY, String nickname) {
                if (!Acc.isAuth) {
                        Toast.makeText(getActivity(), getResources().getText(R.string.MsgErrorNoConnection).toString(), Toast.LENGTH_LONG).show();
                        return;
                }

                LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View popupView = layoutInflater.inflate(R.layout.popup_window_user_edit, null);

                if (PopupWindowFindUser != null) {
                        PopupWindowFindUser.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                        return;
                }

                try
                {
                        PopupWindowFindUser = new PopupWindow(popupView, 300, 370, true);
                        clearOnDismiss(PopupWindowFindUser);
                        PopupWindowFindUser.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                        PopupWindowFindUser.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        PopupWindowFindUser.showAtLocation(rootView, Gravity.CENTER, 0, 0);

                        final EditText POPUP_EDIT_USER_EDIT = (EditText) popupView.findViewById(R.id.POPUP_EDIT_USER_EDIT);
                        // The name passed in comes from getNickNameByKey, so it is the callsign
                        // when the member has no nickname.
                        POPUP_EDIT_USER_EDIT.setText(nickname);

                        Button POPUP_BUTTON_USER_EDIT_OK = (Button) popupView.findViewById(R.id.POPUP_BUTTON_USER_EDIT_OK);
                        POPUP_BUTTON_USER_EDIT_OK.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        // Same quote-to-asterisk rule as the find-user popup; an
                                        // empty value is refused with a toast and the popup stays
                                        // open.
                                        String callsign = POPUP_EDIT_USER_EDIT.getText().toString().replace('\"', '*');
                                        if(callsign.length()==0) {
                                                Toast.makeText(getActivity(), getResources().getText(R.string.MsgEnterCallsign).toString(), Toast.LENGTH_LONG).show();
                                                return;
                                        }

                                        Acc.sendTCPCommand("RADC KEY=\"" + Integer.toString(UserKEY) + "\" CALLSIGN=\"" + callsign + "\"");
                                        if (PopupWindowFindUser != null) {
                                                PopupWindowFindUser.dismiss();
                                        }
                                        PopupWindowFindUser = null;
                                }
                        });

                        Button POPUP_BUTTON_USER_EDIT_DELETE = (Button) popupView.findViewById(R.id.POPUP_BUTTON_USER_EDIT_DELETE);
                        POPUP_BUTTON_USER_EDIT_DELETE.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        // Sends just the key and closes. The row stays in the list
                                        // until the account's groups change and ReloadData runs.
                                        Acc.sendTCPCommand("RADD KEY=\"" + Integer.toString(UserKEY) + "\"");
                                        if (PopupWindowFindUser != null) {
                                                PopupWindowFindUser.dismiss();
                                        }
                                        PopupWindowFindUser = null;
                                }
                        });

                        Button POPUP_BUTTON_USER_EDIT_CANCEL = (Button) popupView.findViewById(R.id.POPUP_BUTTON_USER_EDIT_CANCEL);
                        POPUP_BUTTON_USER_EDIT_CANCEL.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        if (PopupWindowFindUser != null) {
                                                PopupWindowFindUser.dismiss();
                                        }
                                        PopupWindowFindUser = null;
                                }
                        });


                } catch (Exception e) {
                        e.printStackTrace();
                        if (PopupWindowFindUser != null) {
                                PopupWindowFindUser.dismiss();
                        }
                        PopupWindowFindUser = null;
                }
        }


        /**
         * Clears the shared field on dismissal only while it still points at this popup, so
         * dismissing an older window cannot drop a newer one held in the slot.
         */
        private void clearOnDismiss(final PopupWindow popup) {
                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                                if (PopupWindowFindUser == popup) {
                                        PopupWindowFindUser = null;
                                }
                        }
                });
        }

        /**
         * Holds its own list of groups, filled by ReloadData. Group and child ids are the KEY
         * values of groups and members, and hasStableIds returning true lets the list view match
         * rows by those keys across refreshes.
         */
        private class ExpandableListAdapter extends BaseExpandableListAdapter {

                /**
                 * Public so that ReloadData and AsyncTaskLoadFile can replace and search its
                 * contents directly.
                 */
                public List<RadioGroup> RadioGroupsList = null;

                public ExpandableListAdapter() {
                        super();
                        RadioGroupsList = new ArrayList<RadioGroup>();
                }

                @Override
                public RadioGroupMember getChild(int groupPosition, int childPosition) {
                        return RadioGroupsList.get(groupPosition).members.get(childPosition);
                }

                @Override
                public long getChildId(int groupPosition, int childPosition) {
                        return RadioGroupsList.get(groupPosition).members.get(childPosition).KEY;
                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                         View convertView, ViewGroup parent) {

                        final RadioGroupMember radioGroupMember = getChild(groupPosition, childPosition);

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        // A recycled view is reused as is, so every field below is set on each
                        // call, including the icon, the text colour and both click handlers.
                        if (convertView == null)
                                convertView = inflater.inflate(R.layout.simple_radio_group_member_list_item, null);

                        TextView RGM_USER_NICKNAME = (TextView) convertView.findViewById(R.id.RGM_USER_NICKNAME);
                        final ImageView RGM_USER_ICON = convertView.findViewById(R.id.RGM_USER_ICON);

                        // ONLINE equal to 0 shows the name in red; any other value shows it in
                        // green.
                        if (getChild(groupPosition, childPosition).ONLINE == 0)
                                RGM_USER_NICKNAME.setTextColor(getResources().getColor(R.color.red));
                        else
                                RGM_USER_NICKNAME.setTextColor(getResources().getColor(R.color.green));

                        // Cleared first because a recycled row may still show another member's
                        // picture.
                        RGM_USER_ICON.setImageDrawable(null);
                        // A load starts only when none is running, the member has a non-zero photo
                        // key and no thumbnail path is known yet. Otherwise a known path is
                        // decoded straight from disk, and a member with no photo keeps an empty
                        // icon.
                        if ((radioGroupMember.isTHUMBNAILLoading == false) && (radioGroupMember.PHOTOKEY != 0 ) && (radioGroupMember.THUMBNAIL.length() == 0)) {

                                // For PHOTOKEY 42 the file name is 42.jpg inside the account's
                                // cache folder. If getCacheDir returned an empty string, the path
                                // is just the file name.
                                String CacheDir = getCacheDir(Acc.accountInnerKey);
                                String FileName = Integer.toString(radioGroupMember.PHOTOKEY) + ".jpg";

                                // A file counts as cached only when its full path is listed in
                                // LocalSettings.FilesCacheToDeleteList. In that case the path is
                                // stored on the member and decoded right away.
                                if (LocalSettings.FilesCacheToDeleteList.contains(CacheDir+FileName)) {
                                        radioGroupMember.THUMBNAIL = CacheDir+FileName;
                                        LogUtils.log("jpg from cache");
                                        Bitmap loadedBitmap = BitmapFactory.decodeFile(new File(radioGroupMember.THUMBNAIL).getAbsolutePath());
                                        RGM_USER_ICON.setImageBitmap(loadedBitmap);
                                } else {
                                        // Built from the account's last active server and its
                                        // photo server port, with GetPicture as the path.
                                        String URL = "http://" + Acc.SERVER_LAST_ACTIVE + ":" + Integer.toString(Acc.JPortPhotoServer) + "/GetPicture";
                                        try{
                                                AsyncTaskLoadFile t = new AsyncTaskLoadFile();
                                                t.URL = URL;
                                                t.DRIVER = radioGroupMember.KEY;
                                                t.KEY = radioGroupMember.PHOTOKEY;
                                                t.CacheDir = CacheDir;
                                                t.FileName = FileName;
                                                // The flag is set before execute so that rows
                                                // redrawn while the download runs do not start a
                                                // second one for this member; onPostExecute clears
                                                // it.
                                                radioGroupMember.isTHUMBNAILLoading = true;
                                                // Empty argument array; the task reads all its
                                                // inputs from the fields set above.
                                                t.execute(new byte[][]{});
                                        } catch (RejectedExecutionException e) {}
                                }
                        } else if (radioGroupMember.THUMBNAIL.length() > 0) {
                                // The thumbnail path is already known, either from the cache or
                                // from a finished download.
                                Bitmap loadedBitmap = BitmapFactory.decodeFile(new File(radioGroupMember.THUMBNAIL).getAbsolutePath());
                                RGM_USER_ICON.setImageBitmap(loadedBitmap);
                        }

                        Button RGM_USER_INFO = (Button) convertView.findViewById(R.id.RGM_USER_INFO);
                        // The member key is kept on the button, so the click reads the key of
                        // whichever member the recycled row currently shows.
                        RGM_USER_INFO.setTag(radioGroupMember.KEY);
                        RGM_USER_INFO.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        int Key = (Integer)v.getTag();
                                        // The display name is looked up again by key at click
                                        // time, from the adapter's current list.
                                        infoUserPopupWindow(Key, getNickNameByKey(Key));
                                }
                        });


                        Button RGM_USER_RADIO_SEND = (Button) convertView.findViewById(R.id.RGM_USER_RADIO_SEND);
                        RGM_USER_RADIO_SEND.setTag(radioGroupMember.KEY);
                        RGM_USER_RADIO_SEND.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        int Key = (Integer)v.getTag();
                                        if (Acc == null)
                                                return;

                                        // Opens a radio message to this member through
                                        // AccountsManager, passing the account's inner key, the
                                        // member key and its display name.
                                        AccountsManager.createRadioMessage(getActivity(), Acc.accountInnerKey, 3, Key, 0, getNickNameByKey(Key));
                                }
                        });

                        // Nickname when it is set, otherwise the callsign, the same choice
                        // getNickNameByKey makes.
                        if (radioGroupMember.NICKNAME.length() > 0)
                                RGM_USER_NICKNAME.setText(radioGroupMember.NICKNAME);
                        else
                                RGM_USER_NICKNAME.setText(radioGroupMember.CALLSIGN);

                        return convertView;
                }

                @Override
                public int getChildrenCount(int groupPosition) {
                        return RadioGroupsList.get(groupPosition).members.size();
                }

                @Override
                public RadioGroup getGroup(int groupPosition) {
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
                public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                         ViewGroup parent) {
                        String headerTitle = getGroup(groupPosition).NAME;
                        if (convertView == null) {
                                LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                convertView = infalInflater.inflate(R.layout.simple_radio_group_list_item, null);
                        }

                        TextView lblListHeader = (TextView) convertView.findViewById(R.id.RG_GROUP_TEXT);
                        lblListHeader.setTypeface(null, Typeface.BOLD);
                        lblListHeader.setText(headerTitle);

                        ImageButton RG_USER_ADD = (ImageButton) convertView.findViewById(R.id.RG_USER_ADD);
                        // The group KEY is stored on the add button. Its click opens the find-user
                        // popup for that group unless no account is loaded.
                        RG_USER_ADD.setTag(getGroup(groupPosition).KEY);
                        RG_USER_ADD.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        if (Acc == null)
                                                return;
                                        int GroupKEY = (Integer)v.getTag();
                                        findUserPopupWindow(GroupKEY);
                                }
                        });

                        return convertView;
                }

                @Override
                public boolean hasStableIds() {
                        return true;
                }

                @Override
                public boolean isChildSelectable(int groupPosition, int childPosition) {
                        return true;
                }


                /**
                 * Linear search over every member of every group. It returns the first match's
                 * nickname, or its callsign when the nickname is empty, and an empty string when
                 * no member has the key.
                 */
                private String getNickNameByKey(int key) {
                        int iGroup, iMember;
                        //Find member by key
                        for (iGroup=0; iGroup<RadioGroupsList.size(); iGroup++) {
                                RadioGroup Group = RadioGroupsList.get(iGroup);
                                for (iMember=0; iMember<Group.members.size(); iMember++) {
                                        RadioGroupMember Member = Group.members.get(iMember);
                                        if (Member.KEY == key) {
                                                if (Member.NICKNAME.length() == 0)
                                                        return Member.CALLSIGN;
                                                else
                                                        return Member.NICKNAME;
                                        }
                                }
                        }

                        return "";
                }
        }


        /**
         * Creates the thumbnail folder for one account under external storage if needed, and
         * returns its path with a trailing slash so a file name can be appended. Returns an empty
         * string when the folder cannot be created.
         */
        private String getCacheDir(int accountInnerKey) {
                String CacheDir = Environment.getExternalStorageDirectory().getPath() + "/o-taxi/aotaxi_thumbnail/" + Integer.toString(accountInnerKey)+"/";

                File dir = new File(CacheDir);
                if(!dir.exists()) {
                        if(!dir.mkdirs()) {
                                return "";
                        }
                }

                return CacheDir;
        }

        /**
         * Downloads one member's photo on a worker thread, then on the UI thread records the file
         * path on the matching member of the adapter's current list.
         */
        private class AsyncTaskLoadFile extends AsyncTask<byte[], String, String> {

                String URL;
                int DRIVER;
                int KEY;
                String CacheDir;
                String FileName;
                /**
                 * Written by doInBackground and read in onPostExecute; true only when downloadJpeg
                 * reported success.
                 */
                boolean isOk = false;

                @Override protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        // Searches by member key rather than holding a reference, so the result
                        // still lands after ReloadData has rebuilt the groups. Only the first
                        // member with that key is updated, and nothing changes when none matches.
                        for (int iGroup = 0; iGroup < adapter.RadioGroupsList.size(); iGroup++) {
                                RadioGroup Group = adapter.RadioGroupsList.get(iGroup);
                                for (int iMember = 0; iMember < Group.members.size(); iMember++) {
                                        RadioGroupMember Member = Group.members.get(iMember);
                                        if (Member.KEY == DRIVER) {
                                                if (isOk)
                                                        Member.THUMBNAIL = (CacheDir+FileName);
                                                Member.isTHUMBNAILLoading = false;
                                                // Redraws only on success. A failed load just clears
                                                // the flag, so a later redraw of the row tries
                                                // again.
                                                if (isOk)
                                                        adapter.notifyDataSetChanged();
                                                return;
                                        }
                                }
                        }
                }

                @Override protected String doInBackground(byte[]... args) {
                        // Runs off the UI thread and passes the photo key, the cache target and
                        // the account's login and password to LocalSettings.downloadJpeg.
                        isOk = LocalSettings.downloadJpeg(URL, KEY, CacheDir, FileName, true, Acc.Login, Acc.Password);
                        return "";
                }
        }

}
