package io.toro.coder.database.ui.sql;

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
        return 31 + ((schemaMetadata == null) ? 0 : schemaMetadata.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return java.util.Objects.equals(schemaMetadata, ((SchemaElement) obj).schemaMetadata);
    }
}
