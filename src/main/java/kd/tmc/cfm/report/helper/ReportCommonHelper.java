/*
 * Report helpers. verifyQueryFilter throws a business exception unless both ends of the query date
 * range have values, and getCutOffDate reads the cut-off date from the parameter map.
 */
package kd.tmc.cfm.report.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;

/**
 * 报表公共帮助类
 */
public class ReportCommonHelper {

    /**
     * 查询日期范围的开始日与结束日都必须有值，否则抛出业务异常
     */
    public static boolean verifyQueryFilter(ReportQueryParam queryParam) {
        // A check that fails throws, so the method never returns false.
        if (!hasValue(queryParam, "filter_dateranges_startdate") || !hasValue(queryParam, "filter_dateranges_enddate")) {
            throw new KDBizException(ResManager.loadKDString("请填写查询日期。", "ReportCommonHelper_0", "tmc-cfm-report"));
        }
        return true;
    }

    /**
     * 统计截止日，可能为空
     */
    public static Date getCutOffDate(Map<String, Object> paramMap) {
        // The value must be a Date or absent; anything else fails the cast.
        return (Date) paramMap.get("filter_cutoffdate");
    }

    private static boolean hasValue(ReportQueryParam queryParam, String name) {
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            // An item that is present with a null value counts as missing.
            if (name.equals(item.getPropName()) && item.getValue() != null) {
                return true;
            }
        }
        return false;
    }
}
