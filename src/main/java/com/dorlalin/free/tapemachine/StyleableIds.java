/*
 * Holds, as public static int arrays, the R.attr ids for each custom view and for the theme
 * styles; the arrays hold ids only, no values.
 */
package com.dorlalin.free.tapemachine;

/**
 * Attribute id arrays of the custom views, each in ascending id order. R.attr.borderColor appears in
 * both panelHostAttrs and panelSwitchAttrs.
 */
public final class StyleableIds { 
	
	public static final int[] dialogLayoutAttrs = new int[] { R.attr.dialogTitle };
	public static final int[] exponentButtonAttrs = new int[] { R.attr.buttonIcon, R.attr.buttonBadge, R.attr.buttonPaddingX, R.attr.buttonPaddingY };
	public static final int[] iconButtonAttrs = new int[] { R.attr.disabledAlpha };
	public static final int[] panelAttrs = new int[] { R.attr.panelTitle, R.attr.panelLabel };
	/**
	 * Five ids, indices 0 to 4; borderColor sits at index 2 here but at index 0 in
	 * panelSwitchAttrs.
	 */
	public static final int[] panelHostAttrs = new int[] { R.attr.inAnimation, R.attr.outAnimation, R.attr.borderColor, R.attr.switchMargin,
			R.attr.switchBackground };
	public static final int[] panelSwitchAttrs = new int[] { R.attr.borderColor, R.attr.borders };
	/**
	 * Thirteen ids, from parameterTitle at index 0 to valueFormat at index 12.
	 */
	public static final int[] parameterAttrs = new int[] { R.attr.parameterTitle, R.attr.parameterLabel, R.attr.parameterLayout,
			R.attr.labelMargin, R.attr.unit, R.attr.precision, R.attr.minValue, R.attr.maxValue, R.attr.step, R.attr.value,
			R.attr.labelPosition, R.attr.scale, R.attr.valueFormat };
	public static final int[] spareAttrs = new int[] { R.attr.spareAttr };
	public static final int[] soundViewAttrs = new int[] { R.attr.waveOrientation };
	public static final int[] themeAttrs = new int[] { R.attr.panelStyle, R.attr.panelSwitchStyle, R.attr.panelSwitchFirstStyle,
			R.attr.parameterLabelStyle };
}
