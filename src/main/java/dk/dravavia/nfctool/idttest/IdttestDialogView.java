package dk.dravavia.nfctool.idttest;

/**
 * Callbacks for a log dialog: editing the filename, email and logging flag, and sending.
 */
public interface IdttestDialogView {

    void onViewCreated();
    void updateFilename(String filename);
    void updateEmail(String email);
    void updateLogEnable(Boolean enable);
    void sendEmail();
}
