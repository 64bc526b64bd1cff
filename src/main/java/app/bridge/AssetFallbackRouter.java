package app.bridge;

import android.webkit.WebResourceResponse;

import assets.AssetInterceptor;
import assets.AssetSource;

/**
 * Отдаёт ресурс из основного источника, а без него — из каталога {@code web/} запасного.
 */
public final class AssetFallbackRouter implements AssetInterceptor {

    public final AssetSource primary;

    public final AssetSource fallback;

    public AssetFallbackRouter(AssetSource primary, AssetSource fallback) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public final WebResourceResponse resolve(String path) {
        AssetSource active = primary;
        // The fallback is used only when primary is null, not when primary finds nothing; fallback
        // paths get the web/ prefix.
        return active == null ? fallback.resolve("web/" + path) : active.resolve(path);
    }
}
