/*
 * Looks up chat messages by key, preferring the server's messages.yml and falling back to the copy
 * bundled in the plugin jar. It then converts & colour codes and fills {name} placeholders. Every
 * send method goes through format, so a missing key is shown as the key itself instead of failing.
 * The prefix message is prepended by every send method except sendRaw.
 */
package app.dorvitix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.yutay.dorvitix.Dorvitix;

/**
 * 消息管理器
 * <p>
 * 读取数据目录中的 messages.yml，缺少的键取插件包内的默认值；支持 &amp; 颜色代码与 {name} 占位符
 * </p>
 */
public final class MessageManager {

    private final Map<String, Object> messages;
    private final Map<String, Object> defaults;

    public MessageManager(Dorvitix plugin) {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // On first run the bundled file is copied out so it can be edited; an existing file is
        // never overwritten.
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        this.messages = ConfigLoader.toMap(ConfigLoader.loadConfig(file));
        Map<String, Object> bundled;
        try (InputStream in = plugin.getResource("messages.yml")) {
            bundled = ConfigLoader.toMap(ConfigLoader.loadConfigFromStream(in));
        } catch (IOException e) {
            // If the bundled copy cannot be read, fallback lookups simply find nothing.
            bundled = new LinkedHashMap<>();
        }
        this.defaults = bundled;
    }

    /**
     * 查找消息（已转换颜色代码）
     *
     * @param key 消息键
     * @return 消息，不存在时为 null
     */
    public String findMessage(String key) {
        // Uses containsKey rather than a null check, so a key present in the server file with a
        // null value returns null instead of the default.
        Object value = messages.containsKey(key) ? messages.get(key) : defaults.get(key);
        return value == null ? null : ChatColor.translateAlternateColorCodes('&', value.toString());
    }

    /**
     * 获取消息并填入占位符
     *
     * @param key 消息键
     * @param pairs 占位符名与值交替排列
     * @return 消息，不存在时为消息键本身
     */
    public String getMessage(String key, String... pairs) {
        return format(key, (Object[]) pairs);
    }

    /**
     * 发送带前缀的消息
     */
    public void send(CommandSender sender, String key, String... pairs) {
        sender.sendMessage(prefix() + getMessage(key, pairs));
    }

    /**
     * 向玩家发送带前缀的消息
     */
    public void sendMessage(Player player, String key, String... pairs) {
        send(player, key, pairs);
    }

    /**
     * 发送不带前缀的消息
     */
    public void sendRaw(CommandSender sender, String key, String... pairs) {
        sender.sendMessage(getMessage(key, pairs));
    }

    /**
     * 向玩家发送带前缀的消息，占位符的值可为任意类型
     */
    public void sendFormattedMessage(Player player, String key, Object... pairs) {
        player.sendMessage(prefix() + format(key, pairs));
    }

    private String prefix() {
        String prefix = findMessage("prefix");
        return prefix == null ? "" : prefix;
    }

    private String format(String key, Object... pairs) {
        String text = findMessage(key);
        if (text == null) {
            return key;
        }
        // Reads pairs as name then value. For ("order", "DT1", "amount", "5.00"), both {order} and
        // {amount} are replaced; an odd trailing name is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            text = text.replace("{" + pairs[i] + "}", String.valueOf(pairs[i + 1]));
        }
        return text;
    }
}
