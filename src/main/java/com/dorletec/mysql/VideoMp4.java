/*
 * Holds one post or media record as public fields, all strings except the long restime. Being
 * Serializable lets the whole object go into an Intent or Bundle.
 */
package com.dorletec.mysql;

import java.io.Serializable;

public class VideoMp4 implements Serializable
{

	public String id;
	public String garbagename;
	public String kind1;
	public String kind2;
	public String kind3;
	public String kind4;
	public String mediaUrl;
	public String pic;
	public String publishtime;
	public String read;
	public String restext;
	public String city;
	public String version;
	public String wx;
	public String type;
	public String content;
	public String userId;
	public String gender;
	public String title;
	public String summary;
	public String starttime;
	public long restime;

}
