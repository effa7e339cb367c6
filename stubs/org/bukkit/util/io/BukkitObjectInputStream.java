// 替身：代替 Bukkit API 的 BukkitObjectInputStream，仅供构建与测试。
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** 对象输入流（Java 反序列化）。 */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException { super(in); }
}
