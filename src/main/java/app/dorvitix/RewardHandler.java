package app.dorvitix;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 奖励处理器接口
 *
 * <p>定义付款期间二维码地图的发放与玩家锁定的解除</p>
 *
 */
public interface RewardHandler {

    /**
     * 给予玩家二维码地图（并锁定玩家）
     *
     * @param player 玩家
     * @param orderId 订单号
     * @param mapItem 地图物品
     * @param mapId 地图 ID
     * @return 是否成功
     */
    boolean giveMap(Player player, String orderId, ItemStack mapItem, int mapId);

    /**
     * 解除玩家的锁定
     *
     * @param player 玩家
     * @return true表示已解除锁定，false表示玩家没有锁定
     */
    boolean release(Player player);

    /**
     * 解除订单的全部锁定
     *
     * @param orderId 订单号
     */
    void releaseOrder(String orderId);

    /**
     * 判断玩家是否处于锁定中
     *
     * @param player 玩家
     * @return true表示玩家处于锁定中
     */
    boolean isLocked(Player player);
    
    /**
     * 清理资源（可选）
     * 用于清理处理器可能持有的资源
     */
    default void clear() {
        // 默认不执行任何操作
    }
}
