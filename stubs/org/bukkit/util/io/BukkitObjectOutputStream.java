// 替身：代替 Bukkit API 的 BukkitObjectOutputStream，仅供构建与测试。
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** 对象输出流（Java 序列化）。 */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException { super(out); }
}
