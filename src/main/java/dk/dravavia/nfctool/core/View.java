package dk.dravavia.nfctool.core;

/**
 * Marker supertype that lets Presenter constrain its view type.
 */
public interface View {
    // Marker interface
}
