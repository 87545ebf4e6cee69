// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.DefaultEntityOperate;

/** Deletes the selected rows of the entry named by the operation (metadata: operation type deleteentry:ENTRY). */
public class DeleteEntry extends DefaultEntityOperate {
}
