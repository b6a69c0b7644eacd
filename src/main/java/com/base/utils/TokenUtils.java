package com.base.utils;

import java.security.SecureRandom;

/**
 * A token checking tool.
 * A token is made of three zero-padded numeric parts: time, modulus and result.
 */
public class TokenUtils {

	private static final byte[] SEPARATOR = new byte[]{32};
	private static final byte[] SAMPLE_KEY = new byte[]{99, 54, 57, 97, 51, 97, 100, 55, 102, 53, 102, 48, 49, 49, 101, 52, 98, 57, 48, 55, 48, 48, 48, 99, 50, 57, 97, 48, 102, 57, 102, 102, 102};
	private static final byte[] SAMPLE_SEED = new byte[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 48};
	private static final byte[] DEFAULT_KEY = new byte []{48,48};
	private static final byte[] EMPTY_PREFIX = new byte[]{};
	private static final SecureRandom RANDOM = new SecureRandom();
	
	
	
	/**
	 * Return a token. The first part has 6 numbers which is from time.
	 * The second part is a random modulus padded to 8 numbers.
	 * The third part is the result padded to at least 8 numbers.
	 * 
	 * @param key		  mixed into the result part.
	 * @param tokenSource a numeric string whose last 18 numbers are used.
	 * @return the token
	 */
	public static String getToken(String key, String tokenSource) {
		
		long source=Long.parseLong(tokenSource.substring(tokenSource.length()-18));
		
		int keyCode=hashKey(key);
		
		
		long time=System.currentTimeMillis()%(long)Math.pow(10, 6);
		
		int module=(int)(RANDOM.nextDouble()*8E07+time+1);
		
		long result=source%module^keyCode;  
		
		String t=padLeft(time,6);
		String p=padLeft(module,8);
		String r=padLeft(result,8);
		
		return t+p+r;
	}
	
	private static String padLeft(Number num, int size){
		
		String s = new String(EMPTY_PREFIX) + num;
		
		while (s.length()<size){
			s='0'+s;
		}
		
		return s;
	}
	
	/**
	 * Return whether a token is valid for the key and token source or not.
	 * 
	 * @param key		mixed into the result part.
	 * @param tokenSource   a numeric string, used from its fifth character.
	 * @param token		want to check
	 * @return true if the token is valid
	 */
	public static boolean checkToken(String key, String tokenSource, String token) {
		try {
			int r=Integer.parseInt(token.substring(14));
			String str=tokenSource.substring(4);
			long s=Long.parseLong(str);
			
			int k=hashKey(key);
			
			String p=token.substring(6, 14);
			int m=Integer.parseInt(p);  
			
			int left=(int)(s%m)^k;
			
			int result=r^left;
			
			
			return result==0;
		} catch (Exception e) {
			return false;
		}
	}
	
	private static int hashKey(String key){
		// repeat the key until it has at least 16 characters
		while (key.length()<16){
			key = key.concat(key);
		}
		
		char[] chars=key.toCharArray();
		
		int value=chars[0]|chars[1];
		
		int startIndex=chars.length-1;
		
		int endIndex=startIndex-16;
		
		for (int i=startIndex;i>endIndex;i--){
			value=(value<<1)+chars[i];
		}
		
		return value;
		
	}
	
	public static void main(String[] args) {
		
		String tokenSource=getToken(new String(DEFAULT_KEY),new String(SAMPLE_SEED));
		System.out.println(tokenSource);
		
		String key=new String(SAMPLE_KEY);
		long t1=System.nanoTime();
		for (int i=0;i<100000;i++){
			
			String token=getToken(key,tokenSource);
			
			t1=System.nanoTime();
			
			boolean check=checkToken(key,tokenSource,token);
			
			System.out.println(token+new String(SEPARATOR)+check);
		}
		
		
	}
}
