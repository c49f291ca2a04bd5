/*
 * Shows the account's TaksaInfo groups as an always-expanded list. Each group has a bold header,
 * and each entry has a row with its name, its amount, an optional date range and an optional
 * button that toasts the entry's comment. init resolves the account by key; onResume marks the
 * page active and calls ReloadData, which copies the account's groups into the adapter and expands
 * each one. The rows only display data and send nothing back.
 */
package eldeno.noorex.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.models.TaksaInfo;
import eldeno.noorex.models.TaksaInfoGroup;
import eldeno.noorex.services.AccountsManager;
import eldeno.noorex.utils.LogUtils;

public class FragmentTaksaInfoGroups extends FragmentPage {

    /**
     * Key passed to init.
     */
    private int accountId = -1;
    /**
     * Null when no account matches the key; ReloadData then leaves the list unchanged.
     */
    private DriverAccount driverAccount = null;
    private ExpandableListView listView = null;
    private ExpandableListAdapter adapter = null;


        public void init(int key) {
                this.accountId = key;
                driverAccount = AccountsManager.getAccountByKey(key);
                LogUtils.log("init FragmentTaksaInfoGroups accountId="+ (driverAccount == null ? "null" : driverAccount.AccountName));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                // The adapter starts empty, and ReloadData fills it on each resume.
                rootView = inflater.inflate(R.layout.frame_taksa_info_groups_list_view, container, false);
                listView = (ExpandableListView) rootView.findViewById(R.id.TaksaInfoGroupsListView);
                adapter = new ExpandableListAdapter();
                listView.setAdapter(adapter);
                return rootView;
        }


        public void onResume() {
                super.onResume();
                LogUtils.log("onResume FragmentTaksaInfoGroups");
                // thisFragment must be set before ReloadData, which returns early while it is
                // null; onPause clears it again.
                thisFragment = this;
                ReloadData();
        }

        public void onPause() {
                super.onPause();
                LogUtils.log("onPause FragmentTaksaInfoGroups");
                thisFragment = null;
        }

        public void ReloadData() {
                LogUtils.log("reloadData FragmentTaksaInfoGroups");
                if (thisFragment == null) {
                        return;
                }
                if (driverAccount == null) {
                        return;
                }

                // Clear and refill so that removed groups vanish; each group is a new
                // TaksaInfoGroup built from the account's entry. Notify comes before expandGroup
                // so the view knows the new count.
                adapter.TaksaInfoGroupList.clear();
                for (int i=0; i<driverAccount.TaksaInfoGroupList.size(); i++) {
                        adapter.TaksaInfoGroupList.add(new TaksaInfoGroup(driverAccount.TaksaInfoGroupList.get(i)));
                }
                adapter.notifyDataSetChanged();

                for (int i=0; i<adapter.getGroupCount(); i++) {
                        listView.expandGroup(i);
                }

        }

        /**
         * Child ids are groupPosition*1000+childPosition and group ids are the position itself.
         * Unlike key-based ids, they name a slot in the list rather than a particular entry.
         */
        private class ExpandableListAdapter extends BaseExpandableListAdapter {

                public List<TaksaInfoGroup> TaksaInfoGroupList = null;

                public ExpandableListAdapter() {
                        super();
                        TaksaInfoGroupList = new ArrayList<TaksaInfoGroup>();
                }

                @Override
                public TaksaInfo getChild(int groupPosition, int childPosition) {
                        return TaksaInfoGroupList.get(groupPosition).grouplist.get(childPosition);
                }

                @Override
                public long getChildId(int groupPosition, int childPosition) {
                        // Group 2, child 5 gives 2005; the MORE button's tag uses the same
                        // formula.
                        return groupPosition*1000+childPosition;
                }

