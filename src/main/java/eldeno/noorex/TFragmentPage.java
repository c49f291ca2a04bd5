/*
 * Base page with a root view, Caption and type; TabsUpdate broadcasts a "TCPMsg" intent carrying
 * TabsUpdate=true so listeners can refresh the tabs.
 */
package eldeno.noorex;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public class TFragmentPage extends Fragment{
	protected TFragmentPage thisFragment = null;
	protected View rootView = null;	
	public String Caption;
	public FragmentType type = FragmentType.F_TYPE_UNKNOWN;
	protected void TabsUpdate(){
		Intent i = new Intent("TCPMsg").putExtra("TabsUpdate", true);
		EldeNoSettings.SendBroadCast(i);
	}
}
