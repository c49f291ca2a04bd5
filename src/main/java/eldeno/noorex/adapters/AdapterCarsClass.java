/*
 * Lists the cars of one driver account, which is identified by its key. The account is looked up
 * again through AccountsManager on every count, item and view call, so the list follows the
 * current contents of its CarsObject. If the account is no longer found, the adapter reports zero
 * items.
 */
package eldeno.noorex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eldeno.noorex.DriverAccount;
import eldeno.noorex.R;
import eldeno.noorex.entities.CarsList;
import eldeno.noorex.services.AccountsManager;

public class AdapterCarsClass extends ArrayAdapter<CarsList.Car> {

    private TextView CAR_TaxiNum;
    private TextView CAR_GOV_NUMBER;
    private int Account=-1;

    public AdapterCarsClass(Context context, int textViewResourceId, int New_Account) {
		super(context, textViewResourceId, New_Account);
		Account = New_Account;
	}
			

	@Override
	public int getCount() {
        DriverAccount DA = AccountsManager.getAccountByKey(Account);

        // An account removed after the adapter was created gives an empty list rather than an
        // error.
        if (DA==null)
            return 0;

		return DA.CarsObject.Value.size();
	}

	@Override
	public CarsList.Car getItem(int index) {
        DriverAccount DA = AccountsManager.getAccountByKey(Account);

        if (DA==null)
            return null;

        return DA.CarsObject.Value.get(index);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    View row = null;
	    if (convertView == null) {
	      LayoutInflater inflater = (LayoutInflater) getContext()
	          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      row = inflater.inflate(R.layout.simple_car_list_item, parent, false);
	    } else {
	      row = convertView;
	    }

		CarsList.Car data = getItem(position);
        // A missing item leaves the row unbound and returns it as it is.
        if (data==null)
            return row;

		CAR_GOV_NUMBER = (TextView) row.findViewById(R.id.CAR_GOV_NUMBER);
		CAR_GOV_NUMBER.setText(data.govNumber);

		CAR_TaxiNum = (TextView) row.findViewById(R.id.CAR_TaxiNum);
		CAR_TaxiNum.setText(data.callSign);

	    return row;
	  }


}
