package io.toro.coder.database.ui.sql;

import java.util.List;

/**
 * Tree node grouping the schemas of a database. The schema list is the metadata's own list, so
 * schemas fetched into it are also seen by content assist.
 */
public class SchemaList {

    private final DatabaseMetadata databaseMetadata;

    private final List<SchemaMetadata> schemas;

    public SchemaList(DatabaseMetadata databaseMetadata, List<SchemaMetadata> schemas) {
        this.databaseMetadata = databaseMetadata;
        this.schemas = schemas;
    }

    public DatabaseMetadata getDatabaseMetadata() {
        return databaseMetadata;
    }

    public List<SchemaMetadata> getSchemas() {
        return schemas;
    }
}
