// Stand-in for appcompat's ActionBarActivity (not served by any registry): a FragmentActivity using the platform action bar.
package android.support.v7.app;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	/**
	 * Returns the platform action bar, not appcompat's own ActionBar type.
	 */
	public ActionBar getSupportActionBar() {
		return getActionBar();
	}
}
