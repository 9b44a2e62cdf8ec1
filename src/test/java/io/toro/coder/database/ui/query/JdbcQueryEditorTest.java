/*
 * Checks the editor's paging arithmetic without any widgets. doQuery is overridden to record each
 * request as "page/pageSize". The page observable is set directly to a result, and the previous
 * and next calls are expected to compute their target from that result. The realm wrapper is
 * needed because the page is an observable value.
 */
package io.toro.coder.database.ui.query;

import static org.junit.Assert.assertEquals;

import io.toro.martini.database.ColumnBasedQueryResults;
import io.toro.martini.database.ColumnDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.jface.databinding.swt.DisplayRealm;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class JdbcQueryEditorTest {

    /**
     * Builds a two-column result with the given rows, total and page index, and a page size of 50.
     * The trailing numbers are passed as they stand.
     */
    private static ColumnBasedQueryResults results(int page, int rows, long total) {
        return new ColumnBasedQueryResults(
                List.of(new ColumnDefinition("ID", "INTEGER"), new ColumnDefinition("NAME", "VARCHAR")),
                Collections.nCopies(rows, List.of("7", "seven")), total, page, 50, 3, 1, 1);
    }

    /**
     * Over 120 rows in pages of 50 (pages 0 to 2) the buttons ask for the page before, after, the
     * first and the last, keeping the page size.
     */
    @Test
    public void pagingMovesByPages() {
        List<String> runs = new ArrayList<>();
        Realm.runWithDefault(DisplayRealm.getRealm(Display.getDefault()), () -> {
            JdbcQueryEditor editor = new JdbcQueryEditor() {
                @Override
                protected void doQuery(int page, int pageSize) {
                    runs.add(page + "/" + pageSize);
                }
            };
            editor.page.setValue(results(0, 50, 120));
            // From page 0 of 120 rows there are 3 pages, indexes 0 to 2. So next asks for 1 and
            // last asks for 2.
            editor.doNextQuery(false);
            editor.doNextQuery(true);
            // The page is still 0, because the overridden doQuery never updates it. Going back
            // from the first page therefore records nothing, which is why only four runs are
            // expected.
            editor.doPrevQuery(false);
            editor.page.setValue(results(2, 20, 120));
            // From page 2, previous asks for 1 and first asks for 0.
            editor.doPrevQuery(false);
            editor.doPrevQuery(true);
        });
        assertEquals(List.of("1/50", "2/50", "1/50", "0/50"), runs);
    }
}
