package io.toro.integrate.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.toro.martini.database.ColumnBasedQueryResults;
import io.toro.martini.database.Database.Status;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseApiTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Path instanceFolder;
    private DatabaseApi api;

    @Before
    public void open() throws Exception {
        instanceFolder = temp.newFolder("local").toPath();
        api = DatabaseApi.open(instanceFolder);
    }

    @After
    public void close() {
        api.close();
    }

    private Database h2(String name) {
        return Database.builder().name(name).driverClassName("org.h2.Driver")
                .url("jdbc:h2:file:" + instanceFolder.resolve(name).toAbsolutePath()).build();
    }

    private void execute(String database, String... statements) throws Exception {
        for (String statement : statements) {
            api.query(database, statement, 0, 50);
        }
    }

    @Test
    public void savedDatabaseSurvivesReopenAndEnabledOneStarts() throws Exception {
        Database saved = api.saveDatabase(h2("orders").toBuilder().username("sa").maxIdleTime(2, TimeUnit.MINUTES)
                .isolationLevel(Database.IsolationLevel.SERIALIZABLE).testQuery("SELECT 1").build());
        api.close();
        api = DatabaseApi.open(instanceFolder);
        Database reloaded = api.getDatabase("orders").get();
        assertEquals(saved, reloaded);
        assertEquals(120, reloaded.maxIdleTime());
        assertEquals(Status.STARTED, reloaded.status());
    }

    @Test
    public void badUrlStartsIntoErrorWithTheDriversMessage() throws Exception {
        api.saveDatabase(h2("missing").toBuilder().url("jdbc:h2:file:" + instanceFolder.resolve("none") + ";IFEXISTS=TRUE").build());
        Database database = api.startDatabase("missing");
        assertEquals(Status.ERROR, database.status());
        assertTrue(database.startupError(), database.startupError().contains("not found"));
        assertEquals(Status.STOPPED, api.stopDatabase("missing").status());
    }

    @Test
    public void queryReturnsTheRequestedZeroBasedPage() throws Exception {
        api.saveDatabase(h2("shop"));
        api.startDatabase("shop");
        execute("shop", "CREATE TABLE item(id INT PRIMARY KEY, label VARCHAR(20))",
                "INSERT INTO item VALUES (1, 'a'), (2, 'b'), (3, 'c'), (4, NULL), (5, 'e')");
        ColumnBasedQueryResults results = api.query("shop", "SELECT id, label FROM item ORDER BY id", 1, 2);
        assertEquals(List.of(List.of("3", "c"), List.of("4", "NULL")), results.items());
        assertEquals(5, results.totalResults());
        assertEquals(3, results.totalPages());
        assertEquals(2, results.toPageable().getOffset());
        assertEquals("CHARACTER VARYING", results.columnDefinitions().get(1).dataType());
    }

    @Test
    public void tableFilterAndColumnsOfExactlyOneTable() throws Exception {
        api.saveDatabase(h2("meta"));
        api.startDatabase("meta");
        execute("meta", "CREATE SCHEMA app", "CREATE TABLE app.orders(id INT)", "CREATE TABLE app.order_line(id INT, qty INT)",
                "CREATE TABLE app.orderxline(other INT)", "CREATE TABLE public.orders(id INT)");
        List<Database.Table> tables = api.getTablesAsync("meta",
                Database.Table.Filter.builder().schemaPattern("APP").tableNamePattern("ORDER%").build()).get();
        assertEquals(List.of("ORDERS", "ORDERXLINE", "ORDER_LINE"),
                tables.stream().map(Database.Table::name).sorted().collect(Collectors.toList()));
        List<Database.Table.Column> columns = api.getTableColumnsAsync("meta", "ORDER_LINE",
                Database.Table.Column.Filter.builder().schemaPattern("APP").columnNamePattern("%").build()).get();
        assertEquals(List.of("ID", "QTY"), columns.stream().map(Database.Table.Column::name).collect(Collectors.toList()));
        assertTrue(api.getDatabaseKeywordsAsync("meta", Database.KeywordType.NUMERIC_FUNCTION).get().contains("ABS"));
    }

    @Test
    public void reservedDatabasesExistAndCannotBeSavedOrRemoved() throws Exception {
        assertEquals(Status.STARTED, api.getDatabase("internal").get().status());
        for (String name : DatabaseApi.RESERVED_NAMES) {
            assertThrows(() -> api.saveDatabase(h2(name)));
            assertThrows(() -> api.removeDatabase(name));
        }
        assertFalse(instanceFolder.resolve("databases").resolve("internal.properties").toFile().exists());
    }

    private interface Call {
        void run() throws Exception;
    }

    private static void assertThrows(Call call) throws Exception {
        try {
            call.run();
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("refused nothing");
    }
}
