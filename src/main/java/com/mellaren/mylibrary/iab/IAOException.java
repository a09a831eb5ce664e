/*
 * Checked exception carrying an error code and a code branch string, both set once; Exception gets
 * no message, so getMessage returns null.
 */
package com.mellaren.mylibrary.iab;

@SuppressWarnings("ALL")
public final class IAOException extends Exception {

    public IAOException(String errorcode, String codeBranch) {
        this.errorCode = errorcode;
        this.codeBranch = codeBranch;
    }

    /* Data Members */
    private final String errorCode;
    private final String codeBranch;

    /* Getters */

    public final String getErrorCode() {
        return this.errorCode;
    }

    public final String getCodeBranch() {
        return this.codeBranch;
    }
}
