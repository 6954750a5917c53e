/* Stand-in for the host platform: a report's filter panel; search runs the view's query cycle. */
package kd.bos.report.filter;

public class ReportFilter {

    private final Runnable searcher;

    public ReportFilter(Runnable searcher) {
        this.searcher = searcher;
    }

    public void search() {
        searcher.run();
    }
}
