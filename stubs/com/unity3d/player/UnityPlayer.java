// Stand-in for Unity's player, whose engine no machine here has: a view of one solid colour. Each
// call logs one line under the tag "Unity"; that log is what reaches the game's scripts.
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout
{
	public UnityPlayer(Context iContext)
	{
		super(iContext);
		setBackgroundColor(Color.DKGRAY);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public static void UnitySendMessage(String iObject, String iMethod, String iParameter)
	{
		Log.i(TAG, "UnitySendMessage(" + iObject + ", " + iMethod + ", " + iParameter + ")");
	}

	public Bundle getSettings()
	{
		return mSettings;
	}

	public View getView()
	{
		return this;
	}

	public void init(int iGLESMode, boolean iTrueColor8888)
	{
		Log.i(TAG, "init(" + iGLESMode + ", " + iTrueColor8888 + ")");
	}

	public void pause()
	{
		Log.i(TAG, "pause()");
	}

	public void resume()
	{
		Log.i(TAG, "resume()");
	}

	public void quit()
	{
		Log.i(TAG, "quit()");
	}

	public void configurationChanged(Configuration iConfiguration)
	{
		Log.i(TAG, "configurationChanged(" + iConfiguration + ")");
	}

	public void windowFocusChanged(boolean iHasFocus)
	{
		Log.i(TAG, "windowFocusChanged(" + iHasFocus + ")");
	}

	public boolean onKeyMultiple(int iKeyCode, int iRepeatCount, KeyEvent iEvent)
	{
		Log.i(TAG, "onKeyMultiple(" + iKeyCode + ", " + iRepeatCount + ")");
		return true;
	}

	private static final String TAG = "Unity";
	private Bundle mSettings = new Bundle();
}
