// 替身：代替 Bukkit API 的 InvalidConfigurationException，仅供构建与测试。
package org.bukkit.configuration;

/** 配置无法解析。 */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
