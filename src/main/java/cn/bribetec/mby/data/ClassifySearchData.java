/*
 * Carries three public strings, cid, hid and pid, all starting null.
 */
package cn.bribetec.mby.data;

import java.io.Serializable;

public class ClassifySearchData implements Serializable{
	public String cid;
	public String hid;
	public String pid;
}
