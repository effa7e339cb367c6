// 替身：替身服务器的输出记录，不属于任何真实 API。玩家与服务器所见的每一行都在此打印并留存，供测试读取。
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 替身服务器的输出：每行打印到标准输出，并留存供测试读取。
 */
public final class Output {

    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<String>());

    private Output() {
    }

    /**
     * 打印并记录一行。
     */
    public static void line(String text) {
        System.out.println(text);
        LINES.add(text);
    }

    /**
     * 目前记录的全部行（副本）。
     */
    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    /**
     * 清空记录。
     */
    public static void clear() {
        LINES.clear();
    }
}
