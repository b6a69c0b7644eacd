/*
 * Compresses and decompresses text in two formats, gzip/gunzip and zip/unzip. Each encodes the
 * string with the platform default charset, compresses it, and turns the compressed bytes into
 * text through Base64Utils.encode and StringUtils.newStringUtf8; decoding runs these steps in
 * reverse. The byte-array gzip/ungzip overloads skip the text step and let exceptions propagate.
 * The string methods swallow I/O errors: gzip returns whatever was written, while gunzip and unzip
 * return null.
 */
package com.base.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.StringUtils;

public class ZipUtils {

	
	private static final byte[] SAMPLE_TEXT = new byte[]{-26,-120,-111,-28,-69,-84,-26,-104,-81,99,104,105,110,101,115,101,54,52,49,50,46,46,46,-29,-128,-117,-29,-128,-117};
	private static final byte[] ZIP_ENTRY_NAME = new byte[]{48};
	
	/**
	 * 字符串压缩
	 * 
	 * @param str
	 *            待压缩的字符串
	 * @return 压缩后的字符串
	 */
	public static String gzip(String str) {
		// Null or empty input comes back unchanged, so gunzip gets the same value back and an
		// empty string never becomes a bare gzip header.
		if (str == null || str.length() == 0) {
			return str;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = null;
		try {
			gzip = new GZIPOutputStream(out);
			// Uses the platform default charset; gunzip decodes with out.toString(), which also
			// uses it, so the round trip only holds on the same platform setting.
			gzip.write(str.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (gzip != null) {
				try {
					// Closing the gzip stream writes the trailer, so it must happen before
					// out.toByteArray below or the output could not be decompressed.
					gzip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return StringUtils.newStringUtf8(Base64Utils.encode(out.toByteArray()));
	}
	
	/**
	 * 字符串解压缩
	 * 
	 * @param str
	 *            待解压缩的字符串
	 * @return 解压后的字符串
	 */
	public static String gunzip(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		ByteArrayInputStream in = null;
		GZIPInputStream gunzip = null;
		byte[] compressed = null;
		String decompressed = null;

		try {
			// The Base64Utils decoding step must match the encoding used in gzip; malformed
			// compressed data surfaces as an IOException from the gzip stream.
			compressed =Base64Utils.decode(str.getBytes());
			in = new ByteArrayInputStream(compressed);
			gunzip = new GZIPInputStream(in);

			byte[] buffer = new byte[1024];
			int offset = -1;
			while ((offset = gunzip.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
			decompressed = out.toString();
		} catch (IOException e) {
			// On failure the stack trace is printed and decompressed stays null, which is the
			// value returned.
			e.printStackTrace();
		} finally {
			if (gunzip != null) {
				try {
					gunzip.close();
				} catch (IOException e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return decompressed;
	}
	
	/**
	 * 字符串压缩
	 * 
	 * @param str
	 *            待压缩的字符串
	 * @return 压缩后的字符串
	 */
	public static final String zip(String str) {
		// Unlike gzip, only null is passed through; an empty string is still zipped into a
		// one-entry archive.
		if (str == null)
			return null;
		ByteArrayOutputStream out = null;
		ZipOutputStream zip = null;
		String base64 = null;
		
		try {
			out = new ByteArrayOutputStream();
			zip = new ZipOutputStream(out);
			
			// The archive holds exactly one entry named by ZIP_ENTRY_NAME, and unzip reads only
			// the first entry.
			zip.putNextEntry(new ZipEntry(new String(ZIP_ENTRY_NAME)));
			zip.write(str.getBytes());
			zip.closeEntry();
			// finish() completes the entry and writes the archive trailer into out before its
			// bytes are taken; without it the bytes would be incomplete.
			zip.finish();
			byte[] in = out.toByteArray();
			base64=StringUtils.newStringUtf8(Base64Utils.encode(in));
			
			
		} catch (IOException e) {
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return base64;
	}

	/**
	 * 字符串解压缩
	 * 
	 * @param str
	 *            待解压缩的字符串
	 * @return 解压后的字符串
	 */
	public static final String unzip(String str) {
		if (str == null)
			return null;
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		ZipInputStream zin = null;
		String decompressed = null;

		try {
			byte[] compressed =  Base64Utils.decode(str.getBytes());
			out = new ByteArrayOutputStream();
			in = new ByteArrayInputStream(compressed);
			zin = new ZipInputStream(in);
			// Positions the stream at the first entry so that read returns that entry's data.
			zin.getNextEntry();
			byte[] buffer = new byte[1024];
			int offset = -1;
			while ((offset = zin.read(buffer)) != -1) {
				out.write(buffer, 0, offset);
			}
			decompressed = out.toString();
		} catch (IOException e) {
			// Any read or format error yields null rather than partial text.
			decompressed = null;
		} finally {
			if (zin != null) {
				try {
					zin.close();
				} catch (IOException e) {
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return decompressed;
	}

	/**
	 * 
	 * @param data
	 *            要压缩的byte数据
	 * @return 压缩好的byte数据
	 * @throws Exception
	 *             byte[]
	 */
	public static byte[] gzip(byte[] data) throws Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		GZIPOutputStream gzip = new GZIPOutputStream(out);

		gzip.write(data);

		// close() flushes the compressor and writes the gzip trailer, which must be done before
		// toByteArray.
		gzip.close();

		return out.toByteArray();

	}
	
	/**
	 * 
	 * @param dataBytes
	 *            要解压的byte数据
	 * @return 解压好的byte数据
	 * @throws Exception
	 *             byte[]
	 */
	public static byte[] ungzip(byte[] dataBytes) throws Exception {

		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The input is wrapped through StreamUtils; dataBytes must be complete gzip data or
		// GZIPInputStream throws.
		InputStream in = StreamUtils.byteToInputStream(dataBytes);

		GZIPInputStream gunzip = new GZIPInputStream(in);
		
		byte[] buffer = new byte[1024];
		
		int offset = -1;
		
		while ((offset = gunzip.read(buffer)) != -1) {
			out.write(buffer, 0, offset);
		}
		// The stream is closed only on success; an exception from the read loop propagates to the
		// caller.
		gunzip.close();

		return out.toByteArray();

	}
	
	
	/**
	 * Round-trips SAMPLE_TEXT through gzip/gunzip and zip/unzip and prints each result for
	 * comparison with the input.
	 */
	public static void main(String[] args) {
		
		String a = new String(SAMPLE_TEXT);
		
		String st = gzip(a);
		
		String c = gunzip(st);
		
		System.out.println(c);
		
		String s = zip(a);
		
		String d = unzip(s);
		
		System.out.println(d);
	
	}

}
