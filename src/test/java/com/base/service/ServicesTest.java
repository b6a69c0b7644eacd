/*
 * Calls service classes directly, giving them servlet stubs from TestSupport, and checks what they
 * return. It covers timing and path from TestService, the code image from SecurityCodeService,
 * catalog files from LogServerService, method and annotation lookup in AnnotationsService over
 * SampleService, and a local call through HttpUtils.getData. The names, collect and found helpers
 * turn service results into ordered lists so they can be compared with plain List equality.
 */
package com.base.service;

import static com.base.TestSupport.map;
import static com.base.TestSupport.para;
import static com.base.TestSupport.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.base.http.HttpUtils;
import com.base.log.LogUtils;
import com.base.utils.ParaMap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ServicesTest {

	@Test
	public void testServiceGivesTimeAndRealPath() throws Exception {
		TestService service = new TestService();
		// The stub answers getRealPath with a fixed path, which t1 returns under context.
		service.setRequest(stub(HttpServletRequest.class, map("getRealPath", "/srv/app/")));
		ParaMap result = service.t1(new ParaMap());
		assertEquals("/srv/app/", result.get("context"));
		assertTrue(System.currentTimeMillis() - result.getLong("ts") < 5000);
		Thread caller = Thread.currentThread();
		// A second thread interrupts this one after 200 ms. t2 must still be blocked at that point
		// and let the InterruptedException out.
		new Thread(() -> { sleep(200); caller.interrupt(); }).start();
		try {
			service.t2(new ParaMap());
			fail("t2 passes its interruption on");
		} catch (InterruptedException expected) {
		}
	}

	/**
	 * Sleeps and ignores interruption, so the helper thread itself never fails.
	 */
	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	@Test
	public void securityCodeIsAJpegWithFourDigitsInTheSession() throws Exception {
		SecurityCodeService service = new SecurityCodeService();
		Map<String, Object> attributes = map();
		// The session stub is backed by attributes, so whatever getCode stores in the session
		// shows up in that map.
		service.setSession(stub(HttpSession.class, attributes));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(service.getCode(new ParaMap())));
		assertEquals(60, image.getWidth());
		assertEquals(20, image.getHeight());
		// Exactly one attribute, holding four digits, is what getCode leaves in the session.
		assertEquals(1, attributes.size());
		assertTrue(String.valueOf(attributes.values()), String.valueOf(attributes.values().iterator().next()).matches("\\d{4}"));
	}

	@Test
	public void logServerAppendsRecordsToTheirCatalogFile() throws Exception {
		// A fresh catalog name for each run keeps earlier files from shifting the lines read back.
		String catalog = "svc" + System.nanoTime();
		File file = new File(LogUtils.getFilePath(catalog));
		String record = para("ts", 0L, "rid", "R1", "rpath", "a.b", "rline", 7, "level", "INFO", "content", "posted", "catalog", catalog).toString();
		// write takes a whole record as bytes and formats it into one line. log then appends its
		// content as a plain second line to the same catalog file.
		new LogServerService().write(para("content", record.getBytes("UTF-8")));
		new LogServerService().log(para("catalog", catalog, "content", "plain line"));
		List<String> lines = FileUtils.readLines(file, "UTF-8");
		assertTrue(lines.get(0), lines.get(0).endsWith(" R1 [a.b:7] INFO posted"));
		assertEquals("plain line", lines.get(1));
		try {
			// A catalog containing ../ must throw IllegalArgumentException. assertTrue(false)
			// raises an AssertionError, which this catch does not take.
			new LogServerService().log(para("catalog", "../escape", "content", "x"));
			assertTrue("a catalog that leaves the folder is refused", false);
		} catch (IllegalArgumentException expected) {
		}
		Files.delete(file.toPath());
	}

	@Test
	public void annotationsServiceFindsMethodsAndTheirAnnotations() throws Exception {
		AnnotationsService service = new AnnotationsService();
		// With no filter, add, echo and t1 are found, and filters match ignoring case. The author
		// ALICE matches the class-level author, which echo inherits while add overrides it with
		// bob, and mname EC matches only echo.
		assertEquals(names("add", "echo", "t1"), found(service, para()));
		assertEquals("class author counts", names("echo"), found(service, para("author", "ALICE")));
		assertEquals(names("add"), found(service, para("author", "bob")));
		assertEquals(names("add", "echo"), found(service, para("client", "web")));
		assertEquals(names("add", "echo", "t1"), found(service, para("client", "all")));
		assertEquals(names("add"), found(service, para("input", "second")));
		assertEquals(names("add"), found(service, para("output", "sum")));
		assertEquals(names("add"), found(service, para("desc", "adds")));
		assertEquals(names("add", "echo"), found(service, para("loc", "tests")));
		assertEquals(names("echo"), found(service, para("mname", "EC")));

		List<ParaMap> onService = service.findAnnotations(para("moduleName", "base", "className", "Sample")).getList("annotationList");
		// Class annotations come back in declaration order, with each value wrapped in a list.
		assertEquals("[Author, Version, UpdateTime, ServiceDesc]", String.valueOf(collect(onService, "name")));
		assertEquals("[[alice], [1.2], [2026-01-01], [sample service]]", String.valueOf(collect(onService, "value")));

		List<ParaMap> onMethod = service.findAnnotations(para("moduleName", "base", "className", "Sample", "methodName", "add")).getList("annotationList");
		assertEquals("[Author, ClientType, Input, Output, Desc, Example]", String.valueOf(collect(onMethod, "name")));
		// The third annotation is Input. Its second entry has been split on colons into name, type
		// and desc.
		ParaMap input = (ParaMap) ((List<?>) onMethod.get(2).get("value")).get(1);
		assertEquals("b/int/second number", input.get("name") + "/" + input.get("type") + "/" + input.get("desc"));
		assertEquals("a=1&b=2", ((ParaMap) ((List<?>) onMethod.get(5).get("value")).get(0)).get("input"));
		try {
			// echo's Input has no type or desc, so the lookup throws with a message that starts
			// with the module_class_method key.
			service.findAnnotations(para("moduleName", "base", "className", "Sample", "methodName", "echo"));
			assertTrue("an Input without type and desc is refused", false);
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().startsWith("base_Sample_echo "));
		}
		ParaMap call = para("x", 1);
		// callMethod gives back the map it is called with.
		assertEquals(call, service.callMethod(call));
	}

	static List<String> names(String... names) {
		List<String> list = new ArrayList<String>();
		for (String name : names) {
			list.add(name);
		}
		return list;
	}

	static List<Object> collect(List<ParaMap> maps, String key) {
		List<Object> values = new ArrayList<Object>();
		for (ParaMap m : maps) {
			values.add(m.get(key));
		}
		return values;
	}

	static List<String> found(AnnotationsService service, ParaMap filter) throws Exception {
		List<ParaMap> methods = service.findMethods(filter).getList("methodsList");
		List<String> names = new ArrayList<String>();
		for (ParaMap m : methods) {
			names.add(String.valueOf(m.get("name")));
		}
		// Sorting makes the comparison independent of the order in which reflection lists methods.
		java.util.Collections.sort(names);
		return names;
	}

	@Test
	public void httpUtilsCallsALocalServiceInThisJvm() throws Exception {
		// Naming module base, service Sample and method add runs SampleService.add. The integer
		// sum comes back along with a ts entry.
		ParaMap result = HttpUtils.getData(para("module", "base", "service", "Sample", "method", "add", "a", "2", "b", "3"));
		assertEquals(5, result.get("sum"));
		assertTrue(result.containsKey("ts"));
	}
}
