// Stand-in for the host platform (kd.bos): a plain replacement with only the members this module calls.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/** Base of validators; the operation runtime sets the data and context, then calls validate(). */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    protected ValidateContext validateContext;
    private String operateKey;
    private OperateOption option;

    public void init(String entityKey, String operateKey, OperateOption option, ValidateContext context,
            ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.validateContext = context;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
        validateContext.getValidateResults().getValidateErrors()
                .add(new ValidationErrorInfo(data.getDataEntity().getPkValue(), data.getDataEntityIndex(), message, level));
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Warning);
    }
}
