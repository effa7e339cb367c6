// 替身：代替 Bukkit API 的 EntityDamageByEntityEvent，仅供构建与测试。
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** 实体被实体伤害，与父类共用监听表。 */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    /**
     * Bukkit's constructor also needs cause and damage.
     */
    public EntityDamageByEntityEvent(Entity damager, Entity damagee) {
        super(damagee);
        this.damager = damager;
    }

    /** 伤害者。 */
    public Entity getDamager() { return damager; }
}
