/*
 * Wraps one SchemaElement and bases equality and hashing on it alone, with null allowed, so two
 * wrappers of equal schema elements are interchangeable wherever equals and hashCode are used.
 */
package io.toro.coder.database.ui.sql;

public class TableList {

    private final SchemaElement schemaElement;

    public TableList(SchemaElement schemaElement) {
        this.schemaElement = schemaElement;
    }

    public SchemaElement getSchemaElement() {
        return schemaElement;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null element contributes 0, so its hash is 31 * 1 + 0 = 31.
        result = prime * result + ((schemaElement == null) ? 0 : schemaElement.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // This is an exact class check, so a subclass instance never equals a TableList, even when
        // both wrap the same element.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TableList other = (TableList) obj;
        if (schemaElement == null) {
            if (other.schemaElement != null) {
                return false;
            }
        } else if (!schemaElement.equals(other.schemaElement)) {
            return false;
        }
        return true;
    }
}
