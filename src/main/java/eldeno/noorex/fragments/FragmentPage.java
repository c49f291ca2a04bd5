/*
 * Base for the app's fragment pages: holds the root view, a self reference that subclasses set
 * while active, a page type and caption, and broadcasts a tabsUpdate intent to the activity.
 */
package eldeno.noorex.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import eldeno.noorex.services.LocalMessageService;
import eldeno.noorex.services.MessageServiceAction;

public 	abstract class FragmentPage extends Fragment {
	
	protected FragmentPage thisFragment=null;
	protected View rootView = null;
	public FragmentType type=FragmentType.F_TYPE_UNKNOWN;
	public String caption;
	
	protected void tabsUpdate(){
		LocalMessageService.sendBroadCast( 
				new Intent(MessageServiceAction.ACTIVITY.name())
				.putExtra("tabsUpdate", true) );
	}
}
