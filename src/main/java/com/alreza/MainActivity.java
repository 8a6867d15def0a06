/*
 * Hosts a web game portal in one WebView and links it to native features. onCreate sets up
 * analytics, Firebase and the Facebook SDK, and reads the stored user id and launch count from the
 * UserData preferences. Start then either posts the saved id to the signup page or, for a first
 * run, loads the landing page. Page script calls back through the jsinterface object; getUserData
 * fills the static User fields, saves the id, registers the push token and may open the update or
 * invite dialog. The shared editor and User statics carry state between these callbacks, so Start
 * must run before any page script calls in.
 */
package com.alreza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnTaskCompletedListener  {


	private WebView webview;
	/**
	 * Loaded after onTaskCompleted handles task 1 and when the account dialog is declined.
	 */
	private String url = "https://www.game-portal.example/?affiliate=43&a=1";
	final String appId = "YOUR_FACEBOOK_APP_ID";
	private FirebaseAnalytics mFirebaseAnalytics;	
    private Activity mainActivity;
	private Bundle savedInstanceState;
	/**
	 * Counts finished loads whose URL contains none of affiliate, signup or index.php.
	 */
	private int pageViews;
	private Button buttonLoginActivity;
	private JSONObject userData;
	private String fbAction;
	/**
	 * Counted launches by a known user, loaded from preferences and raised once per Start; the
	 * first one logs the tutorial event, and the invite prompt needs three.
	 */
	int actions;
	String referrer;
	private final Object lock = new Object();
	public static final String PREFS_NAME = "UserData";
	SharedPreferences settings;
	/**
	 * One editor is shared by Start, the bridge and the dialogs, so a value put without a commit,
	 * such as the launch count, is written when one of them later commits.
	 */
	SharedPreferences.Editor editor;
	/**
	 * Stored user id; 0, the default when the key is absent, marks a first run and sends Start
	 * down the landing-page path.
	 */
	int userid;
	/**
	 * Install time in epoch seconds as saved by trackInstall, or 0 if it was never saved.
	 */
	int firstLogin;


	
	@Override
	public void onBackPressed() {
		// Back moves through the WebView history unless getUserData flagged the build as outdated;
		// in that case, or with no history, the activity closes.
		if (webview != null && webview.canGoBack() && !User.oldVersion) {
			webview.goBack();
		}
		else finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Track runs before Start because Start logs through User.FacebookLogger on the first
		// counted launch.
		Track();
		FirebaseApp.initializeApp(this);
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Kept in Util so onActivityResult can forward Facebook login results to the same callback
		// manager.
		Util.callbackManager = CallbackManager.Factory.create();
		Util.LoginManager = LoginManager.getInstance();
		settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		userid = settings.getInt("userid", 0);
		actions = settings.getInt("actions", 0);
		editor = settings.edit();
		// Cleared on each creation, before Start builds its post parameters from it.
		User.googleAccount = "";

		try {
			// Start only throws from getBytes, and that exception is just printed here.
			Start();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onNewIntent(Intent intent){
	    // Only replaces the stored intent; the page extra and deep link are read during onCreate,
	    // so a new intent changes nothing until the activity is created again.
	    this.setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When another screen has set nextStep to signUp, the registration fields held in User are
		// posted on return, and nextStep is then cleared so the post is sent once.
		if(User.nextStep == "signUp"){
			// secure is Util.md5 of the stored id followed by a dash; for userid 57 the hashed
			// text is 57-.
			String secure = Util.md5(userid + "-");
			String params = "register=1&firstname=" + Util.urlEncode(User.firstname) + "&lastname=" + Util.urlEncode(User.lastname)+ "&fbId=" + Util.urlEncode(User.facebookId) + "&email=" + Util.urlEncode(User.email) + "&secure=" + secure;
			// If UTF-8 encoding fails, an empty body is posted rather than null.
			byte[] postData = new byte[0];
			try {postData = params.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			webview.postUrl("https://www.game-portal.example/Android/signup.php", postData);
			User.nextStep = "";
		}
	}

	
	@Override
	public void onPause() {
		super.onPause();
	   }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		handler.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.main, menu);
	    return true;
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}

	/**
	 * Gets the analytics instance used by trackActiveUser and creates the Facebook event logger
	 * stored in User.
	 */
	private void Track() {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		TrackDeepLink();
		User.FacebookLogger = AppEventsLogger.newLogger(this);
	}
	
	private void Start() throws UnsupportedEncodingException{

		mainActivity = this;
		savedInstanceState = savedInstanceState;
		// The bridge is registered as jsinterface before any page is loaded, so the first page can
		// already call it.
		setContentView(R.layout.activity_main);
		webview = findViewById(R.id.webView1);
		
		WebView.setWebContentsDebuggingEnabled(true);
		
		webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webview.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");
		webview.setWebViewClient(new MyWebViewClient());
		// Optional page extra from the launching intent; only a known user's post carries it to
		// the server.
		String page = getIntent().getStringExtra("page");
		this.firstLogin = settings.getInt("firstLogin", 0);

		if(userid != 0){
			User.userid = userid;
			// Pre-increment: a stored count of 0 becomes 1 here, so the tutorial event below fires
			// only on the first counted launch.
			editor.putInt("actions", ++actions);

			if(this.actions == 1){
				User.FacebookLogger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL);
			}

			// Same hash as in onResume, tying the post to the stored id.
			String secure = Util.md5(userid + "-");
			String params = "userid=" + userid + "&googleAccount=" + Util.urlEncode(User.googleAccount) + "&secure=" + secure;
			if(User.firstname != "" && User.lastname != ""){
				params += "&firstname=" + Util.urlEncode(User.firstname) + "&lastname="+ Util.urlEncode(User.lastname);
			}
			byte[] postData = new byte[0];

			if(page != null){

				// The extra is URL-encoded and appended as a page parameter to the same body.
				params += "&page=" + Util.urlEncode(page);
				postData= params.getBytes("UTF-8");

			}else{

				postData= params.getBytes("UTF-8");
			}

			webview.postUrl("https://www.game-portal.example/Android/signup.php", postData);
			// A saved install time replaces User.firstLogin; 0 means trackInstall has not stored
			// one.
			if(firstLogin != 0){
				User.firstLogin = firstLogin;
			}
		}else{
			// No stored id: the first-login flag makes ShowTheDialog return false for this
			// session.
			User.isFirstLogin = true;
			webview.loadUrl("https://www.game-portal.example/?affiliate=43");
		}
	}

	/**
	 * Sends the push token with User.userid as a GET query; no listener is set, so the task number
	 * stays 0 and the response is not passed on.
	 */
	private void sendRegistrationToServer(String token){
		MyAsyncTask userTask = new MyAsyncTask();
		userTask.execute("https://www.game-portal.example/Android/updateNotificationToken.php?userid=" + User.userid + "&token=" + token);
	}

	private void showRatingDialogToUser() {
		// Asks Play for review info and, when that request succeeds, launches the review flow over
		// this activity.
		ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
		Task<ReviewInfo> request = manager.requestReviewFlow();
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				// We got the ReviewInfo object
				ReviewInfo reviewInfo = task.getResult();
				Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
				flow.addOnCompleteListener(task2 -> {
				});
			} else {
				((ReviewException) task.getException()).getErrorCode();
			}
		});
	}

	/**
	 * Called from page script through loadStoreUI; both type branches start the same Store
	 * activity.
	 */
	public void loadStore(int type){
		Intent i;
		if(type == 1) i = new Intent(this, Store.class);
		else i = new Intent(this, Store.class);
		startActivity(i);
	}

	/**
	 * Limits a dialog to once per two hours: it returns true and stores the time only when more
	 * than 7200 seconds have passed since dialogLastShown. With last 1000, now 8201 gives true and
	 * now 8200 gives false. First-login sessions get false.
	 */
	private boolean ShowTheDialog(){
		if(!User.isFirstLogin){
			int lastShown = this.settings.getInt("dialogLastShown", 0);
			Timestamp now = new Timestamp(System.currentTimeMillis());
			long now_seconds = now.getTime() / 1000;
			if(lastShown + (2*3600) < now_seconds) {
				// Seconds are kept in an int preference, narrowed from the long value.
				this.editor.putInt("dialogLastShown", (int)now_seconds);
				this.editor.commit();
				return true;
			}
			else{
				return false;
			}

		}else{
			return false;
		}
	}
	
	 final class JavaScriptInterface {
		  @JavascriptInterface
		  public void loadStoreUI(int page){
			loadStore(page);  
		  }

		 @JavascriptInterface
		 public void getUserData(String data){

			try {
				userData = new JSONObject(data);
				 User.userid = Integer.parseInt(String.valueOf(userData.get("userid")));
				 User.specialOffer = Integer.parseInt(String.valueOf(userData.get("specialOffer")));
				 User.firstLogin = firstLogin;
				 User.showAds = (int)userData.get("showAds");
				 User.subscriptionRenewal = Integer.parseInt(String.valueOf(userData.get("subscriptionRenewal")));
				 User.marketId = (String) userData.get("marketId");
				 User.latestAppVersion = Integer.parseInt(String.valueOf(userData.get("androidVersion")));
				 User.payUser = Integer.parseInt(String.valueOf(userData.get("payUser")));
				 User.invitesAvailable = Integer.parseInt(String.valueOf(userData.get("invitesAvailable")));
				 User.stepFriends = Integer.parseInt(String.valueOf(userData.get("stepFriends")));
				 User.VIP = Integer.parseInt(String.valueOf(userData.get("VIP")));

				 Translations.Translations = (JSONObject) userData.get("translations");

		  	}
		  	catch (Exception e) { e.printStackTrace(); }
			// Saved even when parsing stopped part way, in which case User.userid keeps its
			// earlier value.
			editor.putInt("userid", User.userid);
			editor.commit();
			AppEventsLogger.activateApp(getApplication());

			 try {
				 // The token arrives asynchronously and is sent with the id just placed in User.
				 FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
					 @Override
					 public void onSuccess(String token) {
						 sendRegistrationToServer(token);
					 }
				 });
			 } catch (Exception e) { e.printStackTrace(); }

			if(User.payUser == 1) User.FacebookLogger.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT);

			try {
				// The installed versionCode is compared with androidVersion from the page; an
				// older build sets oldVersion, which turns off back navigation, and shows the
				// forced update dialog instead of the invite prompt.
				int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				if(version < User.latestAppVersion){
					User.oldVersion = true;
					runOnUiThread(() -> showVersionUpdate());
				}else{

					long now = new Timestamp(System.currentTimeMillis()).getTime();
					long lastInviteDialog = settings.getLong("lastInviteDialog", 0);

					// Needs at least three counted launches and more than a day since the last
					// prompt: with last prompt at t ms, it reappears only after t plus 86,400,000.
					// The time is saved before showing, so calls in between do nothing.
					if(actions >= 3 && lastInviteDialog < (now-DateUtils.DAY_IN_MILLIS)){
						editor.putLong("lastInviteDialog", now);
						editor.commit();
						runOnUiThread(() -> InviteDialog());
				}
				}
			} catch (Exception e) { e.printStackTrace(); }
			// The id read from preferences at creation wins over the page's value unless it was 0.
			if(userid != 0) User.userid = userid;
		}

		@JavascriptInterface
		public void trackInstall(){
			// Epoch seconds are clamped to the int range before the cast, so an out-of-range value
			// saturates instead of wrapping.
			long instDate = new Timestamp(System.currentTimeMillis()).getTime() / 1000;
			if(instDate < Integer.MIN_VALUE) instDate = Integer.MIN_VALUE;
			else if (instDate > Integer.MAX_VALUE) instDate = Integer.MAX_VALUE;
			editor.putInt("firstLogin", (int) instDate);
			editor.commit();
			User.firstLogin = (int) instDate;
		}

		@JavascriptInterface
		public void trackActiveUser(){
			mFirebaseAnalytics.logEvent("active_user", null);
		}

		@JavascriptInterface
		public void inviteFriends() throws JSONException{
			// Moved to the UI thread because bridge calls arrive off it.
			runOnUiThread(() -> Util.openInviteDialog(mainActivity, getApplicationContext()));
		}

		@JavascriptInterface
		public void showRatingDialog(){
			showRatingDialogToUser();
		}

	 }
	 
	 private class MyWebViewClient extends WebViewClient {             
		 	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
		 		String host = Uri.parse(url).getHost();
		 		if(host == null){
		 			return false;
		 		}
		 		if(host.contains("game-portal.example/uploadPicture.php")){
		 			return true;
		 		}else if(host.equals("game-portal.example") || host.endsWith(".game-portal.example")){
		 			return false;
		 		}
		 		else{
		 			try {
		 				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		 			} catch (ActivityNotFoundException e) {
		 				e.printStackTrace();
		 			}
		 			return true;

		 		}
			}
		 	
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {				
				// Stamps the load start in User.pageLoadStartTime and shows the progress bar that
				// onPageFinished hides.
				User.pageLoadStartTime  = System.currentTimeMillis();
				super.onPageStarted(view, url, favicon);
				View viewLoader = findViewById(R.id.progressBar1);
				if(viewLoader != null) viewLoader.setVisibility(View.VISIBLE);
			}
			
			@Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        // A signup post result, for example, is left out of the count because its URL
		        // contains signup.
		        if((!url.contains("affiliate")) && (!url.contains("signup")) && (!url.contains("index.php"))) pageViews++;

		        if(findViewById(R.id.progressBar1) != null){
		        	findViewById(R.id.progressBar1).setVisibility(View.GONE);
		        }
		    }

			@Override
		    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		        String message = "SSL Certificate error.";
		        switch (error.getPrimaryError()) {
		            case SslError.SSL_UNTRUSTED:
		                message = "The certificate authority is not trusted.";
		                break;
		            case SslError.SSL_EXPIRED:
		                message = "The certificate has expired.";
		                break;
		            case SslError.SSL_IDMISMATCH:
		                message = "The certificate Hostname mismatch.";
		                break;
		            case SslError.SSL_NOTYETVALID:
		                message = "The certificate is not yet valid.";
		                break;
		        }
		        message += " The page will not be loaded.";

		        builder.setTitle("SSL Certificate Error");
		        builder.setMessage(message);
		        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                // A certificate error is never accepted: the connection is refused
		                handler.cancel();
		            }
		        });

		        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		                   handler.cancel();

		            }
		        });
		        final AlertDialog dialog = builder.create();
		        dialog.show();
		    }
	 }
	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwards results to the Facebook callback manager made in onCreate so login flows
	    // started here can finish.
	    Util.callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onTaskCompleted(String response, int task)throws JSONException {
		if(task == 1){
			JSONObject json = new JSONObject(response);
			User.userid = json.getInt("userid");
			User.facebookId = json.getString("fbId");
			User.firstname = json.getString("vorname");
			User.lastname = json.getString("nachname");
			User.email = json.getString("email");
			User.nation = json.getString("nation");
			User.payUser = json.getInt("payUser");
			webview.loadUrl(this.url);
		}
	}

	/**
	 * On yes, posts a new-account request that carries the Google account and only those User
	 * fields and stored referrer that are non-empty. On no, it loads the portal page.
	 */
	private void StartDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

		dialog.setTitle("Creating an Account");
		dialog.setMessage("Create a new account?");
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				referrer = settings.getString("referrer", "");
				String params = "googleAccount=" + Util.urlEncode(User.googleAccount);
				if(User.facebookId != null && !User.facebookId.isEmpty()) params += "&fbId=" + Util.urlEncode(User.facebookId);
				if(User.firstname != null && !User.firstname.isEmpty()) params += "&firstname=" + Util.urlEncode(User.firstname);
				if(User.lastname != null && !User.lastname.isEmpty()) params += "&lastname=" + Util.urlEncode(User.lastname);
				if(referrer != null && !referrer.isEmpty()) params += "&ref=" + referrer;
				byte[] postData = new byte[0];
				try {postData = params.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				webview.postUrl("https://www.game-portal.example/Android/signup.php", postData);
			}

		});

		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				webview.loadUrl(url);
			}
		});
		dialog.show();
	}
	
	/**
	 * Title and message come from Translations, which getUserData fills before it shows this
	 * dialog.
	 */
	public void InviteDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		dialog.setTitle(Translations.GetTranslation("invite_friends"));
		dialog.setMessage(Translations.GetTranslation("invite_and_earn"));
		dialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {


				Util.openInviteDialog(mainActivity, getApplicationContext());

			}

		});

		dialog.setNegativeButton("no", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}
	
	public String getLocation(){
		// Country code of the SIM as reported by TelephonyManager.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimCountryIso();	
	}
	
	public void showVersionUpdate(){
		// Both buttons finish the activity, so an outdated build cannot go on; yes first opens the
		// store listing for User.marketId.
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);

		dialog.setTitle("New App version available");
		dialog.setMessage("You have to update your app version!");
		dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
				Intent i = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + User.marketId ) );
				startActivity( i );
				finish();
				
			}

		});

		dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.show();
	}
	
	private void ReloadPage(){
		// Reloads the current page by running script inside it rather than by calling
		// WebView.reload.
		webview.loadUrl("javascript:window.location.reload(true)");
		
	}

	private void TrackDeepLink(){
		// Reads the data URI of the launching intent, if there is one, and checks it for a
		// utm_source parameter.
		Intent intent = getIntent();
		if (intent != null){
			Uri data = intent.getData();
			if(data != null) {
				if (data.toString().contains("utm_source")) {

				}
			}
		}
	}
}
