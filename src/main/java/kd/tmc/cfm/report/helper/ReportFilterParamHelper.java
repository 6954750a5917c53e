/*
 * Adds report parameters to a QFilter: lender nature as an in-list, and every parameter ending in
 * _ek as an equality or in condition.
 */
package kd.tmc.cfm.report.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 报表过滤参数帮助类
 */
public class ReportFilterParamHelper {

    /**
     * 贷款方性质（多选，如 ",outgroup,ingroup,"）过滤
     */
    public static QFilter initLenderNatureFilter(Map<String, Object> paramMap, QFilter qFilter) {
        String lenderNature = (String) paramMap.get("filter_lendernature");
        if (EmptyUtil.isNoEmpty(lenderNature)) {
            // Empty pieces from leading, trailing or doubled commas are dropped. For example,
            // ",outgroup,ingroup," becomes [outgroup, ingroup].
            List<String> natures = Arrays.stream(lenderNature.split(",")).filter(EmptyUtil::isNoEmpty).collect(Collectors.toList());
            if (!natures.isEmpty()) {
                qFilter.and(new QFilter("lendernature", "in", natures));
            }
        }
        return qFilter;
    }

    /**
     * 定制字段（以 _ek 结尾）过滤：filter_xxx_ek 对应属性 xxx
     */
    public static void addExtFilter(Map<String, Object> paramMap, QFilter qFilter) {
        for (Map.Entry<String, Object> entry : paramMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Keys not ending in _ek and empty values add no condition.
            if (!key.endsWith("_ek") || EmptyUtil.isEmpty(value)) {
                continue;
            }
            // The key must start with filter_, since only that prefix length and the
            // three-character suffix are cut. For example, filter_amount_ek gives amount.
            String prop = key.substring("filter_".length(), key.length() - 3);
            // A collection value becomes an in condition; any other value is compared with =.
            qFilter.and(new QFilter(prop, value instanceof Collection ? "in" : "=", value));
        }
    }
}
