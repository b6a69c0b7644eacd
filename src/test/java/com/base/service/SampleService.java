/*
 * Provides service methods that the web tests call and the annotation tests read. add sums two
 * inputs, and echo writes the received map back through BaseFilter.write. pure and part parse the
 * request themselves before echoing, and insert writes a row and then may throw. The annotations
 * on the class and on add and echo are what AnnotationsService reports, so changing them changes
 * what the tests expect.
 */
package com.base.service;

import com.base.annotation.Author;
import com.base.annotation.ClientType;
import com.base.annotation.Desc;
import com.base.annotation.Example;
import com.base.annotation.IO;
import com.base.annotation.Input;
import com.base.annotation.Location;
import com.base.annotation.Output;
import com.base.annotation.ServiceDesc;
import com.base.annotation.UpdateTime;
import com.base.annotation.Version;
import com.base.ds.DataSourceManager;
import com.base.utils.ParaMap;
import com.base.web.filter.BaseFilter;

import java.sql.PreparedStatement;

/** The host application's part in the web tests: a service of module base, listed in annotationInfo.txt. */
@Author("alice")
@Location("tests")
@Version("1.2")
@UpdateTime("2026-01-01")
@ServiceDesc("sample service")
public class SampleService extends BaseService {

	@Author("bob")
	@ClientType({"WEB", "APP"})
	@Input({"a:int:first number", "b:int:second number"})
	@Output("sum:int:a plus b")
	@Desc("adds two numbers")
	@Example(@IO(inPut = "a=1&b=2", outPut = "sum=3"))
	public ParaMap add(ParaMap in) {
		ParaMap out = new ParaMap();
		// Both values go through Integer.parseInt, so a missing or non-numeric a or b throws
		// NumberFormatException.
		out.put("sum", Integer.parseInt(in.getString("a")) + Integer.parseInt(in.getString("b")));
		return out;
	}

	@ClientType("WEB")
	@Input("x:string")
	public ParaMap echo(ParaMap in) throws Exception {
		// Writes the map as UTF-8 text straight to the response before returning it.
		BaseFilter.write(getRequest(), getResponse(), in.toString().getBytes("UTF-8"));
		return in;
	}

	public ParaMap pure(ParaMap in) throws Exception {
		return echo(BaseFilter.parseRequestPure(getRequest()));
	}

	public ParaMap part(ParaMap in) throws Exception {
		ParaMap out = BaseFilter.parseRequestPart(getRequest());
		// Keys are copied to an array first so that values can be replaced while looping.
		// Byte-array values, such as uploaded file content, become UTF-8 strings so that echo
		// prints them as text.
		for (Object key : out.keySet().toArray()) {
			if (out.get(key) instanceof byte[]) {
				out.put(key, new String((byte[]) out.get(key), "UTF-8"));
			}
		}
		return echo(out);
	}

	/** Inserts a row into web_log on the thread's pooled connection, then fails if asked to. */
	public ParaMap insert(ParaMap in) throws Exception {
		PreparedStatement statement = DataSourceManager.getConnection().prepareStatement("insert into web_log(name) values (?)");
		statement.setString(1, in.getString("name"));
		statement.executeUpdate();
		// The throw comes after executeUpdate, so whether the row survives depends on the filter
		// wrapped around the call.
		if (in.containsKey("fail")) {
			throw new IllegalStateException("failed after insert");
		}
		return in;
	}
}
