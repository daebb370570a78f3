// Stand-in for Unity's native library, which NativeActivity loads in onCreate and no machine here
// has: a Robolectric shadow whose onCreate runs Activity's own onCreate only.
package com.unity3d.player;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject
	private NativeActivity mRealActivity;

	@Implementation
	protected void onCreate(Bundle iSavedInstanceState)
	{
		reflector(ActivityReflector.class, mRealActivity).onCreate(iSavedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle iSavedInstanceState);
	}
}
