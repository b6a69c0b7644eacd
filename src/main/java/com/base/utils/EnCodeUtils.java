/*
 * URL-encodes text with URLEncoder, then post-processes the result with a series of replaceAll
 * passes. encode first calls urlEncode. One pass swaps the plus that URLEncoder emits for
 * MATCHING_BYTES. Four more passes each replace the encoded form of a single character, found by
 * calling urlEncode on that character, with the character itself. main prints the plain and the
 * post-processed encoding of one sample side by side.
 */
package com.base.utils;

import java.net.URLEncoder;

/**
 * URL编码：空格编码为%20，括号、感叹号和等号保持原样
 */
public class EnCodeUtils {
	
	// code = (=!  )
	private static final byte[] SAMPLE_TEXT_BYTES = {
		40,61,33,32,32,41
	};
	
	// code = =
	private static final byte[] EQUALS_BYTES = {
		61
	};
	
	// code = !
	private static final byte[] BANG_BYTES = {
		33
	};
	
	// code = )
	private static final byte[] CLOSE_BYTES = {
		41
	};
	
	// code = (
	private static final byte[] OPEN_BYTES = {
		40
	};
	
	// code = %20
	private static final byte[] MATCHING_BYTES = {
		37,50,48
	};
	
	// code = \+
	private static final byte[] PATTERN_BYTES = {
		92,43
	};
	
	// code = UTF-8
	private static final byte[] UTF_8_BYTES = {
		85,84,70,45,56
	};
	
	/**
	 * <p>URLEncoder.encode(x, UTF-8)</p>
	 */
	public static String urlEncode(String sample) throws Exception {
		
        return URLEncoder.encode(sample, new String(UTF_8_BYTES));
    }

	/**
	 * <p>URL编码后，将+替换为%20，并还原 ( ) ! =</p>
	 */
    public static String encode(String sample) throws Exception {
        
    	String encoded = urlEncode(sample);
        // PATTERN_BYTES is used as a regex; a plus in this output can only stand for an encoded
        // space, because URLEncoder percent-escapes any literal plus in the input.
        encoded = encoded.replaceAll(new String(PATTERN_BYTES), new String(MATCHING_BYTES));
        
        // Each search pattern is that character run through urlEncode, so it matches exactly what
        // appears in encoded; such percent-hex sequences contain no regex metacharacters and match
        // literally.
        encoded = encoded.replaceAll(urlEncode(new String(OPEN_BYTES)), new String(OPEN_BYTES));
        encoded = encoded.replaceAll(urlEncode(new String(CLOSE_BYTES)), new String(CLOSE_BYTES));
        
        encoded = encoded.replaceAll(urlEncode(new String(BANG_BYTES)), new String(BANG_BYTES));
        encoded = encoded.replaceAll(urlEncode(new String(EQUALS_BYTES)), new String(EQUALS_BYTES));
        
        return encoded;
    }
    
	public static void main(String[] args) throws Exception {
		
		// 字符串
		String sample = new String(SAMPLE_TEXT_BYTES);
		
		// 没有处理
		String encoded1 = urlEncode(sample);
		System.out.println(encoded1);
		
		// 已经处理
		String encoded2 = encode(sample);
		System.out.println(encoded2);
	}
}
