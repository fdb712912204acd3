/*
 * A data holder for one gift listing. All of its fields are public strings, including prices,
 * counts, probabilities, coordinates and yes/no flags. Any parsing or comparison is left to the
 * callers. Each getter and setter only reads or writes its one field. Several accessor names
 * differ in spelling or case from their fields, such as getBid for str_bId, getAid for str_aId and
 * getOid for str_oId.
 */
package com.zalribex.shakeBean;

public class FreeListBean
{
	public String str_name;            //商品名称
	public String str_shopName; 		//所属店铺名称
	public String str_path;            //图片路径
	public String str_dis;             //赠品描述
	/**
	 * Held as text. Nothing here checks its format or range.
	 */
	public String str_perc;            //概率
	public String str_sendTime;        //有效时间(开始时间)
	public String str_price;           //市场价格
	public String str_exprictTime;     //有效时间(截止时间)
	public String str_count;           //赠品个数
	/**
	 * Like str_count, this is text, and nothing keeps the remaining count at or below the total.
	 */
	public String str_leaCount;        //剩余个数
	public String str_shopLogo;        //店铺logo
	public String str_tel;
	public String str_addr;
	/**
	 * The coordinates are kept as strings and read through getLat and getLot.
	 */
	public String str_lat;
	public String str_lot;
	public String str_bId;        //座号
	public String str_code;
	public String str_aId;
	public String str_oId;
	public String str_id;         //赠品id(领取要用到的id)
	public String str_isexprice;
	public String str_isSuccess;  //领取成功的赠品才有这字段
	public String str_isYuGao;
	public String str_notieTime;
	/**
	 * This and the following flags are free-form strings. The values that mean yes or no are
	 * decided by whoever fills and reads them.
	 */
	public String str_isLost;            //是否丢失
	public String str_isRemind;          //是否提醒
	public String str_discription;
	public String str_isShare;           //是否分享
	public String str_isforceshare;      //是否强制分享
	/**
	 * Share counts are kept as text, so callers must parse them before doing any arithmetic.
	 */
	public String str_sinaWeiBo;         //新浪微博分享次数
	public String str_qqWeiBo;           //qq微博分享次数
	public String str_isdisalbe;         //是否吃完
	public String str_issendgift;        //是否赠送礼物
	/**
	 * None of the accessors checks for null or converts a value, so a field never set returns
	 * null.
	 */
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
	
	public String getDis()
	{
		return str_dis;
	}
	
	public void setDis(String str_dis)
	{
		this.str_dis = str_dis;
	}
	
	/**
	 * getDiscription reads str_discription, which is a separate field from str_dis, read by
	 * getDis.
	 */
	public String getDiscription()
	{
		return str_discription;
	}
	
	public void setDiscription(String str_discription)
	{
		this.str_discription = str_discription;
	}
	
	public String getPerc()
	{
		return str_perc;
	}
	
	public void setPerc(String str_perc)
	{
		this.str_perc = str_perc;
	}
	
	public String getSendTime()
	{
		return str_sendTime;
	}
	
	public void setSendTime(String str_sendTime)
	{
		this.str_sendTime = str_sendTime;
	}
	
	public String getPrice()
	{
		return str_price;
	}
	
	public void setPrice(String str_price)
	{
		this.str_price = str_price;
	}
	
	public String getExprictTime()
	{
		return str_exprictTime;
	}
	
	public void setExprictTime(String str_exprictTime)
	{
		this.str_exprictTime = str_exprictTime;
	}
	
	public String getCount()
	{
		return str_count;
	}
	
	public void setCount(String str_count)
	{
		this.str_count = str_count;
	}
	
	public String getLeaCount()
	{
		return str_leaCount;
	}
	
	public void setLeaCount(String str_leaCount)
	{
		this.str_leaCount = str_leaCount;
	}
	
	public String getShopLogo()
	{
		return str_shopLogo;
	}
	
	public void setShopLogo(String str_shopLogo)
	{
		this.str_shopLogo = str_shopLogo;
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
	
	/**
	 * The accessor name uses "Bid" while the field is spelled str_bId.
	 */
	public String getBid()
	{
		return str_bId;
	}
	
	public void setBid(String str_bId)
	{
		this.str_bId = str_bId;
	}
	
	public String getCode()
	{
		return str_code;
	}
	
	public void setCode(String str_code)
	{
		this.str_code = str_code;
	}
	
	public String getAid()
	{
		return str_aId;
	}
	
	public void setAid(String str_aId)
	{
		this.str_aId = str_aId;
	}
	
	public String getOid()
	{
		return str_oId;
	}
	
	public void setOid(String str_oId)
	{
		this.str_oId = str_oId;
	}
	
	public String getId()
	{
		return str_id;
	}
	
	public void setId(String str_id)
	{
		this.str_id = str_id;
	}
	
	public String getIsexprice()
	{
		return str_isexprice;
	}
	
	public void setIsexprice(String str_isexprice)
	{
		this.str_isexprice = str_isexprice;
	}
	
	public String getIsSuccess()
	{
		return str_isSuccess;
	}
	
	public void setIsSuccess(String str_isSuccess)
	{
		this.str_isSuccess = str_isSuccess;
	}
	
	public String getIsYuGao()
	{
		return str_isYuGao;
	}
	
	public void setIsYuGao(String str_isYuGao)
	{
		this.str_isYuGao = str_isYuGao;
	}
	
	public String getNotieTime()
	{
		return str_notieTime;
	}
	
	public void setNotieTime(String str_notieTime)
	{
		this.str_notieTime = str_notieTime;
	}
	
	public String getIsLost()
	{
		return str_isLost;
	}
	
	public void setIsLost(String str_isLost)
	{
		this.str_isLost = str_isLost;
	}
	
	/**
	 * The accessor keeps the field's own spelling, "Isdisalbe".
	 */
	public String getIsdisalbe()
	{
		return str_isdisalbe;
	}
	
	public void setIsdisalbe(String str_isdisalbe)
	{
		this.str_isdisalbe = str_isdisalbe;
	}
	
	public String getIssendgift()
	{
		return str_issendgift;
	}
	
	public void setIssendgift(String str_issendgift)
	{
		this.str_issendgift = str_issendgift;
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
	
	public String getIsShare()
	{
		return str_isShare;
	}
	
	public void setIsShare(String str_isShare)
	{
		this.str_isShare = str_isShare;
	}
	
	public String getIsforceshare()
	{
		return str_isforceshare;
	}
	
	public void setIsforceshare(String str_isforceshare)
	{
		this.str_isforceshare = str_isforceshare;
	}
	
	public String getIsRemind()
	{
		return str_isRemind;
	}
	
	public void setIsRemind(String str_isRemind)
	{
		this.str_isRemind = str_isRemind;
	}
}
