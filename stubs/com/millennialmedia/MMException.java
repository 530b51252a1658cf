// Stand-in for the Millennial Media SDK's checked exception.
package com.millennialmedia;

public class MMException extends Exception {

	private static final long serialVersionUID = 1L;
}
