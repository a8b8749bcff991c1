package gg.braderia.common;

import gg.braderia.common.dto.LicenseInfo;

/**
 * Thread-safe holder for the premium state returned by {@code GET /v1/ingest/license}.
 *
 * <p>Defaults to free/false so callers running before the first license poll
 * land in the free tier — premium features stay off until the API confirms otherwise.
 */
public final class LicenseState {
    private volatile boolean premium = false;
    private volatile String plan = "free";

    public boolean isPremium() { return premium; }
    public String plan() { return plan; }

    public void update(LicenseInfo info) {
        if (info == null) return;
        this.premium = info.premium();
        this.plan = info.plan() == null ? "free" : info.plan();
    }
}
