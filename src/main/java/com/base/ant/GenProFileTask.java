/*
 * Ant task that writes one line per tag to the given file, each line being the trimmed key and
 * value joined by the separator bytes. Tags come from nested elements added through addTag. When
 * refid is set, execute first appends tags read from the attributes of each task inside the
 * referenced target. The full list then replaces the file's content.
 */
package com.base.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.RuntimeConfigurable;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.UnknownElement;
import org.apache.tools.ant.types.Reference;

public class GenProFileTask extends Task {
	
	private static final byte[] valueAttr = { 118, 97, 108, 117, 101 };
	private static final byte[] keyAttr = { 110, 97, 109, 101 };
	private static final byte[] separator=new byte[]{61};
	
	/**
	 * Ant fills this through addTag before execute, and initRegList then appends to it. The order
	 * of this list is the order of lines in the file.
	 */
	private ArrayList<GenProFileTag> tags = new ArrayList<GenProFileTag>();
	private File file;
	private Reference refid;
	
	public void setFile(File file) {
		this.file = file;
	}

	public void setRefid(Reference refid) {
		this.refid = refid;
	}
	
	public void addTag(GenProFileTag tag){
		tags.add(tag);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void execute() {
		try {
			if(this.refid!=null){
				this.initRegList();
			}
			List propList = new ArrayList();
			for(GenProFileTag tag:tags){
				// A tag with no key or no value throws NullPointerException here, and the catch
				// turns that into a BuildException.
				String k=tag.getKey().trim();
				String v=tag.getValue().trim();
				String prop=k+new String(separator)+v;
				propList.add(prop);
			}
			// The whole file is replaced. A failure is printed and fails the build.
			FileUtils.writeLines(file, propList);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}
	
	// Collects tags from the attributes of the tasks inside the referenced target
	public void initRegList(){
		Object object=this.refid.getReferencedObject(this.getProject());
		System.out.println(object.getClass().getName());
		// Only a Target reference is read. Any other referenced object adds no tags.
		if(Target.class.getName().equals(object.getClass().getName())){
			Target target=(Target)object;
			Task[] taskArray=target.getTasks();
			for(Task task:taskArray){
				// The cast throws ClassCastException for any nested task that isn't an
				// UnknownElement. Such an element keeps its raw attributes in its wrapper.
				UnknownElement ue=(UnknownElement)task;
				RuntimeConfigurable config=ue.getWrapper();
				@SuppressWarnings("rawtypes")
				Hashtable table=config.getAttributeMap();
				// String.valueOf turns a missing attribute into the text null instead of failing.
				String key=String.valueOf(table.get(new String(keyAttr)));
				String value=String.valueOf(table.get(new String(valueAttr)));
				GenProFileTag tag=new GenProFileTag(key,value);
				this.tags.add(tag);
			}
		}
	}

}
