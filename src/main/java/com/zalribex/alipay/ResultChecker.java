package com.zalribex.alipay;

/** (skeleton) */
public class ResultChecker
{
	public ResultChecker(String content) {}

	public int checkSign()
	{
		return 0;
	}
}
