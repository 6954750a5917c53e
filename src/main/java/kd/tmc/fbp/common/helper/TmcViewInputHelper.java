package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Field input helpers for form views.
 */
public class TmcViewInputHelper {

    /**
     * Marks the fields required, or not, on the view.
     */
    public static void registerMustInput(IFormView view, boolean mustInput, String... fields) {
        for (String field : fields) {
            view.setMustInput(field, mustInput);
        }
    }

    /**
     * Sets the value without firing a property change and refreshes the field on the view.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String field, Object value) {
        model.beginInit();
        model.setValue(field, value);
        model.endInit();
        view.updateView(field);
    }
}
