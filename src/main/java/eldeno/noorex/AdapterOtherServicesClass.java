/*
 * Lists one DriverAccount's extra services as check boxes with prices, reading directly from
 * Acc.OtherServicesObject.Value instead of keeping its own list. Ticking or unticking a box writes
 * OSCOUNT_NEXT (1 or 0) on the shared entry. A box is drawn ticked when OSCOUNT or OSCOUNT_NEXT is
 * positive.
 */
package eldeno.noorex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class AdapterOtherServicesClass extends ArrayAdapter<TOtherServicesClass.TOtherServices> {
    private CheckBox OS_CHECK_BOX;
    private TextView OS_Price;
    DriverAccount Acc= null;
    private Context ctx;

    public AdapterOtherServicesClass(Context ctx_, int textViewResourceId, DriverAccount _Acc) {
        super(ctx_, textViewResourceId );
        this.Acc =_Acc;
        this.ctx=ctx_;
    }

    @Override
    public int getCount(){
        // Reports zero rows when either the services object or its Value list is null.
        int Count=0;
        if (Acc.OtherServicesObject!=null){
            if (Acc.OtherServicesObject.Value!=null){
                Count= Acc.OtherServicesObject.Value.size();
            }
        }

        return Count;
    }

    @Override
    public TOtherServicesClass.TOtherServices getItem(int index) {
        // An out-of-range index returns null, and getView then leaves the row unbound.
        if (index>=Acc.OtherServicesObject.Value.size())return null;
          return Acc.OtherServicesObject.Value.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.simple_otherservice_list_item, parent, false);
        }

       final TOtherServicesClass.TOtherServices OS=getItem(position);

        if (OS!=null){

            this.OS_Price =(TextView) row.findViewById(R.id.OS_Price);





            this.OS_Price.setText(OS.Price);




            this.OS_CHECK_BOX =(CheckBox)  row.findViewById(R.id.OS_CHECK_BOX);

            this.OS_CHECK_BOX.setText(OS.NAME);

            // For example, OSCOUNT 0 with OSCOUNT_NEXT 1 is ticked, and both at 0 is unticked.
            if (OS.OSCOUNT>0 || OS.OSCOUNT_NEXT>0){
                this.OS_CHECK_BOX.setChecked(true);
            }else{
                this.OS_CHECK_BOX.setChecked(false);
            }





            // The tag holds the position; the handler fetches the entry again by it.
            this.OS_CHECK_BOX.setTag(position);
            this.OS_CHECK_BOX.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final int myButtonID = (int) v.getTag();
                    final CheckBox check = (CheckBox)v;

                    final TOtherServicesClass.TOtherServices OS = getItem(myButtonID);

                    // Only OSCOUNT_NEXT is written; OSCOUNT is left as it was.
                    if (check.isChecked()){
                        OS.OSCOUNT_NEXT=1;
                    }else{
                        OS.OSCOUNT_NEXT=0;
                    }


                }
            });


         }


        return row;
    }
}
