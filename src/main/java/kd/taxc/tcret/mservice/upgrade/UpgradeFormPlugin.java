/*
 * Declares a form plugin that adds no behavior beyond its AbstractFormPlugin base.
 */
package kd.taxc.tcret.mservice.upgrade;

import kd.bos.form.plugin.AbstractFormPlugin;

public class UpgradeFormPlugin extends AbstractFormPlugin {
    public UpgradeFormPlugin() {
    }
}
