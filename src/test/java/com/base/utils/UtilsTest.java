/*
 * Checks the static helpers in StrUtils, NumberUtils, MathUtils, Des3, ZipUtils, EnCodeUtils,
 * ImgUtils, StreamUtils, ContentTypes and ResourceUtils. Each check uses a fixed input and its
 * expected output, mostly as round trips or edge cases. The final test also checks that
 * ResourceUtils keeps returning the first contents it read for a path.
 */
package com.base.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.base.web.ContentTypes;
import com.base.web.ResourceUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void strUtilsChecks() {
		// isNull also treats the literal words NULL and undefined as null, but a leading space
		// makes a string non-null.
		assertTrue(StrUtils.isNull(null));
		assertTrue(StrUtils.isNull("NULL"));
		assertTrue(StrUtils.isNull("undefined"));
		assertFalse(StrUtils.isNull(" x"));
		// A number needs digits after its decimal point, so 12. fails.
		assertTrue(StrUtils.isNumber("-12.5"));
		assertFalse(StrUtils.isNumber("12."));
		assertTrue(StrUtils.isInteger("-7"));
		assertTrue(StrUtils.isEMail("a.b@c-d.org"));
		assertFalse(StrUtils.isEMail("a@"));
		assertTrue(StrUtils.isIP("192.168.1.255"));
		assertFalse(StrUtils.isIP("256.1.1.1"));
		assertTrue(StrUtils.isMobilePhoneNo("13812345678"));
		// isDate checks the calendar and not just the pattern: 2024 has a 29 February and 2023
		// does not.
		assertTrue(StrUtils.isDate("2024-02-29"));
		assertFalse(StrUtils.isDate("2023-02-29"));
		assertTrue(StrUtils.isDateTime("2024-01-31 23:59:59"));
		assertTrue(StrUtils.isURL("http://a.b-c.com?y=1"));
		assertTrue(StrUtils.isVariableName("_a1"));
		assertFalse(StrUtils.isVariableName("1a"));
	}

	@Test
	public void strUtilsSearchAndParams() {
		assertEquals(2, StrUtils.indexOfIgnoreCase("abCDcd", "cd"));
		// lastIndexOfIgnoreCase returns the start of the last match. CD in abCDcd is found at 4,
		// and in abcdab the only full match of ABCD starts at 0.
		assertEquals(4, StrUtils.lastIndexOfIgnoreCase("abCDcd", "CD"));
		assertEquals(0, StrUtils.lastIndexOfIgnoreCase("abcdab", "ABCD"));
		assertEquals(0, StrUtils.lastIndexOfIgnoreCase("abc ab", "ABC"));
		// The third argument is the start position, so searching from 3 skips the match at 2.
		assertEquals(4, StrUtils.indexOfIgnoreCase("abCDcd", "CD", 3));
		// Parameters are split on semicolons and then at the first '='. So c keeps x=y, and a bare
		// b maps to the empty string.
		Map<String, String> params = StrUtils.getParams("a=1;b;c=x=y");
		assertEquals("1", params.get("a"));
		assertEquals("", params.get("b"));
		assertEquals("x=y", params.get("c"));
		// Passing true makes the name match ignore case.
		assertEquals("1", StrUtils.getParamValue("A=1;b=2", "a", true));
		assertTrue(StrUtils.paramExists("a=1;b=2", "b"));
		assertEquals("a=1;b=3", StrUtils.setParamValue("a=1;b=2", "b", "3"));
		assertEquals("a=1;b=2;c=4", StrUtils.setParamValue("a=1;b=2", "c", "4"));
		assertEquals("b=2", StrUtils.deleteParam("a=1;b=2", "a"));
		// An int argument deletes by zero-based position, so index 1 removes b=2.
		assertEquals("a=1", StrUtils.deleteParam("a=1;b=2", 1));
	}

	/**
	 * The timeout fails the test if any of these calls loops.
	 */
	@Test(timeout = 10000)
	public void strUtilsSubstringsDatesAndFormat() {
		assertEquals("ab", StrUtils.getLeftString("abc", 2));
		assertEquals("bc", StrUtils.getRightString("abc", 2));
		// With ignore-case set, a and A both count, giving 3. An empty substring counts as 0.
		assertEquals(3, StrUtils.getSubStrCount("a,A,a", "a", true));
		assertEquals(0, StrUtils.getSubStrCount("abc", ""));
		// With these flags the repeated x appears only once, in first-seen order.
		assertEquals(Arrays.asList("x", "y"), StrUtils.getSubStrs("x,y,x", ",", false, true));
		assertEquals("y", StrUtils.getSubStr("x,y,z", ",", 1));
		// An index past the last part gives the empty string rather than throwing.
		assertEquals("", StrUtils.getSubStr("x,y,z", ",", 5));
		assertEquals("ab", StrUtils.getSubStr("x[ab]y", "[", "]"));
		assertEquals("b", StrUtils.getSubStr("a=b", "="));
		assertEquals("x-y", StrUtils.concatStr(Arrays.asList("x", "y"), "-"));
		assertEquals(12, StrUtils.strToInt("12"));
		assertEquals(7, StrUtils.strToInt("x", 7));
		assertEquals("2024-03-01 10:20:30", StrUtils.dateToString(StrUtils.stringToDate("2024-03-01 10:20:30")));
		assertEquals("2024-02-29 00:00:00", StrUtils.dateToString(StrUtils.strToDate("2024-02-29")));
		assertTrue(StrUtils.isDateFormat("2024-03-01", "yyyy-MM-dd"));
		assertTrue(StrUtils.equalsIgnoreCase("A", "a"));
		assertFalse(StrUtils.equals("A", "a"));
		// A dollar sign inside an argument is copied literally into the output.
		assertEquals("1 and $2", StrUtils.format("{0} and {1}", new Object[] {1, "$2"}));
		// Returns the text between the first ORA- code and the next ORA-, including the trailing
		// space.
		assertEquals("table missing ", StrUtils.parseOracleErrorMessage("x ORA-00942: table missing ORA-1"));
	}

	@Test
	public void numberUtilsWritesAmountsAndDatesInCapitals() {
		// These amount strings show that a run of zeros inside a number collapses to a single zero
		// character, that whole amounts end with a closing marker, and that amounts below one
		// start with the zero character.
		assertEquals("壹仟贰佰叁拾肆元伍角陆分", NumberUtils.digitUppercase(1234.56));
		assertEquals("壹佰元整", NumberUtils.digitUppercase(100));
		assertEquals("壹万零伍元整", NumberUtils.digitUppercase(10005));
		assertEquals("零伍分", NumberUtils.digitUppercase(0.05));
		assertEquals("零元整", NumberUtils.digitUppercase(0));
		// numToUpper writes each digit separately, so 205 keeps its zero. monthToUppder and
		// dayToUppder write 12 and 31 as counted numbers.
		assertEquals("贰零伍", NumberUtils.numToUpper(205));
		assertEquals("拾贰", NumberUtils.monthToUppder(12));
		assertEquals("叁拾壹", NumberUtils.dayToUppder(31));
	}

	@Test
	public void mathUtilsIsExact() {
		// A delta of zero means each result must equal the double literal exactly, which plain
		// double arithmetic misses for 0.1 + 0.2.
		assertEquals(0.3, MathUtils.add(0.1, 0.2), 0);
		assertEquals(0.1, MathUtils.subtract(0.3, 0.2), 0);
		// divide takes a scale, so 1/3 to two places is 0.33.
		assertEquals(0.33, MathUtils.divide(1, 3, 2), 0);
		assertEquals(1.21, MathUtils.multiply(1.1, 1.1), 0);
		// The double 2.675 lies just below 2.675, so the expected 2.68 means the product is
		// rounded half up from the decimal value.
		assertEquals(2.68, MathUtils.multiply(2.675, 1), 0);
		assertEquals(-1, MathUtils.compareTo(1, 2));
	}

	@Test
	public void des3EncodesAndDecodes() throws Exception {
		// The input mixes CJK characters, ASCII and spaces; the encoded text must differ from it
		// and decode back to it exactly.
		String encoded = Des3.encode("测试Des3 123");
		assertNotEquals("测试Des3 123", encoded);
		assertEquals("测试Des3 123", Des3.decode(encoded));
	}

	@Test
	public void zipUtilsRoundTrips() throws Exception {
		String text = "我们是chinese6412...《《";
		assertEquals(text, ZipUtils.gunzip(ZipUtils.gzip(text)));
		assertEquals(text, ZipUtils.unzip(ZipUtils.zip(text)));
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(data, ZipUtils.ungzip(ZipUtils.gzip(data)));
		// gzip of an empty string gives an empty string, and unzip of null gives null; neither
		// throws.
		assertEquals("", ZipUtils.gzip(""));
		assertNull(ZipUtils.unzip(null));
	}

	@Test
	public void enCodeUtilsKeepsMarks() throws Exception {
		// encode keeps ( = ! ) as they are but turns spaces into %20 and & into %26, whereas
		// urlEncode writes a space as +.
		assertEquals("(=!%20%20)%26", EnCodeUtils.encode("(=!  )&"));
		assertEquals("a+b", EnCodeUtils.urlEncode("a b"));
	}

	@Test
	public void imgUtilsScalesToJpeg() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40x30 PNG is scaled to 8x6. The bytes FF D8 at the start are the JPEG
		// start-of-image marker.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		byte[] thumb = ImgUtils.getThumbnail(new ByteArrayInputStream(png.toByteArray()), 8, 6);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(thumb));
		assertEquals(8, image.getWidth());
		assertEquals(6, image.getHeight());
		assertEquals((byte) 0xFF, thumb[0]);
		assertEquals((byte) 0xD8, thumb[1]);
	}

	@Test
	public void streamUtilsConverts() throws Exception {
		assertEquals("中文", StreamUtils.InputStreamToString(StreamUtils.StringToInputStream("中文")));
		assertArrayEquals(new byte[] {1, 2}, StreamUtils.InputStreamToByte(StreamUtils.byteToInputStream(new byte[] {1, 2})));
		assertEquals("ab", StreamUtils.byteToString("ab".getBytes()));
		// SEPARATOR is private, so reflection reads it to build entries in the form getLen parses.
		Field separator = StreamUtils.class.getDeclaredField("SEPARATOR");
		separator.setAccessible(true);
		String s = new String((byte[]) separator.get(null));
		assertEquals(15, StreamUtils.getLen(Arrays.asList("0" + s + "10", "10" + s + "5")));
	}

	@Test
	public void contentTypesAndResources() throws Exception {
		assertEquals("text/css", ContentTypes.getContentType("css"));
		assertEquals("application/pdf", ContentTypes.getContentType("pdf"));
		File file = File.createTempFile("res", ".txt");
		Files.write(file.toPath(), new byte[] {7, 8});
		assertArrayEquals(new byte[] {7, 8}, ResourceUtils.getBytes(file.getPath()));
		Files.write(file.toPath(), new byte[] {9});
		// The second read still returns the first contents even though the file changed, so
		// ResourceUtils keeps what it read for that path.
		assertArrayEquals("cached unless versionMode is debug", new byte[] {7, 8}, ResourceUtils.getBytes(file.getPath()));
		file.delete();
	}
}
