package app.update;

import java.util.LinkedHashSet;

/** Persisted updater state.
 *  {@code version} is the release the client runs; null means the bundled
 *  version. {@code badVersions} are releases marked bad on this device. */
public final class UpdateState {
    public String version;
    public String stagedVersion;
    public boolean bootPending;
    /**
     * Boot failures since the last successful page boot; bootOk resets it to zero.
     */
    public int failCount;
    public final LinkedHashSet<String> badVersions = new LinkedHashSet<>();
    public String checkedAt = "";
}
