/*
 * Asks another activity for the module version as soon as this one is created, then relays the
 * outcome to this activity's own caller. onCreate calls get, which launches by action;
 * onActivityResult shows the result code in a toast, forwards it with extras and finishes.
 */
package ru.drarelor.api.ems.demo.method;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import ru.drarelor.api.ems.demo.R;
import ru.drarelor.api.ems.demo.utils.RequestCode;
import ru.drarelor.api.ems.demo.utils.Utils;

/**
 * Рассказать демо о версии модуля.
 */
public class GetVersion extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		get();
		
	}

	public void get(){
		Intent i = new Intent();
		i.setAction("ru.drarelor.GET_VERSION");
		Utils.dumpBundle(i.getExtras());
		// The request code is the enum's ordinal; it comes back in onActivityResult and is echoed
		// in the requestCode extra.
		startActivityForResult(i, RequestCode.GET_VERSION.ordinal());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String resultName = "";
		
		switch(resultCode)
		{
			case RESULT_CANCELED: resultName = "RESULT_CANCELED"; break;
			case RESULT_OK: resultName = "RESULT_OK"; break;
			default:
				resultName = "???";
			
		}
		Toast.makeText(this, getString(R.string.results)+" "+resultCode+" ["+resultName+"]" , Toast.LENGTH_SHORT).show();
		// Вызванная активность может вернуть результат без данных
		if (data == null) {
			data = new Intent();
		}
		data.putExtra("requestCode", requestCode);
		data.putExtra("resultCode", resultCode);
		setResult(resultCode, data);
		finish();
	}

}
