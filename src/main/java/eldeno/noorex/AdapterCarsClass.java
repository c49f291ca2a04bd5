/*
 * Lists the cars of one account, looked up by key in EldeNoSettings on every call so rows follow
 * that account's CarsObject.Value. When no account matches the key, the list has zero rows and
 * getItem returns null.
 */
package eldeno.noorex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class AdapterCarsClass extends
		ArrayAdapter<TCarsClass.TCar> {
	/**
	 * The account key; -1 until the constructor sets it.
	 */
	private int Account = -1;
	private TextView CAR_GOV_NUMBER = null;
	private TextView CAR_TaxiNum = null;

	public AdapterCarsClass(Context ctx_,int textViewResourceId,int _Account) {
		super(ctx_,textViewResourceId,_Account);
		Account = _Account;
	}
	
	public int getCount() {
		DriverAccount Acc = EldeNoSettings.GetAccountByKey(Account);
		int Count = 0;
		if (Acc == null) {
			Count = 0;
		} else {
			Count = Acc.CarsObject.Value.size();
		}
		return Count; 
	}

	 public TCarsClass.TCar getItem(int index) {
		DriverAccount Acc = EldeNoSettings.GetAccountByKey(Account);
		if (Acc == null) {
			return null;
		} else {
			return Acc.CarsObject.Value.get(index);
		}
	  }
	
	@Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
	    if (row == null) {
	      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      row = inflater.inflate(R.layout.simple_car_list_item, parent, false);
	    }
	    TCarsClass.TCar Car;

	    Car = getItem(position);
	    // When getItem returns null, the row is returned as inflated or recycled, without new
	    // text.
	    if (Car != null) {
		    CAR_GOV_NUMBER = (TextView) row.findViewById(R.id.CAR_GOV_NUMBER);
		    CAR_GOV_NUMBER.setText(Car.GOV_NUMBER);
		    
		    CAR_TaxiNum = (TextView) row.findViewById(R.id.CAR_TaxiNum);
		    CAR_TaxiNum.setText(Car.TaxiNum);
	    }
	    
	    return row;
	}

}
