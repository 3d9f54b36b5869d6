/*
 * Shows the account panel: menu entries from Startup in a list, a WebView for entries that open a
 * page, a back button, the stored display name and a logout link. Tapping an item loads its link,
 * opens its submenu, or resets to the top menu. webClient intercepts isdtablet-scheme URLs from
 * loaded pages to save a new display name, show a failure dialog or return to the menu. Customer
 * values live in SecurePreferences under customer.* keys, and the panel closes by removing itself
 * from the activity's fragment manager.
 */
package com.welvirix.tablet.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvirix.R;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.AccountMenuAdapter;

import java.util.List;

import util.android.crypt.SecurePreferences;

public class AccountManagerFragment extends Fragment implements  AdapterView.OnItemClickListener{
    public static AccountManagerFragment newInstance() {
        AccountManagerFragment fragment = new AccountManagerFragment();
        return fragment;
    }

    private WebView webview;
    private ListView mList;
    private ImageButton backButton;
    /**
     * When true, the history is cleared once the next page reaches 100% progress, so the first
     * page loaded for a menu item becomes the start of its back history.
     */
    private boolean mClearWebViewOnPageLoaded = true;
    private ProgressBar mProgress;
    private SecurePreferences sp;
    private TextView tvUserName;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button btClose = (Button)view.findViewById(R.id.button);
        tvUserName  = (TextView)view.findViewById(R.id.userNameText);
        TextView tvLogout = (TextView)view.findViewById(R.id.textView2);
        webview = (WebView)view.findViewById(R.id.webView);
        mList  = (ListView)view.findViewById(R.id.listView);
        backButton = (ImageButton)view.findViewById(R.id.imageButton);
        mProgress = (ProgressBar)view.findViewById(R.id.progressBar1);

        webview.setWebViewClient(webClient);
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Shows the bar again when a new load starts below 99% after the bar was hidden;
                // it is hidden again above 99.
                if(newProgress < 99 && mProgress.getVisibility()==ProgressBar.GONE){
                    mProgress.setVisibility(ProgressBar.VISIBLE);
                }
                mProgress.setProgress(newProgress);
                if(newProgress > 99){
                    mProgress.setVisibility(ProgressBar.GONE);
                }

