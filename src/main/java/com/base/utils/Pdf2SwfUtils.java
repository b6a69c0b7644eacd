/*
 * Converts a PDF into SWF output by running an external program whose path comes from the
 * application configuration. pdf2swf first checks that the tool and the PDF exist. It then empties
 * and recreates the output directory and builds the command as separate arguments. It starts the
 * process and drains its standard output and error on two threads into the debug log. It waits for
 * the process to exit and throws if the exit code is non-zero. All fixed texts are byte arrays
 * turned into strings with new String(byte[]), so they decode with the platform default charset.
 */
package com.base.utils;

import com.base.web.AppConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * PDF转SWF工具，调用外部转换程序，程序路径从配置中读取。
 */
public class Pdf2SwfUtils {

	/**
	 * Each byte array below becomes text only at its use site via new String(byte[]); changing one
	 * changes the command, path or message built from it.
	 */
	private static final byte[] DEFAULT_OUTPUT_DIR = new byte[] { 67, 58, 92,
			84, 69, 77, 80, 92, 115, 119, 102, 92, 49, 50, 51, 52, 53, 54, 55,
			56 };
	private static final byte[] DEFAULT_PDF_PATH = new byte[] { 67, 58, 92, 84,
			69, 77, 80, 92, 48, 50, 53, 48, 49, 50, 51, 54, 48, 48, 48, 48, 48,
			48, 48, 49, 51, 50, 46, 112, 100, 102 };
	private static final byte[] SAMPLE_PDF_PATH = new byte[] { 67, 58, 92, 84,
			69, 77, 80, 92, -23, -107, -65, -26, -78, -103, -27, -72, -126, -27,
			-101, -67, -26, -100, -119, -27, -69, -70, -24, -82, -66, -25, -108,
			-88, -27, -100, -80, -28, -67, -65, -25, -108, -88, -26, -99, -125,
			-25, -67, -111, -28, -72, -118, -26, -116, -126, -25, -119, -116,
			-27, -121, -70, -24, -82, -87, -25, -77, -69, -25, -69, -97, 46,
			112, 100, 102 };
	private static final byte[] CONVERT_DONE_MESSAGE = new byte[] { 46, 46, 46,
			-27, -120, -121, -27, -119, -78, -27, -82, -116, -26, -120, -112,
			46, 46, 46, 32 };
	private static final byte[] ERR_EXIT_CODE = new byte[] { 32, 101, 120,
			105, 116, 32 };
	private static final byte[] LOG_END_SUFFIX = new byte[] { 32, 46, 46, 46 };
	private static final byte[] LOG_START_MIDDLE = new byte[] { 32, -27, -68,
			-128, -27, -89, -117, -25, -108, -97, -26, -120, -112, 32 };
	private static final byte[] TOOL_ARGS = new byte[] { 47, 80, 97, 112,
			101, 114, 37, 46, 115, 119, 102, 32, 45, 102, 32, 45, 84, 32, 57,
			32, 45, 116, 32, 45, 115, 32, 115, 116, 111, 114, 101, 97, 108,
			108, 99, 104, 97, 114, 97, 99, 116, 101, 114, 115 };
	private static final byte[] OUTPUT_FLAG = new byte[] { 32, 45, 111, 32 };
	private static final byte[] ARG_SEPARATOR = new byte[] { 32 };
	private static final byte[] ERR_PDF_MISSING = new byte[] { 32, -26, -106,
			-121, -28, -69, -74, -28, -72, -115, -27, -83, -104, -27, -100,
			-88 };
	private static final byte[] ERR_TOOL_MISSING = new byte[] { 32, -26, -106,
			-121, -28, -69, -74, -28, -72, -115, -27, -83, -104, -27, -100,
			-88, 44, -24, -81, -73, -26, -116, -119, -25, -123, -89, 115, 119,
			102, 116, 111, 111, 108, 115, 46 };
	private static final byte[] PROPERTY_KEY = new byte[] { 112, 100, 102, 50,
			115, 119, 102 };

	/**
	 * Progress messages and every line the child process prints go to this logger at debug level
	 * only.
	 */
	private static Logger LOG = Logger.getLogger(Pdf2SwfUtils.class);

