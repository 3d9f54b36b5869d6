/*
 * Runs a login screen that posts the trimmed email and password to the login URL held by the
 * Startup singleton, and on success stores the customer's name, display name and token in
 * SecurePreferences before removing itself. Account creation happens in an embedded WebView
 * overlay that loads the register URL. The overlay's client catches isdtablet: redirects and
 * either logs the new account in or reports a failure. A forgot-password link posts the entered
 * email and shows the server's reply. A review query passed in through the arguments is sent as a
 * local broadcast after a successful login, and the fragment must be hosted by MainActivity3,
 * because success casts getActivity() to it.
 */
package com.welvirix.tablet.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvirix.R;
import com.welvirix.model.SigninPost;
import com.welvirix.model.SigninResponse;
import com.welvirix.model.Startup;
import com.welvirix.tablet.activity.MainActivity3;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import util.android.crypt.SecurePreferences;
import util.android.util.AndroidUtil;

public class LoginFragment extends Fragment {
	private RelativeLayout rootView;
	/**
	 * Filled from the "review" argument in onCreate and cleared after the first successful login,
	 * so the review broadcast goes out at most once per instance.
	 */
	private String reviewQuery;
	private static final String LOGTAG = LoginFragment.class.getSimpleName();

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment LoginFragment.
	 */
	public static LoginFragment newInstance() {
		// With no arguments, reviewQuery stays null and a successful login sends no broadcast.
		LoginFragment fragment = new LoginFragment();
		return fragment;
	}

    public static LoginFragment newInstance(String reviewQuery) {
        Bundle b = new Bundle();
        // The key "review" must match the one onCreate reads back.
        b.putString("review", reviewQuery);
        LoginFragment fragment = new LoginFragment();
		fragment.setArguments(b);
        return fragment;
    }

	/**
	 * Walks up the parent chain and stops at the first ancestor with id rlMainRootView, or at the
	 * topmost ancestor that is a View; a view with no parent is returned unchanged.
	 */
	public static View getRootParent(View view)
	{
		while (view.getParent() != null && view.getParent() instanceof View)
		{
			view = (View)view.getParent();
			Log.d(LOGTAG,view.getClass().getName());
			if (view.getId() == R.id.rlMainRootView) {
				break;
			}
		}
		return view;
	}

