/*
 * Lists the TaksaListObject.Value entries of one account, showing a name and a time on each row.
 * The account key comes from the constructor, and each call looks the account up again, so the
 * list follows the live data. When the key resolves to no account, the list is empty.
 */
package eldeno.noorex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AdapterTaksaClass extends ArrayAdapter<TTaksaList.TTaksa>
{
	private TextView TAKSA_NAME;
	private TextView TAKSA_TIME;
    /**
     * Key of the account whose entries are shown; it is passed to EldeNoSettings.GetAccountByKey
     * on every call.
     */
    private int Account = -1;
	
	public AdapterTaksaClass(Context context, int textViewResourceId, int _Account) {
		super(context, textViewResourceId, _Account);
		Account = _Account;
	}
	
	public int getCount()
	{
        // When the key resolves to no account, the count is 0, so the list shows no rows.
        DriverAccount Acc = EldeNoSettings.GetAccountByKey(Account);
        if ( Acc == null ) {
            return 0;
        } else {
            return Acc.TaksaListObject.Value.size();
        }
	}

	/**
	 * Returns null when the account is missing; otherwise it returns the entry at the index from
	 * the account's Value list.
	 */
	public TTaksaList.TTaksa getItem(int index) {
        DriverAccount Acc = EldeNoSettings.GetAccountByKey(Account);
        if ( Acc == null ) {
            return null;
        } else {
            return Acc.TaksaListObject.Value.get(index);
        }
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        View row = convertView;

        if ( row == null ){
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.simple_taksa_list_item, parent, false);
        }

        TTaksaList.TTaksa Taksa = getItem(position);
	  // The text views are filled only for a non-null entry; otherwise the row is returned as it
	  // came.
	  if (Taksa != null) {		 
		  TAKSA_NAME = (TextView) row.findViewById(R.id.TAKSA_NAME);
		  TAKSA_NAME.setText(Taksa.NAME);
		  TAKSA_TIME = (TextView) row.findViewById(R.id.TAKSA_TIME);
		  TAKSA_TIME.setText(Taksa.TIME);
	  }
      return row;
    }
	
}
