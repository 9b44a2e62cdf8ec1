/*
 * Feeds a JFace lazy TreeViewer with database metadata for one connection pool and builds the node
 * tree on demand. The viewer calls updateChildCount to learn how many children a node has, then
 * updateElement to create the child at each index. Fixed grouping nodes get constant counts, while
 * data-backed nodes start a background fetch. Each fetch shows a loading placeholder, runs an
 * asynchronous Integrate database API call in a job, and stores the result in the shared
 * DatabaseMetadata model. It then resets the node's child count on the UI thread so the viewer
 * asks for the new children; running jobs are tracked and cancelled when the tree is disposed.
 */
package io.toro.coder.database.ui.sql;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.database.Database;
import io.toro.integrate.core.database.Database.KeywordType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Implements the lazy provider contract, so the viewer never asks for a full child array.
 * inputChanged must run before any update call, because the viewer and model fields are only set
 * there.
 */
public class LazyDatabaseMetadataContentProvider implements ILazyTreeContentProvider {

  /**
   * Integrate instance whose API factory each fetch job resolves when it runs; never null.
   */
  private final IntegrateInstance integrateInstance;
  /**
   * Consulted in every job to get the API factory for integrateInstance; a missing factory fails
   * that job.
   */
  private final IntegrateInstanceManager integrateInstanceManager;
  /**
   * Viewer this provider drives; set in inputChanged and used for every child count, replace and
   * UI-thread dispatch.
   */
  private TreeViewer treeViewer;
  /**
   * Current tree input, and also the cache that all fetches write into and updateElement reads
   * from; replaced on each input change.
   */
  private DatabaseMetadata databaseMetadata;
  /**
   * Jobs started by scheduleJob and not yet finished, kept so the dispose listener can cancel
   * them. A copy-on-write list lets worker threads remove jobs while the listener iterates,
   * without ConcurrentModificationException.
   */
  private List<CoderJob<?>> jobs;

  public LazyDatabaseMetadataContentProvider(IntegrateInstance integrateInstance,
      IntegrateInstanceManager integrateInstanceManager) {
    // Both dependencies are checked eagerly, so a null fails at construction rather than later
    // inside a background job.
    this.integrateInstance =
        Objects.requireNonNull(integrateInstance, "null integrateInstance");
    this.integrateInstanceManager = Objects.requireNonNull(integrateInstanceManager,
        "null integrateInstanceManager");
    this.jobs = new CopyOnWriteArrayList<>();
  }

