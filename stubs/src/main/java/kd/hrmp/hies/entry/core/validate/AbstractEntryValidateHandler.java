// Stand-in for the evaluation-service library's custom validator of an entry import: it checks the rows and
// writes the errors of the bad ones into the import log.
package kd.hrmp.hies.entry.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractEntryValidateHandler {
    public abstract void validate(List<ImportBillData> rows, ImportLog importLog);

    public abstract ValidatorOrderEnum setValidatorRole();
}
