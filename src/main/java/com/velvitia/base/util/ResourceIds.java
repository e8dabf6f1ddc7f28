/*
 * Holds integer resource ids as public constants, grouped by resource kind in nested final
 * classes: layouts, strings, drawables, views, styles, one misc value and animations. Every class
 * here has a private constructor, so it only serves as a namespace for static fields. All groups
 * except AnimationIds hold int literals written in this file. AnimationIds copies its values from
 * the generated R.anim fields, and AnimationHelper reads them from there.
 */
package com.velvitia.base.util;

import com.velvitia.face.paste.R;

/**
 * Resource ids used by the base library, grouped by resource type.
 */

public final class ResourceIds {

	/**
	 * The private constructor blocks instantiation, so callers read the fields statically.
	 */
	private ResourceIds() { }

	/**
	 * Layout ids, layoutItem1 to layoutItem8, each an int literal.
	 */
	public static final class LayoutIds {

		private LayoutIds() { }
		
		/**
		 * A static final int set to a literal is a compile-time constant, so Java copies its value
		 * into each class that reads it. Changing a value here only takes effect once those
		 * classes are rebuilt.
		 */
		public static final int layoutItem1 = 2131492892;
		public static final int layoutItem2 = 2131492894;
		public static final int layoutItem3 = 2131492914;
		public static final int layoutItem4 = 2131492931;
		public static final int layoutItem5 = 2131492932;
		public static final int layoutItem6 = 2131492948;
		public static final int layoutItem7 = 2131492949;
		public static final int layoutItem8 = 2131493019;
	}
	
	/**
	 * String ids, stringItem01 to stringItem22.
	 */
	public static final class StringIds {

		private StringIds() { }
		
		/**
		 * The values rise with the suffix but skip numbers, so no id can be computed from its
		 * index or from a neighbour.
		 */
		public static final int stringItem01 = 2131886134;
		public static final int stringItem02 = 2131886156;
		public static final int stringItem03 = 2131886185;
		public static final int stringItem04 = 2131886186;
		public static final int stringItem05 = 2131886198;
		public static final int stringItem06 = 2131886209;
		public static final int stringItem07 = 2131886210;
		public static final int stringItem08 = 2131886211;
		public static final int stringItem09 = 2131886212;
		public static final int stringItem10 = 2131886213;
		public static final int stringItem11 = 2131886214;
		public static final int stringItem12 = 2131886215;
		public static final int stringItem13 = 2131886216;
		public static final int stringItem14 = 2131886217;
		public static final int stringItem15 = 2131886239;
		public static final int stringItem16 = 2131886360;
		public static final int stringItem17 = 2131886392;
		public static final int stringItem18 = 2131886404;
		public static final int stringItem19 = 2131886414;
		public static final int stringItem20 = 2131886422;
		public static final int stringItem21 = 2131886428;
		public static final int stringItem22 = 2131886466;
	}
	
	/**
	 * Drawable ids, drawableItem01 to drawableItem39.
	 */
	public static final class DrawableIds {

		private DrawableIds() { }
		
		/**
		 * This list is not sorted by value, so nothing may assume that a higher suffix means a
		 * higher id.
		 */
		public static final int drawableItem01 = 2131231064;
		public static final int drawableItem02 = 2131231102;
		public static final int drawableItem03 = 2131231121;
		public static final int drawableItem04 = 2131231122;
		public static final int drawableItem05 = 2131231123;
		public static final int drawableItem06 = 2131231124;
		public static final int drawableItem07 = 2131231125;
		public static final int drawableItem08 = 2131231129;
		public static final int drawableItem09 = 2131231130;
		public static final int drawableItem10 = 2131231132;
		public static final int drawableItem11 = 2131231152;
		public static final int drawableItem12 = 2131231153;
		public static final int drawableItem13 = 2131231154;
		/**
		 * From here on the values start again below drawableItem01 and rise until drawableItem39.
		 */
		public static final int drawableItem14 = 2131230870;
		public static final int drawableItem15 = 2131230875;
		public static final int drawableItem16 = 2131230876;
		public static final int drawableItem17 = 2131230881;
		public static final int drawableItem18 = 2131230882;
		public static final int drawableItem19 = 2131230911;
		public static final int drawableItem20 = 2131230912;
		public static final int drawableItem21 = 2131230913;
		public static final int drawableItem22 = 2131230914;
		public static final int drawableItem23 = 2131230915;
		public static final int drawableItem24 = 2131230918;
		public static final int drawableItem25 = 2131230919;
		public static final int drawableItem26 = 2131230934;
		public static final int drawableItem27 = 2131230957;
		public static final int drawableItem28 = 2131231016;
		public static final int drawableItem29 = 2131231017;
		public static final int drawableItem30 = 2131231018;
		public static final int drawableItem31 = 2131231019;
		public static final int drawableItem32 = 2131231020;
		public static final int drawableItem33 = 2131231021;
		public static final int drawableItem34 = 2131231022;
		public static final int drawableItem35 = 2131231026;
		public static final int drawableItem36 = 2131231030;
		public static final int drawableItem37 = 2131231039;
		public static final int drawableItem38 = 2131231040;
		public static final int drawableItem39 = 2131231041;
	}