                // The flag limits the clear to once per menu selection; pages opened later stay in
                // history so back can step through them.
                if(newProgress == 100 && mClearWebViewOnPageLoaded){
                    webview.clearHistory();
                    mClearWebViewOnPageLoaded = false;
                }

            }

        });
        webview.getSettings().setJavaScriptEnabled(true);

        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only removes the fragment; stored preferences are left as they are.
                getActivity().getSupportFragmentManager().beginTransaction().remove(AccountManagerFragment.this).commit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                AccountMenuAdapter adapter = (AccountMenuAdapter)mList.getAdapter();
                // Back first walks the WebView history; only at its start does it change what is
                // shown.
                if(webview.copyBackForwardList().getCurrentIndex() > 0){
                    webview.goBack();
                }else{
                    // Inside a submenu with no page open, the list returns to the parent menu, and
                    // that menu's own parent is looked up through Startup.getParentMenu from the
                    // top account menu.
                    if(adapter.parent != null && webview.getVisibility() == View.GONE){
                        webview.setVisibility(View.GONE);
                        mList.setAdapter(new AccountMenuAdapter(getActivity(), adapter.parent, Startup.getInstance().getParentMenu(Startup.getInstance().accountMenu, adapter.parent)));
                    }else if(adapter.parent != null && webview.getVisibility() == View.VISIBLE){
                        webview.setVisibility(View.GONE);

                    }else{
                        // At the top level, back hides both the page and the back button.
                        webview.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Every SecurePreferences in this class is opened with these same four arguments.
        sp = new SecurePreferences(getActivity(), "isd.sp","android_id", true);
        if(sp.containsKey("customer.display")){
            tvUserName.setText(sp.getString("customer.display"));

        }
        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logout removes the three customer.* entries first, so the toolbar rebuild, the
                // panel removal and the chat reload that follow all run after the values are gone.
                sp.removeValue("customer.name");
                sp.removeValue("customer.display");
                sp.removeValue("customer.token");
                MainActivity3 ac = (MainActivity3) getActivity();
                ac.initToolbar();
                ac.getSupportFragmentManager().beginTransaction().remove(AccountManagerFragment.this).commit();
                ac.reloadChat();
            }
        });

        // Starts at the top account menu with a null parent, which the back button treats as the
        // top level.
        mList.setAdapter(new AccountMenuAdapter(getActivity(), Startup.getInstance().accountMenu, null));
        mList.setOnItemClickListener (this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_manager, container, false);
    }

    private int menuLevel = 0;
    /**
     * Any URL with the isdtablet scheme is handled here and never loaded; every other URL returns
     * false and loads in the WebView as usual.
     */
    private WebViewClient webClient = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            boolean handled = false;
            Uri uri = Uri.parse(url);


            if(uri.getScheme().equalsIgnoreCase("isdtablet")){
                if(uri.getPath().equalsIgnoreCase("/updated")){
                    // E.g. a path of /updated with DisplayName=abc stores "abc" under
                    // customer.display, passes it to the activity and closes the panel.
                    String alias = uri.getQueryParameter("DisplayName");
                    SecurePreferences sp = new SecurePreferences(getActivity(), "isd.sp", "android_id", true);
                    sp.put("customer.display", alias);
                    ((MainActivity3)getActivity()).setAlias(alias);
                    getActivity().getSupportFragmentManager().beginTransaction().remove(AccountManagerFragment.this).commit();

                }else if(uri.getPath().equalsIgnoreCase("/fail")){
                    // The panel is removed only when the dialog's Close button is pressed.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setMessage("There was a problem editing your account. Please try again later.")
                            .setTitle("Account Update Failed");
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(AccountManagerFragment.this).commit();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }else if(uri.getPath().equalsIgnoreCase("/cancel")){
                    // Cancel returns to the top menu and hides the page and the back button, but
                    // keeps the panel open.
                    mList.setAdapter(new AccountMenuAdapter(getActivity(), Startup.getInstance().accountMenu, null));
                    backButton.setVisibility(View.GONE);
                    webview.setVisibility(View.GONE);

                }
                // Set for every isdtablet URL, including paths other than the three above, which
                // return true without any other action.
                handled =  true;
            }

            return handled;
        }
    };

    /**
     * Looks up the entry with indexOf on a MenuItem that carries only the title, so it matches
     * only if MenuItem.equals compares titles; with no match, indexOf gives -1 and get throws.
     */
    public void openEditProfile(){
        List<Startup.MenuItem> list = Startup.getInstance().accountMenu;
        Startup.MenuItem mi = new Startup.MenuItem();
        mi.title = "Edit profile";
        Startup.MenuItem editProfileItem = list.get(list.indexOf(mi));

        // The link address is a format string whose placeholder receives the stored
        // customer.token.
        webview.loadUrl(String.format(editProfileItem.linkAddress, sp.getString("customer.token")));
        webview.setVisibility(View.VISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            // Each selection resets the flag and clears the WebView, so the new page starts with
            // empty history.
            mClearWebViewOnPageLoaded = true;
            webview.clearView();
            webview.clearHistory();

            SecurePreferences sp = new SecurePreferences(this.getActivity(), "isd.sp", "android_id", true);
            AccountMenuAdapter adapter = (AccountMenuAdapter)mList.getAdapter();
            Startup.MenuItem mi = (Startup.MenuItem)mList.getItemAtPosition(position);
            Log.i("LOGTAG", mi.title + " ::: "+mi.webview);
            // A page entry takes priority over a submenu; an entry with neither resets the list to
            // the top menu.
            if (mi.webview) {
                Log.i("LOGTAG", mi.title);

                if(mi.title.equalsIgnoreCase("Edit profile")){
                    webview.loadUrl(String.format(mi.linkAddress, sp.getString("customer.token")));
                }else  {
                    webview.loadUrl(mi.linkAddress);
                }
                webview.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
            } else if (mi.submenu != null) {
                // The current list becomes the submenu's parent, which the back button uses to
                // climb back.
                mList.setAdapter(new AccountMenuAdapter(this.getActivity(), mi.submenu, adapter.items));
                backButton.setVisibility(View.VISIBLE);
            } else {
                mList.setAdapter(new AccountMenuAdapter(getActivity(), Startup.getInstance().accountMenu, null));
                backButton.setVisibility(View.GONE);

                // Starts the tutorial only for an entry whose title matches the
                // tutorial_again_text string, ignoring case.
                if(mi.title.equalsIgnoreCase(this.getActivity().getResources().getString(R.string.tutorial_again_text))) {
                    MainActivity3.mInstance.openTutorial();
                }
            }
            webview.clearHistory();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
