/*
 * Builds a horizontally scrolling board of card widgets inside a GridLayout and lets the host feed
 * products, adapters and listeners into those cards and scroll to particular ones. onCreate reads
 * the board name and makes sure Startup exists. onViewCreated finds the scroller and grid, then
 * createDemoItems builds the cards and keeps references in fields, and populateView adds them and
 * sets the leading padding. The scroll methods read a card's hit rect and subtract the stored
 * margin so the card lands just past that padding. Any method that touches a card field needs
 * onViewCreated to have run first, and projectGallery exists only under the craft package name.
 */
package com.welvirix.tablet.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;

import com.welvirix.R;
import com.welvirix.model.FullProduct;
import com.welvirix.model.Product;
import com.welvirix.model.Startup;
import com.welvirix.widget.BoardItemView;
import com.welvirix.widget.BoardWidget;
import com.welvirix.widget.CraftProjectsView;
import com.welvirix.widget.EmptyBoardItemView;
import com.welvirix.widget.FeaturedProductView;
import com.welvirix.widget.FeaturedVideoView;
import com.welvirix.widget.PODView;
import com.welvirix.widget.ProductWidget;
import com.welvirix.widget.ScheduleWidget;

import java.util.ArrayList;
import java.util.List;

import util.android.util.AndroidUtil;

/**
 * {@link com.welvirix.tablet.fragment} fragment containing {@link com.welvirix.widget.BoardWidget} components.
 */
public class BoardFragment extends Fragment {

    /**
     * Key under which newInstance stores the board name and onCreate reads it back.
     */
    private static final String ARG_BOARD_NAME = "Board Name";
    private static final String LOGTAG = BoardFragment.class.getSimpleName();
    private String boardName;
    public ProductWidget productWidget;
    private GridLayout container;
    private PODView podView;
    private FeaturedProductView featuredProductWidget;
    public CraftProjectsView projectGallery;
    HorizontalScrollView scroller;
    ScheduleWidget wSchedule;
    BoardWidget movedView;
    BoardWidget hoveringOver;
    BoardWidget placeholderView;
    /**
     * Left padding of the grid in pixels, set by setLeadingMargin; the scroll methods subtract it
     * so a card's left edge stops at the padding rather than at the scroller's edge.
     */
    int margin = 0;
    private FeaturedVideoView videoGallery;

    private boolean isEditing = false;
    /**
     * True only when scrollToProjects actually moved the board; scrollBackFromProjects does
     * nothing while it is false.
     */
    private boolean scrolledToProjects = false;

    /**
     * Keeps the name in the arguments bundle so onCreate can restore it when the fragment is
     * recreated.
     */
    public static BoardFragment newInstance(String boardName) {
        BoardFragment fragment = new BoardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BOARD_NAME, boardName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Computes px = dp * densityDpi / 160 and truncates, so 5dp at 240 dpi gives 7.5, stored as 7.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    public String getBoardName() {
        return boardName;
    }

    public void setBoardName(String boardName) {
        this.boardName = boardName;
    }

    /**
     * Forwards only when the package name matches the craft package, ignoring case; that is the
     * only case in which createDemoItems creates projectGallery.
     */
    public void loginProjectGallery() {
        String PKG_CRAFTUS = "com.welvirix.createandcraft.us";
        if (this.getActivity().getPackageName().equalsIgnoreCase(PKG_CRAFTUS))
            projectGallery.loginProjectGallery();
    }

    public BoardFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Startup must exist before createDemoItems reads the special-offer URLs from it.
        if (Startup.getInstance() == null) {
            Startup.init(getActivity());
        }
        if (getArguments() != null) {
            boardName = getArguments().getString(ARG_BOARD_NAME);
        }
    }

    /**
     * Scrolls only when the gallery's share button is not visible, so a gallery already on screen
     * stays put; it needs projectGallery, which exists only on the craft build.
     */
    public void scrollToProjects() {
        scrolledToProjects = !isVisible(projectGallery.shareButton);
        if (scrolledToProjects) {
            Rect bounds = new Rect();
            projectGallery.getHitRect(bounds);
            scroller.scrollTo(bounds.left- margin, 0);
        }
    }

    /**
     * Returns whether getLocalVisibleRect reports any visible part of v; the rect passed in is
     * filled by that call.
     */
    public boolean isVisible(View v) {
        Rect scrollBounds = new Rect();
        scroller.getHitRect(scrollBounds);
        return v.getLocalVisibleRect(scrollBounds);
    }

