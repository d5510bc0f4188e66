package dev.galvimex.cubicearth.core.data;

import java.nio.file.Path;

/** One file in the disk cache, as seen by the cache clean-up in {@link TileStore}. */
record TileEntry(Path path, long size, long modified) {
}