    WebView webview;
    ProgressBar mProgress;
    TextView linkage1;
    TextView linkage2;
    private EditText txEmail, txPassword;
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        webview = (WebView)view.findViewById(R.id.webView);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.imageButton);
        Button closeButton = (Button) view.findViewById(R.id.button4);
        mProgress = (ProgressBar)view.findViewById(R.id.progressBar1);
        TextView forgetPWD = (TextView)view.findViewById(R.id.textView2);
		TextView seeTutorial = (TextView)view.findViewById(R.id.tutorial_text);

		linkage1 = (TextView)view.findViewById(R.id.textView6);
		linkage2 = (TextView)view.findViewById(R.id.textView7);
		// If loginLinks is null or has no entry at that index, the exception skips setting the
		// listener and the text is cleared, so with a single link only linkage2 ends up blank.
		try {
			linkage1.setText(Startup.getInstance().loginLinks.get(0).title);
			linkage1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The link is looked up again at click time rather than captured when the view
					// was built.
					AndroidUtil.openBrowser(getActivity(), Startup.getInstance().loginLinks.get(0).link);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			linkage1.setText(null);
		}
		try {
			linkage2.setText(Startup.getInstance().loginLinks.get(1).title);
			linkage2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AndroidUtil.openBrowser(getActivity(),Startup.getInstance().loginLinks.get(1).link);
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			linkage2.setText(null);
		}
        // Both clients are attached before any page loads, so isdtablet: redirects are intercepted
        // and the progress bar is driven from the first load.
        webview.setWebChromeClient(chromeClient);
        webview.setWebViewClient(webClient);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        final Button btSkip = (Button)view.findViewById(R.id.button);
        btSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip removes this fragment without logging in.
                getActivity().getSupportFragmentManager().beginTransaction().remove(LoginFragment.this).commit();
            }
        });
        Button btCreate = (Button)view.findViewById(R.id.button3);
        btCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view1) {
                webview.loadUrl(Startup.getInstance().registerURL);
                // Shows the overlay with id forgotDialog and brings it to the front, so the
                // registration page covers the login form.
                view.findViewById(R.id.forgotDialog).setVisibility(View.VISIBLE);
                view.findViewById(R.id.forgotDialog).bringToFront();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back and close only hide the overlay; the WebView keeps whatever page it last
                // loaded.
                view.findViewById(R.id.forgotDialog).setVisibility(View.GONE);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.findViewById(R.id.forgotDialog).setVisibility(View.GONE);
            }
        });
        txEmail = (EditText)view.findViewById(R.id.editText);
        txPassword = (EditText)view.findViewById(R.id.editText2);
        forgetPWD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The length is checked before trimming, so "a@b" (3 characters) brings up the
                // alert, while "  ab" passes and is sent as "ab".
                if (txEmail.getText().toString() != null && txEmail.getText().toString().length() >= 4) {
                    EmailReminder rem = new EmailReminder();
                    rem.Email = txEmail.getText().toString().trim();
                    // Gson turns the EmailReminder into a JSON body keyed "Email", and Ion ties
                    // the request to this fragment.
                    Ion.with(LoginFragment.this).load(Startup.getInstance().forgotPassword)
                            .addHeader("Content-Type", "application/json")
                            .setLogging("ISD Login", Log.VERBOSE)
                            .setJsonPojoBody(rem).asString()
                            .withResponse().setCallback(fpResponse);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Please enter your email address first.")
                            .setTitle("Forgot Password");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        Button btLogin = (Button)view.findViewById(R.id.button2);
        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed here, and doLogin then turns the remaining inner spaces
                // of the username into '+'.
                doLogin(txEmail.getText().toString().trim(),txPassword.getText().toString().trim());
            }
        });

		seeTutorial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Depends on the static MainActivity3.mInstance being set when the link is tapped.
				MainActivity3.mInstance.openTutorial();
			}
		});

    }

    /**
     * Any reply with HTTP 200 counts as success: the body is parsed as ReminderResult and its
     * Description is shown as a toast, whatever the Success flag says. Every other outcome shows
     * an error dialog.
     */
    FutureCallback<Response<String>> fpResponse = new FutureCallback<Response<String>>() {
        @Override
        public void onCompleted(Exception e, Response<String> stringResponse) {
            if (stringResponse != null && stringResponse.getHeaders() != null
                    && stringResponse.getHeaders().code() == 200) {
                String result = stringResponse.getResult();
                Log.i("Forgot Password", result);
                Gson gson = new Gson();
                ReminderResult rr = gson.fromJson(result,ReminderResult.class);

                Toast toast = Toast.makeText(getActivity(), rr.Description, Toast.LENGTH_LONG);
                toast.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("There was an error requesting a password reminder.")
                        .setTitle("Forgot Password");
                builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    };

    /**
     * Handles only URLs with the isdtablet scheme and lets every other URL load normally in the
     * WebView.
     */
    private WebViewClient webClient = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            Log.i(LOGTAG, "Get Path " + uri.getPath());
            if (uri.getScheme().equalsIgnoreCase("isdtablet")) {
                if (uri.getPath().equalsIgnoreCase("/created")) {
                    String password = uri.getQueryParameter("pass");
                    String username = uri.getQueryParameter("username");
                    // Blocks the calling thread for one second before the login request starts.
                    SystemClock.sleep(1000);
                    doLogin(username,password);
                } else if (uri.getPath().equalsIgnoreCase("/fail")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("There was a problem creating your account. Please try again later.")
                            .setTitle("Account Creation Failed");
                    builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Closing the failure dialog also removes this fragment.
                            getActivity().getSupportFragmentManager().
                                    beginTransaction().remove(LoginFragment.this).commit();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                // Returning true for every isdtablet URL stops the WebView from trying to load it,
                // and paths other than /created and /fail are dropped without any message.
                return true;
            }
            return false;
        }

    };

    private WebChromeClient chromeClient = new WebChromeClient()
    {
        @Override
        public void onProgressChanged(WebView view, int progress)
        {
            Log.i("WEBVIEW", "Progress " + progress);
            super.onProgressChanged(view, progress);
            // The progress meter disappears once loading reaches 100%
            if (progress < 99 && mProgress.getVisibility() == View.GONE) {
                mProgress.setVisibility(View.VISIBLE);
            }
            mProgress.setProgress(progress);
            if (progress > 99) {
                mProgress.setVisibility(View.GONE);
            }

        }
    };

	/**
	 * Shared between doLogin and its callback; each call replaces it with a new dialog.
	 */
	private ProgressDialog pd;
	private void doLogin(String username, String password) {
		Log.i("LOGIN",username);
        // Spaces become '+', so "john smith" is sent as "john+smith"; the password is sent as
        // given.
        String userNoSpaces = username.replace(" ", "+");
		SigninPost data = new SigninPost();
		data.UserName = userNoSpaces;
		data.Password = password;
		// The progress dialog is indeterminate and cannot be cancelled, so it stays up until the
		// callback dismisses it.
		pd = ProgressDialog.show(getActivity(), null,
				getActivity().getString(R.string.logging_in), true, false);
		Ion.with(LoginFragment.this).load("POST", Startup.getInstance().loginURL)
				.addHeader("Content-Type", "application/json")
				.setLogging("ISD Login", Log.VERBOSE)
				.setJsonPojoBody(data)
				.as(SigninResponse.class)
				.withResponse()
				.setCallback(new FutureCallback<Response<SigninResponse>>() {
					@Override
					public void onCompleted(Exception e,
							Response<SigninResponse> signinResponseResponse) {
						// Success needs a response, headers, HTTP 200 and no exception. Anything
						// else dismisses the progress dialog and shows an "Error logging in"
						// toast.
						if (signinResponseResponse != null
								&& signinResponseResponse.getHeaders() != null
								&& signinResponseResponse.getHeaders().code() == 200
								&& e == null) {
							SigninResponse sr = signinResponseResponse
									.getResult();
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
							// If Success is false and Description is null, the progress dialog
							// closes and nothing else is shown.
							if (!sr.Success) {
								if (sr.Description != null) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											getActivity());
									builder.setMessage(sr.Description)
											.setTitle(
													R.string.login_fail_dialog_title);
									builder.setPositiveButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													dialog.dismiss();
												}
											});
									// Get the AlertDialog from create()
									AlertDialog dialog = builder.create();
									dialog.show();
								}

							} else {
								// Save user info
                                SecurePreferences sp = new SecurePreferences(getActivity(), "isd.sp", "android_id", true);
                                sp.put("customer.name", sr.Customer.Name);
                                sp.put("customer.display", sr.Customer.DisplayName);
                                sp.put("customer.token", sr.Customer.CustomerToken);

                                AlertDialog.Builder builder = new AlertDialog.Builder(
										getActivity());
								builder.setMessage("You are now logged in")
										.setTitle("Login Complete");
								builder.setPositiveButton(
										"Continue",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												// Calls initToolbar on the host activity before
												// removing this fragment, only after the user taps
												// Continue.
												MainActivity3 ac = (MainActivity3)getActivity();
												ac.initToolbar();
												ac
														.getSupportFragmentManager()
														.beginTransaction()
														.remove(
																LoginFragment.this)
														.commit();
											}
										});
								// Get the AlertDialog from create()
								AlertDialog dialog = builder.create();
								dialog.show();

                                // The broadcast is sent as soon as the dialog is shown, not when
                                // Continue is tapped.
                                if(reviewQuery != null){
                                    sendReviewBroadCast(reviewQuery);
                                    reviewQuery = null;
                                }

							}
						} else {
							pd.dismiss();
							Toast.makeText(
									getActivity().getApplicationContext(),
									"Error logging in", Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
	}

    private void sendReviewBroadCast(String query){
        Log.d(LOGTAG, "SENDING BROADCAST");
        // Only receivers registered with LocalBroadcastManager for the action "review-login" get
        // the query, under the extra "queryFromCallback".
        Intent intent = new Intent("review-login");
        intent.putExtra("queryFromCallback",query);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

	@Override
	public void onPause() {
		super.onPause();
		if (rootView != null) {
			View v = rootView.findViewById(R.id.surfaceView2);
			v.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // A fragment made by the no-argument factory has null arguments, so this guard keeps
        // reviewQuery null.
        if(getArguments() != null) {
		    reviewQuery = getArguments().getString("review");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_login,
				container, false);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Gson uses the public field name as the JSON key, so the request body is {"Email": ...}.
	 */
	class EmailReminder {
		public String Email;
	}

	/**
	 * Filled by Gson from the forgot-password reply, whose keys must match these field names
	 * exactly; only Description is read.
	 */
	class ReminderResult {
		public String Description;
		public boolean Success;
	}

}
