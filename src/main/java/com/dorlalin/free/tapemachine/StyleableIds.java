package com.dorlalin.free.tapemachine;

/**
 * Fixed literal id arrays. 2130771994 appears in both fiveAttrIds and duoAttrIds, so changing it
 * affects both.
 */
public final class StyleableIds { 
	
	public static final int[] singleAttrIds = new int[] { 2130771990 };
	public static final int[] quadAttrIds = new int[] { 2130771972, 2130771973, 2130771974, 2130771975 };
	public static final int[] checkAttrIds = new int[] { 2130772000 };
	public static final int[] pairAttrIds = new int[] { 2130771997, 2130771998 };
	public static final int[] fiveAttrIds = new int[] { 2130771992, 2130771993, 2130771994, 2130771995, 2130771996 };
	public static final int[] duoAttrIds = new int[] { 2130771994, 2130771999 };
	public static final int[] thirteenAttrIds = new int[] { 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982,
			2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988 };
	public static final int[] soloAttrIds = new int[] { 2130771989 };
	public static final int[] lonelyAttrIds = new int[] { 2130771991 };
	public static final int[] quartetAttrIds = new int[] { 2130771968, 2130771969, 2130771970, 2130771971 };
}
