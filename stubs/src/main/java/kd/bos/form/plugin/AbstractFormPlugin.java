// 金蝶云苍穹平台 kd.bos 替身：表单插件基类（无界面）。
package kd.bos.form.plugin;

/**
 * Empty in this stub, unlike the platform class, which supplies the form event callbacks that
 * plugins override.
 */
public abstract class AbstractFormPlugin {
}
