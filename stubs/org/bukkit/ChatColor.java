// 替身：代替 Bukkit API 的 ChatColor，仅供构建与测试。
package org.bukkit;

/** 颜色代码工具。 */
public final class ChatColor {
    private ChatColor() {
    }

    /** 把 alt 加代码字符换成 '§' 加该字符。 */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] c = text.toCharArray();
        for (int i = 0; i + 1 < c.length; i++) {
            // Bukkit also accepts x and lowercases the code letter; this stub does neither.
            if (c[i] == alt && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(c[i + 1]) >= 0) {
                c[i] = '\u00A7';
            }
        }
        return new String(c);
    }

    /** 去掉 '§' 颜色代码。 */
    public static String stripColor(String text) {
        return text.replaceAll("(?i)\u00A7[0-9a-fk-orx]", "");
    }
}
