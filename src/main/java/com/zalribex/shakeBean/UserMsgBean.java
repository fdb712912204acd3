/*
 * Global mutable session state kept in static fields and shared by every screen: one screen writes
 * a value such as the login id, the position or a flag, and another reads it later, for example
 * after a child activity returns. Nothing in this class resets them, so each value lives until the
 * process ends.
 */
package com.zalribex.shakeBean;

import android.app.Activity;
import android.graphics.Bitmap;

/** 会话状态: 登录用户、位置与各界面之间传递的标识 */
public class UserMsgBean
{
	/** 服务器地址 (系统属性 shake.url) */
	public static String url = System.getProperty("shake.url", "http://localhost:8080/");

	/** 登录信息 */
	public static String u_id = "0";
	public static String str_json = "";
	public static String str_ID = "";
	public static String str_uaid = "";
	public static String str_headPath = "";
	public static String str_isShowWarm = "0";
	public static int flag = 0;
	/**
	 * ChangHeadActivity stores the newly uploaded head image here, together with the new file name
	 * in str_headPath.
	 */
	public static Bitmap bitmap = null;

	/** 等级与摇奖次数 */
	public static String str_userLevel = "";
	public static String str_enddate = "";
	public static String str_shakeCount = "0";
	public static int SurplusCount = 0;

	/** 当前位置 */
	public static String lat = "0.1";
	/**
	 * lat and lot hold "0.1" until a position is known; AddLocationAcitity compares lat with that
	 * value before centring its map and parses both as decimal degrees.
	 */
	public static String lot = "0.1";
	public static String STR_LAT = "0.1";
	public static String STR_LOT = "0.1";
	public static String placename = "null";

	/** 常用地点 */
	public static String[] array_location = null;
	public static String[] array_lat = null;
	public static String[] array_lot = null;
	public static String[] array_uflId = null;
	public static int locationFlag = 0;
	public static int remeberLocation = 0;

	/** 广告 */
	public static String SHOW_BANNER = "0";
	public static String str_duoMeng = "";

	/** 支付、短信、微信 */
	public static String str_isPaySuccess = "0";
	public static String str_isSms = "0";
	public static String str_wxIsSuccess = "0";
	public static int sms_count = 0;
	public static Activity temp_activity = null;

	/** 界面之间的标识 */
	public static boolean isWinning = false;
	/**
	 * isWinning is set true by GoodMsgDef after a win, isAddLocation by AddLocationAcitity after a
	 * save, and isChangHead by ChangHeadActivity after an upload.
	 */
	public static boolean isChangeState = false;
	public static boolean isAddLocation = false;
	public static boolean isLocationToRound = false;
	public static boolean isChangHead = false;
	public static boolean isChangName = false;
	public static boolean isChangeUser = false;
}
