/*
 * Runs the main tablet screen. onCreate adds the board fragment, wires the toolbar, video, basket,
 * checkout, web, tutorial and chat panels, and then starts the live show and pick-of-the-day
 * requests; their callbacks fill the board. The activity, its BasketService and the board are
 * public static fields, so board must be assigned before any button, size change or callback reads
 * it. Basket changes travel as a local "basket-update" broadcast: checkout completion sends it
 * from a worker thread, and the receiver refetches the basket off the UI thread, then posts the
 * badge and list refresh back. AlarmSchedule keeps show reminders in preferences and arms the
 * earliest one.
 */
package com.welvirix.tablet.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.interfaces.WebCheckoutInterface;
import com.welvirix.model.Alarm;
import com.welvirix.model.Alarms;
import com.welvirix.model.BasketService;
import com.welvirix.model.FullProduct;
import com.welvirix.model.LiveShowInfo;
import com.welvirix.model.Startup;
import com.welvirix.services.AlarmReceiver;
import com.welvirix.tablet.adapter.BasketAdapter;
import com.welvirix.tablet.adapter.BasketWrapperUndoAdapter;
import com.welvirix.tablet.adapter.ProductAdapter;
import com.welvirix.tablet.fragment.AccountManagerFragment;
import com.welvirix.tablet.fragment.BoardFragment;
import com.welvirix.tablet.fragment.LoginFragment;
import com.welvirix.widget.CheckoutWebview;
import com.welvirix.widget.ToolbarButton;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import util.android.crypt.SecurePreferences;
import util.android.util.AndroidUtil;

/**
 * Main screen: the top bar, the board, the live video panel and the panels opened over them
 * (basket and checkout, web page, tutorial, sign-in and account).
 */
public class MainActivity3 extends FragmentActivity {
    private static final String LOGTAG = MainActivity3.class.getSimpleName();

    /**
     * Size of the live video panel. CLOSED also stops playback and hides the panel; see
     * setVideoState.
     */
    public enum VideoState {MEDIUM, SMALL, CLOSED}

    /**
     * Set in onCreate; a later instance replaces it.
     */
    public static MainActivity3 mInstance;
    /**
     * Created in onCreate and closed in onStop. The checkout button reads its BasketId, and
     * checkout completion cleans the basket through it.
     */
    public static BasketService basketService;
    /**
     * Read by the schedule button, initToolbar, setVideoState and both load callbacks, so it has
     * to be assigned before any of them runs.
     */
    public static BoardFragment board;
    /**
     * Starts at MEDIUM, the same state initVideoPanel applies.
     */
    public static VideoState mVideoState = VideoState.MEDIUM;

    private ToolbarButton basketButton;
    private TextView accountButton;
    private BasketAdapter basketAdapter;
    private View basketPanel;
    private CheckoutWebview checkoutWebview;
    private View webPanel;
    private WebView webView;
    private View tutorialPanel;
    private WebView chatView;
    private VideoView liveVideo;

    /**
     * Keeps the next stored reminder scheduled with AlarmManager for AlarmReceiver. Reminders are
     * kept as Alarms JSON in the default shared preferences, with showTime in milliseconds.
     */
    public static class AlarmSchedule {
        private static final String PREF_ALARMS = "alarms";

