/*
 * Checked exception that carries an ErrorEnum value, which callers read back through getError.
 */
package com.fendavel.justeuncalendrier.error;

import com.fendavel.common.ErrorEnum;

public class CalendrierException extends Exception {
    private ErrorEnum error;

    public CalendrierException(ErrorEnum error) {
        this.error = error;
    }

    public ErrorEnum getError() {
        return error;
    }

}
