// 替身：代替 Bukkit API 的 ConfigurationSection，仅供构建与测试。
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** 配置节：按文件顺序存值，路径用 '.' 分隔，缺值时取根的默认值。 */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;
    /** 默认值，只在根上用。 */
    protected ConfigurationSection defaults;

    protected ConfigurationSection() {
        this(null, "");
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root == null ? this : root;
        this.path = path;
    }

    /** 键；deep 时含下层全路径。 */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection) {
                for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) {
                    keys.add(e.getKey() + "." + k);
                }
            }
        }
        return keys;
    }

    /** 取值，映射为子节。 */
    public Object get(String path) {
        // An empty path looks up the key "" here, while Bukkit returns this section itself.
        int dot = path.indexOf('.');
        Object v = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0 && v instanceof ConfigurationSection) {
            return ((ConfigurationSection) v).get(path.substring(dot + 1));
        }
        if (dot < 0 && v != null) {
            return v;
        }
        ConfigurationSection d = root.defaults;
        return d == null ? null : d.get(child(path));
    }

    /** 设值：null 删除，映射变子节，缺的中间节自动建。 */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        Object v = map.get(key);
        if (dot >= 0) {
            if (!(v instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                v = new ConfigurationSection(root, child(key));
                map.put(key, v);
            }
            ((ConfigurationSection) v).set(path.substring(dot + 1), value);
        } else if (value instanceof Map) {
            ConfigurationSection s = new ConfigurationSection(root, child(key));
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                s.set(String.valueOf(e.getKey()), e.getValue());
            }
            map.put(key, s);
        } else if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    private String child(String key) { return path.isEmpty() ? key : path + "." + key; }

    /** 是否有值（含默认值）。 */
    public boolean contains(String path) { return get(path) != null; }

    /** 字符串，缺则 null。 */
    public String getString(String path) { return getString(path, null); }

    /** 标量的字符串形式，缺则 def。 */
    public String getString(String path, String def) {
        Object v = get(path);
        // Sections and lists give def here, while Bukkit returns toString() of any non-null value.
        return v == null || v instanceof ConfigurationSection || v instanceof Collection ? def : v.toString();
    }

    /** 整数，缺则 0。 */
    public int getInt(String path) { return getInt(path, 0); }

    /** 整数，缺则 def。 */
    public int getInt(String path, int def) { return (int) getDouble(path, def); }

    /** 长整数，缺则 0。 */
    public long getLong(String path) { return getLong(path, 0L); }

    /** 长整数，缺则 def。 */
    public long getLong(String path, long def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    /** 小数，缺则 0。 */
    public double getDouble(String path) { return getDouble(path, 0); }

    /** 小数，缺则 def。 */
    public double getDouble(String path, double def) {
        Object v = get(path);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }

    /** 布尔，缺则 false。 */
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    /** 布尔，缺则 def。 */
    public boolean getBoolean(String path, boolean def) {
        Object v = get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    /** 列表中的标量转字符串，缺则空表。 */
    public List<String> getStringList(String path) {
        return list(path).stream().filter(o -> o instanceof String || o instanceof Number || o instanceof Boolean)
                .map(String::valueOf).collect(Collectors.toList());
    }

    /** 列表中的映射，缺则空表。 */
    public List<Map<?, ?>> getMapList(String path) {
        return list(path).stream().filter(o -> o instanceof Map).map(o -> (Map<?, ?>) o).collect(Collectors.toList());
    }

    private List<?> list(String path) {
        Object v = get(path);
        return v instanceof List ? (List<?>) v : new ArrayList<>();
    }

    /** 替身专用：转成普通映射树。 */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap() : v);
        }
        return out;
    }

    /** 替身专用：清空。 */
    protected void clear() { map.clear(); }
}
