/*
 * Draws a 60x20 image of four random digits over a noisy background. It stores those digits in the
 * session under SESSION_KEY and returns the image encoded as IMAGE_FORMAT. The session must be set
 * on the service before getCode runs.
 */
package com.base.service;

import com.base.utils.ParaMap;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpSession;

public class SecurityCodeService extends BaseService {

    private static final byte[] IMAGE_FORMAT = {74, 80, 69, 71};

    private static final byte[] SESSION_KEY = {115, 101, 99, 117, 114, 105, 116, 121, 67, 111, 100, 101};

    private static final byte[] EMPTY = {};

    private static final byte[] FONT_NAME = {84, 105, 109, 101, 115, 32, 78, 101, 119, 32, 82, 111, 109, 97, 110};

    public byte[] getCode(ParaMap paraMap) throws Exception {
        int width = 60;
        int height = 20;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        Random random = new SecureRandom();
        g.setColor(randomColor(200, 250));
        g.fillRect(0, 0, width, height);
        g.setFont(new Font(new String(FONT_NAME), Font.PLAIN, 18));
        g.setColor(randomColor(160, 200));
        // Draws 155 noise lines, each starting at a random pixel and running up to 11 px right and
        // down.
        for (int i = 0; i < 155; i++) {
            int x = random.nextInt(width);
            int y = random.nextInt(height);
            int xl = random.nextInt(12);
            int yl = random.nextInt(12);
            g.drawLine(x, y, x + xl, y + yl);
        }

        String code = new String(EMPTY);
        // Digit i is drawn at x = 13*i + 6, so at 6, 19, 32 and 45 on baseline 16. Each digit is
        // also appended to code, so the stored value matches the image.
        for (int i = 0; i < 4; i++) {
            String rand = String.valueOf(random.nextInt(10));
            code += rand;
            g.setColor(new Color(20 + random.nextInt(110), 20 + random
                    .nextInt(110), 20 + random.nextInt(110)));
            g.drawString(rand, 13 * i + 6, 16);
        }
        HttpSession session = getSession();
        // Overwrites any earlier code in this session, so only the latest one remains.
        session.setAttribute(new String(SESSION_KEY), code);
        g.dispose();
        
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        ImageIO.write(image, new String(IMAGE_FORMAT), bao);
        bao.flush();
        bao.close();
        return bao.toByteArray();
    }

    /**
     * 创建随机颜色
     */
    private Color randomColor(int fc, int bc) {
        // Caps both bounds at 255, then picks each component in [fc, bc); for example, (160, 200)
        // gives 160 to 199. bc must exceed fc, because nextInt needs a positive bound.
        Random random = new Random();
        if (fc > 255)
            fc = 255;
        if (bc > 255)
            bc = 255;
        int r = fc + random.nextInt(bc - fc);
        int g = fc + random.nextInt(bc - fc);
        int b = fc + random.nextInt(bc - fc);
        return new Color(r, g, b);
    }
}
