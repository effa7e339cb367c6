// 替身：代替 Bukkit API 的 MapView，仅供构建与测试。
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 地图：编号与渲染器。 */
public class MapView {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private volatile boolean tracking = true;

    /**
     * Only an id is kept, with no world, centre or scale as in Bukkit's MapView.
     */
    public MapView(int id) { this.id = id; }

    /** 编号。 */
    public int getId() { return id; }

    /** 渲染器副本。 */
    public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }

    /** 加渲染器。 */
    public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }

    /** 去掉渲染器。 */
    public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    /** 是否显示位置标记。 */
    public boolean isTrackingPosition() { return tracking; }

    /** 设是否显示位置标记。 */
    public void setTrackingPosition(boolean tracking) { this.tracking = tracking; }
}