  /**
   * Creates the child at index under parent by calling replace, then tells the viewer whether that
   * child may expand. Fixed nodes map each index to a constant group, while data-backed nodes read
   * the cached lists the fetch methods filled. An index past the cached size leaves the slot
   * alone, which keeps the loading placeholder at index 0 while a fetch runs against an emptied
   * cache. setHasChildren only marks a node expandable; its real count is requested later through
   * updateChildCount.
   */
  @Override
  public void updateElement(Object parent, int index) {
    if (parent instanceof DatabaseMetadata) {
      DatabaseMetadata metadata = (DatabaseMetadata) parent;
      // Indexes 0 to 3 must stay in step with the count of 4 that updateChildCount sets for
      // DatabaseMetadata; any other index is ignored.
      switch (index) {
        case 0: {
          SchemaList schemaList = new SchemaList(metadata, metadata.getSchemas());
          this.treeViewer.replace(parent, index, schemaList);
          this.treeViewer.setHasChildren(schemaList, true);
          break;
        }
        case 1: {
          GlobalFunctionList functionList = new GlobalFunctionList();
          this.treeViewer.replace(parent, index, functionList);
          this.treeViewer.setHasChildren(functionList, true);
          break;
        }
        case 2: {
          GlobalProcedureList procedureList = new GlobalProcedureList();
          this.treeViewer.replace(parent, index, procedureList);
          this.treeViewer.setHasChildren(procedureList, true);
          break;
        }
        case 3: {
          BuiltInFunctionList builtInFunctionList = new BuiltInFunctionList();
          this.treeViewer.replace(parent, index, builtInFunctionList);
          // The built-in group gets its count here directly: five keyword categories, matching the
          // five cases handled for BuiltInFunctionList below.
          this.treeViewer.setChildCount(builtInFunctionList, 5);
          break;
        }
      }
    } else if (parent instanceof SchemaList) {
      SchemaList schemaList = (SchemaList) parent;
      if (index < schemaList.getSchemas().size()) {
        SchemaElement schemaElement = new SchemaElement(schemaList,
            schemaList.getSchemas().get(index));
        this.treeViewer.replace(parent, index, schemaElement);
        // Each schema has three group children, tables, functions and procedures, which are
        // indexes 0 to 2 of the SchemaElement branch.
        this.treeViewer.setChildCount(schemaElement, 3);
      }
    } else if (parent instanceof SchemaElement) {
      SchemaElement schemaElement = (SchemaElement) parent;
      switch (index) {
        case 0: {
          TableList tableList = new TableList(schemaElement);
          this.treeViewer.replace(parent, index, tableList);
          this.treeViewer.setHasChildren(tableList, true);
          break;
        }
        case 1: {
          FunctionList functionList = new FunctionList(schemaElement.getSchemaMetadata());
          this.treeViewer.replace(parent, index, functionList);
          this.treeViewer.setHasChildren(functionList, true);
          break;
        }
        case 2: {
          ProcedureList procedureList = new ProcedureList(schemaElement.getSchemaMetadata());
          this.treeViewer.replace(parent, index, procedureList);
          this.treeViewer.setHasChildren(procedureList, true);
          break;
        }
      }
    } else if (parent instanceof TableList) {
      TableList tableList = (TableList) parent;
      // Index i maps to the i-th key in the iteration order of the schema's table map, so the
      // mapping holds only while that map is unchanged between calls.
      List<Database.Table> tables = new ArrayList<Database.Table>(
          tableList.getSchemaElement().getSchemaMetadata().getTables()
              .keySet());
      if (index < tables.size()) {
        // Each table element starts with its own empty column list, which fetchTableColumns fills
        // when the node is expanded. For example, tables [A, B] and index 1 give a TableElement
        // for B.
        TableElement tableElement = new TableElement(tableList, tables.get(index),
            new ArrayList<>());
        this.treeViewer.replace(parent, index, tableElement);
        this.treeViewer.setHasChildren(tableElement, true);
      }
    } else if (parent instanceof TableElement) {
      TableElement tableElement = (TableElement) parent;
      if (index < tableElement.getColumns().size()) {
        // Columns are leaves, so no child count or expandability is set for them.
        this.treeViewer.replace(parent, index, tableElement.getColumns().get(index));
      }
    } else if (parent instanceof FunctionList) {
      FunctionList functionList = (FunctionList) parent;
      SchemaMetadata schemaMetadata = functionList.getSchemaMetadata();
      if (index < schemaMetadata.getFunctions().size()) {
        // The keys are copied into a list on each call to reach position index; while the map is
        // unchanged, the same index yields the same function. The final flag false marks a
        // function rather than a procedure.
        FunctionElement functionElement = new FunctionElement(schemaMetadata,
            new ArrayList<>(schemaMetadata.getFunctions().keySet()).get(index), false);
        this.treeViewer.replace(parent, index, functionElement);
        this.treeViewer.setHasChildren(functionElement, true);
      }
    } else if (parent instanceof ProcedureList) {
      ProcedureList procedureList = (ProcedureList) parent;
      SchemaMetadata schemaMetadata = procedureList.getSchemaMetadata();
      if (index < schemaMetadata.getProcedures().size()) {
        FunctionElement functionElement = new FunctionElement(schemaMetadata,
            new ArrayList<>(schemaMetadata.getProcedures().keySet()).get(index), true);
        this.treeViewer.replace(parent, index, functionElement);
        this.treeViewer.setHasChildren(functionElement, true);
      }
    } else if (parent instanceof FunctionElement) {
      FunctionElement functionElement = (FunctionElement) parent;
      SchemaMetadata schemaMetadata = functionElement.getSchemaMetadata();
      // The procedure flag picks which schema map to read. A null entry means the function is not
      // in that map and adds no child.
      List<Database.Function.Column> columns = (functionElement.isProcedure()
          ? schemaMetadata.getProcedures()
          : schemaMetadata.getFunctions()).get(functionElement.getFunction());
      if (columns != null && index < columns.size()) {
        this.treeViewer.replace(parent, index, columns.get(index));
      }
    } else if (parent instanceof GlobalFunctionList) {
      // Global lists are read straight from the provider's own databaseMetadata instead of the
      // parent node, because the group nodes are created with no arguments.
      if (index < this.databaseMetadata.getGlobalFunctions().size()) {
        GlobalFunctionElement functionElement = new GlobalFunctionElement(
            this.databaseMetadata.getGlobalFunctions().get(index), false);
        this.treeViewer.replace(parent, index, functionElement);
        this.treeViewer.setHasChildren(functionElement, true);
      }
    } else if (parent instanceof GlobalProcedureList) {
      if (index < this.databaseMetadata.getGlobalProcedures().size()) {
        GlobalFunctionElement procedureElement = new GlobalFunctionElement(
            this.databaseMetadata.getGlobalProcedures().get(index), true);
        this.treeViewer.replace(parent, index, procedureElement);
        this.treeViewer.setHasChildren(procedureElement, true);
      }
    } else if (parent instanceof GlobalFunctionElement) {
      GlobalFunctionElement functionElement = (GlobalFunctionElement) parent;
      List<Database.Function.Column> columns = (functionElement.isProcedure()
          ? this.databaseMetadata.getGlobalProcedureColumns()
          : this.databaseMetadata.getGlobalFunctionColumns()).get(functionElement.getFunction());
      if (columns != null && index < columns.size()) {
        this.treeViewer.replace(parent, index, columns.get(index));
      }
    } else if (parent instanceof BuiltInFunctionList) {
      switch (index) {
        case 0: {
          // Each keyword type enum constant is itself the tree element, so its children are later
          // looked up by using it as the map key.
          this.treeViewer.replace(parent, index, KeywordType.NUMERIC_FUNCTION);
          this.treeViewer.setHasChildren(KeywordType.NUMERIC_FUNCTION, true);
          break;
        }
        case 1: {
          this.treeViewer.replace(parent, index, KeywordType.STRING_FUNCTION);
          this.treeViewer.setHasChildren(KeywordType.STRING_FUNCTION, true);
          break;
        }
        case 2: {
          this.treeViewer.replace(parent, index, KeywordType.SYSTEM_FUNCTION);
          this.treeViewer.setHasChildren(KeywordType.SYSTEM_FUNCTION, true);
          break;
        }
        case 3: {
          this.treeViewer.replace(parent, index, KeywordType.TIME_DATE_FUNCTION);
          this.treeViewer.setHasChildren(KeywordType.TIME_DATE_FUNCTION, true);
          break;
        }
        case 4: {
          this.treeViewer.replace(parent, index, KeywordType.SQL);
          this.treeViewer.setHasChildren(KeywordType.SQL, true);
          break;
        }
      }
    } else if (parent instanceof KeywordType) {
      // Keyword lists are keyed by the parent enum constant. Until fetchBuiltInFunctions stores
      // them the lookup is null and nothing is replaced.
      List<String> functions = this.databaseMetadata.getBuiltInFunctions().get(parent);
      if (functions != null && index < functions.size()) {
        this.treeViewer.replace(parent, index, functions.get(index));
      }
    }
  }

