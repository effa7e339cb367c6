/*
 * Builds QR codes from text, in two forms: a text grid for chat, or a 128x128 image drawn onto a
 * new server map. renderQrToMap makes the image, scales it down if needed, creates a map view on
 * the first loaded world and puts in one renderer that paints the image. It returns the map id,
 * which createQrMapItem then sets on a map item stack. Methods that differ between server versions
 * are reached by reflection. The map id is also stored as item durability on legacy server
 * packages.
 */
package app.dorvitix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.yutay.dorvitix.Dorvitix;
import org.yutay.dorvitix.internal.DorviTixCore;

/**
 * 二维码地图管理器
 * <p>
 * 负责二维码的生成、渲染和地图创建
 * </p>
 *
 */
public final class QrMaps {
    /**
     * Both singletons are read once, when the class loads, so they must exist before QrMaps is
     * first used.
     */
    private static final Dorvitix plugin = Dorvitix.getInstance();
    private static final DorviTixCore core = DorviTixCore.getInstance();

    public static String generateQrText(String content, int size, String style) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        // Low error correction keeps the symbol as small as possible, and MARGIN counts quiet-zone
        // modules, so each side has a border one module wide.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);

        try {
            // ZXing returns a matrix at least size cells on each side. When size allows it, each
            // module covers several cells, so one module can span several characters.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            StringBuilder result = new StringBuilder();

            // 生成矩阵字符串
            for(int y = 0; y < height; ++y) {
                for(int x = 0; x < width; ++x) {
                    // Example: with style "█", a set cell adds "█" and an empty cell adds a space,
                    // so each matrix row becomes one text line ending in '\n'.
                    result.append(matrix.get(x, y) ? style : ' ');
                }
                result.append('\n');
            }

            return result.toString();
        } catch (WriterException e) {
            plugin.getLogger().warning(core.getMessageManager().getMessage("log-qr-generate-failed", "error", e.getMessage()));
            // 使用消息管理器获取错误文本
            String errorMessage = core.getMessageManager().findMessage("qr-generate-failed-message");
            return errorMessage != null ? errorMessage : "&cQR Code generation failed, please retry.";
        }
    }

    /**
     * Returns the whole symbol: 128x128, the size of a map canvas, or larger when the symbol needs
     * more than 128 modules per side, which the caller then scales down. When encoding fails, the
     * returned 128x128 image has no modules drawn.
     */
    private static BufferedImage toQrImage(String content) {
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            // The returned matrix is at least 128 on each side, and larger when the symbol needs
            // more; the image takes its size so that no module is cut off.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, 128, 128, hints);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);

            // 按矩阵大小生成图片
            for(int x = 0; x < matrix.getWidth(); ++x) {
                for(int y = 0; y < matrix.getHeight(); ++y) {
                    image.setRGB(x, y, matrix.get(x, y) ? Color.BLACK.getRGB() : Color.WHITE.getRGB());
                }
            }

            return image;
        } catch (WriterException e) {
            plugin.getLogger().warning(core.getMessageManager().getMessage("log-qr-generate-failed", "error", e.getMessage()));
            return new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB); // 返回空白图片
        }
    }

    public static int renderQrToMap(String content) {
        BufferedImage qrImage = toQrImage(content);
        // toQrImage returns more than 128x128 when the symbol needs it; that image is scaled down
        // to the map canvas.
        if (qrImage.getWidth() != 128 || qrImage.getHeight() != 128) {
            // Example: a version 40 symbol has 177 modules plus one margin module on each side,
            // which makes 179 pixels. That image is drawn into 128x128, so modules no longer line
            // up with whole pixels.
            BufferedImage scaledImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = scaledImage.createGraphics();
            g.drawImage(qrImage, 0, 0, 128, 128, null);
            g.dispose();
            qrImage = scaledImage;
        }

        // The map is tied to the first world the server lists. This needs at least one world to be
        // loaded.
        MapView mapView = Bukkit.createMap(Bukkit.getWorlds().get(0));

        try {
            // setTrackingPosition is looked up at run time and called with false. On a server
            // without it, the exception is ignored and the map keeps its default.
            Method setTrackingMethod = mapView.getClass().getMethod("setTrackingPosition", boolean.class);
            setTrackingMethod.invoke(mapView, false);
        } catch (Exception ignored) {
            // 忽略方法不存在的异常
        }

        // 清除现有渲染器
        for (MapRenderer renderer : mapView.getRenderers()) {
            mapView.removeRenderer(renderer);
        }

        final BufferedImage finalImage = qrImage;
        mapView.addRenderer(new MapRenderer() {
            // Every call redraws all 128x128 pixels, mapping each RGB value to the nearest map
            // palette colour. It reads finalImage, which is always exactly 128x128 after the
            // scaling step.
            public final void render(MapView map, MapCanvas canvas, Player player) {
                for(int x = 0; x < 128; ++x) {
                    for(int y = 0; y < 128; ++y) {
                        int rgb = finalImage.getRGB(x, y);
                        Color color = new Color(rgb);
                        byte colorByte = MapPalette.matchColor(color);
                        canvas.setPixel(x, y, colorByte);
                    }
                }
            }
        });

        // The result is -1 when the id cannot be read, and createQrMapItem receives that value
        // unchanged.
        return getMapId(mapView);
    }

    public static ItemStack createQrMapItem(int mapId) {
        Material mapMaterial;
        try {
            // FILLED_MAP is looked up by name so that the code also runs where that constant does
            // not exist, in which case MAP is used.
            mapMaterial = Material.valueOf("FILLED_MAP");
        } catch (IllegalArgumentException e) {
            mapMaterial = Material.MAP;
        }

        ItemStack item = new ItemStack(mapMaterial, 1);

        try {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                // setMapId is called through reflection. On success the item is returned at once
                // and the version check below is skipped.
                Method setMapIdMethod = meta.getClass().getMethod("setMapId", int.class);
                setMapIdMethod.setAccessible(true);
                setMapIdMethod.invoke(meta, mapId);
                item.setItemMeta(meta);
                return item;
            }
        } catch (NoSuchMethodException ignored) {
            // 忽略方法不存在的异常
        } catch (Exception e) {
            plugin.getLogger().warning(core.getMessageManager().getMessage("log-qr-map-create-failed", "id", String.valueOf(mapId)));
        }

        // 版本兼容性检查
        String serverVersion = Bukkit.getServer().getClass().getPackage().getName();
        boolean isLegacyVersion = serverVersion.contains("v1_8") || serverVersion.contains("v1_9") ||
                serverVersion.contains("v1_10") || serverVersion.contains("v1_11") ||
                serverVersion.contains("v1_12");

        if (isLegacyVersion) {
            // Legacy items store the map id in their durability. An id above 32767 wraps when it
            // is cast to short.
            item.setDurability((short)mapId);
            return item;
        }

        plugin.getLogger().warning(core.getMessageManager().getMessage("log-qr-map-create-failed", "id", String.valueOf(mapId)));
        // Callers must handle null here: on a non-legacy server where setMapId could not be
        // applied, no usable item exists.
        return null;
    }

    private static int getMapId(MapView mapView) {
        try {
            // getId is called by reflection, and its result is used only if it is a Number.
            // Anything else, or an exception, gives -1.
            Method getIdMethod = mapView.getClass().getMethod("getId");
            Object result = getIdMethod.invoke(mapView);
            if (result instanceof Number) {
                return ((Number)result).intValue();
            }
        } catch (Exception e) {
            plugin.getLogger().warning("无法获取地图 ID: " + e.getMessage());
        }
        return -1;
    }
}
