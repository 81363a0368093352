/*
 * Outcome reported to MigrationCallback: migration failed or succeeded.
 */
package com.evsanex.migration;

public enum MigrationState {
    FAILED,
    SUCCESS,
}
