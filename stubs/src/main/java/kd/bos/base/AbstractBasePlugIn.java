// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
