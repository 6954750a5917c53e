/* Stand-in for the host platform: one code and caption of a combo column. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {

    private LocaleString name;
    private String value;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