    public void scrollBackFromProjects() {
        if (scrolledToProjects) {
            Rect bounds = new Rect();
            productWidget.getHitRect(bounds);
            // Target x is the product card's right edge minus a quarter of its width minus the
            // margin, leaving the card's last quarter in view; with right 2000, width 1600 and
            // margin 200 this gives 2000 - 400 - 200 = 1400.
            scroller.scrollTo((int) (bounds.right-(productWidget.getWidth()/4.0)- margin), 0);
        }
    }

    public void scrollToEPG() {
        Rect bounds = new Rect();
        wSchedule.getHitRect(bounds);
        // The hit rect is in grid coordinates, so reading it before scrolling is not affected by
        // the scroll position.
        wSchedule.scrollToToday();
        scroller.scrollTo(bounds.left- margin, 0);
        wSchedule.scrollToToday();
    }

    public void scrollToProduct() {
        Rect bounds = new Rect();
        productWidget.getHitRect(bounds);
        scroller.scrollTo(bounds.left- margin, 0);
    }

    /**
     * Fills the product card from a summary Product; the FullProduct overload below sets its
     * details instead.
     */
    public void setProduct(Product p) {
        this.productWidget.setProduct(p);
    }

    public void setProduct(FullProduct p) {
        this.productWidget.setProductDetails(p);
    }

    public void setFeaturedProducts(BaseAdapter adapter) {
        this.featuredProductWidget.setAdapter(adapter);
    }

    /**
     * Returns the cards in display order with the grid fixed at 4 rows. The first three start
     * hidden: a full-size item, the featured-products tower and the pick-of-the-day card.
     * showFeaturedProductWidgets reveals only the last two.
     */
    private List<BoardWidget> createDemoItems() {
        container.setRowCount(4);

        Context mContext = getActivity();
        List<BoardWidget> items = new ArrayList<>();

        BoardItemView bw = new BoardItemView(mContext);
        bw.setSize(BoardWidget.CARD_SIZE_FULL);
        bw.setVisibility(View.GONE);
        items.add(bw);

        featuredProductWidget = new FeaturedProductView(mContext);
        featuredProductWidget.setSize(BoardWidget.CARD_SIZE_TOWER);
        featuredProductWidget.setTitle("Featured Products on Show");
        featuredProductWidget.setVisibility(View.GONE);
        items.add(featuredProductWidget);

        podView = new PODView(mContext);
        podView.setSize(BoardWidget.CARD_SIZE_BIJOU);
        podView.setVisibility(View.GONE);
        items.add(podView);

        productWidget = new ProductWidget(mContext);
        productWidget.setTitle("");
        productWidget.setDetail("");
        productWidget.setPriceShown(false);


        wSchedule = new ScheduleWidget(mContext);
        wSchedule.setSize(BoardWidget.CARD_SIZE_LARGE_SQUARE);

        BoardItemView specialOfferView1 = new BoardItemView(mContext);
        specialOfferView1.setSize(BoardWidget.CARD_SIZE_SMALL);
        specialOfferView1.setTitle("");
        specialOfferView1.setDetail("");
        specialOfferView1.setPriceShown(false);
        // Relies on the Startup initialisation done in onCreate.
        specialOfferView1.setURL(Startup.getInstance().specialOfferWidget1URL);
        // The two offer cards pad differently: the first has 10dp on top and the second below,
        // with 5dp on every other side.
        specialOfferView1.findViewById(R.id.item_container).setPadding(
                convertDpToPixel(5, getActivity()),
                convertDpToPixel(10, getActivity()),
                convertDpToPixel(5, getActivity()),
                convertDpToPixel(5, getActivity()));

        BoardItemView specialOfferView2 = new BoardItemView(mContext);
        specialOfferView2.setSize(BoardWidget.CARD_SIZE_SMALL);
        specialOfferView2.setTitle("");
        specialOfferView2.setDetail("");
        specialOfferView2.setPriceShown(false);
        Log.d(LOGTAG,"Promo URl: "+Startup.getInstance().specialOfferWidget2URL);
        specialOfferView2.setURL(Startup.getInstance().specialOfferWidget2URL);
        specialOfferView2.findViewById(R.id.item_container).setPadding(
                convertDpToPixel(5, getActivity()),
                convertDpToPixel(5, getActivity()),
                convertDpToPixel(5, getActivity()),
                convertDpToPixel(10, getActivity()));

        videoGallery = new FeaturedVideoView(mContext);
        videoGallery.setSize(BoardWidget.CARD_SIZE_LARGE_SQUARE);
        videoGallery.setTitle("Videos");

        String PKG_CRAFTUS = "com.welvirix.createandcraft.us";
        // On the craft package the product card takes the FULL_FOUR size, and the order is
        // product, schedule, projects, both offers, then videos. Otherwise the product card takes
        // FULL size, there is no project gallery, and the offers come before the schedule.
        if (mContext.getPackageName().equalsIgnoreCase(PKG_CRAFTUS)) { // We only show project gallery on Craft
            productWidget.setSize(BoardWidget.CARD_SIZE_FULL_FOUR);
            items.add(productWidget);
            items.add(wSchedule);
            projectGallery = new CraftProjectsView(mContext);
            projectGallery.setSize(BoardWidget.CARD_SIZE_LARGE_SQUARE);
            projectGallery.setTitle("Craft Projects");
            items.add(projectGallery);
            items.add(specialOfferView1);
            items.add(specialOfferView2);
            items.add(videoGallery);
        } else {
            productWidget.setSize(BoardWidget.CARD_SIZE_FULL);
            items.add(productWidget);
            items.add(specialOfferView1);
            items.add(specialOfferView2);
            items.add(wSchedule);
            items.add(videoGallery);
        }

        return items;
    }

