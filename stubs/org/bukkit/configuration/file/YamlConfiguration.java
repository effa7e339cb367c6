// 替身：代替 Bukkit API 的 YamlConfiguration，仅供构建与测试。
package org.bukkit.configuration.file;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

/** 用 SnakeYAML 读写的配置。 */
public class YamlConfiguration extends FileConfiguration {
    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        return new Yaml(new SafeConstructor(), new Representer(), options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : yaml().dump(map);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new InvalidConfigurationException("顶层不是映射", null);
        }
        clear();
        if (root != null) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) {
                set(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** 读文件；缺或坏则得空配置。 */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A missing or unparsable file silently yields an empty config here; Bukkit also logs
            // a severe error.
            return new YamlConfiguration();
        }
        return config;
    }
}
