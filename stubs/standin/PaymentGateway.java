// 替身：代替微信支付 / 支付宝一侧的收款服务（从不报告已付款），仅供构建与测试。
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** 本机 HTTP 收款网关（替身）：/create 给出二维码文本，/query 永远答 unpaid。 */
public final class PaymentGateway {

    private final HttpServer server;

    private PaymentGateway(HttpServer server) {
        this.server = server;
    }

    /** 在 127.0.0.1 的端口上启动（0 为任一空闲端口）。 */
    public static PaymentGateway start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PaymentGateway gateway = new PaymentGateway(server);
        server.createContext("/", exchange -> {
            try {
                gateway.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return gateway;
    }

    /** 实际监听的端口。 */
    public int port() {
        return server.getAddress().getPort();
    }

    /** 停止服务。 */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8");
            if (!value.isEmpty()) {
                params.putIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), value);
            }
        }
        String order = params.get("order");
        String amount = params.get("amount");
        if (!"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "method not allowed");
        } else if ("/create".equals(path) && order != null && amount != null) {
            Output.line("[gateway] 订单 " + order + " 金额 " + amount);
            // The QR text only points back at this local server, not at a real payment page.
            reply(exchange, 200, "http://127.0.0.1:" + port() + "/pay?order=" + URLEncoder.encode(order, "UTF-8")
                    + "&amount=" + URLEncoder.encode(amount, "UTF-8"));
        } else if ("/query".equals(path) && order != null) {
            // Every order is reported unpaid, unlike a real WeChat Pay or Alipay service, which
            // reports an order as paid once the customer completes payment.
            reply(exchange, 200, "unpaid");
        } else if ("/create".equals(path) || "/query".equals(path)) {
            reply(exchange, 400, "missing parameter");
        } else {
            reply(exchange, 404, "not found");
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
