/*
 * Holds one regular expression and its replacement for ReplaceFileTask. toString prefixes both
 * with the label bytes for the task's console output.
 */
package com.base.ant;

import org.apache.tools.ant.ProjectComponent;

public class ReplaceFileTag extends ProjectComponent{
	
	private String reg;
	private String value;
	
	private static final byte[] valueLabel={32,118,97,108,117,101,58};
	private static final byte[] regLabel={114,101,103,58};

	public ReplaceFileTag(){}
	public ReplaceFileTag(String reg, String value) {
		this.reg=reg;
		this.value=value;
	}

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * A null field is appended as the text null, so this never throws.
	 */
	public String toString(){
		StringBuilder builder=new StringBuilder();
		builder.append(new String(regLabel))
		       .append(reg)
		       .append(new String(valueLabel))
		       .append(value);
		return builder.toString();
	}

}
