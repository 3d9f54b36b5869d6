/*
 * Shows a board card that lists craft projects in a grid, lets the user narrow them through four
 * filter lists, and opens one project's detail panel in place of the grid. Construction inflates
 * and wires the layout, then loadProjects fetches the projects and filters, and initFilter spreads
 * the filters over the four list adapters by type. Tapping a filter entry toggles that list's
 * selection, and applyFilter posts the selections as JSON to the same URL, then refills the grid
 * and rebuilds the filter lists from the answer. loadProjectDetail fetches one project with the
 * stored customer token and fills the product list, step page, text and image, keeping
 * lastProjectId and lastResult for reloads and sharing.
 */
package com.welvirix.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welvirix.R;
import com.welvirix.model.FullProduct;
import com.welvirix.model.ProjectDetail;
import com.welvirix.model.Projects;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.welvirix.tablet.adapter.FilterAdapter;
import com.welvirix.tablet.adapter.MiniBasketAdapter;
import com.welvirix.tablet.adapter.ProjectAdapter;
import com.welvirix.tablet.fragment.BoardFragment;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

import uk.co.androidalliance.edgeeffectoverride.EdgeEffectListView;

import util.android.crypt.SecurePreferences;

/**
 * Relies on mContext, view and size inherited from BoardWidget; view holds the inflated card
 * layout, which init adds as a child of this widget.
 */
public class CraftProjectsView extends BoardWidget implements View.OnClickListener{

	private static final String LOGTAG = CraftProjectsView.class.getSimpleName();

	/**
	 * Null until the first project load succeeds. After that, applyFilter refills this same list
	 * in place rather than replacing it, and initFilter reads it to rebuild the four filter
	 * adapters.
	 */
	private List<Projects.Filter> filters;

	@SuppressWarnings("unused")
	private String title;


	private GridView projectGrid;
	private TextView titleTextView;
    private EdgeEffectListCarouselView miniBasket;
    private View miniBasketHeader;
    private View miniBasketTitle;
    private View loadingScreen;


    public View projectDetailView;
	public View backButton;
	public View shareButton;
	private View filterContainer;
	private View filterButton;

	private EdgeEffectListView craftList;
	private EdgeEffectListView difficultyList;
	private EdgeEffectListView timeList;
	private EdgeEffectListView ratingList;

	private RatingBar projectDifficulty;
	private RatingBar projectRating;
	private TextView projectTime;
	private TextView projectType;
	private ExpandableTextView headerText;

    private View notLoggedIn;
    private View notLoggedInLogin;
    private View notLoggedInJoin;
	private WebView stepByStep;
	private MiniBasketAdapter miniBasketAdapter;
	private EdgeEffectListView carouselImage;
	private ImageView standardImage;

    /**
     * Set before the detail request is sent, so loginProjectGallery can repeat the request even if
     * this one failed.
     */
    private String lastProjectId;
    /**
     * Set only from a successful detail response; the share listener returns early while it is
     * null.
     */
    private ProjectDetail lastResult;

    /**
     * Each constructor stores the context in mContext before calling init, because init uses it
     * for the inflater and the first network request.
     */
    public CraftProjectsView(Context context) {
        super(context);
        this.mContext = context;
        init(null, 0);
    }

