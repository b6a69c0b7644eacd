/*
 * Tests the build tools end to end. Ant targets from a test build file run in a fresh project
 * against a temp folder. The data-set exporter is fed through proxy JDBC objects, and its XML is
 * checked by parsing it. The PDF converter runs the configured tool, and the timers and exit paths
 * are checked both in this JVM and in child JVMs. The exporter's constants are read through
 * reflection, so the expected tags, columns and queries always match its own.
 */
package com.base.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.base.task.MyTimerTask;
import com.base.task.TaskManager;
import com.base.utils.Pdf2SwfUtils;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/** The Ant tasks in Ant, the data set exporter, the PDF converter, timers and the expiry check. */
public class BuildToolsTest {

	static File ant(String target) throws Exception {
		File out = Files.createTempDirectory("ant").toFile();
		FileUtils.writeStringToFile(new File(out, "page.html"), "<script src=\"v1/app.js\"></script> @host@", "UTF-8");
		Project project = new Project();
		// init must come before configureProject so that Ant's core tasks and types are defined.
		project.init();
		project.setUserProperty("out", out.getPath());
		ProjectHelper.configureProject(project, new File("src/test/resources/ant/build.xml"));
		project.executeTarget(target);
		return out;
	}

	@Test
	public void antTasksWritePropertiesReplaceTokensAndStampVersions() throws Exception {
		File out = ant("all");
		// Target all must write the properties file line by line, in the declared order.
		assertEquals(Arrays.asList("mode=release", "db.url=jdbc:mysql://127.0.0.1/base", "db.user=base"),
				FileUtils.readLines(new File(out, "app.properties"), "UTF-8"));
		// The version folder in the script path moves from v1 to v2, and the @host@ token is
		// replaced.
		assertEquals("<script src=\"v2/app.js\"></script> 127.0.0.1", FileUtils.readFileToString(new File(out, "page.html"), "UTF-8"));
		String version = FileUtils.readFileToString(new File(out, "version.txt"), "UTF-8");
		// The stamp changes on every run, so only its shape is checked: a date and a time to the
		// millisecond.
		assertTrue(version, version.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		// The broken target still builds, and an attribute it leaves out is written as the text
		// null.
		File broken = ant("broken");
		assertEquals("a missing attribute is written as null", Arrays.asList("only.name=null"),
				FileUtils.readLines(new File(broken, "broken.properties"), "UTF-8"));
		// Both targets must throw BuildException; finishing normally fails the test.
		for (String failing : new String[] {"missing", "unwritable"}) {
			try {
				ant(failing);
				fail(failing + " fails the build");
			} catch (BuildException expected) {
			}
		}
	}

	/** One of the exporter's own constants, read as the exporter reads it. */
	static String text(String constant) throws Exception {
		java.lang.reflect.Field field = ExportDataSetXml.class.getDeclaredField(constant);
		field.setAccessible(true);
		// The byte-array constant is turned into text with the platform default charset.
		return new String((byte[]) field.get(null));
	}

	/**
	 * Builds a forward-only ResultSet over in-memory rows. Column names come back upper-cased,
	 * every column reports VARCHAR, and getObject and getString both return the raw cell by its
	 * 1-based index.
	 */
	static ResultSet rows(final List<String> columns, final List<List<Object>> rows) {
		final ResultSetMetaData meta = (ResultSetMetaData) Proxy.newProxyInstance(BuildToolsTest.class.getClassLoader(),
				new Class<?>[] {ResultSetMetaData.class}, (p, m, a) -> {
					switch (m.getName()) {
					case "getColumnCount":
						return columns.size();
					case "getColumnName":
						return columns.get((Integer) a[0] - 1).toUpperCase();
					case "getColumnType":
						return Types.VARCHAR;
					default:
						return null;
					}
				});
		// The cursor starts before the first row, so with two rows next returns true, true and
		// then false.
		final int[] row = {-1};
		return (ResultSet) Proxy.newProxyInstance(BuildToolsTest.class.getClassLoader(), new Class<?>[] {ResultSet.class}, (p, m, a) -> {
			switch (m.getName()) {
			case "getMetaData":
				return meta;
			case "next":
				return ++row[0] < rows.size();
			case "getObject":
			case "getString":
				return rows.get(row[0]).get((Integer) a[0] - 1);
			default:
				// Every other call returns null, so a method with a primitive return type would
				// throw instead.
				return null;
			}
		});
	}

	/** A connection that answers the exporter's module, dataset, resource and date queries with fixed rows. */
	static Connection fixedRows(final List<String> queries) throws Exception {
		// The column lists come from the exporter's own constants, in the order in which the fixed
		// rows fill them.
		final List<String> moduleColumns = cols("ID_COLUMN", "NO_COLUMN", "NAME_COLUMN", "CLASS_NAME_COLUMN", "PARENT_ID_COLUMN", "IS_VALID_COLUMN", "REMARK_COLUMN");
		final List<String> datasetColumns = cols("ID_COLUMN", "NO_COLUMN", "NAME_COLUMN", "MODULE_ID_COLUMN", "IS_VALID_COLUMN", "REMARK_COLUMN", "SQL_COLUMN");
		final List<String> resourceColumns = cols("ID_COLUMN", "NO_COLUMN", "NAME_COLUMN", "MODULE_ID_COLUMN", "IS_VALID_COLUMN", "REMARK_COLUMN", "CONTENT_COLUMN");
		final String nullMarker = text("NULL_MARKER");
		final Statement statement = (Statement) Proxy.newProxyInstance(BuildToolsTest.class.getClassLoader(), new Class<?>[] {Statement.class}, (p, m, a) -> {
			if (!m.getName().equals("executeQuery")) {
				return null;
			}
			String sql = (String) a[0];
			// Each query is recorded in the caller's list before it is answered, so a test can
			// inspect the SQL the exporter sent.
			queries.add(sql);
			if (sql.equals(text("NOW_SQL"))) {
				// The current-date query answers one fixed timestamp, which the root's sync-date
				// attribute must echo.
				return rows(cols("NOW_DATE_COLUMN"), table(row("2026-12-17 10:00:00")));
			}
			if (sql.startsWith(text("DATASET_ALL_SQL")) || sql.startsWith(text("DATASET_BY_MODULE_SQL_PREFIX"))) {
				// d1 belongs to m1, d2 names its module in upper case and holds the upper-cased
				// null marker as its SQL, and d9 points at m9, which no module row returns.
				return rows(datasetColumns, table(row("d1", "1", "first", "m1", "1", "r", "select 1 < 2"),
						row("d2", "2", "second", "M2", "1", "r", nullMarker.toUpperCase()), row("d9", "9", "orphan", "m9", "1", "r", "x")));
			}
			if (sql.startsWith(text("RESOURCE_ALL_SQL")) || sql.startsWith(text("RESOURCE_BY_MODULE_SQL_PREFIX"))) {
				// One resource under m2, with a null remark and markup as its content.
				return rows(resourceColumns, table(row("r1", "1", "res", "m2", "1", null, "<b>")));
			}
			// Any other query is taken as the module query: m1 is a root with a null remark, and
			// m2 sits under m1.
			return rows(moduleColumns, table(row("m1", "1", "One", "a.One", "0", "1", null), row("m2", "2", "Two", "a.Two", "m1", "1", "x")));
		});
		// Only createStatement is answered; every other Connection call returns null.
		return (Connection) Proxy.newProxyInstance(BuildToolsTest.class.getClassLoader(), new Class<?>[] {Connection.class},
				(p, m, a) -> m.getName().equals("createStatement") ? statement : null);
	}

	static List<String> cols(String... constants) throws Exception {
		List<String> names = new ArrayList<String>();
		for (String constant : constants) {
			// Turns each constant name into the exporter's column name.
			names.add(text(constant));
		}
		return names;
	}

	static List<Object> row(Object... values) {
		return Arrays.asList(values);
	}

	@SafeVarargs
	static List<List<Object>> table(List<Object>... rows) {
		return Arrays.asList(rows);
	}

	static HashMap<String, String> flags(String module, String dataset, String resource) throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		// Each switch is set to the exporter's own on or off constant, chosen by the name of the
		// field that holds it.
		params.put(text("SYNC_MODULE_DATA_KEY"), text(module));
		params.put(text("SYNC_DATASET_DATA_KEY"), text(dataset));
		params.put(text("SYNC_RESOURCE_DATA_KEY"), text(resource));
		return params;
	}

