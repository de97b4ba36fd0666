package app.base.modules.lifecycle;

/**
 * Lifecycle helper that MainActivity holds; the activity never reads it.
 */
public class ActivityLifecycleHelper {
}
