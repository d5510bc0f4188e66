package dev.galvimex.cubicearth;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import dev.galvimex.cubicearth.core.data.TileLayer;
import dev.galvimex.cubicearth.core.data.TileRepository;
import dev.galvimex.cubicearth.core.data.TileStore;
import dev.galvimex.cubicearth.core.geo.GeoMath;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import javax.imageio.ImageIO;

/**
 * Synthetic map tiles for tests: terrarium elevation and water-mask PNGs laid out as
 * {@code <layer>/{z}/{x}/{y}.png} under a folder that a static file server on 127.0.0.1 serves.
 */
public final class TestTiles implements AutoCloseable {

    public final Path root;
    private final HttpServer server;

    public TestTiles(Path root) {
        this.root = root;
        try {
            Files.createDirectories(root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                root.toAbsolutePath(), SimpleFileServer.OutputLevel.NONE);
        server.start();
    }

    /** The server, for tests that add a context of their own. */
    public HttpServer server() {
        return server;
    }

    /** The tile URL of a layer's folder on this server. */
    public String url(TileLayer layer) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + layer.directory() + "/{z}/{x}/{y}.png";
    }

    /** A repository over this server, caching in {@code cache}. */
    public TileRepository repository(Path cache) {
        Map<TileLayer, String> urls = new EnumMap<>(TileLayer.class);
        for (TileLayer layer : TileLayer.values()) urls.put(layer, url(layer));
        return new TileRepository(new TileStore(new TileStore.Options(cache, urls, 2, 5, "test", false, 0)), 64, 64);
    }

    /** Writes the tiles of a layer around a point: {@code radius} tiles each way at {@code zoom}. */
    public void around(TileLayer layer, double lat, double lon, int zoom, int radius, byte[] png) {
        int tx = (int) GeoMath.mercatorTileX(lon, zoom), ty = (int) GeoMath.mercatorTileY(lat, zoom);
        for (int y = ty - radius; y <= ty + radius; y++) {
            for (int x = tx - radius; x <= tx + radius; x++) put(layer, zoom, x, y, png);
        }
    }

    public void put(TileLayer layer, int zoom, int x, int y, byte[] png) {
        try {
            Path file = root.resolve(layer.directory()).resolve(Integer.toString(zoom))
                    .resolve(Integer.toString(x)).resolve(y + ".png");
            Files.createDirectories(file.getParent());
            Files.write(file, png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A terrarium elevation tile, whole metres per pixel. */
    public static byte[] elevation(IntBinaryOperator metres) {
        return png((x, y) -> {
            int v = metres.applyAsInt(x, y) + 32768;
            return 0xFF000000 | (v >> 8) << 16 | (v & 0xFF) << 8;
        });
    }

    /** A water-mask tile: the percentage of the time each pixel was water. */
    public static byte[] water(IntBinaryOperator percent) {
        return png((x, y) -> 0xFF000000 | Math.round(percent.applyAsInt(x, y) * 255 / 100f));
    }

    private static byte[] png(IntBinaryOperator argb) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) image.setRGB(x, y, argb.applyAsInt(x, y));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
