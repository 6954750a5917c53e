/* Stand-in for the host platform: the organisation tree over the bos_org records. */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.DataStore;

public class OrgUnitServiceHelper {

    /**
     * includeSelf and checkPermission are ignored: the walk up the parents always starts at orgId
     * itself and checks no permission, while the platform honours both flags.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean includeSelf, Boolean checkPermission) {
        Map<String, Object> company = new HashMap<>();
        company.put("id", orgId);
        for (DynamicObject org = DataStore.find("bos_org", orgId); org != null; org = DataStore.find("bos_org", parentId(org))) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                break;
            }
        }
        return company;
    }

    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        for (DynamicObject org : DataStore.records("bos_org")) {
            Object parent = parentId(org);
            if (parent == null || parent instanceof Number && ((Number) parent).longValue() == 0) {
                return new TreeNode(String.valueOf(org.getPkValue()));
            }
        }
        return null;
    }

    private static Object parentId(DynamicObject org) {
        Object parent = org.get("parent");
        return parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
    }
}
