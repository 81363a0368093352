// Stands in for Realm's RealmMigration: the type a configuration takes. The in-memory stand-in store
// has no schema versions, so it never calls a migration.
package io.realm;

public interface RealmMigration {
}
