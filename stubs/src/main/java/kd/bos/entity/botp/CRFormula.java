// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.botp;

/** A formula of the BOTP formula designer: the expression and its readable description. */
public class CRFormula {
    private String expression = "";
    private String exprDesc = "";
    private String exprTran = "";
    private kd.bos.dataentity.entity.LocaleString description;

    /** The expression as the user reads it (field captions in place of keys). */
    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public kd.bos.dataentity.entity.LocaleString getDescription() {
        return description;
    }

    public void setDescription(kd.bos.dataentity.entity.LocaleString description) {
        this.description = description;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
