/*
 * Tracks the activity window's decor view bounds and its visible display frame, and sends both
 * rectangles to native code after each non-empty layout once registered. The two Rect fields are
 * reused on every update, and viewRect and safeRect return them directly.
 */
package com.zenrovex.uilib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class SafeMargins implements View.OnLayoutChangeListener {
	private View mView = null;
	private Rect mViewRect = new Rect();
	private Rect mSafeRect = new Rect();
	private boolean mRegistered = false;
	
	public SafeMargins(Context activityContext) {
		// The context must be an Activity, or this cast throws.
		mView = ((Activity) activityContext).getWindow().getDecorView();
		update();
	}
	
	void register() {
		if (!mRegistered) {
			mView.addOnLayoutChangeListener(this);
			mRegistered = true;
		}
	}
	
	void unregister() {
		if (mRegistered) {
			mView.removeOnLayoutChangeListener(this);
			mRegistered = false;
		}
	}
	
	Rect viewRect() {
		return mViewRect;
	}
	
	Rect safeRect() {
		return mSafeRect;
	}
	
	void update() {
		mViewRect.set(mView.getLeft(), mView.getTop(), mView.getRight(), mView.getBottom());
		mView.getWindowVisibleDisplayFrame(mSafeRect);
		// The constructor's first update runs before register, so it fills the rectangles without
		// calling native code.
		if (mRegistered) {
			changed(mViewRect, mSafeRect);
		}
	}
	
	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Skip layouts that leave the view with empty bounds
		if (left != 0 || top != 0 || right != 0 || bottom != 0) {
			update();
		}
	}

	private native void changed(Rect viewRect, Rect safeRect);
}
