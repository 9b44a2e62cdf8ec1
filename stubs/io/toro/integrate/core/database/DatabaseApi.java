// Stands in for the integration server and its client API (not available here): the server's
// JDBC databases of one instance, kept in the instance folder and reached over JDBC.
package io.toro.integrate.core.database;

import io.toro.martini.database.ColumnBasedQueryResults;
import io.toro.martini.database.ColumnDefinition;
import io.toro.martini.database.Database.Status;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The database side of one instance's server. Definitions live in
 * {@code <instance>/databases/<name>.properties}; a started database holds one open JDBC
 * connection, named after the database (its "connection pool name"). The server keeps
 * {@link #RESERVED_NAMES} for its own H2 databases in {@code <instance>/data}: they always exist and
 * cannot be saved or removed.
 */
public final class DatabaseApi {

    public static final List<String> RESERVED_NAMES = List.of("internal", "monitor");

    /** Drivers the server offers when their class can be loaded. */
    private static final List<Driver> KNOWN_DRIVERS = List.of(
            new Driver("H2", "org.h2.Driver", "jdbc:h2:~/database"),
            new Driver("PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://localhost:5432/database"));

    /** Procedure column kinds (index) as function column kinds: in, in-out, result, out, return. */
    private static final short[] PROCEDURE_TO_FUNCTION_COLUMN_TYPE = { 0, 1, 2, 5, 3, 4 };

    private final Path instanceFolder;
    private final Map<String, Database> databases = new ConcurrentHashMap<>();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "database server");
        thread.setDaemon(true);
        return thread;
    });

    private DatabaseApi(Path instanceFolder) {
        this.instanceFolder = instanceFolder;
    }

    /** Loads the instance's databases and starts the enabled ones. */
    public static DatabaseApi open(Path instanceFolder) throws IOException {
        DatabaseApi api = new DatabaseApi(instanceFolder);
        Files.createDirectories(api.definitionsFolder());
        for (String name : RESERVED_NAMES) {
            String url = "jdbc:h2:file:" + instanceFolder.resolve("data").resolve(name).toAbsolutePath();
            api.databases.put(name, Database.builder().name(name).driverClassName("org.h2.Driver").url(url).build());
        }
        try (Stream<Path> files = Files.list(api.definitionsFolder())) {
            for (Path file : files.filter(f -> f.toString().endsWith(".properties")).collect(Collectors.toList())) {
                Properties properties = new Properties();
                try (Reader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
                Database.Builder builder = Database.builder();
                properties.stringPropertyNames().stream().filter(Database.DEFAULTS::containsKey)
                        .forEach(property -> builder.parse(property, properties.getProperty(property)));
                Database database = builder.build();
                api.databases.put(database.name(), database);
            }
        }
        api.getDatabases().stream().filter(Database::enabled).forEach(database -> api.startDatabase(database.name()));
        return api;
    }

    private Path definitionsFolder() {
        return instanceFolder.resolve("databases");
    }

    public List<Database> getDatabases() {
        return databases.values().stream().sorted(Comparator.comparing(Database::name)).collect(Collectors.toList());
    }

    public Optional<Database> getDatabase(String name) {
        return Optional.ofNullable(databases.get(name));
    }

    /** Creates or replaces a definition; a started database keeps running on its old settings. */
    public synchronized Database saveDatabase(Database database) throws IOException {
        String name = database.name();
        if (name == null || !name.matches("[\\w-]+")) {
            throw new IllegalArgumentException("Invalid database name '" + name + "'");
        }
        requireNotReserved(name);
        Properties properties = new Properties();
        database.values().forEach((property, value) -> {
            if (value != null) {
                properties.setProperty(property, value.toString());
            }
        });
        try (Writer writer = Files.newBufferedWriter(definitionsFolder().resolve(name + ".properties"))) {
            properties.store(writer, "database " + name);
        }
        Database current = databases.get(name);
        Database saved = database.toBuilder().status(current == null ? Status.STOPPED : current.status())
                .startupError(current == null ? null : current.startupError()).build();
        databases.put(name, saved);
        return saved;
    }

    public synchronized void removeDatabase(String name) throws IOException {
        requireNotReserved(name);
        require(name);
        stopDatabase(name);
        Files.deleteIfExists(definitionsFolder().resolve(name + ".properties"));
        databases.remove(name);
    }

    /** Opens the connection; a failure leaves the database in ERROR with the driver's message. */
    public Database startDatabase(String name) {
        Database database = require(name);
        try {
            close(connections.put(name, connect(database)));
            return setStatus(name, Status.STARTED, null);
        } catch (SQLException e) {
            close(connections.remove(name));
            return setStatus(name, Status.ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    public Database stopDatabase(String name) {
        require(name);
        close(connections.remove(name));
        return setStatus(name, Status.STOPPED, null);
    }

    /** Opens and closes a connection with the given settings; throws why it failed. */
    public void testConnection(Database database) throws SQLException {
        connect(database).close();
    }

    public List<Driver> getDrivers() {
        return KNOWN_DRIVERS.stream().filter(driver -> {
            try {
                Class.forName(driver.className(), false, DatabaseApi.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
        }).collect(Collectors.toList());
    }

    /** Stops every connection; the definitions stay. */
    public void close() {
        connections.keySet().forEach(name -> close(connections.remove(name)));
        executor.shutdownNow();
    }

    public CompletableFuture<List<Database.Schema>> getSchemasAsync(String connectionPoolName) {
        return async(connectionPoolName, meta -> read(meta.getSchemas(),
                rs -> new Database.Schema(rs.getString("TABLE_CATALOG"), rs.getString("TABLE_SCHEM"))));
    }

    public CompletableFuture<List<Database.Table>> getTablesAsync(String connectionPoolName, Database.Table.Filter filter) {
        return async(connectionPoolName, meta -> read(
                meta.getTables(filter.catalogName(), filter.schemaPattern(), orAll(filter.namePattern()), null),
                rs -> new Database.Table(rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"))));
    }

    public CompletableFuture<List<Database.Table.Column>> getTableColumnsAsync(String connectionPoolName, String tableName,
            Database.Table.Column.Filter filter) {
        return async(connectionPoolName, meta -> read(
                meta.getColumns(filter.catalogName(), filter.schemaPattern(), tableName, orAll(filter.namePattern())),
                rs -> new Database.Table.Column(rs.getString("TABLE_NAME"), rs.getString("COLUMN_NAME"),
                        rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"), rs.getString("IS_NULLABLE")))
                // The name is a pattern to the driver: keep only the table itself.
                .stream().filter(column -> tableName.equals(column.tableName())).collect(Collectors.toList()));
    }

    public CompletableFuture<List<Database.Function>> getFunctionsAsync(String connectionPoolName, Database.Function.Filter filter) {
        return async(connectionPoolName, meta -> read(
                meta.getFunctions(filter.catalogName(), filter.schemaPattern(), orAll(filter.namePattern())),
                rs -> new Database.Function(rs.getString("FUNCTION_CAT"), rs.getString("FUNCTION_SCHEM"), rs.getString("FUNCTION_NAME"))));
    }

    public CompletableFuture<List<Database.Function>> getProceduresAsync(String connectionPoolName, Database.Function.Filter filter) {
        return async(connectionPoolName, meta -> read(
                meta.getProcedures(filter.catalogName(), filter.schemaPattern(), orAll(filter.namePattern())),
                rs -> new Database.Function(rs.getString("PROCEDURE_CAT"), rs.getString("PROCEDURE_SCHEM"), rs.getString("PROCEDURE_NAME"))));
    }

    public CompletableFuture<List<Database.Function.Column>> getFunctionColumnsAsync(String connectionPoolName,
            String functionName, Database.Function.Column.Filter filter) {
        return async(connectionPoolName, meta -> read(
                meta.getFunctionColumns(filter.catalogName(), filter.schemaPattern(), functionName, orAll(filter.namePattern())),
                rs -> functionName.equals(rs.getString("FUNCTION_NAME"))
                        ? new Database.Function.Column(rs.getString("COLUMN_NAME"), rs.getShort("COLUMN_TYPE"),
                                rs.getString("TYPE_NAME"), rs.getInt("LENGTH"), rs.getString("IS_NULLABLE"))
                        : null));
    }

    public CompletableFuture<List<Database.Function.Column>> getProcedureColumnsAsync(String connectionPoolName,
            String procedureName, Database.Function.Column.Filter filter) {
        return async(connectionPoolName, meta -> read(
                meta.getProcedureColumns(filter.catalogName(), filter.schemaPattern(), procedureName, orAll(filter.namePattern())),
                rs -> procedureName.equals(rs.getString("PROCEDURE_NAME"))
                        ? new Database.Function.Column(rs.getString("COLUMN_NAME"),
                                PROCEDURE_TO_FUNCTION_COLUMN_TYPE[Math.min(rs.getShort("COLUMN_TYPE"), 5)],
                                rs.getString("TYPE_NAME"), rs.getInt("LENGTH"), rs.getString("IS_NULLABLE"))
                        : null));
    }

    /** The names java.sql.DatabaseMetaData lists for the keyword type. */
    public CompletableFuture<List<String>> getDatabaseKeywordsAsync(String connectionPoolName, Database.KeywordType keywordType) {
        return async(connectionPoolName, meta -> {
            String names = switch (keywordType) {
                case NUMERIC_FUNCTION -> meta.getNumericFunctions();
                case STRING_FUNCTION -> meta.getStringFunctions();
                case SYSTEM_FUNCTION -> meta.getSystemFunctions();
                case TIME_DATE_FUNCTION -> meta.getTimeDateFunctions();
                case SQL -> meta.getSQLKeywords();
            };
            return Arrays.stream(names.split(",")).map(String::trim).filter(name -> !name.isEmpty()).collect(Collectors.toList());
        });
    }

    /**
     * Runs the statement on the started database and returns the zero-based page of its rows:
     * page 1 with limit 2 holds rows 3 and 4. Values are strings, SQL NULL shows as "NULL". A
     * statement without rows gives one row with its update count.
     */
    public ColumnBasedQueryResults query(String connectionPoolName, String query, int page, int limit) throws SQLException {
        return call(connectionPoolName, meta -> {
            long start = System.currentTimeMillis();
            try (Statement statement = meta.getConnection().createStatement()) {
                boolean hasRows = statement.execute(query);
                long responseTime = System.currentTimeMillis() - start;
                if (!hasRows) {
                    return new ColumnBasedQueryResults(List.of(new ColumnDefinition("Update Count", "INTEGER")),
                            List.of(List.of(String.valueOf(statement.getUpdateCount()))), 1, 0, limit, responseTime, 0, 0);
                }
                try (ResultSet rs = statement.getResultSet()) {
                    ResultSetMetaData rsMeta = rs.getMetaData();
                    List<ColumnDefinition> columns = new ArrayList<>();
                    for (int i = 1; i <= rsMeta.getColumnCount(); i++) {
                        columns.add(new ColumnDefinition(rsMeta.getColumnLabel(i), rsMeta.getColumnTypeName(i)));
                    }
                    long skipStart = System.currentTimeMillis();
                    long offset = (long) page * limit;
                    long count = 0;
                    while (count < offset && rs.next()) {
                        count++;
                    }
                    long skipTime = System.currentTimeMillis() - skipStart;
                    long parseStart = System.currentTimeMillis();
                    List<List<String>> rows = new ArrayList<>();
                    while (rows.size() < limit && rs.next()) {
                        count++;
                        List<String> row = new ArrayList<>();
                        for (int i = 1; i <= columns.size(); i++) {
                            String value = rs.getString(i);
                            row.add(value == null ? "NULL" : value);
                        }
                        rows.add(row);
                    }
                    long parseTime = System.currentTimeMillis() - parseStart;
                    // The rows after the page are only counted, which adds to the time spent skipping.
                    long countStart = System.currentTimeMillis();
                    while (rs.next()) {
                        count++;
                    }
                    skipTime += System.currentTimeMillis() - countStart;
                    return new ColumnBasedQueryResults(columns, rows, count, page, limit, responseTime, skipTime, parseTime);
                }
            }
        });
    }

    private Database require(String name) {
        return getDatabase(name).orElseThrow(() -> new IllegalArgumentException("No database '" + name + "'"));
    }

    private static void requireNotReserved(String name) {
        if (RESERVED_NAMES.contains(name)) {
            throw new IllegalArgumentException("Database '" + name + "' is reserved by the server");
        }
    }

    private Database setStatus(String name, Status status, String startupError) {
        return databases.computeIfPresent(name, (key, database) -> database.toBuilder().status(status).startupError(startupError).build());
    }

    /**
     * Loads the driver class through this class's loader (inside OSGi, the bundle's imports) and
     * opens a connection, then applies the isolation level and checks it with the test query or,
     * failing that, the JDBC4 validity test.
     */
    private static Connection connect(Database database) throws SQLException {
        java.sql.Driver driver;
        try {
            driver = (java.sql.Driver) Class.forName(database.driverClassName(), true, DatabaseApi.class.getClassLoader())
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
            throw new SQLException("Cannot load driver class '" + database.driverClassName() + "': " + e, e);
        }
        Properties info = new Properties();
        if (database.username() != null) {
            info.setProperty("user", database.username());
        }
        if (database.password() != null) {
            info.setProperty("password", database.password());
        }
        Connection connection = driver.connect(database.url(), info);
        if (connection == null) {
            throw new SQLException("Driver '" + database.driverClassName() + "' does not accept URL '" + database.url() + "'");
        }
        try {
            connection.setTransactionIsolation(database.isolationLevel().jdbcLevel());
            if (database.testQuery() != null && !database.testQuery().isBlank()) {
                try (Statement statement = connection.createStatement()) {
                    statement.execute(database.testQuery());
                }
            } else if (database.enableJdbc4ConnectionTest()
                    && !connection.isValid((int) Math.min(database.acquisitionTimeout(), Integer.MAX_VALUE))) {
                throw new SQLException("The connection is not valid");
            }
            return connection;
        } catch (SQLException | RuntimeException e) {
            connection.close();
            throw e;
        }
    }

    private static void close(Connection connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // Closing is best effort: the connection is dropped either way.
            }
        }
    }

    private static String orAll(String pattern) {
        return pattern == null ? "%" : pattern;
    }

    private interface SqlFunction<T, R> {
        R apply(T value) throws SQLException;
    }

    /** Runs the call on the named started database's connection, one call at a time per connection. */
    private <T> T call(String connectionPoolName, SqlFunction<DatabaseMetaData, T> call) throws SQLException {
        Connection connection = connections.get(connectionPoolName);
        if (connection == null) {
            throw new IllegalStateException("Database '" + connectionPoolName + "' is not started");
        }
        synchronized (connection) {
            return call.apply(connection.getMetaData());
        }
    }

    /** {@link #call} off the caller's thread. */
    private <T> CompletableFuture<T> async(String connectionPoolName, SqlFunction<DatabaseMetaData, T> call) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call(connectionPoolName, call);
            } catch (SQLException e) {
                throw new CompletionException(e);
            }
        }, executor);
    }

    /** Maps each row; rows mapped to null are left out. */
    private static <T> List<T> read(ResultSet rs, SqlFunction<ResultSet, T> row) throws SQLException {
        try (rs) {
            List<T> result = new ArrayList<>();
            while (rs.next()) {
                T value = row.apply(rs);
                if (value != null) {
                    result.add(value);
                }
            }
            return result;
        }
    }
}
