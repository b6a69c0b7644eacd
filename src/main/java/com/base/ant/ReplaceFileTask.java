/*
 * Ant task that rewrites a file by applying each token's regular-expression replacement in turn to
 * the file's whole content. Tokens come from nested elements added through addToken. When refid is
 * set, tokens are also read from the attributes of each task inside the referenced target at the
 * start of execute. The file is read whole, every replacement runs in memory, and the result
 * overwrites the file.
 */
package com.base.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.Reference;

public class ReplaceFileTask extends Task{
	
	private static final byte[] valueAttr = { 118, 97, 108, 117, 101 };
	private static final byte[] regAttr = { 110, 97, 109, 101 };
	
	private ArrayList<ReplaceFileTag> tokens = new ArrayList<ReplaceFileTag>();
	private Reference refid;
	private File file;
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public void setRefid(Reference refid) {
		this.refid = refid;
	}
	
	public void addToken(ReplaceFileTag token){
		tokens.add(token);
	}
	
	/**
	 * Returns the live list, so any change a caller makes affects the next execute.
	 */
	public ArrayList<ReplaceFileTag> getToken(){
		return tokens;
	}

	public void execute() {
		try {
			if(this.refid!=null){
				// Referenced tokens are appended after the nested ones, so they are applied last.
				this.initRegList();
			}
			
			// This overload reads the file with the platform default charset.
			String origin=FileUtils.readFileToString(file);
			for(int i=0;i<tokens.size();i++){
				ReplaceFileTag tag=tokens.get(i);
				System.out.println(tag);
				String reg=tag.getReg();
				String value=tag.getValue();
				// Each replacement works on the output of the previous ones, so order matters.
				// With tokens a to b and then b to c, the text a ends as c. value is a replacement
				// string, so $1 inserts a captured group.
				origin=origin.replaceAll(reg, value);
			}
			
			// Any failure is printed and fails the build.
			FileUtils.writeStringToFile(file, origin);
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}
	
	// Collects replacement tokens from the attributes of the tasks inside the referenced target
	public void initRegList(){
		Object object=this.refid.getReferencedObject(this.getProject());
		System.out.println(object.getClass().getName());
		// Only a Target reference is read. Each nested task must be an UnknownElement, or the cast
		// throws.
		if(Target.class.getName().equals(object.getClass().getName())){
			Target target=(Target)object;
			Task[] taskArray=target.getTasks();
			for(Task task:taskArray){
				UnknownElement ue=(UnknownElement)task;
				RuntimeConfigurable config=ue.getWrapper();
				@SuppressWarnings("rawtypes")
				Hashtable table=config.getAttributeMap();
				// A missing attribute becomes the text null, which is then used as the pattern or
				// the replacement.
				String reg=String.valueOf(table.get(new String(regAttr)));
				String value=String.valueOf(table.get(new String(valueAttr)));
				ReplaceFileTag tag=new ReplaceFileTag(reg,value);
				this.tokens.add(tag);
			}
		}
	}

}
