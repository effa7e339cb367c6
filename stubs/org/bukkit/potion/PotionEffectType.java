// 替身：代替 Bukkit API 的 PotionEffectType，仅供构建与测试。
package org.bukkit.potion;

/** 药水效果种类。 */
public final class PotionEffectType {
    /** 失明。 */
    public static final PotionEffectType BLINDNESS = new PotionEffectType();

    private PotionEffectType() {
    }
}
