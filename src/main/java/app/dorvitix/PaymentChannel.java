package app.dorvitix;

import java.io.IOException;

/**
 * 支付渠道
 */
public interface PaymentChannel {

    /**
     * 渠道名称（如 微信支付）
     *
     * @return 渠道名称
     */
    String getChannel();

    /**
     * 在支付网关创建订单
     *
     * @param orderNo 订单号
     * @param amount 金额
     * @return 二维码内容（支付地址）
     * @throws IOException 网关不可用
     */
    String createOrder(String orderNo, double amount) throws IOException;

    /**
     * 查询订单，已支付时处理支付结果
     *
     * @param orderNo 订单号
     * @return 是否已支付
     * @throws IOException 网关不可用
     */
    boolean checkOrder(String orderNo) throws IOException;
}
