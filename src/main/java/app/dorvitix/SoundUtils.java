/*
 * Plays sounds to a player by a version-neutral key, on servers whose Sound enum names differ by
 * version. soundAliases maps each key to the enum names to try, newest first. Keys it does not
 * list are tried as enum names themselves. Results, null included, are cached per upper-cased key,
 * so each key is resolved and warned about at most once. init must run once before any lookup or
 * playback, and a sound that cannot be resolved is replaced by the ORB_PICKUP fallback.
 */
package app.dorvitix;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Sound;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * 跨版本声音播放工具类
 * <p>支持跨版本的声音名称映射
 * 自动检测最佳可用的声音名称</p>
 */
public final class SoundUtils {

    /**
     * Set only by init and used for logging, so it is null until init runs.
     */
    private static Dorvitix plugin;

    private static DorviTixCore core;

    /**
     * 跨版本声音名称映射
     * Key: 通用声音标识
     * Value: 按优先级排序的版本特定名称数组
     */
    private static final Map<String, String[]> soundAliases = new HashMap<>();

    static {
        // 基础音符声音
        soundAliases.put("NOTE_PLING", new String[]{
                "BLOCK_NOTE_BLOCK_PLING",
                "NOTE_PLING"
        });

        // Candidates are tried in array order, so the newer enum name wins whenever both exist.
        soundAliases.put("NOTE_BASS", new String[]{
                "BLOCK_NOTE_BLOCK_BASS",
                "NOTE_BASS"
        });

        // XP 相关声音
        soundAliases.put("LEVEL_UP", new String[]{
                "ENTITY_PLAYER_LEVELUP",
                "LEVEL_UP"
        });

        soundAliases.put("ORB_PICKUP", new String[]{
                "ENTITY_EXPERIENCE_ORB_PICKUP",
                "ORB_PICKUP"
        });

        // UI 交互声音
        soundAliases.put("CLICK", new String[]{
                "UI_BUTTON_CLICK",
                "CLICK"
        });

        // 箱子声音
        soundAliases.put("CHEST_OPEN", new String[]{
                "BLOCK_CHEST_OPEN",
                "CHEST_OPEN"
        });

        soundAliases.put("CHEST_CLOSE", new String[]{
                "BLOCK_CHEST_CLOSE",
                "CHEST_CLOSE"
        });

        // 其他常用声音
        soundAliases.put("HURT_FLESH", new String[]{
                "ENTITY_PLAYER_HURT",
                "HURT_FLESH"
        });

        soundAliases.put("ANVIL_BREAK", new String[]{
                "BLOCK_ANVIL_BREAK",
                "ANVIL_BREAK"
        });

        soundAliases.put("ANVIL_USE", new String[]{
                "BLOCK_ANVIL_USE",
                "ANVIL_USE"
        });

        // This key has three candidates, one more than the others, covering two renames of the
        // firework blast sound.
        soundAliases.put("FIREWORK_BLAST", new String[]{
                "ENTITY_FIREWORK_ROCKET_BLAST",
                "ENTITY_FIREWORK_BLAST",
                "FIREWORK_BLAST"
        });

        soundAliases.put("ITEM_PICKUP", new String[]{
                "ENTITY_ITEM_PICKUP",
                "ITEM_PICKUP"
        });
    }

    /**
     * 声音缓存（避免重复查找）
     */
    private static final Map<String, Sound> soundCache = new HashMap<>();

    /**
     * 是否已初始化
     */
    private static boolean initialized = false;

    /**
     * 初始化声音工具类
     *
     * @param plugin 插件实例，用于日志记录
     * @throws IllegalStateException 如果已经初始化过
     */
    public static void init(Dorvitix plugin) {
        // A second call throws, and nothing resets the flag, so init runs once for each load of
        // the class.
        if (initialized) {
            throw new IllegalStateException("SoundUtils has already been initialized!");
        }
        SoundUtils.plugin = plugin;
        SoundUtils.core = DorviTixCore.getInstance();
        initialized = true;
        plugin.getLogger().info(core.getMessageManager().getMessage("log-sound-init"));
    }

