/*
 * Picks an osmdroid tile source from a two-level table, a pack and then an entry within it, and
 * hands it to a listener. loadSavedSource reads the pack index from preferences, and restoreSource
 * reads the entry index before applySource clamps both and notifies the listener. nextSource
 * advances the pack cyclically and saves it.
 */
package app.map;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

import my.com.valletra.fobobike2.FoboApplication;

public class TileSourceManager {

    private static final OnlineTileSourceBase openStreetMapSource = new XYTileSource(
            // Name
            "OpenStreetMap",
            // Zoom levels
            0, 19,
            // Tile size
            256,
            ".png",
            // TileServers
            new String[]{   "https://a.tile.openstreetmap.org/",
                    "https://b.tile.openstreetmap.org/",
                    "https://c.tile.openstreetmap.org/"
            },
            // Copyright
            "© OpenStreetMap contributors",
            new TileSourcePolicy(2, 15)
    );

    private static final OnlineTileSourceBase hikeBikeSource = new XYTileSource(
            // Name
            "HikeBikeMap",
            // Zoom levels
            0, 19,
            // Tile size
            256,
            ".png",
            // TileServers
            new String[]{"https://tiles.wmflabs.org/hikebike/"}
    );


    /**
     * Pack 0 holds the OpenStreetMap and HikeBikeMap sources; pack 1 holds only osmdroid's default
     * source.
     */
    private static final OnlineTileSourceBase[][] sources = {
            {
                    openStreetMapSource,
                    hikeBikeSource,

            },
            {
                    TileSourceFactory.DEFAULT_TILE_SOURCE

            }
    };

    private int sourceIndex;
    private int sourceIndex2;

    private final TileSourceListener bubble;

    public TileSourceManager(TileSourceListener listener) {
        this.bubble = listener;
    }

    /**
     * Out-of-range indices fall back to 0. The pack is clamped only locally, while sourceIndex2 is
     * overwritten: pack 1 with sourceIndex2 1 becomes entry 0, since that pack has one entry.
     */
    private void applySource(int pack) {
        pack = pack >= sources.length ? 0 : pack;
        sourceIndex2 = sourceIndex2 >= sources[pack].length ? 0 : sourceIndex2;
        // With a null listener the selection is computed but nobody is told.
        if (bubble != null)
            bubble.onTileSourceChanged(sources[pack][sourceIndex2]);
    }

    public void loadSavedSource() {
        sourceIndex = FoboApplication.instance.getIntPreference("mapSourceIndex", 0);
        restoreSource(sourceIndex);
    }

    public void restoreSource(int pack) {
        sourceIndex2 = FoboApplication.instance.getIntPreference("mapSourceIndex2_", 0);
        applySource(pack);
    }

    /**
     * Cycles the pack 0, 1, 0 and saves it before applying; the entry index is still read from
     * mapSourceIndex2_, which is never written in this class.
     */
    public void nextSource() {
        sourceIndex++;
        sourceIndex = sourceIndex >= sources.length ? 0 : sourceIndex;

        FoboApplication.instance.putIntPreference("mapSourceIndex", sourceIndex);

        restoreSource(sourceIndex);
    }

    public interface TileSourceListener {
        void onTileSourceChanged(org.osmdroid.tileprovider.tilesource.ITileSource selectedSource);
    }
}
