/*
 * Encrypts and decrypts strings with a triple-DES key built from KEY and a fixed IV, handing
 * ciphertext back as text through Base64Utils. encode and decode each build the same key spec, key
 * factory, cipher and IV from the shared static constants, so a string made by encode decodes back
 * only while those constants stay unchanged. main runs one round trip on a built-in sample and
 * prints both results.
 */
package com.base.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES算法工具类
 */
public class Des3 {

	// 常量 = decode:
	private static final byte[] DECODE_BYTES = {
		100,101,99,111,100,101,58
	};
	// 常量 = encode:
	private static final byte[] ENCODE_BYTES = {
		101,110,99,111,100,101,58
	};
	
	// 常量 = 测试Des3。。。123
	private static final byte[] SAMPLE_TEXT_BYTES = {
		-26,-75,-117,-24,-81,-107,68,101,115,51, // 测试Des3
		-29,-128,-126,-29,-128,-126,-29,-128,-126, // 。。。
		49,50,51, // 1 2 3
	};
	
	// 常量 = desede/CBC/PKCS5Padding
	private static final byte[] TRANSFORMATION_BYTES = {
		100,101,115,101,100,101,47,67,66,67,47,80,75,67,83,53,
		80,97,100,100,105,110,103
	};
	
	// 常量 = desede
	private static final byte[] DESEDE_BYTES = {
		100,101,115,101,100,101
	};
	
	// 常量 = utf-8
	private static final byte[] UTF_8_BYTES = {
		117,116,102,45,56
	};
	
	// 常量 = 01234567
	private static final byte[] IV_BYTES = {
		48,49,50,51,52,53,54,55
	};
	
	// 密钥（24字节）
	private static final byte[] KEY_BYTES = "REPLACE_WITH_24_BYTE_KEY".getBytes();

	/**
	 * DESedeKeySpec reads the first 24 bytes of KEY.getBytes(); if the array is shorter, its
	 * constructor throws InvalidKeyException, so encode and decode both fail.
	 */
	private final static String KEY = new String(KEY_BYTES);//密钥
	
	private final static String IV = new String(IV_BYTES);
	
	private final static String CHARSET = new String(UTF_8_BYTES);

	/**
	 * <p>加密</p>
	 */
	public static String encode(String src) throws Exception {

		Key deskey = null;
		
		// 秘钥
		DESedeKeySpec spec = new DESedeKeySpec(KEY.getBytes());
		
		// 秘钥工厂 = desede
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(new String(DESEDE_BYTES));
		
		// 秘钥 = 秘钥工厂(秘钥)
		deskey = keyfactory.generateSecret(spec);

		// cipher = 加密器( desede/CBC/PKCS5Padding )
		Cipher cipher = Cipher.getInstance(new String(TRANSFORMATION_BYTES));
		// decode builds its IvParameterSpec from the same IV bytes; if the two ever differ,
		// decrypted output no longer matches the original input.
		IvParameterSpec ips = new IvParameterSpec(IV.getBytes());

		// 初始化加密器
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		
		// 加密后的结果
		byte[] encryptData = cipher.doFinal(src.getBytes(CHARSET));

		// Base64
		return new String(Base64Utils.encode(encryptData));
	}

	/**
	 * <p>解密</p>
	 */
	public static String decode(String src) throws Exception {

		Key deskey = null;
		
		// 秘钥
		DESedeKeySpec spec = new DESedeKeySpec(KEY.getBytes());
		
		// 秘钥工厂 = desede
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance(new String(DESEDE_BYTES));
		
		// 秘钥 = 秘钥工厂(秘钥)
		deskey = keyfactory.generateSecret(spec);

		// cipher = 加密器( desede/CBC/PKCS5Padding )
		Cipher cipher = Cipher.getInstance(new String(TRANSFORMATION_BYTES));
		IvParameterSpec ips = new IvParameterSpec(IV.getBytes());

		// 初始化解密器
		cipher.init(Cipher.DECRYPT_MODE, deskey, ips);
		
		// Base64
		byte[] data = Base64Utils.decode(src.getBytes(CHARSET));
		
		// 解密后的结果
		byte[] encryptData = cipher.doFinal(data);
		// The plaintext bytes are turned back into text with CHARSET, the same charset encode used
		// to get bytes from its input, so a round trip returns the original string.
		return new String(encryptData, CHARSET);
	}
	
	/**
	 * <p>测试</p>
	 */
	public static void main(String[] args) throws Exception {
		
		// 字符串 = 测试Des3。。。123
		String str = new String(SAMPLE_TEXT_BYTES);
		
		// encode()
		String encode = encode(str);
		// The printed ciphertext is fed straight back into decode below, so the second line shows
		// whether the round trip restores the sample.
		System.out.println( new String(ENCODE_BYTES) + encode );
		
		// decode()
		String decode = decode(encode);
		System.out.println( new String(DECODE_BYTES) + decode );
	}

}
