/*
 * Builds osmdroid tile URLs by appending zoom, column, row, API key, source tile size and language
 * layer as query parameters to the base URL; the key and size come from the constructor, and the
 * layer comes from setLayer.
 */
package mm.technomation.citytransitconsumer;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

public class PSTileSource extends OnlineTileSourceBase {

    private String apikey;
    private int sourceTileSize;
    private String layer;

    public PSTileSource(String pName, int pZoomMinLevel, int pZoomMaxLevel, int pTileSizePixels, String pImageFilenameEnding, String[] pBaseUrl, String pApiKey, int pSourceTileSize) {
        super(pName, pZoomMinLevel, pZoomMaxLevel, pTileSizePixels, pImageFilenameEnding, pBaseUrl);
        this.apikey = pApiKey;
        this.sourceTileSize = pSourceTileSize;
    }

    public void setLayer(String layer) {
        this.layer = layer;
    }

    @Override
    public String getTileURLString(long pMapTileIndex) {
        // Until setLayer runs, layer is null and the query ends in lang=null.
        return getBaseUrl() + "?z=" + MapTileIndex.getZoom(pMapTileIndex) + "&x=" + MapTileIndex.getX(pMapTileIndex) + "&y=" + MapTileIndex.getY(pMapTileIndex) + "&apikey=" + apikey + "&size=" + sourceTileSize + "&lang=" + layer;
    }
}
