package com.brarovex.dcasst2;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Tab pages started by LocalActivityManager reach their ActivityGroup through the real mParent. */
@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {
	@RealObject Activity realActivity;

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}
}