	@Test
	public void exporterNestsDatasetsAndResourcesUnderTheirModules() throws Exception {
		List<String> queries = new ArrayList<String>();
		ExportDataSetXml exporter = new ExportDataSetXml();
		// Modules and data sets are on, resources are off.
		String xml = exporter.getSyncDataXml(fixedRows(queries), flags("FLAG_ON", "FLAG_ON", "FLAG_OFF"));
		Document document = DocumentHelper.parseText(xml);
		Element root = document.getRootElement();
		assertEquals(text("ROOT_TAG"), root.getName());
		assertEquals("2026-12-17 10:00:00", root.attributeValue(text("SYNC_DATE_ATTR")));
		Element modules = root.element(text("MODULES_TAG"));
		assertEquals(text("FLAG_ON"), modules.attributeValue(text("SYNC_DATASET_ATTR")));
		assertEquals(text("FLAG_OFF"), modules.attributeValue(text("SYNC_RESOURCE_ATTR")));
		List<Element> moduleList = modules.elements(text("MODULE_TAG"));
		assertEquals(2, moduleList.size());
		assertEquals("m1", moduleList.get(0).attributeValue(text("ID_COLUMN")));
		// A null remark is written as the attribute text null.
		assertEquals("null", moduleList.get(0).attributeValue(text("REMARK_COLUMN")));
		assertNull("resources are off", moduleList.get(0).element(text("RESOURCES_TAG")));
		List<Element> first = moduleList.get(0).element(text("DATASETS_TAG")).elements();
		assertEquals(1, first.size());
		assertEquals("select 1 < 2", first.get(0).getText());
		// The SQL is wrapped in CDATA, so the less-than sign survives as is.
		assertTrue(xml, xml.contains("<![CDATA[select 1 < 2]]>"));
		List<Element> second = moduleList.get(1).element(text("DATASETS_TAG")).elements();
		// d2's module id M2 still places it under m2.
		assertEquals("module ids match ignoring case", "d2", second.get(0).attributeValue(text("ID_COLUMN")));
		// The upper-cased null marker counts as no SQL, which gives an element with no content.
		assertEquals("a null marker is left empty", 0, second.get(0).content().size());
		// d9's module is not among the modules, so d9 is dropped.
		assertFalse("rows of modules not selected are left out", xml.contains("orphan"));

		String withResources = exporter.getSyncDataXml(fixedRows(queries), flags("FLAG_OFF", "FLAG_OFF", "FLAG_ON"));
		Element resources = DocumentHelper.parseText(withResources).getRootElement().element(text("MODULES_TAG"))
				.elements(text("MODULE_TAG")).get(1).element(text("RESOURCES_TAG"));
		// The resource content comes back as the literal text of its markup.
		assertEquals("<b>", resources.element(text("RESOURCE_TAG")).getText());
		// With all three switches off there is nothing to export, and the result is null.
		assertNull(exporter.getSyncDataXml(fixedRows(queries), flags("FLAG_OFF", "FLAG_OFF", "FLAG_OFF")));

		HashMap<String, String> oneModule = flags("FLAG_ON", "FLAG_ON", "FLAG_ON");
		// A module id that holds a quote must reach the first query with the quote doubled, so it
		// cannot end the SQL string early.
		oneModule.put(text("SYNC_MODULE_ID_KEY_BYTES"), "m'1");
		// Cleared so that queries.get(0) is the first query of this run.
		queries.clear();
		exporter.getSyncDataXml(fixedRows(queries), oneModule);
		assertTrue(String.valueOf(queries), queries.get(0).contains("m''1") && !queries.get(0).contains("m'1'"));
	}

