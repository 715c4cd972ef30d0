/*
 * Unchecked exception carrying either a message or a cause, so callers need not declare it.
 */
package com.syvozo.android.epub;

public class EbookException extends RuntimeException {

	private static final long serialVersionUID = -6408954401840213609L;
	
	public EbookException(String msg) {
        super(msg);
    }
	
	public EbookException(Throwable t) {
		super(t);
	}

}
