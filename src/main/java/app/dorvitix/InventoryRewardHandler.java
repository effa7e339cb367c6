package app.dorvitix;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * 背包奖励处理器
 * 
 * <p>直接将物品添加到玩家背包</p>
 * 
 */
public final class InventoryRewardHandler implements RewardHandler {
    
    /**
     * Whatever addItem cannot fit is dropped at the player's feet. The result is always true, and
     * orderId and mapId are not used.
     */
    @Override
    public final boolean giveMap(Player player, String orderId, ItemStack mapItem, int mapId) {
        // 直接添加到背包，放不下的掉落在玩家脚下
        for (ItemStack left : player.getInventory().addItem(mapItem).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
        player.updateInventory();
        
        return true;
    }
    
    /**
     * This class always answers false here and in isLocked.
     */
    @Override
    public final boolean release(Player player) {
        // 占位实现
        return false;
    }
    
    @Override
    public final void releaseOrder(String orderId) {
        // 占位实现
    }
    
    @Override
    public final boolean isLocked(Player player) {
        // 占位实现
        return false;
    }
}