	@Test
	public void exporterTreatsEmptyAndNullMarkersAsAbsent() throws Exception {
		// null, the empty string, the null marker in any case and the alternate marker all count
		// as absent, but a single space does not.
		assertTrue(ExportDataSetXml.isNull(null));
		assertTrue(ExportDataSetXml.isNull(""));
		assertTrue(ExportDataSetXml.isNull(text("NULL_MARKER").toUpperCase()));
		assertTrue(ExportDataSetXml.isNull(text("NULL_MARKER_ALT")));
		assertFalse(ExportDataSetXml.isNull("m1"));
		assertTrue(ExportDataSetXml.isNotNull(" "));
	}

	@Test
	public void exporterCommandEndsWhereTheConnectionIsRefused() throws Exception {
		int port;
		// Once the socket is closed, the port it took has nothing listening, so the connection is
		// refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File out = new File(Files.createTempDirectory("export").toFile(), "data.xml");
		try {
			ExportDataSetXml.main(new String[] {"jdbc:oracle:thin:@127.0.0.1:" + port + ":XE", "u", "p", out.getPath()});
			fail("nothing listens there");
		} catch (SQLException expected) {
		}
		// No output file may be left behind when the connection fails.
		assertFalse(out.exists());
	}

	@Test
	public void pdf2swfRunsTheConfiguredTool() throws Exception {
		File dir = Files.createTempDirectory("pdf").toFile();
		File pdf = new File(dir, "doc.pdf");
		FileUtils.writeStringToFile(pdf, "%PDF-1.4 body", "UTF-8");
		// The nested output folder does not exist before the conversion.
		File outDir = new File(dir, "swf/out");
		Pdf2SwfUtils.pdf2swf(pdf.getPath(), outDir.getPath());
		File[] pages = outDir.listFiles();
		assertEquals(1, pages.length);
		// Expects exactly one output file: the PDF text with FWS in front of it.
		assertEquals("FWS%PDF-1.4 body", FileUtils.readFileToString(pages[0], "UTF-8"));
		File damaged = new File(dir, "damaged.pdf");
		FileUtils.writeStringToFile(damaged, "body", "UTF-8");
		try {
			Pdf2SwfUtils.pdf2swf(damaged.getPath(), outDir.getPath());
			fail("a failed conversion is reported");
		} catch (Exception expected) {
			// Failure messages must start with the path of the file that caused them.
			assertTrue(expected.getMessage().startsWith(damaged.getPath()));
		}
		try {
			Pdf2SwfUtils.pdf2swf(new File(dir, "none.pdf").getPath(), outDir.getPath());
			fail("a missing PDF is refused");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith(new File(dir, "none.pdf").getPath()));
		}
		// Points the pdf2swf setting at a tool path that does not exist, keeping the old value for
		// the finally block.
		String tool = com.base.TestSupport.setting("pdf2swf", new File(dir, "no-tool").getPath());
		try {
			Pdf2SwfUtils.pdf2swf(pdf.getPath(), outDir.getPath());
			fail("a missing tool is refused");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().startsWith(new File(dir, "no-tool").getPath()));
		} finally {
			// Restored even when the test fails, so later tests see the original tool.
			com.base.TestSupport.setting("pdf2swf", tool);
		}
	}

	@Test
	public void timersRunTasksAtTheirDate() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		// The task is due 200 ms ahead, and the test checks that it did not run early.
		final long at = System.currentTimeMillis() + 200;
		// One-element arrays let the anonymous task hand its time back to the test.
		final long[] when = new long[1];
		TaskManager.add(new MyTimerTask("t1") {
			@Override
			public void execute() {
				when[0] = System.currentTimeMillis();
				ran.countDown();
			}
		}, new Date(at));
		// Waits at most five seconds, so a task that never runs fails the test instead of hanging
		// it.
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertTrue(when[0] >= at);
	}

	/** Runs in a child JVM: schedules SystemExit shortly and waits for it. */
	public static class ExitSoon {
		public static void main(String[] args) throws Exception {
			TaskManager.add(new com.base.web.lib.SystemExit("exit-test"), new Date(System.currentTimeMillis() + 300));
			// If SystemExit has not ended the JVM by the end of this sleep, the child exits with
			// 3, which the parent rejects.
			Thread.sleep(60000);
			System.exit(3);
		}
	}

	static Process child(Class<?> main) throws Exception {
		// Runs the given class's main in a new JVM from the same Java home and class path, with
		// stderr merged into stdout so that one stream holds all the output.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), main.getName());
		builder.redirectErrorStream(true);
		return builder.start();
	}

	@Test
	public void systemExitAndTheExpiryCheckEndTheProgram() throws Exception {
		Process exit = child(ExitSoon.class);
		// waitFor returns false if the child is still running after 30 seconds.
		assertTrue(exit.waitFor(30, TimeUnit.SECONDS));
		// Exit code 0 has to come from SystemExit, not from the fallback code 3.
		assertEquals(0, exit.exitValue());
		// The child's output must contain the task id exit-test.
		assertTrue(new String(com.base.utils.StreamUtils.InputStreamToByte(exit.getInputStream()), "UTF-8").contains("exit-test"));
		long start = System.currentTimeMillis();
		// LicUtils' main runs with no arguments, and the test expects it to end at once with code
		// 0.
		Process expired = child(com.base.web.lib.LicUtils.class);
		assertTrue("the licence date is past, so it ends at once", expired.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, expired.exitValue());
		// Timing starts after the first child, so only the expiry check's run is measured.
		assertTrue(System.currentTimeMillis() - start < 30000);
	}
}
