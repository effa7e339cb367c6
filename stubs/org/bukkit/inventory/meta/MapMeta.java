// 替身：代替 Bukkit API 的 MapMeta，仅供构建与测试。
package org.bukkit.inventory.meta;

import java.util.Objects;

/** 地图的元数据：地图编号。 */
public class MapMeta extends ItemMeta {
    private static final long serialVersionUID = 1L;
    /**
     * Only a map id is kept, while Bukkit's MapMeta also holds scaling, colour and location name.
     */
    private Integer mapId;

    /** 是否有编号。 */
    public boolean hasMapId() { return mapId != null; }

    /** 编号，没有则 -1。 */
    public int getMapId() { return mapId == null ? -1 : mapId; }

    /** 设编号。 */
    public void setMapId(int id) { mapId = id; }

    @Override
    public boolean equals(Object o) { return super.equals(o) && Objects.equals(mapId, ((MapMeta) o).mapId); }

    @Override
    public int hashCode() { return Objects.hashCode(mapId); }
}
