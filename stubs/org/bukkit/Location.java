// 替身：代替 Bukkit API 的 Location，仅供构建与测试。
package org.bukkit;

/** 位置与朝向。 */
public class Location implements Cloneable {
    /**
     * These fields are final, so unlike Bukkit's Location there are no setters or add methods.
     */
    private final World world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** 世界。 */
    public World getWorld() { return world; }

    /** X。 */
    public double getX() { return x; }

    /** Y。 */
    public double getY() { return y; }

    /** Z。 */
    public double getZ() { return z; }

    /** 水平朝向。 */
    public float getYaw() { return yaw; }

    /** 俯仰角。 */
    public float getPitch() { return pitch; }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }
}