    public CraftProjectsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init(attrs, 0);
    }

    public CraftProjectsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        init(attrs, defStyle);
    }

    /**
     * Repeats the last detail request, which reads the stored customer token again and re-runs
     * setStepByStep. It does nothing if no project has been opened yet.
     */
    public void loginProjectGallery() {
        if(lastProjectId != null)
            loadProjectDetail(lastProjectId);
    }

	private void init(AttributeSet attrs, int defStyle) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			// Inflated without a parent, so its layout params come from the card; it is attached
			// further down through addView(view).
			view = inflater.inflate(R.layout.fragment_craft_projects, null);
			// The header is a separate layout: the image carousel and main image are looked up in
			// it, not in view, and it is attached to the mini basket list below.
			miniBasketHeader = inflater.inflate(R.layout.list_header_mini_basket, null);
            miniBasketTitle = miniBasketHeader.findViewById(R.id.project_gallery_products_title);

			titleTextView = (TextView) view.findViewById(R.id.title);
			projectGrid = (GridView) view.findViewById(R.id.gridView);
			projectDetailView = view.findViewById(R.id.project_details);
			backButton = view.findViewById(R.id.project_gallery_back);
			backButton.setOnClickListener(this);

			miniBasket = (EdgeEffectListCarouselView) view.findViewById(R.id.project_gallery_products_list);

			filterButton = view.findViewById(R.id.filter);
			filterButton.setOnClickListener(this);
			filterContainer = view.findViewById(R.id.project_filter);

			craftList = (EdgeEffectListView) view.findViewById(R.id.filter_list_craft);
			difficultyList = (EdgeEffectListView) view.findViewById(R.id.filter_list_difficulty);
			timeList = (EdgeEffectListView) view.findViewById(R.id.filter_list_time);
			ratingList = (EdgeEffectListView) view.findViewById(R.id.filter_list_rating);

			stepByStep = (WebView)view.findViewById(R.id.project_gallery_steps);
			headerText = (ExpandableTextView) view.findViewById(R.id.project_gallery_header_text);

			projectDifficulty = (RatingBar) view.findViewById(R.id.project_gallery_difficulty_rating);
			projectRating = (RatingBar) view.findViewById(R.id.project_gallery_rating_rating);
			projectTime = (TextView) view.findViewById(R.id.project_gallery_time_time);
			projectType = (TextView) view.findViewById(R.id.project_gallery_craft_text);

            notLoggedIn = view.findViewById(R.id.project_gallery_logged_container);
            notLoggedInLogin = view.findViewById(R.id.project_gallery_login);
            notLoggedInJoin = view.findViewById(R.id.project_gallery_join);

			shareButton = view.findViewById(R.id.project_gallery_share);

            carouselImage = (EdgeEffectListView) miniBasketHeader.findViewById(R.id.project_gallery_image_list);
            standardImage = (ImageView) miniBasketHeader.findViewById(R.id.project_gallery_image_main);

            loadingScreen = view.findViewById(R.id.loadingProduct);
        }
        // Setting a WebViewClient makes links tapped in the step page load inside this WebView
        // instead of being handed to another app.
        stepByStep.setWebChromeClient(new WebChromeClient());
        stepByStep.setWebViewClient(new WebViewClient());
        // Added before setMiniBasketItems gives the list an adapter. EdgeEffectListCarouselView
        // also keeps this header so it can send touches inside it straight to the header.
        miniBasket.addHeaderView(miniBasketHeader);
        notLoggedInJoin.setOnClickListener(notLoggedInListener);
        notLoggedInLogin.setOnClickListener(notLoggedInListener);
        shareButton.setOnClickListener(shareButtonListener);

        carouselImage.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Ion.with(standardImage)
                        .load((String) miniBasket.getAdapter().getItem(position));
            }
        });

        // Applying starts the request and hides the panel at once; the grid is refilled later,
        // when the response arrives.
        view.findViewById(R.id.filter_apply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first load answers there are no filter lists to read.
                if (filters != null) applyFilter();
                filterContainer.setVisibility(View.GONE);
            }
        });

        // Closing only hides the panel. Selections stay in the adapters and are sent with the next
        // apply or filter tap.
        view.findViewById(R.id.filter_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                filterContainer.setVisibility(View.GONE);
            }
        });


		// With the one-argument constructor attrs is null, so title comes back null and size falls
		// back to CARD_SIZE_TOWER.
		final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.BoardItemView, defStyle, 0);

		title = typedArray.getString(R.styleable.BoardItemView_title);
		size = typedArray.getInt(R.styleable.BoardItemView_size, CARD_SIZE_TOWER);

		titleTextView.setText(title);

		setFocusable(true);
		setClickable(true);

        addView(view);

        // The first request starts during construction; the grid stays empty until its callback
        // fills it.
        loadProjects();

		// Recycled only after title and size have been copied out of the array.
		typedArray.recycle();
	}

    /**
     * The login and join buttons share this listener, so both open the same login flow through the
     * activity's static instance.
     */
    private OnClickListener notLoggedInListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivity3.mInstance.initLogin();
        }
    };

    private OnClickListener shareButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing to share until a project's detail has arrived.
            if (lastResult == null) return;
            // projectWebPage is used as a format string with the project name as its argument, and
            // every whitespace character becomes %20, so "Felt Owl" gives "Felt%20Owl".
            String projectURL = String.format(Startup.getInstance().projectWebPage, lastResult.projectName.replaceAll("\\s", "%20"));


            // The chooser is built around this email-type intent; the other apps are added to it
            // as initial intents below.
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_TEXT, lastResult.projectName + " - Example Crafts Shop \n "
                    + projectURL);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "#ExampleStore");
            emailIntent.setType("message/rfc822");

            PackageManager pm = mContext.getPackageManager();
            // Used only to ask the package manager which activities accept a plain-text send; it
            // is never started.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");


            Intent openInChooser = Intent.createChooser(emailIntent, "Text");

            List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
            List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
            for (int i = 0; i < resInfo.size(); i++) {
                // Repackage each share target in a LabeledIntent; "pin" apps get the first image instead of the text
                ResolveInfo ri = resInfo.get(i);
                String packageName = ri.activityInfo.packageName;

                if(resInfo.get(i).activityInfo.packageName.contains("pin"))
                {
                    Intent targetIntent = new Intent();
                    targetIntent.setAction(Intent.ACTION_SEND);
                    targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    targetIntent.putExtra(Intent.EXTRA_TEXT, lastResult.images.get(0));
                    targetIntent.setType("text/plain");
                    intentList.add(new LabeledIntent(targetIntent, packageName, ri.loadLabel(pm), ri.icon));
                }
                else
                {
                    Intent targetIntent = new Intent();
                    targetIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                    targetIntent.setAction(Intent.ACTION_SEND);
                    targetIntent.putExtra(Intent.EXTRA_TEXT, lastResult.projectName + " - Example Crafts Shop \n "
                            + projectURL);
                    targetIntent.setType("text/plain");

                    intentList.add(new LabeledIntent(targetIntent, packageName, ri.loadLabel(pm), ri.icon));
                }
            }

            // EXTRA_INITIAL_INTENTS puts these labeled targets at the front of the chooser,
            // alongside the apps that match the email intent.
            LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

            openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            mContext.startActivity(openInChooser);
        }
    };

    /**
     * Fades the loading overlay out over 1000 ms, overriding the duration set in the animation
     * resource. The overlay ends INVISIBLE rather than GONE, so it keeps its layout space, and
     * clearAnimation removes the finished animation from the view.
     */
    private void revealProductScreen() {
        Animation reveal = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        reveal.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                loadingScreen.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loadingScreen.setVisibility(View.INVISIBLE);
                loadingScreen.clearAnimation();
            }
        });
        reveal.setDuration(1000);
        loadingScreen.startAnimation(reveal);
    }

    /**
     * Needs filters to be non-null. It empties the four adapters (creating them on the first
     * call), then adds each filter with a non-zero count to the list for its type, ignoring case.
     * For example, type "rating" with count 3 goes to ratingList, while a "Craft" entry with count
     * 0 or an unknown type is dropped. Each list is notified once, after all the adds.
     */
    private void initFilter() {
		clearAdapters();
		for(Projects.Filter filter : filters) {
			if(filter.count != 0) {
				String type = filter.filterType;

				if(type.equalsIgnoreCase("SkillLevel")) {
					((FilterAdapter) difficultyList.getAdapter()).add(filter);
				} else if(type.equalsIgnoreCase("TimeToComplete")) {
					((FilterAdapter) timeList.getAdapter()).add(filter);
				} else if(type.equalsIgnoreCase("Rating")) {
					((FilterAdapter) ratingList.getAdapter()).add(filter);
				} else if(type.equalsIgnoreCase("Craft")) {
					((FilterAdapter) craftList.getAdapter()).add(filter);
				}
			}
		}
		((FilterAdapter) difficultyList.getAdapter()).notifyDataSetChanged();
		((FilterAdapter) timeList.getAdapter()).notifyDataSetChanged();
		((FilterAdapter) ratingList.getAdapter()).notifyDataSetChanged();
		((FilterAdapter) craftList.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * A null craftList adapter means none of the four adapters exist yet, so all four are created
	 * together, each with its type string and the shared listListener. On later calls the same
	 * adapter objects are cleared and reused.
	 */
	private void clearAdapters() {
		if(craftList.getAdapter() == null) {
			craftList.setAdapter(new FilterAdapter(getContext(), "Craft", new ArrayList<Projects.Filter>()));
			craftList.setOnItemClickListener(listListener);
			timeList.setAdapter(new FilterAdapter(getContext(), "TimeToComplete", new ArrayList<Projects.Filter>()));
			timeList.setOnItemClickListener(listListener);
			ratingList.setAdapter(new FilterAdapter(getContext(), "Rating", new ArrayList<Projects.Filter>()));
			ratingList.setOnItemClickListener(listListener);
			difficultyList.setAdapter(new FilterAdapter(getContext(), "SkillLevel", new ArrayList<Projects.Filter>()));
			difficultyList.setOnItemClickListener(listListener);
		} else {
			((FilterAdapter) craftList.getAdapter()).clear();
			((FilterAdapter) timeList.getAdapter()).clear();
			((FilterAdapter) ratingList.getAdapter()).clear();
			((FilterAdapter) difficultyList.getAdapter()).clear();
		}
	}

    /**
     * Requests projectVODURL without a body; applyFilter uses the same URL with a JSON body of
     * selections.
     */
    private void loadProjects() {
        Startup startup = Startup.getInstance();
        Ion.with(mContext)
                .load(startup.projectVODURL)
                .as(Projects.class)
                .withResponse()
                .setCallback(new FutureCallback<Response<Projects>>() {

                    @Override
                    public void onCompleted(Exception e,
                            Response<Projects> result) {

                        // Only an error-free 200 response is used. On any failure the grid stays
                        // empty and filters stays null, and nothing in this class retries the
                        // request.
                        if (e == null && result != null
                                && result.getHeaders().code() == 200) {

                            // applyFilter later casts this adapter and refills it, so the grid
                            // must keep a ProjectAdapter.
                            projectGrid.setAdapter(new ProjectAdapter(mContext, R.layout.list_item_project_tall,
                                    result.getResult().projects));
                            filters = result.getResult().filters;
                            initFilter();
                        }
                    }
                });
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        titleTextView.setText(this.title);
    }

    @Override
    public int getSize() {
        return size;
    }

    /**
     * The new size is stored before the layout update. If makeLayoutParams or setLayoutParams
     * throws, the stack trace is printed and the size stays changed.
     */
    @Override
    public void setSize(int size) {

        this.size = size;

        try {
            setLayoutParams(makeLayoutParams(getLayoutParams()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the grid for the detail panel and hides the filter button and panel before the request
     * is sent. Whitespace in the id becomes hyphens, so "Felt Owl" is sent as "Felt-Owl". The
     * token is "0" when none is stored; projectDetailURL receives the name and then the token.
     */
    public void loadProjectDetail(String projectId) {
		projectGrid.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.VISIBLE);
		projectDetailView.setVisibility(View.VISIBLE);
		filterContainer.setVisibility(View.GONE);
		filterButton.setVisibility(View.INVISIBLE);
		String name = projectId.replaceAll("\\s", "-");

		SecurePreferences sp = new SecurePreferences(getContext(), "isd.sp", "android_id", true);
		String token = "0";
		if(sp.containsKey("customer.token")) {
			token = sp.getString("customer.token");
		}

        // Shown before the request; only revealProductScreen hides it again, and that runs only on
        // a successful response.
        loadingScreen.setVisibility(View.VISIBLE);
		lastProjectId = projectId;
		Ion.with(getContext())
				.load(String.format(Startup.getInstance().projectDetailURL, name, token))
				.as(ProjectDetail.class)
				.withResponse()
				.setCallback(new FutureCallback<Response<ProjectDetail>>() {
					@Override
					public void onCompleted(Exception e, Response<ProjectDetail> result) {
						if(e == null && result != null && result.getHeaders().code() == 200) {
                            // Stored first so the share button works once the panel is filled. The
                            // fade-out runs last, after all the content has been set.
                            lastResult = result.getResult();
							setMiniBasketItems(result.getResult().products);
							setStepByStep(result.getResult());
                            setProjectText(result.getResult());
                            setImageCarousel(result.getResult());
                            revealProductScreen();
						}
					}
				});
	}

    /**
     * Lower-cases the header, removes the lower-cased project name from it, strips HTML and trims.
     * For example, "<b>Felt Owl</b> pattern" with the name "Felt Owl" gives "<b></b> pattern",
     * which becomes "pattern".
     */
    private void setProjectText(ProjectDetail result) {
        if(result != null && result.projectName != null) {
            headerText.setText(Html.fromHtml(result.header.toLowerCase().replace(result.projectName.toLowerCase(), "")).toString().trim(), true);
        }
        projectDifficulty.setRating(result.skillLevelId);
        projectRating.setRating(result.rating);
        setCraftType(projectType, result.craftType);
        projectTime.setText(result.timeToComplete);
        // Replaces the card title with the project name; the back button restores "Craft
        // Projects".
        setTitle(result.projectName);
    }

	/**
	 * A null craft type is turned into "" so the text is empty and the comparisons can run. Names
	 * are matched ignoring case, "General Crafts" shares the papercraft icon, and empty or unknown
	 * types get the floral icon. The icon sits left of the text with a 4 dp gap converted to
	 * pixels.
	 */
	private void setCraftType(TextView view, String craftType) {
			if(craftType == null) craftType = "";
			view.setText(craftType);
			Drawable image;

			if(craftType.equalsIgnoreCase("Papercraft and Scrapbooking")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_papercraft);
			} else if(craftType.equalsIgnoreCase("Sewing and Needlework")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_sewing);
			} else if(craftType.equalsIgnoreCase("Knitting and Crochet")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_knitting);
			} else if(craftType.equalsIgnoreCase("Beading and Jewelry")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_beading);
			} else if(craftType.equalsIgnoreCase("Baking")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_baking);
			} else if(craftType.equalsIgnoreCase("General Crafts")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_papercraft);
			} else if(craftType.equalsIgnoreCase("Art Supplies")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_art_supplies);
			} else if(craftType.equalsIgnoreCase("Holiday and Celebrations")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_holidays);
			} else if(craftType.equalsIgnoreCase("Sale")) {
				image = getContext().getResources().getDrawable(R.drawable.icon_sale);
			} else {
				image = getContext().getResources().getDrawable(R.drawable.icon_floral_1);
			}

			view.setCompoundDrawablesWithIntrinsicBounds(image, null, null, null);
			view.setCompoundDrawablePadding(BoardFragment.convertDpToPixel(4, getContext()));
	}

    /**
     * Loads only the first image into the main image view. With no images, nothing is loaded and
     * the view keeps whatever it last showed.
     */
    private void setImageCarousel(ProjectDetail result) {
        if(result != null && result.images != null && result.images.size() > 0) {
            Ion.with(standardImage)
                    .load(result.images.get(0));
        }
    }

	/**
	 * The product heading is hidden for an empty list. The adapter is created on the first detail
	 * load; later loads clear and refill that same adapter.
	 */
	private void setMiniBasketItems(List<FullProduct> products) {
        if(products.size() == 0) miniBasketTitle.setVisibility(View.GONE);
        else miniBasketTitle.setVisibility(View.VISIBLE);

		if(miniBasket.getAdapter() == null) {
			miniBasketAdapter = new MiniBasketAdapter(getContext(), products, this);
			miniBasket.setAdapter(miniBasketAdapter);
		} else {
			miniBasketAdapter.clear();
			miniBasketAdapter.addAll(products);
			miniBasketAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds the step page URL from the hyphenated project name and the stored token, which is ""
	 * when none is stored. The login prompt is shown exactly when no token is stored.
	 */
	private void setStepByStep(ProjectDetail result) {
		String name = "";
		if(result != null && result.projectName != null) name = result.projectName.replaceAll("\\s", "-");

		SecurePreferences sp = new SecurePreferences(getContext(), "isd.sp", "android_id", true);
		String token = "";

		if(sp.containsKey("customer.token")) {
			notLoggedIn.setVisibility(View.GONE);
			token = sp.getString("customer.token");
		} else {
			notLoggedIn.setVisibility(View.VISIBLE);
		}

		stepByStep.loadUrl(String.format(Startup.getInstance().projectStepView, name, token));

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

    /**
     * Back restores the grid view, the filter button and the default title, and asks the board to
     * scroll back. The filter button toggles the panel between GONE and VISIBLE; other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.project_gallery_back:
				backButton.setVisibility(View.GONE);
                projectDetailView.setVisibility(View.INVISIBLE);
                projectGrid.setVisibility(View.VISIBLE);
				filterButton.setVisibility(View.VISIBLE);
				MainActivity3.board.scrollBackFromProjects();
				setTitle("Craft Projects");
                break;

			case R.id.filter:
				if(filterContainer.getVisibility() == View.GONE) {
					filterContainer.setVisibility(View.VISIBLE);
				} else {
					filterContainer.setVisibility(View.GONE);
				}
				break;
        }
    }

	/**
	 * Each list holds a single selected id. Tapping the selected entry clears it to -1, and
	 * tapping another entry selects it, so with 5 selected, tapping 5 gives -1 and tapping 7 gives
	 * 7. The new selections are sent at once.
	 */
	private AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FilterAdapter adapter = (FilterAdapter) parent.getAdapter();
			Projects.Filter filter = (Projects.Filter) adapter.getItem(position);
			adapter.selected = adapter.selected == filter.filterId ? -1 : filter.filterId;
			updateFilters();
		}
	};

	/**
	 * Sends the given filters the same way applyFilter does, but rebuilds only the given adapter,
	 * keeping the response filters whose type matches adapter.type and whose count is non-zero.
	 */
	private void updateFilter(final FilterAdapter adapter, Projects.Filter... filters) {
		JsonObject json = new JsonObject();
		for(Projects.Filter filter : filters) {
			// Each filter becomes one property keyed by its type, with its id as the value, for
			// example {"Craft": 12, "Rating": 4}. A second filter of the same type would overwrite
			// the first.
			if(filter != null) json.addProperty(filter.filterType, filter.filterId);
		}

		Ion.with(getContext())
				.load(Startup.getInstance().projectVODURL)
				.setJsonObjectBody(json)
				.as(Projects.class)
				.withResponse()
				.setCallback(new FutureCallback<Response<Projects>>() {
					@Override
					public void onCompleted(Exception e, Response<Projects> result) {
						if(e == null && result != null && result.getHeaders().code() == 200) {
							adapter.clear();
							for (Projects.Filter filter : result.getResult().filters) {
								if (filter.filterType.equalsIgnoreCase(adapter.type)) {
									if (filter.count != 0) adapter.add(filter);
								}
							}
							adapter.notifyDataSetChanged();
						}
					}
				});
	}

	private void updateFilters() {
		applyFilter();
	}

	/**
	 * Returns four entries in the fixed order craft, difficulty, time, rating; callers skip null
	 * entries.
	 */
	private List<Projects.Filter> getFilters() {
		List<Projects.Filter> filters = new ArrayList<>();
		filters.add(((FilterAdapter) craftList.getAdapter()).getSelected());
		filters.add(((FilterAdapter) difficultyList.getAdapter()).getSelected());
		filters.add(((FilterAdapter) timeList.getAdapter()).getSelected());
		filters.add(((FilterAdapter) ratingList.getAdapter()).getSelected());
		return filters;
	}

	/**
	 * Filter taps can only happen after initFilter has created the adapters, and the apply button
	 * checks filters first, so the grid adapter already exists when the callback casts it.
	 */
	private void applyFilter() {
		JsonObject json = new JsonObject();
		for(Projects.Filter filter : getFilters()) {
			if(filter != null) json.addProperty(filter.filterType, filter.filterId);
		}
		Ion.with(getContext())
				.load(Startup.getInstance().projectVODURL)
				.setJsonObjectBody(json)
				.as(Projects.class)
				.withResponse()
				.setCallback(new FutureCallback<Response<Projects>>() {
					@Override
					public void onCompleted(Exception e, Response<Projects> result) {
						if(e == null && result != null && result.getHeaders().code() == 200) {
							ProjectAdapter adapter = (ProjectAdapter) projectGrid.getAdapter();
							adapter.clear();
							adapter.addAll(result.getResult().projects);
							// Rebuilding the four lists from the narrowed response drops options
							// whose count is zero under the current selections.
							filters.clear();
							filters.addAll(result.getResult().filters);
							initFilter();
						}
					}
				});
	}
}
