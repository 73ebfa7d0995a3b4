// Stand-in for the platform's metadata service: the entity type of a form, from its definition.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.mvc.form.FormDefinition;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String number) {
        return new MainEntityType(FormDefinition.load(number).type());
    }
}
