// 替身：代替 PlayerPoints 插件主类，仅供构建与测试。
package org.black_ixx.playerpoints;

import org.bukkit.plugin.java.JavaPlugin;

/** PlayerPoints 插件（替身），每个实例一个 API。 */
public final class PlayerPoints extends JavaPlugin {

    private final PlayerPointsAPI api = new PlayerPointsAPI();

    /** 本插件的点券接口。 */
    public PlayerPointsAPI getAPI() {
        return api;
    }
}
