// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public boolean isSuccess() {
        return validateErrors.isEmpty();
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
