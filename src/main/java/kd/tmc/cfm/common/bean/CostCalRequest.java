/*
 * Holds one cost calculation query in final fields: the entity to read, the query start and end
 * dates, the bill filter, the statistics currency and the org view.
 * FinCostCalCommonHelper.getAllViewData reads all six.
 */
package kd.tmc.cfm.common.bean;

import java.util.Date;

import kd.bos.orm.query.QFilter;

/**
 * 融资成本计算请求：单据实体、查询区间、过滤条件、统计币种及组织视图
 */
public class CostCalRequest {
    private final String entityName;
    /**
     * Both range dates are truncated to the day by getAllViewData before use, so any time part is
     * ignored.
     */
    private final Date queryStartDate;
    private final Date queryEndDate;
    private final QFilter qFilter;
    /**
     * Read only when an org view is set, as the target currency of the exchange rate column.
     */
    private final Long statCurrencyId;
    /**
     * A non-empty value makes getAllViewData add the rate column to its rows.
     */
    private final Long orgViewId;

    public CostCalRequest(String entityName, Date queryStartDate, Date queryEndDate, QFilter qFilter, Long statCurrencyId, Long orgViewId) {
        this.entityName = entityName;
        this.queryStartDate = queryStartDate;
        this.queryEndDate = queryEndDate;
        this.qFilter = qFilter;
        this.statCurrencyId = statCurrencyId;
        this.orgViewId = orgViewId;
    }

    public String getEntityName() {
        return entityName;
    }

    public Date getQueryStartDate() {
        return queryStartDate;
    }

    public Date getQueryEndDate() {
        return queryEndDate;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public Long getStatCurrencyId() {
        return statCurrencyId;
    }

    public Long getOrgViewId() {
        return orgViewId;
    }
}
