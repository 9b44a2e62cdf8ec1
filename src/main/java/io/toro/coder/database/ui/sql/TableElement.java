package io.toro.coder.database.ui.sql;

import io.toro.integrate.core.database.Database;

import java.util.List;
import java.util.Objects;

/**
 * Tree node of one table. Its column list is filled when the node is expanded. Equality depends
 * on the table list and the table, not on the columns loaded so far.
 */
public class TableElement {

    private final TableList tableList;

    private final Database.Table table;

    private final List<Database.Table.Column> columns;

    public TableElement(TableList tableList, Database.Table table, List<Database.Table.Column> columns) {
        this.tableList = tableList;
        this.table = table;
        this.columns = columns;
    }

    public TableList getTableList() {
        return tableList;
    }

    public Database.Table getTable() {
        return table;
    }

    public List<Database.Table.Column> getColumns() {
        return columns;
    }

    @Override
    public int hashCode() {
        return Objects.hash(tableList, table);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TableElement && Objects.equals(tableList, ((TableElement) obj).tableList)
                && Objects.equals(table, ((TableElement) obj).table);
    }
}