    /**
     * 检查是否已初始化
     *
     * @throws IllegalStateException 如果未初始化
     */
    private static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("SoundUtils 尚未初始化，请先调用 SoundUtils.init()");
        }
    }

    /**
     * 查找可用的声音（带缓存）
     *
     * @param soundKey 声音标识
     * @return Sound 枚举值，如果都不可用则返回 null
     */
    private static Sound findSound(String soundKey) {
        checkInitialized();

        String upperKey = soundKey.toUpperCase();

        // 检查缓存
        if (soundCache.containsKey(upperKey)) {
            // containsKey is checked rather than the value, because a null cached for an unknown
            // sound must also count as resolved.
            return soundCache.get(upperKey);
        }

        // 获取候选名称列表
        String[] candidates = soundAliases.get(upperKey);
        // Any key not in soundAliases becomes its own single candidate, so a raw Sound enum name
        // such as "BLOCK_BELL_USE" also works.
        if (candidates == null) {
            // 如果没有别名，尝试直接使用提供的名称
            candidates = new String[]{upperKey};
        }

        // 按优先级尝试每个候选名称
        Sound sound = null;
        // Example: "note_pling" is upper-cased to "NOTE_PLING". BLOCK_NOTE_BLOCK_PLING is tried
        // first, and NOTE_PLING only if valueOf rejects that name.
        for (String candidate : candidates) {
            try {
                sound = Sound.valueOf(candidate);
                break; // 找到可用的声音，停止尝试
            } catch (IllegalArgumentException e) {
                // 当前候选名称不可用，尝试下一个
            }
        }

        // 如果都找不到，记录警告
        if (sound == null) {
            // Because the null result is cached below, this warning appears only on the first
            // lookup of a missing key.
            String warningMessage = core.getMessageManager().getMessage("log-sound-not-found", "sound", soundKey);
            plugin.getLogger().warning(warningMessage);
        }

        // 缓存结果（即使为 null 也缓存，避免重复查找失败）
        soundCache.put(upperKey, sound);

        return sound;
    }

    /**
     * 播放默认通知声音
     *
     * @param player 玩家
     */
    public static void playDefaultSound(org.bukkit.entity.Player player) {
        // The pitch is 0.5, one octave below normal, with the NOTE_BASS candidates.
        playSound(player, "NOTE_BASS", 0.5f);
    }

    /**
     * 播放指定声音
     *
     * @param player 玩家
     * @param soundKey 声音标识（不区分大小写）
     * @param pitch 音调
     */
    public static void playSound(org.bukkit.entity.Player player, String soundKey, float pitch) {
        checkInitialized();

        // checkInitialized still runs first, so a null player is ignored only once init has run.
        if (player == null) {
            return;
        }

        try {
            Sound sound = findSound(soundKey);

            if (sound != null) {
                // The volume is always 1.0, and the sound plays at the player's own location, so
                // only the caller's pitch changes.
                player.playSound(player.getLocation(), sound, 1.0f, pitch);
            } else {
                // 尝试使用备用声音
                playFallbackSound(player, pitch);
            }
        } catch (Exception ex) {
            String errorMessage = core.getMessageManager().getMessage("log-sound-play-failed",
                    "sound", soundKey, "error", ex.getMessage());
            plugin.getLogger().warning(errorMessage);
        }
    }

    /**
     * 播放备用声音（当指定声音不可用时）
     *
     * @param player 玩家
     * @param pitch 音调
     */
    private static void playFallbackSound(org.bukkit.entity.Player player, float pitch) {
        try {
            // 尝试使用基础声音
            Sound fallback = findSound("ORB_PICKUP");

            // If ORB_PICKUP cannot be resolved either, nothing plays. Its warning was already
            // logged once by findSound.
            if (fallback != null) {
                player.playSound(player.getLocation(), fallback, 1.0f, pitch);
            }
            // 如果连备用声音都不可用，静默失败
        } catch (Exception ex) {
            // 忽略备用声音播放失败
        }
    }
}
