package io.papermc.paper.threadedregions;

/**
 * Folia stand-in: the marker class plugins look for to detect Folia. Built into
 * braderia-stubs-folia.jar only, which the server stand-in loads when started with --folia.
 */
public final class RegionizedServer {

    private RegionizedServer() {}
}
