// 替身：代替 Bukkit API 的 MapPalette，仅供构建与测试。
package org.bukkit.map;

import java.awt.Color;

/** 小调色板，字节即下标：白、黑、灰、红、绿、蓝、黄、棕。 */
public final class MapPalette {
    /**
     * Eight colours only, so matchColor and getColor work on indices 0 to 7, unlike Bukkit's full
     * map palette.
     */
    private static final Color[] COLORS = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN,
        Color.BLUE, Color.YELLOW, new Color(130, 80, 30)};

    private MapPalette() {
    }

    /** 最近的颜色下标。 */
    public static byte matchColor(Color c) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            int r = c.getRed() - COLORS[i].getRed();
            int g = c.getGreen() - COLORS[i].getGreen();
            int b = c.getBlue() - COLORS[i].getBlue();
            if (r * r + g * g + b * b < bestDistance) {
                bestDistance = r * r + g * g + b * b;
                best = i;
            }
        }
        return (byte) best;
    }

    /** 下标对应的颜色。 */
    public static Color getColor(byte index) { return COLORS[index]; }
}
