/*
 * Checked exception carrying an integer code beside its message; the message-only constructor
 * defaults the code to 9999, the other constructor takes the caller's value.
 */
package kr.co.jallalor.swift.common.profile.process;

public class SwiftProcessException extends Exception {
    private static final long serialVersionUID = -738548359599635596L;
    private int errcode;
    
    public SwiftProcessException(String msg) {
        super(msg);
        errcode = 9999;
    }
    
    public SwiftProcessException(int errcode, String msg) {
        super(msg);
        this.errcode = errcode;
    }
    
    public int getCode() {
        return errcode;
    }
}
