package gg.braderia.common.dto;

/**
 * What the current Braderia plan allows.
 *
 * @param premium whether custom analytics events are permitted on the plan
 * @param plan    the plan display name (e.g. {@code "Free"})
 */
public record LicenseInfo(
        boolean premium,
        String plan
) {}
