/*
 * Turns YAML text from a file or an input stream into a Bukkit configuration and never throws to
 * the caller. Missing files and read or parse failures give an empty configuration instead. For
 * files, text is parsed first and cleaned only if the parser names an illegal character. The
 * cleaned text is then written back over the file and parsed again. For streams, text is always
 * cleaned before parsing. toMap turns a loaded configuration into nested maps and lists for code
 * that does not use the Bukkit types.
 */
package app.dorvitix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yutay.dorvitix.Dorvitix;

/**
 * 统一的配置加载工具类
 * 
 * 支持从文件和输入流中加载配置，自动修复无效字符问题。
 * 防御性编程：处理编码问题、缺失文件、格式错误等情况。
 * 
 * <p>主要功能：
 * <ul>
 *   <li>从文件系统加载配置（支持UTF-8编码）</li>
 *   <li>从输入流加载配置</li>
 *   <li>自动修复无效字符</li>
 *   <li>转换为Map格式供其他模块使用</li>
 * </ul>
 * 
 */
public final class ConfigLoader {
    
    /**
     * 从文件加载配置
     * 
     * <p>处理流程：
     * <ol>
     *   <li>检查文件是否存在</li>
     *   <li>读取文件内容（UTF-8编码）</li>
     *   <li>解析失败且包含非法字符时清理无效字符</li>
     *   <li>如果文件有问题，自动写回修复后的文件</li>
     * </ol>
     * 
     * @param configFile 配置文件
     * @return FileConfiguration对象
     */
    public static FileConfiguration loadConfig(File configFile) {
        // No file is created here, so a missing file stays missing and the caller gets an empty
        // configuration.
        if (!configFile.exists()) {
            return new YamlConfiguration();
        }
        
        // 读取文件内容
        String content;
        // The whole file is read as UTF-8 text in 8192-char chunks. InputStreamReader puts U+FFFD
        // in place of malformed bytes rather than failing.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(configFile), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            char[] buffer = new char[8192];
            int length;
            while ((length = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, length);
            }
            content = builder.toString();
        } catch (IOException e) {
            Dorvitix.getInstance().getLogger().severe("读取配置文件失败: " + configFile.getName());
            return new YamlConfiguration();
        }
        
        // 尝试解析配置
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(content);
            return config;
        } catch (InvalidConfigurationException e) {
            // Only these two parser messages lead to a repair. Any other syntax error, or a null
            // message, goes to the else branch and gives an empty configuration.
            if (e.getMessage() != null && 
                (e.getMessage().contains("special characters are not allowed") || 
                 e.getMessage().contains("unacceptable character"))) {
                
                Dorvitix.getInstance().getLogger().warning("配置文件 " + configFile.getName() + " 包含非法字符，正在自动修复...");
                
                String fixedContent = fixInvalidChars(content);
                
                // 写回修复后的文件
                try (BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8))) {
                    writer.write(fixedContent);
                    Dorvitix.getInstance().getLogger().info("已修复并保存配置文件: " + configFile.getName());
                } catch (IOException writeError) {
                    Dorvitix.getInstance().getLogger().severe("无法写回修复后的配置文件: " + configFile.getName());
                }
                
                // 重新解析修复后的内容
                YamlConfiguration fixedConfig = new YamlConfiguration();
                try {
                    fixedConfig.loadFromString(fixedContent);
                    return fixedConfig;
                } catch (InvalidConfigurationException stillError) {
                    Dorvitix.getInstance().getLogger().severe("修复后仍无法解析配置文件: " + configFile.getName());
                    return new YamlConfiguration();
                }
            } else {
                Dorvitix.getInstance().getLogger().severe("配置文件格式错误: " + configFile.getName() + " - " + e.getMessage());
                return new YamlConfiguration();
            }
        }
    }
    
    /**
     * 从输入流加载配置
     * 
     * @param inputStream 输入流
     * @return FileConfiguration对象
     */
    public static FileConfiguration loadConfigFromStream(InputStream inputStream) {
        if (inputStream == null) {
            return new YamlConfiguration();
        }
        
        try {
            // 读取内容并清理无效字符
            String content = new String(readStream(inputStream), StandardCharsets.UTF_8);
            content = fixInvalidChars(content);
            
            // 解析配置
            YamlConfiguration config = new YamlConfiguration();
            config.loadFromString(content);
            return config;
        } catch (Exception e) {
            Dorvitix.getInstance().getLogger().log(Level.SEVERE, "从输入流加载配置失败", e);
            return new YamlConfiguration();
        }
    }
    
    /**
     * 修复无效字符（U+0000-FFFF范围外的字符）
     * 
     * @param input 输入字符串
     * @return 修复后的字符串
     */
    public static String fixInvalidChars(String input) {
        // 防御性检查
        if (input == null) {
            return "";
        }
        
        // Example: "a😀b" holds the emoji as a surrogate pair, so codePoints() yields 0x61,
        // 0x1F600, 0x62, and the result is "ab". An unpaired surrogate comes through as its own
        // value, which is at most 0xFFFF, so it is kept.
        StringBuilder cleanContent = new StringBuilder(input.length());
        input.codePoints().forEach(cp -> {
            if (cp <= 0xFFFF) {
                // 只保留U+0000-FFFF范围内的字符
                cleanContent.append((char) cp);
            }
            // 丢弃范围外的字符（如emoji）
        });
        
        return cleanContent.toString();
    }
    
    /**
     * 将FileConfiguration转换为Map
     * 
     * @param config FileConfiguration对象
     * @return Map格式的配置
     */
    public static Map<String, Object> toMap(FileConfiguration config) {
        // 防御性检查
        if (config == null) {
            return new LinkedHashMap<>();
        }
        
        return sectionToMap(config);
    }
    
    /**
     * 将ConfigurationSection转换为Map（递归）
     * 
     * @param section 配置节
     * @return Map格式的配置
     */
    private static Map<String, Object> sectionToMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        
        // getKeys(false) lists only the direct children. Deeper levels are reached through
        // convertValue's recursion, and the LinkedHashMap keeps keys in the order the section
        // returns them.
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, convertValue(value));
        }
        
        return map;
    }
    
    /**
     * 递归转换配置值
     * 
     * @param value 配置值
     * @return 转换后的值
     */
    private static Object convertValue(Object value) {
        // Values that are neither a ConfigurationSection nor a List, plain Map objects included,
        // are returned as they are. Lists are copied item by item so that sections inside them
        // also become maps.
        if (value instanceof ConfigurationSection) {
            return sectionToMap((ConfigurationSection) value);
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            List<Object> result = new ArrayList<>(list.size());
            for (Object item : list) {
                result.add(convertValue(item));
            }
            return result;
        }
        return value;
    }
    
    /**
     * 读取输入流为字节数组
     * 
     * @param inputStream 输入流
     * @return 字节数组
     * @throws IOException IO异常
     */
    private static byte[] readStream(InputStream inputStream) throws IOException {
        // The bytes are gathered in 8192-byte reads until read returns -1, so a stream that never
        // ends blocks here.
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int nRead;
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        return buffer.toByteArray();
    }
}
