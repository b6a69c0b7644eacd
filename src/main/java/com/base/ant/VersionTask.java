package com.base.ant;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class VersionTask extends Task{
	
	private File file;
	
	private static final byte[] datePattern={121,121,121,121,45,77,77,45,100,100,32,72,72,58,109,109,58,115,115,46,83,83,83};
	
    public void setFile(File file) {
        this.file = file;
    }

	/**
	 * Replaces file's content with the current local time, formatted with the pattern bytes.
	 * A failure is printed and fails the build.
	 */
	public void execute() {
		try {
			DateFormat dateFormat = new SimpleDateFormat(new String(datePattern));
			String version = dateFormat.format(new Date());
			FileUtils.writeStringToFile(this.file, version);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

}
