// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.designer.property;

import kd.bos.form.plugin.AbstractFormPlugin;

/** The plug-in of the platform's large-text editor form (its text is in field textareafield). */
public class LargeTextEditPlugin extends AbstractFormPlugin {
}
