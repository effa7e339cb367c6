// 替身：代替 Vault 的 EconomyResponse，仅供构建与测试。
package net.milkbowl.vault.economy;

/** 一次经济操作的结果（替身）。 */
public final class EconomyResponse {

    /** 结果类型。 */
    public enum ResponseType {
        SUCCESS,
        /**
         * Vault also has NOT_IMPLEMENTED, which this stub lacks.
         */
        FAILURE
    }

    public final double amount;
    public final double balance;
    public final ResponseType type;
    public final String errorMessage;

    /** 以金额、操作后余额、结果类型与错误说明新建。 */
    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
        this.amount = amount;
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /** 是否成功。 */
    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
