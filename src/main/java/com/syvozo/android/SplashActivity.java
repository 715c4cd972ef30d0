/*
 * Runs the app's entry screen: it sets up crash reporting and analytics, subscribes to the
 * application message bus and initializes the model once per process. If a user is already logged
 * in, it keeps any deep-link book id, asks the model to load the user, and waits for a
 * LibraryLoaded message before starting MainActivity. Otherwise it builds one of two sign-in
 * screens. The library variant has a library picker and card-number login. The other variant has
 * email login, signup, forgot-password, Facebook and choose-password panels, which sit off screen
 * by X offset and are slid in by swipeView. Click handlers validate input and call Model.API, and
 * results come back through handleMessage, which toggles the progress bar and error lines.
 */
package com.syvozo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.syvozo.R;
import com.syvozo.android.main.MainActivity;
import com.syvozo.android.model.Model;
import com.syvozo.android.net.ApiAgent;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Crasher;
import com.syvozo.android.utils.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements TbxCallback so that, once onCreate has subscribed it, messages posted by model calls
 * reach handleMessage; onDestroy unsubscribes it.
 */
public class SplashActivity extends Activity implements TbxApplication.TbxCallback {
	
	private static final String	TAG = "->SplashActivity";
	
	/**
	 * Hint texts returned by loginDisplayToEmail and loginDisplayToPin and set on the two login
	 * inputs of the library variant.
	 */
	private static final String HINT_CARD_NUMBER = "CARD NUMBER";
	private static final String HINT_BARCODE = "BARCODE";
	private static final String HINT_PASSWORD = "PASSWORD";
	private static final String HINT_PIN = "PIN";
	private static final String HINT_EMAIL = "EMAIL";
	
	/**
	 * Sentinel for selectedLibrary; the login handler refuses to register and posts a no-library
	 * error while this value is still set.
	 */
	private static final int NO_LIB_SELECTED = -1;
	
	// To avoid repeatitive loading of model
	private static boolean modelInitialized = false;
	
	/**
	 * Width in pixels read in initializeScreen; every off-screen panel offset and slide distance
	 * is a multiple of it. It stays 0 on the logged-in path, where initializeScreen is not run.
	 */
	private int 		screenWidth; 
	/**
	 * Position in the clientSettings library lists, set only through setSelectedLibrary and used
	 * by the login handler to get the library code.
	 */
	private int 		selectedLibrary = NO_LIB_SELECTED;
	
	/**
	 * Only progressBarLayout and loginLayout are looked up in the library variant; the other three
	 * panels stay null there, which is why showProgressBar and handleMessage check isLibrary
	 * before touching them.
	 */
	private View		progressBarLayout;
	private View		loginLayout;
	private View		signupLayout;
	private View 		forgotLayout;
	private View		enterPasswordLayout;
	
	/**
	 * Created only in the non-library branch of initializeScreen, so the handlers that call
	 * validate exist only in that variant.
	 */
	private EmailValidator emailValidator;

	//Login screen
	private EditText	emailEdit;
	private EditText	passwordEdit;
	private TextView	errorLineTV;
	
	/**
	 * Fields ending in 2 belong to the signup panel, in 3 to the forgot-password panel and in 4 to
	 * the choose-password panel.
	 */
	private EditText	usernameEdit2;
	private EditText	emailEdit2;
	private EditText	passwordEdit2;
	private TextView	errorLineTV2;
	
	private EditText	emailEdit3;
	private TextView	errorLineTV3;
	
	private EditText	passwordEdit4;
	private TextView	errorLineTV4;

	private TextView	progressBarText;
	
	/**
	 * A TextView used as a picker: clicking it opens a dialog listing the library names.
	 */
	private TextView	librarySpinner;
	
	private Button		loginButton;
	private Button		signupButton;
	private Button		savePasswordButton;

	private InputMethodManager imm;
	/**
	 * Created anew on each Facebook button click and fed by onActivityResult, so the registered
	 * FacebookCallback receives the login result.
	 */
	private CallbackManager callbackManager;

	/**
	 * Null unless the activity was launched with a data URI while a user was logged in; it is
	 * passed on as an extra to MainActivity.
	 */
	private String deepLinkBookId;
	/**
	 * Created on the first onResume and reused on later ones, then destroyed in onDestroy.
	 */
	private WebView logoutWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Crash reporting starts before the rest of startup, so that failures in the later
			// steps can be reported.
			Crittercism.initialize(getApplicationContext(), TbxApplication.getSettings().getCrittercismKey());

			Crasher.dealWithPastCrashes();

