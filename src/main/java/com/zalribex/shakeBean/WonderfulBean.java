/*
 * Data holder for one recommended app: description, link, logo file name and display name. All are
 * plain strings, set and read through getters and setters with no checks.
 */
package com.zalribex.shakeBean;

/** 精彩推荐的应用 */
public class WonderfulBean
{
	private String RDesc;
	private String RHyperlink;
	private String RLogoname;
	private String RName;

	public String getRDesc()
	{
		return RDesc;
	}

	public void setRDesc(String RDesc)
	{
		this.RDesc = RDesc;
	}

	public String getRHyperlink()
	{
		return RHyperlink;
	}

	public void setRHyperlink(String RHyperlink)
	{
		this.RHyperlink = RHyperlink;
	}

	public String getRLogoname()
	{
		return RLogoname;
	}

	public void setRLogoname(String RLogoname)
	{
		this.RLogoname = RLogoname;
	}

	public String getRName()
	{
		return RName;
	}

	public void setRName(String RName)
	{
		this.RName = RName;
	}
}
