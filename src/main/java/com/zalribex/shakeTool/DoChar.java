/*
 * Escapes a string char by char into letters, digits and underscores.
 */
package com.zalribex.shakeTool;

/** 把路径转成可作文件名的字符串: 同一路径得同一名字, 不同路径得不同名字 */
public class DoChar
{
	public String reencrypt(String str)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray())
		{
			if (Character.isLetterOrDigit(c) && c < 128)
			{
				sb.append(c);
			} else
			{
				// "p4.png" becomes "p4_2e_png"; non-ASCII letters are escaped too.
				sb.append('_').append(Integer.toHexString(c)).append('_');
			}
		}
		return sb.toString();
	}
}
