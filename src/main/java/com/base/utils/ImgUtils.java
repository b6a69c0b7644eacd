/*
 * Reads an image from a stream and draws it stretched onto a new RGB canvas of the requested width
 * and height. It returns that canvas, written by ImageIO in the format named by JPG_BYTES, as a
 * byte array.
 */
package com.base.utils;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * image utils
 */
public class ImgUtils {
	
	// code = jpg
	private static final byte[] JPG_BYTES = {
		106,112,103
	};
	
	/**
	 * <p>scale the image to width x height and return it as jpg bytes</p>
	 */
	public static byte[] getThumbnail(InputStream srcIs, int width, int height) throws IOException {
		
		// ImageIO.read does not close srcIs, so the caller still owns the stream and must close
		// it.
		BufferedImage src = ImageIO.read(srcIs);
		// width and height must both be positive, or BufferedImage throws
		// IllegalArgumentException; the source aspect ratio is not kept.
		BufferedImage destImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		Graphics graphics = destImg.getGraphics();
		graphics.drawImage(src, 0, 0, width, height, null);
		graphics.dispose();
		ImageIO.write(destImg, new String(JPG_BYTES), output);
		byte[] destByte = output.toByteArray();
		output.close();
		
		return destByte;
	}
	
}
