/*
 * Holds a city name and an array of strings. getQu returns the stored array itself, so a caller's
 * changes to it show in the bean.
 */
package com.zalribex.shakeBean;

public class CityBean
{
	public String str_city;       //城市
	public String[] array_qu;

	public String getCity()
	{
		return str_city;
	}

	public void setCity(String str_city)
	{
		this.str_city = str_city;
	}

	public String[] getQu()
	{
		return array_qu;
	}

	public void setQu(String[] array_qu)
	{
		this.array_qu = array_qu;
	}


}
