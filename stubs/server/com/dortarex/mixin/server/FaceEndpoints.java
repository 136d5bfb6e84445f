package com.dortarex.mixin.server;

// Stands in for the app's server: the emoticon store (v1/index/getFaces) as EmojiStorePresenterImpl
// (EmojiModelImpl, FacesPackageBeanList.parseList) reads it, and each package's zip as
// FileZipUncoil.unzipAndImport and FacesDataPageUtil.importPackageFiles unpack it: an
// "emojiPackage/" folder with 16 gif faces, icon_default_1.png, icon_select_1.png and a plist
// (5 header keys, then 7 keys a face). The pictures are discs of solid colours made at start.

import com.dortarex.mixin.server.MixinServer.Call;
import com.dortarex.mixin.server.MixinServer.Raw;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

class FaceEndpoints {
    static final int FACES_IN_PACKAGE = 16;

    /** One package: id, names, VIP flag, its colour, and its icon and zip made at start. */
    private static class FacePackage {
        final long id;
        final String nameEn;
        final String nameZh;
        final int vip;
        final byte[] icon;
        final byte[] zip;

        FacePackage(long id, String nameEn, String nameZh, int vip, Color color) throws IOException {
            this.id = id;
            this.nameEn = nameEn;
            this.nameZh = nameZh;
            this.vip = vip;
            this.icon = picture(color, "png", 32);
            this.zip = zip(this, color);
        }
    }

    private final List<FacePackage> packages = new ArrayList<>();

    FaceEndpoints(MixinServer server) throws IOException {
        // The free package has the larger id, so the store (largest id first) lists it first.
        packages.add(new FacePackage(2, "Basic faces", "基础表情", 0, new Color(0x2E7D32)));
        packages.add(new FacePackage(1, "VIP faces", "会员表情", 1, new Color(0xC62828)));
        server.route("/v1/index/getFaces", false, this::getFaces);
        for (FacePackage pkg : packages) {
            server.route(iconPath(pkg), false, call -> new Raw("image/png", pkg.icon));
            server.route(zipPath(pkg), false, call -> new Raw("application/zip", pkg.zip));
        }
    }

    private static String iconPath(FacePackage pkg) {
        return "/faces/" + pkg.id + "/icon.png";
    }

    private static String zipPath(FacePackage pkg) {
        return "/faces/" + pkg.id + "/package.zip";
    }

    /** The package list; icons and download are paths, which the app resolves on its one-way base. */
    private Object getFaces(Call call) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (FacePackage pkg : packages) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", pkg.id);
            item.put("isVip", pkg.vip);
            item.put("nameEn", pkg.nameEn);
            item.put("nameZhCn", pkg.nameZh);
            item.put("nameZhHant", pkg.nameZh);
            item.put("detailEn", FACES_IN_PACKAGE + " faces");
            item.put("detailZhCn", FACES_IN_PACKAGE + " 个表情");
            item.put("detailZhHant", FACES_IN_PACKAGE + " 個表情");
            item.put("icons", iconPath(pkg));
            item.put("download", zipPath(pkg));
            item.put("downloadFlag", 0);
            item.put("updateTime", 1700000000000L + pkg.id);
            list.add(item);
        }
        return list;
    }

    /**
     * A disc of the colour on white. A face is 256 px, as large as a face the app sends (its receiver
     * takes a face's data under 1024 Base64 characters for no picture).
     */
    private static byte[] picture(Color color, String format, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        g.setColor(color);
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static byte[] zip(FacePackage pkg, Color color) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("emojiPackage/"));
            zip.closeEntry();
            StringBuilder faces = new StringBuilder();
            for (int i = 1; i <= FACES_IN_PACKAGE; i++) {
                String file = "face_" + pkg.id + "_" + i + ".gif";
                // The eight faces of a page (the app shows big faces eight to a page) spread round the colour
                // wheel from the package's colour, the next page's halfway between, so no two look alike.
                float hue = Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), null)[0];
                Color shade = Color.getHSBColor(hue + (i - 1) % 8 / 8f + (i > 8 ? 1 / 16f : 0), 0.85f, 0.8f);
                put(zip, "emojiPackage/" + file, picture(shade, "gif", 256));
                // As importFaceDetails and getFaceName read them: name_en and name_zh-Hans are the
                // faces' keys, name_zh-Hant the name an English interface shows, zh-Hans and zh-Hant
                // the Chinese ones.
                faces.append("<dict>")
                        .append(entry("file_name", file))
                        .append(entry("name_en", pkg.nameEn + " " + i))
                        .append(entry("name_zh-Hans", pkg.nameZh + i))
                        .append(entry("name_zh-Hant", pkg.nameEn + " " + i))
                        .append(entry("en", pkg.nameEn + " " + i))
                        .append(entry("zh-Hans", pkg.nameZh + i))
                        .append(entry("zh-Hant", pkg.nameZh + i))
                        .append("</dict>");
            }
            put(zip, "emojiPackage/icon_default_1.png", pkg.icon);
            put(zip, "emojiPackage/icon_select_1.png", picture(color.darker(), "png", 32));
            String plist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>"
                    + entry("icon_default", "icon_default_1.png")
                    + entry("icon_select", "icon_select_1.png")
                    + entry("emojiSize", String.valueOf(FACES_IN_PACKAGE))
                    + entry("emojiType", "gif")
                    + entry("hasEmojiName", "1")
                    + "<key>emojis</key><array>" + faces + "</array></dict></plist>";
            put(zip, "emojiPackage/faces.plist", plist.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static String entry(String key, String value) {
        return "<key>" + key + "</key><string>" + value + "</string>";
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }
}
