// Stand-in for iTrus' crypto API: a signature that does not match its data.
package com.itrus.cryptorole;

public class SignatureVerifyException extends Exception {
	public SignatureVerifyException(String message) {
		super(message);
	}
}