                @Override
                public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
                                         View convertView, ViewGroup parent) {

                        final TaksaInfo taksaInfoGroupChild = getChild(groupPosition, childPosition);

                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        // A recycled row keeps its old content, so every view below is set or
                        // hidden on each call.
                        if (convertView == null)
                                convertView = inflater.inflate(R.layout.simple_taksa_info_group_element_item, null);

                        TextView TAKSA_INFO_NAME = (TextView) convertView.findViewById(R.id.TAKSA_INFO_NAME);
                        TextView TAKSA_INFO_AMOUNT = (TextView) convertView.findViewById(R.id.TAKSA_INFO_AMOUNT);
                        TextView TAKSA_INFO_DATEBEGIN = (TextView) convertView.findViewById(R.id.TAKSA_INFO_DATEBEGIN);
                        TextView TAKSA_INFO_DATEEND = (TextView) convertView.findViewById(R.id.TAKSA_INFO_DATEEND);
                        LinearLayout TAKSA_INFO_PAYMENT = (LinearLayout) convertView.findViewById(R.id.TAKSA_INFO_PAYMENT);


                        TAKSA_INFO_NAME.setText(taksaInfoGroupChild.NAME);
                        TAKSA_INFO_AMOUNT.setText(taksaInfoGroupChild.AMOUNT);

                        // The date row shows only when DATEBEGIN is non-empty; DATEEND is shown
                        // along with it but is not checked on its own.
                        if (taksaInfoGroupChild.DATEBEGIN.length() > 0) {
                                TAKSA_INFO_PAYMENT.setVisibility(android.widget.LinearLayout.VISIBLE);
                                TAKSA_INFO_DATEBEGIN.setText(taksaInfoGroupChild.DATEBEGIN);
                                TAKSA_INFO_DATEEND.setText(taksaInfoGroupChild.DATEEND);
                        }
                        else {
                                TAKSA_INFO_PAYMENT.setVisibility(android.widget.LinearLayout.GONE);
                        }

                        ImageButton TAKSA_INFO_BUTTON_MORE = (ImageButton) convertView.findViewById(R.id.TAKSA_INFO_BUTTON_MORE);
                        // Tag encodes group and child position as group*1000+child
                        TAKSA_INFO_BUTTON_MORE.setTag(groupPosition*1000+childPosition);
                        // The button appears only for entries that have a comment.
                        if (taksaInfoGroupChild.COMMENT.length() > 0) {
                                TAKSA_INFO_BUTTON_MORE.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                                int iChild = (Integer) v.getTag();
                                                // Decodes the tag back into positions, e.g. 2005
                                                // gives group 2 and child 5. The decoding is exact
                                                // while a group has fewer than 1000 entries. The
                                                // entry is fetched at click time from the current
                                                // list.
                                                TaksaInfo taksaInfoGroupChild = getChild(iChild/1000, iChild%1000);
                                                Toast.makeText(getActivity(), taksaInfoGroupChild.COMMENT, Toast.LENGTH_LONG).show();
                                                LogUtils.log("onClick FragmentTaksaInfoGroups TAKSA_INFO_BUTTON_MORE "+ taksaInfoGroupChild.COMMENT);
                                        }
                                });
                                TAKSA_INFO_BUTTON_MORE.setVisibility(android.widget.ImageButton.VISIBLE);
                        }
                        else {
                                TAKSA_INFO_BUTTON_MORE.setVisibility(android.widget.ImageButton.GONE);
                        }

                        return convertView;
                }

                @Override
                public int getChildrenCount(int groupPosition) {
                        return TaksaInfoGroupList.get(groupPosition).grouplist.size();
                }

                @Override
                public TaksaInfoGroup getGroup(int groupPosition) {
                        return TaksaInfoGroupList.get(groupPosition);
                }

                @Override
                public int getGroupCount() {
                        return TaksaInfoGroupList.size();
                }

                @Override
                public long getGroupId(int groupPosition) {
                        // Position-based id; with hasStableIds true, the list view treats whatever
                        // sits at a position as the same group after a reload.
                        return groupPosition;
                }

                @Override
                public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                         ViewGroup parent) {
                        // The header text is the group's groupname, set bold on every bind because
                        // the view may be recycled.
                        String headerTitle = getGroup(groupPosition).groupname;
                        if (convertView == null) {
                                LayoutInflater infalInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
                                convertView = infalInflater.inflate(R.layout.simple_taksa_info_group_list_item, null);
                        }

                        TextView lblListHeader = (TextView) convertView.findViewById(R.id.TAKSA_INFO_GROUP_TEXT);
                        lblListHeader.setTypeface(null, Typeface.BOLD);
                        lblListHeader.setText(headerTitle);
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
        }



}
