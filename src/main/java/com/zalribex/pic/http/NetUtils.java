/*
 * Integer codes for network types, including a disabled state, and one shared mutable static that
 * records the current type, starting at TYPE_OTHER_NET.
 */
package com.zalribex.pic.http;

public class NetUtils {
	public static final int TYPE_NET_WORK_DISABLED = 0;

	public static final int TYPE_MNO_CM = 1;
	public static final int TYPE_MNO_CU = 2;
	public static final int TYPE_MNO_CT = 3;
	public static final int TYPE_CM_CU_WAP = 4;
	public static final int TYPE_CT_WAP = 5;
	public static final int TYPE_OTHER_NET = 6;

	public static int CURRECT_NET_WORK_TYPE = TYPE_OTHER_NET;


}
