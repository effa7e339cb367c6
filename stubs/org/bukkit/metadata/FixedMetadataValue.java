// 替身：代替 Bukkit API 的 FixedMetadataValue，仅供构建与测试。
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

/** 固定的元数据值。 */
public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    /**
     * Holds the raw value only, with none of Bukkit's asInt or asString converters.
     */
    public FixedMetadataValue(Plugin owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    @Override
    public Object value() { return value; }

    @Override
    public Plugin getOwningPlugin() { return owner; }
}
