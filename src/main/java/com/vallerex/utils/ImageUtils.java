/*
 * Holds a copy of ImageUtil.Bgr2Bitmap: it reads BGR triplets from the end of the buffer into a
 * 102x126 RGB_565 bitmap, filling rows right to left from the top so that stored rows appear
 * flipped vertically.
 */
package com.vallerex.utils;

import android.graphics.Bitmap;

public class ImageUtils {
    public static Bitmap Bgr2Bitmap(byte[] bgrData) {
            Bitmap bitmap = Bitmap.createBitmap(102, 126, Bitmap.Config.RGB_565);
            int y = 0, x = 101;
            for (int i = bgrData.length - 1; i >= 2; ) {
                int r = bgrData[i] << 16 & 0xff0000;
                int g = bgrData[i - 1] << 8 & 0xff00;
                int b = bgrData[i - 2] & 0xff;
                int color = r + g + b;
                bitmap.setPixel(x--, y, color);
                if (x < 0) {
                    x = 101;
                    y++;
                }
                i -= 3;
            }
            return bitmap;
        }
    }
