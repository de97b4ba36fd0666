/*
 * Carries a log filename, an email and a logging flag, built through the nested Builder; the
 * fields are set only in the constructor.
 */
package dk.dravavia.nfctool.dialog;

public class LogDialogData {

    private String filename;
    private String email;
    /**
     * Boxed, so it is null when the builder never set it, and unboxing that null result throws
     * NullPointerException.
     */
    private Boolean logEnable;

    /**
     * Copies the builder's current values, so later changes to the builder do not reach this
     * object.
     */
    public LogDialogData(Builder builder) {
        this.filename = builder.filename;
        this.email = builder.email;
        this.logEnable = builder.logEnable;
    }

    public String getFilename() {
        return filename;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getLogEnable() {
        return logEnable;
    }

    /**
     * Each setter returns the builder for chaining; any value never set stays null in the built
     * object.
     */
    public static class Builder {

        private String filename;
        private String email;
        private Boolean logEnable;

        public Builder setFilename(String filename) {
            this.filename = filename;
            return this;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setLogEnable(Boolean logEnable) {
            this.logEnable = logEnable;
            return this;
        }

        public LogDialogData build() {
            return new LogDialogData(this);
        }

    }

}
