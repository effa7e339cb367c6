package app.dorvitix;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 奖励处理器接口
 *
 * <p>定义物品付款成功后的奖励发放逻辑</p>
 *
 */
public interface RewardHandler {

    /**
     * 给予玩家奖励
     *
     * @param player 玩家
     * @param orderId 订单号
     * @param reward 奖励物品
     * @param rewardLimit 可用空间
     * @return 是否成功
     */
    boolean giveReward(Player player, String orderId, ItemStack reward, int rewardLimit);

    /**
     * 检查是否可以给予奖励
     *
     * @param player 玩家
     * @return true表示可以继续给予奖励，false表示应停止给予
     */
    boolean canReward(Player player);

    /**
     * 发送提示消息
     *
     * @param messageKey 消息键
     */
    void sendNotice(String messageKey);

    /**
     * 判断是否应该给予退款和退货
     *
     * @param player 玩家
     * @return true表示应该给予退款和退货，false表示不需要执行付款回滚
     */
    boolean canRefund(Player player);
    
    /**
     * 清理资源（可选）
     * 用于清理处理器可能持有的资源
     */
    default void clear() {
        // 默认不执行任何操作
    }
}
