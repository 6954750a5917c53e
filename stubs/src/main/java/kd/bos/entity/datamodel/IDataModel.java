/* Stand-in for the host platform: the values of a form's fields. */
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void beginInit();

    void endInit();
}
