/*
 * Holds one key and value pair for an output line. toString trims both and joins them with the
 * separator bytes, which is the same line format GenProFileTask builds.
 */
package com.base.ant;

import org.apache.tools.ant.ProjectComponent;

public class GenProFileTag extends ProjectComponent{
	
	private String key;
	private String value;
	
	private static final byte[] separator=new byte[]{61};
	
	public GenProFileTag(){}
	
	public GenProFileTag(String key, String value) {
		this.key=key;
		this.value=value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Both fields are trimmed, so this throws NullPointerException if either one was never set.
	 */
	public String toString(){
		String k=this.key.trim();
		String v=this.value.trim();
		return k+new String(separator)+v;
	}
}