        public static Alarms getAlarms(Context context) {
            // With nothing stored, getString returns null and Gson returns null for it, so a fresh
            // Alarms is made below.
            Alarms alarms = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ALARMS, null), Alarms.class);
            if (alarms == null)
                alarms = new Alarms();
            // A missing list is replaced too, so callers can use alarms.alarms without a null
            // check.
            if (alarms.alarms == null)
                alarms.alarms = new ArrayList<Alarm>();
            return alarms;
        }

        public static void saveAlarms(Context context, Alarms alarms) {
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so a getAlarms right after sees the new list.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_ALARMS, new Gson().toJson(alarms)).apply();
        }

        /**
         * Drops reminders whose time has passed, then schedules the earliest one left. With none
         * left any pending alarm is cancelled.
         */
        public static void setAlarm(Context context) {
            Alarms alarms = getAlarms(context);
            long now = System.currentTimeMillis();
            // Removal goes through the iterator; removing from the list inside a for-each loop
            // would throw ConcurrentModificationException.
            Iterator<Alarm> it = alarms.alarms.iterator();
            while (it.hasNext()) {
                if (it.next().showTime <= now)
                    it.remove();
            }
            // Sorted by Alarm's own ordering; index 0 is the reminder armed below.
            Collections.sort(alarms.alarms);
            // Saved before the empty check, so pruned reminders stay removed even when nothing is
            // left to arm.
            saveAlarms(context, alarms);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            if (alarms.alarms.isEmpty()) {
                // The PendingIntent matches the one set earlier because it has the same request
                // code 0 and an intent for the same receiver, so cancel removes it. Extras play no
                // part in that match.
                am.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                return;
            }
            Alarm next = alarms.alarms.get(0);
            intent.putExtra("showId", next.showId);
            intent.putExtra("title", next.title);
            intent.putExtra("message", "Starting now");
            intent.putExtra("time", Long.toString(next.showTime));
            intent.putExtra("image", next.imageThumbnail);
            // Because the request code is always 0 and FLAG_UPDATE_CURRENT is used, only one
            // reminder is armed at a time, and each call replaces the earlier alarm and its
            // extras. Example: with reminders at 10:00 and 11:00 and the time now 9:00, the 10:00
            // one is armed.
            am.set(AlarmManager.RTC_WAKEUP, next.showTime, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * The largest circle centred in the bitmap; the corners become transparent.
     */
    public static Bitmap getCircleBitmap(Context context, Bitmap bitmap) {
        // Example: a 200x100 bitmap gives size 100, left 50 and top 0, so the middle 100x100
        // square is cut out.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The opaque circle is drawn first and serves as the mask.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        // SRC_IN keeps the bitmap's pixels only where the circle already lies; the rest of the
        // blank ARGB_8888 output stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        int left = (bitmap.getWidth() - size) / 2;
        int top = (bitmap.getHeight() - size) / 2;
        canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return output;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        setContentView(R.layout.activity_main);
        // BasketService.clearCookies syncs through CookieSyncManager, which must exist first.
        CookieSyncManager.createInstance(this);
        basketService = new BasketService(this);

        // The board must be known before its view is built: ScheduleWidget asks it for its child
        // fragment manager.
        board = BoardFragment.newInstance("Main");
        // commit() runs later, so the board's view does not exist yet during the rest of onCreate.
        // This is why initToolbar checks getView() and setVideoState checks productWidget.
        getSupportFragmentManager().beginTransaction().add(R.id.board_container, board).commit();

        findViewById(R.id.btnSchedule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                board.scrollToEPG();
            }
        });

        accountButton = (TextView) findViewById(R.id.btnAccount);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored customer token means the user is signed in, and the account overlay
                // opens; otherwise the login overlay opens.
                if (new SecurePreferences(MainActivity3.this, "isd.sp", "android_id", true).containsKey("customer.token"))
                    showOverlay(AccountManagerFragment.newInstance());
                else
                    initLogin();
            }
        });

        initVideoPanel();
        initBasketPanel();

        webPanel = findViewById(R.id.web_panel);
        webView = (WebView) findViewById(R.id.wvWebPanel);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside the panel instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        findViewById(R.id.btnWebClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webPanel.setVisibility(View.GONE);
            }
        });

        tutorialPanel = findViewById(R.id.tutorial_panel);
        tutorialPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tutorialPanel.setVisibility(View.GONE);
            }
        });

        chatView = (WebView) findViewById(R.id.wvChat);
        chatView.getSettings().setJavaScriptEnabled(true);
        chatView.setWebViewClient(new WebViewClient());

        // Needs accountButton, which is found above.
        initToolbar();
        reloadChat();
        loadLiveShow();
        loadPickOfTheDay();
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(basketUpdateReceiver, new IntentFilter("basket-update"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The basket is refetched on every start, so changes made while the screen was hidden show
        // up.
        updateBasket();
    }

    @Override
    protected void onStop() {
        super.onStop();
        basketService.close();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(basketUpdateReceiver);
        super.onDestroy();
    }

    private void showOverlay(android.support.v4.app.Fragment fragment) {
        // Each call adds a new fragment over the screen without a back stack entry and without
        // removing any fragment already there.
        getSupportFragmentManager().beginTransaction().add(R.id.overlay_container, fragment).commit();
    }

    public void initLogin() {
        showOverlay(LoginFragment.newInstance());
    }

    public void initLogin(String reviewQuery) {
        showOverlay(LoginFragment.newInstance(reviewQuery));
    }

    /**
     * The account button shows the stored display name when signed in, and "Sign in" otherwise.
     */
    public void initToolbar() {
        SecurePreferences sp = new SecurePreferences(this, "isd.sp", "android_id", true);
        if (sp.containsKey("customer.token")) {
            setAlias(sp.getString("customer.display"));
            // When called from onCreate, the board's add transaction may not have run yet, and in
            // that case the gallery login is skipped.
            if (board.getView() != null)
                board.loginProjectGallery();
        } else {
            accountButton.setText("Sign in");
        }
    }

    public void setAlias(String alias) {
        accountButton.setText(alias);
    }

    /**
     * The chat panel shows chatURL for the current customer token, only when chat is enabled.
     */
    public void reloadChat() {
        Startup startup = Startup.getInstance();
        if (startup.chatEnabled && startup.chatURL != null) {
            String token = new SecurePreferences(this, "isd.sp", "android_id", true).getString("customer.token");
            // chatURL is a format string whose placeholder takes the token; when signed out it
            // gets an empty string.
            chatView.loadUrl(String.format(startup.chatURL, token != null ? token : ""));
            chatView.setVisibility(View.VISIBLE);
        } else {
            chatView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the config's tutorial images over the screen; a tap closes them.
     */
    public void openTutorial() {
        LinearLayout images = (LinearLayout) findViewById(R.id.llTutorialImages);
        // Cleared first, so reopening the tutorial does not add a second set of images.
        images.removeAllViews();
        if (Startup.getInstance().tutorial != null) {
            for (Startup.ImageItem item : Startup.getInstance().tutorial) {
                ImageView image = new ImageView(this);
                images.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Ion loads each image into its view asynchronously.
                Ion.with(image).load(item.image);
            }
        }
        tutorialPanel.setVisibility(View.VISIBLE);
    }

    public void loadWeb(String url) {
        webView.loadUrl(url);
        webPanel.setVisibility(View.VISIBLE);
    }

    private void initVideoPanel() {
        liveVideo = (VideoView) findViewById(R.id.surfaceView2);
        View.OnClickListener sizeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the tapped button's id to a state; any id other than the small and medium
                // buttons means close.
                setVideoState(v.getId() == R.id.btnVideoSmall ? VideoState.SMALL
                        : v.getId() == R.id.btnVideoMedium ? VideoState.MEDIUM : VideoState.CLOSED);
            }
        };
        findViewById(R.id.btnVideoSmall).setOnClickListener(sizeListener);
        findViewById(R.id.btnVideoMedium).setOnClickListener(sizeListener);
        findViewById(R.id.btnVideoClose).setOnClickListener(sizeListener);
        // Applies the starting size right away, so the panel width comes from resources and not
        // from the layout file.
        setVideoState(VideoState.MEDIUM);
    }

    /**
     * Resizes the live video panel; the product card reads mVideoState when it draws.
     */
    private void setVideoState(VideoState state) {
        mVideoState = state;
        View panel = findViewById(R.id.video_panel);
        if (state == VideoState.CLOSED) {
            // Playback is stopped, not only hidden, when the panel closes.
            liveVideo.stopPlayback();
            panel.setVisibility(View.GONE);
        } else {
            // The widths are dp values from integer resources, converted to pixels for the layout
            // params.
            int width = getResources().getInteger(state == VideoState.SMALL ? R.integer.width_small : R.integer.width_medium);
            panel.getLayoutParams().width = AndroidUtil.dpToPx(this, width);
            panel.setVisibility(View.VISIBLE);
            // Changing the layout params in place takes effect only after requestLayout.
            panel.requestLayout();
        }
        // productWidget can be null before the board has built its view. Invalidating it makes it
        // redraw with the new mVideoState.
        if (board.productWidget != null)
            board.productWidget.invalidate();
    }

    /**
     * The show on air plays in the video panel and its products fill the board's featured
     * widgets, which are hidden when there are none.
     */
    private void loadLiveShow() {
        Ion.with(this).load(Startup.getInstance().liveShowURL).as(LiveShowInfo.class).setCallback(new FutureCallback<LiveShowInfo>() {
            @Override
            public void onCompleted(Exception e, LiveShowInfo result) {
                // Products are shown only when the request has no error, reports success and
                // returns at least one item. Any other outcome hides the featured widgets.
                if (e == null && result != null && result.success && result.items != null && !result.items.isEmpty()) {
                    board.setFeaturedProducts(new ProductAdapter(MainActivity3.this, result.items));
                    board.showFeaturedProductWidgets();
                } else {
                    board.hideFeaturedProductWidgets();
                }
                // The stream is handled apart from the products and starts whenever an http_m3u
                // URL came back, even when there are no items.
                if (e == null && result != null && result.streamurl != null && result.streamurl.http_m3u != null) {
                    liveVideo.setVideoURI(Uri.parse(result.streamurl.http_m3u));
                    liveVideo.start();
                }
            }
        });
    }

    private void loadPickOfTheDay() {
        Ion.with(this).load(Startup.getInstance().pickURL).as(FullProduct.class).setCallback(new FutureCallback<FullProduct>() {
            @Override
            public void onCompleted(Exception e, final FullProduct result) {
                board.setPickOfTheDay(result);
                board.setPickOfDayListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // result is final so the listener can capture it. A tap makes the pick the
                        // board's current product and scrolls to it.
                        board.setProduct(result);
                        board.scrollToProduct();
                    }
                });
            }
        });
    }

    private void initBasketPanel() {
        basketPanel = findViewById(R.id.basket_panel);
        basketButton = (ToolbarButton) findViewById(R.id.btnBasket);
        basketAdapter = new BasketAdapter(this, this, R.layout.list_item_basket, null, basketButton);
        ((ListView) findViewById(R.id.lvBasket)).setAdapter(new BasketWrapperUndoAdapter(this, new ArrayList<BasketWrapperUndoAdapter.UndoItem>(), basketAdapter));
        basketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the basket hides checkout first, so the panel shows the list.
                checkoutWebview.setVisibility(View.GONE);
                basketPanel.setVisibility(basketPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        checkoutWebview = (CheckoutWebview) findViewById(R.id.checkoutWebview);
        checkoutWebview.getSettings().setJavaScriptEnabled(true);
        checkoutWebview.setWebViewClient(new WebViewClient());
        // Exposed to the checkout page's JavaScript under the name WebCheckoutInterface; its
        // callback runs checkoutComplete.
        checkoutWebview.addJavascriptInterface(new WebCheckoutInterface(new WebCheckoutInterface.CheckoutCompleteCallback() {
            @Override
            public void checkoutComplete() {
                // The basket is cleaned on its own thread. The "basket-update" broadcast then
                // makes basketUpdateReceiver refetch and redraw.
                new Thread(new Runnable() {
                    public void run() {
                        basketService.cleanBasket();
                        LocalBroadcastManager.getInstance(MainActivity3.this).sendBroadcast(new Intent("basket-update"));
                    }
                }).start();
            }
        }), "WebCheckoutInterface");
        findViewById(R.id.btnCheckout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkoutURL is a format string filled with the current basket id.
                checkoutWebview.loadUrl(String.format(Startup.getInstance().checkoutURL, basketService.BasketId));
                checkoutWebview.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fetches the basket off the UI thread; the badge count follows once the list is replaced.
     */
    private void updateBasket() {
        new Thread(new Runnable() {
            public void run() {
                // The fetch runs on this worker thread. The badge and notifyDataSetChanged touch
                // views, so they are posted to the UI thread.
                basketAdapter.updateBasket();
                runOnUiThread(new Runnable() {
                    public void run() {
                        basketButton.setNotificationText(Integer.toString(basketAdapter.getQuantity()));
                        basketAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * LocalBroadcastManager delivers onReceive on the main thread, and each delivery starts a new
     * worker fetch.
     */
    private final BroadcastReceiver basketUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBasket();
        }
    };
}
