// 替身：代替 Bukkit API 的 JavaPlugin，仅供构建与测试。
package org.bukkit.plugin.java;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import standin.Output;

/** Java 插件基类。 */
public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private volatile boolean enabled;
    private FileConfiguration config;
    private Logger logger;

    /** 替身专用：设名字与数据目录，宿主在启用前调用。 */
    public void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
    }

    /** 启用时调用。 */
    public void onEnable() {
    }

    /** 停用时调用。 */
    public void onDisable() {
    }

    /** 替身专用：改启用状态，并调用 onEnable 或 onDisable。 */
    public final void setEnabled(boolean value) {
        if (value != enabled) {
            enabled = value;
            if (value) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() { return enabled; }

    @Override
    public final String getName() { return name; }

    @Override
    public final File getDataFolder() { return dataFolder; }

    /** 数据目录的 config.yml，缺值取类路径 config.yml 的值。 */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            try (InputStream in = getResource("config.yml")) {
                if (in != null) {
                    YamlConfiguration defaults = new YamlConfiguration();
                    defaults.loadFromString(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .lines().collect(Collectors.joining("\n")));
                    config.setDefaults(defaults);
                }
            } catch (Exception e) {
                getLogger().warning("默认配置读取失败: " + e.getMessage());
            }
        }
        return config;
    }

    /** 数据目录没有 config.yml 时从类路径复制。 */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** 把类路径资源复制到数据目录；已有且不替换时只记警告。 */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("没有资源 " + path);
            }
            if (out.exists() && !replace) {
                getLogger().warning(out + " 已存在，未覆盖");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // An I/O failure is thrown here, while Bukkit only logs it at SEVERE.
            throw new IllegalStateException(e);
        }
    }

    /** 类路径资源，没有则 null。 */
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** 本插件的命令，没有则 null。 */
    public PluginCommand getCommand(String name) {
        // No fallback to the namespaced pluginname:command form, which Bukkit tries when the plain
        // name fails.
        PluginCommand command = Bukkit.getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** 日志器：经 Output 打印 "[级别] [插件名] 消息"，异常栈打到标准错误。 */
    @Override
    public synchronized Logger getLogger() {
        if (logger == null) {
            // Unlike Bukkit's PluginLogger, it has no server logger as parent, so server-wide log
            // handlers never see these records.
            logger = new Logger(name, null) {
            };
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord r) {
                    Output.line("[" + r.getLevel() + "] [" + name + "] " + new SimpleFormatter().formatMessage(r));
                    if (r.getThrown() != null) {
                        r.getThrown().printStackTrace();
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
        return logger;
    }
}
