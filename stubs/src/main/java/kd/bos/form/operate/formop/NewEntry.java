// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.operate.formop;

import kd.bos.entity.operate.DefaultEntityOperate;

/** Adds a row to the entry named by the operation's "entry" (metadata: operation type newentry:ENTRY). */
public class NewEntry extends DefaultEntityOperate {
}
