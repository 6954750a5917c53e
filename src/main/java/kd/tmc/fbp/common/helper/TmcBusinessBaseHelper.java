package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Exchange-rate table and rate lookups shared by the reports.
 */
public class TmcBusinessBaseHelper {

    /**
     * The exchange-rate table of the organisation, or null when it has none.
     */
    public static Long getExchageTableId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "exratetable.id exratetable",
                new QFilter[] {new QFilter("id", "=", orgId)});
        return org == null || org.get("exratetable") == null ? null : org.getLong("exratetable");
    }

    /**
     * The table exchangeTabelId of the report parameters, else the current organisation's table.
     */
    public static Long getExchageTableId(Map<String, Object> paramMap) {
        Object table = paramMap.get("exchangeTabelId");
        return EmptyUtil.isEmpty(table) ? getExchageTableId(RequestContext.get().getOrgId()) : Long.valueOf(table.toString());
    }

    /**
     * Rate of the latest bd_exrate row of the table from the source to the target currency that is
     * effective on or before the date; else 1 over the latest rate from the target to the source
     * currency; 1 for the same currency, null when there is none either way.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        if (srcCurrencyId != null && srcCurrencyId.equals(tarCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = getDirectRate(exRateTableId, srcCurrencyId, tarCurrencyId, date);
        if (rate == null) {
            BigDecimal reverse = getDirectRate(exRateTableId, tarCurrencyId, srcCurrencyId, date);
            rate = reverse == null ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
        }
        return rate;
    }

    private static BigDecimal getDirectRate(Long exRateTableId, Long srcCurrencyId, Long tarCurrencyId, Date date) {
        QFilter filter = new QFilter("exratetable.id", "=", exRateTableId).and("srccurrency.id", "=", srcCurrencyId)
                .and("tarcurrency.id", "=", tarCurrencyId).and("effectdate", "<=", date);
        BigDecimal rate = null;
        Date effectDate = null;
        for (DynamicObject exRate : QueryServiceHelper.query("bd_exrate", "rate, effectdate", filter.toArray())) {
            if (effectDate == null || exRate.getDate("effectdate").after(effectDate)) {
                effectDate = exRate.getDate("effectdate");
                rate = exRate.getBigDecimal("rate");
            }
        }
        return rate;
    }
}
