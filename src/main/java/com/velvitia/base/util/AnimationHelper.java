/*
 * Plays a view animation on a LinearLayout while switching it between VISIBLE and GONE. Each
 * toggle method passes a pair of resource ids from ResourceIds.AnimationIds to animateVisibility,
 * which loads the matching one with AnimationUtils and starts it on the layout. fadeIn only plays
 * an animation.
 */
package com.velvitia.base.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Simple helper class to provide some basic standardized
 * animations when making views/controls visible or invisible.
 */
public class AnimationHelper
{

	// PRIVATES
	// ########
	private static void animateVisibility(
			LinearLayout ll, 
			Context context,
			final boolean show, 
			int idResShow, 
			int idResHide)
	{
		// Each branch acts only from the opposite state. Showing a visible layout, or hiding one
		// already GONE, starts nothing. An INVISIBLE layout matches neither branch and is left
		// alone.
		if (show)
		{
			if (ll.getVisibility() == View.GONE) 
			{
				Animation animation = AnimationUtils.loadAnimation(
						context, 
						idResShow);
				ll.setVisibility(View.VISIBLE);
				ll.startAnimation(animation);
			}
		}
		else
		{
			if (ll.getVisibility() == View.VISIBLE)
			{
				Animation animation = AnimationUtils.loadAnimation(
						context, 
						idResHide);
				// The state changes before the animation starts, so a repeated hide call while it
				// runs finds GONE and does nothing.
				ll.setVisibility(View.GONE);
				ll.startAnimation(animation);
			}
		}
	}
	
	public static void toggleSlideLeft(LinearLayout ll, Context context, final boolean show)
	{
		animateVisibility(ll, context, show, 
				ResourceIds.AnimationIds.slideLeftIn, ResourceIds.AnimationIds.slideLeftOut);
	}
		
	public static void toggleSlideRight(LinearLayout ll, Context context, final boolean show)
	{
		animateVisibility(ll, context, show,
				ResourceIds.AnimationIds.slideRightIn, ResourceIds.AnimationIds.slideRightOut);
	}
	
	/**
	 * Shows with the slideDownIn resource and hides with slideUpOut.
	 */
	public static void toggleSlideUp(LinearLayout ll, Context context, final boolean show)
	{
		animateVisibility(ll, context, show,
				ResourceIds.AnimationIds.slideDownIn, ResourceIds.AnimationIds.slideUpOut);
	}
	
	/**
	 * Unlike the toggle methods, it neither checks nor changes visibility.
	 */
	public static void fadeIn(LinearLayout ll, Context context)
	{
		Animation animation = AnimationUtils.loadAnimation(context, ResourceIds.AnimationIds.fadeIn);
		ll.startAnimation(animation);
	}
	
	public static void toggleFade(LinearLayout ll, Context context, final boolean show)
	{
		animateVisibility(ll, context, show,
				ResourceIds.AnimationIds.fadeIn, ResourceIds.AnimationIds.fadeOut);
	}
	
	public static void toggleZoom(LinearLayout ll, Context context, final boolean show)
	{		
		animateVisibility(ll, context, show, 
			ResourceIds.AnimationIds.zoomIn, ResourceIds.AnimationIds.zoomOut);
	}

}
