package kd.tmc.cfm.report.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 报表公共帮助类
 */
public class ReportCommonHelper {

    /**
     * 查询日期范围的开始日与结束日都必须有值
     */
    public static boolean verifyQueryFilter(ReportQueryParam queryParam) {
        return hasValue(queryParam, "filter_dateranges_startdate") && hasValue(queryParam, "filter_dateranges_enddate");
    }

    /**
     * 统计截止日，可能为空
     */
    public static Date getCutOffDate(Map<String, Object> paramMap) {
        return (Date) paramMap.get("filter_cutoffdate");
    }

    private static boolean hasValue(ReportQueryParam queryParam, String name) {
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            if (name.equals(item.getPropName()) && item.getValue() != null) {
                return true;
            }
        }
        return false;
    }
}
