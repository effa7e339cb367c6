// 替身：代替 Vault 背后的经济插件，余额只存在内存中，仅供构建与测试。
package standin;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** 内存经济（替身）：按 UUID 记余额，存入时打印 [money] 行。 */
public final class MemoryEconomy implements Economy {

    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    /** 存入金额（负数失败），打印 [money] 名字 +金额 = 余额。 */
    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, "不能存入负数");
        }
        // Balances live only in this in-memory map, so each player starts at zero and everything
        // is lost when the process ends.
        double balance = balances.merge(player.getUniqueId(), amount, Double::sum);
        Output.line(String.format(Locale.ROOT, "[money] %s +%.2f = %.2f", player.getName(), amount, balance));
        return new EconomyResponse(amount, balance, EconomyResponse.ResponseType.SUCCESS, null);
    }

    /** 余额，没有记录时为 0。 */
    @Override
    public double getBalance(OfflinePlayer player) {
        Double balance = balances.get(player.getUniqueId());
        return balance == null ? 0 : balance;
    }
}