	/**
	 * View ids, viewItem01 to viewItem19, rising with the suffix but with gaps.
	 */
	public static final class ViewIds {

		private ViewIds() { }
		
		public static final int viewItem01 = 2131296357;
		public static final int viewItem02 = 2131296358;
		public static final int viewItem03 = 2131296359;
		public static final int viewItem04 = 2131296360;
		public static final int viewItem05 = 2131296419;
		public static final int viewItem06 = 2131296438;
		public static final int viewItem07 = 2131296455;
		public static final int viewItem08 = 2131296456;
		public static final int viewItem09 = 2131296457;
		public static final int viewItem10 = 2131296458;
		public static final int viewItem11 = 2131296459;
		public static final int viewItem12 = 2131296460;
		public static final int viewItem13 = 2131296461;
		public static final int viewItem14 = 2131296462;
		public static final int viewItem15 = 2131296525;
		public static final int viewItem16 = 2131296526;
		public static final int viewItem17 = 2131296741;
		public static final int viewItem18 = 2131296742;
		public static final int viewItem19 = 2131296743;
	}

	/**
	 * Style ids, styleItem01 to styleItem13, rising with the suffix.
	 */
	public static final class StyleIds {

		private StyleIds() { }
		
		public static final int styleItem01 = 2131951628;
		public static final int styleItem02 = 2131951630;
		public static final int styleItem03 = 2131952812;
		public static final int styleItem04 = 2131952813;
		public static final int styleItem05 = 2131952814;
		public static final int styleItem06 = 2131952816;
		public static final int styleItem07 = 2131952817;
		public static final int styleItem08 = 2131952818;
		public static final int styleItem09 = 2131952822;
		public static final int styleItem10 = 2131952823;
		public static final int styleItem11 = 2131952824;
		public static final int styleItem12 = 2131952825;
		public static final int styleItem13 = 2131952826;
	}

	// misc values
	public static final class MiscIds {

		/**
		 * Like the other groups, this one cannot be instantiated.
		 */
		private MiscIds() { }
		
		/**
		 * The only misc constant.
		 */
		public static final int miscItem1 = 2131820552;
	}

	// animation resource ids
	public static final class AnimationIds {

		private AnimationIds() { }
		
		/**
		 * AnimationHelper passes these to AnimationUtils.loadAnimation. They name the res/anim
		 * resources, so each takes the value the build assigns.
		 */
		public static final int slideLeftIn = R.anim.slide_left_in;
		/**
		 * toggleSlideLeft hides with this one.
		 */
		public static final int slideLeftOut = R.anim.slide_left_out;
		/**
		 * toggleSlideRight shows with this one.
		 */
		public static final int slideRightIn = R.anim.slide_right_in;
		public static final int slideRightOut = R.anim.slide_right_out;
		public static final int slideUpIn = R.anim.slide_up_in;
		/**
		 * toggleSlideUp hides with this one.
		 */
		public static final int slideUpOut = R.anim.slide_up_out;
		/**
		 * Used by both fadeIn and toggleFade.
		 */
		public static final int fadeIn = R.anim.fade_in;
		/**
		 * toggleSlideUp shows with this one, not with slideUpIn.
		 */
		public static final int slideDownIn = R.anim.slide_down_in;
		public static final int slideDownOut = R.anim.slide_down_out;
		/**
		 * toggleZoom shows with zoomIn and hides with zoomOut.
		 */
		public static final int zoomIn = R.anim.zoom_in;
		public static final int zoomOut = R.anim.zoom_out;
		/**
		 * toggleFade hides with this one.
		 */
		public static final int fadeOut = R.anim.fade_out;
		public static final int bounceIn = R.anim.bounce_in;
	}

}
