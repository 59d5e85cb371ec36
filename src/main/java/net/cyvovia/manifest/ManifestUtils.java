package net.cyvovia.manifest;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import net.cyvovia.root.RootStub;

/**
 * Scales layouts drawn for a 320x460 design frame to the device's physical aspect ratio.
 */
public class ManifestUtils {

	private static final String LOG_TAG = "ManifestUtils";
	
	private static DisplayMetrics metrics;

	// Designer set frame height
	public static final float ASSUMED_FRAME_HEIGHT = 460;
	// Designer set frame width
	public static final float ASSUMED_FRAME_WIDTH = 320;
	
	/**
	 * Both multipliers stay in (0, 1]. Only the axis that is too long is shrunk, so the adjusted
	 * frame keeps the design ratio.
	 */
	public static float X_ASPECT_MULTIPLIER = 0.0f;
	public static float Y_ASPECT_MULTIPLIER = 0.0f;

	static {
		// Runs once when the class loads. It needs the RootStub instance to exist already, because
		// it reads its display metrics.
		metrics = null;
		// Physical screen size in inches
		float heightInches = RootStub.getInstance().getResources().getDisplayMetrics().heightPixels / RootStub.getInstance().getResources().getDisplayMetrics().ydpi;
		float widthInches = RootStub.getInstance().getResources().getDisplayMetrics().widthPixels / RootStub.getInstance().getResources().getDisplayMetrics().xdpi;
		
		// Actual Aspect ratio of the screen
		float actualAspectRatio = heightInches / widthInches;
		// Designer assumed aspect ratio of the screen
		float assumedAspectRatio = ASSUMED_FRAME_HEIGHT / ASSUMED_FRAME_WIDTH;
		
		// Example: a 4.0 x 2.25 inch screen gives 1.78 against 460/320 = 1.4375, so Y becomes
		// 1.4375 / 1.78 ≈ 0.81 and X stays 1.
		if (actualAspectRatio > assumedAspectRatio) {
			// Then Actual Screen is too Tall X must be set to 1 since width difference will be due to padding
			X_ASPECT_MULTIPLIER = 1.0f;
			Y_ASPECT_MULTIPLIER = assumedAspectRatio / actualAspectRatio;
		} else if (actualAspectRatio < assumedAspectRatio) {
			// Then Actual Screen is too wide Y must be set to 1 since Y difference will be due to panes
			X_ASPECT_MULTIPLIER = actualAspectRatio / assumedAspectRatio;
			Y_ASPECT_MULTIPLIER = 1.0f;
		} else {
			X_ASPECT_MULTIPLIER = 1.0f;
			Y_ASPECT_MULTIPLIER = 1.0f;
		}
		
		Log.i(LOG_TAG, "Screen Dimensions: "+heightInches+"x"+widthInches+" X Aspect Multiplier: "+X_ASPECT_MULTIPLIER+" Y Aspect Multiplier: "+Y_ASPECT_MULTIPLIER);
	}
	
	// Internal Implementation to Enforce Static Utility Class Rules
	private ManifestUtils() {}
	
	public static final int getAdjustedHeight() {
		int tabContentH = RootStub.getInstance().getRootView().getHeight();
		// Adding 0.5 before the int cast rounds to the nearest pixel. The result is 0 while the
		// root view has not been laid out.
		return (int) (tabContentH * Y_ASPECT_MULTIPLIER + 0.5f);
	}
	
	public static final int getAdjustedWidth() {
		int tabContentW = RootStub.getInstance().getRootView().getWidth();
		return (int) (tabContentW * X_ASPECT_MULTIPLIER + 0.5f);
	}
	
	public static void logTabHost(TabHost tabHost, int i) {
		// Negative depths are treated as 0.
		if (i < 0) i = 0;
		Log.i(LOG_TAG,"<--- Tab Widget View --->");
		logView(tabHost.getTabWidget(), i);
		// The host tree is logged one indent level deeper than its tab widget.
		i++;
		Log.i(LOG_TAG,"<--- Tab Host View --->");
		logView(tabHost, i);

	}
	
	/**
	 * Logs this group and then every descendant recursively, indenting each level by one more tab.
	 */
	public static void logView(ViewGroup view, int i) {
		if (i < 0) i = 0;
		StringBuffer buffer = new StringBuffer(100);
		for (int j = 0; j < i; j++) {
			buffer.append('\t');
		}
		
		Log.i(LOG_TAG,buffer+"Class: "+view.getClass().getName()+" Layout: "+view.getLayoutParams()+" L: "+view.getLeft()+" R: "+view.getRight()+" W: "+view.getWidth()+" H: "+view.getHeight()+" V: "+view.getVisibility());
		
		i++;
		buffer.append('\t');
		
		for (int j = 0; j < view.getChildCount(); j++) {
			View v = view.getChildAt(j);
			if (v instanceof ViewGroup) {
				logView((ViewGroup) v, i);
			} else {
				Log.i(LOG_TAG,buffer+"Class: "+v.getClass().getName()+" Layout: "+v.getLayoutParams()+" L: "+v.getLeft()+" R: "+v.getRight()+" W: "+v.getWidth()+" H: "+v.getHeight()+" V: "+v.getVisibility());
			}
		}
	}
}
