package app.bridge;

import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader.PathHandler;

/**
 * Отдаёт ресурс из основного источника, а без него — из каталога {@code web/} запасного.
 */
public final class AssetFallbackRouter implements PathHandler {

    public final PathHandler primary;

    public final PathHandler fallback;

    public AssetFallbackRouter(PathHandler primary, PathHandler fallback) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public final WebResourceResponse handle(String path) {
        // The fallback is used only when primary is null, not when primary finds nothing; fallback
        // paths get the web/ prefix.
        return primary == null ? fallback.handle("web/" + path) : primary.handle(path);
    }
}
