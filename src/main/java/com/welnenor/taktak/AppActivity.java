/*
 * Builds a Helper once the engine activity exists and then feeds it every lifecycle step and
 * activity result, so the Helper sees the same sequence the activity does.
 */
package com.welnenor.taktak;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: creates Helper with the saved state and hands the lifecycle and activity
 * results on to it.
 */
public class AppActivity extends Cocos2dxActivity{
	protected Helper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created after super.onCreate, and every later callback dereferences mHelper, so it must
		// be set here before any of them can run.
		mHelper = new Helper(this, savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mHelper.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mHelper.onResume();
	}

	@Override
	protected void onDestroy() {
		// Teardown is reversed: Helper is released before the superclass's onDestroy, while each
		// other callback calls super first.
		mHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mHelper.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mHelper.onActivityResult(requestCode, resultCode, data);
	}
}
