/*
 * Static helpers that read a Context's configuration and display metrics, to tell the screen class
 * and a width to base layout on.
 */
package com.obritra.roro;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

//-----------------------------------------------------------------------------
// ScreenInfo
//-----------------------------------------------------------------------------

public final class ScreenInfo
{
	//-------------------------------------------------------------------------
	// ScreenInfo implementation

	/**
	 * True for Android's large and xlarge screen sizes.
	 */
	public static boolean isLargeScreen(Context context)
	{
		// The mask keeps only the size bits of screenLayout and drops the other layout fields
		// packed into the same int.
		int size=context.getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK;

		return(size==Configuration.SCREENLAYOUT_SIZE_LARGE||size==Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	/**
	 * The width in pixels that a default span count is meant for: the shorter side of the display,
	 * its width when upright.
	 */
	public static int getReferenceWidth(Context context)
	{
		DisplayMetrics metrics=context.getResources().getDisplayMetrics();

		// Taking the minimum gives the same result in either orientation, e.g. 1080x1920 gives
		// 1080 both ways.
		return(Math.min(metrics.widthPixels,metrics.heightPixels));
	}
}
