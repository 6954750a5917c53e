/* Stand-in for the host platform: which organisation tree to read. */
package kd.bos.org.model;

public class OrgTreeParam {

    private String orgViewNumber;

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }
}