  /**
   * Answers how many children an element has. Structural nodes get fixed counts at once. Every
   * other known node type triggers a fetch that first shows a one-child loading placeholder and
   * later sets the real count. Each call on a data-backed node fetches again and discards what was
   * cached for it. Unknown element types are left without a count.
   */
  @Override
  public void updateChildCount(Object element, int currentChildCount) {
    if (element instanceof DatabaseMetadata) {
      // Four top-level groups, schemas, global functions, global procedures and built-in
      // functions, which are indexes 0 to 3 in updateElement.
      this.treeViewer.setChildCount(element, 4);
    } else if (element instanceof SchemaList) {
      fetchSchemas((SchemaList) element);
    } else if (element instanceof SchemaElement) {
      this.treeViewer.setChildCount(element, 3);
    } else if (element instanceof TableList) {
      fetchSchemaTables((TableList) element);
    } else if (element instanceof TableElement) {
      fetchTableColumns((TableElement) element);
    } else if (element instanceof FunctionList) {
      fetchSchemaFunctions((FunctionList) element);
    } else if (element instanceof ProcedureList) {
      fetchSchemaProcedures((ProcedureList) element);
    } else if (element instanceof FunctionElement) {
      FunctionElement functionElement = (FunctionElement) element;
      // Functions and procedures share the FunctionElement type; the flag decides which API call
      // and which cache map are used.
      if (!functionElement.isProcedure()) {
        fetchFunctionColumns((FunctionElement) element);
      } else {
        fetchProcedureColumns((FunctionElement) element);
      }
    } else if (element instanceof GlobalFunctionList) {
      fetchGlobalFunctions((GlobalFunctionList) element);
    } else if (element instanceof GlobalProcedureList) {
      fetchGlobalProcedures((GlobalProcedureList) element);
    } else if (element instanceof GlobalFunctionElement) {
      GlobalFunctionElement functionElement = (GlobalFunctionElement) element;
      if (!functionElement.isProcedure()) {
        fetchGlobalFunctionColumns((GlobalFunctionElement) element);
      } else {
        fetchGlobalProcedureColumns((GlobalFunctionElement) element);
      }
    } else if (element instanceof BuiltInFunctionList) {
      this.treeViewer.setChildCount(element, 5);
    } else if (element instanceof KeywordType) {
      fetchBuiltInFunctions((KeywordType) element);
    }
  }

