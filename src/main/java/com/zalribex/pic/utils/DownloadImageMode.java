package com.zalribex.pic.utils;

/** 一个排队的下载任务 (skeleton) */
public class DownloadImageMode
{
}
