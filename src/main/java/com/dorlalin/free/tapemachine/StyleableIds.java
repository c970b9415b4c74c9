package com.dorlalin.free.tapemachine;

/**
 * Attribute id arrays of the custom views, each in ascending id order. R.attr.borderColor appears in
 * both fiveAttrIds and duoAttrIds.
 */
public final class StyleableIds { 
	
	public static final int[] singleAttrIds = new int[] { R.attr.dialogTitle };
	public static final int[] quadAttrIds = new int[] { R.attr.buttonIcon, R.attr.buttonBadge, R.attr.buttonPaddingX, R.attr.buttonPaddingY };
	public static final int[] checkAttrIds = new int[] { R.attr.disabledAlpha };
	public static final int[] pairAttrIds = new int[] { R.attr.panelTitle, R.attr.panelLabel };
	public static final int[] fiveAttrIds = new int[] { R.attr.inAnimation, R.attr.outAnimation, R.attr.borderColor, R.attr.switchMargin,
			R.attr.switchBackground };
	public static final int[] duoAttrIds = new int[] { R.attr.borderColor, R.attr.borders };
	public static final int[] thirteenAttrIds = new int[] { R.attr.parameterTitle, R.attr.parameterLabel, R.attr.parameterLayout,
			R.attr.labelMargin, R.attr.unit, R.attr.precision, R.attr.minValue, R.attr.maxValue, R.attr.step, R.attr.value,
			R.attr.labelPosition, R.attr.scale, R.attr.valueFormat };
	public static final int[] soloAttrIds = new int[] { R.attr.spareAttr };
	public static final int[] lonelyAttrIds = new int[] { R.attr.waveOrientation };
	public static final int[] quartetAttrIds = new int[] { R.attr.panelStyle, R.attr.panelSwitchStyle, R.attr.panelSwitchFirstStyle,
			R.attr.parameterLabelStyle };
}
