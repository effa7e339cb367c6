// 替身：代替 Bukkit API 的 MetadataValue，仅供构建与测试。
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** 元数据值。 */
public interface MetadataValue {
    /** 值。 */
    Object value();

    /** 所属插件。 */
    Plugin getOwningPlugin();
}
