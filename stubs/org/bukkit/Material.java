// 替身：代替 Bukkit API 的 Material，仅供构建与测试。
package org.bukkit;

/** 物品种类。 */
public enum Material {
    AIR, STONE, DIAMOND, DIAMOND_SWORD, MAP, FILLED_MAP
}
