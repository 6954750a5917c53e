/* Stand-in for the host platform: loads whole stored records (entries included) that match the filters. */
package kd.bos.servicehelper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(entityName, "id", filters).forEach(row -> ids.add(row.get("id")));
        return DataStore.records(entityName).stream().filter(r -> ids.contains(r.getPkValue())).toArray(DynamicObject[]::new);
    }
}
