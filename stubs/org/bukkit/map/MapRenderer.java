// 替身：代替 Bukkit API 的 MapRenderer，仅供构建与测试。
package org.bukkit.map;

import org.bukkit.entity.Player;

/** 地图渲染器。 */
public abstract class MapRenderer {
    /** 为玩家画到画布上。 */
    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
