/*
 * Bridges native game code to Android banner ads, URL opening and Facebook sharing. The static
 * native* methods only queue a Message holding a what code, plus a payload object for URLs and
 * share text, on the static mHandler. handleMessage then calls the matching instance method. The
 * constructor adds a full-screen RelativeLayout over the activity content, hands a weak reference
 * of itself to JNI, builds and loads the banner in init, and only then creates the handler.
 * Sharing uses the native share dialog when it is available; otherwise it uses a web feed dialog
 * that needs an open session, which it opens on demand. The session callback then continues the
 * share. The host activity must forward its lifecycle calls and activity results here.
 */
package com.welnenor.taktak;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Helper{
	protected Cocos2dxActivity mActivity;
	protected RelativeLayout mLayout;
	protected AdView mAdView;
	/**
	 * Static, so the value reaches shareInFacebook, which hands it to UiLifecycleHelper.onCreate
	 * only when the first share creates the helper; a later Helper overwrites it.
	 */
	protected static Bundle mSavedInstanceState;
	/**
	 * Holds the text of the latest shareInFacebook call; both dialog builders read it, including
	 * the feed dialog shown later from the session callback.
	 */
	protected String fbShareText;
	protected UiLifecycleHelper uiHelper;
	/**
	 * Static because the static native* entry points have no instance; it is set at the end of the
	 * constructor, so those calls need a Helper built first, and the last one built receives every
	 * message.
	 */
	protected static Handler mHandler;

	protected Location mLocation;

	// ANDROID MESSAGES
	protected static final int HELPER_INIT = 1;
	protected static final int HELPER_DELETE = 2;
	protected static final int HELPER_SHOW_AD = 3;
	protected static final int HELPER_HIDE_AD = 4;
	protected static final int HELPER_OPEN_URL = 5;
	protected static final int HELPER_SHARE_FB = 6;
	/**
	 * Decided once in the constructor; true selects the native share dialog path, false the
	 * session-plus-feed-dialog path.
	 */
	protected boolean fbDialogAvailable = false;
	
	
	public Helper(Cocos2dxActivity activity, Bundle savedInstanceState) {
		mActivity = activity;

		mSavedInstanceState = savedInstanceState;
		
		// Initialize fbDialog value
		fbDialogAvailable = FacebookDialog.canPresentShareDialog(mActivity.getApplicationContext(), 
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		

		// popup layout
		mLayout = new RelativeLayout(mActivity);
		// The match-parent layout covers the activity content, giving the banner a whole-screen
		// parent to align against.
		activity.addContentView(mLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// initialize java pointer
		this.initJNI(new WeakReference<Helper>(this));

		// Call init
		this.init();
			
		//activate message handler
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case HELPER_SHOW_AD:
						showAd();
						break;
		
					case HELPER_HIDE_AD:
						hideAd();
						break;
		
					case HELPER_DELETE:
						// Destroys the banner, takes it off the layout and drops the reference; after
						// this showAd, hideAd and setAlignment would throw, while the lifecycle methods
						// skip the null view.
						if (mAdView != null) {
							mAdView.destroy();
							mLayout.removeView(mAdView);
						}
						mAdView = null;
						break;
						
					case HELPER_OPEN_URL:
						// msg.obj is cast according to the what code: OpenUrlMessage for
						// HELPER_OPEN_URL, ShareFbMessage for HELPER_SHARE_FB, as built by
						// nativeOpenUrl and nativeShareInFacebook.
						OpenUrlMessage urlMsg = (OpenUrlMessage) msg.obj;
						openURL(urlMsg.url);
						break;
												
					case HELPER_SHARE_FB:
						ShareFbMessage fbMsg = (ShareFbMessage) msg.obj;
						shareInFacebook(fbMsg.text);						
						break;
				}
				
				super.handleMessage(msg);
			}
		};
	}
	

	// Callback for Facebook session status changes
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state,
	            Exception exception) {
	    	System.out.println("Session Status Callback"+ state.toString());
	    	// The share dialog needs no session: shareInFacebook presents it itself.
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	// Shows the feed dialog once a session is open and the share dialog is unavailable
	private void onSessionStateChange(Session session, SessionState state,
																		Exception exception) {
		System.out.println("On SessionStateChanged"+ state.toString());
		// When the native share dialog exists, session changes do nothing here; otherwise a
		// session becoming open is what shows the feed dialog that shareInFacebook asked for.
		if (state.isOpened() && !fbDialogAvailable) {
			System.out.println("FeedDialogShowing from Session state:"+ session.getState().toString());
			ShowFeedDialog();
			return;
		}
		if (state.isClosed()) {
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // uiHelper is created lazily by shareInFacebook, so a result arriving before any share
	    // attempt has nothing to reach.
	    if (uiHelper == null)
	    	return;
	    // Results go through uiHelper, which matches them to the call registered by
	    // trackPendingDialogCall in ShowFbDialog; outcomes are only logged.
	    uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
	        @Override
	        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	            Log.e("Activity", String.format("Error: %s", error.toString()));
	        }

	        @Override
	        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	            Log.i("Activity", "Success!");
	        }
	    });
	}
	// Create the banner ad view and add it to the layout.
	public void init() {
		mAdView = new AdView(mActivity);
		mAdView.setAdUnitId("YOUR_AD_UNIT_ID");
		mAdView.setAdSize(AdSize.SMART_BANNER);
		mAdView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		// These params replace the ones set just above and place the banner bottom-centre;
		// setAlignment swaps them later.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mAdView.setLayoutParams(params);

		mAdView.setAdListener(new AdListener() {
			public void onAdLoaded() {
				super.onAdLoaded();
				// The relayout is posted to the UI thread so the parent re-measures the banner
				// once its ad has content.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mLayout.requestLayout();
					}
				});
			}
		});
		mLayout.addView(mAdView);

		// Initiate a request
		AdRequest adRequest = new AdRequest.Builder().build();

		// Load ads into Banner View
		mAdView.loadAd(adRequest);
	}


	public void showAd() {
		mAdView.setVisibility(View.VISIBLE);
	}

	public void hideAd() {
		// INVISIBLE keeps the banner's space in the layout and its loaded ad, unlike
		// HELPER_DELETE, which removes the view.
		mAdView.setVisibility(View.INVISIBLE);
	}

	/**
	 * The sign picks the edge: positive means right or top, negative left or bottom, zero centre;
	 * for example (0, -1) gives CENTER_HORIZONTAL plus ALIGN_PARENT_BOTTOM, the same spot init
	 * chooses.
	 */
	public void setAlignment(int horizontal, int vertical) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(horizontal > 0 ? RelativeLayout.ALIGN_PARENT_RIGHT : (horizontal < 0 ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.CENTER_HORIZONTAL));
		params.addRule(vertical > 0 ? RelativeLayout.ALIGN_PARENT_TOP : (vertical < 0 ? RelativeLayout.ALIGN_PARENT_BOTTOM  : RelativeLayout.CENTER_VERTICAL));
		mAdView.setLayoutParams(params);
	}


	/**
	 * Passes a WeakReference, which does not by itself keep this Helper reachable.
	 */
	private native void initJNI(Object weak_this);


	/**
	 * Each native* method only builds and queues a Message; the work happens later in
	 * handleMessage on the handler's thread.
	 */
	private static void nativeInit() {
		Message msg = new Message();
		msg.what = HELPER_INIT;
		mHandler.sendMessage(msg);
	}

	private static void nativeShowAd() {
		Message msg = new Message();
		msg.what = HELPER_SHOW_AD;
		mHandler.sendMessage(msg);
	}

	private static void nativeHideAd() {
		Message msg = new Message();
		msg.what = HELPER_HIDE_AD;
		mHandler.sendMessage(msg);
	}

	private static void nativeDelete() {
		Message msg = new Message();
		msg.what = HELPER_DELETE;
		mHandler.sendMessage(msg);
	}
	
	private static void nativeOpenUrl (String url) {
		Message msg = new Message();
		msg.what = HELPER_OPEN_URL;
		msg.obj = new OpenUrlMessage(url);
		mHandler.sendMessage(msg);
	}
	
	private static void nativeShareInFacebook (String text) {
		Message msg = new Message();
		msg.what = HELPER_SHARE_FB;
		msg.obj = new ShareFbMessage(text);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Payload holder carried in Message.obj from the static entry point to handleMessage.
	 */
	public static class OpenUrlMessage {
		public String url;

		public OpenUrlMessage(String uri) {
			url = uri;
		}
	}
	
	public static class ShareFbMessage {
		public String text;
		
		public ShareFbMessage(String txt) {
			text = txt;
		}		
	}
	
	public void openURL (String url) {
		// ACTION_VIEW lets the system pick an app for the URI; startActivity throws
		// ActivityNotFoundException if none can handle it.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		mActivity.startActivity(intent);
	}
	
	public void shareInFacebook (String msg) {
		// Check if network is available
		if (!isNetworkAvailable()) {
			Toast.makeText(mActivity.getApplicationContext(), "Unable to connect to the Internet.", Toast.LENGTH_SHORT).show();
			return;
		}
		this.fbShareText = msg;
		// initialize UI Helper
		if (uiHelper == null) {
			uiHelper = new UiLifecycleHelper(mActivity, callback);
			uiHelper.onCreate(mSavedInstanceState);
		}
		if (fbDialogAvailable) {
			ShowFbDialog();
		} else {
			
			// Open a session first if needed, otherwise show the feed dialog directly
			if (!Session.getActiveSession().isOpened())
				Session.openActiveSession(mActivity, true, callback);
			else
				ShowFeedDialog();
		}
		
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, which counts as offline.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	private void ShowFbDialog() {
		FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mActivity)
		.setLink("https://developers.facebook.com/android")
		.setName(fbShareText)
		.setCaption("This is Caption")
		.setDescription("Sample Games, master of all.")
		.setLink("http://studio.example")
		.setPicture("http://studio.example/bg.png")
		.setApplicationName("taktak")
		.build();
		// Registering the pending call lets onActivityResult deliver the dialog's result.
		uiHelper.trackPendingDialogCall(shareDialog.present());		
	}

	private void ShowFeedDialog() {
		Bundle params = new Bundle();
	    params.putString("name", fbShareText);
	    params.putString("caption", "This is Caption");
	    params.putString("description", "Sample Games, master of all.");
	    params.putString("link", "http://studio.example");
	    params.putString("picture", "http://studio.example/bg.png");

	    // Built on the active session, which is always open here, since both callers check that
	    // first.
	    WebDialog feedDialog = (
	        new WebDialog.FeedDialogBuilder(mActivity,
	            Session.getActiveSession(),
	            params))
	        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values,
	                FacebookException error) {
	                // Three outcomes: no error with a post_id is success and shows nothing; no
	                // error without a post_id, or a cancel exception, shows "Publish cancelled";
	                // any other error shows "Error posting story".
	                if (error == null) {
	                    // A missing post id means the publish was cancelled
	                    final String postId = values.getString("post_id");
	                    if (postId == null) {
	                    	Toast.makeText(mActivity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    // Dialog was cancelled
	                	Toast.makeText(mActivity.getApplicationContext(), "Publish cancelled", Toast.LENGTH_SHORT).show();
	                } else {
	                    // Any other error
	                	Toast.makeText(mActivity.getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
	                	System.out.println("Error Network");
	                }
	            }

	        })
	        .build();
	    feedDialog.show();
	}
	
	/**
	 * The null checks cover a banner removed by HELPER_DELETE and a uiHelper that no share has
	 * created yet.
	 */
	public void onPause() {
		if (mAdView != null)
			mAdView.pause();
		if (uiHelper != null)
			uiHelper.onPause();
	}

	public void onResume() {
		if (mAdView != null)
			mAdView.resume();
		if (uiHelper != null)
			uiHelper.onResume();
	}

	public void onDestroy() {
		if (mAdView != null)
			mAdView.destroy();
		if (uiHelper != null)
			uiHelper.onDestroy();
	}

	/**
	 * Forwards to uiHelper only once a share has created it.
	 */
	public void onSaveInstanceState(Bundle outState) {
		if (uiHelper != null)
			uiHelper.onSaveInstanceState(outState);
	}

}
