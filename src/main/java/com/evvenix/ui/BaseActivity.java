package com.evvenix.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.view.MenuItem;

/**
 * The screens' base: the window's action bar with an up button that closes the screen.
 */
public class BaseActivity extends Activity {
    protected ActionBar mActionBar;

    /**
     * Takes the window's action bar into mActionBar. It may be called again, also before
     * super.onCreate.
     */
    protected void setActionBar() {
        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
