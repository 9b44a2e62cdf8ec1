package io.toro.coder.database.ui.sql;

import java.util.Objects;

/**
 * Tree node of one schema. Equality depends only on the wrapped schema metadata, so the node the
 * tree recreates for the same schema is equal to the old one and its table list keeps its state.
 */
public class SchemaElement {

    private final SchemaList schemaList;

    private final SchemaMetadata schemaMetadata;

    public SchemaElement(SchemaList schemaList, SchemaMetadata schemaMetadata) {
        this.schemaList = schemaList;
        this.schemaMetadata = schemaMetadata;
    }

    public SchemaList getSchemaList() {
        return schemaList;
    }

    public SchemaMetadata getSchemaMetadata() {
        return schemaMetadata;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(schemaMetadata);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SchemaElement && Objects.equals(schemaMetadata, ((SchemaElement) obj).schemaMetadata);
    }
}
