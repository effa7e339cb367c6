// 替身：代替 Vault 的 Economy 接口，仅供构建与测试。
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** 经济服务（替身），只含项目用到的成员。 */
public interface Economy {

    /** 给玩家存入金额。 */
    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** 玩家余额。 */
    double getBalance(OfflinePlayer player);
}
