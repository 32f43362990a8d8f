/*
 * Drives Helper through a Robolectric-built AppActivity and checks the banner overlay, its
 * alignment and visibility, URL opening and the Facebook share flow. setUp clears the active
 * Facebook session and brings a new activity to resumed, so each test gets its own Helper;
 * tearDown clears the session again. callNative reaches Helper's static entry points and then
 * drains the main looper before the assertions look at the UI. hasRules and findWebView are
 * lookups for the assertions, and ShadowAdView records the banner's lifecycle calls for the one
 * test configured with it.
 */
package com.welnenor.taktak;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * One test a job, through AppActivity as Robolectric starts it; native* methods are called by
 * reflection, as the game's native side does through JNI.
 */
@RunWith(RobolectricTestRunner.class)
public class HelperTest{
	protected ActivityController<AppActivity> mController;
	protected AppActivity mActivity;
	protected Helper mHelper;

	@Before
	public void setUp() {
		// The active session is process-wide, so one test's signed-in session would otherwise leak
		// into the next test's share flow.
		Session.setActiveSession(null);
		mController = Robolectric.buildActivity(AppActivity.class).setup();
		mActivity = mController.get();
		mHelper = mActivity.mHelper;
	}

	@After
	public void tearDown() {
		Session.setActiveSession(null);
	}

	// Calls a private static native* method as JNI does, then runs the posted message.
	protected static void callNative(String name, String... args) throws Exception {
		// Every entry point takes only Strings, so the signature is args.length copies of
		// String.class; for example, one argument looks up name(String).
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method method = Helper.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		// A null receiver works because the looked-up methods are static.
		method.invoke(null, (Object[]) args);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean hasRules(AdView adView, int... verbs) {
		// getRules is indexed by verb, and a rule that has been set holds RelativeLayout.TRUE
		// there, so a verb that was never added fails the check.
		int[] rules = ((RelativeLayout.LayoutParams) adView.getLayoutParams()).getRules();
		for (int verb : verbs)
			if (rules[verb] != RelativeLayout.TRUE)
				return false;
		return true;
	}

	protected static WebView findWebView(View view) {
		// Depth-first search that returns the first WebView found, or null if the tree holds none.
		if (view instanceof WebView)
			return (WebView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void startLaysTheBannerOverTheContent() {
		ViewGroup.LayoutParams overlay = mHelper.mLayout.getLayoutParams();
		assertSame(mActivity.findViewById(android.R.id.content), mHelper.mLayout.getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.height);

		AdView adView = mHelper.mAdView;
		assertSame(mHelper.mLayout, adView.getParent());
		assertEquals("YOUR_AD_UNIT_ID", adView.getAdUnitId());
		// The ads SDK reports SMART_BANNER as the smart size it picked for this screen.
		assertEquals("320x50_as", adView.getAdSize().toString());
		assertTrue(hasRules(adView, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM));
		assertTrue(adView.isLoading());

		// Draining first finishes any pending layout pass, so the isLayoutRequested flip below can
		// only come from the ad listener.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mHelper.mLayout.isLayoutRequested());
		adView.getAdListener().onAdLoaded();
		assertTrue(mHelper.mLayout.isLayoutRequested());
	}

	@Test
	public void nativeShowAndHideSetTheBannerVisibility() throws Exception {
		callNative("nativeHideAd");
		assertEquals(View.INVISIBLE, mHelper.mAdView.getVisibility());
		callNative("nativeShowAd");
		assertEquals(View.VISIBLE, mHelper.mAdView.getVisibility());
	}

	@Test
	public void setAlignmentPicksTheEdgeBySign() {
		// A positive x takes the right edge and a negative y takes the bottom; the next two calls
		// show a negative x takes left, a positive y takes top, and zero centres on that axis.
		mHelper.setAlignment(1, -1);
		assertTrue(hasRules(mHelper.mAdView, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM));
		mHelper.setAlignment(-1, 1);
		assertTrue(hasRules(mHelper.mAdView, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP));
		mHelper.setAlignment(0, 0);
		assertTrue(hasRules(mHelper.mAdView, RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.CENTER_VERTICAL));
	}

	@Test
	public void nativeDeleteDropsTheBannerAndTheLifecycleSkipsIt() throws Exception {
		callNative("nativeDelete");
		assertNull(mHelper.mAdView);
		// Passes as long as no lifecycle step throws once the banner is null.
		mController.pause().resume().pause().stop().destroy();
	}

	@Test
	public void nativeOpenUrlStartsAView() throws Exception {
		callNative("nativeOpenUrl", "http://studio.example/more");
		Intent started = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://studio.example/more", started.getDataString());
	}

	@Test
	public void shareWithoutNetworkOnlyToasts() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network stands for no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		callNative("nativeShareInFacebook", "My score");
		assertEquals("Unable to connect to the Internet.", ShadowToast.getTextOfLatestToast());
		// The offline share stops before setting uiHelper up and before starting any activity.
		assertNull(mHelper.uiHelper);
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void shareWhenSignedOutStartsFacebookSignIn() throws Exception {
		callNative("nativeShareInFacebook", "My score");
		ShadowActivity.IntentForResult login = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
		// The session exists but stays unopened until the login activity returns a result.
		assertFalse(Session.getActiveSession().isOpened());

		shadowOf(mActivity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		// A cancelled login result closes the session as a failed login.
		assertEquals(SessionState.CLOSED_LOGIN_FAILED, Session.getActiveSession().getState());
	}

	@Test
	public void shareWhenSignedInShowsTheFeedDialog() throws Exception {
		// Opening from a token marks the session signed in without any login activity, so the
		// share goes straight to the dialog.
		Session.openActiveSessionWithAccessToken(mActivity, AccessToken.createFromExistingAccessToken(
				"made-up-token", null, null, AccessTokenSource.TEST_USER, null), null);
		callNative("nativeShareInFacebook", "My score");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		String url = shadowOf(findWebView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
		// The share text reaches the feed URL encoded, with its space written as %20.
		assertTrue(url, url.contains("dialog/feed") && url.contains("name=My%20score"));

		// Cancelling the dialog reports a publish that didn't happen, and the toast appears only
		// once the looper is drained.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Publish cancelled", ShadowToast.getTextOfLatestToast());
	}

	/** Records the banner's lifecycle calls, which AdView passes on to its package-private base. */
	@Implements(className = "com.google.android.gms.ads.BaseAdView")
	public static class ShadowAdView extends ShadowViewGroup{
		/**
		 * Each call appends a word, so the string keeps the order of the calls.
		 */
		protected String mCalls = "";

		@Implementation
		protected void pause() {
			mCalls += "pause ";
		}

		@Implementation
		protected void resume() {
			mCalls += "resume ";
		}

		@Implementation
		protected void destroy() {
			mCalls += "destroy";
		}
	}

	@Test
	@Config(shadows = ShadowAdView.class)
	public void lifecycleReachesTheBannerAndFacebook() throws Exception {
		// A result that arrives before any share has nothing of Facebook's to reach.
		mActivity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		callNative("nativeShareInFacebook", "My score");
		Bundle saved = new Bundle();
		mController.pause().resume().saveInstanceState(saved).pause().stop().destroy();
		// The first resume comes from setUp's setup(); after that come pause, resume, pause and
		// destroy, and stop adds nothing because no stop is recorded.
		assertEquals("resume pause resume pause destroy", ((ShadowAdView) Shadow.extract(mHelper.mAdView)).mCalls);
		// Restoring succeeds only if the Bundle saved during the lifecycle carries session state.
		assertNotNull(Session.restoreSession(mActivity, null, null, saved));
	}
}
