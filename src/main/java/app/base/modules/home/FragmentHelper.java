package app.base.modules.home;

/**
 * Helper that the home screen fragment holds; the fragment never reads it.
 */
public class FragmentHelper {
}