    /**
     * The GridLayout places children in the order they are added, so the list order becomes the
     * on-screen order. The margin is the integer width_small plus 15, converted from dp to pixels,
     * and the board is then reset to its start.
     */
    private void populateView(List<BoardWidget> items) {
        for (BoardWidget widget : items)
            container.addView(widget);
        setLeadingMargin(AndroidUtil.dpToPx(getActivity(), getActivity().getResources().getInteger(R.integer.width_small)+15));
        scroller.scrollTo(0,0);
    }

    public void showFeaturedProductWidgets() {
        featuredProductWidget.setVisibility(View.VISIBLE);
        podView.setVisibility(View.VISIBLE);
    }

    public void hideFeaturedProductWidgets() {
        featuredProductWidget.setVisibility(View.GONE);
        podView.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_board, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requestDisallowInterceptTouchEvent(true) asks the scroller's parents not to take over
        // its touch stream.
        scroller = (HorizontalScrollView) view.findViewById(R.id.horiz_scroll);
        scroller.requestDisallowInterceptTouchEvent(true);
        container = (GridLayout) view.findViewById(R.id.grid);
        // Must follow the container lookup, because createDemoItems sets the grid's row count and
        // populateView adds to it.
        populateView(createDemoItems());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed, so "review-login" broadcasts sent while
        // it is paused are not delivered here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reviewLoginReceiver,
                new IntentFilter("review-login"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reviewLoginReceiver);
    }

    private BroadcastReceiver reviewLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The null check keeps a broadcast from failing if it arrives before createDemoItems
            // has built the product card.
            if(productWidget != null)
                productWidget.reviewBroadcastCallbackHandling(intent);
        }
    };

    /**
     * Returns the first child whose hit rect, in grid coordinates, contains the point, or null if
     * none does.
     */
    private View getChildAtPosition(int x, int y) {
        for (int i=0; i<container.getChildCount(); i++) {
            View childAt = container.getChildAt(i);
            Rect bounds = new Rect();
            childAt.getHitRect(bounds);
            if (bounds.contains(x, y)) {
                return childAt;
            }
        }
        return null;
    }

    /**
     * Removes the first child when it is an EmptyBoardItemView and returns false; it returns true
     * when nothing was removed, including on an empty grid where getChildAt gives null.
     */
    private boolean trimLeadingEmptyViews() {
        boolean result = true;
        View v = container.getChildAt(0);
        if (v != null && v instanceof  EmptyBoardItemView) {
            container.removeView(v);
            result = false;
        }
        return result;
    }

    /**
     * Same as the leading trim but for the last child; with no children the index is -1,
     * getChildAt returns null, and the result is true.
     */
    private boolean trimTrailingEmptyViews() {
        boolean result = true;
        View v = container.getChildAt(container.getChildCount()-1);
        if (v != null && v instanceof  EmptyBoardItemView) {
            container.removeView(v);
            result = false;
        }
        return result;
    }

    /**
     * Pads only the left side; the stored value feeds the scroll offsets.
     */
    public void setLeadingMargin(int margin) {
        this.margin = margin;
        container.setPadding(margin, 0, 0, 0);
    }

    /**
     * podView is null until onViewCreated has built the cards, and the same holds for the listener
     * setter below.
     */
    public void setPickOfTheDay(FullProduct product) {
        this.podView.setProduct(product);
    }

    public void setPickOfDayListener(View.OnClickListener listener) {
        this.podView.setOnClickListener(listener);
    }

    public void loadProjectDetail(String projectId) {
        projectGallery.loadProjectDetail(projectId);
    }

}
