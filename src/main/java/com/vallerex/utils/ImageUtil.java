/*
 * Builds Bitmaps from photo bytes, either via a native decoder whose BGR output Bgr2Bitmap maps
 * onto a fixed 102x126 image, or via BitmapFactory for ordinary encoded images.
 */
package com.vallerex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallerex.jni.NativeUtils;

public class ImageUtil {


    /**
     * Gives a byte's unsigned value: (byte)0xF3 is -13, whose high nibble masks to 15 and low
     * nibble to 3, so 15*16+3 = 243.
     */
    public static int convertByteToInt(byte data) {
        int heightBit = (data >> 4) & 0x0F;
        int lowBit = 0x0F & data;
        return heightBit * 16 + lowBit;
    }


    public static Bitmap getBitmap(byte[] IDPhoto) {
        try {
            // 38556 is 102*126 pixels times three bytes, exactly what Bgr2Bitmap consumes; an
            // input under 1024 bytes or a native result other than 1 gives null.
            byte[] bmp = new byte[38556];
            byte[] wlt = new byte[1024];
            System.arraycopy(IDPhoto, 0, wlt, 0, 1024);
            int result = NativeUtils.wltToBmp(wlt, bmp);
            if (result == 1) {
                return Bgr2Bitmap(bmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.INSTANCE.i("readcard", "异常" + e.getMessage());
        }
        return null;
    }



    public static Bitmap getBitmapNoDecode(byte[] IDPhoto) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeByteArray(IDPhoto, 0, IDPhoto.length, options);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.INSTANCE.i("readcard", "异常" + e.getMessage());
        }
        return null;
    }

    //通过BGR格式获取Bitmap对象
    public static Bitmap Bgr2Bitmap(byte[] bgrData) {
        Bitmap bitmap = Bitmap.createBitmap(102, 126, Bitmap.Config.RGB_565);
        int y = 0, x = 101;
        // Reads triplets from the end, with the highest byte as red and the lowest as blue,
        // filling rows right to left from the top, so stored rows come out flipped vertically;
        // more than 102*126 pixels would run past the last row.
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
