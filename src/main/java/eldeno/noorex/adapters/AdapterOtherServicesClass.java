/*
 * Lists the extra services of one DriverAccount, read live from its OtherServicesObject.Value
 * list, as rows with a price and a checkbox. A row is ticked when the item's oscount or
 * oscountNext is positive. Clicking the box writes the choice into the item's oscountNext.
 */
package eldeno.noorex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.entities.OtherServicesList;

public class AdapterOtherServicesClass extends ArrayAdapter<OtherServicesList.OtherServiceItem> {

	
    private Context ctx;
    /**
     * The account whose service list backs this adapter, fixed at construction.
     */
    DriverAccount Acc = null;
    private TextView OS_Price;
    private CheckBox OS_CHECK_BOX;

      public AdapterOtherServicesClass(Context context, int textViewResourceId, DriverAccount acc) {
            super(context, textViewResourceId);
            Acc = acc;
            this.ctx = context;
      }

       @Override
      public int getCount() {
    	  // A missing OtherServicesObject or Value list counts as 0 rows.
    	  if(Acc.OtherServicesObject == null) return 0;
    	  if(Acc.OtherServicesObject.Value == null) return 0;
    	  return Acc.OtherServicesObject.Value.size();
      }

      @Override
      public OtherServicesList.OtherServiceItem getItem(final int position) {


            // Positions past the end return null, and getView then returns the row unfilled.
            if( position >= Acc.OtherServicesObject.Value.size() ) return null;
            return Acc.OtherServicesObject.Value.get(position);
      }


      @Override
      public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;

            OtherServicesList.OtherServiceItem item = null;


            if (v == null) {
                  LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                  v = vi.inflate(R.layout.simple_otherservice_list_item, parent,false); }

            item = getItem(position);

            if(item == null) return v;

            OS_Price = (TextView) v.findViewById(R.id.OS_Price);
	        OS_Price.setText(item.price);
            OS_CHECK_BOX = (CheckBox) v.findViewById(R.id.OS_CHECK_BOX);
            OS_CHECK_BOX.setText(item.name);
            // An item with oscount 2 and oscountNext 0 still shows ticked. Unticking it sets only
            // oscountNext to 0, so the next bind ticks it again while oscount stays positive.
            if(item.oscount >  0 || item.oscountNext > 0 ){
	            OS_CHECK_BOX.setChecked(true);
            }else{
	            OS_CHECK_BOX.setChecked(false);
            }
          
            OS_CHECK_BOX.setTag(position);
            OS_CHECK_BOX.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Integer pos = ((Integer) view.getTag()).intValue();
                    final CheckBox cbState = (CheckBox) view;
                    OtherServicesList.OtherServiceItem A = getItem(pos.intValue());
                    // The click sets oscountNext to 1 or 0 to match the box's new checked state.
                    // It leaves oscount as it was.
                    if (cbState.isChecked() == true){
	                    A.oscountNext = 1;
                    }
                    else {
	                    A.oscountNext = 0;

                    }
                }
            });

            return v;
      }


}
