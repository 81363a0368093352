package com.evsanex.user;

import io.realm.RealmMigration;

/**
 * The migration the Realm configurations name (schema version HLApplication.SCHEMA_VERSION). The
 * stand-in store keeps no schema versions, so there is nothing to migrate.
 */
public class HLRealmMigration implements RealmMigration {
}
