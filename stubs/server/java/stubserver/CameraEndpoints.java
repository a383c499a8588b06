/*
 * Part of the server stand-in (see StubServer): stands in for the camera stone finder's analysis server
 * (CameraTerritoryAnalysisServerUtil, `/api/uploadfile`). It is not the real recogniser: it reads the board from
 * the uploaded picture by a plain method. The picture is taken as a 19x19 board filling the whole image; at each
 * point of the grid (the centres of a 19x19 split of the image) the mean brightness of a small square decides:
 * dark -> black stone, light -> white stone, anything between (board colour, lines) -> empty.
 * Answer: {"result":0,"sgf":"(;GM[1]FF[4]SZ[19]AB[..]AW[..])"}; a picture it can't read: result > 0 (1: no
 * picture or not an image, 2: fewer than 19 pixels a side) and an empty sgf.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

final class CameraEndpoints {
    static final int SIZE = 19;
    static final int DARK = 80;
    static final int LIGHT = 200;

    private CameraEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> map) {
        map.put("/api/uploadfile", CameraEndpoints::uploadFile);
    }

    /** Multipart: `file` (JPEG), `device`, `timestamp`, `enc`, `package`. */
    static void uploadFile(StubServer.Request req) throws IOException {
        byte[] file = req.file("file");
        BufferedImage img = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
        if (img == null) {
            req.json("{\"result\":1,\"sgf\":\"\"}"); // no picture, or not one ImageIO reads
            return;
        }
        if (img.getWidth() < SIZE || img.getHeight() < SIZE) {
            req.json("{\"result\":2,\"sgf\":\"\"}"); // too small to hold a 19x19 grid
            return;
        }
        StringBuilder black = new StringBuilder();
        StringBuilder white = new StringBuilder();
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                int b = brightness(img, x, y);
                String point = "[" + (char) ('a' + x) + (char) ('a' + y) + "]";
                if (b < DARK) {
                    black.append(point);
                } else if (b > LIGHT) {
                    white.append(point);
                }
            }
        }
        String sgf = "(;GM[1]FF[4]SZ[" + SIZE + "]"
                + (black.length() > 0 ? "AB" + black : "") + (white.length() > 0 ? "AW" + white : "") + ")";
        req.json("{\"result\":0,\"sgf\":\"" + sgf + "\"}");
    }

    /** Mean brightness (0-255) of a small square around grid point (x, y). */
    static int brightness(BufferedImage img, int x, int y) {
        double cw = img.getWidth() / (double) SIZE;
        double ch = img.getHeight() / (double) SIZE;
        int cx = (int) ((x + 0.5) * cw);
        int cy = (int) ((y + 0.5) * ch);
        int r = (int) Math.max(0, Math.min(cw, ch) / 5);
        long sum = 0;
        int count = 0;
        for (int j = cy - r; j <= cy + r; j++) {
            for (int i = cx - r; i <= cx + r; i++) {
                int rgb = img.getRGB(i, j);
                sum += (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                count++;
            }
        }
        return (int) (sum / count);
    }
}
