/*
 * Drives the filter panel and result list of a report on average financing interest rates, judged
 * by its messages and the loan bills it opens. verifyQuery checks the filters in order and stops
 * at the first failure; as a side effect it resolves an exchange-rate table id into a field that
 * beforeQuery then passes to the query, so verifyQuery must run before each query. propertyChanged
 * keeps dependent filters in step: date presets, which statistic dimensions are offered, whether
 * the display-mode field shows and what it holds, and automatic re-querying. Clicking a hyperlink
 * in a row opens the matching loan bill, and setTreeReportList decides whether results are drawn
 * as a tree.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.cfm.report.helper.ReportCommonHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p> 融资月平均利率分析表插件
 */
public class AvgInterestRateFormRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    //资金组织视图
    private static final Long DEFAULT_FUN_ORG_VIEW_ID =8L ;
    /**
     * Exchange-rate table id, written only by verifyQuery and read by beforeQuery; 0 or empty
     * means no table was found. It lives on the plugin instance, so it carries over between
     * queries on the same form.
     */
    private long exchangeTabelId = 0;
    /**
     * Runs the checks in a fixed order; the first that fails shows a tip and returns false, so no
     * query runs. The exchange-table lookup comes last, so it is only tried once every field check
     * has passed.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {

        //验证统计维度
        String statdim = (String) getModel().getValue("filter_statdim");
        if (EmptyUtil.isEmpty(statdim)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "AvgInterestRateFormRptPlugin_01", "tmc-cfm-report"));
            return false;
        }

        //组织查询方式为组织时，借款人组织不能为空
        String queryWay = (String) getModel().getValue("filter_queryway");
        // The borrower organization is required only when the query way equals the ORG enum value;
        // with any other query way an empty organization passes.
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay) && EmptyUtil.isEmpty(this.getModel().getValue("filter_org"))) {
            this.getView().showTipNotification(ResManager.loadKDString("组织查询方式为资金组织,借款人组织不能为空。", "AvgInterestRateFormRptPlugin_02", "tmc-cfm-report"));
            return false;
        }

        //验证折算币种
        DynamicObject currency = (DynamicObject) getModel().getValue("filter_statcurrency");
        if (EmptyUtil.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择折算币种。", "AvgInterestRateFormRptPlugin_03", "tmc-cfm-report"));
            return false;
        }

        //货币单位
        String currencyunit = (String) getModel().getValue("filter_currencyunit");
        if(EmptyUtil.isEmpty(currencyunit)){
            this.getView().showTipNotification(ResManager.loadKDString("请选择货币单位。", "AvgInterestRateFormRptPlugin_04", "tmc-cfm-report"));
            return false;
        }

        //公共过滤条件验证
        boolean isVerify = ReportCommonHelper.verifyQueryFilter(queryParam);
        // The shared helper's checks run only after this form's own field checks have passed.
        if (!isVerify) {
            return isVerify;
        }

        //校验时间范围
        Date startdate = (Date) getModel().getValue("filter_dateranges_startdate");
        Date enddate = (Date) getModel().getValue("filter_dateranges_enddate");
        // The query end date must be strictly later than the start date, so a range of one day,
        // such as start and end both on the first of a month, is rejected. When the end date is
        // empty this check is skipped.
        if(EmptyUtil.isNoEmpty(enddate) && enddate.compareTo(startdate) <= 0){
            this.getView().showTipNotification(ResManager.loadKDString("查询日期结束日必须大于查询日期开始日。", "AvgInterestRateFormRptPlugin_14", "tmc-cfm-report"));
            return false;
        }
        Date bizBeginDate = (Date) getModel().getValue("bizdateranges_startdate");
        Date bizEndDate = (Date) getModel().getValue("bizdateranges_enddate");
        // Unlike the query range, draw dates may be equal: start and end on the same day passes,
        // and only an end date before the start date fails.
        if(EmptyUtil.isNoEmpty(bizEndDate) && bizEndDate.compareTo(bizBeginDate) < 0){
            this.getView().showTipNotification(ResManager.loadKDString("提款日期结束日必须大于等于提款日期开始日。", "AvgInterestRateFormRptPlugin_15", "tmc-cfm-report"));
            return false;
        }

        //校验汇率表：先取当前组织的，取不到再取根组织的
        try {
            // Any exception from the lookup is swallowed, so a failure leaves the field unchanged
            // and control falls through to the root-organization fallback below.
            exchangeTabelId = TmcBusinessBaseHelper.getExchageTableId(RequestContext.get().getOrgId());
        } catch (Exception e) {
        }
        if (EmptyUtil.isEmpty(exchangeTabelId)) {
            try {
                // Fallback: the root node of org view "08". When there is no root, requireNonNull
                // throws, and the catch turns that into a missing table.
                exchangeTabelId = TmcBusinessBaseHelper.getExchageTableId(Long.parseLong(Objects.requireNonNull(getOrgRootId("08"))));
            } catch (Exception e) {
            }
            // The tip is shown only after both the current organization and the root organization
            // have failed to yield a table.
            if (EmptyUtil.isEmpty(exchangeTabelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选组织或根组织没有设置对应的汇率表。", "AvgInterestRateFormRptPlugin_16", "tmc-cfm-report"));
                return false;
            }
        }

        return true;
    }

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes hyperlink clicks in the result list to hyperLinkClick on this plugin.
        ReportList reportList = this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }
    /**
     * On a new form, sets the default org view id and fills both date ranges from their current
     * presets, so the dates are populated before the user touches them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //默认为资金组织视图
        this.getModel().setValue("filter_orgview", DEFAULT_FUN_ORG_VIEW_ID);
        dateRangesChgEvt();
        bizDateRangesChgEvt();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Brings the required mark on the organization field and the visibility of the display
        // mode into line with the values just bound. Without this they would only update when a
        // field changes.
        setFilterOrgMustInput();
        setShowTypeVisible();
    }

    /**
     * 组织必录处理
     */
    private void setFilterOrgMustInput() {
        //查询方式
        String queryWay = (String) this.getModel().getValue("filter_queryway");
        // The required mark on filter_org follows the same ORG test that verifyQuery enforces.
        TmcViewInputHelper.registerMustInput(this.getView(),ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay),"filter_org");
    }

    /**
     * 属性监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the fields listed below react; changes to any other field are ignored. The summary
        // case reads changeData[0], the first entry of the change set.
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        switch (fieldKey) {
            case "filter_queryway":
                // Must run before setDefShowTypeValue, because the display mode is derived from
                // the query way that has just changed.
                setFilterOrgMustInput();
                //切换查询方式的时候需要重新修改显示方式值
                setDefShowTypeValue();
                break;
            case "filter_dateranges":
                dateRangesChgEvt();
                break;
            case "bizdateranges":
                bizDateRangesChgEvt();
                break;
            // Visibility is set first, then the default display mode, then the query re-runs with
            // the new dimension.
            case "filter_statdim"://统计维度
                //设置显示方式的可见性
                setShowTypeVisible();
                //切换统计维度的时候需要重新修改显示方式值
                setDefShowTypeValue();
                autoSearch();
                break;
            case "filter_summary"://合计
                // 控制详细情况与汇总的统计维度选项
                List<ComboItem> detailItems = new ArrayList<>();
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款人", "AvgInterestRateFormRptPlugin_05", "tmc-cfm-report")), "org"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("债权人", "AvgInterestRateFormRptPlugin_06", "tmc-cfm-report")), "creditor"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("融资品种", "AvgInterestRateFormRptPlugin_07", "tmc-cfm-report")), "finproduct"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("贷款类型", "AvgInterestRateFormRptPlugin_08", "tmc-cfm-report")), "type"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("原始期限", "AvgInterestRateFormRptPlugin_09", "tmc-cfm-report")), "allterm"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("剩余期限", "AvgInterestRateFormRptPlugin_10", "tmc-cfm-report")), "remainingterm"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款币种", "AvgInterestRateFormRptPlugin_11", "tmc-cfm-report")), "currency"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("公司+借款币种", "AvgInterestRateFormRptPlugin_12", "tmc-cfm-report")), "org_currency"));
                detailItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("贷款类型+借款合同", "AvgInterestRateFormRptPlugin_13", "tmc-cfm-report")), "type_contractbillno"));

                // 控制详细情况与汇总的统计维度选项
                List<ComboItem> sumItems = new ArrayList<>();
                // The summary list drops type, org_currency and type_contractbillno; those three
                // are offered only in the detail list.
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款人", "AvgInterestRateFormRptPlugin_05", "tmc-cfm-report")), "org"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("债权人", "AvgInterestRateFormRptPlugin_06", "tmc-cfm-report")), "creditor"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("融资品种", "AvgInterestRateFormRptPlugin_07", "tmc-cfm-report")), "finproduct"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("原始期限", "AvgInterestRateFormRptPlugin_09", "tmc-cfm-report")), "allterm"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("剩余期限", "AvgInterestRateFormRptPlugin_10", "tmc-cfm-report")), "remainingterm"));
                sumItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("借款币种", "AvgInterestRateFormRptPlugin_11", "tmc-cfm-report")), "currency"));

                // A true new value means summary mode. Summary mode also locks the conversion
                // currency below, while detail mode unlocks it.
                ComboEdit item = this.getControl("filter_statdim");
                if ((boolean) changeData[0].getNewValue()) { // 汇总
                    item.setComboItems(sumItems);
                    this.getView().updateView("filter_statdim");
                    String statDim = (String) getModel().getValue("filter_statdim");
                    // When the current dimension is missing from the summary list, it is reset to
                    // "org" without firing a property change, so the filter_statdim case does not
                    // run and trigger a second search. The display mode is then set here by hand:
                    // "step" for query way "orgview", otherwise "tile".
                    if (Arrays.asList("type", "org_currency","type_contractbillno").contains(statDim)){
                        // 当前统计维度在汇总下不可选，自动设置统计维度的值为“借款人”
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), getModel(), "filter_statdim", "org");
                        //根据组织查询方式的值设置显示方式（常规：tile;组织视图：step）
                        this.getView().setVisible(Boolean.TRUE, "filter_showttype");
                        String queryway = (String) this.getModel().getValue("filter_queryway");
                        this.getModel().setValue("filter_showttype", "orgview".equals(queryway) ? "step" : "tile");
                    }else{
                        // The dimension is still valid, so the display mode is visible only for
                        // "org", and its default is recomputed.
                        this.getView().setVisible("org".equals(statDim), "filter_showttype");
                        setDefShowTypeValue();
                    }
                } else {
                    item.setComboItems(detailItems);
                    this.getView().updateView("filter_statdim");
                    // Detail mode never shows the display mode, whatever the dimension.
                    this.getView().setVisible(Boolean.FALSE, "filter_showttype");
                }
                // 汇总时折算币种不可编辑，详细情况时可编辑
                this.getView().setEnable(!(boolean) changeData[0].getNewValue(), "filter_statcurrency");
                // Re-runs the query so the list reflects the new summary setting.
                autoSearch();
                break;
            case "filter_banklevel"://银行级别
                // A change of bank level only re-queries; nothing else depends on it.
                autoSearch();
                break;

        }

    }

    /**
     * 计算日期
     */
    public void dateRangesChgEvt() {
        // Maps a preset to concrete start and end dates, all computed from the current date
        // through DateUtils. For lastweek, both ends are offset from the first day of the current
        // week by 7 and 1 via getLastDay. For lastmonth, the start is one month back from the
        // first day of this month and the end is one day back from it.
        String dateType = (String) this.getModel().getValue("filter_dateranges");
        if ("lastweek".equals(dateType)) {
            this.getModel().setValue("filter_dateranges_startdate", DateUtils.getLastDay(DateUtils.getFirstDayOfWeek(DateUtils.getCurrentDate()), 7));
            this.getModel().setValue("filter_dateranges_enddate", DateUtils.getLastDay(DateUtils.getFirstDayOfWeek(DateUtils.getCurrentDate()), 1));
        } else if ("thismonth".equals(dateType)) {
            this.getModel().setValue("filter_dateranges_startdate", DateUtils.getFirstDayOfMonth(DateUtils.getCurrentDate()));
            this.getModel().setValue("filter_dateranges_enddate", DateUtils.getCurrentDate());
        } else if ("lastmonth".equals(dateType)) {
            this.getModel().setValue("filter_dateranges_startdate", DateUtils.getLastMonth(DateUtils.getFirstDayOfMonth(DateUtils.getCurrentDate()), 1));
            this.getModel().setValue("filter_dateranges_enddate", DateUtils.getLastDay(DateUtils.getFirstDayOfMonth(DateUtils.getCurrentDate()), 1));
        } else if ("thisyear".equals(dateType)) {
            this.getModel().setValue("filter_dateranges_startdate", DateUtils.getFirstYearDate(DateUtils.getCurrentDate()));
            this.getModel().setValue("filter_dateranges_enddate", DateUtils.getCurrentDate());
        } else if ("lastyear".equals(dateType)) {
            this.getModel().setValue("filter_dateranges_startdate", DateUtils.getFirstYearDate(DateUtils.getLastYear(DateUtils.getCurrentDate(), 1)));
            this.getModel().setValue("filter_dateranges_enddate", DateUtils.getLastYearDate(DateUtils.getLastYear(DateUtils.getCurrentDate(), 1)));
        } else {
            // Any other value, including a custom or empty choice, leaves the dates as they are
            // and marks the preset field required.
            TmcViewInputHelper.registerMustInput(this.getView(),true,"filter_dateranges");
        }
    }

    /**
     * Same idea for the draw-date range. An empty or null preset clears both dates, which makes
     * verifyQuery skip the draw-date check. A non-empty value not listed here leaves the dates as
     * they are.
     */
    public void bizDateRangesChgEvt() {
        String dateType = (String) this.getModel().getValue("bizdateranges");
        if ("thisday".equals(dateType)) {
            this.getModel().setValue("bizdateranges_startdate", DateUtils.getCurrentDate());
            this.getModel().setValue("bizdateranges_enddate", DateUtils.getCurrentDate());
        } else if ("thisweek".equals(dateType)) {
            this.getModel().setValue("bizdateranges_startdate", DateUtils.getFirstDayOfWeek(DateUtils.getCurrentDate()));
            this.getModel().setValue("bizdateranges_enddate", DateUtils.getCurrentDate());
        } else if ("thismonth".equals(dateType)) {
            this.getModel().setValue("bizdateranges_startdate", DateUtils.getFirstDayOfMonth(DateUtils.getCurrentDate()));
            this.getModel().setValue("bizdateranges_enddate", DateUtils.getCurrentDate());
        } else if ("thisyear".equals(dateType)) {
            this.getModel().setValue("bizdateranges_startdate", DateUtils.getFirstYearDate(DateUtils.getCurrentDate()));
            this.getModel().setValue("bizdateranges_enddate", DateUtils.getCurrentDate());
        }else if(dateType == null || dateType.length() == 0) {
            this.getModel().setValue("bizdateranges_startdate", null);
            this.getModel().setValue("bizdateranges_enddate", null);
        }
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        // Passes the company of the request's current organization, not the filter organization,
        // together with the table id that verifyQuery stored. If verifyQuery has not run, that id
        // may be 0 or left over from an earlier query.
        queryParam.getCustomParam().put("orgid", getCompanyId(RequestContext.get().getOrgId()));
        queryParam.getCustomParam().put("exchangeTabelId", exchangeTabelId);

        //过滤条件参数
        FilterInfo filter = queryParam.getFilter();
        // Copies the form-only filters into the filter info so that the query side can read them
        // by the same keys.
        filter.addFilterItem("filter_statdim", this.getModel().getValue("filter_statdim"));
        filter.addFilterItem("filter_statcurrency", this.getModel().getValue("filter_statcurrency"));
        filter.addFilterItem("filter_currencyunit", this.getModel().getValue("filter_currencyunit"));
        // The cast unboxes the stored value, so this relies on filter_summary holding a Boolean.
        boolean isSummary = (boolean) this.getModel().getValue("filter_summary");
        filter.addFilterItem("filter_summary", isSummary);
        filter.addFilterItem("filter_banklevel", this.getModel().getValue("filter_banklevel"));
    }


    /**
     * 自动查询
     */
    private void autoSearch() {
        // Does nothing when the filter control cannot be found. Business exceptions from the
        // search are shown as an error notification instead of propagating; other exceptions still
        // propagate.
        ReportFilter rptFilter = this.getControl("reportfilterap");
        if (EmptyUtil.isEmpty(rptFilter)) {
            return;
        }

        try {
            rptFilter.search();
        } catch (KDBizException ex) {
            this.getView().showErrorNotification(ex.getMessage());
        }
    }
    /**
     * 获取组织所属公司主键
     * @param orgId 组织主键
     * @return 公司主键
     */
    private Long getCompanyId(Long orgId) {
        // Reads the "id" entry of the map returned for the organization's company and casts it to
        // Long.
        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        return (Long) companyMap.get("id");
    }

    /**
     * 获取根组织
     * @param orgViewNumber 组织视图编码
     * @return 根组织主键，取不到时为null
     */
    private String getOrgRootId(String orgViewNumber) {
        // Builds a tree parameter for the given org view number and returns the root node id, or
        // null when there is no root.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode != null ? rootNode.getId() : null;

    }
    /**
     * 穿透明细
     */
    @Override
    public void hyperLinkClick (HyperLinkClickEvent evt) {
        // Finds the loan bill by the clicked row's billno. When no bill matches, nothing opens.
        int index = evt.getRowIndex();
        ReportList reportList = (ReportList) evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        // 获取行数据
        DynamicObject rowData = reportModel.getRowData(index);

        DynamicObject bill = QueryServiceHelper.queryOne("cfm_loanbill",
                "id,loantype",
                new QFilter[]{new QFilter("billno", "=", rowData.getString("billno"))});
        if (bill != null) {
            IFormView view = this.getView();
            String loantype = bill.getString("loantype");
            //根据借款类型打开对应单据，其余打开借款单
            BaseShowParameter parameter = new BaseShowParameter();
            parameter.setPkId(bill.getLong("id"));
            parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The form is chosen by loantype: bond, ec and finlease each have their own form, and
            // any other value, including null, opens cfm_loanbill_b_l. All of them open read-only
            // in a new main tab.
            if ("bond".equals(loantype)) {
                parameter.setFormId("cfm_loanbill_bond");
            } else if ("ec".equals(loantype)) {
                parameter.setFormId("cfm_loanbill_e_l");
            } else if ("finlease".equals(loantype)) {
                parameter.setFormId("fl_receiptbill");

            } else {
                parameter.setFormId("cfm_loanbill_b_l");
            }
            parameter.setStatus(OperationStatus.VIEW);
            // The page id is the bill id, so the page is keyed to that bill.
            parameter.setPageId(bill.getString("id"));
            view.showForm(parameter);
        }

    }

    /**
     * 设置排序和过滤字段
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        // Turns on sorting and filtering for five columns only; every other column keeps whatever
        // the superclass set.
        for (SortAndFilterEvent event : allColumns) {
            // 需要设置排序和过滤字段
            if ("billno".equals(event.getColumnName())
                    ||"contractbillno".equals(event.getColumnName())
                    ||"orgname".equals(event.getColumnName())
                    ||"finproduct".equals(event.getColumnName())
                    ||"textcreditor".equals(event.getColumnName())) {
                event.setSort(true);
                event.setFilter(true);
            }
        }
    }

    /**
     * 根据查询方式和统计维度设置默认的显示方式值
     */
    private void setDefShowTypeValue(){
        // Display mode is "step" only when summary is on, the dimension is "org" and the query way
        // is "orgview". For example, summary on with dimension "creditor" gives "tile", and
        // summary off gives "tile" for any dimension.
        String queryway = (String) this.getModel().getValue("filter_queryway");
        String statdim = (String) this.getModel().getValue("filter_statdim");
        boolean sumMary = (boolean) this.getModel().getValue("filter_summary");
        //资金组织树形展开;其余:平铺
        String showType = sumMary && "org".equals(statdim)
                && "orgview".equals(queryway) ? "step" : "tile";
        this.getModel().setValue("filter_showttype", showType);
    }

    /**
     * 设置显示方式的可见性(只有汇总且统计维度为借款人时才需要显示)
     */
    private void setShowTypeVisible(){
        // Shows the display-mode field only for summary with the "org" dimension, the same
        // condition that setTreeReportList uses.
        String statDim = (String) this.getModel().getValue("filter_statdim");
        boolean sumMary = (boolean) this.getModel().getValue("filter_summary");
        this.getView().setVisible(sumMary && "org".equals(statDim), "filter_showttype");
    }

    /**
     * 融资资金组织以树形展开显示
     */
    @Override
    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // A tree is drawn only when summary is on, the dimension is "org" and the display mode is
        // "step". With "tile" the rows stay flat even for the "org" dimension.
        String statdim = (String) this.getModel().getValue("filter_statdim");
        String showType = (String) this.getModel().getValue("filter_showttype");
        boolean sumMary = (boolean) this.getModel().getValue("filter_summary");
        event.setTreeReportList(sumMary && "org".equals(statdim) && "step".equals(showType));
    }
}
