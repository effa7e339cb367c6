package app.dorvitix;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * /dorvitix 的子命令
 */
public interface SubCommand {

    /**
     * 使用该子命令所需的权限
     *
     * @return 权限节点
     */
    String getPermission();

    /**
     * 执行子命令
     *
     * @param sender 执行者
     * @param label 输入的命令（如 dorvitix total）
     * @param args 子命令之后的参数
     * @return 是否已处理
     */
    boolean execute(CommandSender sender, String label, String[] args);

    /**
     * 补全子命令的参数
     *
     * @param sender 执行者
     * @param args 子命令之后的参数
     * @return 补全候选，默认为空
     */
    default List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
