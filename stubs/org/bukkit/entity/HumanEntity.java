// 替身：代替 Bukkit API 的 HumanEntity，仅供构建与测试。
package org.bukkit.entity;

/** 人形实体。 */
public interface HumanEntity extends Entity {
}
