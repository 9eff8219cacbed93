/*
 * Severity of one SpSyncLog row, stored by name.
 */
package su.obvaza.ads.smartplacement.persistance.entity;

public enum SpSyncLogLevel {
    INFO,
    ERROR
}
