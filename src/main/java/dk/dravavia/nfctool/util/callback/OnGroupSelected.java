package dk.dravavia.nfctool.util.callback;

import dk.dravavia.nfctool.group.Group;

/**
 * An interface used to indicate when a group has been selected.
 *
 */
public interface OnGroupSelected {

    /**
     * Invoked when a new {@link Group} was selected.
     *
     * @param group The new group that was selected by the user..
     */
    void select(Group group);
}
