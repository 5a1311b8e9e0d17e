// Replaces ResearchStack's NotificationHelper (org.researchstack.backbone, not served by any registry) for this app.
package org.researchstack.backbone.storage;

/** The task framework's local-notification scheduler; the app only hands it on, and schedules none through it. */
public class NotificationHelper {
}
