/*
 * Removes a finished order from the core's shared pending-redeem map; an absent order number
 * changes nothing.
 */
package app.dorvitix;

import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * 兑换码管理器
 * <p>
 * 订单完成后清理待兑换的订单
 * </p>
 */
public final class RedeemCodeManager {

    private final DorviTixCore core;

    public RedeemCodeManager(DorviTixCore core) {
        this.core = core;
    }

    /**
     * 从待兑换订单中移除该订单
     *
     * @param orderNo 订单号
     */
    public void clearPendingOrder(String orderNo) {
        core.getPendingRedeemOrders().remove(orderNo);
    }
}
