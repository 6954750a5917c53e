/* Stand-in for the host platform: a report's window. */
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
