// Stands in for the integration server's client API (not available here): the definition and
// state of a JDBC database, and the shapes of its metadata.
package io.toro.integrate.core.database;

import io.toro.martini.database.JdbcDatabase;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * A JDBC database of the server. Its configuration is kept by property name; equality compares
 * the configuration only, so a database equals its own definition whatever its status.
 */
public final class Database implements JdbcDatabase {

    /** Every configuration property with its default; the default's class is the property's type. */
    static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("name", null);
        DEFAULTS.put("xa", false);
        DEFAULTS.put("driverClassName", null);
        DEFAULTS.put("url", null);
        DEFAULTS.put("username", null);
        DEFAULTS.put("password", "");
        DEFAULTS.put("enabled", true);
        DEFAULTS.put("acquireIncrement", 1);
        DEFAULTS.put("acquisitionInterval", 1L);
        DEFAULTS.put("acquisitionTimeout", 30L);
        DEFAULTS.put("allowLocalTransactions", true);
        DEFAULTS.put("applyTransactionTimeout", false);
        DEFAULTS.put("automaticEnlistingEnabled", true);
        DEFAULTS.put("deferConnectionRelease", true);
        DEFAULTS.put("enableJdbc4ConnectionTest", true);
        DEFAULTS.put("ignoreRecoveryFailures", false);
        DEFAULTS.put("maxIdleTime", 60L);
        DEFAULTS.put("isolationLevel", IsolationLevel.READ_COMMITTED);
        DEFAULTS.put("minPoolSize", 0);
        DEFAULTS.put("maxPoolSize", 5);
        DEFAULTS.put("preparedStatementCacheSize", 10);
        DEFAULTS.put("shareTransactionConnections", false);
        DEFAULTS.put("testQuery", null);
        DEFAULTS.put("twoPcOrderingPosition", 1);
        DEFAULTS.put("uniqueName", "");
        DEFAULTS.put("useTmJoin", true);
    }

    private final Map<String, Object> values;
    private final Status status;
    private final String startupError;

    private Database(Builder builder) {
        this.values = new LinkedHashMap<>(builder.values);
        this.status = builder.status;
        this.startupError = builder.startupError;
    }

    public static Builder builder() {
        return new Builder(DEFAULTS, Status.STOPPED, null);
    }

    public Builder toBuilder() {
        return new Builder(values, status, startupError);
    }

    /** The configuration by property name, as {@link #DEFAULTS} lists it. */
    Map<String, Object> values() {
        return values;
    }

    @Override
    public String name() { return (String) values.get("name"); }
    @Override
    public Type type() { return Type.JDBC; }
    @Override
    public Status status() { return status; }
    /** Why the last start failed; null unless the status is ERROR. */
    public String startupError() { return startupError; }
    public boolean xa() { return (Boolean) values.get("xa"); }
    public String driverClassName() { return (String) values.get("driverClassName"); }
    public String url() { return (String) values.get("url"); }
    public String username() { return (String) values.get("username"); }
    public String password() { return (String) values.get("password"); }
    /** Whether the server starts the database when the instance opens. */
    public boolean enabled() { return (Boolean) values.get("enabled"); }
    public int acquireIncrement() { return (Integer) values.get("acquireIncrement"); }
    /** Seconds. */
    public long acquisitionInterval() { return (Long) values.get("acquisitionInterval"); }
    /** Seconds. */
    public long acquisitionTimeout() { return (Long) values.get("acquisitionTimeout"); }
    public boolean allowLocalTransactions() { return (Boolean) values.get("allowLocalTransactions"); }
    public boolean applyTransactionTimeout() { return (Boolean) values.get("applyTransactionTimeout"); }
    public boolean automaticEnlistingEnabled() { return (Boolean) values.get("automaticEnlistingEnabled"); }
    public boolean deferConnectionRelease() { return (Boolean) values.get("deferConnectionRelease"); }
    public boolean enableJdbc4ConnectionTest() { return (Boolean) values.get("enableJdbc4ConnectionTest"); }
    public boolean ignoreRecoveryFailures() { return (Boolean) values.get("ignoreRecoveryFailures"); }
    /** Seconds. */
    public long maxIdleTime() { return (Long) values.get("maxIdleTime"); }
    public IsolationLevel isolationLevel() { return (IsolationLevel) values.get("isolationLevel"); }
    public int minPoolSize() { return (Integer) values.get("minPoolSize"); }
    public int maxPoolSize() { return (Integer) values.get("maxPoolSize"); }
    public int preparedStatementCacheSize() { return (Integer) values.get("preparedStatementCacheSize"); }
    public boolean shareTransactionConnections() { return (Boolean) values.get("shareTransactionConnections"); }
    public String testQuery() { return (String) values.get("testQuery"); }
    public int twoPcOrderingPosition() { return (Integer) values.get("twoPcOrderingPosition"); }
    public String uniqueName() { return (String) values.get("uniqueName"); }
    public boolean useTmJoin() { return (Boolean) values.get("useTmJoin"); }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Database && values.equals(((Database) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return name();
    }

    public static final class Builder {
        private final Map<String, Object> values;
        private Status status;
        private String startupError;

        private Builder(Map<String, Object> values, Status status, String startupError) {
            this.values = new LinkedHashMap<>(values);
            this.status = status;
            this.startupError = startupError;
        }

        private Builder set(String property, Object value) {
            values.put(property, value);
            return this;
        }

        public Builder name(String name) { return set("name", name); }
        public Builder status(Status status) { this.status = Objects.requireNonNull(status); return this; }
        public Builder startupError(String startupError) { this.startupError = startupError; return this; }
        public Builder xa(boolean xa) { return set("xa", xa); }
        public Builder driverClassName(String driverClassName) { return set("driverClassName", driverClassName); }
        public Builder url(String url) { return set("url", url); }
        public Builder username(String username) { return set("username", username); }
        public Builder password(String password) { return set("password", password); }
        public Builder enabled(boolean enabled) { return set("enabled", enabled); }
        public Builder acquireIncrement(int acquireIncrement) { return set("acquireIncrement", acquireIncrement); }
        public Builder acquisitionInterval(long seconds) { return set("acquisitionInterval", seconds); }
        public Builder acquisitionTimeout(long seconds) { return set("acquisitionTimeout", seconds); }
        public Builder allowLocalTransactions(boolean allow) { return set("allowLocalTransactions", allow); }
        public Builder applyTransactionTimeout(boolean apply) { return set("applyTransactionTimeout", apply); }
        public Builder automaticEnlistingEnabled(boolean enabled) { return set("automaticEnlistingEnabled", enabled); }
        public Builder deferConnectionRelease(boolean defer) { return set("deferConnectionRelease", defer); }
        public Builder enableJdbc4ConnectionTest(boolean enable) { return set("enableJdbc4ConnectionTest", enable); }
        public Builder ignoreRecoveryFailures(boolean ignore) { return set("ignoreRecoveryFailures", ignore); }
        public Builder maxIdleTime(long duration, TimeUnit unit) { return set("maxIdleTime", unit.toSeconds(duration)); }
        public Builder isolationLevel(IsolationLevel isolationLevel) { return set("isolationLevel", isolationLevel); }
        public Builder minPoolSize(int minPoolSize) { return set("minPoolSize", minPoolSize); }
        public Builder maxPoolSize(int maxPoolSize) { return set("maxPoolSize", maxPoolSize); }
        public Builder preparedStatementCacheSize(int size) { return set("preparedStatementCacheSize", size); }
        public Builder shareTransactionConnections(boolean share) { return set("shareTransactionConnections", share); }
        public Builder testQuery(String testQuery) { return set("testQuery", testQuery); }
        public Builder twoPcOrderingPosition(int position) { return set("twoPcOrderingPosition", position); }
        public Builder uniqueName(String uniqueName) { return set("uniqueName", uniqueName); }
        public Builder useTmJoin(boolean useTmJoin) { return set("useTmJoin", useTmJoin); }

        /** Sets one property from its stored text, converted to the property's type. */
        Builder parse(String property, String text) {
            Object defaultValue = DEFAULTS.get(property);
            Object value = defaultValue instanceof Boolean ? Boolean.valueOf(text)
                    : defaultValue instanceof Integer ? Integer.valueOf(text)
                    : defaultValue instanceof Long ? Long.valueOf(text)
                    : defaultValue instanceof IsolationLevel ? IsolationLevel.valueOf(text)
                    : text;
            return set(property, value);
        }

        public Database build() {
            return new Database(this);
        }
    }

    public enum IsolationLevel {
        READ_UNCOMMITTED(Connection.TRANSACTION_READ_UNCOMMITTED),
        READ_COMMITTED(Connection.TRANSACTION_READ_COMMITTED),
        REPEATABLE_READ(Connection.TRANSACTION_REPEATABLE_READ),
        SERIALIZABLE(Connection.TRANSACTION_SERIALIZABLE);

        private final int jdbcLevel;

        IsolationLevel(int jdbcLevel) {
            this.jdbcLevel = jdbcLevel;
        }

        /** The matching java.sql.Connection TRANSACTION_ constant. */
        public int jdbcLevel() {
            return jdbcLevel;
        }
    }

    /** The kinds of built-in names java.sql.DatabaseMetaData lists. */
    public enum KeywordType {
        NUMERIC_FUNCTION, STRING_FUNCTION, SYSTEM_FUNCTION, TIME_DATE_FUNCTION, SQL
    }

    public record Schema(String catalogName, String name) {
    }

    /**
     * Which metadata to list: a catalog name, and schema and name patterns as
     * java.sql.DatabaseMetaData takes them (% and _); null matches all. A filter is its own builder.
     */
    @SuppressWarnings("unchecked")
    public abstract static class MetadataFilter<F extends MetadataFilter<F>> {
        private String catalogName;
        private String schemaPattern;
        private String namePattern;

        String catalogName() { return catalogName; }
        String schemaPattern() { return schemaPattern; }
        String namePattern() { return namePattern; }
        public F catalogName(String catalogName) { this.catalogName = catalogName; return (F) this; }
        public F schemaPattern(String schemaPattern) { this.schemaPattern = schemaPattern; return (F) this; }
        F namePattern(String namePattern) { this.namePattern = namePattern; return (F) this; }
        public F build() { return (F) this; }
    }

    public record Table(String catalogName, String schemaName, String name) {

        public static final class Filter extends MetadataFilter<Filter> {
            public static Filter builder() { return new Filter(); }
            public Filter tableNamePattern(String tableNamePattern) { return namePattern(tableNamePattern); }
        }

        /** @param isNullable "YES", "NO" or "" when unknown */
        public record Column(String tableName, String name, String dataTypeName, int columnSize, String isNullable) {

            public static final class Filter extends MetadataFilter<Filter> {
                public static Filter builder() { return new Filter(); }
                public Filter columnNamePattern(String columnNamePattern) { return namePattern(columnNamePattern); }
            }
        }
    }

    /** A function or a procedure. */
    public record Function(String catalogName, String schemaName, String name) {

        public static final class Filter extends MetadataFilter<Filter> {
            public static Filter builder() { return new Filter(); }
            /** Matches every function of every schema. */
            public static Filter empty() { return new Filter(); }
            public Filter functionNamePattern(String functionNamePattern) { return namePattern(functionNamePattern); }
        }

        /**
         * A parameter or result of a function or procedure.
         *
         * @param columnType java.sql.DatabaseMetaData's function column kind: 1 IN, 2 INOUT, 3 OUT,
         *        4 RETURN, 5 RESULT (procedure columns are mapped onto these)
         * @param isNullable "YES", "NO" or "" when unknown
         */
        public record Column(String name, short columnType, String typeName, int length, String isNullable) {

            /** The column's name; the same as {@link #name()}. */
            public String columnName() {
                return name;
            }

            public static final class Filter extends MetadataFilter<Filter> {
                public static Filter builder() { return new Filter(); }
                public Filter columnNamePattern(String columnNamePattern) { return namePattern(columnNamePattern); }
            }
        }
    }
}
