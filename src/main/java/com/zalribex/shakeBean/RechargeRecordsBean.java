/*
 * Holds one recharge record: an amount plus start and end times, all as strings.
 */
package com.zalribex.shakeBean;

public class RechargeRecordsBean
{
	/**
	 * Nothing here parses these values or checks that the start time is before the end time.
	 */
	public String str_chargeAmount; //充值金额
	public String str_chargeEndtime;  //充值到期时间
	public String str_chargeStarttime; //充值开始时间

	public String getChargeAmount()
	{
		return str_chargeAmount;
	}

	public void setChargeAmount(String str_chargeAmount)
	{
		this.str_chargeAmount = str_chargeAmount;
	}

	public String getChargeEndtime()
	{
		return str_chargeEndtime;
	}

	public void setChargeEndtime(String str_chargeEndtime)
	{
		this.str_chargeEndtime = str_chargeEndtime;
	}

	public String getChargeStarttime()
	{
		return str_chargeStarttime;
	}

	public void setChargeStarttime(String str_chargeStarttime)
	{
		this.str_chargeStarttime = str_chargeStarttime;
	}


}
