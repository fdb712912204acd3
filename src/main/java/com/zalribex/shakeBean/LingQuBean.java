/*
 * A data holder for one claimed-gift record, with public string fields and one getter and setter
 * pair for each field. It repeats several field names from FreeListBean but is a separate class
 * with no shared type, so values have to be copied field by field between the two.
 */
package com.zalribex.shakeBean;

public class LingQuBean
{
	public String str_name;          //名称
	public String str_shopName;      //店铺名称
	public String str_path;          //图片信息
	public String str_shopLogo;      //店铺Logo
	public String str_dis;           //距离
	public String str_exprictTime;   //截止时间
	public String str_sendTime;      //领取时间
	/**
	 * The state is free-form text, and nothing here limits its values.
	 */
	public String str_state;   
	public String str_tel;
	public String str_addr;
	public String str_discription;
	public String str_id;     //赠品id
	public String str_aId;
	/**
	 * It is read and written through getWinnId and setWinnId, whose names are shorter than the
	 * field's.
	 */
	public String str_winnerId;
	/**
	 * The coordinates are held as strings, so callers must parse them before using them in any
	 * calculation.
	 */
	public String str_lat;
	public String str_lot;
	public String str_oId;
	public String str_sinaWeiBo;     //新浪微博分享次数
	public String str_qqWeiBo;       //qq微博分享次数
	
	public String getName()
	{
		return str_name;
	}
	
	public void setName(String str_name)
	{
		this.str_name = str_name;
	}
	
	public String getShopName()
	{
		return str_shopName;
	}
	
	public void setShopName(String str_shopName)
	{
		this.str_shopName = str_shopName;
	}
	
	public String getPath()
	{
		return str_path;
	}
	
	public void setPath(String str_path)
	{
		this.str_path = str_path;
	}
	
	public String getShopLogo()
	{
		return str_shopLogo;
	}
	
	public void setShopLogo(String str_shopLogo)
	{
		this.str_shopLogo = str_shopLogo;
	}
	
	public String getDis()
	{
		return str_dis;
	}
	
	public void setDis(String str_dis)
	{
		this.str_dis = str_dis;
	}
	
	public String getExprictTime()
	{
		return str_exprictTime;
	}
	
	public void setExprictTime(String str_exprictTime)
	{
		this.str_exprictTime = str_exprictTime;
	}
	
	public String getSendTime()
	{
		return str_sendTime;
	}
	
	public void setSendTime(String str_sendTime)
	{
		this.str_sendTime = str_sendTime;
	}
	
	public String getState()
	{
		return str_state;
	}
	
	public void setState(String str_state)
	{
		this.str_state = str_state;
	}
	
	public String getTel()
	{
		return str_tel;
	}
	
	public void setTel(String str_tel)
	{
		this.str_tel = str_tel;
	}
	
	public String getAddr()
	{
		return str_addr;
	}
	
	public void setAddr(String str_addr)
	{
		this.str_addr = str_addr;
	}
	
	public String getDiscription()
	{
		return str_discription;
	}
	
	public void setDiscription(String str_discription)
	{
		this.str_discription = str_discription;
	}
	
	public String getId()
	{
		return str_id;
	}
	
	public void setId(String str_id)
	{
		this.str_id = str_id;
	}
	
	public String getAid()
	{
		return str_aId;
	}
	
	public void setAid(String str_aId)
	{
		this.str_aId = str_aId;
	}
	
	public String getWinnId()
	{
		return str_winnerId;
	}
	
	public void setWinnId(String str_winnerId)
	{
		this.str_winnerId = str_winnerId;
	}
	
	public String getLat()
	{
		return str_lat;
	}
	
	public void setLat(String str_lat)
	{
		this.str_lat = str_lat;
	}
	
	public String getLot()
	{
		return str_lot;
	}
	
	public void setLot(String str_lot)
	{
		this.str_lot = str_lot;
	}
	
	public String getOid()
	{
		return str_oId;
	}
	
	public void setOid(String str_oId)
	{
		this.str_oId = str_oId;
	}
	
	public String getSinaWeiBo()
	{
		return str_sinaWeiBo;
	}
	
	public void setSinaWeiBo(String str_sinaWeiBo)
	{
		this.str_sinaWeiBo = str_sinaWeiBo;
	}
	
	public String getQqWeiBo()
	{
		return str_qqWeiBo;
	}
	
	public void setQqWeiBo(String str_qqWeiBo)
	{
		this.str_qqWeiBo = str_qqWeiBo;
	}
}
