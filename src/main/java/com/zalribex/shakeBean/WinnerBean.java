/*
 * Data holder for one winner row: a nickname kept in ID and a win time, both plain strings.
 */
package com.zalribex.shakeBean;

/** 中奖者: 昵称与中奖时间 */
public class WinnerBean
{
	private String ID;
	private String Time;

	public String getID()
	{
		return ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}

	public String getTime()
	{
		return Time;
	}

	public void setTime(String Time)
	{
		this.Time = Time;
	}
}
