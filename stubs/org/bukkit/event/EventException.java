// 替身：代替 Bukkit API 的 EventException，仅供构建与测试。
package org.bukkit.event;

/** 监听器抛出的异常。 */
public class EventException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventException(Throwable cause) { super(cause); }
}
