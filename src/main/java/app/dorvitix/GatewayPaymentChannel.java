/*
 * Talks to an HTTP payment gateway with plain GET requests. Creating an order returns the text to
 * encode as a QR code, and querying returns a whitespace-separated status. Both public methods
 * share one request helper that reads the base URL from the loaded config on every call.
 */
package app.dorvitix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.yutay.dorvitix.Dorvitix;

/**
 * 经支付网关（payment.gateway-url）下单与查询的支付渠道
 * <p>
 * GET /create?order=订单号&amp;amount=金额 返回二维码内容；GET /query?order=订单号 返回 unpaid 或 paid 金额
 * </p>
 */
public final class GatewayPaymentChannel extends AbstractPaymentChannel {

    public GatewayPaymentChannel(Dorvitix plugin, String channel) {
        super(plugin, channel);
    }

    @Override
    public final String createOrder(String orderNo, double amount) throws IOException {
        // Locale.ROOT with two decimals sends 12.5 as 12.50 with a dot, even where the server
        // locale uses a decimal comma.
        return request("/create?order=" + URLEncoder.encode(orderNo, "UTF-8")
                + "&amount=" + String.format(Locale.ROOT, "%.2f", amount));
    }

    @Override
    public final boolean checkOrder(String orderNo) throws IOException {
        String[] answer = request("/query?order=" + URLEncoder.encode(orderNo, "UTF-8")).split("\\s+");
        // Any first token other than paid, such as unpaid, means not paid. For "paid 12.50" the
        // second token is parsed and passed on as the paid amount.
        if (!answer[0].equals("paid")) {
            return false;
        }
        processPayment(orderNo, Double.parseDouble(answer[1]));
        return true;
    }

    private String request(String path) throws IOException {
        String base = plugin.getConfig().getString("payment.gateway-url", "http://127.0.0.1:8765");
        // Trailing slashes are trimmed from the base, so joining it with a path that starts with a
        // slash never yields a double slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + path).openConnection();
        // Five-second connect and read limits bound how long an async task can wait on a stalled
        // gateway.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            // Any status other than 200 becomes an IOException, which callers handle the same way
            // as an unreachable gateway.
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    body.write(buffer, 0, length);
                }
            }
            // Trimming removes a trailing newline so the paid comparison and number parsing see
            // clean tokens.
            return new String(body.toByteArray(), StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
    }
}