  /**
   * Parent links exist only for schema, table-list and table nodes, each taken from a reference
   * the node stores. Every other element returns null, so the viewer cannot walk up from it.
   */
  @Override
  public Object getParent(Object element) {
    if (element instanceof SchemaElement) {
      return ((SchemaElement) element).getSchemaList();
    } else if (element instanceof TableList) {
      return ((TableList) element).getSchemaElement();
    } else if (element instanceof TableElement) {
      return ((TableElement) element).getTableList();
    } else {
      return null;
    }
  }

  /**
   * Records the new input and binds to the viewer when it changes. The dispose listener is added
   * only for a new viewer, so repeated input changes on the same viewer do not stack listeners.
   */
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    this.databaseMetadata = (DatabaseMetadata) newInput;
    if (viewer != this.treeViewer) {
      this.treeViewer = (TreeViewer) viewer;
      this.treeViewer.getTree().addDisposeListener(e -> {
        // Disposal flags every still-tracked job as cancelled and empties the list; late
        // completions are also stopped by the disposed checks in sync.
        this.jobs.forEach(job -> job.setCanceled(true));
        this.jobs.clear();
      });
    }
  }

  /**
   * Loads the schema list using the steps every fetch method shares: clear the cache, show the
   * placeholder, run the API call in a job, then apply the result in a callback that sync runs on
   * the UI thread.
   */
  private void fetchSchemas(SchemaList schemaList) {
    // Clearing the cached schemas before the placeholder appears drops stale entries from any
    // earlier fetch.
    schemaList.getDatabaseMetadata().getSchemas().clear();
    showLoading(schemaList);
    scheduleJob(
        String.format("Fetching '%s' schemas", this.databaseMetadata.getConnectionPoolName()),
        apiFactory -> apiFactory.getDatabaseApi()
            .getSchemasAsync(schemaList.getDatabaseMetadata().getConnectionPoolName()),
        schemas -> {
          // Cleared again inside the callback, so a result applied after another fetch of the same
          // node does not append to entries already stored.
          schemaList.getDatabaseMetadata().getSchemas().clear();
          // Each returned schema is wrapped in a SchemaMetadata and appended to the list that
          // updateElement indexes for SchemaList.
          schemas.stream()
              .map(SchemaMetadata::new)
              .collect(Collectors.toCollection(() -> schemaList.getSchemas()));
          // Resetting the count to zero first drops the placeholder and any children already
          // created; the second call then makes the viewer request each index again through
          // updateElement. For example, three schemas give counts 0 then 3.
          this.treeViewer.setChildCount(schemaList, 0);
          this.treeViewer.setChildCount(schemaList, schemaList.getSchemas().size());
        });
  }

  private void fetchSchemaTables(TableList tableList) {
    tableList.getSchemaElement().getSchemaMetadata().getTables().clear();
    showLoading(tableList);
    scheduleJob(
        String.format("Fetching schema '%s' tables",
            tableList.getSchemaElement().getSchemaMetadata().getSchema().name()),
        apiFactory -> {
          // The filter limits the query to this schema's catalog and name, and the table-name
          // pattern % matches every table in SQL LIKE syntax.
          Database.Table.Filter tableFilter = Database.Table.Filter.builder()
              .catalogName(tableList.getSchemaElement().getSchemaMetadata().getSchema()
                  .catalogName())
              .schemaPattern(
                  tableList.getSchemaElement().getSchemaMetadata().getSchema().name())
              .tableNamePattern("%")
              .build();
          return apiFactory.getDatabaseApi().getTablesAsync(
              this.databaseMetadata.getConnectionPoolName(), tableFilter);
        },
        tables -> {
          // A LinkedHashMap keeps the tables in the order the API returned them, each paired with
          // an empty column list to be filled later.
          Map<Database.Table, List<Database.Table.Column>> tableMap = new LinkedHashMap<>();
          for (Database.Table table : tables) {
            tableMap.put(table, new ArrayList<>());
          }
          tableList.getSchemaElement().getSchemaMetadata().getTables().clear();
          tableList.getSchemaElement().getSchemaMetadata().addAllTables(tableMap);
          this.treeViewer.setChildCount(tableList, 0);
          this.treeViewer.setChildCount(tableList, tables.size());
        });
  }

  private void fetchTableColumns(TableElement tableElement) {
    // Emptying the element's own column list first stops updateElement from replacing the
    // placeholder while the request runs.
    tableElement.getColumns().clear();
    showLoading(tableElement);
    scheduleJob(
        String.format("Fetching table '%s' columns", tableElement.getTable().name()),
        apiFactory -> {
          // Columns are matched by the table's own catalog and schema plus the table name passed
          // to the call, with % selecting every column.
          Database.Table.Column.Filter columnFilter = Database.Table.Column.Filter.builder()
              .catalogName(tableElement.getTable().catalogName())
              .schemaPattern(tableElement.getTable().schemaName())
              .columnNamePattern("%")
              .build();
          return apiFactory.getDatabaseApi().getTableColumnsAsync(
              this.databaseMetadata.getConnectionPoolName(), tableElement.getTable().name(),
              columnFilter);
        },
        columns -> {
          tableElement.getColumns().clear();
          tableElement.getColumns().addAll(columns);
          this.treeViewer.setChildCount(tableElement, 0);
          this.treeViewer.setChildCount(tableElement, columns.size());
        });
  }

  private void fetchSchemaFunctions(FunctionList functionList) {
    functionList.getSchemaMetadata().getFunctions().clear();
    showLoading(functionList);
    Database.Schema schema = functionList.getSchemaMetadata().getSchema();
    scheduleJob(String.format("Fetching schema '%s' functions", schema.name()),
        apiFactory -> {
          Database.Function.Filter filter = Database.Function.Filter.builder()
              .catalogName(schema.catalogName())
              .schemaPattern(schema.name())
              .functionNamePattern("%")
              .build();
          // Turns the function list into a map from each function to an empty column list. The
          // keep-first merge makes duplicate functions collapse to one key instead of throwing
          // IllegalStateException. Collectors.toMap promises no ordering, so tree order follows
          // the map's iteration order.
          return apiFactory.getDatabaseApi()
              .getFunctionsAsync(this.databaseMetadata.getConnectionPoolName(), filter)
              .thenApply(functions -> functions.stream().collect(Collectors
                  .toMap(f -> f, function -> (List<Database.Function.Column>) new ArrayList<Database.Function.Column>(), (l1, l2) -> l1)));
        },
        functions -> {
          functionList.getSchemaMetadata().getFunctions().clear();
          functionList.getSchemaMetadata().addAllFunctions(functions);
          this.treeViewer.setChildCount(functionList, 0);
          // The count comes from the map, so it matches the deduplicated keys that updateElement
          // indexes.
          this.treeViewer.setChildCount(functionList, functions.size());
        });
  }

  private void fetchSchemaProcedures(ProcedureList procedureList) {
    procedureList.getSchemaMetadata().getProcedures().clear();
    showLoading(procedureList);
    Database.Schema schema = procedureList.getSchemaMetadata().getSchema();
    scheduleJob(String.format("Fetching schema '%s' functions", schema.name()),
        apiFactory -> {
          Database.Function.Filter filter = Database.Function.Filter.builder()
              .catalogName(schema.catalogName())
              .schemaPattern(schema.name())
              .functionNamePattern("%")
              .build();
          // Works like fetchSchemaFunctions, but goes through the procedures API and into the
          // procedures map; the filter type is shared.
          return apiFactory.getDatabaseApi()
              .getProceduresAsync(this.databaseMetadata.getConnectionPoolName(), filter)
              .thenApply(procedures -> procedures.stream().collect(Collectors
                  .toMap(f -> f, function -> (List<Database.Function.Column>) new ArrayList<Database.Function.Column>(), (l1, l2) -> l1)));
        },
        procedures -> {
          procedureList.getSchemaMetadata().getProcedures().clear();
          procedureList.getSchemaMetadata().addAllProcedures(procedures);
          this.treeViewer.setChildCount(procedureList, 0);
          this.treeViewer.setChildCount(procedureList, procedures.size());
        });
  }

  private void fetchFunctionColumns(FunctionElement functionElement) {
    // Storing an empty list under the function, instead of removing it, keeps the function as a
    // key so the parent list still counts it. updateElement then finds zero columns and leaves the
    // placeholder alone.
    functionElement.getSchemaMetadata().getFunctions()
        .put(functionElement.getFunction(), new ArrayList<>());
    showLoading(functionElement);
    scheduleJob(
        String.format("Fetching function '%s' columns", functionElement.getFunction().name()),
        apiFactory -> {
          Database.Function.Column.Filter filter = Database.Function.Column.Filter.builder()
              .catalogName(functionElement.getFunction().catalogName())
              .schemaPattern(functionElement.getFunction().schemaName())
              .columnNamePattern("%")
              .build();
          return apiFactory.getDatabaseApi().getFunctionColumnsAsync(
              this.databaseMetadata.getConnectionPoolName(),
              functionElement.getFunction().name(), filter);
        },
        columns -> {
          // The fetched columns replace the empty list under the same key, which is where
          // updateElement looks them up.
          functionElement.getSchemaMetadata().getFunctions()
              .put(functionElement.getFunction(), columns);
          this.treeViewer.setChildCount(functionElement, 0);
          this.treeViewer.setChildCount(functionElement, columns.size());
        });
  }

  private void fetchProcedureColumns(FunctionElement procedureElement) {
    procedureElement.getSchemaMetadata().getProcedures()
        .put(procedureElement.getFunction(), new ArrayList<>());
    showLoading(procedureElement);
    scheduleJob(
        String.format("Fetching procedure '%s' columns", procedureElement.getFunction().name()),
        apiFactory -> {
          Database.Function.Column.Filter filter = Database.Function.Column.Filter.builder()
              .catalogName(procedureElement.getFunction().catalogName())
              .schemaPattern(procedureElement.getFunction().schemaName())
              .columnNamePattern("%")
              .build();
          return apiFactory.getDatabaseApi().getProcedureColumnsAsync(
              this.databaseMetadata.getConnectionPoolName(),
              procedureElement.getFunction().name(), filter);
        },
        columns -> {
          procedureElement.getSchemaMetadata().getProcedures()
              .put(procedureElement.getFunction(), columns);
          this.treeViewer.setChildCount(procedureElement, 0);
          this.treeViewer.setChildCount(procedureElement, columns.size());
        });
  }

  /**
   * Global functions use an empty filter, with no catalog or schema restriction, and are cached in
   * the database-wide function-to-columns map.
   */
  private void fetchGlobalFunctions(GlobalFunctionList functionList) {
    this.databaseMetadata.getGlobalFunctionColumns().clear();
    showLoading(functionList);
    scheduleJob(
        String.format("Fetching database '%s' global functions",
            this.databaseMetadata.getConnectionPoolName()),
        apiFactory -> apiFactory.getDatabaseApi()
            .getFunctionsAsync(this.databaseMetadata.getConnectionPoolName(),
                Database.Function.Filter.empty())
            .thenApply(functions -> functions.stream().collect(Collectors
                .toMap(f -> f, function -> (List<Database.Function.Column>) new ArrayList<Database.Function.Column>(), (l1, l2) -> l1))),
        functions -> {
          this.databaseMetadata.getGlobalFunctionColumns().clear();
          this.databaseMetadata.addAllGlobalFunctionColumns(functions);
          this.treeViewer.setChildCount(functionList, 0);
          this.treeViewer.setChildCount(functionList, functions.size());
        });
  }

  private void fetchGlobalProcedures(GlobalProcedureList procedurelist) {
    this.databaseMetadata.getGlobalProcedureColumns().clear();
    showLoading(procedurelist);
    scheduleJob(
        String.format("Fetching database '%s' global functions",
            this.databaseMetadata.getConnectionPoolName()),
        apiFactory -> apiFactory.getDatabaseApi()
            .getProceduresAsync(this.databaseMetadata.getConnectionPoolName(),
                Database.Function.Filter.empty())
            .thenApply(functions -> functions.stream().collect(Collectors
                .toMap(f -> f, function -> (List<Database.Function.Column>) new ArrayList<Database.Function.Column>(), (l1, l2) -> l1))),
        procedures -> {
          this.databaseMetadata.getGlobalProcedureColumns().clear();
          this.databaseMetadata.addAllGlobalProcedureColumns(procedures);
          this.treeViewer.setChildCount(procedurelist, 0);
          this.treeViewer.setChildCount(procedurelist, procedures.size());
        });
  }

  private void fetchGlobalFunctionColumns(GlobalFunctionElement functionElement) {
    this.databaseMetadata.getGlobalFunctionColumns()
        .put(functionElement.getFunction(), new ArrayList<>());
    showLoading(functionElement);
    scheduleJob(
        String.format("Fetching global function '%s' columns",
            functionElement.getFunction().name()),
        apiFactory -> {
          // The schema pattern % matches any schema, leaving only the catalog and function name to
          // narrow the column query.
          Database.Function.Column.Filter filter = Database.Function.Column.Filter.builder()
              .catalogName(functionElement.getFunction().catalogName())
              .schemaPattern("%")
              .columnNamePattern("%")
              .build();
          return apiFactory.getDatabaseApi().getFunctionColumnsAsync(
              this.databaseMetadata.getConnectionPoolName(),
              functionElement.getFunction().name(), filter);
        },
        columns -> {
          this.databaseMetadata.getGlobalFunctionColumns()
              .put(functionElement.getFunction(), columns);
          this.treeViewer.setChildCount(functionElement, 0);
          this.treeViewer.setChildCount(functionElement, columns.size());
        });
  }

  private void fetchGlobalProcedureColumns(GlobalFunctionElement procedureElement) {
    this.databaseMetadata.getGlobalProcedureColumns()
        .put(procedureElement.getFunction(), new ArrayList<>());
    showLoading(procedureElement);
    scheduleJob(
        String.format("Fetching global procedure '%s' columns",
            procedureElement.getFunction().name()),
        apiFactory -> {
          Database.Function.Column.Filter filter = Database.Function.Column.Filter.builder()
              .catalogName(procedureElement.getFunction().catalogName())
              .schemaPattern("%")
              .columnNamePattern("%")
              .build();
          return apiFactory.getDatabaseApi().getProcedureColumnsAsync(
              this.databaseMetadata.getConnectionPoolName(),
              procedureElement.getFunction().name(), filter);
        },
        columns -> {
          this.databaseMetadata.getGlobalProcedureColumns()
              .put(procedureElement.getFunction(), columns);
          this.treeViewer.setChildCount(procedureElement, 0);
          this.treeViewer.setChildCount(procedureElement, columns.size());
        });
  }

  private void fetchBuiltInFunctions(KeywordType keywordType) {
    // Removing the entry makes updateElement see null for this keyword type until the new list is
    // stored.
    this.databaseMetadata.getBuiltInFunctions().remove(keywordType);
    showLoading(keywordType);
    scheduleJob("Fetching built-in functions",
        apiFactory -> apiFactory.getDatabaseApi().getDatabaseKeywordsAsync(
            this.databaseMetadata.getConnectionPoolName(), keywordType),
        functions -> {
          // Stored under the enum constant that is also the tree element, so updateElement can
          // find it by parent.
          this.databaseMetadata.addBuiltInFunctions(keywordType, functions);
          this.treeViewer.setChildCount(keywordType, 0);
          this.treeViewer.setChildCount(keywordType, functions.size());
        });
  }

  // Shows a single placeholder child while the real children are being fetched.
  private void showLoading(Object element) {
    // One slot is created first so that index 0 exists for the placeholder.
    this.treeViewer.setChildCount(element, 1);
    LoadingDatabaseMetadata loading = new LoadingDatabaseMetadata();
    this.treeViewer.replace(element, 0, loading);
    // The placeholder gets zero children, so it shows without an expand control.
    this.treeViewer.setChildCount(loading, 0);
  }

  /**
   * Wraps a future-producing API call and a UI callback into a job, starts it, and tracks it for
   * cancellation on dispose. The supplier runs on the job's thread with the resolved API factory,
   * and the callback receives the future's value.
   */
  private <T> void scheduleJob(String name,
      Function<IntegrateApiFactory, CompletableFuture<T>> futureSupplier,
      Consumer<T> callback) {
    FetchMetadataJob<T> job = new FetchMetadataJob<>(futureSupplier, callback);
    CoderJobRunner.getInstance().runJob(name, job);
    this.jobs.add(job);
  }

  /**
   * Runs the runnable synchronously on the tree's display thread and blocks the caller until it
   * finishes. The tree is checked before dispatch, since SWT refuses getDisplay on a disposed
   * widget. It is checked again inside, because disposal can happen while the call waits in the
   * display queue.
   */
  private void sync(Runnable runnable) {
    if (this.treeViewer.getTree().isDisposed()) {
      return;
    }
    this.treeViewer.getTree().getDisplay().syncExec(() -> {
      if (this.treeViewer.getTree().isDisposed()) {
        return;
      }
      runnable.run();
    });
  }

  /**
   * Job that resolves the API factory, starts the supplied asynchronous call and waits for it. On
   * success it passes the value to the callback on the UI thread. Cancellation and failure remove
   * the job from jobs directly; success removes it inside the UI-thread callback.
   */
  private class FetchMetadataJob<T> extends FutureCoderJob<T> {

    private Function<IntegrateApiFactory, CompletableFuture<T>> futureSupplier;
    private Consumer<T> callback;

    public FetchMetadataJob(
        Function<IntegrateApiFactory, CompletableFuture<T>> futureSupplier,
        Consumer<T> callback) {
      this.futureSupplier = futureSupplier;
      this.callback = callback;
    }

    /**
     * Runs on the job's thread. A missing API factory throws IllegalStateException naming the
     * instance. Otherwise the supplier's future is passed to setFuture and then awaited with get,
     * which blocks this thread and rethrows a failed call as ExecutionException. A null future
     * yields a null result.
     */
    @Override
    public T executeJob(IProgressMonitor monitor) throws Exception {
      IntegrateApiFactory apiFactory = integrateInstanceManager.getApiFactory(integrateInstance)
          .orElseThrow(() -> new IllegalStateException(
              String.format("Failed to retrieve API factory for Integrate instance '%s'",
                  integrateInstance.getName())));
      CompletableFuture<T> future = futureSupplier.apply(apiFactory);
      setFuture(future);
      if (future != null) {
        return future.get();
      } else {
        return null;
      }
    }

    /**
     * Removal follows the base handling, so a cancelled job is no longer tracked.
     */
    @Override
    public void jobCancelled(IProgressMonitor monitor) {
      super.jobCancelled(monitor);
      jobs.remove(this);
    }

    @Override
    public T handleException(IProgressMonitor monitor, Throwable jobException) {
      // The job leaves the tracked list before the base class handles the error.
      jobs.remove(this);
      return super.handleException(monitor, jobException);
    }

    /**
     * The callback and the removal both run inside sync, so if the tree is gone neither runs and
     * the model stays as the fetch method prepared it.
     */
    @Override
    public void jobCompleted(IProgressMonitor monitor, T jobResult) {
      super.jobCompleted(monitor, jobResult);
      sync(() -> {
        this.callback.accept(jobResult);
        jobs.remove(this);
      });
    }
  }

  /**
   * Placeholder node type shown while a fetch is running; its toString supplies the label text.
   */
  public static class LoadingDatabaseMetadata {

    @Override
    public String toString() {
      return "Loading...";
    }
  }
}
