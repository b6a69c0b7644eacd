/*
 * Converts between InputStream, String and byte[] by buffering everything in memory, reading
 * BUFFER_SIZE chunks until end of stream. The string conversions use CHARSET in both directions,
 * so text turned into a stream reads back unchanged. getLen walks a list of "offset, length"
 * entries to find where a contiguous run from zero breaks. The three main methods are standalone
 * experiments with file length, positional channel writes and entry sorting.
 */
package com.base.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class StreamUtils {

	private static final byte[] SAMPLE_ENTRY_6 = new byte []{48,51,44,49,55,56};
	private static final byte[] SAMPLE_ENTRY_5 = new byte []{49,44,53,57};
	private static final byte[] SAMPLE_ENTRY_4 = new byte []{51,44,55,56};
	private static final byte[] SAMPLE_ENTRY_3 = new byte []{48,49,44,53,54};
	private static final byte[] SAMPLE_ENTRY_2 = new byte []{50,44,49,50};
	private static final byte[] SAMPLE_ENTRY_1 = new byte []{48,44,49,50,49,51,49,50,51};
	private static final byte[] FINISH_MESSAGE = new byte []{99,108,111,115,101};
	private static final byte[] LINE_TWO = new byte []{-24,-65,-103,-26,-104,-81,-26,-75,-117,-24,-81,-107,-26,-107,-80,-26,-115,-82,50,33};
	private static final byte[] LINE_ONE = new byte []{-24,-65,-103,-26,-104,-81,-26,-75,-117,-24,-81,-107,-26,-107,-80,-26,-115,-82,49,33};
	private static final byte[] SAMPLE_FILE_PATH = new byte []{99,58,47,97,97,46,116,120,116};
	private static final byte[] FILE_MODE = new byte []{114,119};
	private static final byte[] TEST_FILE_PATH = new byte []{99,58,47,116,101,115,116,46,100,97,116};
	
	/**
	 * Splits each entry string into offset (index 0) and length (index 1); both parts must parse
	 * as int or a NumberFormatException is thrown.
	 */
	private static final byte[] SEPARATOR = new byte []{44};
	
	private static final byte[] CHARSET_NAME = new byte [] { 85, 84, 70, 45, 56};
	/**
	 * Built once and shared by InputStreamToString and StringToInputStream so both sides encode
	 * and decode with the same charset.
	 */
	private static final String CHARSET = new String(CHARSET_NAME);
	
    /**
     * 默认使用4K缓冲区
     */
    static final int BUFFER_SIZE = 4096;
	
	
	
	 /**
     * 将InputStream转换成String
     *
     * @param in
     * @return
     * @throws Exception String
     */
    public static String InputStreamToString(InputStream in) throws Exception {

        // The caller keeps ownership of in: it is read to the end but never closed here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        // Only count bytes are copied from each read, because the final chunk usually fills less
        // than the whole buffer.
        while ((count = in.read(data, 0, BUFFER_SIZE)) != -1)
            out.write(data, 0, count);

        data = null;
        // Decoding the whole collected buffer at once keeps multi-byte characters intact even when
        // they were split across two read chunks.
        return new String(out.toByteArray(), CHARSET);

    }
    
    /**
     * 将String转换成InputStream
     *
     * @param in
     * @return
     * @throws Exception InputStream
     */
    public static InputStream StringToInputStream(String in) throws Exception {

        // The string is encoded with CHARSET, matching InputStreamToString, so the round trip
        // returns the same text.
        ByteArrayInputStream is = new ByteArrayInputStream(in.getBytes(CHARSET));
        return is;
    }

    /**
     * 将InputStream转换成byte[]
     *
     * @param inStream
     * @return
     * @throws IOException byte[]
     */
    public static byte[] InputStreamToByte(InputStream inStream)
            throws IOException {

    	 // Same chunked read as InputStreamToString, but returns the raw bytes without decoding
    	 // them.
    	 ByteArrayOutputStream out = new ByteArrayOutputStream();


        byte[] data = new byte[BUFFER_SIZE];
        int count = -1;
        while ((count = inStream.read(data, 0, BUFFER_SIZE)) != -1)
            out.write(data, 0, count);

        data = null;
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns all
        // collected bytes afterwards.
        out.close();
        return out.toByteArray();
    }

    /**
     * 将byte[]转换成InputStream
     *
     * @param in
     * @return
     * @throws Exception InputStream
     */
    public static InputStream byteToInputStream(byte[] in) throws Exception {

    	ByteArrayInputStream is = new ByteArrayInputStream(in);
        return is;
    }

    /**
     * 将byte[]转换成String
     *
     * @param in
     * @return
     * @throws Exception String
     */
    public static String byteToString(byte[] in) throws Exception {

        // Goes through a stream so the bytes are decoded with CHARSET by InputStreamToString.
        InputStream is = byteToInputStream(in);
        return InputStreamToString(is);
    }
    
    /**
     * Entries must already be sorted by offset. The method follows the run that starts at 0 and
     * returns the end of that run, or the offset of the first entry that does not start exactly
     * where the run ended. Example: "0,10","10,5","20,3" moves lastPosition to 10, then 15, and
     * then returns 20. An empty list returns 0.
     */
    public static int getLen(List<String> entries){
		int lastPosition=0;
		for (int i=0;i<entries.size();i++){
			int offset=Integer.parseInt(entries.get(i).split(new String(SEPARATOR))[0]);
			int len=Integer.parseInt(entries.get(i).split(new String(SEPARATOR))[1]);
			if (offset==lastPosition){
				lastPosition=offset+len;
			}else {
				return offset;
			}
		}
		
		
		return lastPosition;
	}
    
    /**
     * Times, in milliseconds, opening the file at TEST_FILE_PATH with FILE_MODE and setting its
     * length to fileLen.
     */
    public static void main(String[] args) throws Exception {
		
		long start=System.currentTimeMillis();
		
		File physicalFile=new File(new String(TEST_FILE_PATH));
		long fileLen=-2147483648L;
		RandomAccessFile randomAccessFile = new RandomAccessFile(physicalFile, new String(FILE_MODE));
		randomAccessFile.setLength(fileLen);
		randomAccessFile.close();

		
		long end=System.currentTimeMillis();
		
		System.out.println(end-start);
	}
    
	/**
	 * Writes 99 zero bytes to create the file, then writes two strings (default-charset bytes)
	 * through FileChannel positional writes, the first at offset 0 and the second at offset 50.
	 */
	public static void main2(String[] args) throws Exception {
		
		
		byte[] bb=new byte[99];
		
		
		File aFile=new File(new String(SAMPLE_FILE_PATH));
		
		// The file exists with 99 bytes before the channel writes, so they overwrite existing
		// bytes.
		FileUtils.writeByteArrayToFile(aFile, bb);
		
		
		int offset=0;
		
		FileOutputStream fos=new FileOutputStream(aFile,true);
		
		String mString=new String(LINE_ONE);
		bb=mString.getBytes();
		
		FileChannel fileChanel=fos.getChannel();
		
		ByteBuffer buffer=ByteBuffer.wrap(bb);
		
		fileChanel.write(buffer, offset);
		
		fileChanel.close();
		fos.close();
		
		offset+=bb.length;
		
		fos=new FileOutputStream(aFile,true);
		
		mString=new String(LINE_TWO);
		bb=mString.getBytes();
		
		fileChanel=fos.getChannel();
		buffer=ByteBuffer.wrap(bb);
		
		fileChanel.write(buffer, 50L);
		
		fileChanel.close();
		fos.close();
		
		offset+=bb.length;
		
		System.out.println(new String(FINISH_MESSAGE));
		
	}

	/**
	 * Sorts sample "offset, length" entries by numeric offset, then removes duplicates with the
	 * same offset and prints what remains.
	 */
	public static void main1(String[] args) {
		
		List<String> list=new ArrayList<String>();
		list.add(new String(SAMPLE_ENTRY_1));
		list.add(new String(SAMPLE_ENTRY_2));
		list.add(new String(SAMPLE_ENTRY_3));
		list.add(new String(SAMPLE_ENTRY_4));
		list.add(new String(SAMPLE_ENTRY_5));
		list.add(new String(SAMPLE_ENTRY_6));
		
		// Offsets are compared as ints, so "10,…" sorts after "9,…". Collections.sort is stable,
		// so entries with equal offsets keep their insertion order.
		Collections.sort(list, new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				String a = String.valueOf(o1);
				int offset1=Integer.parseInt(a.split(new String(SEPARATOR))[0]);
				
				String b = String.valueOf(o2);
				int offset2=Integer.parseInt(b.split(new String(SEPARATOR))[0]);
				
				if (offset1 < offset2){
					return -1;
				}else if(offset1 > offset2){
					return 1;
				}
				
				return 0;
			}
		});
		
		// entries with the same offset keep only the longer one
		for (int i=0;i<list.size()-1;){

			String str1=list.get(i);
			int offset1=Integer.parseInt(str1.split(new String(SEPARATOR))[0]);
			int len1=Integer.parseInt(str1.split(new String(SEPARATOR))[1]);
			
			String str2=list.get(i+1);
			int offset2=Integer.parseInt(str2.split(new String(SEPARATOR))[0]);
			int len2=Integer.parseInt(str2.split(new String(SEPARATOR))[1]);
			if (offset1==offset2){
				if (len1<len2){
					list.remove(i);
				}else {
					list.remove(i+1);
				}
			}else {
				i++;
			}
		}
		
		for (int i=0;i<list.size();i++){
			System.out.println(list.get(i));
		}
	}
}
