// 替身：代替 Bukkit API 的 Plugin，仅供构建与测试。
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

/** 插件。 */
public interface Plugin {
    /** 名字。 */
    String getName();

    /** 日志器。 */
    Logger getLogger();

    /** 数据目录。 */
    File getDataFolder();

    /** 是否已启用。 */
    boolean isEnabled();
}
