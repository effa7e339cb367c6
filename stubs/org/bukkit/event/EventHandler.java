// 替身：代替 Bukkit API 的 EventHandler，仅供构建与测试。
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 标出处理事件的方法。 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {
    /** 优先级。 */
    EventPriority priority() default EventPriority.NORMAL;

    /** 已取消时是否跳过。 */
    boolean ignoreCancelled() default false;
}
