/*
 * Shows the web page of one object, which arrives in the launching intent as the "obj" Parcelable
 * extra. The page URL comes from the app database instead of the intent. Links with the "etc:"
 * scheme open other objects through ActionManager. A bottom toolbar carries the object actions,
 * and taps on it share the options-item dispatch.
 */
package it.selretor.etc.page;

import android.os.Bundle;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import it.jalnozo.etc.viewer.R;
import it.selretor.dialog.AlertDialogBuilder;
import it.selretor.etc.db.Db;
import it.selretor.etc.obj.Obj;
import it.selretor.util.Log;

public class ObjPageActivity extends WebPageActivity {
    protected Obj mObj = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, because the base onCreate calls loadPage, which this
        // class overrides to use mObj.
        mObj = getIntent().getParcelableExtra("obj");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean onUrlLoading(String url) {
        Log.vv("ObjPageActivity: Checking how to load URL " + url);
        // Internal links always return true, so the WebView never tries to load them. Offline, a
        // target can be opened only when that object is stored locally.
        if(url.startsWith("etc:")) {
            String objId = Db.urlToObjId(url);
            if(objId == null) {
                Log.ee("ObjPageActivity: Invalid internal link; URL = " + url);
            } else if(!mApp.isOnline() && !mApp.mDb.isObjLocal(objId)) {
                AlertDialogBuilder.showInfo(this, R.string.notice_no_offline_content, null);
            } else
                mActionManager.startObj(objId);
            return true;
        } else
            return super.onUrlLoading(url);
    }

    @Override
    protected void loadPage() {
        // When the object has no page URL, nothing is loaded and only an error is logged.
        String url = mApp.mDb.getPageUrl(mObj.getId());
        if (url != null) {
            Log.vv("ObjPageActivity: Loading page from " + url);
            mPageView.loadUrl(url);
        } else
            Log.ee("ObjPageActivity: No obj page to load");
    }

    /**
     * Does not call the base version, which would hide the bottom toolbar; here the toolbar is
     * filled with the object menu instead.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.obj_page_menu, menu);
        ActionMenuView bottomToolbar = (ActionMenuView) findViewById(R.id.bottom_toolbar);
        Menu bottomMenu = bottomToolbar.getMenu();
        getMenuInflater().inflate(R.menu.obj_menu, bottomMenu);
        for(int i = 0; i < bottomMenu.size(); ++i) {
            MenuItem menuItem = bottomMenu.getItem(i);
            // Routes each bottom-bar item into onOptionsItemSelected, so top and bottom actions
            // follow one path.
            menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return ObjPageActivity.this.onOptionsItemSelected(item);
                }
            });
        }
        Toolbar topToolbar = (Toolbar) findViewById(R.id.page_toolbar);
        mActionManager.adjustObjMenu(mObj, bottomToolbar.getMenu(), topToolbar.getMenu());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // ActionManager gets the first chance; ids it does not handle, such as refresh and home,
        // fall through to the base class.
        if(mActionManager.doAction(mObj, id))
            return true;
        return super.onOptionsItemSelected(item);
    }
}
