// 替身：代替 Bukkit API 的 FileConfiguration，仅供构建与测试。
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;

/** 可存为文件的配置根。 */
public abstract class FileConfiguration extends ConfigurationSection {
    /** 设默认值。 */
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    /** 以 UTF-8 存文件。 */
    public void save(File file) throws IOException {
        // Unlike Bukkit, a failed mkdirs goes unreported; Files.write then fails.
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.write(file.toPath(), saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /** 转成文本。 */
    public abstract String saveToString();

    /** 从文本解析，替换现有内容。 */
    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
