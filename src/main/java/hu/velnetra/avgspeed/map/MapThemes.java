/*
 * Each constant names an asset path, and the theme's XML is opened from it through the
 * application's asset manager. The other members only hold what the theme loader sets through the
 * setters.
 */
package hu.velnetra.avgspeed.map;

import java.io.IOException;
import java.io.InputStream;

import hu.velnetra.avgspeed.AvgSpeedApplication;

import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.XmlRenderThemeMenuCallback;
import org.oscim.theme.XmlThemeResourceProvider;

/**
 * The light and dark map themes without points of interest, read from the app's assets.
 */
public enum MapThemes implements ThemeFile {

    DEFAULT_NO_POI("themes/default_no_poi.xml"),
    TRONRENDER_NO_POI("themes/tronrender_no_poi.xml");

    /**
     * This path is final for each constant. The three fields below are mutable, and because each
     * enum constant is a single instance, a value set on it is seen by every user of that constant
     * for the whole process.
     */
    private final String path;
    private XmlRenderThemeMenuCallback menuCallback;
    private XmlThemeResourceProvider resourceProvider;
    private boolean mapsforgeTheme;

    MapThemes(String path) {
        this.path = path;
    }

    @Override
    public InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException {
        try {
            // Each call opens a new stream from the app's assets, and closing it is left to the
            // caller.
            return AvgSpeedApplication.getInstance().getAssets().open(path);
        } catch (IOException e) {
            // A missing or unreadable asset surfaces as a ThemeException that carries the path and
            // the cause.
            throw new IRenderTheme.ThemeException(path, e);
        }
    }

    @Override
    public String getRelativePathPrefix() {
        return "";
    }

    @Override
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return menuCallback;
    }

    @Override
    public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
        this.menuCallback = menuCallback;
    }

    @Override
    public XmlThemeResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    @Override
    public void setResourceProvider(XmlThemeResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    @Override
    public boolean isMapsforgeTheme() {
        return mapsforgeTheme;
    }

    @Override
    public void setMapsforgeTheme(boolean mapsforgeTheme) {
        this.mapsforgeTheme = mapsforgeTheme;
    }
}
