/*
 * Hosts the Unity player inside a NativeActivity and forwards the activity's lifecycle,
 * configuration, focus and multi-key events to it. SetUpActivity builds and initializes the
 * player. onCreate runs it and installs the player's view only when the setup-on-create flag is
 * set; otherwise a subclass must call it before the callbacks that use mUnityPlayer. The
 * keep-screen-on window flag is added on resume and cleared on pause and destroy, and only when
 * the keep-screen flag is set.
 */
package com.talrarel.time.studio.STFramework.Unity;

import android.app.NativeActivity;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

public class UnityActivity extends NativeActivity
{
	/**
	 * Both flags are fixed at construction, so a subclass chooses them by what it passes to super.
	 */
	public UnityActivity(boolean iIsSetupOnCreate, boolean iIsKeepScreen)
	{
		super();

		mIsSetupOnCreate = iIsSetupOnCreate;
		mIsKeepScreen = iIsKeepScreen;
		mUnityPlayer = null;
	}

	public void SetUpActivity()
	{
		// NativeActivity's onCreate claims the window surface for its native callbacks, and
		// passing null gives the surface back so the player's view can draw. That is why this must
		// run after super.onCreate.
		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);
		if(mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		int aGLESMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean aTrueColor8888 = false;
		mUnityPlayer.init(aGLESMode, aTrueColor8888);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Requested before super.onCreate because window features must be set before any content
		// is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		if (mIsSetupOnCreate)
		{
			SetUpActivity();

			View aView = mUnityPlayer.getView();
			setContentView(aView);
			aView.requestFocus();
		}
	}

	@Override
	protected void onDestroy ()
	{
		SetKeepScreenFlag(false);

		mUnityPlayer.quit();
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		SetKeepScreenFlag(false);
		mUnityPlayer.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();

		SetKeepScreenFlag(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
		{
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		}

		return super.dispatchKeyEvent(event);
	}

	private void SetKeepScreenFlag(boolean iOnOff)
	{
		if (mIsKeepScreen == true)
		{
			if(iOnOff == true)
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			else
			{
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
	}

	private boolean mIsSetupOnCreate;
	private boolean mIsKeepScreen;

	protected UnityPlayer mUnityPlayer;
}
