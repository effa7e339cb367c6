// 替身：代替 Bukkit API 的 MapCanvas，仅供构建与测试。
package org.bukkit.map;

/** 128x128 画布，像素为调色板下标；越界忽略。 */
public class MapCanvas {
    private final byte[] pixels = new byte[128 * 128];

    /** 设像素。 */
    public void setPixel(int x, int y, byte color) {
        if ((x | y) >= 0 && x < 128 && y < 128) {
            pixels[y * 128 + x] = color;
        }
    }

    /** 取像素。 */
    public byte getPixel(int x, int y) {
        return (x | y) >= 0 && x < 128 && y < 128 ? pixels[y * 128 + x] : 0;
    }
}