			GoogleAnalytics gi = GoogleAnalytics.getInstance(TbxApplication.getContext());
			// Passing false keeps analytics collection enabled for the app.
			gi.setAppOptOut(false);

			// Subscribing comes before loadUser and before any sign-in handler can call the model,
			// so the replies those calls post can reach handleMessage.
			TbxApplication.subscribe(this);

			// We initialize the Api once for the life-time of the application
			if (!modelInitialized)
			{
				// The static flag keeps init to one call per process even when this activity is
				// created again; handleMessage also sets it once LibraryLoaded arrives.
				Model.API.init();
				modelInitialized = true;
			}

			// Check if a user has already logged in prior to launching this activity
			if (Model.API.hasLoggedInUser() == true)
			{

				// Process an incoming deep link, if any
				Intent intent = getIntent();
				Uri data = intent.getData();
				if(data != null) {
					// The book id is kept in a field until LibraryLoaded passes it to
					// MainActivity. It is only read when a user is already logged in.
					deepLinkBookId = extractBookIdFromUrl(data.toString());
				}

				// No content view is set on this path; the activity waits for LibraryLoaded or
				// LoadLibraryError in handleMessage.
				Model.API.loadUser();
			}
			else
			{
				// Prepare the application screen for a new signin
				initializeScreen();
				Stats.reportView("Android: Login Screen");
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "SplashActivity.OnCreate failed", e);
			// Rethrowing after logging makes any startup failure crash the activity instead of
			// leaving it partly set up.
			throw new RuntimeException(e);
		}
	}

	private void initializeScreen()
	{
		Log.e(TAG," FacebookSdk1");

		// Present the sign-in screen and initialize the UI controls
    	Display display = this.getWindowManager().getDefaultDisplay();
    	// Pixel width of the default display, used as the unit for panel offsets.
    	screenWidth = display.getWidth();  // deprecated
    	Log.e(TAG, "screenWidth = " + screenWidth);
    	
		// The Facebook SDK is initialized before setContentView, because the splash layout
		// contains Facebook LoginButton widgets that need it when inflated.
		FacebookSdk.sdkInitialize(getApplicationContext());

		Log.e(TAG," FacebookSdk2");

		// The splash layout holds every panel of both variants, so the findViewById calls below
		// must come after this line.
		setContentView(R.layout.splash);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		// LOGIN LAYOUT
		progressBarLayout = findViewById(R.id.progressBarLayout);
		progressBarText = (TextView) findViewById(R.id.progressBarText);
		loginLayout = findViewById(R.id.loginLayout);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);
		errorLineTV = (TextView) findViewById(R.id.errorLineTV);
		loginButton = (Button) findViewById(R.id.loginButton);
		// SHARED
		Button terms = (Button) findViewById(R.id.termsOfUse);
		Button privacy = (Button) findViewById(R.id.privacyPolicy);
		

		// Set up custom typeface
		emailEdit.setTypeface(FontsOverride.appTypeface);
		passwordEdit.setTypeface(FontsOverride.appTypeface);
		errorLineTV.setTypeface(FontsOverride.appTypeface);
		loginButton.setTypeface(FontsOverride.appTypeface);
		progressBarText.setTypeface(FontsOverride.appTypeface);
		// SHARED TYPEFACE
		terms.setTypeface(FontsOverride.appTypeface);
		privacy.setTypeface(FontsOverride.appTypeface);

		
		// IF NOT LIBRARY SETUP SIGNUP/'FORGOT PASSWORD'/'ENTER NEW PASSWORD' LAYOUTS
        if (TbxApplication.isLibrary() == false)
        {
        	Log.e(TAG, " NOT LIBRARY");
        	
    		// Create an instance of EmailValidator
    		emailValidator = new EmailValidator();
    		
    		// SETUP LAYOUTS
    		signupLayout = findViewById(R.id.signupLayout);
    		forgotLayout = findViewById(R.id.forgotLayout);
    		enterPasswordLayout = findViewById(R.id.enterPasswordLayout);
    		
    		// initialize buttons
    		LoginButton signupWithFacebookButton,
					loginWithFacebookButton;

			// forgot password
    		Button forgotPassword,
					gotoLoginFromForgot,
					resetPassword;
    		// signup
    		Button gotoSignUp,
					gotoLogin;
    		
    		// Initialize the controls of the Signup screen
    		errorLineTV3 = (TextView) findViewById(R.id.errorLineTV3);
    		errorLineTV4 = (TextView) findViewById(R.id.errorLineTV4);
    		usernameEdit2 = (EditText) findViewById(R.id.usernameEdit2);
    		emailEdit2 = (EditText) findViewById(R.id.emailEdit2);
        	passwordEdit2 = (EditText) findViewById(R.id.passwordEdit2);
        	emailEdit3 = (EditText) findViewById(R.id.emailEdit3);
        	passwordEdit4 = (EditText) findViewById(R.id.passwordEdit4);
    		signupButton = (Button) findViewById(R.id.signupButton);
    		savePasswordButton = (Button) findViewById(R.id.savePasswordButton);
    		errorLineTV2 = (TextView) findViewById(R.id.errorLineTV2);
    		gotoSignUp = (Button) findViewById(R.id.gotoSignUp);
    		gotoLogin = (Button) findViewById(R.id.gotoLogin);
    		forgotPassword = (Button) findViewById(R.id.forgotPassword);
    		gotoLoginFromForgot = (Button) findViewById(R.id.gotoLoginFromForgot);
    		resetPassword = (Button) findViewById(R.id.resetPasswordButton);
    		// FACEBOOK
    		loginWithFacebookButton = (LoginButton)findViewById(R.id.facebookLogin);
    		signupWithFacebookButton = (LoginButton)findViewById(R.id.facebookSignup);
    		
    		// Set up custom typeface
    		errorLineTV3.setTypeface(FontsOverride.appTypeface);
    		errorLineTV4.setTypeface(FontsOverride.appTypeface);
    		usernameEdit2.setTypeface(FontsOverride.appTypeface);
    		emailEdit2.setTypeface(FontsOverride.appTypeface);
    		passwordEdit2.setTypeface(FontsOverride.appTypeface);
    		emailEdit3.setTypeface(FontsOverride.appTypeface);
    		passwordEdit4.setTypeface(FontsOverride.appTypeface);
    		signupButton.setTypeface(FontsOverride.appTypeface);
    		savePasswordButton.setTypeface(FontsOverride.appTypeface);
    		errorLineTV2.setTypeface(FontsOverride.appTypeface);
    		
    		gotoSignUp.setTypeface(FontsOverride.appTypeface);
    		gotoLogin.setTypeface(FontsOverride.appTypeface);
    		forgotPassword.setTypeface(FontsOverride.appTypeface);
    		gotoLoginFromForgot.setTypeface(FontsOverride.appTypeface);
    		resetPassword.setTypeface(FontsOverride.appTypeface);
    		// FACEBOOK
    		loginWithFacebookButton.setTypeface(FontsOverride.appTypeface);
    		signupWithFacebookButton.setTypeface(FontsOverride.appTypeface);
    		TextView orText = (TextView) findViewById(R.id.orText);
    		orText.setTypeface(FontsOverride.appTypeface);
    		TextView orText2 = (TextView) findViewById(R.id.orText2);
    		orText2.setTypeface(FontsOverride.appTypeface);
    		
    		// Show first-use and registered-user screens according to the state of 
    		// usage for this device
            if (Model.isFirstUsage() == true)
            {
                // Show the center screen for First-Use
        		loginLayout.setX(screenWidth*2);
        		forgotLayout.setX(screenWidth*4);
        		enterPasswordLayout.setX(screenWidth*-2);
            }
            else
            {
                // Show the appropriate screen according to the currently registered user
        		emailEdit.setText(Model.API.getUserEmail());
        		signupLayout.setX(screenWidth*-2);
        		forgotLayout.setX(screenWidth*2);
        		enterPasswordLayout.setX(screenWidth*-4);
            }

			// Any Facebook login left from earlier is cleared, so a button click starts a new
			// login flow.
			LoginManager.getInstance().logOut();

			//Confirmation button for Facebook, after the user allows us to pull email address.
			//There is no password for users who originally logged on with Facebook
    		final View.OnClickListener facebookLoginButtonListener = new View.OnClickListener() {
	            public void onClick(View v) {
	            	// The progress bar shown here is hidden again only when a message such as
	            	// RegistrationError or FacebookLoginEnterPassword reaches handleMessage, which
	            	// is why every failure branch below posts one.
	            	showProgressBar(true);

					callbackManager = CallbackManager.Factory.create();

					loginWithFacebookButton.setReadPermissions("email");

					loginWithFacebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
						// Filled in inside the Graph request callback; it lives on the anonymous
						// callback object, so each click's registration has its own copy.
						String email;
						@Override
						public void onSuccess(LoginResult loginResult) {
							Logger.i(TAG, "loginWithFacebookButton onSuccess");
							final AccessToken accessToken = loginResult.getAccessToken();
							GraphRequest request = GraphRequest.newMeRequest(
									accessToken,
									new GraphRequest.GraphJSONObjectCallback() {
										@Override
										public void onCompleted(
												JSONObject object,
												GraphResponse response) {
											FacebookRequestError error = response.getError();
											if(error != null) {
												Logger.e(TAG, "response error from facebook");
											} else {
												// optString returns an empty string, not null, when
												// the key is absent, so the isEmpty check catches a
												// profile without an email.
												email = object.optString("email");
												if (email == null || email.isEmpty()) {
													TbxApplication.postMessage(TbxMessage.RegistrationError, "No email received from facebook login. Please try to login with Facebook again");
													Stats.reportEvent("User", "Facebook Login Failed - No email returned", "", 1L);
												} else {
													// passwordEdit4 is empty unless the user typed into
													// the choose-password panel, which
													// savePasswordButton uses to run this login again
													// with that password.
													Model.API.facebookLogin(email, passwordEdit4.getText().toString(), accessToken.getToken());
												}
											}
										}
									});
							// The request runs asynchronously, and onCompleted is called later
							// with the profile JSON or an error.
							request.executeAsync();
						}

						@Override
						public void onCancel() {
							// Cancel and error both post RegistrationError so that handleMessage
							// shows the text and hides the progress bar.
							TbxApplication.postMessage(TbxMessage.RegistrationError, "Facebook login canceled. Please try to login with Facebook again");
							Stats.reportEvent("User", "Facebook Login Failed - No email returned", "", 1L);
						}

						@Override
						public void onError(FacebookException exception) {
							TbxApplication.postMessage(TbxMessage.RegistrationError, "Facebook login error. Please try to login with Facebook again");
							Stats.reportEvent("User", "Facebook Login Failed - No email returned", "", 1L);
						}
					});
	            }
	        };
	       
	        loginWithFacebookButton.setOnClickListener(facebookLoginButtonListener);
	        signupWithFacebookButton.setOnClickListener(facebookLoginButtonListener);

	        // Confirmation button for signing up
	        final View.OnClickListener signupClickListener = new View.OnClickListener() {
	            public void onClick(View v) {
	            	
	        		// The progress text is set before validation; on a validation failure the
	        		// posted RegistrationError hides the bar again in handleMessage.
	        		showProgressBar(true, "Please wait while the application is preparing for first use");
	            	
	            	String strEmail = emailEdit2.getText().toString();
	            	if (emailValidator.validate(strEmail))
	            	{
	            		String strPassword = passwordEdit2.getText().toString();
	            		// Passwords need at least 6 characters; for example, "abc12" has 5 and is
	            		// rejected with the too-short message.
	            		if (strPassword.length() >= 6)
	            		{
	            			// The keyboard is hidden from all three signup fields, since any one
	            			// of them may hold focus.
	            			imm.hideSoftInputFromWindow(usernameEdit2.getWindowToken(), 0);
	            			imm.hideSoftInputFromWindow(emailEdit2.getWindowToken(), 0);
	            			imm.hideSoftInputFromWindow(passwordEdit2.getWindowToken(), 0);	            			
	            			
	            			Model.API.signup(strEmail, strPassword, usernameEdit2.getText().toString());
	            		}
	            		else
	            		{
	                        TbxApplication.postMessage(TbxMessage.RegistrationError, getString(R.string.splash_password_too_short_message));
							Stats.reportEvent("User", "Signup Failed - Short Password", strEmail, 1L);
	            		}
	            	}
	            	else
	            	{
	                    TbxApplication.postMessage(TbxMessage.RegistrationError, getString(R.string.splash_email_invalid_message));
						Stats.reportEvent("User", "Signup Failed - Invalid Email", strEmail, 1L);
	            	}
	            }
	        };
	        signupButton.setOnClickListener(signupClickListener);
	        
	        // The keyboard's Done action on the signup password field acts as a click on the
	        // signup button; returning true consumes the action.
	        TextView.OnEditorActionListener passwordEditorListener = new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                	boolean ret = false;
					
                	if (actionId == EditorInfo.IME_ACTION_DONE)
                	{
                		// Passing null is harmless because the signup listener never reads its
                		// View argument.
                		signupClickListener.onClick(null);
                		ret = true;
					}
					
					return ret;
				}
			};

	        passwordEdit2.setOnEditorActionListener(passwordEditorListener);

	        // Saving the chosen password logs in with Facebook again; the callback sends passwordEdit4's text
	        savePasswordButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	imm.hideSoftInputFromWindow(passwordEdit4.getWindowToken(), 0);
	            	loginWithFacebookButton.performClick();
	            }
	        });
	        passwordEdit4.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	// The && makes performClick run only for the Done action; its result, true
	            	// when a click listener ran, becomes the return value.
	            	return actionId == EditorInfo.IME_ACTION_DONE && savePasswordButton.performClick();
	            }
	        });
        
	        // link to switch to signup screen from login screen
        	gotoSignUp.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Signup slides to x 0 and login moves to +2 widths, the same place login
	            	// starts on first use.
	            	swipeView(signupLayout, loginLayout, 1);
	            }
	        });
        	
        	// link to switch back to login screen
        	gotoLogin.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
            		// Login returns to 0 and signup moves to -2 widths, matching the
            		// returning-user layout. A non-empty signup email is copied into the login
            		// email field.
            		swipeView(loginLayout, signupLayout, -1);
            		
            		if (!emailEdit2.getText().toString().isEmpty())
            		{
            			emailEdit.setText(emailEdit2.getText().toString());
            		}
            	}
        	});
        	
        	// link to switch from login screen to forgot password screen
        	forgotPassword.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Forgot-password slides to 0 and login moves off to the left by 2 widths.
	            	swipeView(forgotLayout, loginLayout, -1);
	            }
	        });
    		        	
        	// link to switch back to login screen from forgot password screen
        	gotoLoginFromForgot.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
            		// Login slides back to 0 and forgot-password moves to +2 widths.
            		swipeView(loginLayout, forgotLayout, 1);
            	}
        	});

        	// forgot password listener
            final View.OnClickListener forgotPasswordListener = new View.OnClickListener() {
            	@Override
                public void onClick(final View v) {
            		// Any previous error is hidden before checking the address, so a stale message
            		// does not stay on screen during the request.
            		errorLineTV3.setVisibility(View.INVISIBLE);
            		final String strEmail = emailEdit3.getText().toString();
            		// verify that the email is in valid format
            		if (emailValidator.validate(strEmail))
                    {
            			imm.hideSoftInputFromWindow(emailEdit3.getWindowToken(), 0);
            			
            			// Visibility is switched directly here; the PasswordResetOK and
            			// PasswordResetFail branches of handleMessage call showProgressBar(false),
            			// which makes the panel visible again.
            			forgotLayout.setVisibility(View.INVISIBLE);
        				progressBarLayout.setVisibility(View.VISIBLE);
        				Model.API.forgotPassword(strEmail);
                    }
            		else
            		{
            			errorLineTV3.setVisibility(View.VISIBLE);
            			errorLineTV3.setText(R.string.splash_email_invalid_message);
            		}
                }
            };
            
            // event when user clicks reset password button
            resetPassword.setOnClickListener(forgotPasswordListener);
            // event when user clicks 'enter' key inside the email edit box
            emailEdit3.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                	boolean ret = false;
					
                	if (actionId == EditorInfo.IME_ACTION_DONE)
                	{
                		// The forgot-password listener does not use its View argument, so null is
                		// passed for the Done action.
                		forgotPasswordListener.onClick(null);
                		ret = true;
					}
					
					return ret;
				}
			});
        }
        else
        {
            Log.e(TAG, " LIBRARY");
        	
        	// INITIALIZE THE SPINNER WITH THE NAMES OF THE LIBRARIES
			librarySpinner = (TextView) findViewById(R.id.librarySpinner);
			librarySpinner.setTypeface(FontsOverride.appTypeface);
			
			TextView librariesText = (TextView) findViewById(R.id.librariesText);
			librariesText.setTypeface(FontsOverride.appTypeface);
			// the library picker shows, and the account links of the other variant don't
			librariesText.setVisibility(View.VISIBLE);
			librarySpinner.setVisibility(View.VISIBLE);
			for (int id : new int[] { R.id.facebookLogin, R.id.orText, R.id.forgotPassword, R.id.gotoSignUp })
				findViewById(id).setVisibility(View.GONE);

			librarySpinner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// The adapter is rebuilt from getLibNames on each click. The dialog position
					// "which" is therefore the index used by getLibName, getLibCode and
					// getlibLoginDisplay in setSelectedLibrary.
					ArrayAdapter<String> adapter = 
							new ArrayAdapter<>(SplashActivity.this, 
											   R.layout.white_context_menu_line, 
											   Model.clientSettings.getLibNames());
					
					AlertDialog.Builder alertDialogBuilder = 
							new AlertDialog.Builder(new ContextThemeWrapper(SplashActivity.this, R.style.white_context_menu));

					// set an adapter to pick from a big size
					alertDialogBuilder.setAdapter(adapter,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							setSelectedLibrary(which);
							dialog.dismiss();
						}
					});
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
			 
					// show it
					alertDialog.show();
				}
			});

			// Prepare current user details for user's display
			if (Model.isFirstUsage() == false)
			{
				emailEdit.setText(Model.API.getUserCardNumber());
				setSelectedLibrary(Model.clientSettings.libCodeToIndex(Model.API.getUserLibraryCode()));
			}
		}
        
        // Login button listener
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
        		showProgressBar(true);
            	
        		String strEmail = emailEdit.getText().toString();
        		String strPassword = passwordEdit.getText().toString();
        		
          		// Check if we have a library or the free app.
        		if (TbxApplication.isLibrary() == true)
        		{
	          		// Any Library registrations happen with the Web Service here
          			if (selectedLibrary != NO_LIB_SELECTED && 
          					(strEmail != null && !strEmail.isEmpty()) && 
	          					(!passwordEdit.isShown() || 
	          							(strPassword != null && !strPassword.isEmpty())))
          			{
                		imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
            			imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
          				Model.API.register(strEmail, 
          								   strPassword, 
          								   Model.clientSettings.getLibCode(selectedLibrary));
          			}
          			else if(selectedLibrary == NO_LIB_SELECTED)
          			{
			            	TbxApplication.postMessage(TbxMessage.RegistrationError, getString(R.string.splash_no_library));
						}
          			else
          			{
                		TbxApplication.postMessage(TbxMessage.RegistrationError, getString(R.string.splash_email_invalid_message));
						Stats.reportEvent("User", "WLS Login Failed - Empty email/password", strEmail, 1L);
	          		}
        		}
        		else
        		{
	          		if (emailValidator.validate(strEmail))
	            	{
		            	imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
            			imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
            			// The email variant sends the normal authentication type where the library
            			// variant sends the library code.
            			Model.API.register(strEmail, 
            					strPassword,
            					Model.AuthenticationTypes.AuthTypeNormal);    
	            	}
	            	else
	            	{
	            		TbxApplication.postMessage(TbxMessage.RegistrationError, getString(R.string.splash_email_invalid_message));
						Stats.reportEvent("User", "Login Failed - Invalid email", strEmail, 1L);
	            	}
        		}
            }
        };
	        
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean ret = false;
				
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					onClickListener.onClick(null);
					ret = true;
				}
				
				return ret;
			}
		};
        
        loginButton.setOnClickListener(onClickListener);
        passwordEdit.setOnEditorActionListener(onEditorActionListener);

		terms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The page address is the site base address plus the path kept in a string
				// resource.
				WebViewActivity.show(SplashActivity.this, ApiAgent.WEB_SITE_ADDR + SplashActivity.this.getString(R.string.web_tos_page_url), -1);
			}
		});
		privacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WebViewActivity.show(SplashActivity.this, ApiAgent.WEB_SITE_ADDR + SplashActivity.this.getString(R.string.web_privacy_page_url), -1);
			}
		});

	    // Posting ShowRegistration makes handleMessage call showProgressBar(false), which shows
	    // the sign-in panels set up above.
	    TbxApplication.postMessage(TbxMessage.ShowRegistration, null);
	}

	/**
	 * Run the swipe animation effect between the input views ("from" and
	 * "to") and with the given direction (-1 or 1, for left/right).
	 * @param to
	 * @param from
	 * @param direction
	 */
	protected void swipeView(View to, View from, int direction) 
	{
		// The incoming view is animated to translation 0 and the outgoing one to
		// direction*2*screenWidth. For example, with a width of 720 and direction -1 the outgoing
		// view goes to -1440.
		to.animate().translationX(0);
		from.animate().translationX(direction*2*screenWidth);
	}
	
	/**
	 * Translate a display string retrieved to a login hint corresponfing to
	 * an "email" field on the login screen.
	 * @param loginDisplay
	 * @return
	 */
	private String loginDisplayToEmail(String loginDisplay)
	{
		// Card number is the default hint for a null or unrecognized display value; the first
		// branch below returns the same value.
		String returnStr = HINT_CARD_NUMBER;

		if (loginDisplay != null)
		{
			// Card number or Username:
			if (loginDisplay.equalsIgnoreCase("CARDNUMBERPIN") || loginDisplay.equalsIgnoreCase("CARDNUMBERPASSWORD"))
				returnStr = HINT_CARD_NUMBER;
			else if (loginDisplay.equalsIgnoreCase("EMAILPASSWORD"))
				returnStr = HINT_EMAIL;
			else if (loginDisplay.equalsIgnoreCase("BARCODENOPASSWORD"))
				returnStr = HINT_BARCODE;
		}
		
		return returnStr;
	}
	
	/**
	 * Translate a display string retrieved to a login hint corresponfing to
	 * the alternative "password" field on the login screen.
	 * @param loginDisplay
	 * @return
	 */
	private String loginDisplayToPin(String loginDisplay)
	{
		// PIN is the default. For a barcode library the password field is also hidden and an empty
		// hint is returned; this side effect is why setSelectedLibrary makes the field visible
		// before calling this.
		String returnStr = HINT_PIN;
		
		if (loginDisplay != null)
		{
			// Card number or Username:
			if (loginDisplay.equalsIgnoreCase("CARDNUMBERPIN"))
				returnStr = HINT_PIN;
			else if (loginDisplay.equalsIgnoreCase("EMAILPASSWORD") || loginDisplay.equalsIgnoreCase("CARDNUMBERPASSWORD"))
				returnStr = HINT_PASSWORD;
			else if (loginDisplay.equalsIgnoreCase("BARCODENOPASSWORD")) {
				passwordEdit.setVisibility(View.GONE);
				returnStr = "";
			}
		}
		
		return returnStr;
	}
	
	/**
	 * This function is called when a library is chosen from the spinner
	 * in the library version of the application.
	 * @param which
	 */
	private void setSelectedLibrary(int which)
	{
		// The index comes from the picker dialog or from libCodeToIndex during setup.
		selectedLibrary = which;
		librarySpinner.setText(Model.clientSettings.getLibName(which));
		
		// Adjust the hints of the login inputs according to the currently-selected
		// library:
		passwordEdit.setVisibility(View.VISIBLE);
		passwordEdit.setHint(loginDisplayToPin(Model.clientSettings.getlibLoginDisplay(which)));
		emailEdit.setHint(loginDisplayToEmail(Model.clientSettings.getlibLoginDisplay(which)));
	}

	@Override
	protected void onDestroy()
	{
		// Unsubscribing stops messages from reaching this activity after it is destroyed.
		TbxApplication.unSubscribe(this);
		if (logoutWebView != null)
			logoutWebView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume clears the WebView cache and loads the server's logout path in the
		// activity's one WebView, destroyed with it.
		if (logoutWebView == null)
			logoutWebView = new WebView(this);
		logoutWebView.clearCache(true);
		logoutWebView.loadUrl(ApiAgent.HOST_ADDR + "/auth2/logout");
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result of the Facebook login activity to callbackManager, so the
		// FacebookCallback registered at click time receives onSuccess, onCancel or onError.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		Logger.d(TAG, "onActivityResult called");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Lock portrait orientation for displays with height <= 540 pixels
		if (getWindowManager().getDefaultDisplay().getHeight() <= 540) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Extracts the book id from an incoming deep link URL.
	 * @param url
	 * @return
	 */
	private String extractBookIdFromUrl (String url) {
		// Two URL forms are handled, and an empty string is returned when neither matches. For
		// example, "x?book_id=123&ref=a" gives "123".
		Logger.i(TAG, "Incoming deep link: " + url);
		String bookid = "";
		int index = url.indexOf("book_id=");
		if (index > -1) {
			// Adding 8 skips the "book_id=" text itself; the value runs to the next '&' or to the
			// end of the URL.
			bookid = url.substring(index + 8);
			index = bookid.indexOf('&');
			if (index > -1) {
				bookid = bookid.substring(0, index);
			}
		}
		/* Links of the form .../book/...-<id>?... */
		else if (url.contains("/book/")) {
			// The id is whatever follows the last '-' or '/' of the URL cut at '?'. For example,
			// ".../book/some-title-456?ref=a" gives "456".
			bookid = url;
			index = bookid.indexOf('?');
			if (index > -1) {
				bookid = bookid.substring(0, index);
			}
			bookid = bookid.substring(Math.max(bookid.lastIndexOf('-'), bookid.lastIndexOf('/')) + 1);
        }
		return bookid;
	}
	    
	private void showProgressBar(boolean visible)
	{
		// The default text is used by every caller that does not give its own message.
		showProgressBar(visible, "Please wait...");
	}
    
	private void showProgressBar(boolean visible, String text)
	{
		// The text is set even when hiding the bar, so the next show without a message shows the
		// default text.
		progressBarText.setText(text);
		
		// Show the progress bar and hide the login and signup layouts
		if (visible == true)
		{
			// While the bar shows, the sign-in panels are hidden; in the email variant all four
			// are hidden, and in the library variant only the login panel.
			progressBarLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.INVISIBLE);
			
			if (TbxApplication.isLibrary() == false)
			{
				signupLayout.setVisibility(View.INVISIBLE);
				forgotLayout.setVisibility(View.INVISIBLE);
				enterPasswordLayout.setVisibility(View.INVISIBLE);
			}
		}
		// Show the login/signup layouts and hide the progress bar layout
		else
		{
			progressBarLayout.setVisibility(View.INVISIBLE);
			loginLayout.setVisibility(View.VISIBLE);

			if (TbxApplication.isLibrary() == false)
			{
				signupLayout.setVisibility(View.VISIBLE);
				forgotLayout.setVisibility(View.VISIBLE);
				enterPasswordLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Tells other code whether Model.API.init has already run in this process.
	 */
	public static boolean isModelInitialized()
	{
		return modelInitialized;
	}

	@Override
	public void handleMessage(TbxMessage msg, Object msgData) 
	{
		switch (msg)
		{
		case LibraryLoaded:
		{
			// LibraryLoaded starts the main screen only while a user is still logged in; otherwise
			// it is logged and ignored.
			if (Model.API.hasLoggedInUser())
			{
				Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
				modelInitialized = true;

				// Start the main screen now that the user ID is loaded
				Intent mainActivity = new Intent(this, MainActivity.class);
				// The extra is null unless onCreate found a deep link.
				mainActivity.putExtra("deep_link_book_id", deepLinkBookId);
				startActivity(mainActivity);
				// Finishing removes the splash from the back stack, so Back from the main screen
				// does not return here.
				finish();
			}
			else
			{
				Logger.i(TAG, "handlerMessage(" + msg.name() + ") ignored, user logged off");				
			}
		}
		break;
			
		case LoadLibraryError:
			// If we cannot load a library identified with the logged-in user - we have a big problem...
			Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
			// Only a toast is shown; no screen change follows here.
			Toast.makeText(this, R.string.splash_fatal_error_message, Toast.LENGTH_SHORT).show();
			break;

		case PasswordResetOK:
			AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);
			dlgAlert.setTitle("Password Reset");
			dlgAlert.setMessage("Please follow the instructions you received by email");
			dlgAlert.setPositiveButton("OK",null);
			dlgAlert.setCancelable(true);
			// After the dialog, control continues into the failure case, so a successful reset
			// also hides the progress bar and shows any message text.
			dlgAlert.create().show();
			// falls through
		
		case PasswordResetFail:
			showProgressBar(false);
			// With null data the forgot-password error line keeps its earlier state.
			if (msgData != null)
			{
				errorLineTV3.setText(msgData.toString());
				errorLineTV3.setVisibility(View.VISIBLE);
			}
			break;
				
		case ShowRegistration:
			Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
			showProgressBar(false);
			break;
			
		case FacebookLoginEnterPassword:
			Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
			showProgressBar(false);

			// Login and signup slide right by 2 widths and the choose-password panel slides to 0;
			// forgot-password is not moved.
			errorLineTV4.setText("Please choose a password for your Total BooX account");
			loginLayout.animate().translationX(screenWidth*2);
			signupLayout.animate().translationX(screenWidth*2);
			enterPasswordLayout.animate().translationX(0);
			break;

		case RegistrationError:
			Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
			
			// Error lines are made visible first, then filled with the message text or, when there
			// is none, the default message.
			errorLineTV.setVisibility(View.VISIBLE);
			if (TbxApplication.isLibrary() == false)
			{
				errorLineTV2.setVisibility(View.VISIBLE);
			}
			
			if (msgData != null)
			{
				errorLineTV.setText(msgData.toString());

				if (TbxApplication.isLibrary() == false)
				{
					errorLineTV2.setText(msgData.toString());
					errorLineTV4.setText(msgData.toString()); // the enter-password panel may be shown
				}
			}
			else
			{
				// Without a message only the login and signup error lines get the default text;
				// errorLineTV4 is left unchanged.
				errorLineTV.setText(R.string.splash_login_error_default_message);
				if (TbxApplication.isLibrary() == false)
				{
					errorLineTV2.setText(R.string.splash_login_error_default_message);
				}
			}
				
			Logger.i(TAG, "handlerMessage(" + msg.name() + ") consumed");
			showProgressBar(false);
			break;

		default: 
			break;
		}
	}

	private static class EmailValidator 
	{
		private static final String EMAIL_PATTERN =  "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	 
		private Pattern pattern;
		/**
		 * The matcher is replaced on every validate call, so it holds only the last input checked.
		 */
		private Matcher matcher;
	 
		public EmailValidator(){
			// The pattern is compiled once per validator and reused by every validate call.
			pattern = Pattern.compile(EMAIL_PATTERN);
		}

		public boolean validate(final String email){ 
			matcher = pattern.matcher(email);
			return matcher.matches();
		}
	}
}