	/**
	 * 转换PDF文件为SWF文件
	 *
	 * @param pdfPath
	 *            待转换的PDF文件的全路径
	 * @param outputDir
	 *            待输出目录全名
	 * @throws Exception
	 */
	public static void pdf2swf(String pdfPath, String outputDir)
			throws Exception {
		// The string built from PROPERTY_KEY is looked up through AppConfig; the value is both the
		// existence check target and the first command element, so it must be a full path to the
		// executable.
		String toolPath = AppConfig.getStringPro(new String(PROPERTY_KEY));

		File toolLocation = new File(toolPath);
		// The tool is checked before the PDF, so when both are missing only the tool error is
		// reported.
		if (!toolLocation.exists())
			throw new Exception(toolPath + new String(ERR_TOOL_MISSING));
		File pdfFile = new File(pdfPath);
		if (!pdfFile.exists())
			throw new Exception(pdfPath + new String(ERR_PDF_MISSING));

		File destDir = new File(outputDir);
		// forceMkdir also creates missing parent directories, which lets the delete-and-recreate
		// below work on a fresh path.
		if (!destDir.exists()) {
			// 把父目录也创建出来
			FileUtils.forceMkdir(destDir);
		}

		// Deleting and recreating the directory removes everything left from earlier runs, so the
		// conversion writes into an empty directory.
		FileUtils.deleteDirectory(destDir);
		FileUtils.forceMkdir(destDir);

		// The command is passed to exec as an array, one element per argument, so paths containing
		// spaces stay single arguments without any shell quoting.
		List<String> cmd = new ArrayList<String>();
		cmd.add(toolPath);
		cmd.add(pdfPath);
		StringTokenizer flagTokens = new StringTokenizer(new String(OUTPUT_FLAG));
		while (flagTokens.hasMoreTokens()) {
			cmd.add(flagTokens.nextToken());
		}
		String toolArgs = new String(TOOL_ARGS);
		StringTokenizer argTokens = new StringTokenizer(toolArgs);
		// If the argument text is non-empty and does not start with whitespace, its first token is
		// glued onto outputDir with no separator (outputDir "D", first token "T" gives "DT");
		// otherwise outputDir is added alone and all tokens follow it.
		if (toolArgs.length() > 0
				&& !Character.isWhitespace(toolArgs.charAt(0))
				&& argTokens.hasMoreTokens()) {
			cmd.add(outputDir + argTokens.nextToken());
		} else {
			cmd.add(outputDir);
		}
		// The remaining tokens keep their order after the output argument.
		while (argTokens.hasMoreTokens()) {
			cmd.add(argTokens.nextToken());
		}

		final Process process = Runtime.getRuntime().exec(
				cmd.toArray(new String[cmd.size()]));

		final InputStream stdout = process.getInputStream();
		final InputStream stderr = process.getErrorStream();

		LOG.debug(pdfPath + new String(LOG_START_MIDDLE) + outputDir
				+ new String(LOG_END_SUFFIX));

		// 启动两个线程，分别吸收标准错误流和标准输出流
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Reads until the child closes its output; draining keeps the child from blocking
				// on a full pipe buffer, which would stop waitFor from ever returning.
				BufferedReader stdoutReader = new BufferedReader(
						new InputStreamReader(stdout));
				try {
					String stdoutLine = null;
					while ((stdoutLine = stdoutReader.readLine()) != null) {
						LOG.debug(stdoutLine);
					}
				} catch (IOException e) {
					// A read failure is only printed; the thread then ends and the conversion
					// result depends solely on the exit code.
					e.printStackTrace();
				}
			}
		}).start();

		new Thread() {
			@Override
			public void run() {
				// Same draining as for standard output, on its own thread, so neither stream can
				// fill up while the other is being read.
				BufferedReader stderrReader = new BufferedReader(
						new InputStreamReader(stderr));
				try {
					String stderrLine = null;
					while ((stderrLine = stderrReader.readLine()) != null) {
						LOG.debug(stderrLine);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();

		// Blocks until the child exits; the reader threads are not joined, so their last log lines
		// may appear after this method returns.
		int exitCode = process.waitFor();
		// Any non-zero exit becomes an exception carrying the PDF path and the numeric code.
		if (exitCode != 0)
			throw new Exception(pdfPath + new String(ERR_EXIT_CODE) + exitCode);
		LOG.debug(pdfPath + new String(CONVERT_DONE_MESSAGE));
	}

	/**
	 * Runs one conversion of DEFAULT_PDF_PATH into DEFAULT_OUTPUT_DIR and needs the configured
	 * tool to be present.
	 */
	public static void main(String[] args) throws Exception {
		String pdfPath = new String(SAMPLE_PDF_PATH);
		pdfPath = new String(DEFAULT_PDF_PATH);
		String outputDir = new String(DEFAULT_OUTPUT_DIR);
		Pdf2SwfUtils.pdf2swf(pdfPath, outputDir);
	}

}
